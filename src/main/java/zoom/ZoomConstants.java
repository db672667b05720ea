/*
 * Compile-time constants for the zoom package; DEBUG is read into the zoom classes' own DEBUG
 * fields.
 */
package zoom;

public final class ZoomConstants {

    public final static String PACKAGE_NAME="com.example.utils.zoom";
    public final static String BUILD_TYPE="release";

    public final static boolean DEBUG = false;
}
