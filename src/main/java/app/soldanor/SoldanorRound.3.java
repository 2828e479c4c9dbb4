package app.soldanor;

import app.game2.BaseGameTable;
import app.game.ArrayUtil;
import app.game.Screen;
import app.game.TableFragment;
import com.cyvanor.soldanor.R;

// Soldanor table logic: the computer's choice of card and taking back the last move.
public class SoldanorRound extends BaseGameTable {
	public static int MSG_PLAY = 2;
	public static int bidLevel, BID_LIMIT = 3, noCard = -1;

	protected boolean[][] canPlayCard;
	// Cards each seat holds.
	protected int[][] hands;
	protected int[][] melds;
	// Finished tricks: a card per seat, then the winner at [4] and the leader at [5].
	// Bids made so far: the seat at [0], its bid at [1].
	protected int[][] trickHistory, bidHistory;
	// Cards played to the current trick, one per seat (-1 for none).
	protected int[] playedCards, pendingCards, pendingMeld, bonusOrder;
	protected int[] roundScores2;
	protected int[] meldPoints;
	int[] bidCards;
	protected int dealer3, currentPlayer, dealer2, mySeat, trumpSuit, handSize;
	protected int bidAmount;
	protected int[] cardRanks;
	protected boolean bonusPending, hasExtra;
	protected int deckCount, cardsPerSeat;
	protected int[][] cardCounts;
	public int baseBid = 15, bidAttempts = 0;

