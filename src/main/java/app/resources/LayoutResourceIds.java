/*
 * Holds one layout resource id constant, assigned in a static initializer.
 */
package app.resources;

public abstract class LayoutResourceIds {
    public static final int layoutId;

    static {
        layoutId = 2131493000;
    }
}
