package app.soldanor;

import app.game.ActivityHelper;
import app.game.Screen;
import app.game.TableFragment;
import app.game2.BaseGameTable;
import app.game2.PacketWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Card-game table state for one round: hands, melds, trick history, bids and scores, with
 * readState and writeState moving the state through byte streams.
 */
public class SoldanorRound extends BaseGameTable {
	static public int PHASE_MELD = 1;
	
	static public int BID_LIMIT = 3;
	static public int PLAY_MSG = 4;
	
	protected boolean[][] canPlayCard;
	protected boolean bonusPending;
	
	protected int[][] hands; // Cards held by each player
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
	protected int declarer;
	protected int trumpSuit;
	protected int handSize;
	protected int bidAmount;
	protected int cardCount;
	protected int basePoints;
	int bidCount;
	protected int[] cardRanks;
	protected int[][][] cardSets; // Per meld group, its options as {points, card, count, card, count, ...}
	protected int[][][] cardIndexes; // Per meld option, the entries of dealer.meldCounts it adds to
	protected boolean hasExtra;
	protected double[][] weights;
	private int[] scratch;
	

	public int seatCount = 2;
	public int baseBid = 15;
	public int bidOverflow = 0;
	public int bidAttempts = 0;
	
	protected int[][] cardCounts;
	
	/**
	 * Returns false without reading anything while turnIndex is 2, 3 or 12, or 16 with melds[1]
	 * set, so the stream is left unread. Fields are read in a fixed order, and each read must
	 * match the sender's order byte for byte.
	 */
	synchronized public boolean readState(DataInputStream i) throws IOException {
		int turnIndex = this.turnIndex;
		if(turnIndex == 2 || turnIndex == 3 || turnIndex == 12
			|| (turnIndex == 16 && melds[1] != null)) return false;
	
		byte tidx = i.readByte();
			
		// Leaving a shown hand (13) or an ending state (14, 7, 17) for a state outside 14, 7, 13,
		// 11 and 15 closes the old round before the new fields are read, so the old values are
		// scored.
		if((turnIndex == 14 || turnIndex == 7 || turnIndex == 13 || turnIndex == 17) &&
			tidx != 14 && tidx != 7 && tidx != 13 && tidx != 11 && tidx != 15) {
		
			// Finish the shown hand, then start the next round or a new game.
			if(turnIndex == 13) { 
				scoreCards();
		    }
		
			if(isRoundEnding()) onGameStarted();
			else startRound();
		}
	
	
		currentPlayer = i.readByte();
		dealer2 = i.readByte();
		dealer3 = i.readByte();
		trumpSuit = i.readByte();
		
		// The stream holds a declarer byte only when trump is set, or when hasExtra is on and
		// handSize is positive. Otherwise the declarer is taken from currentPlayer, and only for
		// state 10.
		if(trumpSuit < 0 && (!hasExtra || handSize <= 0)) {
			if(tidx == 10) declarer = currentPlayer;
		} else if((declarer = i.readByte()) >= 0 && (trumpSuit >= 0 || tidx != 6) && !isWaitingForDealer()
				&& (declarer == 0 || (!hasExtra || handSize == 0) && getTeamOf(declarer) == 0)) {
			pendingCards = ActivityHelper.readIntsChecked(i);
			pendingMeld = ActivityHelper.readIntsChecked(i);
			bonusOrder = ActivityHelper.readIntsChecked(i);
		} else if(hasExtra && handSize > 0 && i.readByte() == 0)
			pendingMeld = new int[0];
	
		for(int k=0; k < seatCount; ++k)
			roundScores[k] = i.readShort();
	
		for(int k=0; k < seatCount; ++k)
			roundScores2[k] = i.readShort();
	
		if(hands == null) hands = new int[playerCount][];
		for(int k=0; k < playerCount; ++k) {
			meldPoints[k] = i.readShort();
			bidCards[k] = i.readShort();
			playedCards[k] = i.readByte(); // Holds card played during a trick.
			hands[k] = ActivityHelper.readIntsChecked(i);
			melds[k] = ActivityHelper.readIntsChecked(i);
		}
	
	
	
		// A count of zero or less leaves trickHistory null. Each entry has 6 slots, and slots from
		// playerCount up to 3 are skipped and stay 0, so a 3-player table reads 5 bytes per trick.
		int count = i.readByte();
		if(count > 0) {
			trickHistory = new int[count][];
			for(int k=0; k < count; ++k) {
				trickHistory[k] = new int[6];
				for(int j=0; j < 6; ++j)
					if(j < playerCount || j >= 4)
						trickHistory[k][j] = i.readByte();
			}
		} else trickHistory = null;
	
	
		if(!isWaitingForDealer()) {
			// The length byte is masked with 255 so counts from 128 to 255 are not read as
			// negative.
			previousTricks = new int[i.readByte()&255][];
			for(int k=0; k < previousTricks.length; ++k)
				previousTricks[k] = new int[] {i.readByte(), i.readShort()};
		}
	
	
		// Runs after hands are read, since the card masks come from the new hands.
		updateCardMasks();
		// A zero byte means the game was aborted.
		aborted = i.readByte() ==0;
	
	
		if(tableInfo.maxSets > 0) bidFailures = ActivityHelper.readIntsChecked(i);
	
		if(!isWaitingForDealer()) {
			baseBid = i.readByte();
			bidOverflow = i.readByte();
		}
	
		// bidAttempts is reset from bidOverflow even when bidOverflow was not read.
		bidAttempts = bidOverflow;
	
	
		if(aborted) {
			if(!isInRoom())
				this.turnIndex = 15;
			else AppContext.showDialog(Screen.DIALOG_OTHERS_HAS_LEFT);
		} else if(tidx != 15 && this.turnIndex != 15 &&
		   !((this.turnIndex == 14 || this.turnIndex == 7 || this.turnIndex == 11) && 
			(tidx == 14 || tidx == 7 || tidx == 11))) {
			this.turnIndex = tidx;
			// An ending-state round that is already over has each seat score taken back out of the
			// first two totals, and the state moves to 7.
			if(tidx == 14 && this.isRoundEnding()) {
				for(int k=0; k < 2; ++k)
					roundScores[k] -= this.computeSeatScore(k);
			
				this.turnIndex = 7;
			}
		}
	
	
		if(currentPlayer==0 && this.turnIndex == 6) this.meldPoints[0] = computeTargetBid();
		else AppContext.showDialog(Screen.REMOVE_POPUP);
	
		this.initSeats();
	
		if(this.turnIndex != 6 && trumpSuit >= 0)
			this.buildTables(trumpSuit);
	
		this.startTurnTimer();
	
		
		if(this.turnIndex == 14 && !isWaitingForDealer() && !aborted)
			this.sendLeave(); 
		
	
	
		GameTableFragment t = getFragment();
		if(t != null) t.resetAnimations = true;
	
	
		return true;
	
	
	}
	
