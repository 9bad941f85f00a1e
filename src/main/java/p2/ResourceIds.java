/*
 * Holds three integer layout resource identifiers as compile-time constants.
 */
package p2;

public abstract class ResourceIds {
    public static final int ACTIVITY_LAYOUT = 2131361794;

    public static final int ITEM_LAYOUT = 2131361831;

    public static final int DIALOG_LAYOUT = 2131361843;
}
