package app.soldanor;

import app.game.ActivityHelper;
import app.game2.BaseGameTable;

public class SoldanorRound extends BaseGameTable {
    public static int MSG_PLAY = 2;
    public static int BID_LIMIT = 3;
    protected int[][] hands;
    protected int[][] melds;
    protected int[][] trickHistory;
    protected int[] playedCards;
    protected int[] meldPoints;
    protected int currentPlayer;
    protected int dealer2;
    protected int trickLeader;
    protected int trumpSuit;
    protected int[][][] cardSets;
    protected int[][][] cardIndexes;
    private boolean preferDefense;
    protected int basePoints;
    protected int[][] cardCounts;
    private boolean debugPending = false;

    /**
     * Builds the meld tables: cardSets rows are a score then (card index, count) pairs, and
     * cardIndexes holds, per row, the meld codes it scores. skipSeat is the trump suit; depth runs
     * from 1 to basePoints for single, double and further copies of a meld.
     */
    protected void buildTables(int skipSeat) {
        // each row holds a score followed by (card index, count) pairs
        cardSets = new int[1][][];
        cardIndexes = ActivityHelper.concatIntCubes(null, null);
        // royal marriage: king and queen of the trump suit
        for (int depth = 1; depth <= basePoints; depth++) {
            int[] nextBase = new int[]{ isFourHanded() ? GameConfig.meldValues[2][depth-1] : depth * 40 };
            int[] tmp2 = ActivityHelper.resizeIntArray(nextBase, cardIndex(3, skipSeat));
            tmp2 = ActivityHelper.resizeIntArray(tmp2, depth);
            tmp2 = ActivityHelper.resizeIntArray(tmp2, cardIndex(2, skipSeat));
            tmp2 = ActivityHelper.resizeIntArray(tmp2, depth);
            cardSets[0] = ActivityHelper.concatIntRows(cardSets[0], tmp2);
            // Meld code is (depth-1)*9 plus a kind number; 2 is the royal marriage, so a double
            // royal marriage is 11.
            cardIndexes[0] = ActivityHelper.concatIntRows(cardIndexes[0], new int[]{ (depth-1)*9 + 2 });
        }
        // runs in the trump suit, also combined with extra kings and queens
        for (int depth = 1; depth <= basePoints; depth++) {
            int[] seq = new int[1];
            // Without the four-handed table a single run is 150 and a double run 1500.
            seq[0] = isFourHanded() ? GameConfig.meldValues[8][depth-1] : (depth == 1 ? 150 : 1500);
            for (int off = 1; off <= 5; off++) {
                seq = ActivityHelper.resizeIntArray(seq, cardIndex(off, skipSeat));
                seq = ActivityHelper.resizeIntArray(seq, depth);
            }
            cardSets[0] = ActivityHelper.concatIntRows(cardSets[0], seq);
            cardIndexes[0] = ActivityHelper.concatIntRows(cardIndexes[0], new int[]{ (depth-1)*9 + 8 });
            if (isFourHanded()) {
                // run plus further royal marriages
                for (int extra = 1; extra <= basePoints - depth; extra++) {
                    int[] variant = new int[seq.length];
                    System.arraycopy(seq, 0, variant, 0, seq.length);
                    // Upgrading from depth to depth+extra royal marriages adds only the difference
                    // between the two marriage values, so the run is not scored twice.
                    variant[0] += GameConfig.meldValues[2][depth+extra-1] - GameConfig.meldValues[2][depth-1];
                    // Slots 4 and 6 are the counts for cardIndex(2) and cardIndex(3), the queen
                    // and king in the marriage order, so both rise by extra.
                    variant[6] += extra;
                    variant[4] += extra;
                    cardSets[0] = ActivityHelper.concatIntRows(cardSets[0], variant);
                    cardIndexes[0] = ActivityHelper.concatIntRows(cardIndexes[0], new int[]{ (depth-1)*9 + 8, (extra-1)*9 + 2 });
                }
            } else {
                if (depth == 1) {
                    if (GameConfig.runExtraCardBonus > 0) {
                        // Run with one extra king or one extra queen: the bonus goes to slot 4 in
                        // half1 and slot 6 in half2, giving two separate rows.
                        int[] half1 = new int[seq.length];
                        System.arraycopy(seq,0,half1,0,seq.length);
                        half1[0] += GameConfig.runExtraCardBonus; half1[4]++;
                        cardSets[0] = ActivityHelper.concatIntRows(cardSets[0], half1);
                        cardIndexes[0] = ActivityHelper.concatIntRows(cardIndexes[0], new int[]{ (depth-1)*9 + 8 });
                        int[] half2 = new int[seq.length];
                        System.arraycopy(seq,0,half2,0,seq.length);
                        half2[0] += GameConfig.runExtraCardBonus; half2[6]++;
                        cardSets[0] = ActivityHelper.concatIntRows(cardSets[0], half2);
                        cardIndexes[0] = ActivityHelper.concatIntRows(cardIndexes[0], new int[]{ (depth-1)*9 + 8 });
                    }
                    // Run plus a full royal marriage, reported under both the run code and the
                    // royal marriage code.
                    int[] perfect = new int[seq.length];
                    System.arraycopy(seq,0,perfect,0,seq.length);
                    perfect[0] += GameConfig.runMarriageBonus;
                    perfect[6]++; perfect[4]++;
                    cardSets[0] = ActivityHelper.concatIntRows(cardSets[0], perfect);
                    cardIndexes[0] = ActivityHelper.concatIntRows(cardIndexes[0], new int[]{ (depth-1)*9 + 8, (depth-1)*9 + 2 });
                }
            }
        }
        // jacks, queens, kings and aces around; tens are skipped
        for (int off = 1; off <= 5; off++) {
            // Offset 4 is skipped, so no "around" meld is built for it.
            if (off == 4) continue;
            cardIndexes = ActivityHelper.concatIntCubes(cardIndexes, null);
            int[][] block = null;
            for (int depth = 1; depth <= basePoints; depth++) {
                int[] seqA = new int[1];
                if (isFourHanded()) {
                    // Offset 5 maps to table row 7; offsets 1 to 3 map to rows 4 to 6. The same
                    // number is the meld kind, so depth 2 of offset 5 gives code 16.
                    seqA[0] = GameConfig.meldValues[(off==5?7:off-1+4)][depth-1];
                } else {
                    // Fallback scores: offset 5 is 100, offsets 1 to 3 are 40, 60 and 80, and a
                    // double set is ten times as much, such as 800 for offset 3.
                    seqA[0] = off==5?100:(off-1)*20+40;
                    if (depth == 2) seqA[0] *= 10;
                }
                for (int seat = 0; seat < 4; seat++) {
                    seqA = ActivityHelper.resizeIntArray(seqA, cardIndex(off, seat));
                    seqA = ActivityHelper.resizeIntArray(seqA, depth);
                }
                block = ActivityHelper.concatIntRows(block, seqA);
                cardIndexes[cardIndexes.length-1] = ActivityHelper.concatIntRows(cardIndexes[cardIndexes.length-1],
                        new int[]{ (off==5?7:off-1+4)+(depth-1)*9 });
            }
            cardSets = ActivityHelper.concatIntCubes(cardSets, block);
        }
        // marriages in the other suits
        for (int off = 0; off < 4; off++) {
            // The trump suit's marriage is already scored as the royal marriage.
            if (off == skipSeat) continue;
            cardIndexes = ActivityHelper.concatIntCubes(cardIndexes, null);
            int[][] block = null;
            for (int depth = 1; depth <= basePoints; depth++) {
                int[] f = new int[]{ isFourHanded() ? GameConfig.meldValues[1][depth-1] : depth * 20 };
                f = ActivityHelper.resizeIntArray(f, cardIndex(3, off));
                f = ActivityHelper.resizeIntArray(f, depth);
                f = ActivityHelper.resizeIntArray(f, cardIndex(2, off));
                f = ActivityHelper.resizeIntArray(f, depth);
                block = ActivityHelper.concatIntRows(block, f);
                cardIndexes[cardIndexes.length-1] = ActivityHelper.concatIntRows(cardIndexes[cardIndexes.length-1],
                        new int[]{ (depth-1)*9 + 1 });
            }
            cardSets = ActivityHelper.concatIntCubes(cardSets, block);
        }
        // soldanor
        cardIndexes = ActivityHelper.concatIntCubes(cardIndexes, null);
        int[][] block34 = null;
        for (int depth = 1; depth <= basePoints; depth++) {
            int[] seqB = new int[]{ isFourHanded() ? GameConfig.meldValues[3][depth-1] : (depth == 1 ? 40 : 300) };
            // Soldanor uses cardIndex(2, 0) and cardIndex(1, 3), fixed seats that do not depend on
            // trump.
            seqB = ActivityHelper.resizeIntArray(seqB, cardIndex(2, 0));
            seqB = ActivityHelper.resizeIntArray(seqB, depth);
            seqB = ActivityHelper.resizeIntArray(seqB, cardIndex(1, 3));
            seqB = ActivityHelper.resizeIntArray(seqB, depth);
            block34 = ActivityHelper.concatIntRows(block34, seqB);
            cardIndexes[cardIndexes.length-1] = ActivityHelper.concatIntRows(cardIndexes[cardIndexes.length-1], new int[]{ 3 + (depth-1)*9 });
        }
        cardSets = ActivityHelper.concatIntCubes(cardSets, block34);
        // nine of trump
        if (!isFourHanded()) {
            int[][] simple = null;
            for (int depth = 1; depth <= basePoints; depth++) {
                int[] s = new int[]{ depth * 10 };
                s = ActivityHelper.resizeIntArray(s, cardIndex(0, skipSeat));
                s = ActivityHelper.resizeIntArray(s, depth);
                simple = ActivityHelper.concatIntRows(simple, s);
            }
            cardSets = ActivityHelper.concatIntCubes(cardSets, simple);
            // Nine of trump adds codes 0 and 9, one per depth; this only lines up when basePoints
            // is 2.
            cardIndexes = ActivityHelper.concatIntCubes(cardIndexes, new int[][]{{0},{9}});
        }
    }