	protected synchronized void selectCard(int cardIndex, boolean send) {
		
		// The card is recorded before it is removed from the hand, since removal moves the later
		// indexes down.
		playedCards[currentPlayer] = hands[currentPlayer][cardIndex];
			
		
		if(started && send) sendPlayedCard(playedCards[currentPlayer]);
		
		hands[currentPlayer] = ActivityHelper.removeIntAt(hands[currentPlayer], cardIndex);
		
		turnIndex = 2;
		addRecord(new int[] { PLAY_MSG, currentPlayer, playedCards[currentPlayer]});
		
		// Resets to 1 on every played card.
		roundCount = 1;
		
		sortWonCards();
	
	}
	
	synchronized public void writeState(DataOutputStream out) throws IOException {
		out.writeByte(turnIndex);
		
		if(turnIndex != 0) {
			out.writeBoolean(bonusPending);
			out.writeBoolean(hasExtra);
			
			out.writeByte(playerCount);
			out.writeByte(bidCount);
			out.writeByte(basePoints);
			out.writeByte(dealer3);
			out.writeByte(currentPlayer);
			out.writeByte(dealer2);
			out.writeByte(declarer);
			out.writeByte(trumpSuit);

			out.writeByte(handSize);
			out.writeByte(bidAmount);
			out.writeInt(cardCount);

			ActivityHelper.writeInts(out,playedCards); 
			ActivityHelper.writeInts(out,pendingCards);
			ActivityHelper.writeInts(out,pendingMeld);
			ActivityHelper.writeInts(out,bonusOrder);
			ActivityHelper.writeInts(out,roundScores);
			ActivityHelper.writeInts(out,roundScores2);
			
			ActivityHelper.writeInts(out,meldPoints);
			
			ActivityHelper.writeInts(out,bidCards);

			ActivityHelper.writeInts(out,bidFailures);

			
			// Write out each player's card counts, hand and melds
			for(int k=0; k < playerCount; ++k) {
				// Each player block is counts, hand and melds, then exactly 24 bytes of playable
				// flags, one per card index.
				ActivityHelper.writeInts(out,cardCounts[k]);
				ActivityHelper.writeInts(out,hands[k]);
				ActivityHelper.writeInts(out,melds[k]);
				
				// Cards that can be played.
				for(int j=0; j < 24; ++j) {
					out.writeByte(canPlayCard[k][j]?1:0);
				}
			}
			
			
			out.writeByte(trickHistory == null ? 0 : trickHistory.length);
			
			if(trickHistory != null)
			for(int k=0; k < trickHistory.length; ++k)
				ActivityHelper.writeInts(out, trickHistory[k]); 
			
			out.writeByte(previousTricks == null ? 0 : previousTricks.length); 
			
			if(previousTricks != null) 
				for(int k=0; k < previousTricks.length; ++k)
					ActivityHelper.writeInts(out,previousTricks[k]); 
		}
	}
	
	
	
