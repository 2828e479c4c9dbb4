package startup;

import com.cyvanor.soldanor.MainActivity;

/**
 * Start-up hook MainActivity.onCreate calls once its controllers exist. The sources give it no
 * further work to do.
 */
public class AppStartup {
    /**
     * The activity is not used, so it may be called at any point of start-up.
     */
    public static void initialize(MainActivity activity) {
    }
}
