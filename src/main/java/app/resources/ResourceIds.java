/*
 * Holds two resource id constants, assigned in a static initializer.
 */
package app.resources;

public abstract class ResourceIds {
    public static final int firstId;
    public static final int secondId;

    static {
        firstId = 2131296738;
        secondId = 2131296739;
    }
}
