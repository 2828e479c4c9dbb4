/*
 * Holds the activity layout resource id, resolved once at class load.
 */
package app.work;

import com.cyvanor.soldanor.R;

public abstract class LayoutIds {
    public static final int layoutId;

    static {
        layoutId = R.layout.activity;
    }
}