    protected boolean canPlayCard(int index) {
        int rank = rankOf(index);
        return isAllowedCount(rank);
    }

    protected boolean isCardSafe(int index) {
        // A card played in the state-4 phase, or by the trick leader, is always legal.
        int who = currentPlayer;
        int[] hand = hands[who];
        int card = hand[index];
        if (state == 4) return true;

        int leader = dealer2;
        if (who == leader) return true;

        int suitLed = suitOf(playedCards[leader]);
        // Finds the card currently winning the trick; slots with negative values have not been
        // played yet.
        int best = playedCards[dealer2];
        for (int j = 0; j < playerCount; j++) {
            int played = playedCards[j];
            if (played >= 0 && isHigherCard(played, best)) {
                best = playedCards[j];
            }
        }

        if (suitOf(card) == suitLed) {
            if (suitOf(best) == suitLed) {
                // When the led suit is winning, a lower card of that suit is rejected only if a
                // higher one of that suit is held and heading is required, which it always is in
                // trump.
                if ((GameConfig.mustHeadTrick || suitLed == trumpSuit) && !isHigherCard(card, best)) {
                    int k=0;
                    while (k < hand.length) {
                        int suit = suitOf(hand[k]);
                        if (suit == suitLed && isHigherCard(hand[k], best)) break;
                        k++;
                    }
                    if (k < hand.length) return false;
                }
            }
            return true;
        } else {
            int k=0;
            while (k < hand.length && suitOf(hand[k]) != suitLed) k++;
            if (k < hand.length) return false;

            if (isHigherCard(card, best)) return true;
            // Without the heading rule, any trump is enough when the player cannot follow suit.
            if (!GameConfig.mustHeadTrick && suitOf(card) == trumpSuit) return true;

            k=0;
            while (k < hand.length && !isHigherCard(hand[k], best)) k++;
            if (k < hand.length) return false;

            if (suitOf(card) == trumpSuit) return true;

            k=0;
            while (k < hand.length && suitOf(hand[k]) != trumpSuit) k++;
            // An off-suit, non-trump card is legal only when the hand has no trump.
            return k >= hand.length;
        }
    }

