package hu.lx7.bpctrl;

public final class BuildConfig {
    public static final String APPLICATION_ID = "hu.lx7.bpctrl";
    public static final String BASE_URL = "https://app.example";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 18;
    public static final String VERSION_NAME = "9.2.26-e11.23-webview-18";
    public static final boolean DEBUG = true;
}
