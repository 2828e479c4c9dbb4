// Stand-in for the game server (not rebuilt): the server's bookkeeping of one game at a table, kept
// from the packets the players send. Per deal: the bids and the declarer, the kitty exchange or
// the passed cards, the trump, the tricks and their points; when the players acknowledge the end
// of a deal, the deal is scored into the game totals, by the rules the table's rule bytes give
// (the form Rules.load reads) and counted the way SoldanorRound counts them.
package welvedor.server;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class TableGame {
	// the rules
	boolean doubleDeck = true, mustHaveMarriage, minimumScorePenalty, stickTheDealer, kittyExchange;
	int allowSurrender, initialBid, minimumMeld, minimumTricks, cardsPassed, cardsPoints, surrenderScore,
			extraKingWithRun, extraMarriageWithRun, maxSets;
	final int[][] comboScores = new int[9][4];

	final int n, teams;
	/** Game totals and failed bids by team (seat for three players, seat % 2 otherwise). */
	final int[] scores, failures;

	// the deal
	int[] bids;
	int declarer, trump, passes, leader, tricks;
	int[] trick, trickPoints, meldPoints;
	int[][] shown;
	/** The cards the declarer set aside from the hand and the kitty. */
	int[] setAside;
	/**
	 * Where the deal stands, in the client's states (6 bidding, 17 all passed, 10 the declarer's
	 * choice, 1 trick play, 7 the deal's end), the seat to move, the bids made ({seat, bid}) and
	 * the tricks played (the cards by seat, then the winner in slot 4 and the leader in slot 5).
	 */
	int state, current;
	List<int[]> bidHistory, history;

	TableGame(byte[] rules, int players) {
		n = players;
		teams = n == 4 ? 2 : n;
		scores = new int[teams];
		failures = new int[teams];
		if (rules == null)
			return;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rules));
		try {
			doubleDeck = in.readByte() == 0;
			mustHaveMarriage = in.readByte() == 0;
			allowSurrender = in.readByte();
			in.skipBytes(3);
			initialBid = in.readByte() * 10;
			in.skipBytes(2);
			minimumMeld = in.readByte() * 10;
			minimumTricks = in.readByte() * 10;
			cardsPassed = in.readByte();
			cardsPoints = in.readByte();
			if (minimumTricks > 0)
				minimumScorePenalty = in.readByte() == 0;
			if (allowSurrender != 1)
				surrenderScore = in.readByte();
			if (doubleDeck) {
				extraKingWithRun = in.readByte();
				extraMarriageWithRun = in.readByte();
			} else
				for (int[] row : comboScores)
					for (int j = 0; j < row.length; j++)
						row[j] = in.readInt();
			in.readByte();
			maxSets = in.readByte();
			stickTheDealer = in.readByte() == 0;
			kittyExchange = in.readByte() == 0;
		} catch (IOException e) {
		}
	}

	int copies() {
		return doubleDeck ? 2 : 4;
	}

	int team(int seat) {
		return n == 3 ? seat : seat % 2;
	}

	static int card(int rank, int suit) {
		return rank + 6 * suit;
	}

	int points(int card) {
		int[][] table = { { 0, 0, 0, 10, 10, 10 }, { 0, 2, 3, 4, 10, 11 }, { 0, 0, 5, 5, 10, 10 } };
		return table[cardsPoints][card % 6];
	}

	void newDeal(int dealer) {
		bids = new int[n];
		bidHistory = new ArrayList<int[]>();
		history = new ArrayList<int[]>();
		if (doubleDeck && stickTheDealer) {
			bids[dealer] = initialBid;
			bidHistory.add(new int[] { dealer, initialBid });
		}
		declarer = trump = -1;
		passes = tricks = 0;
		state = 6;
		leader = dealer;
		current = (dealer + 1) % n;
		trick = new int[n];
		java.util.Arrays.fill(trick, -1);
		trickPoints = new int[teams];
		meldPoints = new int[n];
		shown = null;
		setAside = new int[0];
	}

	/**
	 * A bid or a pass (-1); the turn goes to the next seat still bidding. Returns the declarer once
	 * only one seat is left in the bidding (state 17 when none is).
	 */
	int bid(int seat, int value) {
		bids[seat] = value;
		if (value > 0)
			bidHistory.add(new int[] { seat, value });
		current = seat;
		do
			current = (current + 1) % n;
		while (bids[current] == -1 && current != seat);
		int left = 0, last = -1;
		for (int s = 0; s < n; s++)
			if (bids[s] != -1) {
				left++;
				last = s;
			}
		if (left == 0)
			state = 17;
		if (left != 1 || declarer >= 0)
			return -1;
		if (bids[last] == 0 && stickTheDealer)
			bids[last] = initialBid;
		if (bids[last] > 0) {
			declarer = current = last;
			state = 10;
		}
		return declarer;
	}

	/** The hand without the given cards (one copy each). */
	static int[] without(int[] hand, int... cards) {
		List<Integer> left = new ArrayList<Integer>();
		for (int c : hand)
			left.add(c);
		for (int c : cards)
			left.remove((Integer) c);
		int[] rest = new int[left.size()];
		for (int i = 0; i < rest.length; i++)
			rest[i] = left.get(i);
		return rest;
	}

	/** A card played from the hand; returns true when it completed the last trick. */
	boolean play(int seat, int card, int[][] hands) {
		hands[seat] = without(hands[seat], card);
		int count = 0;
		for (int s = 0; s < n; s++)
			if (trick[s] >= 0)
				count++;
		if (count == 0)
			leader = seat;
		trick[seat] = card;
		current = (seat + 1) % n;
		if (count + 1 < n)
			return false;
		int winner = leader, sum = 0;
		for (int k = 1; k < n; k++)
			if (higher(trick[(leader + k) % n], trick[winner]))
				winner = (leader + k) % n;
		int[] row = new int[6];
		for (int s = 0; s < n; s++) {
			sum += points(trick[s]);
			row[s] = trick[s];
			trick[s] = -1;
		}
		row[4] = winner;
		row[5] = leader;
		history.add(row);
		leader = current = winner;
		tricks++;
		boolean last = hands[0].length == 0;
		if (last)
			state = 7;
		trickPoints[team(winner)] += sum + (last ? copies() * 5 : 0);
		if (last && kittyExchange) {
			int rest = copies() * 125;
			for (int p : trickPoints)
				rest -= p;
			trickPoints[team(declarer)] += rest;
		}
		return last;
	}

	boolean higher(int a, int b) {
		if (a % 24 / 6 != b % 24 / 6)
			return a % 24 / 6 == trump;
		return a % 6 > b % 6;
	}

	/**
	 * The melds of each seat's hand under the trump, as SoldanorRound.buildTables lists them: in
	 * each group the best option scores, and its cards are shown (as card counts by card index).
	 */
	void meld(int[][] hands) {
		state = 1;
		leader = current = declarer;
		shown = new int[n][24];
		for (int s = 0; s < n; s++) {
			int[] counts = new int[24];
			for (int c : hands[s])
				counts[c % 24]++;
			for (List<int[]> group : meldTable()) {
				int[] best = null;
				for (int[] option : group) {
					int i = 1;
					while (i < option.length && counts[option[i]] >= option[i + 1])
						i += 2;
					if (i >= option.length && (best == null || option[0] > best[0]))
						best = option;
				}
				if (best == null)
					continue;
				meldPoints[s] += best[0];
				for (int i = 1; i < best.length; i += 2)
					shown[s][best[i]] = Math.max(shown[s][best[i]], best[i + 1]);
			}
		}
	}

	private static int[] option(int points, int count, int... cards) {
		int[] o = new int[1 + 2 * cards.length];
		o[0] = points;
		for (int i = 0; i < cards.length; i++) {
			o[1 + 2 * i] = cards[i];
			o[2 + 2 * i] = count;
		}
		return o;
	}

	private List<List<int[]>> meldTable() {
		boolean four = !doubleDeck;
		int copies = copies();
		List<List<int[]>> groups = new ArrayList<List<int[]>>();
		List<int[]> trumps = new ArrayList<int[]>();
		for (int d = 1; d <= copies; d++)
			trumps.add(option(four ? comboScores[2][d - 1] : d * 40, d, card(3, trump), card(2, trump)));
		for (int d = 1; d <= copies; d++) {
			int[] run = option(four ? comboScores[8][d - 1] : d == 1 ? 150 : 1500, d, card(1, trump), card(2, trump),
					card(3, trump), card(4, trump), card(5, trump));
			trumps.add(run);
			for (int e = 1; four && e <= copies - d; e++) {
				int[] v = run.clone();
				v[0] += comboScores[2][d + e - 1] - comboScores[2][d - 1];
				v[4] += e;
				v[6] += e;
				trumps.add(v);
			}
			if (!four && d == 1) {
				if (extraKingWithRun > 0) {
					int[] queen = run.clone(), king = run.clone();
					queen[0] += extraKingWithRun;
					queen[4]++;
					king[0] += extraKingWithRun;
					king[6]++;
					trumps.add(queen);
					trumps.add(king);
				}
				int[] both = run.clone();
				both[0] += extraMarriageWithRun;
				both[4]++;
				both[6]++;
				trumps.add(both);
			}
		}
		groups.add(trumps);
		for (int rank : new int[] { 1, 2, 3, 5 }) {
			List<int[]> around = new ArrayList<int[]>();
			for (int d = 1; d <= copies; d++)
				around.add(option(four ? comboScores[rank == 5 ? 7 : rank + 3][d - 1] : (rank == 5 ? 100 : (rank - 1) * 20 + 40) * (d == 2 ? 10 : 1),
						d, card(rank, 0), card(rank, 1), card(rank, 2), card(rank, 3)));
			groups.add(around);
		}
		for (int suit = 0; suit < 4; suit++) {
			if (suit == trump)
				continue;
			List<int[]> marriage = new ArrayList<int[]>();
			for (int d = 1; d <= copies; d++)
				marriage.add(option(four ? comboScores[1][d - 1] : d * 20, d, card(3, suit), card(2, suit)));
			groups.add(marriage);
		}
		List<int[]> soldanor = new ArrayList<int[]>();
		for (int d = 1; d <= copies; d++)
			soldanor.add(option(four ? comboScores[3][d - 1] : d == 1 ? 40 : 300, d, card(2, 0), card(1, 3)));
		groups.add(soldanor);
		if (!four) {
			List<int[]> nines = new ArrayList<int[]>();
			for (int d = 1; d <= copies; d++)
				nines.add(option(d * 10, d, card(0, trump)));
			groups.add(nines);
		}
		return groups;
	}

	private int teamMeld(int t) {
		int sum = 0;
		for (int s = 0; s < n; s++)
			if (team(s) == t)
				sum += meldPoints[s];
		return sum;
	}

	/** The deal's score of a team, as SoldanorRound.computeSeatScore counts it. */
	private int score(int t) {
		int declarerTeam = team(declarer), s = teamMeld(t), result = 0;
		if (s < minimumMeld)
			s = 0;
		if (trickPoints[t] < minimumTricks && (tricks > 0 || t == declarerTeam || surrenderScore == 0)) {
			s = 0;
			if (doubleDeck && tricks > 0)
				for (int c = 0; c < n; c++)
					if (team(c) == t)
						s += shown[c][card(0, trump)] * 10;
		}
		if (surrenderScore == 0 && t != declarerTeam && tricks == 0)
			s = 0;
		if (trickPoints[t] < minimumTricks && !minimumScorePenalty) {
			if (tricks == 0)
				result = s;
		} else
			result = s + trickPoints[t];
		boolean cashes = !mustHaveMarriage || shown[declarer][card(3, trump)] > 0 && shown[declarer][card(2, trump)] > 0;
		return t == declarerTeam && (result < bids[declarer] || teamMeld(t) < minimumMeld || !cashes) ? -bids[declarer] : result;
	}

	/**
	 * Adds the deal to the game totals. A deal ended before the first trick (surrendered, or a
	 * declarer who cannot make the bid) first gives the opponents the surrender bonus
	 * (SoldanorRound.awardBonus).
	 */
	void endDeal() {
		if (declarer < 0 || shown == null)
			return;
		int bonus = surrenderScore == 2 ? copies() * 125 / 2 : surrenderScore == 3 ? copies() * 250 / 2 : 0;
		if (tricks == 0 && bonus > 0) {
			if (n == 4)
				trickPoints[team(declarer + 1)] = bonus;
			for (int s = 0; s < n; s++) {
				if (team(s) == team(declarer))
					continue;
				int share = bonus / 2;
				if (share % 10 != 0 && cardsPoints == 0)
					share -= share % 10;
				if (declarer == (s + 1) % n)
					share = bonus - share;
				if (n == 3)
					trickPoints[s] += share;
			}
		}
		int[] deal = new int[teams];
		for (int t = 0; t < teams; t++)
			deal[t] = score(t);
		for (int t = 0; t < teams; t++)
			scores[t] += deal[t];
		if (maxSets > 0 && deal[team(declarer)] < 0)
			failures[team(declarer)]++;
	}
}
