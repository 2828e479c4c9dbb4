package app.soldanor;

import com.cyvanor.soldanor.utils.ColorSampleAdapter;
import app.game.ActivityHelper;
import app.game.Screen;
import app.game.TableFragment;
import app.game2.BaseGameTable;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SoldanorRound extends BaseGameTable {
    public static int bidLevel;
    public static int PLAY_MSG = 4;
    public static int BID_LIMIT = 3;
    public int seatCount = 2;
    public int baseBid = 15;
    public int bidOverflow = 0;
    public int bidAttempts = 0;
    private boolean debugPending = false;
    private ArrayList history = new ArrayList<>();

    protected int[] pendingCards;
    protected int basePoints;
    protected int cardCount;
    protected int bidAmount;
    int bidCount;
    protected int handSize;
    protected int cardsPerSeat;
    protected int currentPlayer;
    protected int bidWinner;
    protected int trumpSuit;
    protected boolean hasExtra;
    protected int[][] hands;
    protected int[][] trickHistory;
    protected int[][] melds;
    protected int[] meldPoints;
    int[] roundScores;
    protected int[] roundScores2;
    protected int[][] previousTricks;
    protected int[] playedCards;
    protected double[][] scoreWeights;
    private int[] bonusCache;
    protected int[][] cardCounts;
    protected boolean[][] canPlayCard;
    int[] bidFailures;
    private boolean preferDefense;
    int[] bidCards;
    public boolean bidderWon;

    protected void reportRoundEnd() {
        // Guards against recording the same round twice, since the flag is set before any
        // statistics change.
        if (isWaitingForDealer() || waiting) {
            return;
        }
        waiting = true;
        stats.gamesFinished++;
        if (isFinished()) {
            stats.gamesWon++;
        }

        if (playerCount == 4) {
            stats.scoreDifference += roundScores[0] - roundScores[1];
            // In four-player games only the two team totals are tracked, so best and worst compare
            // the margin of team 0 over team 1; the first finished game always seeds both records.
            if (roundScores[0] - roundScores[1] > stats.bestResults[0] - stats.bestResults[1] || stats.gamesFinished == 1) {
                stats.bestResults[0] = roundScores[0];
                stats.bestResults[1] = roundScores[1];
            }
            if (roundScores[0] - roundScores[1] < stats.worstResults[0] - stats.worstResults[1] || stats.gamesFinished == 1) {
                stats.worstResults[0] = roundScores[0];
                stats.worstResults[1] = roundScores[1];
            }
            if (started && Math.max(roundScores[0], roundScores[1]) >= this.cardCount && !bidderWon) {
                activity.gameController.achievements.unlockWin();
            }
        } else {
            int bestTeam = findWinner();
            for (int i = 0; i < playerCount; i++) {
                // place counts the players that finished ahead of this one
                int place = started && leaverSeat == i ? playerCount - 1 : 0;
                if (bestTeam != i && (!started || leaverSeat != i)) {
                    place = 0;
                    for (int j = 0; j < playerCount; j++) {
                        if (j != i && (!started || j != leaverSeat)) {
                            // A player is counted as ahead when it outscores this one without
                            // having reached the bid-failure limit, or whenever this player itself
                            // has reached that limit; a bidCount of zero or less turns the failure
                            // rule off.
                            if (roundScores[j] > roundScores[i] && (bidCount <= 0 || bidFailures[j] < bidCount) || (bidCount > 0 && bidFailures[i] >= bidCount)) {
                                place++;
                            }
                        }
                    }
                    // The overall winner is skipped by the loop above, so it is added here when it
                    // does not outscore this player, which keeps a player level with the winner
                    // from placing first alongside it.
                    if (bestTeam >= 0 && roundScores[bestTeam] <= roundScores[i] && (bidCount <= 0 || bidFailures[i] < bidCount)) {
                        place++;
                    }
                }
                stats.placeCounts[i][place]++;
                stats.totalScores[i] += roundScores[getTeamOf(i)];
                if (roundScores[getTeamOf(i)] > stats.bestResults[i] || stats.gamesFinished == 1) {
                    stats.bestResults[i] = roundScores[getTeamOf(i)];
                }
                if (roundScores[getTeamOf(i)] < stats.worstResults[i] || stats.gamesFinished == 1) {
                    stats.worstResults[i] = roundScores[getTeamOf(i)];
                }
            }
            if (started && !bidderWon && bestTeam >= 0 && roundScores[bestTeam] >= this.cardCount) {
                activity.gameController.achievements.unlockWin();
            }
        }

        if (getTable() != null) {
            String orientation = getTable().isPortrait() ? "vertical" : "horizontal";
            activity.analytics.setUserProperty("screen_orientation", orientation);
        }
        // Rounds the shorter screen side to the nearest multiple of 120, so 1000 reports as 960
        // and 1020 as 1080.
        String minDimension = String.valueOf((Math.min(TableFragment.screenWidth, TableFragment.screenHeight) + 60) / 120 * 120);
        activity.analytics.setUserProperty("screen_min_side", minDimension);

        int[] milestones = {3, 10, 30, 100};
        int gamesCompleted = activity.soundEffects[0].gamesStarted + activity.musicTracks[0].gamesStarted + activity.sprites[0].gamesStarted + activity.soundEffects[1].gamesStarted + activity.musicTracks[1].gamesStarted + activity.sprites[1].gamesStarted;
        int milestoneIndex = 0;
        // Finds the highest milestone already reached, so 12 games reports 10 and 2 games reports
        // nothing.
        while (milestoneIndex < milestones.length && milestones[milestoneIndex] <= gamesCompleted) {
            milestoneIndex++;
        }
        if (milestoneIndex > 0) {
            activity.analytics.setUserProperty("games_finished", String.valueOf(milestones[milestoneIndex - 1]));
        }

        if (!started) {
            activity.analytics.setUserProperty("players", String.valueOf(rules.players));
            activity.analytics.setUserProperty("decks", rules.doubleDeck ? "single" : "double");
            activity.analytics.setUserProperty("cards_passed", String.valueOf(rules.cardsPassed));
            if (rules.cardsPassed > 0) {
                activity.analytics.setUserProperty("kitty", rules.kittyExchange ? "on" : "off");
            }
            activity.analytics.setUserProperty("max_sets", String.valueOf(rules.maxSets));
            activity.analytics.setUserProperty("minimum_bid", rules.formatScore(rules.initialBid));
            activity.analytics.setUserProperty("final_score", rules.formatScore(rules.finalScore));
        }
        activity.analytics.setUserProperty("navigation_bar", GameSettingsStore.fastMode ? "show" : "hide");
        activity.analytics.setUserProperty("cards_style", String.valueOf(GameSettingsStore.trickCount));
        activity.analytics.setUserProperty("dim_invalid_cards", GameSettingsStore.showHints ? "on" : "off");
        int colorIndex = ColorSampleAdapter.colors.length - 1;
        // Searches the color table from the end; when no entry matches, the index ends at -1 and
        // that is what gets reported.
        while (colorIndex >= 0 && ColorSampleAdapter.colors[colorIndex] != GameSettingsStore.speedLevel) {
            colorIndex--;
        }
        activity.analytics.setUserProperty("background", String.valueOf(colorIndex));
        activity.logEvent("level_end", "won", isFinished() ? "yes" : "no", "level", gamesCompleted, "type", started ? isInRoom() ? "friendly" : "rated" : "single-player");
    }

    protected int nextPlayer(int seat) {
        if (playerCount == 4) {
            return (seat + 2) % playerCount;
        }
        if (trumpSuit < 0) {
            return -1;
        }
        // The first test is whether the bidder has already reached the bid with meld plus trick
        // points, or can no longer reach it with every remaining trick point, where basePoints *
        // 125 is the trick total less what the two opponents already hold.
        if (bidCards[bidWinner] + roundScores2[bidWinner] >= meldPoints[bidWinner] || bidCards[bidWinner] + (basePoints * 125 - roundScores2[(bidWinner + 1) % playerCount] - roundScores2[(bidWinner + 2) % playerCount]) < meldPoints[bidWinner]) {
            // Ends the sequence only when the bidder has the minimum trick score or the opponents
            // hold enough that the bidder can no longer get it; otherwise play continues even
            // though the bid itself is settled.
            if (roundScores2[bidWinner] >= this.rules.minimumTricksScore || roundScores2[(bidWinner + 1) % playerCount] + roundScores2[(bidWinner + 2) % playerCount] > basePoints * 125 - this.rules.minimumTricksScore) {
                return -1;
            }
        }
        if (seat == bidWinner) {
            return -1;
        }
        // Moves to the next seat and skips the bidder, so with three players only the two
        // defenders take turns here.
        return (seat + 1) % playerCount == bidWinner ? (seat + 2) % playerCount : (seat + 1) % playerCount;
    }

    protected synchronized void scoreHand() {
        decayOverflow();
        // In a started game without the other hands, the points are worked out as half of
        // basePoints * 250 less the cards already seen in past tricks, since the remaining cards
        // cannot be counted directly.
        int points = basePoints * 5;
        if (!started || hands[1] != null) {
            for (int i = 0; i < playerCount; i++) {
                for (int j = 0; j < hands[i].length; j++) {
                    points += cardPoints(hands[i][j]);
                }
            }
        } else {
            points = basePoints * 250 / 2;
            if (trickHistory != null) {
                for (int i = 0; i < trickHistory.length; i++) {
                    // Each recorded trick is read as exactly four cards.
                    for (int j = 0; j < 4; j++) {
                        points -= cardPoints(trickHistory[i][j]);
                    }
                }
            }
        }
        roundScores2[getTeamOf(currentPlayer)] += points;

        if (!isWaitingForDealer()) {
            stats.tricksTotals[currentPlayer] += hands[0].length;
            stats.tricksPointTotals[currentPlayer] += points;
            stats.pointTotals[currentPlayer] += points;
        }
        updateScore();
        scoreRound();
    }

    protected boolean isMeldable(int card) {
        // Trump cards and rank 5 always count; two more cards count only under the trump suits 3
        // and 0.
        return suitOf(card) == trumpSuit || rankOf(card) == 5 || trumpSuit == 3 && suitOf(card) == 0 && rankOf(card) == 2 || trumpSuit == 0 && suitOf(card) == 3 && rankOf(card) == 1;
    }

    protected void maybeAutoPass() {
        if (this.rules.surrenderScore == 1 || this.rules.surrenderScore == 0) {
            int remainingPoints = meldPoints[currentPlayer] - getTeamScore(getTeamOf(currentPlayer));
            // In four-player games a quarter of half the point pool, basePoints * 250 / 8, is
            // added as the partner's expected share.
            int gainedPoints = scoreMove(trumpSuit) + (playerCount == 4 ? basePoints * 250 / 2 / 4 : 0);
            if (hasExtra) {
                for (int i = 0; i < pendingCards.length; i++) {
                    remainingPoints -= cardPoints(pendingCards[i]);
                }
            }
            boolean opponentSurrendered = false;
            if (this.rules.surrenderScore != 0 && !this.rules.mustBidToWin) {
                for (int team = 0; team < seatCount; team++) {
                    // Surrender is blocked when an opposing team could reach the target score,
                    // with the 2 and 3 settings adding a quarter or a half of the point pool as
                    // margin.
                    if (team != getTeamOf(currentPlayer) && roundScores[team] + getTeamScore(team) + (this.rules.surrenderScore == 2 ? basePoints * 250 / 4 : 0) + (this.rules.surrenderScore == 3 ? basePoints * 250 / 2 : 0) >= this.cardCount) {
                        opponentSurrendered = true;
                    }
                }
            }
            // The hand is conceded when the estimated gain plus a cushion of at least 50 still
            // falls short of the bid, or when a four-handed bid above half the pool less 20, with
            // four cards per seat, has no rank-5 trump held by either the bidder or the partner.
            if (!opponentSurrendered && (gainedPoints + Math.max(50, (basePoints * 250 / 2 - gainedPoints) / 2) < remainingPoints || playerCount == 4 && remainingPoints > basePoints * 250 / 2 - 20 && handSize == 4 && countSuits(currentPlayer)[cardIndex(5, trumpSuit)] == 0 && computeSuitCounts()[(currentPlayer + 2) % playerCount][cardIndex(5, trumpSuit)] == 0)) {
                if (currentPlayer == 0) {
                    activity.showScreen(Screen.REMOVE_POPUP);
                    if (started) {
                        receivePass2();
                    }
                    awardBonus();
                } else {
                    // Other seats move to state 19 and finish on the next timeout instead of
                    // acting at once.
                    state = 19;
                }
                return;
            }
        }
        if (currentPlayer == 0) {
            activity.showScreen(Screen.REMOVE_POPUP);
        }
        restart();
    }

    protected int cardPoints(int card) {
        return rankValue(rankOf(card), bidAmount);
    }

    protected int getMinBid() {
        if (playerCount == 4) {
            return isFourHanded() ? 25 : 20;
        }
        // With handSize 9 this gives 500 / (26 - 3) = 21, using integer division.
        return isFourHanded() ? 500 / (26 - handSize / 3) : 15;
    }

    protected int countMeldPoints(int[] counts, int suit) {
        if (isFourHanded() || playerCount != 4) {
            return 0;
        }
        int mainCards = 0;
        for (int i = 0; i <= 5; i++) {
            mainCards += counts[cardIndex(i, suit)];
        }
        // Counts the missing rank-5 cards plus some missing rank-4 cards, capped by how short the
        // suit is; each counted card is worth 20, plus a flat 10 when any are counted.
        int meldCards = (2 - counts[cardIndex(5, suit)]) + Math.max(0, Math.min(2 - counts[cardIndex(4, suit)], (cardsPerSeat / 4 - mainCards) / 2 - 2));
        return meldCards > 0 ? meldCards * 20 + 10 : 0;
    }

    protected int pickCardIndex(int suit, int[] counts, int[] others, boolean[][] blocked) {
        int highestTaker = -1;
        for (int i = 0; i < playerCount; i++) {
            int seat = (currentPlayer + i) % playerCount;
            // Keeps the last seat, in turn order from the current player, that is void in the led
            // suit but still holds trump.
            if (!canFollowSuit(seat, suit, blocked) && canFollowSuit(seat, trumpSuit, blocked)) {
                highestTaker = seat;
            }
        }
        if (highestTaker >= 0) {
            boolean isTeammate = getTeamOf(highestTaker) == getTeamOf(currentPlayer);
            if (isTeammate) {
                int best = -1;
                for (int r = 0; r <= 5; r++) {
                    // Rank 5 is chosen only when it is the sole rank held; otherwise the
                    // highest-valued rank below it is chosen to give points to the partner.
                    if (counts[cardIndex(r, suit)] > 0 && (best < 0 || r < 5 && rankValue(r, bidAmount) > rankValue(best, bidAmount))) {
                        best = r;
                    }
                }
                return best;
            }
            for (int r = 0; r <= 5; r++) {
                if (counts[cardIndex(r, suit)] > 0) {
                    return r;
                }
            }
        }
        int threshold = 5;
        int myCount = 0;
        int otherCount = 0;
        // Walks down from the top rank while the cards of this rank that the opponents could still
        // hold are at least as many as our own, stopping at the first rank where we hold the
        // majority.
        while (threshold >= 0 && myCount + counts[cardIndex(threshold, suit)] <= otherCount) {
            myCount += counts[cardIndex(threshold, suit)];
            otherCount += basePoints - others[cardIndex(threshold, suit)] - counts[cardIndex(threshold, suit)];
            threshold--;
        }
        if (threshold >= 0) {
            boolean hasHigherPlayable = false;
            for (int r = threshold + 1; r <= 5; r++) {
                if (others[cardIndex(r, suit)] + counts[cardIndex(r, suit)] < basePoints) {
                    hasHigherPlayable = true;
                    break;
                }
            }
            if (hasHigherPlayable) {
                int lowestMine = threshold;
                // Moves down through ranks whose copies are all accounted for, remembering the
                // lowest one we hold as a fallback.
                while (threshold >= 0 && others[cardIndex(threshold, suit)] + counts[cardIndex(threshold, suit)] >= basePoints) {
                    if (counts[cardIndex(threshold, suit)] > 0) {
                        lowestMine = threshold;
                    }
                    threshold--;
                }
                if (threshold < 0 || counts[cardIndex(threshold, suit)] <= 0) {
                    threshold = lowestMine;
                }
            }
            // With two cards left in trump, a lower card may be kept back when at least two
            // outstanding cards lie below it and the chosen card is already a winner.
            if (!hasHigherPlayable && suit == trumpSuit && hands[currentPlayer].length == 2) {
                int lower = threshold - 1;
                int lowerCount = 0;
                while (lower >= 0 && counts[cardIndex(lower, suit)] <= 0) {
                    lowerCount += basePoints - others[cardIndex(lower, suit)];
                    lower--;
                }
                if (lower >= 0) {
                    int outstanding = 0;
                    for (int i = lower; i >= 0; i--) {
                        outstanding += basePoints - others[cardIndex(i, suit)] - counts[cardIndex(i, suit)];
                    }
                    if (outstanding + lowerCount >= 2 && (others[cardIndex(threshold, suit)] + counts[cardIndex(threshold, suit)] >= basePoints || others[cardIndex(threshold, suit)] + counts[cardIndex(threshold, suit)] == basePoints - 1 && lowerCount == 0)) {
                        return lower;
                    }
                }
            }
            return threshold;
        }
        for (int r = 0; r <= 5; r++) {
            if (counts[cardIndex(r, suit)] > 0) {
                return r;
            }
        }
        return 0;
    }

    protected synchronized void completeTrick() {
        addRecord(new int[]{bidLevel, currentPlayer, meldPoints[currentPlayer]});
        if (meldPoints[currentPlayer] != 0) {
            activity.soundPlayer.play(com.cyvanor.soldanor.R.raw.chat);
        }
        int remainingPlayers = 0;
        for (int i = 0; i < playerCount; i++) {
            if (meldPoints[i] != -1) {
                remainingPlayers++;
            }
        }

        if (meldPoints[currentPlayer] > 0 && previousTricks != null) {
            previousTricks = ActivityHelper.concatIntRows(previousTricks, new int[]{currentPlayer, meldPoints[currentPlayer]});
        }
        int startSeat = currentPlayer;
        currentPlayer = (currentPlayer + 1) % playerCount;
        // skip the seats that have already passed
        while (meldPoints[currentPlayer] == -1 && currentPlayer != startSeat) {
            currentPlayer = (currentPlayer + 1) % playerCount;
        }
        if (remainingPlayers <= 0) {
            timeout = 1000;
            state = 17;
            return;
        } else if (remainingPlayers <= 1) {
            int last = 0;
            // Exactly one seat has not passed here, so this loop finds it.
            while (meldPoints[last] == -1) {
                last++;
            }
            // Under stick-the-dealer, a sole remaining seat that has not bid is forced to the
            // initial bid.
            if (meldPoints[last] == 0 && rules.stickTheDealer) {
                meldPoints[last] = rules.initialBid;
            }
            if (meldPoints[last] > 0) {
                bidWinner = last;
                if (!isWaitingForDealer()) {
                    stats.bidCounts[bidWinner]++;
                    stats.bidPointTotals[bidWinner] += meldPoints[bidWinner];
                }
                currentPlayer = bidWinner;
                if (!hasExtra || handSize == 0) {
                    state = 10;
                } else {
                    // The kitty is shown when the rules allow it or when the local player won the
                    // bid.
                    state = rules.showKittyCards || currentPlayer == 0 && !isWaitingForDealer() ? 5 : 8;
                }
                startTurnTimer();
                return;
            }
        }
        if (currentPlayer == 0) {
            meldPoints[0] = computeTargetBid();
            startTurnTimer();
        } else {
            TableFragment table = getTable();
            if (table != null) {
                table.dirty = true;
            }
        }
        if (currentPlayer != 0) {
            // The wait for other seats shrinks as the speed setting grows: 20 ms for each point
            // below 100.
            timeout = (100 - (meldPoints[0] == -1 ? GameSettingsStore.roundLimit : GameSettingsStore.maxPoints)) * 20;
        }
    }

    protected boolean handleMoveMessage(DataInputStream input) throws IOException {
        int sender = input.readByte();
        int card = input.readByte();
        int trickNumber = input.readByte();
        // Stale or out-of-turn moves, and moves for a trick number other than the current one, are
        // not applied.
        if (state != 1 && state != 18 || sender != currentPlayer || trickNumber != (trickHistory == null ? 0 : trickHistory.length)) {
            return checkPlayAllowed();
        }
        if (!isWaitingForDealer() && sender == 0) {
            int index = 0;
            while (index < hands[currentPlayer].length && hands[currentPlayer][index] != card) {
                index++;
            }
            // A card that is not in the hand or cannot be played legally is rejected before
            // anything changes.
            if (index >= hands[currentPlayer].length || !isCardSafe(index)) {
                return checkPlayAllowed();
            }
            hands[currentPlayer] = ActivityHelper.removeIntAt(hands[currentPlayer], index);
            sortWonCards();
            receivePass();
        }
        playedCards[currentPlayer] = card;
        state = 2;
        timeout = 1;
        return true;
    }

    protected boolean isHigherCard(int a, int b) {
        if (suitOf(a) != suitOf(b)) {
            return suitOf(a) == trumpSuit && suitOf(b) != trumpSuit;
        }
        return rankOf(a) > rankOf(b);
    }

    public void autoMeld() {
        if (state != 1 || currentPlayer != 0 || isWaitingForDealer()) {
            return;
        }
        int[] cards = hands[0];
        int index = 0;
        // Assumes at least one playable card is held, since no bounds check is made here.
        while (!isCardSafe(index)) {
            index++;
        }
        boolean shouldMeld = true;
        switch (GameSettingsStore.dealerSeat) {
            case 0:
                if (cards.length > 1) {
                    shouldMeld = false;
                }
                break;
            case 1:
                int suit = suitOf(cards[index]);
                for (int j = 0; j < cards.length; j++) {
                    if (index != j && (suitOf(cards[j]) == suit || isCardSafe(j))) {
                        shouldMeld = false;
                    }
                }
                break;
            case 2:
                int second = index + 1;
                // Skips cards that are the same card index as the first playable one; the hand is
                // auto-played only when no playable card of another index remains.
                while (second < cards.length && (!isCardSafe(second) || toCardIndex(cards[index]) == toCardIndex(cards[second]))) {
                    second++;
                }
                shouldMeld = second >= cards.length;
                break;
        }
        if (shouldMeld) {
            selectCard(index, true);
        }
    }

    protected boolean handleAckMessage(DataInputStream input) throws IOException {
        int seat = input.readByte();
        if (state == 12 || state == 16 && melds[1] != null) {
            return false;
        }
        if (state == 18 && seat == currentPlayer) {
            if (seat == 0 && !isWaitingForDealer()) {
                activity.showScreen(Screen.REMOVE_POPUP);
                receivePass();
                awardBonus();
            } else {
                state = 19;
            }
            startTurnTimer();
            return true;
        }
        return checkPlayAllowed();
    }

    @Override
    public void onTimeout() {
        activity.soundPlayer.stop(com.cyvanor.soldanor.R.raw.clock);
        // The sit-out dialog is shown only once for each run of the timer.
        if (!timerRunning && isTimerActive() && !isWaitingForDealer()) {
            timerRunning = true;
            activity.showScreen(Screen.DIALOG_SIT_OUT);
            activity.soundPlayer.play(com.cyvanor.soldanor.R.raw.time_out);
        }
        switch (state) {
            case 1:
                selectCard(chooseMove(), true);
                break;
            case 4:
                arrangeHand();
                if (started) {
                    sendMeld();
                }
                activity.soundPlayer.play(com.cyvanor.soldanor.R.raw.slide);
                timeout = 1;
                break;
            case 5:
                sendHandUpdate();
                break;
            case 6:
                activity.showScreen(Screen.REMOVE_POPUP);
                meldPoints[currentPlayer] = chooseBid();
                if (started) {
                    sendBid();
                }
                completeTrick();
                break;
            case 7:
                advanceRound();
                break;
            case 10:
                if (currentPlayer == 0) {
                    setTrump(pickBestSlot(), true);
                }
                break;
            case 12:
                continueAfterBid();
                break;
            case 13:
                scoreHand();
                break;
            case 18:
                maybeAutoPass();
                break;
            case 19:
                awardBonus();
                break;
        }
    }

    protected void checkCanLead() {
        if (started || hands[0].length <= 1) {
            return;
        }
        int[] cards = countSuits(currentPlayer);
        for (int i = 0; i < hands[currentPlayer].length; i++) {
            int card = hands[currentPlayer][i];
            // Any card that beats one of ours and could still be held elsewhere means the rest of
            // the hand is not a sure thing, so the claim is dropped.
            for (int r = 0; r < 24; r++) {
                if (isAllowedCount(rankOf(r)) && isHigherCard(r, card)) {
                    int total = 0;
                    for (int p = 0; p < playerCount; p++) {
                        total += cardCounts[p][r];
                    }
                    if (total + cards[r] < basePoints) {
                        return;
                    }
                }
            }
        }
        // Every card left in hand is unbeatable, so the remaining tricks are scored at once.
        state = 13;
        startTurnTimer();
    }
}
