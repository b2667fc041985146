/*
 * Reports whether a dotted version string's leading number is at least 111, so "111.0.5563"
 * passes; null or non-numeric input yields false.
 */
package re.shahm.sarf;

public final class WebViewCompatibility {
    private WebViewCompatibility() {}

    public static boolean supported(String versionName) {
        if (versionName == null) return false;
        try {
            String major = versionName.split("\\.", 2)[0];
            return Integer.parseInt(major) >= 111;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
