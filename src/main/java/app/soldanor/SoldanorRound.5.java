package app.soldanor;
import app.game2.BaseGameTable;
import java.util.ArrayList;

public class SoldanorRound extends BaseGameTable {
	protected int[][] hands;
	protected int[][] trickHistory;
	protected int[] pendingCards;
	protected int trumpSuit;
	protected int handSize;
	protected int dealer;
	protected int currentPlayer;
	protected int[] roundScores2;
	protected int[] meldPoints;
	protected boolean hasExtra;
	protected int copiesPerCard;
	private boolean preferDefense;

	private int bonusCache[];

	private ArrayList history = new ArrayList();

	protected int cardCounts[][];

	/**
	 * Picks the card to discard for currentPlayer and returns findCardIndex of it. Heuristics run
	 * in order; each later stage runs only while discardSuit is still -1, and a few stages return
	 * a card directly.
	 */
	protected int chooseDiscard() {
		int[] suitCounts = countSuits(currentPlayer);
		int[][] pTotSuitCounts = computeSuitCounts();
		boolean[][] legal = computeLegalPlays(suitCounts, pTotSuitCounts);
		int myTeamMate = nextPlayer(currentPlayer);
		// o1 and o2 are the seats on either side. A side seat that is the teammate is set to -1,
		// so every later opponent test must check o1 >= 0 or o2 >= 0 first.
		int o1 = (currentPlayer + 1) % playerCount;
		int o2 = (currentPlayer + playerCount - 1) % playerCount;
		if (o1 == myTeamMate)
			o1 = -1;
		if (o2 == myTeamMate)
			o2 = -1;
		// Copies of each card index that are already out of play
		int knownDead[] = new int[24];
		// knownDead[c] is the sum of cardCounts over every seat for card index c. It is compared
		// against copiesPerCard to decide whether any copy of that card is still live.
		for (int i = 0; i < 24; i++)
			for (int j = 0; j < playerCount; j++)
				knownDead[i] += (cardCounts[j][i]);
		// pendingCards only counts as dead for the dealer when hasExtra is set; other seats do not
		// see them.
		if (hasExtra && currentPlayer == dealer) {
			for (int i = 0; i < pendingCards.length; i++) {
				knownDead[toCardIndex(pendingCards[i])]++;
			}
		}
		int[] suitTotals = new int[4];
		int[] guaranteedCashers = new int[4];
		int[] potentialDegHands = new int[4];
		int[] degCashersLeft = new int[4];
		int[] guaranteedBuries = new int[4];
		int[] potentialTouchHands = new int[4];
		int undegradedCards = 0;
		boolean couldHandleCut = false;
		int maxTrumpBury = 0;
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j <= 5; j++) {
				if (isAllowedCount(j)) {
					suitTotals[i] += suitCounts[cardIndex(j, i)];
					// This counts the copies neither held nor dead, i.e. still in unseen hands.
					// With copiesPerCard 2, one held and none dead, it adds 1.
					guaranteedCashers[i] += copiesPerCard - suitCounts[cardIndex(j, i)] - knownDead[cardIndex(j, i)];
				}
			}
			int potentialFollows = 0;
			// potentialFollows counts the other seats that canFollowSuit allows to play suit i.
			for (int j = 0; j < playerCount; j++) {
				if (j == currentPlayer) continue;
				if (canFollowSuit(j, i, legal)) {
					potentialFollows++;
				}
			}
			if (i == trumpSuit) {
				// Capped at 2, so at most two trump per round are treated as drawn from followers.
				maxTrumpBury = Math.min(potentialFollows, 2);
			}
			int myCashRemaining = 0;
			int potentialHandsLeft = 0;
			int deadCount = 0;
			// Walks ranks from 5 down, so potentialHandsLeft and deadCount only cover the ranks
			// above j.
			for (int j = 5; j >= 0; j--) {
				if (isAllowedCount(j)) {
					// (a + n - 1) / n is a ceiling division. Math.max(1, n) keeps it defined when
					// no one can follow. With 5 outstanding and 2 followers this gives 3 rounds.
					myCashRemaining = Math.max(myCashRemaining, Math.min(potentialHandsLeft, (guaranteedCashers[i] + potentialFollows - 1) / Math.max(1, potentialFollows) - potentialDegHands[i]));
					int degCount = Math.max(0, suitCounts[cardIndex(j, i)] - (myCashRemaining - deadCount + potentialDegHands[i]));
					potentialDegHands[i] += degCount;
					if (i != trumpSuit) {
						// safeDeg is a floor division, unlike the ceiling above.
						int safeDeg = guaranteedCashers[i] / Math.max(1, potentialFollows);
						for (int k = 0; k < playerCount; k++) {
							if (k == currentPlayer) continue;
							if (!canFollowSuit(k, i, legal) && canFollowSuit(k, trumpSuit, legal)) {
								// One seat that is void in i but can play trump makes every card
								// of suit i unsafe.
								safeDeg = 0;
							}
						}
						guaranteedBuries[i] += Math.max(0, Math.min(degCount, safeDeg - myCashRemaining - deadCount));
						potentialTouchHands[i] = suitTotals[i] - safeDeg;
					}
					deadCount += (suitCounts[cardIndex(j, i)]);
					potentialHandsLeft += (copiesPerCard - suitCounts[cardIndex(j, i)] - knownDead[cardIndex(j, i)]);
				}
			}
			int heldAbove = 0;
			int cashTaken = 0;
			for (int j = 5; j >= 0; j--) {
				if (isAllowedCount(j)) {
					int myCashLeft = Math.max(0, Math.min(copiesPerCard - suitCounts[cardIndex(j, i)] - knownDead[cardIndex(j, i)], (guaranteedCashers[i] + potentialFollows - 1) / Math.max(1, potentialFollows) - cashTaken - degCashersLeft[i]));
					int freeDeg;
					// Once a higher card is held and nothing has cashed yet, this rank is counted
					// as fully free.
					if (heldAbove > 0 && cashTaken == 0) {
						cashTaken += myCashLeft;
						freeDeg = suitCounts[cardIndex(j, i)];
					} else {
						cashTaken += myCashLeft;
						freeDeg = Math.min(suitCounts[cardIndex(j, i)], Math.max(suitTotals[i] - cashTaken - heldAbove, 0));
					}
					// Marks a suit where a held higher card leaves lower cards exposed.
					if (freeDeg < suitCounts[cardIndex(j, i)] && heldAbove > 0) {
						couldHandleCut = true;
					}
					degCashersLeft[i] += freeDeg;
					heldAbove += (suitCounts[cardIndex(j, i)]);
				}
			}
			// undegradedCards totals, across all suits, the held cards not counted in
			// potentialDegHands.
			undegradedCards += suitTotals[i] - potentialDegHands[i];
		}
		boolean narrowMargin;
		boolean mustBid;
		boolean needOfferMuchBid;
		// The bidding checks only apply to the dealer at a 4-seat table; everyone else leaves all
		// three flags false.
		if (currentPlayer == dealer && playerCount == 4) {
			int paperTrickPoints = getTeamScore(getTeamOf(currentPlayer)) + copiesPerCard * 125 - roundScores2[getTeamOf(o1)];
			int paperMelds = paperTrickPoints - (isFourHanded() ? 50 : minBid() * undegradedCards + (undegradedCards > 0 ? 10 : 0));
			int ourMeldPoints = meldPoints[currentPlayer];
			if (paperMelds < ourMeldPoints) {
				if (paperTrickPoints >= ourMeldPoints) {
					narrowMargin = paperTrickPoints - 30 < ourMeldPoints;
				} else {
					narrowMargin = false;
				}
				needOfferMuchBid = !(undegradedCards < 2 && couldHandleCut);
			} else {
				needOfferMuchBid = false;
				narrowMargin = false;
			}
			boolean partnerCanCash = isFourHanded();
			for (int i = 0; i < 4; i++) {
				if (i == trumpSuit) continue;
				// Partner still has the rank-5 card of a side suit that we also hold a lower card
				// in.
				if (pTotSuitCounts[myTeamMate][cardIndex(5, i)] - cardCounts[myTeamMate][cardIndex(5, i)] > 0 && suitTotals[i] - suitCounts[cardIndex(5, i)] > 0) {
					partnerCanCash = true;
					break;
				}
			}
			if (!isFourHanded() && (partnerCanCash || needOfferMuchBid) && degCashersLeft[trumpSuit] - potentialDegHands[trumpSuit] <= undegradedCards && suitTotals[trumpSuit] * maxTrumpBury >= guaranteedCashers[trumpSuit]) {
				mustBid = true;
				needOfferMuchBid = true;
			} else {
				mustBid = false;
			}
		} else {
			mustBid = false;
			needOfferMuchBid = false;
			narrowMargin = false;
		}
		int myOtherSuitRemainingCardCount = 0;
		for (int i = 0; i < 4; i++)
			myOtherSuitRemainingCardCount += i == trumpSuit ? potentialDegHands[i] - degCashersLeft[i] : potentialDegHands[i] - guaranteedBuries[i];
		// An opponent who can still play trump and has cards outstanding forces mustBid. The
		// two-card case just below discards the non-trump card instead.
		if (myOtherSuitRemainingCardCount > 0 && guaranteedCashers[trumpSuit] > 0 && (o1 >= 0 && canFollowSuit(o1, trumpSuit, legal) || o2 >= 0 && canFollowSuit(o2, trumpSuit, legal))) {
			if (hands[currentPlayer].length == 2 && potentialDegHands[trumpSuit] == 1 && degCashersLeft[trumpSuit] == 1
					&& guaranteedCashers[trumpSuit] > (o1 >= 0 && canFollowSuit(o1, trumpSuit, legal) ? 1 : 0) + (o2 >= 0 && canFollowSuit(o2, trumpSuit, legal) ? 1 : 0)) {
				int otherSuit = suitOf(hands[currentPlayer][0]);
				// With two cards in hand and one trump, the other card's suit is the one not equal
				// to trumpSuit.
				if (otherSuit == trumpSuit) otherSuit = suitOf(hands[currentPlayer][1]);
				return findCardIndex(cardIndex(pickCardIndex(otherSuit, suitCounts, knownDead, legal), otherSuit));
			}
			mustBid = true;
		}
		if (undegradedCards == suitTotals[trumpSuit] - potentialDegHands[trumpSuit] && potentialDegHands[trumpSuit] > 0) {
			mustBid = true;
		}
		if (undegradedCards < suitTotals[trumpSuit] && potentialDegHands[trumpSuit] == suitTotals[trumpSuit] && suitTotals[trumpSuit] * maxTrumpBury >= guaranteedCashers[trumpSuit]
				&& (o1 >= 0 && canFollowSuit(o1, trumpSuit, legal) || o2 >= 0 && canFollowSuit(o2, trumpSuit, legal) || myTeamMate < 0 || !canFollowSuit(myTeamMate, trumpSuit, legal))) {
			mustBid = true;
		}
		int fallbackSuit;
		if (isFourHanded() && myTeamMate == dealer && (o1 >= 0 && canFollowSuit(o1, trumpSuit, legal) || o2 >= 0 && canFollowSuit(o2, trumpSuit, legal))) {
			int highestTrump;
			// The loop stops at the highest trump rank with a live copy, or at -1 when every trump
			// rank is dead.
			for (highestTrump = 5; highestTrump >= 0 && knownDead[cardIndex(highestTrump, trumpSuit)] >= copiesPerCard; highestTrump--) ;
			if (highestTrump >= 0 && suitCounts[cardIndex(highestTrump, trumpSuit)] > 0) {
				fallbackSuit = trumpSuit;
			} else {
				fallbackSuit = -1;
			}
		} else {
			fallbackSuit = -1;
		}
		int discardSuit;
		// Leaving the block with break chosen keeps the discardSuit set just before it. Falling
		// through reaches the fallbackSuit assignments.
		chosen: {
			if (mustBid) {
				if (suitTotals[trumpSuit] + guaranteedCashers[trumpSuit] > 0 && (myTeamMate != dealer || isFourHanded() || myTeamMate < 0 || !canFollowSuit(myTeamMate, trumpSuit, legal))) {
					int highestTrump;
					for (highestTrump = 5; highestTrump >= 0 && knownDead[cardIndex(highestTrump, trumpSuit)] >= copiesPerCard; highestTrump--) ;
					if (highestTrump >= 0 && suitCounts[cardIndex(highestTrump, trumpSuit)] > 0) {
						discardSuit = trumpSuit;
						if (guaranteedCashers[trumpSuit] <= maxTrumpBury + 1) {
							break chosen;
						}
					}
					// Reset so the branches below start from trump even if the highest-trump test
					// above failed.
					discardSuit = trumpSuit;
					if ((potentialDegHands[trumpSuit] != suitTotals[trumpSuit] || suitTotals[trumpSuit] <= 0 || suitTotals[trumpSuit] * maxTrumpBury < guaranteedCashers[trumpSuit])
							&& (!narrowMargin || potentialDegHands[trumpSuit] <= 0)) {
						if (!isFourHanded()) {
							discardSuit = -1;
							for (int i = 0; i < 4; i++) {
								if (i == trumpSuit) continue;
								// Picks the side suit with the largest margin of
								// potentialTouchHands over its unburied count.
								if (potentialTouchHands[i] > 0 && (discardSuit < 0
										|| potentialTouchHands[i] - (potentialDegHands[i] - guaranteedBuries[i]) > potentialTouchHands[discardSuit] - (potentialDegHands[discardSuit] - guaranteedBuries[discardSuit]))) {
									discardSuit = i;
								}
							}
							if (discardSuit >= 0) {
								if (potentialTouchHands[discardSuit] - (potentialDegHands[discardSuit] - guaranteedBuries[discardSuit]) > 0) {
									break chosen;
								}
								if (guaranteedCashers[trumpSuit] > suitTotals[trumpSuit] * maxTrumpBury) {
									break chosen;
								}
								// Ceiling division again: the rounds needed to draw the
								// outstanding trump at maxTrumpBury per round.
								int trumpRounds = (guaranteedCashers[trumpSuit] + maxTrumpBury - 1) / Math.max(1, maxTrumpBury);
								if (trumpRounds >= suitTotals[trumpSuit] - potentialDegHands[trumpSuit]) {
									break chosen;
								}
							}
							discardSuit = trumpSuit;
							if (suitTotals[trumpSuit] * maxTrumpBury < guaranteedCashers[trumpSuit] && currentPlayer != dealer || potentialDegHands[trumpSuit] <= 0) {
								discardSuit = fallbackSuit;
							}
						} else {
							discardSuit = fallbackSuit;
						}
					}
				} else {
					discardSuit = fallbackSuit;
				}
			} else {
				discardSuit = fallbackSuit;
			}
		}
		// If partner cannot play trump, a strong side suit is preferred. It must have three or
		// more outstanding and be playable, or not trumpable, at seats +1 and +3.
		if (discardSuit == trumpSuit && needOfferMuchBid && !canFollowSuit(myTeamMate, trumpSuit, legal)) {
			for (int i = 0; i < 4; i++) {
				if (i == trumpSuit) continue;
				if (suitTotals[i] <= 0) continue;
				int highestLosing;
				for (highestLosing = 5; highestLosing >= 0 && knownDead[cardIndex(highestLosing, i)] >= copiesPerCard; highestLosing--) ;
				if (suitCounts[cardIndex(highestLosing, i)] > 0 && guaranteedCashers[i] >= 3
						&& (canFollowSuit((currentPlayer + 1) % playerCount, i, legal) || !canFollowSuit((currentPlayer + 1) % playerCount, trumpSuit, legal))
						&& (canFollowSuit((currentPlayer + 3) % playerCount, i, legal) || !canFollowSuit((currentPlayer + 3) % playerCount, trumpSuit, legal))
						&& (discardSuit == trumpSuit || guaranteedCashers[i] > guaranteedCashers[discardSuit])) {
					discardSuit = i;
				}
			}
		}
		int trumpToss;
		// This loop stops at 0, not -1, so trumpToss is never negative.
		for (trumpToss = 5; trumpToss > 0 && knownDead[cardIndex(trumpToss, trumpSuit)] >= copiesPerCard; trumpToss--) ;
		// A trump choice is reconsidered when the card pickCardIndex would give ranks below
		// trumpToss.
		if (discardSuit != trumpSuit || discardSuit == trumpSuit && pickCardIndex(trumpSuit, suitCounts, knownDead, legal) < trumpToss) {
			int relevance = -1;
			for (int i = 0; i < 4; i++) {
				if (suitTotals[i] <= 0) continue;
				if (i != trumpSuit || o1 >= 0 && canFollowSuit(o1, trumpSuit, legal) || o2 >= 0 && canFollowSuit(o2, trumpSuit, legal)) {
					int relevantCard;
					for (relevantCard = 5; relevantCard >= 0 && knownDead[cardIndex(relevantCard, i)] >= copiesPerCard; relevantCard--) ;
					if (suitCounts[cardIndex(relevantCard, i)] > 0 && suitCounts[cardIndex(relevantCard, i)] + knownDead[cardIndex(relevantCard, i)] < copiesPerCard
							&& suitTotals[i] + knownDead[cardIndex(relevantCard, i)] < copiesPerCard && (guaranteedCashers[trumpSuit] == 0 || guaranteedCashers[i] >= 3)
							&& (o1 < 0 || canFollowSuit(o1, i, legal) || !canFollowSuit(o1, trumpSuit, legal))
							&& (o2 < 0 || canFollowSuit(o2, i, legal) || !canFollowSuit(o2, trumpSuit, legal))) {
						// A non-trump suit only replaces the current one when it has more
						// outstanding cards. It never replaces a trump choice.
						if (relevance >= 0 && i != trumpSuit && (guaranteedCashers[i] <= guaranteedCashers[relevance] || relevance == trumpSuit)) {
							continue;
						}
						relevance = i;
					}
				}
			}
			if (relevance >= 0) {
				discardSuit = relevance;
			}
		}
		if (discardSuit < 0) {
			for (int i = 0; i < 4; i++) {
				if (i == trumpSuit) continue;
				if (suitTotals[i] <= 0) continue;
				boolean opponentCanRuff = false;
				// Suits any other seat could trump are skipped entirely.
				for (int j = 0; j < playerCount; j++) {
					if (j == currentPlayer) continue;
					if (!canFollowSuit(j, i, legal) && canFollowSuit(j, trumpSuit, legal)) {
						opponentCanRuff = true;
					}
				}
				if (opponentCanRuff) continue;
				int minimumPlayableRank;
				for (minimumPlayableRank = 5; minimumPlayableRank >= 0 && knownDead[cardIndex(minimumPlayableRank, i)] >= copiesPerCard; minimumPlayableRank--) ;
				if (suitCounts[cardIndex(minimumPlayableRank, i)] > 0 && (discardSuit < 0 || suitTotals[i] - potentialDegHands[i] > suitTotals[discardSuit] - potentialDegHands[discardSuit])) {
					discardSuit = i;
				}
			}
		}
		if (discardSuit < 0 && myTeamMate >= 0 && (isFourHanded() || myTeamMate != dealer) && canFollowSuit(myTeamMate, trumpSuit, legal)
				&& (o1 >= 0 && canFollowSuit(o1, trumpSuit, legal) || o2 >= 0 && canFollowSuit(o2, trumpSuit, legal))) {
			int starterColorFromPartnerStrength = -1;
			for (int i = 0; i < 4; i++) {
				if (i == trumpSuit) continue;
				if (suitTotals[i] <= 0) continue;
				if (canFollowSuit(myTeamMate, i, legal)) continue;
				if (o2 >= 0 && !canFollowSuit(o2, i, legal)) continue;
				if (starterColorFromPartnerStrength >= 0) {
					// An empty branch means the suit is accepted; only the final else skips it.
					if (o1 >= 0 && canFollowSuit(o1, i, legal) && !canFollowSuit(o1, starterColorFromPartnerStrength, legal) && canFollowSuit(o1, trumpSuit, legal)) {
					} else if (suitTotals[i] - potentialDegHands[i] > suitTotals[starterColorFromPartnerStrength] - potentialDegHands[starterColorFromPartnerStrength]
							&& (o1 < 0 || canFollowSuit(o1, i, legal) == canFollowSuit(o1, starterColorFromPartnerStrength, legal) || !canFollowSuit(o1, trumpSuit, legal))
					) {
					} else continue;
				}
				starterColorFromPartnerStrength = i;
			}
			if (starterColorFromPartnerStrength >= 0) {
				discardSuit = starterColorFromPartnerStrength;
			}
		}
		if (discardSuit < 0 && isFourHanded() && trickHistory != null && playerCount == 4) {
			for (int k = 0; k < trickHistory.length; k++) {
				// Each trick row holds one card per seat, and entries 4 and 5 hold seat numbers
				// compared with currentPlayer and o2. This pass scans oldest first for partner's
				// rank-5 card.
				if (rankOf(trickHistory[k][myTeamMate]) != 5) continue;
				int[] trick = trickHistory[k];
				if (trick[4] != currentPlayer) continue;
				if ((trick[5] == currentPlayer || trick[5] == o2) && rankOf(trick[currentPlayer]) == 5) {
					int alt = suitOf(trickHistory[k][myTeamMate]);
					if (alt != trumpSuit && (canFollowSuit(o2, alt, legal) || !canFollowSuit(o2, trumpSuit, legal)) && (canFollowSuit(myTeamMate, alt, legal) || canFollowSuit(myTeamMate, trumpSuit, legal))) {
						int discardCardCandidate;
						// Prefers rank 3, then the highest held rank from 4 downward.
						if (suitCounts[cardIndex(3, alt)] > 0) {
							discardCardCandidate = 3;
						} else {
							for (discardCardCandidate = 4; isAllowedCount(discardCardCandidate) && suitCounts[cardIndex(discardCardCandidate, alt)] <= 0; discardCardCandidate--) ;
						}
						if (isAllowedCount(discardCardCandidate)) {
							return findCardIndex(cardIndex(discardCardCandidate, alt));
						}
					}
				}
			}
		}
		if (discardSuit < 0 && isFourHanded() && trickHistory != null && playerCount == 4) {
			// Same idea as the pass above, but newest first and for partner's rank-1 card.
			for (int k = trickHistory.length - 1; k >= 0; k--) {
				if (rankOf(trickHistory[k][myTeamMate]) != 1) continue;
				int[] trick = trickHistory[k];
				if (trick[4] != currentPlayer) continue;
				if ((trick[5] == currentPlayer || trick[5] == o2) && rankOf(trick[currentPlayer]) == 5 && suitOf(trickHistory[k][currentPlayer]) != trumpSuit) {
					int alt = suitOf(trickHistory[k][myTeamMate]);
					if (alt != trumpSuit && (canFollowSuit(o2, alt, legal) || !canFollowSuit(o2, trumpSuit, legal)) && (canFollowSuit(myTeamMate, alt, legal) || canFollowSuit(myTeamMate, trumpSuit, legal))) {
						int discardCardCandidate;
						if (suitCounts[cardIndex(3, alt)] > 0) {
							discardCardCandidate = 3;
						} else {
							for (discardCardCandidate = 4; isAllowedCount(discardCardCandidate) && suitCounts[cardIndex(discardCardCandidate, alt)] <= 0; discardCardCandidate--) ;
						}
						if (isAllowedCount(discardCardCandidate)) {
							return findCardIndex(cardIndex(discardCardCandidate, alt));
						}
					}
				}
			}
		}
		if (discardSuit < 0 && myTeamMate >= 0) {
			int bestSlot = -1;
			for (int i = 0; i < 4; i++) {
				if (i == trumpSuit) continue;
				if (suitTotals[i] <= 0) continue;
				int value;
				// This uses == copiesPerCard where the other rank loops use >=.
				for (value = 5; value >= 0 && knownDead[cardIndex(value, i)] == copiesPerCard; value--) ;
				int teamMateHolding = pTotSuitCounts[myTeamMate][cardIndex(value, i)] - cardCounts[myTeamMate][cardIndex(value, i)] + knownDead[cardIndex(value, i)];
				if (o1 >= 0 && (pTotSuitCounts[o1][cardIndex(value, i)] - cardCounts[o1][cardIndex(value, i)] > 0
						|| !canPlayAnyCard(o1, i, legal) && canFollowSuit(o1, trumpSuit, legal))) {
					// -1 keeps a suit that o1 can beat or trump from being chosen, since bestSlot
					// starts at -1 and only a larger value wins.
					teamMateHolding = -1;
				}
				if (teamMateHolding > bestSlot) {
					bestSlot = teamMateHolding;
					discardSuit = i;
				}
			}
			if (discardSuit < 0) {
				int[] denySuit = new int[4];
				if (trickHistory != null) {
					for (int k = 0; k < trickHistory.length; k++) {
						int[] trick = trickHistory[k];
						if (suitOf(trickHistory[k][myTeamMate]) != suitOf(trick[trick[5]]) && suitOf(trickHistory[k][myTeamMate]) != trumpSuit) {
							for (int j = 0; j < k; j++) {
								int[] earlier = trickHistory[j];
								if (suitOf(trickHistory[j][myTeamMate]) != suitOf(earlier[earlier[5]]) && suitOf(trickHistory[j][myTeamMate]) != trumpSuit
										&& rankOf(trickHistory[j][myTeamMate]) >= rankOf(trickHistory[k][myTeamMate])) {
									// Counts earlier tricks where partner sloughed an equal or
									// higher card of a non-trump suit off-suit.
									denySuit[suitOf(trickHistory[j][myTeamMate])]++;
								}
							}
						}
					}
				}
				if (isFourHanded()) {
					for (int i = 0; i < 4; i++) {
						if (o1 >= 0 && !canPlayAnyCard(o1, i, legal) && canFollowSuit(o1, trumpSuit, legal)
								|| o2 >= 0 && !canFollowSuit(o2, i, legal) && canFollowSuit(o2, trumpSuit, legal)
						) {
							// The penalties are additive: 30 when an opponent can trump the suit,
							// 20 when partner cannot play its top live rank. The lowest total wins
							// below.
							denySuit[i] += 30;
							continue;
						}
						int value;
						for (value = 5; value >= 0 && knownDead[cardIndex(value, i)] == copiesPerCard; value--) ;
						if (value < 0 || !legal[myTeamMate][cardIndex(value, i)]) {
							denySuit[i] += 20;
						}
					}
				}
				for (int i = 0; i < 4; i++) {
					if (i == trumpSuit) continue;
					if (suitTotals[i] <= 0) continue;
					if (!canFollowSuit(myTeamMate, i, legal)) continue;
					// Strict > keeps the first suit among equal scores.
					if (discardSuit < 0 || denySuit[discardSuit] > denySuit[i]) {
						discardSuit = i;
					}
				}
			}
		}
		if (discardSuit < 0) {
			for (int i = 0; i < 4; i++) {
				if (suitTotals[i] <= 0) continue;
				// Last resort: the first suit with cards, then swaps to a non-trump suit with a
				// larger margin, using potentialDegHands to break ties.
				if (discardSuit >= 0 && discardSuit != trumpSuit && (
						i == trumpSuit
								|| degCashersLeft[i] - potentialDegHands[i] >= degCashersLeft[discardSuit] - potentialDegHands[discardSuit]
				)) {
					if (i == trumpSuit) continue;
					if (degCashersLeft[i] - potentialDegHands[i] != degCashersLeft[discardSuit] - potentialDegHands[discardSuit] || potentialDegHands[i] <= potentialDegHands[discardSuit]) {
						continue;
					}
				}
				discardSuit = i;
			}
		}
		return findCardIndex(cardIndex(pickCardIndex(discardSuit, suitCounts, knownDead, legal), discardSuit));
	}

	/**
	 * Scores slots 0..3 and returns the best. When nothing is playable, every slot is tried.
	 * bestScore starts at 0, so slot 0 is returned if no slot scores above 0.
	 */
	protected int pickBestSlot() {
		boolean playable = anyCardPlayable();
		int bestSlot = 0;
		int bestScore = 0;
		for (int slot = 0; slot < 4; slot++) {
			if (!playable || canCashMeld(slot)) {
				buildTables(slot);
				int local = scoreHand(currentPlayer, false);
				if (handSize > 0) {
					// Moves local toward expectedPoints by g_bot_max_dev percent. Local 100,
					// expected 160 and 50 give 130.
					local += ((expectedPoints(slot) - local) * BotSettings.g_bot_max_dev / 100);
				}
				int val = local + scoreMove(slot);
				// The held-card bonus only applies at 4 seats, to slots 1 and 2, with cards left
				// and no hasExtra.
				if (playerCount == 4 && slot != 3 && slot != 0 && handSize > 0 && !hasExtra) {
					// Bonus for held cards of suit 0 rank 2 and suit 3 rank 1
					int challengedCards = 0;
					for (int j = 0; j < hands[currentPlayer].length; j++) {
						if (((suitOf(hands[currentPlayer][j]) == 0 && rankOf(hands[currentPlayer][j]) == 2) || (suitOf(hands[currentPlayer][j]) == 3 && rankOf(hands[currentPlayer][j]) == 1))) {
							challengedCards++;
						}
					}
					if (challengedCards <= handSize) {
						// Adds 20 per matching card held.
						val += challengedCards * 20;
					}
				}
				if (val > bestScore) {
					bestScore = val;
					bestSlot = slot;
				}
			}
		}
		return bestSlot;
	}

}