    protected boolean isAllowedCount(int rank) {
        return !isFourHanded() || rank != 0;
    }

    @Override
    public synchronized boolean updateClock(int elapsed) {
        int previousTimer = timer;
        if (timer > 0) {
            timer -= elapsed;
            if (timer <= 0) {
                // When the timer runs out in state 3, preferDefense is set once; with a minimum
                // bid set, a sound plays and the timer goes to 1 for one more tick. Every other
                // path clears the flag.
                if (state==3 && !preferDefense) {
                    preferDefense = true;
                    if (GameSettingsStore.minBid > 0) {
                        SoundPlayer.instance.play(com.cyvanor.soldanor.R.raw.slide);
                        timer = 1;
                    }
                } else preferDefense = false;
            } else preferDefense = false;
        } else preferDefense = false;

        switch (state) {
            case 1:
                if (currentPlayer != 0 && !online)
                    selectCard(chooseMove(), true);
                break;
            case 2:
                playCard();
                break;
            case 3:
                collectTrick();
                break;
            case 4:
                // Computer seats act only when offline and once the timer has run out; human seat
                // 0 and online seats wait.
                if (currentPlayer != 0 && !online && timer <= 0) {
                    arrangeHand();
                    timer = 1;
                }
                break;
            case 6:
                if (currentPlayer != 0 && !online && timer <= 0) {
                    // The chosen bid is stored in meldPoints, and true tells the caller that the
                    // table changed.
                    meldPoints[currentPlayer] = chooseBid();
                    completeTrick();
                    return true;
                }
                break;
            case 8:
                passTurn();
                break;
            case 10:
                if (currentPlayer != 0 && !online && timer <= 0)
                    setTrump(pickBestSlot(), true);
                break;
            case 16:
                boolean allArranged = true;
                // Play begins only after every player's meld is set.
                for (int i = 0; i < playerCount; i++) {
                    if (melds[i] == null) { allArranged = false; break; }
                }
                if (allArranged) beginTrick();
                break;
            case 17:
                if (timer > 0) break;
                if (!online) {
                    startRound();
                    return true;
                }
                // Leaves once, on the tick where the timer first runs out.
                if (previousTimer > 0) sendLeave();
                break;
            case 18:
                if (currentPlayer != 0 && !online) maybeAutoPass();
                break;
        }
        return false;
    }

