package app.work;

/**
 * Holds a single compiled-in layout resource id.
 */
public abstract class LayoutIds {
    public static final int layoutId;

    static {
        layoutId = 2131034117;
    }
}
