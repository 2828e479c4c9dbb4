/*
 * Tracks seven achievements and queues reward notices for display. Indexes 0 to 2 unlock by the
 * number of games played and 3 to 6 by a game's final score, using the parallel thresholds, icons
 * and ratedFlags arrays. onScoreAdded and onHandPlayed push achievement indexes or negative codes
 * into a sorted set. showNextReward pops the lowest entry and shows a dialog for a negative code
 * or a Flags fragment for an index. restore must run first, because it allocates the unlocked
 * array that isUnlocked and onScoreAdded read.
 */
package app.game2;

import app.lobby.Flags;
import app.lobby.MessageDialog;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;

import java.util.concurrent.ConcurrentSkipListSet;

public class AchievementTracker {
    /**
     * Indexed in step with icons and ratedFlags; an entry is a game count where ratedFlags is
     * false and a score where it is true.
     */
    private final int[] thresholds = new int[]{10, 100, 1000, 50, 70, 90, 100};
    private final int[] icons = new int[]{R.drawable.not_a_novice, R.drawable.frequent_player, R.drawable.addict, R.drawable.better_than_average, R.drawable.expert, R.drawable.elite, R.drawable.champion};
    private boolean[] unlocked;
    private final boolean[] ratedFlags = new boolean[]{false, false, false, true, true, true, true};;
    private int games = 5;
    public int bestScore;
    public int handsPlayed = 0;
    public int nameChangeHands = 0;
    public int ratedChatHands = 0;
    public int publicChatHands = 0;
    public int avatarChangeHands = 0;
    private final MainActivity activity;
    /**
     * Sorted ascending, so negative codes leave showNextReward before any achievement index; a
     * value already queued is not added twice.
     */
    private final ConcurrentSkipListSet pendingRewards;

    public AchievementTracker(MainActivity act) {
        activity = act;
        pendingRewards = new ConcurrentSkipListSet();
    }

    /**
     * Rated entries read the live score from the game controller, truncated to int; the others use
     * the local game count.
     */
    private int currentValue(int idx) {
        if (ratedFlags[idx]) {
            LobbyClient client = activity.gameController;
            return (int)client.getPlayerScore(client.getMyPlayerId());
        }
        return games;
    }

    /**
     * Each *Hands field holds the hand number at which its notice is queued, so a value of 0 never
     * fires because handsPlayed is at least 1 after the increment. When public and rated chat fall
     * on the same hand, only -4 is queued.
     */
    public void onHandPlayed() {
        handsPlayed = handsPlayed + 1;
        if (handsPlayed > 0) {
            if (handsPlayed == nameChangeHands) {
                pendingRewards.add(-2);
            }
            if (handsPlayed == avatarChangeHands) {
                pendingRewards.add(-5);
            }
            if (handsPlayed == publicChatHands && activity.gameController.isLobbyOnly()) {
                pendingRewards.add(-4);
            } else if (handsPlayed == ratedChatHands && activity.gameController.isLobbyOnly()) {
                pendingRewards.add(-3);
            }
        }
    }

    public int getIcon(int idx) {
        return icons[idx];
    }

    public int getProgressPercent(int idx) {
        // Multiplies before dividing to keep integer precision: 25 games against threshold 100
        // gives 25. The result is not capped, so 250 games gives 250.
        return 100 * currentValue(idx) / thresholds[idx];
    }

    public String getDescription(int idx) {
        boolean rated = ratedFlags[idx];
        // Once the 1000-game entry is reached, its text shows the real total instead of the
        // threshold. Swapping %1$d for %,d adds grouping separators, so 1234 prints as 1,234.
        if (!rated && thresholds[idx] == 1000 && games >= 1000) {
            String fmt = activity.getString(R.string.AchievementTotalGames).replace("%1$d", "%,d");
            return String.format(fmt, games);
        }
        String fmt = activity.getString(rated ? R.string.AchievementRating : R.string.AchievementGames).replace("%1$d", "%,d");
        return String.format(fmt, thresholds[idx]);
    }

    public String getName(int idx) {
        return activity.getResources().getStringArray(R.array.Achievements)[idx];
    }

    public boolean isUnlocked(int idx) {
        return unlocked[idx];
    }

    /**
     * The game count rises before the checks, so the game that makes the count 100 unlocks index 1
     * at once. Each entry unlocks only once and queues its index.
     */
    public void onScoreAdded(int finalScore) {
        games = games + 1;
        int i = 0;
        while (i < unlocked.length) {
            int value = ratedFlags[i] ? finalScore : games;
            if (!unlocked[i] && value >= thresholds[i]) {
                unlocked[i] = true;
                pendingRewards.add(i);
            }
            i++;
        }
        // Name and avatar notices fire only on the game whose score first crosses the controller's
        // limit, which is why bestScore is updated after these checks.
        if (nameChangeHands == 0 && !activity.gameController.isLobbyOnly()
                && bestScore < activity.gameController.nameChangeLimit
                && finalScore >= activity.gameController.nameChangeLimit) {
            pendingRewards.add(-2);
        }
        if (avatarChangeHands == 0 && !activity.gameController.isLobbyOnly()
                && bestScore < activity.gameController.avatarChangeLimit
                && finalScore >= activity.gameController.avatarChangeLimit) {
            pendingRewards.add(-5);
        }
        bestScore = Math.max(bestScore, finalScore);
    }

    public void restore(int score, int gameCount) {
        games = gameCount;
        bestScore = score;
        // Recomputes unlock state from saved totals without queuing notices, so achievements
        // already earned are not announced again.
        unlocked = new boolean[thresholds.length];
        for (int i = 0; i < unlocked.length; i++) {
            int metric = ratedFlags[i] ? score : gameCount;
            unlocked[i] = metric >= thresholds[i];
        }
        pendingRewards.clear();
        handsPlayed = 0;
        nameChangeHands = 0;
        ratedChatHands = 0;
        publicChatHands = 0;
        avatarChangeHands = 0;
    }

    public void showNextReward() {
        if (pendingRewards.isEmpty()) {
            return;
        }
        int idx = (int) pendingRewards.first();
        pendingRewards.remove(idx);
        MessageDialog dialog = null;
        if (idx == -2) {
            dialog = new app.lobby.MessageDialog(activity.getString(R.string.CanChangeName));
        }
        if (idx == -5) {
            dialog = new app.lobby.MessageDialog(activity.getString(R.string.CanChangeAvatar));
        }
        if (idx == -3) {
            dialog = new app.lobby.MessageDialog(activity.getString(R.string.CanChatInRated));
        }
        if (idx == -4) {
            dialog = new app.lobby.MessageDialog(activity.getString(R.string.CanChatInPublic));
        }
        // Any non-negative value falls through to the Flags fragment with the achievement index.
        if (dialog != null) {
            activity.navigator.showDialog(dialog);
        } else {
            activity.navigator.showFragment(new Flags(idx));
        }
    }

    public int getCount() {
        return thresholds.length;
    }
}
