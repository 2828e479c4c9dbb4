package app.soldanor;

import java.io.DataInputStream;
import java.util.ArrayList;
import app.game2.BaseGameTable;
import util.StreamUtils;

/**
 * Card-game round state for soldanor that restores itself from a save stream and picks bids for
 * computer seats.
 */
public class SoldanorRound extends BaseGameTable {
    public static int selectedIndex = -1;
    protected boolean[][] canPlayCard;
    protected int[][] melds;
    protected int[][] cardCounts;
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
    protected int dealer2;
    protected int activeSeat;
    protected int dealer;
    protected int bidderSeat;
    protected int roundCount;
    protected int handBase;
    protected int handsPlayed;
    protected int roundIndex;
    int bidCount;
    protected int[] seatOrder;
    protected boolean needsExtra;
    public boolean ready;
    protected boolean hasExtra;
    // binomial coefficients, one row per n
    protected double[][] binomialCache;
    private int[] bonusCache;
    protected int basePoints;
    protected int cardsPerSeat;
    protected int[][] hands;
    public int seatCount = 2;
    public int baseBid = 15;
    public int bidOverflow = 0;
    private boolean debugPending = false;
    private ArrayList history = new ArrayList<>();

    /**
     * Field order here is the save layout, so any read added, moved or dropped shifts every later
     * field. A first byte of zero (the stage) means no round was saved, and only the table rules,
     * local player and seat count are set.
     */
    public synchronized void load(DataInputStream src) throws Exception {
        // The stage byte also serves as the presence flag for the rest of the record.
        byte version = (byte) (stage = src.readByte());

        if (version != 0) {
            // Saves at version 17 and later carry this flag, but a version 17 value is read only
            // to keep the stream aligned and is then forced to false.
            if (Config.saveVersion >= 17) {
                needsExtra = src.readBoolean();
                if (Config.saveVersion == 17)
                    needsExtra = false;
            }

            // Older saves lack these three fields, so playerCount, hasExtra and bidCount keep
            // whatever values the object already held.
            if (Config.saveVersion >= 21) {
                hasExtra = src.readBoolean();
                playerCount = src.readByte();
                bidCount = src.readByte();
            }

            basePoints = src.readByte();
            dealer2 = src.readByte();
            activeSeat = src.readByte();
            dealer = src.readByte();
            bidderSeat = src.readByte();
            roundCount = src.readByte();
            handBase = src.readByte();
            handsPlayed = src.readByte();
            roundIndex = src.readInt();

            playedCards = StreamUtils.readInts(src);
            pendingCards = StreamUtils.readInts(src);
            pendingMeld = StreamUtils.readInts(src);
            bonusOrder = StreamUtils.readInts(src);
            roundScores = StreamUtils.readInts(src);
            roundScores2 = StreamUtils.readInts(src);
            meldPoints = StreamUtils.readInts(src);
            bidCards = StreamUtils.readInts(src);
            // Before version 21 bidFailures is not read and may stay null. findWinner reads it
            // only when bidCount is above zero, which older saves leave untouched.
            if (Config.saveVersion >= 21)
                bidFailures = StreamUtils.readInts(src);
            cardCounts = new int[playerCount][];
            hands = new int[playerCount][];
            melds = new int[playerCount][];
            canPlayCard = new boolean[playerCount][];
            for (int i = 0; i < playerCount; ++i) {
                hands[i] = StreamUtils.readInts(src);
                melds[i] = StreamUtils.readInts(src);
                cardCounts[i] = StreamUtils.readInts(src);
                // Each seat always gets 24 playable flags, one byte each, whatever length its hand
                // array has.
                canPlayCard[i] = new boolean[24];
                for (int j = 0; j < 24; ++j) {
                    canPlayCard[i][j] = src.readByte() != 0;
                }
            }
            // The trick count is a signed byte, so a saved value above 127 reads as negative and
            // the allocation throws.
            trickHistory = new int[src.readByte()][];
            for (int i = 0; i < trickHistory.length; ++i) {
                trickHistory[i] = StreamUtils.readInts(src);
            }
            // An empty trick list is stored as null, so readers test for null and not for length
            // zero.
            if (trickHistory.length == 0) trickHistory = null;
            if (Config.saveVersion >= 3) {
                // Saves before version 3 have no previous-trick list. hasMelds then returns false,
                // which keeps chooseBid from indexing into it.
                previousTricks = new int[src.readByte()][];
                for (int i = 0; i < previousTricks.length; ++i) {
                    previousTricks[i] = StreamUtils.readInts(src);
                }
            } else previousTricks = null;
            clearStaleSave();
            // cardsPerSeat must be set before buildTables and before any binomial call, because it
            // sizes the binomial cache rows.
            cardsPerSeat = isFourHanded() ? 80 : 48;
            // Tables are not rebuilt at stage 6.
            if (stage != 6)
                buildTables(roundCount);
            initSeats();

            clearStaleSave();
        }

        tableInfo = Config.rules;
        // Three-player tables use player state 0 and all others use state 1. seatCount is likewise
        // 3 only for three players and 2 otherwise.
        localPlayer = AppContext.playerStates[playerCount == 3 ? 0 : 1];
        if (playerCount == 3) seatCount = 3;
        else seatCount = 2;
    }

