package re.shahm.sarf;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "re.shahm.sarf.preview";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 4;
    public static final String VERSION_NAME = "1.0.3";
    public static final String APP_URL = "https://app.maker-site.example/sarf/";
}
