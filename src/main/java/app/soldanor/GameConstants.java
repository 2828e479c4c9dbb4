/*
 * Static lookup tables used by the app: store labels, a flag computed once at class load from
 * Build.MANUFACTURER, a fallback pair for version lookup, two screen sizes, tip string resource
 * ids and a list of package names. The class declares nothing but these constants.
 */
package app.soldanor;

import android.os.Build;

import com.cyvanor.soldanor.R;

import app.game.BaseHelper;

public abstract class GameConstants extends BaseHelper {
    public static final String[] storeNames =
            {"Unknown", "Google Play", "Samsung Apps", "Amazon"};

    public static final boolean notAmazonDevice =
            !Build.MANUFACTURER.equals("Amazon");

    /**
     * GameSettingsStore.getVersionCode returns the next-to-last entry of this array when the
     * package info lookup throws.
     */
    public static final int[] fallbackVersionCodes =
            {61, R.string.MinorImprovements};

    public static final int[] screenSizes = {720, 1080};

    public static final int[] tipStringIds = {
            R.string.SuggestPlayAgain,
            R.string.ChatTemplateDelay,
            R.string.ChatTemplateSwitchOffVoice
    };

    public static final String[] gamePackages = {
            "com.cyvanor.spades", "com.cyvanor.hearts",
            "com.cyvanor.euchre", "com.cyvanor.canasta",
            "com.cyvanor.solitaire", "com.cyvanor.spider",
            "com.cyvanor.freecell"
    };
}
