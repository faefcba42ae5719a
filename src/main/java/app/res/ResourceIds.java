/*
 * Holds a numeric Android resource id as a static constant, set once when the class is
 * initialized.
 */
package app.res;

public abstract class ResourceIds {
    public static final int remoteDisabled;

    static {
        remoteDisabled = 2131361957;
    }
}