	/** Picks the cards to set aside that leave the best scoring hand. */
	protected void arrangeHand() {
		// Put the cards set aside earlier back into the hand.
		int restored = 0;
		// Stops at the first -1, which marks a slot with no card set aside. The restored count
		// then keeps those leading slots fixed when the sets are stepped.
		for(; restored < pendingCards.length; ++restored) {
			if(pendingCards[restored] < 0) break;

			hands[currentPlayer] = ActivityHelper.sliceInts(hands[currentPlayer], restored, pendingCards[restored]);
			pendingCards[restored] = -1;
		}
		
		int[] hand = countSuits(currentPlayer);

	
		int[] bestPermutation = null;
		double bestScore = 0;
		// For each possible trump
		for(int cardSuit = 0; cardSuit < (!this.hasExtra ? 1 : 4); ++cardSuit) {
			if(hasExtra) { trumpSuit = cardSuit; buildTables(trumpSuit); }
			
			int p = 0, pCardOne = 0;
			if(!hasExtra) {
				p = scoreMelds(hand, currentPlayer, false, 0);
				if(currentPlayer == declarer) {
					p += scoreTrumpSuit(hand, trumpSuit, true) * 2;
					pCardOne = countMeldPoints(hand, trumpSuit);
				}
			}

			
			
		
			// Starts at the first positions {0, 1, 2, ...}. Indexes stay strictly increasing, so
			// each set appears once.
			int[] permutation = new int[pendingCards.length];
			for(int k=0; k < permutation.length; ++k) permutation[k] = k;
			
			for(;;) {
			
				// Removes current permutation's cards from the counts.
				for(int k=0; k < permutation.length; ++k)
					--hand[toCardIndex(hands[currentPlayer][permutation[k]])];
			
				double m = !hasExtra ? scoreCandidate(hand, hands[currentPlayer], permutation) : 0;
				int exCandidate = 0;
			
				if(currentPlayer == declarer) {
					if(this.hasExtra) {
						for(int k=0; k < permutation.length; ++k)
							exCandidate += cardPoints(hands[currentPlayer][permutation[k]]);
					
					} else if(!this.isFourHanded()) {
						boolean candidateBid = false;
					
						// Determine if a suit can be set up.
						for(int k=0; k < 4; ++k) {
						
							if(k==trumpSuit) continue;
						
							// Count the set aside aces of this suit.
							int suitAces = 0;
							for(int rank = 0; rank < permutation.length; ++rank)
								if(suitOf(hands[currentPlayer][permutation[rank]]) == k && rankOf(hands[currentPlayer][permutation[rank]]) == 5)
									++suitAces;
						
							// A non-trump suit counts when at least one of its aces is set aside
							// and the set-aside aces plus the held aces reach basePoints, and the
							// hand still holds some lower card of that suit.
							if(suitAces > 0 && suitAces + hand[countIndex(5, k)] >= basePoints) {
								for(int j=0; j < 5; ++j)
									if(hand[countIndex(j, k)] > 0) {
										candidateBid = true;
										break;
									}
							}
						}
					
						if(candidateBid) {
							
							int s = 10;
							for(int k=0; k < permutation.length; ++k)
								if(suitOf(hands[currentPlayer][permutation[k]]) != trumpSuit && rankOf(hands[currentPlayer][permutation[k]]) == 5)
									s += this.getMinBid() - 1;
							
							exCandidate += s;
						
						} else {
							for(int k=0; k < permutation.length; ++k) {
								if(rankOf(hands[currentPlayer][permutation[k]]) != 5 || suitOf(hands[currentPlayer][permutation[k]]) == trumpSuit) continue;
								int suitACnt = 0, suit = suitOf(hands[currentPlayer][permutation[k]]);
								for(int r=0; r < 5; ++r)
									suitACnt += hand[countIndex(r, suit)];
							
								exCandidate += Math.min(2, suitACnt) * 5;
							}
						}
					} else {
					
						for(int candidate = 0; candidate < permutation.length; ++candidate) {
							if(rankOf(hands[currentPlayer][permutation[candidate]]) != 5) continue;
							final int suit = suitOf(hands[currentPlayer][permutation[candidate]]);
							
							int suitACnt = 0;
							for(int r=0; r < 5; ++r)
								suitACnt += hand[countIndex(r, suit)];
							
							if(suit == trumpSuit) {
								exCandidate += this.getMinBid();
							} else {
								exCandidate += Math.min(4, suitACnt) * 5;
							}
						}
					}
				}
			
			

			
			
									
				double l = (scoreMelds(hand, currentPlayer, false, 0) - p) * 1.0; // Score actual melds for pending hand.
				double totalPoints = m + l;
				if(currentPlayer == declarer) {
					int declarerBid = Math.min(basePoints * 125 - 
						Math.max(pCardOne, countMeldPoints(hand, trumpSuit)) - (exCandidate>0?1:0),
						scoreTrumpSuit(hand, trumpSuit, true) + exCandidate);
				
					// Each point the bid falls short of half of minimumTricksScore costs 10. For
					// example, a bid of 20 with minimumTricksScore 50 gives 40 - 50 = -10.
					int fallingHand = declarerBid * 2 - Math.max(0, ((this.tableInfo.minimumTricksScore/2 - declarerBid)*10));
					totalPoints += fallingHand;
				
					// A marriage in trump is required.
					if(tableInfo.mustHaveMarriage && (hand[countIndex(3, trumpSuit)] == 0 || hand[countIndex(2, trumpSuit)] == 0))
						totalPoints -= 10000;


				} else if(tableInfo.mustHaveMarriage && (hand[countIndex(3, trumpSuit)] == basePoints || hand[countIndex(2, trumpSuit)] == basePoints))
					totalPoints -= 10000;

				// Re-add the removed cards to prepare for the next permutation.
				for(int k=0; k < permutation.length; ++k)
					++hand[toCardIndex(hands[currentPlayer][permutation[k]])];

				// The first set is always kept, so bestPermutation is set even when every score is
				// negative.
				if(bestPermutation == null || totalPoints > bestScore) {
					bestScore = totalPoints;
					bestPermutation = new int[permutation.length];
					System.arraycopy(permutation, 0, bestPermutation, 0, bestPermutation.length);
				}
			
				int j = -1;
				// Steps the rightmost index that can still move forward, then sets the indexes
				// after it to follow one by one. The loop ends when no index from restored on can
				// move.
				for(int s=permutation.length - 1; s >= restored;) {
			
					++permutation[s];
				
					// Advance to the next distinct card.
					for(; permutation[s] < hands[currentPlayer].length && 
						toCardIndex(hands[currentPlayer][permutation[s]]) == 
						toCardIndex(hands[currentPlayer][permutation[s]-1]); ++permutation[s]);
					
					// Verify that we're still within bounds of our local hand, and with sufficient room to complete the permutation.
					if(permutation[s] + permutation.length - s <= hands[currentPlayer].length) {
						for(int k=s+1; k < permutation.length; ++k) permutation[k] = permutation[k-1] + 1;
						j = s;
						break;
					}
					
					--s;
				}
			
			
				if(j < 0) break;
			}//end inner for.
			
		}
		
		// With hasExtra the trump was only tried for scoring, so it is cleared again.
		if(hasExtra) this.trumpSuit = -1;
		
		// Move the best permutation's cards from the hand to the set aside cards.
		for(int k = (pendingCards.length-1); k >= 0; --k) {
			pendingCards[k] = hands[currentPlayer][bestPermutation[k]];
			hands[currentPlayer] = ActivityHelper.removeIntAt(hands[currentPlayer], bestPermutation[k]);
		}
		
		// Record the cards set aside.
		int[] record = new int[handSize + 2];
		for(int i=0; i < handSize; ++i) record[2+i] = pendingCards[i];
		record[0] = PHASE_MELD;
		record[1] = currentPlayer;

		addRecord(record);
		
		turnIndex = 8;
	
		// Other seats with hasExtra pass the turn at once instead of playing a sound.
		if(!hasExtra || currentPlayer == 0) AppContext.SoundPlayer.play(com.cyvanor.soldanor.R.raw.slide);
		else this.passTurn();

	}