	protected int chooseComputerCard() {
		int player = currentPlayer;
		if (player == dealer2) return leadCard();
		int[] handCounts = countSuits(player);
		int[][] knownCounts = countKnownCards();
		boolean[][] possible = computePossibleCards(handCounts, knownCounts);
		int leadSuit = cardSuit(playedCards[dealer2]);
		int seat = dealer2;
		int winner = seat;
		// Walks the seats that have already played, from the leader up to the current seat,
		// keeping the seat whose card beats all earlier ones.
		for (; seat != currentPlayer; seat++, seat %= playerCount) {
			int card = playedCards[seat];
			if (card >= 0 && beats(card, playedCards[winner])) winner = seat;
		}
		int winningCard = playedCards[winner];
		int highest = winningCard;
		int lowest = -1;
		// Among the cards the current seat may legally play, lowest ends as the weakest and
		// highest as the strongest, with highest starting from the card now winning the trick.
		for (int k = 0; k < hands[currentPlayer].length; k++) {
			if (isPlayable(k)) {
				if (lowest < 0 || beats(lowest, hands[currentPlayer][k])) lowest = hands[currentPlayer][k];
				if (highest < 0 || beats(hands[currentPlayer][k], highest)) highest = hands[currentPlayer][k];
			}
		}
		// Seat expected to take the trick, -1 when it is not known.
		int expectedWinner;
		// If even the weakest legal card beats the winning card, this seat takes the trick so far.
		// Otherwise the card to beat stays the one on the table.
		if (beats(lowest, winningCard)) expectedWinner = currentPlayer;
		else {
			if (beats(highest, winningCard)) expectedWinner = -1;
			else expectedWinner = winner;
			lowest = winningCard;
		}
		// Goes through each seat still to play after this one, up to the leader. A seat that may
		// hold the lead suit is assumed to follow it, and any other seat is assumed to play trump.
		for (int next = (currentPlayer + 1) % playerCount; next != dealer2; next++, next %= playerCount) {
			int suit;
			if (mayHoldSuit(next, leadSuit, possible)) suit = leadSuit;
			else suit = trumpSuit;
			for (int rank = 0; rank <= 5; rank++) {
				// A seat gets marked as the expected winner when it holds more known copies of a
				// card than have been counted for it, and that card beats the strongest card so
				// far.
				if (knownCounts[next][cardIndex(rank, suit)] > cardCounts[next][cardIndex(rank, suit)] && beats(makeCard(rank, suit), highest))
					expectedWinner = next;
			}
			boolean canBeat = false;
			boolean raised = false;
			for (int rank = 0; rank <= 5; rank++) {
				// Any card this seat may hold that beats the current low mark raises highest. When
				// this seat is the expected winner, the low mark rises only once, to its first
				// such card.
				if (possible[next][cardIndex(rank, suit)] && beats(makeCard(rank, suit), lowest)) {
					highest = makeCard(rank, suit);
					if (expectedWinner == next && !raised) {
						lowest = makeCard(rank, suit);
						raised = true;
					}
					canBeat = true;
				}
			}
			// When a later seat can overtake, the outcome stays known only if the expected winner
			// is that seat's nextPlayer.
			if (canBeat && expectedWinner >= 0 && expectedWinner != nextPlayer(next)) expectedWinner = -1;
		}
		if (!isFourHanded()) {
			int count = playerCount;
			if (count == 4 && handSize >= 2 && !hasExtra && leadSuit == trumpSuit && expectedWinner < 0) {
				int leader = dealer2;
				if (leader == mySeat && currentPlayer != (leader + count - 1) % count)
					expectedWinner = (leader + count - 1) % count;
			}
		}
		if (expectedWinner >= 0) {
			int self = currentPlayer;
			// A trick expected to go to this seat or to its nextPlayer is passed to pickPlay as
			// true, and any other known winner is passed as false.
			return pickPlay(expectedWinner == self || expectedWinner == nextPlayer(self), possible);
		}
		if (mayHoldSuit(currentPlayer, leadSuit, possible) && cardSuit(winningCard) != leadSuit) {
			int self = currentPlayer;
			return pickPlay(winner == self || winner == nextPlayer(self), possible);
		}
		// By default the card must be one rank above the winning card. When nextPlayer is winning
		// a non-trump lead and overtaking is not required, any rank is allowed.
		int minRank = cardRank(winningCard) + 1;
		int minSuit = cardSuit(winningCard);
		if (winner == nextPlayer(currentPlayer) && leadSuit != trumpSuit && !rules.mustOvertake) minRank = 0;
		int self = currentPlayer;
		int following = (self + 1) % playerCount;
		// If the seat that follows is neither the leader nor nextPlayer and may beat the winning
		// card, the bar rises to the strongest such card it could hold.
		if (following != dealer2 && following != nextPlayer(self)) {
			int suit;
			if (mayHoldSuit(following, leadSuit, possible)) suit = leadSuit;
			else suit = trumpSuit;
			for (int rank = 0; rank <= 5; rank++) {
				if (possible[following][cardIndex(rank, suit)] && beats(makeCard(rank, suit), winningCard)) {
					minSuit = suit;
					minRank = rank;
				}
			}
		}
		// A seat that cannot follow suit looks for its card in trump instead.
		if (!mayHoldSuit(currentPlayer, leadSuit, possible)) leadSuit = trumpSuit;
		int trump = trumpSuit;
		if (minSuit != trump && leadSuit == trump) minRank = 0;
		if (leadSuit == trump || minSuit != trump) {
			int[] hand = hands[currentPlayer];
			int pick = -1;
			for (int k = 0; k < hand.length; k++) {
				if (cardSuit(hand[k]) == leadSuit && cardRank(hand[k]) >= minRank && (pick < 0 || cardRank(hand[k]) < cardRank(hand[pick])))
					pick = k;
			}
			if (pick >= 0) {
				int rank = cardRank(hand[pick]);
				int bestRank = rank;
				boolean allSeen = true;
				// Climb while every copy of the card is accounted for.
				for (; rank <= 5 && allSeen; rank++) {
					int seen = handCounts[cardIndex(rank, leadSuit)];
					for (int k = 0; k < playerCount; k++)
						seen += cardCounts[k][cardIndex(rank, leadSuit)];
					// allSeen holds once the copies in this hand and those counted for every seat
					// reach deckCount.
					allSeen = seen >= deckCount;
					if (allSeen && handCounts[cardIndex(rank, leadSuit)] > 0 && rankPower(rank, bidAmount) > rankPower(bestRank, bidAmount))
						bestRank = rank;
				}
				// With three players, when this is mySeat and the lead card scores nothing, the
				// first legal card that scores nothing is played instead.
				if (playerCount == 3 && currentPlayer == mySeat && cardPoints(playedCards[dealer2]) == 0) {
					for (int k = 0; k < hands[currentPlayer].length; k++) {
						if (isPlayable(k) && cardPoints(hands[currentPlayer][k]) == 0) return k;
					}
				}
				return indexOfCard(cardIndex(bestRank, leadSuit));
			}
		}
		return pickPlay(false, possible);
	}