    public boolean isFinished() {
        // findWinner returns 0 when scores are not loaded and -1 when nobody has won yet. Both
        // count as finished here, so only a positive seat or team index means the game goes on.
        return findWinner() <= 0;
    }

    /**
     * Returns C(n, k), or 0 when k is outside 0..n. n must be below cardsPerSeat, and the cache is
     * thrown away whenever cardsPerSeat changes.
     */
    protected double binomial(int n, int k) {
        if (k >= 0 && k <= n) {
            if (binomialCache == null || binomialCache.length != cardsPerSeat) {
                binomialCache = new double[cardsPerSeat][];
            }
            if (binomialCache[n] == null) {
                binomialCache[n] = new double[n + 1];
            }
            double cached = binomialCache[n][k];
            // A zero entry means not yet computed. Every real C(n, k) with 0 <= k <= n is at least
            // 1, so zero never hides a stored result.
            if (cached > 0.0) {
                return cached;
            }
            double result = 1.0;
            for (int i = 1; i <= k; i++) {
                // The product stays exact at every step because each partial product is C(n, i).
                // For C(5, 2) it runs 1*5/1 = 5, then 5*4/2 = 10.
                result = result * (n + 1 - i) / i;
            }
            binomialCache[n][k] = result;
            return result;
        }
        return 0.0;
    }

