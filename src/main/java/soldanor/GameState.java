package soldanor;

import common.ArrayUtils;
import common.Dialogs;
import app.game2.BaseGameTable;

public class GameState extends BaseGameTable {

    public static int MSG_START;
    public static int PHASE_MELD = 1;
    public static int MSG_PLAY = 2;
    public static int MSG_TRICK = 3;

    protected boolean[][] canPlayCard;
    protected int[][] hands;
    protected int[][] melds;
    protected int[][] trickHistory;
    protected int[] playedCards;
    protected int[] pendingCards;
    protected int[] pendingMeld;
    protected int[] bonusOrder;
    int[] roundScores;
    int[] bidFailures;
    protected int[] roundScores2;
    protected int[] meldPoints;
    protected int[][] previousTricks;
    int[] bidCards;
    protected int dealer3;
    protected int currentPlayer;
    protected int dealer2;
    protected int mySeat;
    protected int trumpSuit;
    protected int handSize;
    protected int passCount;
    protected int cardCount;
    int bidCount;
    protected int[] kittyCards;
    protected boolean bonusPending;
    public boolean bidderWon;
    protected boolean hasExtra;
    protected int basePoints;
    protected int cardsPerSeat;
    protected int[][] cardCounts;
    public int seatCount = 2;
    public int baseBid = 15;
    public int bidOverflow = 0;
    public int bidAttempts = 0;

    /**
     * Sorts the cards each player has in hand.
     */
    protected void sortWonCards() {
        for (int c = 0; c < playerCount; c++) {
            if (hands[c] != null)
                for (int i = 1, j, k; i < hands[c].length; i++) {
                    // Insertion sort: scan past every card that isBetterCard ranks ahead of k, so
                    // each hand ends up ordered best-first and equal cards keep their original
                    // order.
                    for (j = 0, k = hands[c][i]; j < i && isBetterCard(hands[c][j], k); j++) ;
                    // Shift the block [j, i) one slot right to open position j for k; source and
                    // destination overlap, which System.arraycopy handles correctly.
                    System.arraycopy(hands[c], j, hands[c], j + 1, i - j);
                    hands[c][j] = k;
                }
        }
    }