	protected int findCardIndex(int virtualCard) {
		for(int k=0; k < hands[currentPlayer].length; ++k)
			if(toCardIndex(hands[currentPlayer][k]) == virtualCard) return k;
		return -1;
	}
	
	@Override
	protected boolean isSeatValid() {
		return turnIndex == 13 || turnIndex == 7 || 
			   turnIndex == 19 || turnIndex == 2 ||
	   		   turnIndex == 3 || turnIndex == 8 ||
	   		   turnIndex == 5 || turnIndex == 16 ||
	   		   turnIndex == 12;
	}
	
	public void restart() {
		turnIndex = 1;
		startTurnTimer();
		
		TableFragment t = getFragment();
		if(t != null) t.dirty = true;
	}

	
	
	protected void sendBid() {
		PacketWriter out = new PacketWriter();
		out.writeByte(12);
		out.writeShort(meldPoints[currentPlayer]);
		AppContext.Network.send(out);
	}
	

	synchronized public void awardBonus() {
		int finalBonus = 0;
		// For example, basePoints 2 gives 125 for surrenderScore 2 and 250 for surrenderScore 3.
		if(tableInfo.surrenderScore == 2) finalBonus = basePoints * 125 / 2;
		else if(tableInfo.surrenderScore == 3) finalBonus = basePoints * 250 / 2;

		if(finalBonus > 0) {
			if(this.playerCount == 4)
				roundScores2[getTeamOf(declarer + 1)] = finalBonus;

			for(int s=0; s < playerCount; ++s) {
				if(getTeamOf(s) == getTeamOf(declarer)) continue;

				int bonusShare = finalBonus / 2;
				// Round the share down to a multiple of ten.
				if(bonusShare % 10 != 0 && bidAmount == 0) {
					if(this.tableInfo.fractionalPoints)
						bonusShare -= bonusShare % 10;
				}
				
				// The opponent seated just before the declarer takes the rest.
				if(declarer == (s+1) % playerCount)
					bonusShare = finalBonus - bonusShare;

				if(playerCount == 3) roundScores2[s] += bonusShare;

				if(!isWaitingForDealer()) {
					dealer.tricksPointTotals[s] += bonusShare;
					dealer.pointTotals[s] += bonusShare;
				}
			}
		}

		scoreRound();
		TableFragment t = getFragment();
		if(t != null) t.dirty = true;
	}

	
	protected void sendPlayedCard(int cardIndex) {
		PacketWriter out = new PacketWriter();
		out.writeByte(10);
		out.writeByte(cardIndex);
		out.writeByte(trickHistory == null ? 0 : trickHistory.length);
		
		// The overflow byte follows only when decayOverflow returns true, so the reader must check
		// for it the same way.
		if(decayOverflow())
			out.writeByte(bidOverflow);
		
		AppContext.Network.send(out);
		
	}

	
	
	
	@Override
	public boolean isRoundEnding() {
		// A seat leaving a started game always ends the round.
		if(started && leaverSeat >= 0) return true;
		
		if(roundScores == null || bidCards == null)
			return false;
		
		int turnidx = turnIndex;
		if((turnidx != 7 && turnidx != 11 && 
				turnidx != 14 && turnidx != 15)) return false;
		
		
		if(tableInfo.takingAllBonus && roundScores2 != null)
			for(int j=0; j < seatCount; ++j)
				if(this.hasWinningBid(j)) return true;
		
		
		if(this.computeSeatScore(getTeamOf(declarer))>0) {
			if(this.roundScores[getTeamOf(declarer)] >= cardCount) return true;
		}
		
		
		// Find the top score and how many seats hold it.
		int base = 0, counter = 0;
		for(int s=0; s < this.seatCount; ++s) {
			if(bidCount > 0 && bidFailures[s] >= bidCount) return true;
			
			// base starts at 0, so a seat needs a positive score to lead, and ties at zero still
			// count. The seats win only when exactly one holds the top score.
			if(roundScores[s] == base) ++counter;
			else if(roundScores[s] > base) { base = roundScores[s]; counter = 1; }
		}
		
		GameRules i = this.tableInfo;
		if(!i.mustBidToWin && base >= cardCount && counter == 1) return true;
			
		if(i.surrenderScore == 0 && playerCount == 4 && Math.min(roundScores[0], roundScores[1]) < -cardCount) return true;

		return false;
	}


