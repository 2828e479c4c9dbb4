package app.soldanor;

import app.game.IntArrays;
import app.game.Screen;
import app.game.TableFragment;
import app.game2.BaseGameTable;
import app.game2.PacketWriter;
import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.utils.ErrorReportDialog;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class SoldanorRound extends BaseGameTable
{
	public static int PHASE_DEAL;
	public static int PHASE_MELD = 1, MSG_PLAY = 2, BID_LIMIT = 3, PLAY_MSG = 4;
	public static int noCard = -1;

	protected boolean canPlayCard[][];
	protected int[][] hands;
	protected int[][] melds;
	protected int[][] previousTricks;
	protected int[] playedCards;
	protected int[] pendingCards;
	protected int[] pendingMeld;
	protected int[] bonusOrder;
	int[] roundScores, bidFailures;
	protected int[] roundScores2;
	protected int[] meldPoints;
	protected int[][] bidHistory;
	int bidCards[];
	protected int bidCount;
	protected int currentPlayer;
	protected int trickLeader;
	protected int declarer;			// the player that won the auction
	protected int trumpSuit;
	protected int handSize;
	protected int dealer2;
	protected int dealer3;
	int bidPointsLocal;
	protected int partnerOf[];
	protected int[][][] cardSets;
	protected int[][][] altCardSets;
	protected boolean bonusPending;
	private boolean preferDefense;
	public boolean bidderWon;
	protected boolean hasExtra;
	protected double scoreWeights[][];
	private int bonusCache[];			// set by setHand, written with the debug save
	protected int basePoints;
	protected int cardsPerSeat;
	protected int[][] cardCounts;
	public int seatCount = 2;
	public int baseBid = 15;
	public int bidOverflow = 0, bidAttempts = 0;
	private boolean debugPending = false;
	private ArrayList history = new ArrayList<>();

	public SoldanorRound(MainActivity activity)
	{
		super(activity);
	}

	private File getSaveFile()
	{
		return new File(activity.getCacheDir(),"soldanor.sav");
	}

	private void updateCardMasks()
	{
		canPlayCard = new boolean[playerCount] [];
		cardCounts = new int[playerCount] [];

		for (int i = 0; i < playerCount; i++)
		{
			canPlayCard[i] = new boolean[24];
			cardCounts[i] = new int[24];
			for (int j = 0; j < 24; j++)
				canPlayCard[i][j] = isCardPossible(j);
		}
		if (previousTricks != null)
			for (int trick = 0; trick < previousTricks.length; trick++)
			{
				for (int i = 0; i < playerCount; i++)
					cardCounts[i][toCardIndex(previousTricks[trick][i])]++;

				// Each trick row holds one card per seat in slots 0..playerCount-1, and slot 5
				// holds the seat that led it; the replay starts with the led card as the current
				// winner.
				int winner = previousTricks[trick][previousTricks[trick][5]];
				for (int i = 1; i < playerCount; i++)
				{
					// Seats are visited in play order after the leader, so each card is compared
					// against the best card played before it.
					int seat = (i + previousTricks[trick][5]) % playerCount;
					int card = previousTricks[trick][seat];

					// A seat that did not follow the led suit is marked as holding none of that
					// suit, and, if it also did not trump, as holding no trump either.
					if (SuitOf(card) != SuitOf(previousTricks[trick][previousTricks[trick][5]]))
					{
						// Each suit occupies six consecutive indices (suit * 6 + rank), so j runs
						// over all six ranks of one suit.
						for (int j = 0; j <= 5; j++)
							canPlayCard[seat][(SuitOf(previousTricks[trick][previousTricks[trick][5]]) * 6) + j] = false;
						if (SuitOf(card) != trumpSuit)
							for (int j = 0; j <= 5; j++)
								canPlayCard[seat][(trumpSuit * 6) + j] = false;
					}
					// A seat that followed suit without beating the winner is marked as holding no
					// higher card of that suit, but only when beating is required or the led suit
					// is trump.
					if (SuitOf(card) == SuitOf(winner) && !(isHigherCard(card, winner)))
						if (config.mustBeat || SuitOf(previousTricks[trick][previousTricks[trick][5]]) == trumpSuit)
							for (int j = rankOf(winner) + 1; j <= 5; j++)
								canPlayCard[seat][(SuitOf(card) * 6) + j] = false;

					if (isHigherCard(card, winner))
						winner = card;
				}
			}
		// The trick in progress is replayed the same way, and empty seats are skipped because they
		// hold a negative value.
		for (int i=0; i<playerCount;i++)
			if (playedCards[i] >= 0)
				cardCounts[i][toCardIndex(playedCards[i])]++;
		int winner = playedCards[trickLeader];

		for (int i = 1; i < playerCount; i++)
		{
			int seat = (i + trickLeader) % playerCount;
			int card = playedCards[seat];
			if (card < 0)
				continue;
			if (SuitOf(card) != SuitOf(playedCards[trickLeader]))
			{
				for (int j = 0; j <= 5; j++)
					canPlayCard[seat][(SuitOf(playedCards[trickLeader]) * 6) + j] = false;
				if (SuitOf(card) != trumpSuit)
					for (int j = 0; j <= 5; j++)
						canPlayCard[seat][(trumpSuit * 6) + j] = false;
			}
			if (SuitOf(card) == SuitOf(winner) && !(isHigherCard(card, winner)))
				if (config.mustBeat || SuitOf(playedCards[trickLeader]) == trumpSuit)
					for (int j = rankOf(winner) + 1; j <= 5; j++)
						canPlayCard[seat][(SuitOf(card) * 6) + j] = false;

			if (isHigherCard(card, winner))
				winner = card;
		}
	}

	public static int SuitOf(int i)
	{
		// Cards are numbered from 0 to 23 within a deck and may be offset by multiples of 24, so
		// the remainder gives the deck position and dividing by 6 gives the suit. For example,
		// card 39 gives 39 % 24 = 15, which is suit 2.
		return i % 24 / 6;
	}

	private boolean hasWinningBid(int seat)
	{
		return
			roundScores2[seat] == basePoints * 250 / 2 && (previousTricks != null && previousTricks.length > 0 || getTeamOf(declarer) == seat);
	}

	protected static int CardIndex(int a, int b) // rank, suit
	{
		return a + b * 6;
	}

	private void clearStaleSave()
	{
		try {
			// A stale save is only deleted when debug reporting applies: the game has not started,
			// the reporter is enabled, and the remote version is not newer than this build.
			debugPending =
				!started && activity.debugReporter.isEnabled() && activity.getRemoteConfig().getLong("sendDebugInfoVersion") <= activity.versionInfo.getVersionCode();

			if (! debugPending)
				return;
			File file = getSaveFile();
			if (file.exists())
				file.delete();
		}
		catch (Exception e)
		{}

		history = new ArrayList<>();
	}

	public static int rankOf(int i)
	{
		return i % 6;
	}

	/**
	 * kind 1 gives 5 points for two or more and 10 points for four or more. kind 2 is a fixed
	 * table for counts 1 to 5. Any other kind gives 10 points for three or more. Every other count
	 * gives 0.
	 */
	public static int countBonus(int count, int kind)
	{
		if (kind == 1)
		{
			if (count >= 4)
				return 10;
			if (count >= 2)
				return 5;
			return 0;
		}
		if (kind == 2)
		{
			switch (count)
			{
				case 1: return 2;
				case 2: return 3;
				case 3: return 4;
				case 4: return 10;
				case 5: return 11;
				default: return 0;
			}
		}
		if (count >= 3)
			return 10;
		return 0;
	}

	private boolean isBefore(int i, int j, int seat)
	{
		// Seats are compared by their distance clockwise from seat. For example, with 4 players
		// and seat 3, seat 0 (distance 1) comes before seat 2 (distance 3).
		return (((i - seat) + playerCount) % playerCount < ((j - seat + playerCount) % playerCount));
	}

	private boolean hasLegalMelds()
	{
		if (bidHistory == null)
			return false;
		if (bidCount == 0 && declarer == 0 && meldPoints[declarer] == config.minBid)
			return false;
		// During turnIndex 6, once seat 0's turn has already passed in the bidding rotation, seat
		// 0 may only meld if it has not bid yet (-1) or has made a bid other than an opening
		// minimum.
		if (turnIndex == 6 && !isBefore(0, currentPlayer, (bidCount + 1) % playerCount))
		{
			if (meldPoints[0] == -1)
				return true;
			// look for an entry of seat 0 that is not an opening minimum bid
			for (int i = 0; i < bidHistory.length; i++)
				if (bidHistory[i][0] == 0 && !(bidCount == 0 && bidHistory[i][1] == config.minBid))
					return true;
			return false;
		}
		return true;
	}

	private boolean readPlayerAction(DataInputStream b) throws IOException
	{
		byte seat = b.readByte();
		if (turnIndex == 6 && currentPlayer == seat)
		{
			// The value is stored before completeTrick so that the trick sees the new meld points
			// for this seat.
			meldPoints[currentPlayer] = b.readShort();
			if (seat == 0 && !isWaitingForDealer())
			{
				activity.showScreen(Screen.REMOVE_POPUP);
				sendResign();
			}
			completeTrick();
			return true;
		}

		return checkPlayAllowed();
	}

	private boolean canBid()
	{
		return turnIndex != 6 && turnIndex != 4 &&
				(!hasExtra && playerCount == 4 && declarer == 2 && pendingMeld != null
				|| declarer == 0 && bonusOrder != null);
	}

	public static int CardIndexOf(int a, int b) // rank, suit
	{
		return CardIndex(a, b);
	}

	private boolean readDiscard(DataInputStream b) throws IOException
	{
		byte seat = b.readByte();
		if ((hasExtra || turnIndex == 4 && (currentPlayer == seat)) &&
				(! hasExtra || turnIndex == 5 || turnIndex == 4))
		{
			// When the extra hand is used in phase 5 and real cards are already pending (values 0
			// to 99), this message is ignored.
			if (hasExtra && turnIndex == 5 && pendingCards[0] >= 0 && pendingCards[0] < 100)
			{
				return false;
			}
			if ((!hasExtra || !config.hiddenPass || pendingMeld != null) &&
					(isWaitingForDealer() || currentPlayer != 0 && (hasExtra || getTeamOf(currentPlayer) != 0)))
			{
				// the passed cards are not shown to this seat, keep placeholders
				if (pendingCards == null)
					pendingCards = new int[handSize];
				// Placeholder values of 100 and above mark hidden cards. The check above relies on
				// this, since it treats values below 100 as real cards.
				for (int i = 0; i < pendingCards.length; i++)
					pendingCards[i] = i + 100;
				if (hasExtra)
				{
					turnIndex = 10;
					return true;
				}
				turnIndex = 8;
				return true;
			}

			int cards[] = IntArrays.readIntsChecked(b);
			if (hasExtra && pendingMeld == null)
			{
				pendingCards = cards;
				turnIndex = 5;
				TableFragment f = getGameFragment();
				if (f != null)
					f.dirty = true;
				return true;
			}
			if (seat == 0) // I discard for partner.  Verify the discard
			{
				// Cards previously passed back are returned to seat 0's hand before the discard is
				// checked against that hand.
				for (int i = 0; i < pendingCards.length; i++)
				{
					if (pendingCards[i] >= 0)
					{
						hands[0] = IntArrays.resizeIntArray(hands[0], pendingCards[i]);
						pendingCards[i] = -1;
					}
				}

				sortWonCards();
				boolean ok = true;

				// Every discarded card must be in the hand, and no card may be listed twice. If
				// either check fails, the message is handled by checkPlayAllowed.
				nextCard: for (int i = 0; i < cards.length; i++)
				{
					for (int j = 0; j < hands[seat].length; j++)
						if (cards[i] == hands[seat][j])
							continue nextCard;
					ok = false;
				}

				for (int i = 0; i < cards.length; i++)
				{
					while (true)
					{
						// reject a card listed more than once
						int j = 0;
						for (; j < i; j++)
							if (cards[j] == cards[i])
								break;
						if (j < i)
						{
							ok = false;
							break;
						}
						break;
					}
				}

				if (ok)
				{
					for (int i = 0; i < cards.length; i++)
					{
						// The inner loop keeps scanning after a removal, so a value that appears
						// twice in the hand is removed twice.
						for (int j = 0; j < hands[seat].length; j++)
						{
							int newset[];

							if (cards[i] != hands[seat][j])
								continue;
							newset = IntArrays.removeIntAt(hands[seat], j);
							hands[seat] = newset;
						}
					}
					pendingCards =cards;
					turnIndex = 8;
					sendResign();
					return true;
				}
				else
					return checkPlayAllowed();
			}
			pendingCards =cards;
			turnIndex = 8;
			return true;
		}
		return checkPlayAllowed();
	}

	private boolean readHands(DataInputStream b) throws IOException
	{
		int cards[];
		for (int i = 0; i < playerCount; i++)
		{
			cards = IntArrays.readIntsChecked(b);

			melds[i] =  cards;

		}
		return true;
	}

	private void saveIfDone()
	{
		if (! debugPending)
			return;

		int cards[] = new int[24];

		if (previousTricks != null)
			for (int[] row : previousTricks)
				for (int j=0; j< playerCount; j++)
				{
					if (row[j] >= 0)
						cards[toCardIndex(row[j])]++;
				}

		for (int row[] : hands)
			if (row != null)
				for (int card : row)
					if (card >= 0)
						cards[toCardIndex(card)]++;

		for (int card : playedCards)
			if (card >= 0)
				cards[toCardIndex(card)]++;

		// save the state for a report when a card shows up more often than it exists
		boolean squareup = false;
		for (int j = 0; j < 24; j++)
		{
			// A count above basePoints means a card appears more often than the deck holds copies
			// of it. Only this case writes the debug save, and only once, because debugPending is
			// cleared.
			if (cards[j] > this.basePoints)
			{
				squareup = true;
				break;
			}
		}
		if (!squareup)
			return;
		debugPending = false;
		try
		{
			File file = getSaveFile();
			if (file.exists())
				file.delete();
			OutputStream f = new BufferedOutputStream(new FileOutputStream(file));

			DataOutputStream b = new DataOutputStream(f);
			writeState(b);
			GameSettingsStore.settings.writeTo(b);

			b.write(GameSettingsStore.startingLevel);
			IntArrays.writeInts(b, bonusCache);
			b.writeInt(history.size());
			for (Object row : history)
			{
				IntArrays.writeInts(b, (int[])row);
			}
			b.close();
			f.flush();
			f.close();
		}
		catch (Exception ex)
		{}

		activity.navigator.showDialog(new ErrorReportDialog());
	}

	private boolean readTrumpChoice(DataInputStream b) throws IOException
	{
		if (turnIndex != 10)
			return checkPlayAllowed();
		byte suit = b.readByte();
		// Suits range from 0 to 3. Any other value is handled as an unexpected message.
		if (suit < 0 || suit > 3)
			return checkPlayAllowed();
		setTrump(suit, false);
		return true;
	}

	private void sendTrumpSuit()
	{
		PacketWriter packet = new PacketWriter();
		packet.writeByte(13);
		packet.writeByte(trumpSuit);
		activity.gameController.sendPacket(packet);
	}

	private void setHand(int cards[] )
	{
		bonusCache = Arrays.copyOf(cards, cards.length);
		history = new ArrayList<>();
	}

	@Override
	public boolean isTimerActive()
	{
		if (!canPlay())
			return false;
		return currentPlayer == 0 && (turnIndex == 1 || turnIndex == 10 || turnIndex == 18
					|| turnIndex == 4 || turnIndex == 5 || turnIndex == 6);
	}

	// Estimates the meld points the current hand can expect with the given suit as trump.
	protected int expectedPoints(int suit)
	{
		int order[] = null;
		// order lists the cards that count as reachable: the trump ranks from 5 down to 1, the
		// rank-5 card of every other suit, and the two soldanor-related cards when they are
		// allowed.
		for (int j = 5; j >= 1; j--)
			order = IntArrays.resizeIntArray(order, CardIndex(j, suit));

		for (int j = 0; j < 4; j++)
			if (j != suit)
				order = IntArrays.resizeIntArray(order, CardIndex(5, j));

		if (suit == 3 || hasExtra)
			order = IntArrays.resizeIntArray(order, CardIndex(2, 0));
		if (suit == 0 || hasExtra)
			order = IntArrays.resizeIntArray(order, CardIndex(1, 3));

		int counts[] = countSuits(currentPlayer);
		double sum = 0;

		for (int i = 0; i < cardSets.length; i++)
		{
			double chance = 0;
			for (int j = 0; j < cardSets[i].length; j++)
			{
				double chance2 = 1;
				int deepest = 0, cardsNeeded = 0;
				for (int q = 1; q < cardSets[i][j].length; q += 2)
				{
					int c = cardSets[i][j][q];
					// Each cardSets entry is laid out as [value, card, count, card, count, ...].
					int cardsNeeded2 = cardSets[i][j][q+1];	// number of cards needed
					int need = cardsNeeded2 - counts[c];
					if (need > 0)
					{
						int unseen = basePoints - counts[c];
						double prob;
						if (hasExtra)
							prob = (handSize - cardsNeeded) / (double) (cardsPerSeat - hands[currentPlayer].length);
						else
							prob = 0.3333333333333333;
						double prob2 = 0;
						// chance that at least the missing copies arrive
						for (int k = need; k <= unseen; k++)
						{
							prob2 += binomial(unseen, k) * Math.pow(prob, k) *
									Math.pow(1 - prob, unseen - k);
						}
						int k;
						for (k = 0; k < order.length && order[k] != c; k++) {}
						// Cards outside order are treated as unobtainable, so the chance of
						// completing this meld becomes 0.
						if (k >= order.length)
							prob2 = 0;
						else if (k > deepest)
							deepest = k;

						cardsNeeded += need;
						chance2 *= prob2;
					}
				}

				if (!hasExtra && cardsNeeded > 0 && chance2 > 0)
				{
					int pool = 0;
					for (int k = 0; k <= deepest; k++)
						pool += basePoints - counts[order[k]];
					pool -= cardsNeeded;

					double prob2 = 0;
					for (int k = 0; k <= handSize - cardsNeeded; k++)
						if (k <= pool)
							prob2 += binomial(pool, k) * Math.pow(0.3333333333333333, k) *
									Math.pow(0.6666666666666667, pool - k);

					chance2 *= prob2;
				}
				// The options within one group are combined as alternatives, with later options
				// filling in the chance that earlier ones missed. Groups are then added to the
				// total.
				chance = chance * (1 - chance2) + chance2 * cardSets[i][j][0];
			}
			sum += chance;
		}
		return (int) sum;
	}

	protected synchronized void setTrump(int suit, boolean sendEvent)
	{
		trumpSuit = suit;
		if (started && sendEvent)
			sendTrumpSuit();

		initSeats();
		sortWonCards();

		buildTables(trumpSuit);
		int[] arg0 = {BID_LIMIT, currentPlayer, trumpSuit};
		addRecord(arg0);

		if (handSize > 0 && !hasExtra)
		{
			currentPlayer = nextPlayer(declarer);
			// Without the extra hand, the next player after the declarer passes handSize cards.
			// The -1 entries mark empty slots.
			pendingCards = new int[handSize];

			for (int i = 0; i < pendingCards.length; i++)
				pendingCards[i] = -1;

			turnIndex = 4;
			roundCount = 300;
			startTurnTimer();
			return;
		}
		if (!started || melds[1] != null)
			beginTrick();
		else
		{
			if (declarer != 0)
				roundCount = 800;
			turnIndex = 16;
		}
	}

	protected double scoreCandidate(int counts[], int compare[], int discard[])
	{
		int trumpCount = 0;
		for (int i = 0; i <= 5; i++)
			trumpCount += counts[CardIndex(i, trumpSuit)];
		int preferredCount = 0;
		for (int i = 0; i < 4; i++)
			if (i != trumpSuit)
				preferredCount += counts[CardIndex(5, i)];
		for (int i = 0; i < discard.length; i++)
		{
			if (SuitOf(compare[discard[i]]) == trumpSuit)
				trumpCount++;
			else if (rankOf(compare[discard[i]]) == 5)
				preferredCount++;
		}
		int maxTrumpDiscard = Math.min(isFourHanded() ? 5 : 4, cardsPerSeat / 4 - trumpCount);

		// Math.min with 0 means this value is never positive, and the later max(0, ...) clamps it
		// to 0.
		int preferredDiscard = Math.min( 0 , (basePoints * 3 - preferredCount) / 2);
		boolean melden;
		if (currentPlayer == declarer && pendingMeld != null)
		{
			int i = 0;
			for (; i < pendingMeld.length; i++)
				if (!isMeldable(pendingMeld[i]))
					break;
			melden = i >= pendingMeld.length;
			maxTrumpDiscard = 0;
			preferredDiscard = 0;
		}
		else
			melden = true;
		int remTrump = cardsPerSeat / 4 - trumpCount;
		int remPreferred = (basePoints * 3) - preferredCount;

		int meldCards[] = new int[] {};

		if (hasMelds() && bidHistory.length > 0 && bidHistory[0][0] == nextPlayer(currentPlayer)
				&& bidHistory[0][1] == config.minBid + 10)
			meldCards = IntArrays.concatInts(meldCards, new int[] {CardIndex(5, 0), CardIndex(5, 1), CardIndex(5, 2), CardIndex(5, 3)});

		if (currentPlayer != declarer && config.meldTrumpMarriage)
			meldCards = IntArrays.concatInts(meldCards, new int[] {CardIndex( 3, trumpSuit), CardIndex(2, trumpSuit)});

		if (currentPlayer == declarer && pendingMeld != null)
			for (int j = 0; j < pendingMeld.length; j++)
				for (int i = 0; i < meldCards.length; i++)
					if (toCardIndex(pendingMeld[j]) == meldCards[i])
					{
						// The loop does not step i back after a removal, so the element that
						// shifts into slot i is not checked.
						meldCards = IntArrays.removeIntAt(meldCards, i);
					}

		for (int i = 0; i < meldCards.length; i++)
			if (SuitOf(meldCards[i]) == trumpSuit)
			{
				maxTrumpDiscard--;
				maxTrumpDiscard = Math.max(0, maxTrumpDiscard);
				remTrump--;
			}
			else if (rankOf(meldCards[i]) == 5)
			{
				preferredDiscard = Math.max(0, preferredDiscard - 1);
				remPreferred--;
			}

		int unknownCards = (cardsPerSeat / 2) - hands[currentPlayer % playerCount].length - meldCards.length;
		int unknownCards2 = cardsPerSeat - hands[currentPlayer].length - meldCards.length;
		int freeDiscards = unknownCards2 - preferredDiscard - maxTrumpDiscard;

		for (int i = 0; i < discard.length; i++)
		{
			meldCards = IntArrays.resizeIntArray(meldCards, toCardIndex(compare[discard[i]]));
		}
		double multiBid = 0;

		for (int i = 0; i < cardSets.length; i++)
		{
			double suitBid = 0;

			for (int j = 0; j < cardSets[i].length; j++)
			{

				int remPreferred2 = remPreferred, remTrump2 = remTrump;
				int unknownCards22 = unknownCards2;

				int unknownCards3 = unknownCards;
				int maxTrumpDiscard2 = maxTrumpDiscard;
				int preferredDiscard2 = preferredDiscard;

				double end1 = 1;
				for (int k = 1; k < cardSets[i][j].length; k += 2)
				{

					if (end1 > 0)
					{
						int card = cardSets[i][j][k];
						int slotsNeeded = cardSets[i][j][k+1];
						if (slotsNeeded + counts[card] > basePoints)
							end1 = 0;
						for (int q = 0; q < meldCards.length; q++)
						{
							if(meldCards[q] == card)
							{
								slotsNeeded--;
							}
						}
						if (slotsNeeded > 0 && end1 > 0)
						{
							double prob;

							int cardsLeft = basePoints - counts[card];
							if ((SuitOf(card) == trumpSuit))
							{
								if (melden)
								{
									prob =	probabilityAtLeast(slotsNeeded, cardsLeft, maxTrumpDiscard2, remTrump2,
											unknownCards3, unknownCards22);
									if (currentPlayer == declarer)
									{
										prob *= 0.5;
										if (!isFourHanded())
											prob = 0;
									}

									maxTrumpDiscard2 = Math.max(0,maxTrumpDiscard2 - slotsNeeded );
									remTrump2 -= slotsNeeded;
								}
								else
									prob = 0;
							}
							else if (rankOf(card) != 5)
							{
								prob = probabilityAtLeast(slotsNeeded, cardsLeft,  0, freeDiscards, unknownCards3 - maxTrumpDiscard2 - preferredDiscard2, unknownCards22);
							}
							else if (melden)
							{
								prob =	probabilityAtLeast(slotsNeeded, cardsLeft, preferredDiscard2, remPreferred2, unknownCards3, unknownCards22);
								if (currentPlayer == declarer)
								{
									prob *= 0.5;
								}
								preferredDiscard2 = Math.max(0,preferredDiscard2 - slotsNeeded );
								remPreferred2 -= slotsNeeded;
							}
							else
								prob = 0;
							unknownCards3 -= slotsNeeded;
							unknownCards22 -= slotsNeeded;
							if (currentPlayer != declarer && trumpSuit != 3 && trumpSuit != 0 && (card == CardIndex(2, 0) || card == CardIndex(1, 3)))
								prob = 0;

							if (currentPlayer == declarer &&
									!isFourHanded() && (trumpSuit == 3 && card == CardIndex(2, 0) || trumpSuit == 0 && card == CardIndex(1, 3)))
							{
								if (melden)
									prob *= 0.3;
								else
									prob = 0;
							}

							end1 = prob * end1;
							// Once the expected value of a partly built meld falls below one
							// point, the remaining cards are skipped.
							if ( cardSets[i][j][0] * end1 < 1 && k + 2 < cardSets[i][j].length)
								end1 = 0;
						}
					}
				}
				suitBid = suitBid * (1 - end1) + end1 * cardSets[i][j][0];
			}
			multiBid += suitBid;
		}

		if (currentPlayer != declarer)
		{
			int count = 0;
			for (int i = 0; i < discard.length; i++)
				if (SuitOf(compare[discard[i]]) == trumpSuit || (! isFourHanded()) && rankOf(compare[discard[i]]) == 5)
					count++;
			// Each trump card, or each rank-5 card outside four-handed play, in a discard passed
			// to another player adds twice the minimum bid to the score.
			multiBid += count * 2 * getMinBid();
		}

		return multiBid;
	}
}