    protected boolean canCashMeld(int suit) {
        if (!GameConfig.trumpNeedsMarriage) return true;
        int who;
        // After a trick has been played, the check is for the trick leader; before that, it is for
        // the current player.
        if (trickHistory != null && trickHistory.length > 0) who = trickLeader;
        else who = currentPlayer;
        if (online && (who != 0 || isWaitingForDealer())) {
            // the hand is not visible here, so rely on the melds already shown
            int[] mt = melds[who];
            if (mt != null) {
                if (mt[cardIndexOf(3, suit)] == 0 || melds[who][cardIndexOf(2, suit)] == 0)
                    return false;
            }
        } else {
            boolean kDead=false, aDead=false;
            // The flags go true when a rank 2 or rank 3 card of the suit is in the hand or in the
            // player's past tricks; both ranks must be found.
            for (int i=0; i<hands[who].length; i++) {
                if (suitOf(hands[who][i]) != suit) continue;
                int r = rankOf(hands[who][i]);
                if (r==2) aDead=true;
                else if (r==3) kDead=true;
            }
            if (trickHistory != null) {
                for (int i=0; i<trickHistory.length; i++) {
                    int card = trickHistory[i][who];
                    if (suitOf(card) != suit) continue;
                    int r = rankOf(card);
                    if (r==2) aDead=true;
                    else if (r==3) kDead=true;
                }
            }
            if (!kDead || !aDead) return false;
        }
        return true;
    }
}