	protected boolean isBetterCard(int card1, int card2) {
		if(suitOf(card1) == suitOf(card2)) {
			// Two cards of the same suit and rank are ordered by their raw value so the order
			// stays fixed.
			if(rankOf(card1) == rankOf(card2)) return card1 < card2;
			if(isHigherCard(card2, card1)) return true;
	
			return false;
		}
	
		// Cards of different suits are ordered by cardRanks, and a lower value ranks higher.
		return cardRanks[suitOf(card1)] < cardRanks[suitOf(card2)];
	}
	
	
	void sendMeld() {
		PacketWriter out = new PacketWriter();
		out.writeByte(11);
		out.writeIntArray(pendingCards);
		AppContext.Network.send(out);
	}

	 
	
	@Override
	public boolean isMyTurn() {
		return aborted || turnIndex == 13 ||
			   turnIndex == 7 || turnIndex == 14 ||
				turnIndex == 15 || 
			   turnIndex == 17;
	}


	
	protected int[] countSuits(int pos) {
		int[] cardCount = new int[24];
		for(int k=0; k < hands[pos].length; ++k) ++cardCount[toCardIndex(hands[pos][k])];
		return cardCount;
	}
	
	protected void sendReady() {
		PacketWriter out = new PacketWriter();
		out.writeByte(15);
		AppContext.Network.send(out);
	}
	
