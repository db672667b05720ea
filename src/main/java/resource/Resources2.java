/*
 * Holds one static integer resource identifier, which is not final, in a nested class that cannot
 * be instantiated.
 */
package resource;

public final class Resources2
{
    private Resources2() {}

    public static final class ResourceIds
    {
        public static int resourceId = 0x7f09031d;

        private ResourceIds() {}
    }
}
