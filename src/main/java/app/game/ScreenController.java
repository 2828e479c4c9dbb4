/*
 * Routes screen actions to fragment, dialog, toast, ad and intent operations for the main
 * activity. Callers pass a Screen value and an optional payload to postAction. On the main thread
 * most actions run at once through handleAction. Calls from other threads, and the ad and popup
 * actions, go through MessageHandler, which carries the enum ordinal in Message.what. handleAction
 * switches on the Screen value and commits fragments and dialogs into the R.id.container layout
 * through prepareTransaction, replaceFragmentInContainer, addFragment and addDialog. Shared state
 * covers the dialog list, the banner cache keyed by AdSize, a flag that merges room-change
 * notices, and seek-bar label sizes that are measured once.
 */
package app.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdSize;
import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.common.StatsFragment;
import com.cyvanor.soldanor.common.StatsView;
import com.cyvanor.soldanor.utils.ColorPickerFragment;
import com.cyvanor.soldanor.utils.FeedbackDialog;
import com.cyvanor.soldanor.utils.SettingsUtils;
import com.cyvanor.soldanor.utils.StatsClearDialog;
import com.cyvanor.soldanor.utils.SupportDialog;
import com.cyvanor.soldanor.utils.AdConsentCallback;
import com.cyvanor.soldanor.utils.BaseFragment;
import com.cyvanor.soldanor.utils.ConsentCallback;
import com.cyvanor.soldanor.utils.YesNoDialog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import app.soldanor.BitmapCache;
import app.soldanor.DeckTypeDialogFragment;
import app.soldanor.GameConstants;
import app.soldanor.GameSettingsStore;
import app.soldanor.GameTableFragment;
import app.soldanor.HelpFragment;
import app.soldanor.SoldanorRound;
import app.soldanor.SettingsFragment;
import app.soldanor.YesNoInstallDialogFragment;

import app.game2.LobbyClient;
import app.game2.SavedCredential;

import app.lobby.AchievementsFragment;
import app.lobby.AccountSettingsFragment;
import app.lobby.AdminMessageDialog;
import app.lobby.AvatarCropper;
import app.lobby.AvatarInfoScreen;
import app.lobby.BanDialog;
import app.lobby.ChatFragment;
import app.lobby.ChatTemplatesFragment;
import app.lobby.ConfirmDeleteDialog;
import app.lobby.ConfirmDialog;
import app.lobby.ConnectingFragment;
import app.lobby.ConnectionErrorDialog;
import app.lobby.FindFriendsFragment;
import app.lobby.FriendsListFragment;
import app.lobby.InvitationDialog;
import app.lobby.JoinRoomDialogFragment;
import app.lobby.LeaderboardFragment;
import app.lobby.LoginScreen;
import app.lobby.MessageDialog;
import app.lobby.OkDialog;
import app.lobby.PauseDialogFragment;
import app.lobby.PlayerSelectionListener;
import app.lobby.PlayersLeftDialogFragment;
import app.lobby.RatedLobbyFragment;
import app.lobby.RatedRoomListFragment;
import app.lobby.RatingRulesDialog;
import app.lobby.RoomFragment;
import app.lobby.RoomListFragment;
import app.lobby.RoomsListener;
import app.lobby.SearchResultFragment;
import app.lobby.SitOutDialog;
import app.lobby.TakeSeatDialog;
import app.lobby.UpdateVersionDialog;
import app.lobby.UserMenuFragment;
import app.lobby.UserPhotoFragment;

import welvedor.client.entities.Room;
import welvedor.client.entities.invitation.Invitation;