    /**
     * Marks, for every player other than the current one, which cards they may still hold.
     */
    protected boolean[][] computeLegalPlays(int[] cardTotals, int[][] seatCounts) {
        boolean[][] previousPlays = new boolean[playerCount][];
        for (int c = 0; c < playerCount; c++) {
            if (c == currentPlayer) continue;
            // 24 slots, one per distinct card index; toCardIndex folds any card id into this range
            // with card % 24.
            previousPlays[c] = new boolean[24];
            System.arraycopy(canPlayCard[c], 0, previousPlays[c], 0, 24);
            for (int i = 0; i < 24; i++) {
                if (previousPlays[c][i]) {
                    int n = cardTotals[i];
                    for (int s = 0; s < playerCount; s++)
                        n += s != currentPlayer && s != c ? Math.max(cardCounts[s][i], seatCounts[s][i]) : cardCounts[s][i];
                    // Once every copy of a card (basePoints copies) is accounted for elsewhere,
                    // seat c can no longer hold it.
                    if (n >= basePoints) previousPlays[c][i] = false;
                }
            }
            int unseen = 0;
            // Sums the copies seat c is known to hold beyond those it has already shown.
            for (int i = 0; i < 24; i++) unseen += Math.max(0, seatCounts[c][i] - cardCounts[c][i]);
            int handLength;
            if (hands[c] != null) handLength = hands[c].length;
            else
                handLength = ((isFourHanded() ? 80 : 48) - (hasExtra ? handSize : 0)) / playerCount
                        - (trickHistory == null ? 0 : trickHistory.length) - (playedCards[c] >= 0 ? 1 : 0);
            // If every remaining card of c is already known, its possible holdings are exactly
            // those known cards.
            if (unseen == handLength) {
                for (int i = 0; i < 24; i++) previousPlays[c][i] = seatCounts[c][i] > cardCounts[c][i];
            } else if (playerCount == 4) {
                if (trickHistory != null)
                    for (int i = 0; i < trickHistory.length; i++)
                        if (rankOf(trickHistory[i][c]) == 5 && getTeamOf(trickHistory[i][4]) != getTeamOf(c)
                                && (c + playerCount - trickHistory[i][5]) % playerCount > (trickHistory[i][4] + playerCount - trickHistory[i][5]) % playerCount) {
                            int suit = suitOf(trickHistory[i][c]);
                            int j;
                            // Look for a later trick where c played the same suit again; if there
                            // is none, the whole suit is cleared for c.
                            for (j = i + 1; j < trickHistory.length && suitOf(trickHistory[j][c]) != suit; j++) ;
                            if (j >= trickHistory.length)
                                for (j = 0; j < 5; j++)
                                    previousPlays[c][cardIndex(j, suit)] = false;
                        }
                if (c != dealer2 && playedCards[c] >= 0 && rankOf(playedCards[c]) == 5) {
                    int knockout = dealer2;
                    for (int j = 1; j < playerCount; j++)
                        if (playedCards[(dealer2 + j) % playerCount] >= 0 && isHigherCard(playedCards[(dealer2 + j) % playerCount], playedCards[knockout]))
                            knockout = (dealer2 + j) % playerCount;
                    // A rank-5 card from c under an opponent's winning card clears that suit for
                    // c.
                    if (getTeamOf(c) != getTeamOf(knockout)) {
                        for (int i = 0; i < 5; i++)
                            previousPlays[c][cardIndex(i, suitOf(playedCards[c]))] = false;
                    }
                }
            }
        }
        return previousPlays;
    }

    public void startTurnTimer() {
        if (!isCountingDown()) return;
        if (timerRunning) {
            timeLeftMs = 0;
            bidAttempts = bidOverflow;
        } else {
            if (turnIndex == 6) {
                int t = 0;
                // Count the leading previousTricks rows whose first entry is set; all rows set
                // means the array is full.
                while (t < previousTricks.length && previousTricks[t][0] != 0)
                    t++;
                timeLeftMs = isFourHanded() && t >= previousTricks.length ? 45 : 30;
            } else if (turnIndex == 4) {
                timeLeftMs = hasExtra && handSize == 5 ? 45 : 30;
            } else if (isMeldPhase()) {
                // The meld-phase allowance is capped at 15 seconds, with carried-over time from
                // bidOverflow added to baseBid.
                timeLeftMs = Math.min(15, baseBid + bidOverflow);
                // bidAttempts keeps the carry-over before this turn, and the new carry-over is
                // whatever exceeds 15; for example baseBid 15 and carry 10 give a 15 second limit
                // and a new carry of 10.
                bidOverflow = Math.max(0, (bidAttempts = bidOverflow) + baseBid - 15);
                if (turnIndex == 7) bidOverflow = 0;
            } else timeLeftMs = 15;
        }
        // The limits above are in seconds; the timer counts milliseconds.
        timeLeftMs *= 1000;
        if (!timerRunning && isTimerActive()) {
            boolean chatIsOpen = activity.getSupportFragmentManager().findFragmentByTag("CHAT") != null;
            GameTableFragment tableFragment = getTableFragment();
            boolean gameTableExplains = tableFragment != null && tableFragment.trickIndex >= 0;
            // the turn sound is played when the player may not be watching the table
            if (activity.isPaused() || chatIsOpen || gameTableExplains)
                activity.soundPlayer.playSound(com.cyvanor.soldanor.R.raw.turn);
        }
    }