	protected int scoreHand(int pos, boolean checkTricks) {
		// Started games use the recorded melds for other seats, and for seat 0 while waiting for
		// the dealer. Otherwise the cards are counted from the hand.
		return scoreMelds(started && (pos != 0 || this.isWaitingForDealer()) ? melds[pos] : countSuits(pos),
			pos, checkTricks, checkTricks ? 1 : 0);
	}
	
	protected int scoreMelds(int[] countHand, int pos, boolean updateMeld, int doLocalMeld) {
		int score = 0;
		
		for(int k = 0; k < cardSets.length; ++k) {
			int bestScoredCardSet = -1;
			for(int j=0, i; j < cardSets[k].length; ++j) {
				// An option fits when every {card, count} pair is covered by countHand. The loop
				// reads cardSets[k][j][i+1] by pairs, so each option must have an odd length.
				for(i=1; i < cardSets[k][j].length && countHand[cardSets[k][j][i]] >= cardSets[k][j][i+1]; i += 2);
				if(i < cardSets[k][j].length) continue;
				// Only the best-scoring fitting option in each group counts. On a tie the earlier
				// option is kept.
				if(bestScoredCardSet < 0 || cardSets[k][j][0] > cardSets[k][bestScoredCardSet][0])
					bestScoredCardSet = j;
			}
			if(bestScoredCardSet >= 0) {
				score += cardSets[k][bestScoredCardSet][0];
				
				if(updateMeld)
					for(int i=1; i < cardSets[k][bestScoredCardSet].length; i+=2)
						melds[pos][cardSets[k][bestScoredCardSet][i]] = Math.max(melds[pos][cardSets[k][bestScoredCardSet][i]], cardSets[k][bestScoredCardSet][i+1]);
				
				if(doLocalMeld != 0 && !isWaitingForDealer())
					for(int i=0; i < cardIndexes[k][bestScoredCardSet].length; ++i)
						this.dealer.meldCounts[pos][cardIndexes[k][bestScoredCardSet][i]] += doLocalMeld;
			}
		}
		return score;
	}
}