public class ScreenController implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Dialogs shown through addDialog, oldest first. Every read and write is inside a synchronized
     * block on this list. Entries that are no longer visible are pruned on the next addDialog
     * call.
     */
    private final ArrayList dialogFragments;
    /**
     * Banner now attached to the container, or null when none is shown. getTopBarHeight and
     * getTopBarWidth read its bounds.
     */
    public BannerAdView adView;
    public MainActivity activity;
    public MessageHandler handler;
    public Typeface typeface;
    /**
     * Banner views keyed by their AdSize, so a size chosen again reuses its loaded view. Created
     * lazily in displayAd and set back to null by releaseAds.
     */
    public HashMap adViewCache;
    /**
     * Kind of the banner now displayed, with -1 meaning none. Together with the AdSize it lets
     * displayAd skip a request that would show the same banner again.
     */
    int currentAdKind = -1;
    /**
     * Set when a ROOM_CHANGES action with value 0 is queued. While it is set, postAction drops
     * further such requests. notifyRoomChanges clears it when type 0 is handled.
     */
    private boolean roomChangesPending;
    @SuppressLint("InflateParams")
    private PopupWindow permissionPopup;
    private InterstitialAdManager adManager;
    /**
     * Text size found by applyTypeface for seek-bar value labels. It stays 0 until the first such
     * label is measured and is then reused for every later label.
     */
    private int maxNumberTextSize = 0;
    private int percentWidth = 0;
    /**
     * Measured widths of a seek-bar label showing "100" and showing 0.99 as a locale percent.
     * applyTypeface uses them as the label's minimum width so the label does not change size as
     * the value changes.
     */
    private int maxNumberWidth = 0;
    @SuppressLint("InflateParams")
    private Toast toast;

    public ScreenController(MainActivity mainActivity) {
        activity = mainActivity;

        adManager = new InterstitialAdManager(mainActivity);

        // If the bundled font asset cannot be loaded, text falls back to the platform bold
        // typeface and screens still render.
        try {
            typeface = Typeface.createFromAsset(mainActivity.getAssets(), "font.ttf");
        } catch (Exception e) {
            typeface = Typeface.DEFAULT_BOLD;
        }


        // The handler is bound to the main looper, so actions posted from any thread are handled
        // on the UI thread.
        handler = new MessageHandler(Looper.getMainLooper());

        dialogFragments = new ArrayList();
    }

    /**
     * Opens the online avatar screen, shows the next reward, and counts the session while the
     * counter is non-negative. From the third counted session, if the game has finished and a
     * network is up, it shows the feedback dialog once and sets the counter to -1. That stops
     * counting and skips the interstitial for this call. For example, with sessionCount 2, the
     * counter becomes 3, the dialog shows and the counter turns into -1.
     */
    private void showAfterGameAd() {
        SoldanorRound model = activity.gameListener;

        showMainFragment(new AvatarInfoScreen());

        activity.gameController.achievementTracker.showNextReward();

        if (GameSettingsStore.sessionCount >= 0) GameSettingsStore.sessionCount++;

        if (GameSettingsStore.sessionCount >= 3 && model.isFinished() && isNetworkAvailable()) {
            showDialog(new FeedbackDialog(false));
            GameSettingsStore.sessionCount = -1;

            return;
        }

        postAction(Screen.SHOW_INTERSTITIAL, 0);
    }


    /**
     * gameID indexes GameConstants.gamePackages. When the package is missing, or launching it
     * throws, the store listing opens instead. A null launch intent makes applyIntentFlags throw,
     * and the catch sends that case to the store page as well.
     */
    private void openOtherGame(int gameID) {
        String game = GameConstants.gamePackages[gameID];
        if (!isPackageInstalled(game)) openStoreListing(game);
        else {
            try {
                Intent gameLaunchIntent = activity.getPackageManager().getLaunchIntentForPackage(game);
                applyIntentFlags(gameLaunchIntent);
                activity.startActivity(gameLaunchIntent);
            } catch (Exception e) {
                openStoreListing(game);
            }
        }
    }

    /**
     * Any failure to open the store page is dropped, so the caller gets no error.
     */
    private void openStoreListing(String packageName) {
        try {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW);
            rateIntent.setData(Uri.parse(getMarketUrlPrefix() + packageName));
            applyIntentFlags(rateIntent);
            activity.startActivity(rateIntent);
        } catch (Exception e) {
        }
    }

    // MARK: action
    private void handleAction(Screen screen, Object data) {
        // Nothing is done while the activity's own roomChangesPending flag is set. Integer
        // payloads become value, and any other payload, or null, becomes 0.
        if (activity.roomChangesPending) return;
        int value = data != null && (data instanceof Integer) ? (Integer) data : 0;
        try {
            switch (screen) {
                case REMOVE_DIALOGS:
                    dismissAllDialogs();
                    break;
                case CONNECTING:
                    // The CONNECTING overlay is added only if none is present, so repeated
                    // requests do not stack spinners.
                    Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("CONNECTING");
                    if (fragment == null) {
                        addFragment(new ConnectingFragment(), "CONNECTING");
                    }
                    break;
                case REMOVE_CONNECTING:
                    // Removing the overlay goes through resumeGameIfVisible, which resumes the
                    // game table if it is left alone in the container.
                    resumeFragmentByTag("CONNECTING");
                    break;
                case SHOW_TOAST:
                    // The payload is a string resource id when it is an Integer and literal text
                    // otherwise.
                    if (data instanceof Integer) {
                        showToastResource(value);
                    } else {
                        showToastText((String) data);
                    }
                    break;
                case SHOW_NEED_PERMISSION:
                    showNeedPermission();
                    break;
                case HIDE_NEED_PERMISSION:
                    hidePermissionPopup();
                    break;
                case SET_FLAG_KEEP_SCREEN_ON:
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                case REMOVE_FLAG_KEEP_SCREEN_ON:
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                case DISPLAY_AD:
                    displayAd(value);
                    break;
                case HIDE_AD:
                    hideAd();
                    break;
                case LOAD_INTERSTITIAL:
                    loadInterstitialAd();
                    break;
                case SHOW_INTERSTITIAL:
                    showInterstitialAd();
                    break;
                case MENU:
                    showMenu();
                    break;
                case GAME:
                    // Open dialogs are cleared before the table replaces whatever occupies the
                    // container.
                    dismissAllDialogs();
                    replaceMainFragment(new GameTableFragment(), "GAME");
                    break;
                case STATS:
                    showMainFragment(new StatsFragment());
                    break;
                case ONLINE:
                    // A logged-out user first gets an automatic login attempt. The login screen
                    // appears only when tryAutoLogin returns false. Logged-in users go on to
                    // ONLINE_MENU.
                    if (!activity.gameController.isLoggedInUser()) {
                        if (!activity.gameController.tryAutoLogin()) {
                            addFragment(new LoginScreen(), "LOGIN SCREEN");
                        }
                    } else {
                        postAction(Screen.ONLINE_MENU, null);
                    }
                    break;
                case HELP:
                    showFragment(new HelpFragment());
                    break;
                case SETTINGS:
                    replaceMainFragment(new SettingsFragment(), "Settings");
                    break;
                case BUY:
                    activity.sessionManager.startPurchase();
                    break;
                case OTHER_GAME:
                    openOtherGame(value);
                    break;
                case SEND_EMAIL:
                    sendFeedbackEmail(value != 0);
                    break;
                case SHARE:
                    shareBitmap((Bitmap) data);
                    break;
                case RATE:
                    rateApp();
                    break;
                case NEW_GAME:
                    startNewGame();
                    break;
                case PICK_COLOR:
                    showFragment(new ColorPickerFragment());
                    break;
                case CHOOSE_AVATARS:
                    showFragment(new SettingsUtils(value));
                    break;
                case UPDATE_POPUP:
                    updatePopupLayout();
                    break;
                case REMOVE_POPUP:
                    removePopup();
                    break;
                case SET_POPUP:
                    showPopupFragment(value);
                    break;
                // Stops the game view from drawing and pauses it, then marks the current table
                // screen dirty so it repaints fully when drawing resumes.
                case SWITCH_TO_PAINT_FROM_RUNNER: {
                    activity.gameView.setWillNotDraw(true);
                    activity.gameView.setDrawingCacheEnabled(false);
                    activity.gameView.pause();
                    TableFragment tableFragment = activity.gameLoop.currentScreen;
                    if (tableFragment != null) {
                        tableFragment.dirty = true;
                    }
                    break;
                }
                case ONLINE_MENU:
                    showMainFragment(new AvatarInfoScreen());
                    // A true Boolean payload also opens the update-version dialog, passing false
                    // to it.
                    if (data != null && (data instanceof Boolean) && (Boolean) data) {
                        handleAction(Screen.DIALOG_UPDATE_VERSION, false);
                    }
                    break;
                case ONLINE_MENU_AFTER_GAME:
                    showAfterGameAd();
                    break;
                case START_RATED_GAME:
                    activity.gameController.subscribeRatedGames();
                    break;
                case RATED_ROOMS_CHOICE:
                    resumeFragmentByTag("CONNECTING");
                    showFragment(new RatedRoomListFragment());
                    break;
                case FRIENDLY_GAMES:
                    // While in a game, the table is shown only if the round has started. Otherwise
                    // the player subscribes to friendly rooms and opens the room list.
                    if (activity.gameController.isInGame()) {
                        if (activity.gameListener.started) {
                            handleAction(Screen.GAME, null);
                        }
                    } else {
                        activity.gameController.subscribeFriendlyGames();
                        showFragment(new RoomListFragment());
                    }
                    break;
                case LEADERBOARD:
                    activity.gameController.requestLeaderboardPage(-1);
                    addFragment(new LeaderboardFragment(), "LEADERBOARD");
                    break;
                case ACHIEVEMENTS:
                    showFragment(new AchievementsFragment());
                    break;
                case CHAT:
                    // The limit check runs first. Chatting outside a game room is refused until
                    // the player has played publicChatHands hands, and the message reports both
                    // numbers.
                    if (activity.gameController.checkAndHandleLimit(2)) {
                        LobbyClient game = activity.gameController;

                        if (game.achievementTracker.handsPlayed < game.achievementTracker.publicChatHands &&
                                (game.currentRoom == null || !game.currentRoom.isGame())) {
                            activity.showScreenWithMessage(Screen.DIALOG_SHOW_TEXT,
                                    String.format(activity.getString(R.string.CantChatInPublic),
                                            activity.gameController.achievementTracker.publicChatHands,
                                            activity.gameController.achievementTracker.handsPlayed));
                        } else {
                            openChat(value);
                        }
                    }
                    break;
                case CHAT_TEMPLATES:
                    showFragment(new ChatTemplatesFragment());
                    break;
                case FRIENDS:
                    showFragment(new FriendsListFragment(true));
                    break;
                case BLACK_LIST:
                    showFragment(new FriendsListFragment(false));
                    break;
                case FIND_FRIENDS:
                    showFragment(new FindFriendsFragment());
                    break;
                case SEARCH_RESULT:
                    // The payload must be a List. An empty result gives a message dialog in place
                    // of an empty result screen.
                    resumeFragmentByTag("CONNECTING");
                    List result = (List) data;
                    if (result.size() == 0) {
                        showDialog(new MessageDialog(activity.getString(R.string.NobodyFound)));
                    } else {
                        showFragment(new SearchResultFragment(result));
                    }
                    break;
                case SIGN_OUT:
                    // After disconnecting, the main menu replaces the online screens.
                    activity.gameController.disconnect();
                    handleAction(Screen.MENU, null);
                    break;
                case SHOW_ROOM:
                    // The room fragment is rebuilt only when none is shown or it shows a different
                    // room id. Otherwise the current fragment is told about the change in place,
                    // so its state is kept.
                    RoomFragment roomFrag = (RoomFragment) activity.getSupportFragmentManager().findFragmentByTag("ROOM_LOBBY");
                    if (roomFrag == null || roomFrag.room.getId() != activity.gameController.currentRoom.getId()) {
                        replaceMainFragment(new RoomFragment(activity.gameController.currentRoom), "ROOM_LOBBY");
                    } else {
                        roomFrag.onRoomsChanged(activity.gameController.currentRoom.getId());
                    }
                    break;
                case ROOM_DETAILS: {
                    RoomFragment roomDetails;
                    // Chat is removed before room details open. The payload is either a Room or an
                    // Invitation, and the fragment is added only if it resolved a non-null room.
                    resumeFragmentByTag("CHAT");
                    if (data instanceof Room) {
                        roomDetails = new RoomFragment((Room) data);
                    } else {
                        roomDetails = new RoomFragment((Invitation) data, activity, true);
                    }
                    if (roomDetails.room != null) {
                        addFragment(roomDetails, "ROOM_LOBBY");
                    }
                    break;
                }
                case EDIT_NAME_AND_PASSWORD:
                    showFragment(new AccountSettingsFragment());
                    break;
                case USER_MENU:
                    showFragment(new UserMenuFragment(value));
                    break;
                case USER_PHOTO:
                    // The photo screen takes raw image bytes when given them, and otherwise an
                    // integer id.
                    if (data instanceof byte[]) {
                        showFragment(new UserPhotoFragment((byte[]) data));
                    } else {
                        showFragment(new UserPhotoFragment(value));
                    }
                    break;
                case INVITATION:
                    showDialog(new InvitationDialog((Invitation) data));
                    break;
                case RATED_LOBBY:
                    // Only opens when the current room's group id is exactly "Rated_Games". Any
                    // other room leaves the screen unchanged.
                    if (activity.gameController.currentRoom.getGroupId().equals("Rated_Games")) {
                        showMainFragment(new RatedLobbyFragment());
                    }
                    break;
                case PLAYER_CHANGES:
                    notifyPlayerChanges(value);
                    break;
                case ROOM_CHANGES:
                    notifyRoomChanges(value);
                    break;
                case UPDATE_CHAT:
                    if (data instanceof String)
                        ChatFragment.notifyRoomMessage(activity, (String) data);
                    else ChatFragment.notifyPrivateChanged(activity, value);
                    break;
                case UPDATE_LEADERBOARD:
                    LeaderboardFragment.refresh(activity);
                    break;
                case DIALOG_ASK_NEW_GAME:
                    // A running round asks for confirmation first. When there is no save, the
                    // session counter is 0 and the settings view was never created, the deck type
                    // chooser is shown. Otherwise the new game starts directly with the same
                    // value.
                    if (activity.gameListenerAlias.isInRound()) {
                        showDialog(new YesNoDialog());
                    } else if (GameSettingsStore.sessionCount == 0 && GameSettingsStore.saveVersion <= 0
                            && !SettingsFragment.viewCreated) {
                        showDialog(new DeckTypeDialogFragment());
                    } else {
                        handleAction(Screen.NEW_GAME, value);
                    }
                    break;
                case DIALOG_CONVENTIONS:
                    showFragment(new HelpFragment());
                    break;
                case DIALOG_SUPPORT:
                    showDialog(new SupportDialog());
                    break;
                case DIALOG_CLEAR_STATS:
                    showDialog(new StatsClearDialog());
                    break;
                case DIALOG_GAME_OVER:
                    dismissAllDialogs();
                    showDialog(new YesNoInstallDialogFragment());
                    break;
                case DIALOG_LEAVE_GAME:
                    showDialog(new PauseDialogFragment());
                    break;
                case DIALOG_TAKE_SEAT:
                    showDialog(new TakeSeatDialog(value));
                    break;
                case DIALOG_OTHERS_HAS_LEFT:
                    dismissAllDialogs();
                    showDialog(new PlayersLeftDialogFragment());
                    break;
                case DIALOG_COULD_NOT_CONNECT:
                    dismissAllDialogs();
                    showDialog(new ConnectionErrorDialog());
                    break;
                case DIALOG_RATING_EXPLANATION:
                    dismissAllDialogs();
                    showDialog(new RatingRulesDialog());
                    break;
                case DIALOG_RATED_RULES:
                    dismissAllDialogs();
                    resumeFragmentByTag("CONNECTING");
                    showDialog(new JoinRoomDialogFragment((Room) data));
                    break;
                case DIALOG_SIT_OUT:
                    showDialog(new SitOutDialog());
                    break;
                case DIALOG_DELETE_ACCOUNT:
                    showDialog(new ConfirmDeleteDialog((SavedCredential) data));
                    break;
                case DIALOG_ERROR:
                    resumeFragmentByTag("CONNECTING");
                    // A logged-out user also gets the login screen behind the error message,
                    // unless one is already present.
                    if (!activity.gameController.isLoggedInUser() &&
                            activity.getSupportFragmentManager().findFragmentByTag("LOGIN SCREEN") == null) {
                        addFragment(new LoginScreen(), "LOGIN SCREEN");
                    }
                    showDialog(new MessageDialog((String) data));
                    break;
                case DIALOG_SHOW_TEXT:
                    resumeFragmentByTag("CONNECTING");
                    showDialog(new MessageDialog((String) data));
                    break;
                case DIALOG_KICK_PLAYER:
                    showDialog(new ConfirmDialog(value, 1));
                    break;
                case DIALOG_BLOCK_PHOTO:
                    showDialog(new ConfirmDialog(value, 0));
                    break;
                case DIALOG_ADMIN_DELETE_PLAYER:
                    showDialog(new ConfirmDialog(value, 2));
                    break;
                case DIALOG_BAN_PLAYER:
                    showDialog(new BanDialog(value));
                    break;
                case DIALOG_ADMIN_MESSAGE:
                    showDialog(new AdminMessageDialog(value));
                    break;
                case DIALOG_DISCONNECTED_FROM_SERVER:
                    dismissAllDialogs();
                    showDialog(new OkDialog(value));
                    break;
                case DIALOG_UPDATE_VERSION:
                    dismissAllDialogs();
                    showDialog(new UpdateVersionDialog((Boolean) data));
                    break;
            }
        } catch (Throwable e) {
        }
    }

    private void rateApp() {

        openStoreListing(activity.getPackageName());
    }

    /**
     * Removes entries from the front until the list is empty. Only visible dialogs are dismissed,
     * with state loss allowed so this also works after the activity has saved its state.
     */
    private void dismissAllDialogs() {
        synchronized (dialogFragments) {
            while (dialogFragments.size() > 0) {
                if (((DialogFragment) dialogFragments.get(0)).isVisible()) {
                    ((DialogFragment) dialogFragments.get(0)).dismissAllowingStateLoss();
                }
                dialogFragments.remove(0);
            }
        }
    }

    /**
     * Removes the POPUP fragment if present, then tells the game table that the popup is gone even
     * when there was no popup to remove.
     */
    private void removePopup() {
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("POPUP");
        Fragment game = fm.findFragmentByTag("GAME");
        if (fragment != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
        }
        if (game != null) {
            ((GameTableFragment) game).onPopupRemoved();
        }
    }

    /**
     * Reuses an open chat when there is one. A positive roomKind switches it to that room kind.
     * Kind 0 or below shows the current room by name, or the pending login token when there is no
     * current room. Without an open chat, a new one is added under the tag CHAT.
     */
    private void openChat(int roomKind) {
        ChatFragment chat = (ChatFragment) findFragmentByTag("CHAT");
        if (chat != null) {
            if (roomKind > 0) {
                chat.showRoom(null, roomKind);
            } else {
                LobbyClient gameController = activity.gameController;
                Room cur = gameController.currentRoom;
                chat.showRoom(cur != null ? cur.getName() : gameController.pendingLogin.token, 0);
            }
        } else {
            addFragment(new ChatFragment(roomKind), "CHAT");
        }
    }

    /**
     * A dialog is not added when the newest still-visible dialog has the same class, which stops
     * duplicates from repeated taps. The caller may pass a transaction to combine the dialog with
     * other changes. Otherwise a new one is started, and commit errors are ignored.
     */
    private void addDialog(DialogFragment fragment, FragmentTransaction transaction) {
        fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.MyDialog);

        synchronized (dialogFragments) {
            // Invisible entries are removed in place. The index moves on only when the current
            // entry is kept, so none is skipped after a removal.
            for (int i = 0; i < dialogFragments.size(); ) {
                if (!((DialogFragment) dialogFragments.get(i)).isVisible()) {
                    dialogFragments.remove(i);
                } else i++;
            }
            if (dialogFragments.size() > 0 &&
                    dialogFragments.get(dialogFragments.size() - 1).getClass().equals(fragment.getClass()))
                return;

            dialogFragments.add(fragment);
        }

        try {
            if (transaction == null) {
                transaction = activity.getSupportFragmentManager().beginTransaction();
            }
            transaction.add(fragment, null);
            transaction.commit();
        } catch (Exception e) {
        }
    }

    private void replaceMainFragment(Fragment fragment, String tag) {
        // BaseFragment screens raise the click filter over the container, and other screens lower
        // it.
        if (fragment instanceof BaseFragment) {
            showClickFilter();
        } else {
            hideClickFilter();
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction transaction = prepareTransaction(fm, fragment, true);
        replaceFragmentInContainer(transaction, R.id.container, fragment, tag);
        transaction.commit();
    }

    @SuppressLint("NewApi")
    private void showMenu() {
        FragmentManager fm = activity.getSupportFragmentManager();

        // The popup is removed in the same transaction that swaps in the main menu, so no popup
        // outlives the table it belonged to.
        MainMenu mainMenu = new MainMenu();
        FragmentTransaction transaction = prepareTransaction(fm, mainMenu, true);
        Fragment fragment = fm.findFragmentByTag("POPUP");
        if (fragment != null) {
            transaction.remove(fragment);
        }

        replaceFragment(transaction, R.id.container, mainMenu);

        // An empty container means this is the first screen shown. In that case the welcome or
        // what's-new dialog rides on the same transaction, and addDialog commits it. In every
        // other case the transaction is committed here.
        if (fm.findFragmentById(R.id.container) == null &&
                getWhatsNewText() != null && !getWhatsNewText().isEmpty()) {
            addDialog(new com.cyvanor.soldanor.utils.OkDialog(), transaction);
        } else transaction.commit();
    }

    public static void setViewAlpha(View v, float a) {
        v.setAlpha(a);
    }

    public static void setViewBackground(View v, Drawable d) {
        v.setBackground(d);
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 to a fixed file in the cache directory, replacing
     * any earlier file. It shares the file through the app's FileProvider authority with read
     * permission granted. The message text depends on whether the game table is the current
     * screen. Any failure cancels the share without notice.
     */
    private void shareBitmap(Bitmap bitmap) {
        try {
            File imagePath = getShareImageFile();
            if (imagePath.exists()) imagePath.delete();
            OutputStream fOut = new BufferedOutputStream(new FileOutputStream(imagePath));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
            try {
                fOut.flush();
                fOut.close();
            } catch (Exception e) {
            }
            Uri bmpUri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider", imagePath);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            shareIntent.putExtra(Intent.EXTRA_TITLE, activity.getString(R.string.app_name));
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
            shareIntent.putExtra(Intent.EXTRA_TEXT,
                    activity.getString(activity.gameLoop.currentScreen != null &&
                            activity.gameLoop.currentScreen instanceof GameTableFragment ?
                            R.string.ShareHand : R.string.ShareStats) +
                            "  \nhttp://games.example/" +
                            "Soldanor".toLowerCase() + ".html");
            shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
            shareIntent.setType("image/jpeg");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(
                    Intent.createChooser(shareIntent, null));
        } catch (Exception ex) {
        }
    }

    private File getShareImageFile() {
        return new File(activity.getCacheDir(), "image.jpg");
    }

    /**
     * Shows a banner only when ads are enabled, the current screen is the game table and the round
     * has not started. Kind 4 gets 75 percent of the screen width, for example 810 of 1080 pixels,
     * and other kinds get the full width. Kind 1 is centred and the others are aligned left. A
     * request for the kind and size already shown returns early.
     */
    private void displayAd(int kind) {
        if (!activity.sessionManager.isAdsEnabled() ||
                activity.gameLoop.currentScreen == null ||
                !(activity.gameLoop.currentScreen instanceof GameTableFragment) ||
                activity.gameListener.started) return;
        int adWidth = (int) (TableFragment.screenWidth * (kind == 4 ? 0.75 : 1));
        AdSize[] src = new AdSize[]{AdSize.BANNER, AdSize.FULL_BANNER, AdSize.LEADERBOARD};
        AdSize[] sizes = src;
        // In portrait an adaptive size for the display width in dp is added, and the list is
        // sorted by pixel width and then height. If building the adaptive size fails, the three
        // fixed sizes are used.
        if (TableFragment.screenWidth < TableFragment.screenHeight) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int dpWidth = (int) (metrics.widthPixels / metrics.density);
            try {
                sizes = new AdSize[]{AdSize.BANNER, AdSize.FULL_BANNER, AdSize.LEADERBOARD,
                        AdSizeHelper.getAdaptiveSize(activity, dpWidth)};
                try {
                    Arrays.sort(sizes, new Comparator<AdSize>() {
                        @Override
                        public int compare(AdSize a, AdSize b) {
                            return compareAdSizes(a, b);
                        }
                    });
                } catch (Exception ex) {
                }
            } catch (Exception ex) {
                sizes = src;
            }
        }
        // Largest size that fits the available width, falling back to the first one
        int i;
        // The scan runs from the widest size downward and stops at the first that fits. For
        // example, with widths of 640, 936 and 1456 pixels and 1080 available, 1456 is skipped and
        // 936 is chosen. If nothing fits, index 0 is kept.
        for (i = sizes.length - 1; i > 0 && sizes[i].getWidthInPixels(activity) > adWidth; i--) {
        }
        AdSize size = sizes[i];
        if (adView != null && currentAdKind == kind && adView.getAdSize().equals(size)) {
            return;
        }
        currentAdKind = kind;
        FrameLayout container = activity.findViewById(R.id.container);
        if (adView != null) {
            container.removeView(adView);
        }
        if (adViewCache == null) adViewCache = new HashMap();
        BannerAdView ad = (BannerAdView) adViewCache.get(size);
        // A cached banner that reports itself collapsed is destroyed and dropped, so a fresh one
        // is built for that size.
        if (ad != null && ad.isCollapsed()) {
            try {
                ad.destroyAds();
            } catch (Exception e1) {
            }
            adViewCache.remove(size);
            ad = null;
        }
        if (ad == null) {
            ad = new BannerAdView(activity);
            ad.setAdSize(size);
            // When more than five sizes are cached, every cached banner is destroyed and the cache
            // is emptied before the new one is stored.
            if (adViewCache.size() > 5) {
                for (Object a : adViewCache.values()) {
                    if (a != null) {
                        try {
                            ((BannerAdView) a).destroyAds();
                        } catch (Exception e1) {
                        }
                    }
                }
                adViewCache.clear();
            }
            adViewCache.put(size, ad);
            ad.loadAds();
        }
        adView = ad;

        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(size.getWidthInPixels(activity),
                        size.getHeightInPixels(activity),
                        Gravity.TOP | (kind == 1 ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT));

        // Index 1 puts the banner just above the container's first child.
        container.addView(adView, 1, layoutParams);
        adView.resumeAds();
        TableFragment tf = activity.gameLoop.currentScreen;
        if (tf != null) {
            // Marks the table for redraw because its layout depends on the ad bounds returned by
            // getTopBarHeight and getTopBarWidth.
            tf.dirty = true;
        }
    }

    private void showInterstitialAd() {
        if (activity.sessionManager.isAdsEnabled()) adManager.show();
    }

    @SuppressLint("InflateParams")
    private void showNeedPermission() {
        if (permissionPopup == null) {
            View view = activity.getLayoutInflater()
                    .inflate(R.layout.need_permission,
                            (ViewGroup) activity.findViewById(R.id.toast_layout_root));
            applyTypeface(view);

            TextView link = view.findViewById(R.id.settings_link);
            link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            permissionPopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, false);
            view.findViewById(R.id.settings_link).setOnClickListener(this::openAppSettings);
        }
        permissionPopup.showAtLocation(activity.gameView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                TableFragment.screenHeight -
                        ((activity.gameLoop.currentScreen instanceof GameTableFragment) ?
                                ((GameTableFragment) activity.gameLoop.currentScreen).getPanelTop() : 0) +
                        TableFragment.scaleToScreen(2, 320)
        );
        handler.removeMessages(Screen.HIDE_NEED_PERMISSION.ordinal());
        handler.sendMessageDelayed(
                handler.obtainMessage(Screen.HIDE_NEED_PERMISSION.ordinal()), 3000);
    }

    private void showToastResource(int textID) {
        // The resource text has its digits localized before it is shown.
        showToastText(ConsentCallback.localizeDigits(activity.getString(textID)));
    }

    @SuppressLint("InflateParams")
    private void showToastText(String text) {
        // From API 30, while the activity is paused, a plain system toast is used in place of the
        // custom layout.
        if (Build.VERSION.SDK_INT >= 30 && activity.isPaused()) {
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();

            return;
        }

        // On API 28 and above a new toast and layout are built for every message. On older
        // versions the first one is reused.
        if (toast == null || Build.VERSION.SDK_INT >= 28) {
            LayoutInflater inflater = activity.getLayoutInflater();
            final View layout = inflater.inflate(R.layout.toast,
                    (ViewGroup) activity.findViewById(R.id.toast_layout_root));
            applyTypeface(layout);
            toast = new Toast(activity.getApplicationContext());
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
        }

        TextView textView = toast.getView().findViewById(com.applovin.sdk.R.id.text);
        textView.setText(text);

        // When chat is open, the toast goes just below the chat's input field if it fits inside
        // the visible window. Otherwise it is anchored from the bottom at the field's top, so it
        // sits above the field and clear of the keyboard.
        Fragment chat = findFragmentByTag("CHAT");
        if (chat != null && chat.getView() != null) {
            Rect visibility = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibility);

            toast.getView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int toastHeight = toast.getView().getMeasuredHeight();

            int[] coords = new int[2];
            chat.getView().findViewById(R.id.edit_text).getLocationInWindow(coords);
            coords[1] += chat.getView().findViewById(R.id.edit_text).getHeight();
            if (coords[1] + toastHeight < visibility.bottom)
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, coords[1]);
            else toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                    activity.getResources().getDisplayMetrics().heightPixels - (coords[1] -
                            chat.getView().findViewById(R.id.edit_text).getHeight()));
        } else {
            // Without chat the toast sits a small scaled margin above the bottom, or above the
            // game panel top when the table is the current screen.
            int offset = 0;
            if (activity.gameLoop.currentScreen != null &&
                    activity.gameLoop.currentScreen instanceof GameTableFragment) {
                offset = TableFragment.screenHeight - ((GameTableFragment) activity.gameLoop.currentScreen).getPanelTop() +
                        TableFragment.scaleToScreen(2, 320);
            } else {
                offset = TableFragment.scaleToScreen(2, 320);
            }
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, offset);
        }

        if (!activity.isFinishing() && !activity.isDestroyed()) {
            // From API 25 the toast view's private context field is set through reflection to an
            // AdConsentCallback built on the application context. Any failure is ignored and the
            // toast is shown anyway.
            if (Build.VERSION.SDK_INT >= 25) {
                // Replace the toast view's context with a wrapping context
                try {
                    Field sField_mContext = View.class.getDeclaredField("mContext");
                    sField_mContext.setAccessible(true);
                    sField_mContext.set(toast.getView(),
                            new AdConsentCallback(activity.getApplicationContext()));

                } catch (Throwable e) {

                }
            }
            toast.show();
        }
    }

    /**
     * Asks the game table for the popup that fits gameAction and does nothing if there is no table
     * or no popup. The old popup is replaced. An open chat is removed and added again after the
     * popup, so it stays above the popup in the container.
     */
    private void showPopupFragment(int gameAction) {
        Fragment gameTableFragment = activity.getSupportFragmentManager().findFragmentByTag("GAME");
        if (gameTableFragment == null) return;

        Fragment popup = ((GameTableFragment) gameTableFragment).createPopupFragment(gameAction);

        if (popup == null) return;

        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment oldPopup = fm.findFragmentByTag("POPUP");
        FragmentTransaction transaction = fm.beginTransaction();
        if (oldPopup != null) {
            transaction.remove(oldPopup);
        }
        Fragment chat = findFragmentByTag("CHAT");
        if (chat != null) {
            transaction.remove(chat);
        }
        transaction.add(R.id.container, popup, "POPUP");
        if (chat != null) {
            transaction.add(R.id.container, chat, "CHAT");
        }
        transaction.commit();
    }

    private void startNewGame() {
        // Once the counter reaches the remote-config "gamesToAskRating" value, a finished game
        // with a network shows the feedback dialog instead. The counter is set to -1 to stop
        // counting, and the game does not start on this call.
        if (GameSettingsStore.sessionCount >= activity.getRemoteConfig().getLong("gamesToAskRating") &&
                activity.gameListenerAlias.isFinished() && isNetworkAvailable()) {
            showDialog(new FeedbackDialog(true));
            GameSettingsStore.sessionCount = -1;

            return;
        }

        if (GameSettingsStore.sessionCount >= 0) GameSettingsStore.sessionCount++;

        // The game model is started first. The table fragment is created only if none is already
        // tagged GAME.
        activity.gameListenerAlias.onGameStarted();

        if (activity.getSupportFragmentManager().findFragmentByTag("GAME") == null) {
            replaceMainFragment(new GameTableFragment(), "GAME");
        }
    }


    private void applyIntentFlags(Intent intent) {
        // Every external launch uses these flags, so the target starts in its own task, clearing
        // activities above it, and can reach stopped packages.
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_INCLUDE_STOPPED_PACKAGES;
        intent.addFlags(flags);
    }

    /**
     * Runs after layout passes. An unmeasured popup is measured once, and a popup that still has
     * zero size is skipped. Margins change only when the table returns a new position, so the
     * requestLayout here does not start an endless chain of reposition passes.
     */
    private void updatePopupLayout() {
        Fragment popup = activity.getSupportFragmentManager().findFragmentByTag("POPUP");
        Fragment game = activity.getSupportFragmentManager().findFragmentByTag("GAME");
        if (popup == null || game == null) return;
        View view = popup.getView();
        if (view == null) return;
        if (view.getMeasuredWidth() == 0 || view.getMeasuredHeight() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        }
        if (view.getMeasuredWidth() == 0 || view.getMeasuredHeight() == 0) return;

        int[] position = ((GameTableFragment) game).getPopupPosition(
                view.getMeasuredWidth(), view.getMeasuredHeight());


        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (position[0] != params.leftMargin || position[1] != params.topMargin) {
            params.setMargins(position[0], position[1], 0, 0);
            view.requestLayout();
        }
    }

    /**
     * Shows the full-screen filter that absorbs clicks and locks input on the main menu while an
     * overlay fragment is open. hideClickFilter reverses both.
     */
    private void showClickFilter() {
        View v = activity.findViewById(R.id.filter_clicks);
        if (v != null) {
            v.setVisibility(View.VISIBLE);
            v.setClickable(true);
        }
        TableFragment tf = activity.gameLoop.currentScreen;
        if (tf != null &&
                tf instanceof MainMenu)
        {
            ((MainMenu) tf).inputLocked = true;
        }
    }

    /**
     * Builds a footer with the app name, version name, device model and build fingerprint, and
     * leaves it empty if the version lookup fails. If no app handles the mailto chooser, it falls
     * back to a plain-text send with the address in EXTRA_EMAIL. Every other failure is ignored.
     */
    private void sendFeedbackEmail(boolean silly) {
        try {
            String log = "";
            try {
                log = "\n\n" +
                        "\n\n" +
                        "----------------" +
                        "\nSent from " + activity.getString(R.string.app_name) +
                        (" v." + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName) +
                        " running on " + Build.MODEL + " (" + Build.FINGERPRINT + ")" +
                        "";
            } catch (Exception ex) {
            }

            Intent send = new Intent(Intent.ACTION_SENDTO,
                    Uri.fromParts("mailto", "help@support.example", null));
            if (log.length() > 0) {
                send.putExtra(Intent.EXTRA_TEXT, log);
            }
            applyIntentFlags(send);
            try {
                activity.startActivity(Intent.createChooser(send, "Send e-mail"));
            } catch (android.content.ActivityNotFoundException ex) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"help@support.example"});
                if (log.length() > 0) {
                    intent.putExtra(Intent.EXTRA_TEXT, log);
                }
                applyIntentFlags(intent);
                activity.startActivity(Intent.createChooser(intent, null));
            }
        } catch (Exception ex) {
        }
    }

    private String getMarketUrlPrefix() {
        return "market://details?id=";
    }

    /**
     * Resetting currentAdKind means the next displayAd always attaches a banner. The view is only
     * detached, and it stays in adViewCache for reuse.
     */
    private void hideAd() {
        currentAdKind = -1;
        if (adView != null) {
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            adView = null;
        }
    }

    /**
     * Only request code 1020 is handled. RESULT_OK opens the avatar cropper with the container's
     * current fragment and the returned image Uri. Any other result sends a disconnected user back
     * through the menu to the online flow, in that order.
     */
    public void onActivityResultHandler(int requestCode, int resultCode, Intent imageReturnedIntent) {
        if (requestCode == 1020) {
            if (resultCode == Activity.RESULT_OK) {
                showMainFragment(new AvatarCropper(
                        activity.getSupportFragmentManager().findFragmentById(R.id.container),
                        imageReturnedIntent.getData()));
            } else {
                if (!activity.gameController.smartFox.isConnected()) {
                    activity.showScreen(Screen.MENU);
                    activity.showScreen(Screen.ONLINE);
                }
            }
        }
    }

    /**
     * This needs showNeedPermission to have created the popup first, because permissionPopup
     * starts as null.
     */
    private void hidePermissionPopup() {
        permissionPopup.dismiss();
    }

    /**
     * Any lookup exception, including an unknown package, counts as not installed.
     */
    private boolean isPackageInstalled(String packagename) {
        try {
            activity.getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns false when there is no active network or when the lookup throws.
     */
    private boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null) return netInfo.isAvailable();
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Orders by pixel width and then pixel height, both ascending. displayAd's scan relies on this
     * order.
     */
    private int compareAdSizes(AdSize a, AdSize b) {
        int m = a.getWidthInPixels(activity) - b.getWidthInPixels(activity);
        if (m == 0) m = a.getHeightInPixels(activity) - b.getHeightInPixels(activity);
        return m;
    }

    /**
     * Opens the system details page for the app's fixed package id and then hides the permission
     * popup.
     */
    private void openAppSettings(View ignored) {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:com.cyvanor.soldanor")));
        permissionPopup.dismiss();
    }

    private void loadInterstitialAd() {
        if (activity.sessionManager.isAdsEnabled()) adManager.load();
    }

    /**
     * Sends the change to every top-level fragment and to their direct children that implement
     * PlayerSelectionListener. Deeper nested fragments are not reached.
     */
    public void notifyPlayerChanges(int type) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f != null && f instanceof PlayerSelectionListener) {
                    ((PlayerSelectionListener) f).onPlayerSelected(type);
                }
                if (f != null) {
                    List<Fragment> nestedFragments = f.getChildFragmentManager().getFragments();
                    if (nestedFragments != null)
                        for (Fragment nf : nestedFragments) {
                            if (nf != null && nf instanceof PlayerSelectionListener) {
                                ((PlayerSelectionListener) nf).onPlayerSelected(type);
                            }
                        }
                }
            }
        }
    }

    /**
     * Only top-level fragments are notified. Handling type 0 clears the flag that postAction set,
     * so the next room-change request is queued again.
     */
    public void notifyRoomChanges(int type) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f != null && f instanceof RoomsListener) {
                    ((RoomsListener) f).onRoomsChanged(type);
                }
            }
        }
        if (type == 0) roomChangesPending = false;
    }

    /**
     * The removal is committed asynchronously, so the fragment list may still hold exclude, which
     * is why it is skipped by identity. The game is resumed directly only when it is the sole
     * fragment left in the container, not counting POPUP.
     */
    public void resumeGameIfVisible(Fragment exclude) {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.remove(exclude);
        transaction.commit();
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        boolean gameVisible = false;
        boolean otherVisible = false;
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f != null && f != exclude && f.getId() == R.id.container) {
                    if (f instanceof GameTableFragment) {
                        gameVisible = true;
                    } else if (f.getTag() == null || f.getTag().compareTo("POPUP") != 0) {
                        otherVisible = true;
                    }
                }
            }
        }
        if (gameVisible && !otherVisible) {
            Fragment game = activity.getSupportFragmentManager().findFragmentByTag("GAME");
            if (game != null) {
                game.onResume();
            }
        }
    }

    public void resumeFragmentByTag(String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (f != null) resumeGameIfVisible(f);
    }

    public void replaceFragment(FragmentTransaction transaction, int id, Fragment fragment) {
        replaceFragmentInContainer(transaction, id, fragment, null);
    }

    /**
     * Sets up system UI for the incoming fragment, then removes every fragment whose container id
     * matches and adds the new one. This replaces by hand within the caller's transaction, which
     * the caller must commit.
     */
    public void replaceFragmentInContainer(FragmentTransaction transaction, int id,
                                              Fragment fragment, String tag) {
        if (fragment instanceof GameTableFragment) {
            ((GameTableFragment) fragment).applySystemUi(activity);
        } else if (activity.gameView != null) {
            activity.gameView.setSystemUiVisibility(0);
        }
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f != null && f.getId() == id) {
                    transaction.remove(f);
                }
            }
        }
        transaction.add(id, fragment, tag);
    }

    public void updateContainerBackground() {
        setViewBackground(activity.findViewById(R.id.container), BitmapCache.makeGradient(GameSettingsStore.tableColor));
    }

    /**
     * Applies the typeface recursively to every TextView and StatsView in the tree. Seek-bar value
     * labels without a minimum width are also given a fixed text size and minimum width.
     */
    public void applyTypeface(View v) {
        if (v instanceof TextView) {
            ((TextView) v).setTypeface(typeface);
            if (v.getId() == R.id.seekbar_value && ((TextView) v).getMinWidth() <= 0) {
                // The first label sets the text size. Starting at 14, the size shrinks until the
                // height of "100" is at most 80 percent of the progress drawable's intrinsic
                // height, and it stops at 3 if nothing larger fits. For example, a 40-pixel
                // drawable allows 32 pixels of text.
                if (maxNumberTextSize <= 0) {
                    Drawable seekDrawable = TableFragment.loadDrawable(activity, R.drawable.progressbar_window_auto_mirrored);
                    int maxTextHeight = seekDrawable.getIntrinsicHeight() * 8 / 10;
                    String percent = String.format("%d", 100);
                    Rect textBounds = new Rect();
                    maxNumberTextSize = 14;
                    boolean found = false;
                    while (maxNumberTextSize > 3 && !found) {
                        ((TextView) v).setTextSize(maxNumberTextSize);
                        ((TextView) v).getPaint().getTextBounds(percent, 0, percent.length(), textBounds);
                        if (textBounds.height() > maxTextHeight)
                            maxNumberTextSize--;
                        else found = true;
                    }
                    // The label is measured with "100" and then with 0.99 as a whole-number
                    // percent, and its text is restored afterwards. Labels whose parent is
                    // R.id.progress use the percent width, and other labels use the "100" width.
                    String currentText = (String) ((TextView) v).getText();
                    ((TextView) v).setText(percent);
                    v.measure(-1, -1);
                    percentWidth = v.getMeasuredWidth();
                    NumberFormat percentFormat = NumberFormat.getPercentInstance();
                    percentFormat.setMaximumFractionDigits(0);
                    ((TextView) v).setText(percentFormat.format(0.99));
                    v.measure(-1, -1);
                    maxNumberWidth = v.getMeasuredWidth();
                    ((TextView) v).setText(currentText);
                }
                ((TextView) v).setTextSize(maxNumberTextSize);
                ((TextView) v).setMinWidth(((View) v.getParent()).getId() == R.id.progress ?
                        maxNumberWidth : percentWidth);
            }
        } else if (v instanceof StatsView) {
            ((StatsView) v).setTypeface(typeface);
        } else if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            int count = vg.getChildCount();
            for (int i = 0; i < count; i++) {
                View c = vg.getChildAt(i);
                applyTypeface(c);
            }
        }
    }

    public void showDialog(DialogFragment dialog) {
        addDialog(dialog, null);
    }

    public void showMainFragment(Fragment fragment) {
        replaceMainFragment(fragment, null);
    }

    public void showFragment(Fragment fragment) {
        addFragment(fragment, null);
    }

    public void addFragment(Fragment fragment, String tag) {
        if (activity.gameView != null) {
            activity.gameView.setSystemUiVisibility(0);
        }
        if (fragment instanceof BaseFragment) {
            showClickFilter();
        } else {
            hideClickFilter();
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction transaction = prepareTransaction(fm, fragment, false);
        transaction.setCustomAnimations(R.anim.fast_open, R.anim.close);
        transaction.add(R.id.container, fragment, tag);
        transaction.commit();

    }

    /**
     * Repeated ROOM_CHANGES requests with value 0 collapse into one until notifyRoomChanges
     * handles it, and this case needs a non-null value. Calls from other threads always go through
     * the handler. DISPLAY_AD, UPDATE_POPUP and SHOW_INTERSTITIAL also go through it on the main
     * thread, so they run after the current layout or transaction work.
     */
    public void postAction(Screen action, Object value) {
        if (action == Screen.ROOM_CHANGES && value.equals(0)) {
            if (roomChangesPending) return;
            roomChangesPending = true;
        }
        if (Looper.getMainLooper() != Looper.myLooper() || action == Screen.DISPLAY_AD ||
                action == Screen.UPDATE_POPUP || action == Screen.SHOW_INTERSTITIAL) {
            Message msg = handler.obtainMessage(action.ordinal());
            msg.obj = value;
            handler.sendMessage(msg);
        } else
            handleAction(action, value);
    }

    /**
     * Resumes the game view when the transaction will replace the main fragment. Animations are
     * set for every added overlay. For replacements they are set only when no table screen is
     * present and the incoming fragment is not a table screen.
     */
    public FragmentTransaction prepareTransaction(FragmentManager fm, Fragment fragment, boolean remove) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        boolean gameVisible = false;
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f instanceof TableFragment) {
                    gameVisible = true;
                    break;
                }
            }
        }
        FragmentTransaction transaction = fm.beginTransaction();
        if (remove) activity.gameView.resume();
        if (!remove || (!gameVisible && !(fragment instanceof TableFragment))) {
            int what = remove ? R.anim.open : R.anim.fast_open;

            if (remove) {
                transaction.setCustomAnimations(what, R.anim.close, what, R.anim.close);
            } else transaction.setCustomAnimations(what, R.anim.close, what, R.anim.close);
        }
        return transaction;
    }

    /**
     * With no save version, the welcome text is returned. Otherwise fallbackVersionCodes holds
     * pairs of a version code and a string resource. Each code newer than the save is formatted as
     * "1." plus the code and joined with separator lines under the WhatsNew heading. For example,
     * a save of 5 with codes 4, 6 and 7 lists the entries for 6 and 7. Returns null when nothing
     * is newer.
     */
    public String getWhatsNewText() {
        if (GameSettingsStore.saveVersion <= 0)
            return ConsentCallback.localizeDigits(activity.getString(R.string.WelcomeText));

        String whatsNew = "";
        for (int i = 0; i < GameConstants.fallbackVersionCodes.length; i += 2) {
            if (GameConstants.fallbackVersionCodes[i] > GameSettingsStore.saveVersion) {
                String text =
                        ConsentCallback.localizeDigits(String.format(
                                activity.getString(GameConstants.fallbackVersionCodes[i + 1]),
                                String.format("1.%d", (int) GameConstants.fallbackVersionCodes[i])
                        ));
                if (text != null && text.length() > 0) {
                    if (whatsNew.length() > 0) whatsNew += "\n\n----------------\n\n";
                    whatsNew += text;
                }
            }
        }
        if (whatsNew.length() > 0)
            return activity.getString(R.string.WhatsNew) +
                    "\n\n" + whatsNew;
        else return null;
    }

    /**
     * Destroys every cached banner and the interstitial manager, deletes the shared image and
     * drops all pending handler messages. After this, the ad fields are null until displayAd
     * rebuilds them.
     */
    public void releaseAds() {
        if (adViewCache != null) {
            for (Object a : adViewCache.values()) {
                if (a != null) {
                    try {
                        ((BannerAdView) a).destroyAds();
                    } catch (Exception e) {
                    }
                }
            }
            adViewCache = null;
            adView = null;
        }
        if (adManager != null) {
            adManager.destroy();
            adManager = null;
        }
        try {
            File imagePath = getShareImageFile();
            if (imagePath.exists()) imagePath.delete();
        } catch (Exception e) {
        }
        handler.removeCallbacksAndMessages(null);
    }

    public void hideClickFilter() {
        View v = activity.findViewById(R.id.filter_clicks);
        if (v != null) {
            v.setVisibility(View.GONE);
            v.setClickable(false);
        }
        TableFragment tf = activity.gameLoop.currentScreen;
        if (tf != null &&
                tf instanceof MainMenu) {
            ((MainMenu) tf).inputLocked = false;
        }
    }

    /**
     * Searches the activity's fragments first and then one level of child fragment managers. It
     * returns the first match, or null.
     */
    public Fragment findFragmentByTag(String tag) {
        Fragment ret = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (ret != null) return ret;
        List<Fragment> fl = activity.getSupportFragmentManager().getFragments();
        if (fl != null) {
            for (Fragment f : fl) {
                if (f == null) continue;
                ret = f.getChildFragmentManager().findFragmentByTag(tag);
                if (ret != null) return ret;
            }
        }
        return null;
    }

    /**
     * The bottom edge of the banner in pixels, or 0 without one. The table uses it to lay out
     * below the ad.
     */
    public int getTopBarHeight() {
        return adView != null ? adView.getBottom() : 0;
    }

    public int getTopBarWidth() {
        return adView != null ? adView.getRight() : 0;
    }

    /**
     * Each global layout pass queues UPDATE_POPUP. postAction always routes it through the
     * handler, so the reposition runs after the layout has finished.
     */
    @Override
    public void onGlobalLayout() {
        postAction(Screen.UPDATE_POPUP, 0);
    }

    public void pauseAd() {
        if (adView != null) adView.pauseAds();
    }

    public void resumeAd() {
        if (adView != null) adView.resumeAds();
    }

    /**
     * Lets the inner handler reach the private dispatcher.
     */
    static void dispatchFromHandler(ScreenController controller, Screen screen, Object data) {
        controller.handleAction(screen, data);
    }

    /**
     * Turns Message.what back into a Screen through its ordinal, so the enum order must stay the
     * same between posting and handling.
     */
    private class MessageHandler extends Handler {
        private MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Screen action = Screen.values()[msg.what];
            ScreenController.dispatchFromHandler(ScreenController.this, action, msg.obj);
        }
    }
}