    //BID SELECTION
    protected int chooseBid() {
        int partner = partnerOf(activeSeat);
        int minBid = minimumBid();
        int bonus = playerCount == 4 ? basePoints * 25 : 0;
        boolean canRaise;
        int reserve;
        if (hasMelds()) {
            // has this seat bid already?
            int idx = 0;
            while (idx < previousTricks.length && previousTricks[idx][0] != activeSeat) {
                idx++;
            }
            // This covers a seat making its first bid when its partner has not passed. It bids
            // from the worst-case meld over all four trumps.
            if (idx >= previousTricks.length && meldPoints[partner] != -1) {
                int lowest = 0;
                for (int trump = 0; trump < 4; trump++) {
                    buildTables(trump);
                    int score = meldScore(activeSeat, false);
                    if (trump == 0 || lowest > score) {
                        lowest = score;
                    }
                }
                int steps;
                if (lowest >= 180) {
                    // From 180 meld upward, each 100 gives one step of 10. For example, 180 gives
                    // (220/100) - 1 = 1 step, and 290 gives 2 steps.
                    steps = (lowest + 40) / 100 - 1;
                } else {
                    steps = 0;
                }
                // At the opening bid, one extra step is added. A seat with no meld still gets one
                // step if it holds card rank 5 in every suit.
                if (minBid == tableInfo.initialBid) {
                    if (steps == 0) {
                        int[] counts = handCardCounts(activeSeat);
                        boolean inEverySuit = true;
                        for (int suit = 0; suit < 4; suit++) {
                            if (counts[cardIndex(5, suit)] == 0) {
                                inEverySuit = false;
                                break;
                            }
                        }
                        if (inEverySuit) {
                            steps = 1;
                        }
                    } else {
                        steps++;
                    }
                }
                if (steps > 0) {
                    // Once a bid would reach 600 at 50-point increments, it jumps to the fixed
                    // levels 590, 650 or 700, or adds 50, and only when the meld is strong enough.
                    if (tableInfo.bidIncrement != 50 || steps * 10 + minBid < 600) {
                        return minBid + steps * 10;
                    }
                    if (minBid + 10 <= 590) {
                        return 590;
                    }
                    if (minBid <= 650 && lowest >= 300) {
                        if (minBid + 30 <= 650) {
                            return 650;
                        }
                        return 700;
                    }
                    if (minBid <= 750 && lowest >= 400) {
                        return minBid + 50;
                    }
                }
                canRaise = false;
            } else {
                canRaise = true;
            }
            // find the partner's bid
            int pos = 0;
            while (pos < previousTricks.length && previousTricks[pos][0] != partner) {
                pos++;
            }
            if (pos < previousTricks.length) {
                // raise is how far the partner raised over the bid before it, or over the opening
                // bid when the partner bid first.
                int raise = previousTricks[pos][1] - (pos > 0 ? previousTricks[pos - 1][1] : tableInfo.initialBid);
                if (partner == 0 || started && !isHumanSeat(partner)) {
                    if (previousTricks[pos][1] >= 600 && tableInfo.bidIncrement == 50
                            && (pos == 0 || previousTricks[pos - 1][1] < 600) || raise > 100) {
                        raise = 10;
                    }
                }
                if (tableInfo.bidIncrement == 50 && raise > 10 && pos > 0) {
                    if (previousTricks[pos - 1][1] >= 580) {
                        if (raise == 50) {
                            raise = 10;
                        } else {
                            int partnerBid = previousTricks[pos][1];
                            if (partnerBid > 700) {
                                raise = 40;
                            } else if (partnerBid > 600) {
                                raise = 30;
                            }
                        }
                    }
                }
                // raise is held between 10 and 100 and then multiplied by ten. A raise of 30 gives
                // a bonus of 300 and a reserve of 260.
                bonus = Math.max(Math.min(raise, 100), 10) * 10;
                reserve = bonus > 100 ? bonus - 40 : 0;
                if (raise == 20) {
                    reserve = 180;
                }
                if (pos == 0 && previousTricks[pos][1] == tableInfo.initialBid + 10) {
                    reserve = 100;
                }
            } else {
                if (meldPoints[partner] != -1) {
                    bonus = 150;
                } else {
                    bonus = 100;
                }
                reserve = 0;
            }
        } else {
            canRaise = true;
            reserve = 0;
        }
        if (!canBid()) {
            return -1;
        }
        boolean opponentsPassed;
        if (playerCount == 4) {
            opponentsPassed = meldPoints[(activeSeat + 1) % playerCount] == -1
                    && meldPoints[(activeSeat + 3) % playerCount] == -1;
        } else {
            opponentsPassed = false;
        }

        int bestRaise = 0;
        int bestTotal = 0;
        // compute maximum scores
        for (int trump = 0; trump < 4; trump++) {
            if (canHandBuy(trump)) {
                buildTables(trump);
                int meld = meldScore(activeSeat, false);
                int share;
                int extra;
                if (!opponentsPassed) {
                    // Config.aiStrength is a percentage. It blends pure meld (at 0) with the
                    // optimistic score (at 100).
                    meld += (optimisticScore(trump) - meld) * Config.aiStrength / 100;
                    if (playerCount != 4) {
                        extra = handBase * trickCount() * Config.aiStrength / 100;
                    } else {
                        share = (bonus - reserve + handBase * 5
                                + Math.max((basePoints * 125 - estimateTrickPoints(trump)) / 3, handBase * trickCount()))
                                * Config.aiStrength / 50;
                        extra = share + reserve;
                    }
                } else {
                    share = (basePoints * 100 - estimateTrickPoints(trump)) / 3;
                    extra = share + reserve;
                }
                if (meld + bonus >= tableInfo.minimumMeld && (tableInfo.minimumCounters <= 20
                        || estimateTrickPoints(trump) + (hasExtra ? handBase * 10 : 0)
                        >= tableInfo.minimumCounters / (playerCount / seatCount))) {
                    if (playerCount == 4 || tableInfo.minimumCounters <= 20) {
                        bestRaise = Math.max(bestRaise,
                                meldScore(activeSeat, false)
                                + Math.max(estimateTrickPoints(trump) / (playerCount == 3 ? 2 : 1), tableInfo.minimumCounters)
                                + Math.max(0, reserve - (isFourHanded() ? 0 : 40)));
                    }
                } else {
                    // A hand that fails the minimum meld or counter test is pushed far down so
                    // that its trump does not win bestTotal.
                    meld -= 10000;
                }
                int total = meld + estimateTrickPoints(trump) + extra;
                if (total > bestTotal) {
                    bestTotal = total;
                }
            }
        }
        int target;
        if (!canRaise) {
            target = 0;
        } else {
            int rounded = bestRaise - bestRaise % 10;
            // bestRaise is rounded down to a multiple of 10, and above 600 at 50-point increments
            // to a multiple of 50. For example, 687 becomes 680 and then 650.
            target = rounded > 600 && tableInfo.bidIncrement == 50 ? rounded - rounded % 50 : rounded;
        }
        if (isFourHanded() && playerCount == 4 && opponentsPassed && canRaise) {
            // count the bids made by this team
            boolean jumpChecked = false;
            // The counters start at -2 so that a team's first two bids bring them to zero.
            // teamBids then counts only the bids past the second, limited by the current unbroken
            // run.
            int bids = -2;
            int run = -2;
            for (int i = 0; i < previousTricks.length; i++) {
                int[] entry = previousTricks[i];
                int seat = entry[0];
                if (seat != activeSeat && seat != partner) {
                    run = -2;
                } else {
                    bids++;
                    run++;
                    if (bids == 1 && !jumpChecked) {
                        // When bids reaches 1, the team has already made at least one earlier
                        // entry, so i - 1 is valid.
                        int[] previous = previousTricks[i - 1];
                        int previousSeat = previous[0];
                        if ((previousSeat == activeSeat || previousSeat == partner) && entry[1] == nextBid(previous[1])) {
                            if (tableInfo.partnerBidding && tableInfo.stickTheDealer) {
                                bids--;
                            }
                            jumpChecked = true;
                        }
                    }
                }
            }
            int teamBids = Math.min(bids, run + 1);
            int best = 0;
            int worst = 0;
            for (int trump = 0; trump < 4; trump++) {
                buildTables(trump);
                int score = meldScore(activeSeat, false) + estimateTrickPoints(trump);
                if (trump == 0 || worst > score) {
                    worst = score;
                }
                if (canHandBuy(trump)) {
                    best = Math.max(score, best);
                }
            }
            // The team passes unless the best trump beats the worst by a margin that grows 50 with
            // each further team bid.
            if (teamBids > 0 && best - worst < (teamBids - 1) * 50 + 150) {
                return -1;
            }
        }
        int opponentScore = 0;
        for (int seat = 0; seat < playerCount; seat++) {
            if (getTeamOf(activeSeat) != getTeamOf(seat)) {
                opponentScore = Math.max(opponentScore, roundScores[getTeamOf(seat)]);
            }
        }
        if (playerCount == 3) {
            if (activeSeat != dealer2 && tableInfo.stickTheDealer
                    && roundScores[getTeamOf(activeSeat)] + bestTotal < roundIndex) {
                int dealerScore = roundScores[getTeamOf(dealer2)];
                if (dealerScore + (isFourHanded() ? 500 : 100) >= roundIndex) {
                    int initialBid = tableInfo.initialBid;
                    if (minBid == initialBid && initialBid >= (!isFourHanded() ? 200 : 500)) {
                        int best = 0;
                        int worst = 0;
                        for (int trump = 0; trump < 4; trump++) {
                            buildTables(trump);
                            int score = meldScore(activeSeat, false) + estimateTrickPoints(trump);
                            if (trump == 0 || worst > score) {
                                worst = score;
                            }
                            if (canHandBuy(trump)) {
                                best = Math.max(score, best);
                            }
                        }
                        if (best - worst < 1000) {
                            return -1;
                        }
                    }
                }
            }
        }
        if (bestTotal >= minBid && (tableInfo.mustBidToWin
                || roundScores[getTeamOf(activeSeat)] + (isFourHanded() ? 400 : 100) <= roundIndex
                || opponentScore + (isFourHanded() ? 700 : 400) >= roundIndex)) {
            // The bid is never below minBid. It is also held at 600 or less, and it stays at
            // minBid once both opponents have passed.
            return Math.max(minBid, Math.min(opponentsPassed ? minBid : 600, target));
        }
        if (playerCount == 4 && tableInfo.partnerBidding && tableInfo.stickTheDealer) {
            // decide whether to support the partner's bid
            boolean support;
            if (partner == dealer2) {
                int partnerMeld = meldPoints[partner];
                support = partnerMeld <= tableInfo.initialBid && partnerMeld != -1
                        && meldPoints[(activeSeat + 3) % playerCount] == -1;
            } else {
                support = false;
            }
            if (hasMelds()) {
                int pos = 0;
                while (pos < previousTricks.length && previousTricks[pos][0] != partner) {
                    pos++;
                }
                // Support applies only when the partner made the latest bid and jumped past the
                // next legal step.
                if (pos == previousTricks.length - 1
                        && previousTricks[pos][1] != (pos > 0 ? nextBid(previousTricks[pos - 1][1]) : tableInfo.initialBid)) {
                    int partnerBid = previousTricks[pos][1];
                    int raise = partnerBid - (pos > 0 ? previousTricks[pos - 1][1] : tableInfo.initialBid);
                    if (raise <= 100 && partnerBid < 600
                            || tableInfo.bidIncrement == 50 && raise <= 100 && partnerBid > 600
                            || partnerBid == 1000 && (partner == 0 || started && !isHumanSeat(partner))
                            && (pos == 0 || previousTricks[pos - 1][1] <= 900)) {
                        support = true;
                    }
                }
            }
            if (support) {
                for (int trump = 0; trump < 4; trump++) {
                    if (canHandBuy(trump)) {
                        // Support means bidding the minimum, and only if some trump makes the hand
                        // worth buying.
                        return minimumBid();
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Returns a seat or team index, -1 when nobody has won, or 0 when scores are not yet loaded.
     */
    public int findWinner() {
        if (roundScores != null && bidCards != null) {
            if (tableInfo.winByTricks && roundScores2 != null) {
                for (int seat = 0; seat < playerCount; seat++) {
                    if (isTeamWinner(getTeamOf(seat))) {
                        return seat;
                    }
                }
            }
            if (seatCount == 2 && tableInfo.negativeScoreMode == 0) {
                for (int team = 0; team < seatCount; team++) {
                    // In two-team play with negativeScoreMode 0, a team that falls below
                    // -roundIndex hands the win to the other team.
                    if (roundScores[team] < -roundIndex) {
                        return 1 - team;
                    }
                }
            }
            if (tricksTaken(getTeamOf(bidderSeat)) > 0 && roundScores[getTeamOf(bidderSeat)] >= roundIndex) {
                return getTeamOf(bidderSeat);
            }
            if (bidCount > 0) {
                for (int team = 0; team < seatCount; team++) {
                    // Once any team reaches the failure limit, the winner is the highest scorer
                    // among teams still under it. If every team is over the limit, team 0 is
                    // chosen.
                    if (bidFailures[team] >= bidCount) {
                        int best = 0;
                        for (int other = 0; other < seatCount; other++) {
                            if (bidFailures[best] < bidCount) {
                                if (bidFailures[other] >= bidCount) {
                                    continue;
                                }
                                if (roundScores[other] <= roundScores[best]) {
                                    continue;
                                }
                            }
                            best = other;
                        }
                        return best;
                    }
                }
            }
            if (tableInfo.mustBidToWin) {
                return -1;
            }
            if (roundScores[getTeamOf(bidderSeat)] >= roundIndex) {
                return getTeamOf(bidderSeat);
            }
            int leader = 0;
            for (int team = 0; team < seatCount; team++) {
                if (roundScores[team] > roundScores[leader]) {
                    leader = team;
                }
            }
            if (roundScores[leader] >= roundIndex) {
                return leader;
            }
            return -1;
        }
        return 0;
    }

    protected void initSeats() {
        seatOrder = new int[4];
        for (int k = 0; k < 4; ++k) {
            // The seats rotate by roundCount. For roundCount 1, the order is 2, 3, 0, 1.
            seatOrder[k] = roundCount >= 0 ? (k + 3 - roundCount) % 4 : k;
        }
    }

    // ACTION CHECK
    public boolean checkPlayAllowed() {
        int stage = this.stage;
        // Stages outside the listed set allow play only in stages 13 to 18. Stage 16 also requires
        // at least one seat whose card counts are still missing.
        if (stage != 1 && stage != 4 && stage != 6 && stage != 7 && stage != 10 && stage != 11) {
            switch (stage) {
                case 13:
                case 14:
                case 15:
                case 17:
                case 18:
                    break;
                case 16: {
                    boolean allSet = true;
                    for (int k = 0; k < playerCount; ++k) {
                        if (cardCounts[k] == null) {
                            allSet = false;
                            break;
                        }
                    }
                    if (allSet) {
                        return false;
                    }
                    break;
                }
                default:
                    return false;
            }
        }

        // drop queued packets until one of type 0 is at the front
        ArrayList pool = AppContext.session.packets;
        // Every queued packet must be a non-empty byte array, because the check reads its first
        // byte.
        while (pool.size() > 0 && ((byte[]) pool.get(0))[0] != 0)
            pool.remove(0);
        // A ready signal goes out only when the queue empties completely.
        if (pool.size() == 0)
            sendReady();
        return true;
    }

    public void addRecord(int[] records) {
        if (debugPending) {
            try {
                history.add(records);
                saveIfDone();
            } catch (Exception e) {

            }
        }
    }

    public boolean hasMelds() {
        return playerCount == 4 && isFourHanded() && previousTricks != null && tableInfo.bonusOption;
    }

    protected void computeExtraScore() {
        if (!hasExtra) return;
        int value = 0;
        if (!started) {
            // Before play starts, the bonus is the point total of the pending cards. Afterwards it
            // is whatever the teams' trick points fall short of basePoints * 125.
            for (int k = 0; k < pendingCards.length; ++k) {
                value += cardPoints(pendingCards[k]);
            }
        } else {
            value = basePoints * 125;
            for (int k = 0; k < seatCount; ++k) value -= roundScores2[k];
        }
        roundScores2[getTeamOf(bidderSeat)] += value;
        if (!isSpectating()) {
            PlayerState player = localPlayer;
            // These per-player totals are indexed by bidder seat, while roundScores2 is indexed by
            // team.
            player.roundPoints[bidderSeat] += value;
            player.totalPoints[bidderSeat] += value;
        }
    }

    public void playSlideSound() {
        int stage = this.stage;
        if (stage == 3 && animationDelay <= 0 || stage == 8 && animationDelay <= 0) {
            AppContext.sound.play(com.cyvanor.soldanor.R.raw.slide);
        }
    }
}
