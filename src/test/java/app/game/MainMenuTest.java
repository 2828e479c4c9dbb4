/*
 * Robolectric tests for MainActivity's main menu and what its items open: touches, the support
 * mail, the rate prompt, links to other games, help, toasts and message dialogs, and the frame
 * loop that draws on the game surface. Most tests launch the activity, post a Screen through
 * showScreen or one of its variants, then advance the main looper by a second so posted fragment
 * changes and delayed work run before the assertions. Started activities are read back through the
 * Robolectric activity shadow, and shown finds an added fragment by type. RecordingSurfaceView
 * replaces the surface shadow so that frames drawn by the loop thread can be counted.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.lobby.MessageDialog;
import app.soldanor.GameSettingsStore;
import app.soldanor.HelpFragment;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.common.StatsFragment;
import com.cyvanor.soldanor.utils.FeedbackDialog;
import com.cyvanor.soldanor.utils.OkDialog;
import com.cyvanor.soldanor.utils.SupportDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    private MainActivity activity;

    @After
    public void stopLoop() {
        // Setting finishing lets the frame loop end after each test; the null check covers a test
        // that failed before launching.
        if (activity != null) activity.finishing = true;
    }

    /**
     * Launches the activity, drains the main looper and checks that the container holds the
     * MainMenu.
     */
    private MainMenu launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // The assertion message is the fragment's string form, so a failure names what was shown
        // instead of the menu.
        assertTrue(String.valueOf(f), f instanceof MainMenu);
        return (MainMenu) f;
    }

    private void idle() {
        // idleFor advances the looper clock by a second, which also runs work posted with a delay,
        // unlike a plain idle().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Returns the first added fragment of the given type, or null when none is present.
     */
    private <T extends Fragment> T shown(Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /** The intent inside the chooser the app started last. */
    private Intent nextChosenIntent() {
        // Takes the next started activity, fails at once if it is not a chooser, and unwraps the
        // real intent from EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** A surface as a phone gives one: it is created when attached, and it counts the frames posted to it. */
    @Implements(SurfaceView.class)
    public static class RecordingSurfaceView extends ShadowSurfaceView {
        /**
         * Static so the test can read it without reaching the shadow instance, and atomic because
         * the loop thread increments it while the test thread reads it.
         */
        static final AtomicInteger frames = new AtomicInteger();
        /**
         * Each shadow draws into its own 720 by 1280 bitmap, so locking the canvas never has to
         * wait for a real surface.
         */
        private final Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            // Locking hands out a canvas over the bitmap, and posting only counts one frame.
            @Override public Canvas lockCanvas(Rect dirty) { return new Canvas(bitmap); }
            @Override public void unlockCanvasAndPost(Canvas canvas) { frames.incrementAndGet(); }
        };

        @Implementation
        protected SurfaceHolder getHolder() { return holder; }

        @Implementation
        protected void onAttachedToWindow() {
            // Attaching to the window tells every registered callback that the surface exists, as
            // a device does once the view is shown.
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        }
    }

    /** Each time the current screen has something new to show, the frame loop draws it again. */
    private void assertFramesKeepComing() throws InterruptedException {
        // Three rounds check that drawing does not stop after one frame; each round marks the
        // screen dirty and waits up to three seconds of wall clock for the counter to move.
        for (int round = 0; round < 3; round++) {
            int before = RecordingSurfaceView.frames.get();
            activity.gameLoop.currentScreen.dirty = true;
            // The loop runs on its own thread, so the test both drains the main looper and sleeps
            // in real time; the wait ends early once a frame is counted.
            for (long end = System.currentTimeMillis() + 3000; RecordingSurfaceView.frames.get() == before && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertTrue("frame " + round, RecordingSurfaceView.frames.get() > before);
        }
    }

    @Test
    @Config(shadows = RecordingSurfaceView.class)
    public void frameLoopKeepsDrawingTheMenuAndTheTableAfterTheFirstFrame() throws Exception {
        launch();
        assertFramesKeepComing();
        activity.showScreen(Screen.NEW_GAME);
        idle();
        // After NEW_GAME the loop's current screen must be the game table, and frames must keep
        // coming for it as well.
        assertTrue(activity.gameLoop.currentScreen instanceof app.soldanor.GameTableFragment);
        assertFramesKeepComing();
    }

    @Test
    public void launchShowsTheMenuAndTheWelcomeDialog() {
        MainMenu menu = launch();

        // New game, Online, Statistics, Help, Settings, Support; no Continue without a saved game.
        for (int i = 1; i <= 6; i++)
            assertTrue("item " + i, menu.isItemVisible(i));
        // Item 0 is hidden while no game is saved.
        assertFalse(menu.isItemVisible(0));
        // itemActions maps a menu index to the Screen it posts, so index 3 is the statistics item
        // the touch test taps.
        assertEquals(Screen.STATS, menu.itemActions[3]);

        // First launch (nothing saved yet) offers the welcome text.
        boolean welcome = false;
        // The welcome text is found by looking for an OkDialog among the added fragments rather
        // than by a tag.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            welcome |= f instanceof OkDialog;
        assertTrue(welcome);
        assertNotNull(activity.navigator.getWhatsNewText());
    }

    @Test
    public void tapOnStatisticsOpensTheStatsScreen() throws Exception {
        MainMenu menu = launch();
        // The tap point is the centre of item 3, taken from the menu's own layout numbers, so it
        // follows any change of layout.
        int x = menu.getItemX(3) + menu.getItemWidth(3) / 2;
        int y = menu.getItemY(3) + menu.getItemHeight(3) / 2;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap, delivered straight to the
        // game view's touch handler.
        activity.gameView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.gameView.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));

        // The frame loop thread picks the press up and posts the screen change to the main thread.
        boolean shown = false;
        // Up to 200 rounds of 10 ms give the loop thread about two seconds to see the press and
        // post the change.
        for (int i = 0; i < 200 && !shown; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                shown |= f instanceof StatsFragment;
        }
        assertTrue(shown);
    }

    @Test
    public void supportItemAsksThenSendsAnEmail() {
        MainMenu menu = launch();
        // Index 6 is the Support item; its Screen opens the SupportDialog.
        activity.showScreen(menu.itemActions[6]);
        idle();
        // Yes in the dialog builds the mail intent and closes the dialog.
        shown(SupportDialog.class).getView().findViewById(R.id.button_yes).performClick();
        idle();

        Intent mail = nextChosenIntent();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("help@support.example", mail.getData().getSchemeSpecificPart());
        // The mail body must contain the app name.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(activity.getString(R.string.app_name)));
        assertNull(shown(SupportDialog.class));
    }

    @Test
    public void ratePromptComesBeforeANewGameOnceEnoughGamesWerePlayed() {
        launch();
        // A session count of 3 is enough for the prompt, so the new game waits behind it.
        GameSettingsStore.sessionCount = 3;
        activity.showScreen(Screen.NEW_GAME);
        idle();
        FeedbackDialog prompt = shown(FeedbackDialog.class);
        // No GAME fragment yet: the prompt stands before the game.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("GAME"));

        prompt.getView().findViewById(R.id.button_rate).performClick();
        idle();
        // Rate opens the store listing, and the prompt stays open, so Support can be tapped next.
        assertEquals("market://details?id=com.cyvanor.soldanor", shadowOf(activity).getNextStartedActivity().getDataString());
        prompt.getView().findViewById(R.id.button_support).performClick();
        idle();
        assertEquals(Intent.ACTION_SENDTO, nextChosenIntent().getAction());

        // Closing goes on to the game, and the prompt is not offered again.
        prompt.getView().findViewById(R.id.button_close).performClick();
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("GAME"));
        // A session count of -1 marks the prompt as done, so it is not offered again.
        assertEquals(-1, GameSettingsStore.sessionCount);
    }

    @Test
    public void otherGameLaunchesWhenInstalledAndOpensItsListingOtherwise() {
        MainMenu menu = launch();
        // Item 8 is the link to other games.
        assertTrue(menu.isItemVisible(8));
        // The value picks the game; game 1 is not installed here, so its store listing opens.
        activity.showScreenWithValue(Screen.OTHER_GAME, 1);
        idle();
        assertEquals("market://details?id=com.cyvanor.hearts", shadowOf(activity).getNextStartedActivity().getDataString());

        // Installing the package and giving it an activity with a MAIN and LAUNCHER filter lets
        // the package manager resolve a launch intent, so game 2 starts directly.
        PackageInfo euchre = new PackageInfo();
        euchre.packageName = "com.cyvanor.euchre";
        shadowOf(activity.getPackageManager()).installPackage(euchre);
        ComponentName main = new ComponentName("com.cyvanor.euchre", "com.cyvanor.euchre.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);
        activity.showScreenWithValue(Screen.OTHER_GAME, 2);
        idle();
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void helpShowsTheMeldPicturesAndTheTermsAndPolicyLinks() {
        MainMenu menu = launch();
        activity.showScreen(menu.itemActions[4]);
        idle();
        HelpFragment help = shown(HelpFragment.class);
        // The meld picture must have a drawable set.
        assertNotNull(((ImageView) help.getView().findViewById(R.id.meld_soldanor)).getDrawable());

        // The help text is the last view of the layout; the terms and policy links end it.
        View v = help.getView();
        // Follows the last child down each level until a view that is not a group is reached; the
        // cast below assumes that view is a TextView.
        while (v instanceof ViewGroup)
            v = ((ViewGroup) v).getChildAt(((ViewGroup) v).getChildCount() - 1);
        Spanned text = (Spanned) ((TextView) v).getText();
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        // The text holds exactly two URL spans, and the second one is checked against the policy
        // address.
        assertEquals(2, links.length);
        assertEquals("http://cardapp.example/policy.html", links[1].getURL());

        // onBackPressed returns true when help handled the back press, and the container then
        // holds the menu again.
        assertTrue(help.onBackPressed());
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainMenu);
    }

    @Test
    public void toastsAndMessageDialogsShowTheirText() {
        launch();
        activity.showScreenWithMessage(Screen.SHOW_TOAST, "Nobody found");
        idle();
        Toast toast = ShadowToast.getLatestToast();
        // The toast uses a custom view whose R.id.text field carries the message.
        assertEquals("Nobody found", ((TextView) toast.getView().findViewById(R.id.text)).getText().toString());

        activity.showScreenWithMessage(Screen.DIALOG_SHOW_TEXT, "Server message");
        idle();
        MessageDialog message = shown(MessageDialog.class);
        assertEquals("Server message", ((TextView) message.getView().findViewById(R.id.text)).getText().toString());
        // OK closes the message dialog, so shown no longer finds it.
        message.getView().findViewById(R.id.button_ok).performClick();
        idle();
        assertNull(shown(MessageDialog.class));
    }
}