	// Takes back the last move and restores the table to the state before it.
	public synchronized void completeTurn() {
		// While started is set nothing is taken back. Every undo still adds a record holding
		// noCard before any state changes.
		if (started) return;
		addRecord(new int[] { noCard });
		activity.sound.play(R.raw.slide);
		// In state 7 the round's score bookkeeping is reversed first: bid and moon-shot counts,
		// each seat's penalty, the extra cards, and the surrender payout.
		if (turnIndex == 7) {
			if (computeSeatScore(getTeamOf(mySeat)) > 0) stats.bidsMade[mySeat]--;
			if (hasWinningBid(getTeamOf(mySeat))) stats.moonShots[mySeat]--;
			if (bonusPending) stats.undosUsed = Math.max(0, stats.undosUsed - 1);
			for (int i = 0; i < playerCount; i++) {
				int penalty = bidCards[i];
				if (i == mySeat && computeSeatScore(getTeamOf(i)) <= 0) {
					// Subtracting the negated meld points and trick score adds them back. In
					// four-handed play the partner's bid is added back too.
					if (i == mySeat) stats.pointTotals[i] -= -meldPoints[i] - roundScores2[getTeamOf(i)] - (playerCount == 4 ? bidCards[nextPlayer(i)] : 0);
					else if (trickHistory != null && trickHistory.length > 0) {
						int points = 0;
						for (int k = 0; k < trickHistory.length; k++) {
							if (trickHistory[k][4] == i) {
								// The winner of the last trick also gets deckCount*5, but only
								// once every hand is empty.
								if (k == trickHistory.length - 1 && hands[0].length == 0) points += deckCount * 5;
								for (int j = 0; j < playerCount; j++)
									points += cardPoints(trickHistory[k][j]);
							}
						}
						if (trickHistory.length > 0 && hands[0].length > 0 && currentPlayer == i) {
							points += deckCount * 5;
							for (int j = 0; j < playerCount; j++)
								for (int k = 0; k < hands[j].length; k++)
									points += cardPoints(hands[j][k]);
						}
						if (i == mySeat && hasExtra) {
							for (int pc = 0; pc < pendingCards.length; pc++)
								points += cardPoints(pendingCards[pc]);
						}
						stats.pointTotals[i] += points;
					}
					continue;
				}
				if (!(playerCount == 4 && i == nextPlayer(mySeat))) {
					if (getTeamScore(getTeamOf(i)) >= rules.minimumMeld) {
						if (trickHistory == null || trickHistory.length == 0) {
							if (rules.surrenderScore == 0) penalty = 0;
						} else if (roundScores2[i % 2] < rules.minimumTricksScore) {
							if (!isFourHanded())
								penalty = melds[i][cardIndex(0, trumpSuit)] * 10;
							else
								penalty = 0;
						}
					} else
						penalty = 0;
				}
				stats.pointTotals[i] -= penalty;
			}
			if (hasExtra && (computeSeatScore(getTeamOf(mySeat)) > 0 || (trickHistory != null && trickHistory.length > 0))) {
				int points = 0;
				for (int pc = 0; pc < pendingCards.length; pc++) {
					points += cardPoints(pendingCards[pc]);
				}
				roundScores2[getTeamOf(mySeat)] -= points;
				stats.tricksPointTotals[mySeat] -= points;
				stats.pointTotals[mySeat] -= points;
			}
			int surrSurrenderScore = rules.surrenderScore;
			if (trickHistory == null || trickHistory.length == 0) {
				int rep = 0;
				if (surrSurrenderScore == 2)
					rep = deckCount * 125 / 2;
				else if (surrSurrenderScore == 3)
					rep = deckCount * 250 / 2;
				if (rep > 0) {
					if (playerCount == 4)
						roundScores2[getTeamOf(mySeat + 1)] = 0;
					for (int i = 0; i < playerCount; i++) {
						if (getTeamOf(i) != getTeamOf(mySeat)) {   // opposing team
							int half = rep / 2;   // half of the points
							// When fractional points are on and bidAmount is 0, each half is cut
							// down to a multiple of 10. The seat just before mySeat then takes the
							// remainder, so the two shares still add up to rep.
							if ((half % 10) != 0 && bidAmount == 0 && rules.fractionalPoints)
								half -= (half % 10);
							if (mySeat == (i + 1) % playerCount)
								half = rep - half;
							if (playerCount == 3) roundScores2[i] -= half;
							if (!isWaitingForDealer()) {
								stats.tricksPointTotals[i] -= half;
								stats.pointTotals[i] -= half;
							}
						}
					}
				}
			}
		}

		bonusPending = true;
		roundCount = 0;
		if (turnIndex == 2 || turnIndex == 3 || turnIndex == 1) {
			// Take the cards of the current trick back into the hands.
			int i = (dealer2 + playerCount - 1) % playerCount;
			// Cards go back into the hands from the seat before the leader, moving backwards. The
			// loop stops early once seat 0's card has been returned, leaving seat 0 to play again.
			while (playedCards[dealer2] >= 0) {
				int card = playedCards[i];
				if (card >= 0) {
					hands[i] = ArrayUtil.resizeIntArray(hands[i], card);
					playedCards[i] = -1;
					if (i == 0) {
						sortWonCards();
						turnIndex = 1;
						currentPlayer = 0;
						updateCardMasks();
						return;
					}
				}
				i = (i + playerCount - 1) % playerCount;
			}
		}
		if (trickHistory != null && trickHistory.length > 0) {
			// Undo the last finished trick.
			int last = trickHistory.length - 1;
			int points = 0;
			for (int i = 0; i < playerCount; i++) {
				points += cardPoints(trickHistory[last][i]);
			}
			if (turnIndex == 7) {
				// Undoing from state 7 also takes back the last-trick bonus and the points of any
				// unplayed cards, plus the tricks counted for the cards still in hand.
				points += deckCount * 5;
				for (int i = 0; i < playerCount; i++) {
					for (int j = 0; j < hands[i].length; j++) {
						points += cardPoints(hands[i][j]);
					}
				}
				stats.tricksTotals[trickHistory[last][4]] -= hands[0].length;
			}
			stats.tricksTotals[trickHistory[last][4]]--;
			stats.tricksPointTotals[trickHistory[last][4]] -= points;
			stats.pointTotals[trickHistory[last][4]] -= points;
			roundScores2[getTeamOf(trickHistory[last][4])] -= points;
			dealer2 = trickHistory[last][5];
			int i = (dealer2 + playerCount - 1) % playerCount;
			boolean cont = true;
			while (cont) {
				// The last trick's cards are returned going backwards from the seat before its
				// leader, down to and including seat 0.
				hands[i] = ArrayUtil.resizeIntArray(hands[i], trickHistory[last][i]);
				cont = i != 0;
				i = (i + playerCount - 1) % playerCount;
			}
			dealer2 = trickHistory[last][5];
			// Cards played before seat 0 are put back on the table, so the trick resumes with seat
			// 0 to play.
			for (i = dealer2; i != 0; i = (i + 1) % playerCount)
				playedCards[i] = trickHistory[last][i];
			sortWonCards();
			turnIndex = 1;
			currentPlayer = 0;
			// The last trick is dropped, and the history becomes null when it empties. A
			// highlighted trick at or beyond the removed index is cleared.
			int[][] remaining = new int[last][];
			System.arraycopy(trickHistory, 0, remaining, 0, last);
			trickHistory = remaining;
			if (remaining.length <= 0)
				trickHistory = null;
			SoldanorFragment fragment = getTableFragment();
			if (fragment != null && fragment.highlightedTrick >= last)
				fragment.highlightedTrick = -1;
			updateCardMasks();
			return;
		}
		playedCards = new int[] { -1, -1, -1, -1 };
		updateCardMasks();
		activity.postScreen(Screen.REMOVE_POPUP);
		// Outside the passing and bidding states, each seat's bids and melds are reset for the
		// hand.
		if (turnIndex != 6 && turnIndex != 10 && turnIndex != 4 && turnIndex != 5 && turnIndex != 8)
			for (int i = 0; i < playerCount; i++) {
				stats.bidCounts[i] -= bidCards[i];
				scoreMelds(countSuits(i), i, false, -1);
				melds[i] = new int[24];
				bidCards[i] = 0;
			}
		passing:
		if (handSize > 0 && !hasExtra) {
			if (turnIndex == 5) {
				currentPlayer = (currentPlayer + 2) % playerCount;
				turnIndex = 8;
			}
			if (turnIndex == 4 || turnIndex == 8) {
				for (int pc = 0; pc < pendingCards.length; pc++)
					if (pendingCards[pc] >= 0) {
						hands[currentPlayer] = ArrayUtil.resizeIntArray(hands[currentPlayer], pendingCards[pc]);
						pendingCards[pc] = -1;
					}
				if (turnIndex == 8 && currentPlayer == 0) {
					turnIndex = 4;
					sortWonCards();
					return;
				}
			}
			// Give the passed cards back to the seats that passed them.
			int i;
			do {
				// Passes are undone with bonusOrder first and then pendingMeld. The loop ends once
				// seat 2 has been handled or both are null.
				if (bonusOrder == null && pendingMeld == null) break passing;
				int[] pCards;
				if (bonusOrder != null) pCards = bonusOrder;
				else pCards = pendingMeld;
				if (bonusOrder != null) i = (mySeat + 2) % playerCount;
				else i = mySeat;
				for (int j = 0; j < pCards.length; j++) {
					int cx = 0;
					while (cx < hands[i].length && hands[i][cx] != pCards[j])
						cx++;
					if (cx < hands[i].length)
						hands[i] = ArrayUtil.removeIntAt(hands[i], cx);
				}
				// Removed cards go back to the seat two places on, which is the one that passed
				// them.
				hands[(i + 2) % playerCount] = ArrayUtil.concatInts(hands[(i + 2) % playerCount], pCards);
				if (bonusOrder != null) {
					bonusOrder = null;
				} else {
					pendingMeld = null;
				}
			} while (i != 2);
			currentPlayer = 0;
			turnIndex = 4;
			for (int pc = 0; pc < pendingCards.length; pc++)
				pendingCards[pc] = -1;
			sortWonCards();
			return;
		}
		if (mySeat == 0 && trumpSuit >= 0) {
			trumpSuit = -1;
			initSeats();
			turnIndex = 10;
			currentPlayer = 0;
			sortWonCards();
			return;
		}
		trumpSuit = -1;
		initSeats();
		if (handSize > 0 && hasExtra) {
			currentPlayer = mySeat;
			if (bonusOrder != null) {
				hands[mySeat] = ArrayUtil.concatInts(hands[mySeat], bonusOrder);
				bonusOrder = null;
				for (int pc = 0; pc < pendingCards.length; pc++)
					pendingCards[pc] = -1;
				if (mySeat == 0) {
					sortWonCards();
					turnIndex = 4;
					return;
				}
			}
			if (turnIndex == 4 || turnIndex == 8) {
				for (int pc = 0; pc < pendingCards.length; pc++)
					if (pendingCards[pc] >= 0) {
						hands[mySeat] = ArrayUtil.resizeIntArray(hands[mySeat], pendingCards[pc]);
						pendingCards[pc] = -1;
					}
				if (turnIndex == 8 && mySeat == 0) {
					turnIndex = 4;
					sortWonCards();
					return;
				}
			}
			if (pendingMeld != null) {
				pendingCards = pendingMeld;
				pendingMeld = null;
				for (int j = 0; j < pendingCards.length; j++) {
					int cx = 0;
					while (cx < hands[mySeat].length && hands[mySeat][cx] != pendingCards[j])
						cx++;
					if (cx < hands[mySeat].length)
						hands[mySeat] = ArrayUtil.removeIntAt(hands[mySeat], cx);
				}
			}
			if (turnIndex != 6 && turnIndex != 5 && (mySeat == 0 || rules.passBack)) {
				turnIndex = 5;
				sortWonCards();
				return;
			}
		}
		if (inBidding()) {
			if (turnIndex != 6) {
				stats.handsDeclared[mySeat]--;
				stats.bidPointTotals[mySeat] -= meldPoints[mySeat];
			}
			trumpSuit = -1;
			int end;
			// end falls back to the last bid made by seat 0, or to -1 if seat 0 never bid.
			for (end = bidHistory.length - 1; end >= 0 && bidHistory[end][0] != 0; end--) {}
			if (turnIndex != 6)
				currentPlayer = 0;
			// When seat 0 has passed (-1), the cut moves past the following run of bids made in
			// turn order.
			if (meldPoints[0] == -1) {
				end++;
				int k = end;
				while (k < bidHistory.length && (k == end || inTurnOrder(bidHistory[k - 1][0], bidHistory[k][0], 0)))
					k++;
				if (k < bidHistory.length) end = k;
				else end = bidHistory.length;
			}
			if (end < 0) return;
			if (end < bidHistory.length) {
				int[][] kept = new int[end][];
				System.arraycopy(bidHistory, 0, kept, 0, end);
				bidHistory = kept;
			}
			int k;
			// Each later seat's standing bid is restored from the kept history, back to seat 0's
			// most recent bid.
			for (k = end - 1; k >= 0; k--) {
				int[] bid = bidHistory[k];
				int seat = bid[0];
				if (seat == 0) break;
				meldPoints[seat] = bid[1];
			}
			// With no bid by seat 0 left, seats that come after seat 0 in turn order from the
			// dealer's left are cleared, and any opening bid by the dealer is restored.
			if (k < 0) {
				for (int seat = 1; seat < playerCount; seat++) {
					if (inTurnOrder(0, seat, (dealer3 + 1) % playerCount))
						meldPoints[seat] = 0;
				}
				if (bidHistory.length > 0) {
					int[] first = bidHistory[0];
					if (first[0] == dealer3 && dealer3 != 0)
						meldPoints[dealer3] = first[1];
				}
			}
			turnIndex = 6;
			currentPlayer = 0;
			meldPoints[0] = computeBid();
			sortWonCards();
		}
	}

	public void refundPoints() {
		if (!isWaitingForDealer()) {
			// Both counters are lowered by one but never below 1.
			stats.gamesStarted = Math.max(1, stats.gamesStarted - 1);
			stats.handsPlayed = Math.max(1, stats.handsPlayed - 1);
		}
	}

	@Override
	public void onRoundEnded() {
		reportRoundEnd();
		turnIndex = 15;
		activity.postScreen(Screen.REMOVE_POPUP);
		TableFragment tableFrag = getTableFragment();
		if (tableFrag != null)
			tableFrag.dirty = true;
	}

}