    protected int[][] computeSuitCounts() {
        // The plain melds array is returned as is, unless it is our team's turn and there are
        // handSize cards to account for with no extra.
        if (getTeamOf(currentPlayer) != getTeamOf(mySeat) || handSize == 0 || hasExtra) return melds;
        int[][] suitCounts = new int[playerCount][];
        int partner = nextPlayer(currentPlayer);
        for (int c = 0; c < playerCount; c++) {
            if (c == partner) {
                // Only the partner row is copied before it is changed; the other rows are shared
                // with melds.
                suitCounts[c] = new int[24];
                System.arraycopy(melds[c], 0, suitCounts[c], 0, 24);
            } else suitCounts[c] = melds[c];
        }
        for (int i = 0; i < handSize; i++) {
            int cs = toCardIndex(currentPlayer == mySeat
                    ? bonusOrder[i]
                    : pendingMeld[i]), n = 0;
            for (int j = 0; j < handSize; j++) {
                if (cs == toCardIndex(bonusOrder[j]))
                    n += currentPlayer == mySeat ? 1 : -1;
                if (partner == mySeat && cs == toCardIndex(pendingMeld[j]))
                    n++;
            }
            // Known counts only ever rise here; a lower estimate never replaces a higher one.
            suitCounts[partner][cs] = Math.max(suitCounts[partner][cs], n);
        }
        return suitCounts;
    }

    public boolean isMeldPhase() {
        return canPlay() && (turnIndex == 1 || turnIndex == 13 || turnIndex == 7);
    }

    protected int computeTargetBid() {
        int target = 0;
        for (int i = 0, n; i < playerCount; i++)
            if ((n = meldPoints[i]) != -1 && i != currentPlayer)
                target = Math.max(target, n);
        // With no other seat bidding yet, fall back to the table's opening bid.
        return target == 0 ? tableInfo.initialBid : roundUpBid(target);
    }

    public boolean decayOverflow() {
        // Carry-over is refunded with the unused whole seconds, and never exceeds the value saved
        // when the turn started.
        bidOverflow = Math.max(0, Math.min(bidAttempts, bidOverflow + timeLeftMs / 1000));
        if (bidOverflow < bidAttempts) {
            bidAttempts = bidOverflow;
            return true;
        }
        return false;
    }

    protected int roundUpBid(int bid) {
        // Bids step by 10 below 600 and by bidIncrement at 600 and above; for example 245 becomes
        // 250, and with an increment of 50, 620 becomes 650.
        int rounded = bid - bid % 10;
        if (rounded >= 600) return rounded + tableInfo.bidIncrement - rounded % tableInfo.bidIncrement;
        return rounded + 10;
    }

    protected int roundDownBid(int bid) {
        // Drops to the next lower step: 250 becomes 240; at 600 or above the result snaps to a
        // multiple of bidIncrement.
        int rounded = bid - bid % 10 - 10;
        return rounded >= 600 ? rounded - rounded % tableInfo.bidIncrement : rounded;
    }

