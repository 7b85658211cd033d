/*
 * Compile-time constants for the build type, the debug switch and a package name.
 */
package se.garvera.play.config2;

public final class AppConfig {

    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VIMEO_PACKAGE = "se.garvera.play.vimeo";
}
