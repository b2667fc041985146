/*
 * Classifies raw URL strings against the root URL given at construction. isApp accepts a URL only
 * if it has the root's scheme, host and port, has no user info, and has a normalized path under
 * /sarf. isDocument builds on isApp and narrows it to three API path shapes. isBrowserLink allows
 * only root or services pages. Parse errors in isApp and isBrowserLink return false.
 */
package re.shahm.sarf;

import java.net.URI;
import java.util.Locale;

public final class UrlPolicy {
    private final URI base;

    public UrlPolicy(String rootUrl) {
        base = URI.create(rootUrl);
    }

    public boolean isApp(String raw) {
        try {
            URI u = new URI(raw);
            String encodedPath = u.getRawPath();
            // Reject encoded dots and slashes that could hide path traversal
            if (encodedPath == null
                    || encodedPath.toLowerCase(Locale.ROOT)
                    .matches(".*%(2e|2f|5c).*")) {
                return false;
            }
            // Normalizing collapses dot segments, so "/sarf/../admin" becomes "/admin" and fails
            // the prefix test below.
            String path = u.normalize().getPath();
            // An absent port is -1, so an explicit ":443" does not match a root URL written
            // without a port.
            return base.getScheme().equals(u.getScheme())
                    && base.getHost().equals(u.getHost())
                    && base.getPort() == u.getPort()
                    && u.getRawUserInfo() == null
                    && path != null && !path.contains("\\")
                    && (path.equals("/sarf") || path.startsWith("/sarf/"));
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isDocument(String raw) {
        if (!isApp(raw)) return false;
        String path = URI.create(raw).normalize().getPath();
        // Ids must start with 1-9, so "/sarf/api/sanad/12" passes, while "/sarf/api/sanad/0" and
        // "/sarf/api/sanad/012" fail.
        return path.matches("/sarf/api/(sanad/[1-9][0-9]*|vault/receipts/[1-9][0-9]*|export/month)");
    }

    public boolean isBrowserLink(String raw) {
        try {
            URI u = new URI(raw);
            boolean sameOrigin = base.getScheme().equals(u.getScheme())
                    && base.getHost().equals(u.getHost())
                    && base.getPort() == u.getPort();
            // The second origin applies only to an https root on one fixed host, and allows a
            // fixed sibling host with no port, query or fragment.
            boolean websiteServices = "https".equals(base.getScheme())
                    && "app.maker-site.example".equals(base.getHost())
                    && "https".equals(u.getScheme())
                    && u.getPort() == -1
                    && "maker-site.example".equals(u.getHost())
                    && u.getRawQuery() == null
                    && u.getRawFragment() == null;
            if (!sameOrigin && !websiteServices) return false;
            if (u.getRawUserInfo() != null) return false;
            String path = u.getPath();
            return "/".equals(path) || "/services".equals(path) || "/services/".equals(path);
        } catch (Exception e) {
            return false;
        }
    }
}