    protected void scoreRound() {
        if (!isWaitingForDealer()) {
            for (int c = 0; c < playerCount; c++) {
                int s = 0, soloPlays = 0;
                if (trickHistory != null && trickHistory.length > 0) {
                    for (int i = 0, n; i < trickHistory.length; i++)
                        if (trickHistory[i][4] == c) {
                            // The seat taking the last trick gets a bonus of basePoints * 5 once
                            // all hands are empty.
                            if (i == trickHistory.length - 1 && hands[0].length == 0)
                                s += basePoints * 5;
                            for (n = 0; n < playerCount; n++)
                                s += cardPoints(trickHistory[i][n]);
                            soloPlays++;
                        }
                    // When the round ends early, the current player collects the last-trick bonus
                    // and every card still in hand.
                    if (trickHistory.length > 0 && hands[0].length > 0 && currentPlayer == c) {
                        s += basePoints * 5;
                        for (int i = 0; i < playerCount; i++)
                            for (int j = 0; j < hands[i].length; j++)
                                s += cardPoints(hands[i][j]);
                        // Each card left in a hand counts as one trick won.
                        soloPlays += hands[0].length;
                    }
                    if (c == mySeat && hasExtra)
                        for (int i = 0; i < pendingCards.length; i++) s += cardPoints(pendingCards[i]);
                }
                if (c == mySeat && computeSeatScore(getTeamOf(c)) <= 0) {
                    if (c == mySeat)
                        stats.pointTotals[c] += -meldPoints[c] - roundScores2[getTeamOf(c)] - (playerCount == 4 ? bidCards[nextPlayer(c)] : 0);
                    else if (trickHistory != null && trickHistory.length > 0)
                        stats.pointTotals[c] -= s;
                } else {
                    int meld = bidCards[c];
                    if (playerCount != 4 || c != nextPlayer(mySeat)) {
                        if (getTeamScore(getTeamOf(c)) >= tableInfo.minimumMeld) {
                            if (trickHistory != null && trickHistory.length != 0) {
                                if (roundScores2[getTeamOf(c)] < tableInfo.minimumTricksScore)
                                    meld = !isFourHanded() ? melds[c][cardIndex(0, trumpSuit)] * 10 : 0;
                            } else if (tableInfo.surrenderScore == 0) meld = 0;
                        } else meld = 0;
                    }
                    stats.pointTotals[c] += meld;
                }

                if (s > stats.maxTricksPoints[c]) stats.maxTricksPoints[c] = s;
                if (soloPlays > stats.maxTricks[c]) stats.maxTricks[c] = soloPlays;
            }
            if (computeSeatScore(getTeamOf(mySeat)) > 0) {
                stats.bidsMade[mySeat]++;
                stats.maxBids[mySeat] = Math.max(meldPoints[mySeat], stats.maxBids[mySeat]);
            }
            if (hasWinningBid(getTeamOf(mySeat)))
                stats.moonShots[mySeat]++;
            if (bonusPending)
                stats.undosUsed++;
        }
        turnIndex = 7;
        startTurnTimer();
    }

    protected int computeSeatScore(int team) {
        int s = getTeamScore(team), n = 0;
        if (s < tableInfo.minimumMeld) s = 0;
        // The trick-minimum rule applies once any trick is played, to our own team, or when
        // surrender scores nothing.
        if (roundScores2[team] < tableInfo.minimumTricksScore
                && (trickHistory != null && trickHistory.length > 0 || team == getTeamOf(mySeat) || tableInfo.surrenderScore == 0)) {
            if (!isFourHanded() && trickHistory != null && trickHistory.length > 0) {
                s = 0;
                for (int c = 0; c < playerCount; c++)
                    if (getTeamOf(c) == team) s += melds[c][cardIndex(0, trumpSuit)] * 10;
            } else s = 0;
        }
        if (tableInfo.surrenderScore == 0 && team != getTeamOf(mySeat) && (trickHistory == null || trickHistory.length == 0))
            s = 0;
        if (roundScores2[team] < tableInfo.minimumTricksScore && !tableInfo.minimumScorePenalty) {
            if (trickHistory == null || trickHistory.length <= 0) n = s;
        } else n = s + roundScores2[team];
        // Our team scores minus its bid when it falls short of the bid or the meld minimum, or
        // cannot cash meld in trump.
        return getTeamOf(mySeat) == team && (n < meldPoints[mySeat] || getTeamScore(team) < tableInfo.minimumMeld || !canCashMeld(trumpSuit)) ? -meldPoints[mySeat] : n;
    }

