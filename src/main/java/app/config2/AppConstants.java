package app.config2;

/**
 * Compile-time constants are inlined into every class that reads them, so changing one means
 * recompiling those classes.
 */
public final class AppConstants {
    /**
     * Whether it is a debug build
     */
    public static final boolean DEBUG = false;

    /**
     * The application's package name
     */
    public static final String PACKAGE_NAME = "com.example.base";

    /**
     * Build type
     */
    public static final String BUILD_TYPE = "release";
}