    protected synchronized void endHand() {
        for (int t = 0; t < seatCount; t++)
            roundScores[t] += computeSeatScore(t);
        // Failed bids are counted only when the table limits how many sets are allowed.
        if (bidCount > 0 && computeSeatScore(getTeamOf(mySeat)) < 0)
            bidFailures[getTeamOf(mySeat)]++;
        if (isGameOver()) {
            if (started && !isInRoom()) finishRatedGame();
            else {
                recordGameOver();
                if (started && !hasOtherPlayers()) {
                    turnIndex = 14;
                    stopTimer();
                    activity.showDialog(Dialogs.DIALOG_OTHERS_HAS_LEFT);
                    return;
                }
                if (!isWaitingForDealer()) {
                    turnIndex = 11;
                    activity.showDialog(Dialogs.DIALOG_GAME_OVER);
                } else turnIndex = 14;
            }
        } else if (!started) startRound();
        else {
            turnIndex = 14;
            if (!isWaitingForDealer()) sendState();
        }
    }

    /**
     * Probability estimate combining binomial odds for the remaining draws with a hypergeometric weighting.
     */
    protected double probabilityAtLeast(int target, int subset, int sample, int total, int hits, int pool) {
        // Per-draw success rate for the cards still unseen after the sample is removed.
        double rate = (hits - (double) sample) / (pool - sample), sum = 0;
        for (int c = 0; c <= subset; c++) {
            double chance;
            if (c >= target) chance = 1;
            else {
                int need = target - c, rest = subset - c;
                // Adds up the upper tail directly when it is the shorter side; otherwise subtracts
                // the lower tail from 1.
                if (need >= rest / 2) {
                    chance = 0;
                    for (; need <= rest; need++)
                        chance += binomial(rest, need) * Math.pow(rate, need) * Math.pow(1 - rate, rest - need);
                } else {
                    need--;
                    chance = 1;
                    for (; need >= 0; need--)
                        chance -= binomial(rest, need) * Math.pow(rate, need) * Math.pow(1 - rate, rest - need);
                }
            }
            // Weights each outcome by the hypergeometric chance of c hits in the sample.
            sum += chance * binomial(subset, c) * binomial(total - subset, sample - c);
        }
        return sum / binomial(total, sample);
    }

    protected synchronized void continueAfterBid() {
        if (tableInfo.allowSurrender == 1 ||
                getTeamScore(getTeamOf(mySeat)) >= Math.max(meldPoints[mySeat] - basePoints * 125, tableInfo.minimumMeld) &&
                        canCashMeld(trumpSuit)) {
            if (tableInfo.allowSurrender == 2 &&
                    getTeamScore(getTeamOf(mySeat)) + basePoints * 125 * 3 / 5 <= meldPoints[mySeat])
                turnIndex = 18;
            else turnIndex = 1;
            startTurnTimer();
        } else awardBonus();
    }

    protected boolean canFollowSuit(int c, int suit, boolean[][] legalPlays) {
        if (c == currentPlayer) {
            for (int i = 0; i < hands[c].length; i++)
                if (suitOf(hands[c][i]) == suit) return true;
        } else {
            for (int j = 0; j <= 5; j++)
                if (legalPlays[c][cardIndex(j, suit)]) return true;
        }
        return false;
    }

    protected void beginTrick() {
        for (int c = 0; c < playerCount; c++) {
            bidCards[c] = scoreHand(c, true);
            if (!isWaitingForDealer()) {
                stats.meldPointTotals[c] += bidCards[c];
                stats.maxMelds[c] = Math.max(stats.maxMelds[c], bidCards[c]);
            }
        }
        dealer2 = currentPlayer = mySeat;
        if (handSize == 0 && currentPlayer != 0 && !started)
            roundCount = 800;
        turnIndex = 12;
        startTurnTimer();
    }

    protected boolean canPlayAnyCard(int c, int suit, boolean[][] legalPlays) {
        if (c == currentPlayer) {
            for (int i = 0; i < hands[c].length; i++)
                if (suitOf(hands[c][i]) == suit && rankOf(hands[c][i]) < 5) return true;
        } else {
            for (int j = 0; j < 5; j++)
                if (legalPlays[c][cardIndex(j, suit)]) return true;
        }
        return false;
    }

    protected synchronized void sendHandUpdate() {
        int[] r = new int[pendingCards.length];
        System.arraycopy(pendingCards, 0, r, 0, pendingCards.length);
        if (started) {
            // Card ids of 100 or more, or a negative first card, are not merged into the hand.
            if (currentPlayer == 0 && !isWaitingForDealer() && pendingCards[0] >= 0 && pendingCards[0] < 100 && hands[currentPlayer] != null)
                hands[currentPlayer] = ArrayUtils.concat(hands[currentPlayer], pendingCards);
        } else
            hands[currentPlayer] = ArrayUtils.concat(hands[currentPlayer], pendingCards);
        sortWonCards();
        addRecord(new int[]{MSG_PLAY, currentPlayer, trumpSuit});
        if (currentPlayer == mySeat) {
            pendingMeld = r;
            // Marks the pending slots as empty with -1 once they have been copied into r.
            for (int i = 0; i < pendingCards.length; i++) pendingCards[i] = -1;
            turnIndex = 4;
            roundCount = 300;
            startTurnTimer();
        } else {
            bonusOrder = r;
            if (started && melds[1] == null) turnIndex = 16;
            else beginTrick();
        }
    }

    public boolean canPass() {
        if (started) return false;
        if (canBid()) return true;
        if (playedCards[0] < 0 && (trickHistory == null || trickHistory.length <= 0))
            return hasLegalMelds() || mySeat == 0 && trumpSuit >= 0;
        return true;
    }

    protected int getTeamOf(int c) {
        // Three players each play alone; otherwise seats 0 and 2 form one team and seats 1 and 3
        // the other.
        return playerCount == 3 ? c : c % 2;
    }

    protected boolean anyCardPlayable() {
        for (int c = 0; c < 4; c++)
            if (canCashMeld(c)) return true;
        return false;
    }

    protected int getTeamScore(int team) {
        return playerCount == 3 ? bidCards[team] : bidCards[team] + bidCards[team + 2];
    }

    public boolean isInRound() {
        return !(turnIndex == 0 || turnIndex == 11);
    }

    @Override
    public void onGameStarted() {
        playerCount = tableInfo.players;
        seatCount = playerCount == 3 ? 3 : 2;
        if (started) {
            if (isInRoom()) stats =
                    activity.sprites[playerCount == 3 ? 0 : 1];
            else stats =
                    activity.musicTracks[playerCount == 3 ? 0 : 1];
            scores = null;
        } else {
            stats = activity.soundEffects[playerCount == 3 ? 0 : 1];
            tableInfo = GameConstants.defaultOptions;
        }
        timerRunning = false;
        dealer3 = randomSeat(playerCount);
        roundScores = new int[seatCount];
        cardCount = tableInfo.finalScore;
        bidCount = tableInfo.maxSets;
        if (bidCount > 0) bidFailures = new int[seatCount];
        // The copy count per card and the deck size follow the doubleDeck flag.
        basePoints = tableInfo.doubleDeck ? 2 : 4;
        cardsPerSeat = tableInfo.doubleDeck ? 48 : 80;

        if (!isWaitingForDealer()) {
            stats.gamesStarted++;
            waiting = false;
        }
        startRound();
        if (started)
            sendPass();
        activity.logEvent("level_start", new Object[]{
                "level", activity.soundEffects[0].gamesStarted + activity.musicTracks[0].gamesStarted + activity.sprites[0].gamesStarted + activity.soundEffects[1].gamesStarted + activity.musicTracks[1].gamesStarted + activity.sprites[1].gamesStarted,
                "type", started ? (isInRoom() ? "friendly" : "rated") : "single-player"});
    }

    protected int toCardIndex(int card) {
        // Folds a card id into the 24 distinct card indices; copies of the same card differ only
        // above 24.
        return card % 24;
    }
}
