/*
 * Runs a trick-taking card table for local and networked play on top of BaseGameTable. An integer
 * state steers updateClock and onTimeout through dealing, bidding, passing or kitty exchange,
 * trump choice, melds, trick play and scoring, and parsePacket applies the same steps from network
 * messages. Cards are ints whose value modulo 24 is suit times six plus rank, with basePoints
 * copies of each index in the deck. hands, playedCards, trickHistory, cardCounts, canPlayCard and
 * melds form the shared table picture that the computer players read and completeTurn rewinds.
 * writeState and load must keep one field order.
 */
package app.soldanor;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;
import app.game.ActivityHelper;
import app.game.Screen;
import app.game.TableFragment;
import app.game2.BaseGameTable;
import app.game2.PacketWriter;
import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.ColorSampleAdapter;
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
	/**
	 * Tags placed first in the records passed to addRecord: PHASE_MELD for set-aside cards,
	 * MSG_PLAY for hand updates, BID_LIMIT for a trump choice and PLAY_MSG for a played card; bids
	 * use bidLevel and undos use noCard.
	 */
	public static int PHASE_MELD = 1, MSG_PLAY = 2, BID_LIMIT = 3, PLAY_MSG = 4;
	public static int noCard = -1;

	/**
	 * Per seat and card index, whether that seat may still hold the card. Entries are cleared as
	 * play shows that a seat is void or could not beat a card, and computeLegalPlays starts from
	 * this table.
	 */
	protected boolean canPlayCard[][];
	/**
	 * Card values held by each seat; an entry modulo 24 gives its index, and the arrays shrink and
	 * grow as cards are played, passed or taken back.
	 */
	protected int[][] hands;
	/**
	 * Per seat, 24 counts of cards known to be held. scoreMelds raises them to the copies a scored
	 * meld needs, and readHands or readState fill them from the network, so other code treats them
	 * as known holdings.
	 */
	protected int[][] melds;
	/**
	 * One row per finished trick: entries 0 to 3 are the card each seat played, entry 4 the seat
	 * that won and entry 5 the seat that led; null while no trick is finished.
	 */
	protected int[][] trickHistory;
	/**
	 * Card each seat has put on the current trick, -1 for none; it has four entries even with
	 * three players.
	 */
	protected int[] playedCards;
	/**
	 * Cards set aside, passed or forming the kitty; -1 marks an empty slot, and values of 100 and
	 * up are placeholders for cards this seat may not see.
	 */
	protected int[] pendingCards;
	/**
	 * pendingMeld holds the cards the declarer received and bonusOrder the cards the declarer gave
	 * up, so completeTurn can move them back and computeSuitCounts can credit them to the partner.
	 */
	protected int[] pendingMeld;
	protected int[] bonusOrder;
	/**
	 * roundScores are the running game totals per team; bidFailures counts per team how many
	 * contracts failed, compared against bidCount.
	 */
	int[] roundScores, bidFailures;
	/**
	 * Card points taken per team in the current hand, including the last-trick bonus and any kitty
	 * or concession points.
	 */
	protected int[] trickPoints;
	/**
	 * Each seat's bid in the current auction: -1 after a pass, 0 before a first bid.
	 */
	protected int[] meldPoints;
	/**
	 * Auction log of {seat, bid} rows; completeTrick appends only positive bids.
	 */
	protected int[][] bidHistory;
	/**
	 * Meld score of each seat, set by beginTrick and summed per team by getTeamScore.
	 */
	int bidCards[];
	/**
	 * Number of failed contracts after which a team is out (tableInfo.maxSets); zero turns the
	 * check off.
	 */
	protected int bidCount;
	protected int currentPlayer;
	protected int declarer;			// the player that won the auction
	/**
	 * Trump suit 0 to 3, or -1 while none is chosen; initSeats and buildTables read it.
	 */
	protected int trumpSuit;
	/**
	 * Number of cards passed between partners or lying in the kitty (tableInfo.cardsPassed).
	 */
	protected int handSize;
	protected int trickLeader;
	protected int dealer;
	int bidPointsLocal;
	protected int partnerOf[];
	/**
	 * Meld groups built by buildTables: each row is a score followed by (card index, count) pairs,
	 * and scoreMelds takes at most one row per group.
	 */
	protected int[][][] cardSets;
	protected int[][][] altCardSets;
	/**
	 * Set by completeTurn when a move is taken back; scoreRound then adds to stats.undosUsed.
	 */
	protected boolean bonusPending;
	/**
	 * Lets a trick that is about to be collected wait one extra tick while the slide sound plays;
	 * see updateClock.
	 */
	private boolean preferDefense;
	/**
	 * Read by reportRoundEnd to decide whether the achievement tracker hears about the game.
	 */
	public boolean bidderWon;
	/**
	 * Whether the kitty variant is on (tableInfo.kittyExchange); many branches choose between
	 * kitty exchange and partner passing on it.
	 */
	protected boolean hasExtra;
	protected double scoreWeights[][];
	private int bonusCache[];			// set by setHand, written with the debug save
	/**
	 * Copies of each card index in the deck, 2 or 4. Scores scale with it, so basePoints * 125
	 * serves as all the card points of a hand in hasWinningBid and computeExtraScore.
	 */
	protected int basePoints;
	/**
	 * Deck size: 48 cards with two copies per index, or 80 with four.
	 */
	protected int cardsPerSeat;
	/**
	 * Per seat, how many copies of each card index that seat has played so far.
	 */
	protected int[][] cardCounts;
	/**
	 * Number of scoring teams: 3 with three players, otherwise 2 partnerships.
	 */
	public int seatCount = 2;
	/**
	 * Time bank for the meld phase: startTurnTimer grants min(15, baseBid + bidOverflow) seconds
	 * and keeps the surplus in bidOverflow, and decayOverflow returns unused seconds up to
	 * bidAttempts.
	 */
	public int baseBid = 15;
	public int bidOverflow = 0, bidAttempts = 0;
	/**
	 * True while move records are collected for a possible error report; saveIfDone clears it
	 * after one save.
	 */
	private boolean debugPending = false;
	/**
	 * Records passed to addRecord while debugPending holds; they are written after the dealt deck
	 * in the error save.
	 */
	private ArrayList history = new ArrayList<>();
	public static int MSG_START;
	public static int MSG_TRICK = 3;
	/**
	 * Tag for bid records in completeTrick; zero unless set elsewhere.
	 */
	public static int bidLevel;
	public static int selectedIndex = -1;
	private int[] gameToServerSeat;
	/**
	 * Score a team must reach to win the game, copied from tableInfo.finalScore.
	 */
	protected int cardCount;
	/**
	 * Rule value handed to Cards.meldPoints whenever card point values are looked up.
	 */
	protected int bidAmount;
	/**
	 * Sort weight per suit from initSeats; isBetterCard orders suits by it.
	 */
	protected int[] cardRanks;
	protected int[][][] cardIndexes; // Per meld option, the entries of dealer.meldCounts it adds to
	protected double[][] weights;
	private int[] scratch;
	protected int passCount;
	protected int[] kittyCards;
	// binomial coefficients, one row per n
	protected double[][] binomialCache;
	public boolean ready;

	public SoldanorRound(MainActivity activity)
	{
		super(activity);
	}

	/**
	 * Marks the table view for redraw when one exists.
	 */
	private void refresh()
	{
		TableFragment f = getGameFragment();
		if (f != null)
			f.dirty = true;
	}

	/**
	 * The one cache file that saveIfDone writes, clearStaleSave deletes and sendSaveReport shares.
	 */
	private File getSaveFile()
	{
		return new File(activity.getCacheDir(),"soldanor.sav");
	}

	/**
	 * Rebuilds canPlayCard and cardCounts from trickHistory and the current trick after an undo or
	 * a loaded state. Each card is counted for its seat, and the follow rules are replayed in seat
	 * order from each leader.
	 */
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
		if (trickHistory != null)
			for (int trick = 0; trick < trickHistory.length; trick++)
			{
				for (int i = 0; i < playerCount; i++)
					cardCounts[i][toCardIndex(trickHistory[trick][i])]++;

				// Entry 5 is the leading seat, so winner starts as the led card value and is
				// replaced below each time a later seat beats it.
				int winner = trickHistory[trick][trickHistory[trick][5]];
				for (int i = 1; i < playerCount; i++)
				{
					// Seats are visited in play order after the leader; with four players and
					// leader 3, i = 1, 2, 3 gives seats 0, 1, 2.
					int seat = (i + trickHistory[trick][5]) % playerCount;
					int card = trickHistory[trick][seat];

					// Not following the led suit shows a void in it; not trumping as well shows
					// there are no trumps either.
					if (suitOf(card) != suitOf(trickHistory[trick][trickHistory[trick][5]]))
					{
						for (int j = 0; j <= 5; j++)
							canPlayCard[seat][(suitOf(trickHistory[trick][trickHistory[trick][5]]) * 6) + j] = false;
						if (suitOf(card) != trumpSuit)
							for (int j = 0; j <= 5; j++)
								canPlayCard[seat][(trumpSuit * 6) + j] = false;
					}
					// Following the winning card's suit without beating it shows the seat holds no
					// higher rank there, but only when beating is compulsory: the playHigherCards
					// rule or a trump lead.
					if (suitOf(card) == suitOf(winner) && !(isHigherCard(card, winner)))
						if (tableInfo.playHigherCards || suitOf(trickHistory[trick][trickHistory[trick][5]]) == trumpSuit)
							for (int j = rankOf(winner) + 1; j <= 5; j++)
								canPlayCard[seat][(suitOf(card) * 6) + j] = false;

					if (isHigherCard(card, winner))
						winner = card;
				}
			}
		// Same inference for the unfinished current trick; seats with a negative entry have not
		// played and are skipped.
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
			if (suitOf(card) != suitOf(playedCards[trickLeader]))
			{
				for (int j = 0; j <= 5; j++)
					canPlayCard[seat][(suitOf(playedCards[trickLeader]) * 6) + j] = false;
				if (suitOf(card) != trumpSuit)
					for (int j = 0; j <= 5; j++)
						canPlayCard[seat][(trumpSuit * 6) + j] = false;
			}
			if (suitOf(card) == suitOf(winner) && !(isHigherCard(card, winner)))
				if (tableInfo.playHigherCards || suitOf(playedCards[trickLeader]) == trumpSuit)
					for (int j = rankOf(winner) + 1; j <= 5; j++)
						canPlayCard[seat][(suitOf(card) * 6) + j] = false;

			if (isHigherCard(card, winner))
				winner = card;
		}
	}

	/**
	 * Suit 0 to 3 of a card value; for 31, 31 % 24 = 7 and 7 / 6 = 1.
	 */
	public static int suitOf(int i)
	{
		return i % 24 / 6;
	}

	/**
	 * True when the team took every card point of the hand (basePoints * 250 / 2, so 250 with two
	 * copies) and either a trick was played or the team is the declarer's. A team given the full
	 * points by awardBonus before any trick therefore does not count unless it is the declarer's.
	 */
	private boolean hasWinningBid(int seat)
	{
		return
			trickPoints[seat] == basePoints * 250 / 2 && (trickHistory != null && trickHistory.length > 0 || getTeamOf(declarer) == seat);
	}

	/**
	 * Card index from rank and suit, rank + suit * 6; rank 5 of suit 2 is 17.
	 */
	protected static int cardIndex(int a, int b) // rank, suit
	{
		return a + b * 6;
	}

	/**
	 * Decides whether this game records moves for an error report and, if so, deletes any earlier
	 * save so saveIfDone starts clean.
	 */
	private void clearStaleSave()
	{
		try {
			// A stale save is only deleted when debug reporting applies: the game has not started
			// and the remote version is not newer than this build.
			debugPending =
				!started && activity.getRemoteConfig().getLong("sendDebugInfoVersion") <= activity.settingsStore.getVersionCode();

			if (! debugPending)
				return;
			File file = getSaveFile();
			if (file.exists())
				file.delete();
		}
		catch (Exception e)
		{}

		// Reached only when recording applies or the check threw, since the return above leaves
		// the record list untouched.
		history = new ArrayList<>();
	}

	/**
	 * Rank 0 to 5 of a card value or index.
	 */
	public static int rankOf(int i)
	{
		return i % 6;
	}

	/**
	 * Bonus by count and kind. Kind 1 gives 5 from two and 10 from four; kind 2 gives 2, 3, 4, 10
	 * and 11 for counts 1 to 5 and 0 otherwise; any other kind gives 10 from three. So (3, 1)
	 * gives 5 and (3, 0) gives 10.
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

	/**
	 * Whether seat i comes before seat j in turn order starting at seat. With four players from
	 * seat 2, seat 3 is step 1 and seat 1 is step 3, so isBefore(3, 1, 2) is true.
	 */
	private boolean isBefore(int i, int j, int seat)
	{
		return (((i - seat) + playerCount) % playerCount < ((j - seat + playerCount) % playerCount));
	}

	/**
	 * Whether completeTurn can take the game back into the auction. It needs an auction log and
	 * rejects seat 0 holding the contract as dealer at exactly the initial bid. While the current
	 * bidder is not past seat 0 in order from the seat after the dealer, seat 0 must have passed
	 * or have a logged bid other than that opening.
	 */
	private boolean hasLegalMelds()
	{
		if (bidHistory == null)
			return false;
		if (dealer == 0 && declarer == 0 && meldPoints[declarer] == tableInfo.initialBid)
			return false;
		if (state == 6 && !isBefore(0, currentPlayer, (dealer + 1) % playerCount))
		{
			if (meldPoints[0] == -1)
				return true;
			// look for an entry of seat 0 that is not an opening minimum bid
			for (int i = 0; i < bidHistory.length; i++)
				if (bidHistory[i][0] == 0 && !(dealer == 0 && bidHistory[i][1] == tableInfo.initialBid))
					return true;
			return false;
		}
		return true;
	}

	/**
	 * Handles a bid packet: the bid is taken only in state 6 from the seat whose turn it is, and
	 * completeTrick then advances the auction. Anything else goes to checkPlayAllowed to
	 * resynchronise.
	 */
	private boolean readPlayerAction(DataInputStream b) throws IOException
	{
		byte seat = b.readByte();
		if (state == 6 && currentPlayer == seat)
		{
			meldPoints[currentPlayer] = b.readShort();
			// Seat 0 receiving its own bid back closes the bid popup before sendResign.
			if (seat == 0 && !isSpectator())
			{
				activity.showScreen(Screen.REMOVE_POPUP);
				sendResign();
			}
			completeTrick();
			return true;
		}

		return checkPlayAllowed();
	}

	/**
	 * Used by canPass. Outside states 4 and 6 it holds in a four-player game without kitty where
	 * seat 2 is declarer and has received cards, or where seat 0 is declarer and has given cards
	 * up.
	 */
	private boolean canBid()
	{
		return state != 6 && state != 4 &&
				(!hasExtra && playerCount == 4 && declarer == 2 && pendingMeld != null
				|| declarer == 0 && bonusOrder != null);
	}

	public static int cardIndexOf(int a, int b) // rank, suit
	{
		return cardIndex(a, b);
	}

	/**
	 * Handles a set-aside or kitty packet in states 4 and 5 and decides how much of it this seat
	 * may see. Accepted packets move the hand on to state 5, 8 or 10; rejected ones resynchronise
	 * through checkPlayAllowed.
	 */
	private boolean readDiscard(DataInputStream b) throws IOException
	{
		byte seat = b.readByte();
		if ((hasExtra || state == 4 && (currentPlayer == seat)) &&
				(! hasExtra || state == 5 || state == 4))
		{
			// In kitty mode, kitty cards that are already real values (0 to 99) are not replaced.
			if (hasExtra && state == 5 && pendingCards[0] >= 0 && pendingCards[0] < 100)
			{
				return false;
			}
			// Taken when this seat is a spectator or the acting seat is another seat (with partner
			// passing, one outside team 0).
			if ((!hasExtra || tableInfo.showKittyCards || pendingMeld != null) &&
					(isSpectator() || currentPlayer != 0 && (hasExtra || getTeamOf(currentPlayer) != 0)))
			{
				// the passed cards are not shown to this seat, keep placeholders
				if (pendingCards == null)
					pendingCards = new int[handSize];
				for (int i = 0; i < pendingCards.length; i++)
					pendingCards[i] = i + 100;
				// Kitty mode goes straight on to trump choice in state 10.
				if (hasExtra)
				{
					state = 10;
					return true;
				}
				state = 8;
				return true;
			}

			int cards[] = ActivityHelper.readByteArray(b);
			// In kitty mode, before the declarer has received anything, the packet carries the
			// kitty itself, which is shown in state 5.
			if (hasExtra && pendingMeld == null)
			{
				pendingCards = cards;
				state = 5;
				TableFragment f = getGameFragment();
				if (f != null)
					f.dirty = true;
				return true;
			}
			if (seat == 0) // I discard for partner.  Verify the discard
			{
				// Any cards seat 0 set aside locally go back into its hand first, so the list that
				// came back is checked against the full hand.
				for (int i = 0; i < pendingCards.length; i++)
				{
					if (pendingCards[i] >= 0)
					{
						hands[0] = ActivityHelper.resizeIntArray(hands[0], pendingCards[i]);
						pendingCards[i] = -1;
					}
				}

				sortWonCards();
				boolean ok = true;

				// ok drops if any listed card is missing from the hand.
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

				// On success the listed cards leave the hand, become pendingCards and state 8
				// passes them on; on failure the local view is resynchronised.
				if (ok)
				{
					for (int i = 0; i < cards.length; i++)
					{
						for (int j = 0; j < hands[seat].length; j++)
						{
							int newset[];

							if (cards[i] != hands[seat][j])
								continue;
							newset = ActivityHelper.removeIntAt(hands[seat], j);
							hands[seat] = newset;
						}
					}
					pendingCards =cards;
					state = 8;
					sendResign();
					return true;
				}
				else
					return checkPlayAllowed();
			}
			// Another seat's set-aside cards are stored as received.
			pendingCards =cards;
			state = 8;
			return true;
		}
		return checkPlayAllowed();
	}

	/**
	 * Fills melds for every seat in seat order, one byte array each; updateClock waits in state 16
	 * until no entry is null before calling beginTrick.
	 */
	private boolean readHands(DataInputStream b) throws IOException
	{
		int cards[];
		for (int i = 0; i < playerCount; i++)
		{
			cards = ActivityHelper.readByteArray(b);

			melds[i] =  cards;

		}
		return true;
	}

	/**
	 * Consistency check behind the error report. It counts copies of each card index across
	 * finished tricks, hands and the current trick, and when any count exceeds basePoints it
	 * writes one save file and offers the report dialog.
	 */
	private void saveIfDone()
	{
		if (! debugPending)
			return;

		int cards[] = new int[24];

		if (trickHistory != null)
			for (int[] row : trickHistory)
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
			if (cards[j] > this.basePoints)
			{
				squareup = true;
				break;
			}
		}
		if (!squareup)
			return;
		// Cleared before writing, so at most one save is made per recording.
		debugPending = false;
		try
		{
			File file = getSaveFile();
			if (file.exists())
				file.delete();
			OutputStream f = new BufferedOutputStream(new FileOutputStream(file));

			DataOutputStream b = new DataOutputStream(f);
			// The save holds the table state, the settings, GameSettingsStore.startingLevel as one
			// byte, the dealt deck from setHand and the move records, in that order;
			// sendSaveReport shares the file.
			writeState(b);
			GameSettingsStore.settings.writeTo(b);

			b.write(GameSettingsStore.startingLevel);
			ActivityHelper.writeInts(b, bonusCache);
			b.writeInt(history.size());
			for (Object row : history)
			{
				ActivityHelper.writeInts(b, (int[])row);
			}
			b.close();
			f.flush();
			f.close();
		}
		catch (Exception ex)
		{}

		// The dialog opens even when writing failed, since exceptions above are swallowed.
		activity.navigator.showDialog(new ErrorReportDialog());
	}

	/**
	 * Handles a trump packet: only in state 10 and only for suits 0 to 3. setTrump gets false so
	 * the choice is not sent back out.
	 */
	private boolean readTrumpChoice(DataInputStream b) throws IOException
	{
		if (state != 10)
			return checkPlayAllowed();
		byte suit = b.readByte();
		if (suit < 0 || suit > 3)
			return checkPlayAllowed();
		setTrump(suit, false);
		return true;
	}

	/**
	 * Sends the trump as a type-13 packet, the layout readTrumpChoice reads after the type byte.
	 */
	private void sendTrumpSuit()
	{
		PacketWriter packet = new PacketWriter();
		packet.writeByte(13);
		packet.writeByte(trumpSuit);
		activity.gameController.sendGameUpdate(packet);
	}

	/**
	 * Keeps a copy of the dealt deck for the error save and starts a fresh record list for the new
	 * deal.
	 */
	private void setHand(int cards[] )
	{
		bonusCache = Arrays.copyOf(cards, cards.length);
		history = new ArrayList<>();
	}

	/**
	 * The local clock runs only when canPlay() allows play and seat 0 has to act in state 1, 4, 5,
	 * 6, 10 or 18.
	 */
	@Override
	public boolean isTimerActive()
	{
		if (!canPlay())
			return false;
		return currentPlayer == 0 && (state == 1 || state == 10 || state == 18
					|| state == 4 || state == 5 || state == 6);
	}

	// Estimates the meld points the current hand can expect with the given suit as trump.
	protected int expectedPoints(int suit)
	{
		int order[] = null;
		// order lists the cards that count as reachable: the trump ranks from 5 down to 1, the
		// rank-5 card of every other suit, and the two soldanor-related cards when they are
		// allowed.
		for (int j = 5; j >= 1; j--)
			order = ActivityHelper.resizeIntArray(order, cardIndex(j, suit));

		for (int j = 0; j < 4; j++)
			if (j != suit)
				order = ActivityHelper.resizeIntArray(order, cardIndex(5, j));

		if (suit == 3 || hasExtra)
			order = ActivityHelper.resizeIntArray(order, cardIndex(2, 0));
		if (suit == 0 || hasExtra)
			order = ActivityHelper.resizeIntArray(order, cardIndex(1, 3));

		// counts is the current seat's hand. Each group of cardSets adds the blended value of its
		// rows, so the result estimates meld points once the cards still to come in a pass or
		// kitty arrive.
		int counts[] = countSuits(currentPlayer);
		double sum = 0;

		for (int i = 0; i < cardSets.length; i++)
		{
			double chance = 0;
			for (int j = 0; j < cardSets[i].length; j++)
			{
				double optionChance = 1;
				int deepest = 0, cardsNeeded = 0;
				// q walks the (card index, count) pairs of the row; only copies the hand is short
				// of need a chance.
				for (int q = 1; q < cardSets[i][j].length; q += 2)
				{
					int c = cardSets[i][j][q];
					int cardsNeeded2 = cardSets[i][j][q+1];	// number of cards needed
					int need = cardsNeeded2 - counts[c];
					if (need > 0)
					{
						int unseen = basePoints - counts[c];
						double prob;
						// Per-copy chance of arriving: with a kitty, the pass size left over
						// divided by the cards not in this hand; otherwise a fixed one third.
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
						// Cards missing from order cannot arrive, so they zero the row; deepest
						// records the farthest order position the row relies on.
						for (k = 0; k < order.length && order[k] != c; k++) {}
						if (k >= order.length)
							prob2 = 0;
						else if (k > deepest)
							deepest = k;

						cardsNeeded += need;
						optionChance *= prob2;
					}
				}

				// Without a kitty, the row also needs the passed cards to be enough: the chance
				// that at most handSize - cardsNeeded of the other reachable copies up to deepest
				// arrive, at one third each.
				if (!hasExtra && cardsNeeded > 0 && optionChance > 0)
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

					optionChance *= prob2;
				}
				// Later rows of a group override earlier ones by their chance: a 40 row at 0.5
				// gives 20, then an 80 row at 0.25 gives 20·0.75 + 20 = 35.
				chance = chance * (1 - optionChance) + optionChance * cardSets[i][j][0];
			}
			sum += chance;
		}
		return (int) sum;
	}

	/**
	 * Fixes the trump suit, rebuilds sort order and meld tables, and moves on. With partner
	 * passing, nextPlayer(declarer) sets cards aside in state 4; otherwise play starts, or an
	 * online table waits in state 16 for every seat's melds.
	 */
	protected synchronized void setTrump(int suit, boolean sendEvent)
	{
		trumpSuit = suit;
		if (started && sendEvent)
			sendTrumpSuit();

		// initSeats runs after trumpSuit is set so that sortWonCards puts trumps last.
		initSeats();
		sortWonCards();

		buildTables(trumpSuit);
		addRecord(new int[] {BID_LIMIT, currentPlayer, trumpSuit});

		if (handSize > 0 && !hasExtra)
		{
			currentPlayer = nextPlayer(declarer);
			pendingCards = new int[handSize];

			for (int i = 0; i < pendingCards.length; i++)
				pendingCards[i] = -1;

			state = 4;
			// 300 ticks pass before a computer seat in state 4 sets its cards aside.
			roundCount = 300;
			startTurnTimer();
			return;
		}
		// Offline, or once seat 1's melds are known, play starts at once.
		if (!started || melds[1] != null)
			beginTrick();
		else
		{
			if (declarer != 0)
				roundCount = 800;
			state = 16;
		}
	}

	/**
	 * Scores one candidate set of cards to pass. discard holds positions in compare, the hand, and
	 * counts already has those cards removed. The result estimates meld value from the exchange;
	 * arrangeHand adds it to the meld change.
	 */
	protected double scoreCandidate(int counts[], int compare[], int discard[])
	{
		// Trumps and non-trump rank-5 cards are counted with the candidate cards added back.
		int trumpCount = 0;
		for (int i = 0; i <= 5; i++)
			trumpCount += counts[cardIndex(i, trumpSuit)];
		int preferredCount = 0;
		for (int i = 0; i < 4; i++)
			if (i != trumpSuit)
				preferredCount += counts[cardIndex(5, i)];
		for (int i = 0; i < discard.length; i++)
		{
			if (suitOf(compare[discard[i]]) == trumpSuit)
				trumpCount++;
			else if (rankOf(compare[discard[i]]) == 5)
				preferredCount++;
		}
		// How many trumps the partner might still pass: at most 5 (80-card deck) or 4, and no more
		// than the suit's remaining cards. With 48 cards there are 12 per suit, so holding 5
		// trumps leaves min(4, 7) = 4.
		int maxTrumpDiscard = Math.min(isFourHanded() ? 5 : 4, cardsPerSeat / 4 - trumpCount);

		int preferredDiscard = Math.min( 0 , (basePoints * 3 - preferredCount) / 2);
		boolean melden;
		// For a declarer who has received cards, melds are only hoped for when every received card
		// is meldable, and no further passed cards are expected.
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

		// In the bonus-option partnership game, a first bid by the partner of exactly initialBid +
		// 10 makes one rank-5 card of each suit expected.
		if (hasMelds() && bidHistory.length > 0 && bidHistory[0][0] == nextPlayer(currentPlayer)
				&& bidHistory[0][1] == tableInfo.initialBid + 10)
			meldCards = ActivityHelper.concatInts(meldCards, new int[] {cardIndex(5, 0), cardIndex(5, 1), cardIndex(5, 2), cardIndex(5, 3)});

		// Under the marriage rule a non-declarer expects the trump rank-3 and rank-2 cards.
		if (currentPlayer != declarer && tableInfo.mustHaveMarriage)
			meldCards = ActivityHelper.concatInts(meldCards, new int[] {cardIndex( 3, trumpSuit), cardIndex(2, trumpSuit)});

		// Expected cards that the declarer has already received are dropped.
		if (currentPlayer == declarer && pendingMeld != null)
			for (int j = 0; j < pendingMeld.length; j++)
				for (int i = 0; i < meldCards.length; i++)
					if (toCardIndex(pendingMeld[j]) == meldCards[i])
					{
						meldCards = ActivityHelper.removeIntAt(meldCards, i);
					}

		// Each expected trump uses up a possible trump pass, and each expected rank-5 card a
		// preferred one.
		for (int i = 0; i < meldCards.length; i++)
			if (suitOf(meldCards[i]) == trumpSuit)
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

		// Two pools of unknown cards, from half the deck and from the whole deck, each less the
		// hand and the expected cards. freeDiscards is what the larger pool leaves after the
		// reserved trump and preferred passes.
		int unknownCards = (cardsPerSeat / 2) - hands[currentPlayer % playerCount].length - meldCards.length;
		int unknownCards2 = cardsPerSeat - hands[currentPlayer].length - meldCards.length;
		int freeDiscards = unknownCards2 - preferredDiscard - maxTrumpDiscard;

		// Candidate cards join meldCards, so a row needing them counts them as present below.
		for (int i = 0; i < discard.length; i++)
		{
			meldCards = ActivityHelper.resizeIntArray(meldCards, toCardIndex(compare[discard[i]]));
		}
		double multiBid = 0;

		for (int i = 0; i < cardSets.length; i++)
		{
			double suitBid = 0;

			for (int j = 0; j < cardSets[i].length; j++)
			{

				// Each row starts from the same pool sizes, so a row's needs shrink only its own
				// copies.
				int remPreferred2 = remPreferred, remTrump2 = remTrump;
				int unknownCards22 = unknownCards2;

				int unknownCards3 = unknownCards;
				int maxTrumpDiscard2 = maxTrumpDiscard;
				int preferredDiscard2 = preferredDiscard;

				double optionChance = 1;
				for (int k = 1; k < cardSets[i][j].length; k += 2)
				{

					if (optionChance > 0)
					{
						int card = cardSets[i][j][k];
						int slotsNeeded = cardSets[i][j][k+1];
						// A row needing more copies than the deck holds is impossible.
						if (slotsNeeded + counts[card] > basePoints)
							optionChance = 0;
						for (int q = 0; q < meldCards.length; q++)
						{
							if(meldCards[q] == card)
							{
								slotsNeeded--;
							}
						}
						if (slotsNeeded > 0 && optionChance > 0)
						{
							double prob;

							// The chance per needed card depends on its kind: trumps and rank-5
							// cards only while melden holds, with the declarer's chance halved;
							// other cards come from the free pool.
							int cardsLeft = basePoints - counts[card];
							if ((suitOf(card) == trumpSuit))
							{
								if (melden)
								{
									prob =	probabilityAtLeast(slotsNeeded, cardsLeft, maxTrumpDiscard2, remTrump2,
											unknownCards3, unknownCards22);
									if (currentPlayer == declarer)
									{
										prob *= 0.5;
										// A declarer outside the 80-card deck gets no chance for
										// trumps.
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
							// The two fixed cards cardIndex(2, 0) and cardIndex(1, 3) are not
							// counted for a non-declarer unless trump is suit 3 or 0.
							if (currentPlayer != declarer && trumpSuit != 3 && trumpSuit != 0 && (card == cardIndex(2, 0) || card == cardIndex(1, 3)))
								prob = 0;

							// A declarer outside the 80-card deck gets 0.3 of the chance for the
							// fixed card matching trump, or nothing when melden is false.
							if (currentPlayer == declarer &&
									!isFourHanded() && (trumpSuit == 3 && card == cardIndex(2, 0) || trumpSuit == 0 && card == cardIndex(1, 3)))
							{
								if (melden)
									prob *= 0.3;
								else
									prob = 0;
							}

							optionChance = prob * optionChance;
							// Rows whose expected value falls below 1 point are dropped early
							// while pairs remain.
							if ( cardSets[i][j][0] * optionChance < 1 && k + 2 < cardSets[i][j].length)
								optionChance = 0;
						}
					}
				}
				suitBid = suitBid * (1 - optionChance) + optionChance * cardSets[i][j][0];
			}
			multiBid += suitBid;
		}

		// A non-declarer's candidate gains 2 * getMinBid per passed trump, or per rank-5 card
		// outside the 80-card deck; two trumps at a minimum bid of 20 add 80.
		if (currentPlayer != declarer)
		{
			int count = 0;
			for (int i = 0; i < discard.length; i++)
				if (suitOf(compare[discard[i]]) == trumpSuit || (! isFourHanded()) && rankOf(compare[discard[i]]) == 5)
					count++;
			multiBid += count * 2 * getMinBid();
		}

		return multiBid;
	}

    /**
     * Shares the error save through the system chooser, with app name, version and device model in
     * the text; any exception ends the attempt silently.
     */
    public void sendSaveReport( )
    {
        try
        {
            Uri fileURI;
            File imagePath = getSaveFile();
            // The authority must match a FileProvider declared for this package, or getUriForFile
            // throws and nothing is sent.
            fileURI = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", imagePath);

            String report = "";

            try
            {
                String appName = activity.getString(R.string.app_name);
                PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                String version = pinfo.versionName;

                report =    "\n"
                        + "\n"
                        + "\n"
                        + "\n"
                        + "Wrong game position" + "\n"
                        + "Sent from " + appName
                        + " v." + version + " running on " + Build.MODEL + " (" + Build.FINGERPRINT + ")"
                ;
            }
            catch (Exception ignored) { }

            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_TITLE, activity.getString(R.string.app_name));
            i.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@mail.example"});
            i.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
            i.putExtra(Intent.EXTRA_TEXT, report);

            i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_INCLUDE_STOPPED_PACKAGES );

            i.putExtra(Intent.EXTRA_STREAM, fileURI);
            i.setType("image/jpeg");
            // Lets the receiving app read the content URI.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(i, "Send e-mail"));
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Trick estimate for the current seat's hand with suit as trump.
     */
    protected int scoreMove( int suit )
    {
        return scoreHand( countSuits( currentPlayer ), suit, false );
    }

    /**
     * Whether a clock runs: the local seat's own turns in the states of isTimerActive, else states
     * 7, 12, 13, 19 and 5, with state 5 left out unless a kitty is shown.
     */
    @Override
    public boolean isCountingDown( )
    {
        if( !canPlay( ))
            return false;

        if( currentPlayer == 0 && (state == 1 || state == 10 || state == 18  || state == 4 || state == 5 || state == 6) )
            return true;

        if( state == 5 && (!hasExtra || !tableInfo.showKittyCards) )
            return false;

        return state == 7 || state == 19 || state == 5 || state == 12 || state == 13;
    }

    /**
     * Estimates what a hand earns in tricks with trump as trump. result counts expected winning
     * tricks and points their card points, worked out differently for the 80-card deck, four
     * players with two copies, and three players, then extended by the side suits.
     */
    protected int scoreHand( int []SuitsCounts, int trump, boolean adjustment )
    {
        int result, points, trumpCount = 0, resultTricks = 0;

        for(int s = 0; s <= 5; s++)
            trumpCount += SuitsCounts[cardIndex(s, trump)];

        for(int s = isFourHanded() ? 3 : 0; s <= 5; s++)
            resultTricks += SuitsCounts[cardIndex(s, trump)];

        if( isFourHanded() )
        {
            // Winning trumps are the rank-5 copies plus rank-4 copies beyond the outstanding
            // rank-5 ones. One rank-5 and four rank-4 of four copies each give 1 + (4 - 3) = 2,
            // and each trump past five adds one more.
            int trumpWinners = SuitsCounts[cardIndex(5, trump)] + Math.max(0, SuitsCounts[cardIndex(4, trump)] - (basePoints-SuitsCounts[cardIndex(5, trump)]));
            resultTricks = Math.max(0, trumpCount - 5) + trumpWinners;
            result = resultTricks;
            points = 0;
        }
        else if( playerCount == 4 )
        {
            // Trumps minus the missing rank-5 copies, minus missing rank-4 copies when the suit is
            // short; a held rank-5 card guarantees at least that many, and the rest count as
            // points.
            result = resultTricks - (2-SuitsCounts[cardIndex(5, trump)]) - Math.max(0, Math.min(2-SuitsCounts[cardIndex(4, trump)], (cardsPerSeat/4-resultTricks)/2 - 2));

            if( SuitsCounts[cardIndex(5, trump)] > 0 )
                result = Math.max(result, SuitsCounts[cardIndex(5, trump)]);

            points = Math.max(0, resultTricks-result);
        }
        else
        {
            // Calculate number of cards that will take the lead

            int potentialDefeats = Math.max(0, trumpCount - (basePoints-SuitsCounts[cardIndex(5, trump)]) - (basePoints-SuitsCounts[cardIndex(4, trump)]));
            // Trumps beyond the opponents' rank-5 and rank-4 copies count as winners, 5 each plus
            // the card points of the highest trumps they stand for.
            points = 5*potentialDefeats;

            for(int s = 5; s >= 0; s--)
            {
                points += Math.min(SuitsCounts[cardIndex(s, trump)], Math.max(0, potentialDefeats))*cardPoints(cardIndexOf(s, trump));
                potentialDefeats -= SuitsCounts[cardIndex(s, trump)];
            }

            result = 0;
        }

        for( int s = 0; s < 4; s++ )
        {
            if( s != trump )
            {
                if( playerCount == 4 )
                {
                    if( !isFourHanded() )
                    {
                        // Four players with two copies: side rank-5 cards win. Holding both copies
                        // with enough trumps adds the rank-4 cards, and the whole suit once trumps
                        // reach cardsPerSeat/4/playerCount*5/3 (5 with 48 cards).
                        result += SuitsCounts[cardIndex(5, s)];

                        if( SuitsCounts[cardIndex(5, s)] >= basePoints )
                        {
                            if( resultTricks >= 4 )
                                result += SuitsCounts[cardIndex(4, s)];

                            if( SuitsCounts[cardIndex(4, s)] > 0 && resultTricks >= cardsPerSeat/4/playerCount*5/3 )
                                for( int c = 0; c < 4; c++ )
                                    result += SuitsCounts[cardIndex(c, s)];
                        }
                        else
                        {
                            if( SuitsCounts[cardIndex(5, s)] == 1 && SuitsCounts[cardIndex(4, s)] == basePoints && resultTricks >= 4 )
                                result += SuitsCounts[cardIndex(4, s)] + SuitsCounts[cardIndex(3, s)] - 1;

                            // With adjustment, unbacked rank-4 and rank-3 cards lower the points.
                            if( adjustment )
                                points -= SuitsCounts[cardIndex(4, s)] + SuitsCounts[cardIndex(3, s)];
                        }
                    }
                    else
                        result += SuitsCounts[cardIndex(5, s)];
                }
                else
                {
                    int cards = 0;

                    for( int c = 0; c <= 5; c ++ )
                        cards += SuitsCounts[cardIndex(c, s)];

                    // Three players: side winners are cards beyond the outstanding rank-5 and
                    // rank-4 copies, limited by the trumps left after drawing the opponents'
                    // trumps, and never fewer than the rank-5 cards held.
                    int suitWinners = cards - ((basePoints - SuitsCounts[cardIndex(5, s)]) + (basePoints - SuitsCounts[cardIndex(4, s)]));

                    int potentialDefeats = cardsPerSeat/4 - trumpCount;

                    suitWinners = Math.max(Math.min( suitWinners, trumpCount - (potentialDefeats + playerCount-2)/(playerCount-1) ), SuitsCounts[cardIndex(5, s)]);

                    if( SuitsCounts[cardIndex(5, s)] >= basePoints )
                        suitWinners = Math.max(suitWinners, SuitsCounts[cardIndex(5, s)] + SuitsCounts[cardIndex(4, s)]);

                    for(int c = 5; c>=0; c--)
                    {
                        if( !isFourHanded() )
                            points += Math.min(SuitsCounts[cardIndex(c, s)], Math.max(0, suitWinners))*(cardPoints(cardIndexOf(c, s))+5)*(Math.max(c-3, 0)+2)/4;
                        else
                            result += Math.min(SuitsCounts[cardIndex(c, s)], Math.max(0, suitWinners));

                        suitWinners -= SuitsCounts[cardIndex(c, s)];
                    }
                }
            }
        }

        // Expecting every trick without a kitty means taking all points; with 48 cards and four
        // players, 12 tricks return 250.
        if( result == (cardsPerSeat/playerCount) && !hasExtra )
            return basePoints*125;

        // Tricks are valued at the minimum bid each, plus the points.
        return points + result*getMinBid();
    }

    /**
     * Starts a hand. Offline it rotates the dealer, shuffles and deals; online it only resets the
     * per-hand arrays, since hands arrive by packet. Bidding then opens in state 6, with
     * completeTrick moving on from the dealer.
     */
    protected void startRound()
    {
        int maxScore = 0;

        for( int s = 0; s < seatCount; s++ )
            maxScore = Math.max(maxScore, roundScores[s]);

        // Keeps the target at tableInfo.finalScore while no team has reached it.
        if( maxScore < tableInfo.finalScore )
            cardCount = tableInfo.finalScore;

        handSize = tableInfo.cardsPassed;
        bidAmount = tableInfo.cardsPoints;
        hasExtra = tableInfo.kittyExchange;

        hands = new int[playerCount][];

        if( !started )
        {
            dealer = (dealer + 1) % playerCount;

            int preDeck[] = new int[cardsPerSeat];
            // With four copies the deck values skip every multiple of six, so rank 0 is absent: i
            // + i/5 + 1 maps 0..4 to 1..5 and 5..9 to 7..11.
            for(int i = 0; i < cardsPerSeat; i++)
                if( !isFourHanded() )
                    preDeck[i] = i;
                else
                    preDeck[i] = i + i/5 + 1;

            // Fisher–Yates shuffle: each position from the end swaps with a random index below it.
            for(int i = preDeck.length; i > 0; i--)
            {
                int top = randomBelow(i);

                int swap = preDeck[i - 1];
                preDeck[i - 1] = preDeck[top];
                preDeck[top] = swap;
            }

            setHand( preDeck );

            // Kitty cards are kept out of the deal; 48 cards, a kitty of 3 and three players give
            // 15 each.
            int playerHandSize = (preDeck.length-(hasExtra ? handSize : 0))/playerCount;

            // cards are dealt one to each player in turn
            for( int p = 0; p < playerCount; p++ )
            {
                hands[p] = new int[playerHandSize];

                for( int c = 0; c < hands[p].length; c++ )
                    hands[p][c] = preDeck[playerCount*c + p];
            }

            if( hasExtra  )
            {
                pendingCards = new int[handSize];

                // The kitty is the last handSize cards of the shuffled deck.
                System.arraycopy(preDeck, preDeck.length - handSize, pendingCards, 0, handSize);
            }
        }
        else if( hasExtra )
        {
            pendingCards = new int[ handSize ];

            for( int i = 0; i < pendingCards.length; i ++ )
                pendingCards[i] = i + 100;
        }

        cardCounts = new int[playerCount][];
        melds = new int[playerCount][];
        canPlayCard = new boolean[playerCount][];

        for( int i = 0; i < playerCount; i ++ )
        {
            // Melds are allocated offline only; online they come from packets, and state 16 waits
            // for them.
            if( !started )
                melds[i] = new int[ 6*4 ];

            cardCounts[i] = new int[ 6*4 ];
            canPlayCard[i] = new boolean[ 6*4 ];

            for( int c = 0; c < 24; c++ )
            {
                canPlayCard[i][c] = isCardPossible( c );
            }
        }

        trumpSuit = -1;

        initSeats();
        sortWonCards();

        // Four slots regardless of player count, since other code indexes by seat up to 3.
        playedCards = new int[]{-1, -1, -1, -1};
        trickPoints = new int[seatCount];
        meldPoints = new int[playerCount];
        bidCards = new int[playerCount];
        bidHistory = new int[0][];
        currentPlayer = dealer;

        // Under stick-the-dealer outside the 80-card deck, the dealer starts with the initial bid,
        // which completeTrick logs before moving on.
        if( !isFourHanded() && tableInfo.stickTheDealer )
            meldPoints[dealer] = tableInfo.initialBid;

        state = 6;
        trickHistory = null;
        if( !tableInfo.kittyExchange )
            pendingCards = null;
        pendingMeld = null;
        bonusOrder = null;
        bonusPending = false;

        if( !isSpectator() )
            stats.handsPlayed ++;

        // Called with the dealer as currentPlayer, so the dealer's preset bid is logged and the
        // turn passes to the next seat.
        completeTrick();
        // Runs after the deal so any error save reflects the new hand.
        clearStaleSave();

        if( !started )
            flagGameReset();

        GameTableFragment area = getGameFragment();

        if( area != null )
            area.trickIndex = -1;

        refresh();
    }

    /**
     * True for the deck with four copies of each index (80 cards, rank 0 absent).
     */
    public boolean isFourHanded()
    {
        return basePoints == 4;
    }

    /**
     * Returns the hand position of the legal card with the best heuristic score, or -1 when none
     * is legal. The flag tells whether the trick is expected to go to this side, and
     * suitIsKnownVoid is the possible-cards table from computeLegalPlays.
     */
    protected int chooseCard(boolean AIdecidingForBidder, boolean [][]suitIsKnownVoid)
    {
        int []SuitsCounts = countSuits( currentPlayer );

        double maxScore = 0;
        int winnerIdx = -1;

        for( int i = 0; i < hands[currentPlayer].length; i ++ )
        {
            if( isCardSafe( i ))
            {
                int s = hands[currentPlayer][i];
                int suit = suitOf( s );
                int suitIndexPrev = 0;

                // opponents that may still follow this suit
                for( int p = 0; p < playerCount; p++ )
                    if( p != currentPlayer && canFollowSuit( p, suit, suitIsKnownVoid ))
                        suitIndexPrev ++;

                int r = rankOf( s );
                int howManyCards = 0;
                int HigherCardsLeft = 0;

                // HigherCardsLeft counts the suit's unplayed copies and howManyCards this hand's
                // share of them.
                for( int j = 0; j <= 5; j ++)
                {
                    if( isAllowedCount(j))
                    {
                        HigherCardsLeft += basePoints;

                        for( int i2 = 0; i2 < playerCount; i2 ++ )
                            HigherCardsLeft -= cardCounts[i2][cardIndex(j, suit)];

                        howManyCards += SuitsCounts[cardIndex(j, suit)];
                    }
                }

                int bigWinPossibility = 0;
                double winPercentage = 0;
                double averageLostPoints = 0;

                // pass 0 scores the hand as it is, pass 1 the hand without this card
                for( int j = 0; j <= 1; j ++)
                {
                    int HigherCardsOut = 0;
                    double averagePointBundle = 0;
                    double weightX = 0;
                    int HigherCardsToRank = 0;
                    int maxWinners2 = 0;

                    // Ranks are walked from the top. For each rank, the k unseen copies are spread
                    // over seats with binomial chances, weighted by how the higher copies already
                    // split.
                    for( int j2 = 5; j2 >= 0; j2 --)
                        if( isAllowedCount(j2))
                        {
                            int thisCardTotal = SuitsCounts[cardIndex(j2, suit)] - (j == 1 && j2 == r ? 1 : 0);

                            int probLen = basePoints - (j == 1 && j2 == r ? 1 : 0);

                            for( int i2 = 0; i2 < playerCount; i2 ++ )
                                probLen -= cardCounts[i2][cardIndex(j2, suit)];

                            int possibleWinners = HigherCardsLeft - howManyCards;
                            int maxWinners = Math.min(possibleWinners, (possibleWinners + suitIndexPrev - 1)/Math.max(1, suitIndexPrev) + 1);

                            for( int k = 0; k <= probLen - thisCardTotal; k++)
                            {
                                int n = probLen - thisCardTotal;
                                double p, probability = 0.0;
                                double pt;

                                for( int p2 = 0; p2 < playerCount; p2 ++)
                                {
                                    // Each seat gets a share p of 0, 1/(n-1), ..., 1; with four
                                    // players that is 0, 1/3, 2/3 and 1.
                                    p = (double)p2 / (double)(playerCount - 1);

                                    pt = binomial(n, k)*Math.pow(p, k)*Math.pow(1.0-p, n-k);

                                    if( HigherCardsOut == 0 )
                                        probability += pt / playerCount;
                                    else if( p2 == 0 )
                                        probability += pt * HigherCardsToRank / HigherCardsOut;
                                    else
                                        probability += pt * (1.0 - (double)HigherCardsToRank / HigherCardsOut)/(playerCount-1);
                                }

                                if( probability > 0 )
                                {
                                    int higherTotal = HigherCardsOut + k;

                                    maxWinners2 = Math.max(maxWinners2, Math.min(maxWinners, higherTotal) - HigherCardsToRank);
                                    double averageWinsBundle = Math.max( 0, Math.min(thisCardTotal, howManyCards - HigherCardsToRank - maxWinners2 ));
                                    double spare = Math.max(0, possibleWinners - higherTotal*suitIndexPrev);

                                    // Expected winners this rank adds, capped by the followers and
                                    // the spare higher copies, weighted by probability.
                                    averagePointBundle += Math.min((suitIndexPrev + 1)* averageWinsBundle, spare + averageWinsBundle) * probability;

                                    // Pass 0 also averages the points of copies expected to lose
                                    // and notes a possible run of winners.
                                    if( j == 0 )
                                    {
                                        double lost = probability * (thisCardTotal-averageWinsBundle);

                                        averageLostPoints += cardPoints(cardIndexOf(j2,suit)) * lost;
                                        weightX += lost;

                                        if( averageWinsBundle >= 1 && HigherCardsToRank == 0 )
                                            bigWinPossibility = maxWinners2;
                                    }
                                }
                            }

                            HigherCardsToRank += thisCardTotal;
                            HigherCardsOut += probLen;
                        }

                    // After pass 0 the card is taken out of the counts, so winPercentage ends as
                    // the difference between the two passes: the winners this card is worth.
                    if( j == 0 )
                    {
                        winPercentage += averagePointBundle;
                        howManyCards --;
                        HigherCardsLeft --;
                        averageLostPoints = weightX == 0.0 ? 0.0 : averageLostPoints / weightX;
                    }
                    else
                        winPercentage -= averagePointBundle;
                }

                // Cards worth many winners score lower. Point cards are favoured when the trick
                // goes to this side and avoided otherwise, more strongly outside trump.
                double averageScore = -winPercentage*100
                        + cardPoints(s) * (AIdecidingForBidder ? 1 : -1) * (suit != trumpSuit ? 25 : 8)
                        + (cardPoints(s)-3)*(averageLostPoints - 3.0)
                        + bigWinPossibility*0.1;

                // Three players: the seat after the declarer, when not leading, is steered away
                // from a side rank-1 card.
                if( playerCount == 3 && suit != trumpSuit && rankOf(s) == 1 && currentPlayer != trickLeader && currentPlayer == (declarer+1) % playerCount)
                {
                    averageScore -= 5;
                }
                else if( playerCount == 4 )
                {
                    int partner = nextPlayer( currentPlayer );

                    // 80-card deck: a side rank-1 card after the partner's rank-5 card gets a
                    // large bonus when a rank-5 copy of the suit is held and the next seat is
                    // unlikely to ruff, and -5 otherwise.
                    if( isFourHanded() && suit != trumpSuit && rankOf(s) == 1 && AIdecidingForBidder )
                    {
                        if( playedCards[partner] >= 0 && rankOf(playedCards[partner]) == 5 )
                        {
                            if( SuitsCounts[cardIndex(5,suit)] > 0 )
                            {
                                partner++;

                                if( !suitIsKnownVoid[ partner % playerCount ][cardIndex(5,suit)] && (canFollowSuit(partner % playerCount, suit, suitIsKnownVoid ) || !canFollowSuit(partner % playerCount, trumpSuit, suitIsKnownVoid)) )
                                {
                                    if( SuitsCounts[cardIndex(5,suit)] > ( melds[currentPlayer][cardIndex(5,suit)]-cardCounts[currentPlayer][cardIndex(5,suit)] ) || (0
                                            + melds[currentPlayer][cardIndex(5,suit)]
                                            + cardCounts[(currentPlayer+1)%playerCount][cardIndex(5,suit)]
                                            + cardCounts[(currentPlayer+2)%playerCount][cardIndex(5,suit)]
                                            + cardCounts[(currentPlayer+3)%playerCount][cardIndex(5,suit)] < basePoints) )
                                        averageScore += 300;
                                }
                                else
                                {
                                    averageScore -= 5;
                                }
                            }
                            else
                                averageScore -= 5;
                        }
                    }

                    // 80-card deck: a rank-5 card worth two or more winners is held back.
                    if( isFourHanded() && r == 5  && winPercentage >= 2 )
                        averageScore -= 150;

                    // The declarer's partner is pushed away from cards that gain winners when no
                    // run is possible.
                    if( bigWinPossibility == 0 && currentPlayer == (declarer + 2) % playerCount)
                    {
                        averageScore -= winPercentage*200;
                    }

                    // The declarer's partner avoids a suit whose rank-5 card is among the cards in
                    // bonusOrder.
                    if( !isFourHanded() && currentPlayer == (declarer+2) % playerCount && SuitsCounts[cardIndex(5, suit)] > 0 )
                    {
                        if( bonusOrder != null )
                        {
                            int l1;

                            for( l1 = 0; l1 < bonusOrder.length; l1 ++ )
                                if( suitOf(bonusOrder[l1]) == suit && rankOf(bonusOrder[l1]) == 5 )
                                    break;

                            if( l1 < bonusOrder.length )
                            {
                                averageScore -= 200;
                            }
                        }
                    }
                }

                // Ties go to the lower rank.
                if( winnerIdx < 0 || (averageScore > maxScore || (averageScore == maxScore && rankOf(hands[currentPlayer][winnerIdx]) > rankOf( s ))))
                {
                    maxScore = averageScore;
                    winnerIdx = i;
                }
            }
        }

        return winnerIdx;
    }

    /**
     * Runs in state 8 to hand over set-aside cards. After trump, the turn passes two seats on and
     * seat 0 gets state 5 to see its cards. Before trump the declarer receives the kitty, or, once
     * it has one, its discards go to bonusOrder and it picks trump in state 10.
     */
    protected void passTurn()
    {
        if( isGameActive() )
            return;

        activity.soundPlayer.playSound( R.raw.slide );

        if( trumpSuit >= 0 )
        {
            currentPlayer = (currentPlayer+2) % playerCount;

            if( currentPlayer == 0 && !isSpectator() )
            {
                state = 5;

                startTurnTimer( );
            }
            else
                sendHandUpdate();
        }
        else
        {
            if( pendingMeld == null )
            {
                currentPlayer = declarer;
                sendHandUpdate();
            }
            else
            {
                bonusOrder = pendingCards;
                currentPlayer = declarer;
                state = 10;

                startTurnTimer( );
            }
        }
    }

    /**
     * Runs in state 3, after playCard has put the trick winner in currentPlayer. It adds the
     * trick's card points to the winner's team, logs the trick, and either lets the winner lead or
     * scores the hand.
     */
    protected void collectTrick()
    {
        if( isGameActive() )
            return;

        activity.soundPlayer.playSound( R.raw.slide );

        // Tricks still to play. With hands hidden it follows from the deal: 48 cards, four
        // players, no kitty and 11 finished tricks give 12 - 11 - 1 = 0 on the last trick.
        int isLastTrick = hands[0] == null ? ((isFourHanded() ? 80 : 48) - (hasExtra ? handSize : 0)) / playerCount - (trickHistory == null ? 0 : trickHistory.length) - 1 : hands[0].length;
        // The last trick also carries basePoints * 5 bonus points.
        int playerPointsDelta = isLastTrick == 0 ? basePoints*5 : 0;

        int trickEntry[] = new int[6];

        for( int p = 0; p < playerCount; p ++ )
        {
            playerPointsDelta += cardPoints( playedCards[p] );

            trickEntry[p] = playedCards[p];
            playedCards[p] = -1;
        }

        trickEntry[4] = currentPlayer;
        trickEntry[5] = trickLeader;

        trickPoints[getTeamOf(currentPlayer)] += playerPointsDelta;

        if( !isSpectator() )
        {
            stats.tricksTotals[currentPlayer] ++;
            stats.tricksPointTotals[currentPlayer] += playerPointsDelta;
            stats.pointTotals[currentPlayer] += playerPointsDelta;
        }

        trickHistory = ActivityHelper.concatIntRows( trickHistory, trickEntry );

        // trickLeader becomes the winner, who leads the next trick. When no tricks remain, the round
        // is scored instead.
        if( isLastTrick > 0 )
        {
            trickLeader = currentPlayer;

            state = 1;

            // checkCanLead may move on to state 13 when the leader's cards cannot be beaten.
            checkCanLead();
            startTurnTimer( );
            // autoMeld may play the local seat's card at once.
            autoMeld();
        }
        else
        {
            computeExtraScore();
            scoreRound();
        }
    }

    /**
     * Runs in state 2 after a card was put down. It counts the card, applies the follow inferences
     * to canPlayCard and passes the turn; once the trick is full it finds the winner and waits in
     * state 3.
     */
    protected void playCard()
    {
        if( isGameActive() )
            return;

        pendingCardSound = true;

        int card = playedCards[currentPlayer];

        cardCounts[currentPlayer][toCardIndex(card)] ++;

        if( currentPlayer != trickLeader )
        {
            int winningCard = playedCards[trickLeader];

            for( int i = 0; i < playerCount; i ++ )
                if( i != currentPlayer )
                    if( playedCards[i] >= 0 && isHigherCard( playedCards[i], winningCard))
                        winningCard = playedCards[i];

            // Same void and must-beat inferences as updateCardMasks, for this one card.
            if( suitOf(card) != suitOf( playedCards[trickLeader]) )
            {
                for( int j = 0; j <= 5; j ++)
                {
                    canPlayCard[currentPlayer][cardIndex(j, suitOf( playedCards[trickLeader]))] = false;
                }

                if( suitOf(card) != trumpSuit )
                    for( int j = 0; j <= 5; j ++)
                    {
                        canPlayCard[currentPlayer][cardIndex(j, trumpSuit)] = false;
                    }
            }

            if( suitOf(card) == suitOf(winningCard) && !isHigherCard(card, winningCard) && (tableInfo.playHigherCards  || suitOf(playedCards[trickLeader]) == trumpSuit) )
            {
                for( int j = rankOf(winningCard) + 1; j <= 5; j ++)
                    canPlayCard[currentPlayer][cardIndex(j, suitOf(card))] = false;
            }
        }

        currentPlayer = (currentPlayer + 1) % playerCount;
        state = 1;

        if( currentPlayer == trickLeader )
        {
            state = 3;
            // Display delay before collecting, from GameSettingsStore.handSize; 50 gives 1501.
            roundCount = ((100-GameSettingsStore.handSize)*30+1);

            currentPlayer = trickLeader;

            // isHigherCard keeps ties with the earlier card, so the first copy played of a card
            // wins.
            for( int p = 1; p < playerCount; p ++ )
            {
                if( isHigherCard( playedCards[(trickLeader+p)%playerCount], playedCards[currentPlayer]))
                    currentPlayer = (trickLeader+p)%playerCount;
            }

            return;
        }

        autoMeld();
        startTurnTimer();
    }

    /**
     * Dispatches a packet by its first byte; unknown types and read errors both return true, and
     * errors are logged.
     */
    @Override
    public boolean parsePacket( DataInputStream dis )
    {
        try
        {
            byte messageType = dis.readByte();

            switch( messageType )
            {
                case (byte)1:
                    return onPlayerLeft(dis);
                case (byte)2:
                    return onConnectionFailed(dis);
                case (byte)4:
                    return readScores(dis);
                case (byte)0:
                    return readState(dis);
                case (byte)10:
                    return handleMoveMessage(dis);
                case (byte)11:
                    return readDiscard(dis);
                case (byte)12:
                    return readPlayerAction(dis);
                case (byte)13:
                    return readTrumpChoice(dis);
                case (byte)14:
                    return readHands(dis);
                case (byte)15:
                    return handleAckMessage(dis);
            }
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }

        return true;
    }

    /**
     * Builds the end-of-game text: win or loss, then an optional line about a take-all or the
     * bidder.
     */
    public String getResultText()
    {
        String resultDescription = activity.getString(isFinished() ? R.string.YouWin : R.string.YouLose)+"\n";

        if( playerCount == 4 )
        {
            if( tableInfo.takingAllBonus && hasWinningBid( 0 ))
                resultDescription += activity.getString(R.string.WeShotTheMoon)+"\n";
            else if( tableInfo.takingAllBonus && hasWinningBid( 1 ))
                resultDescription += activity.getString(R.string.TheyShotTheMoon)+"\n";
            else if( roundScores[0] <= roundScores[1] && isFinished() && roundScores[0] >= cardCount )
                resultDescription += activity.getString(R.string.YouWinAsBidder)+"\n";
            else if( roundScores[0] >= roundScores[1] && !isFinished() && roundScores[1] >= cardCount )
                resultDescription += activity.getString(R.string.YouLoseAsBidder)+"\n";
        }
        else
        {
            // Three players: lines are added only when the declarer's team took all points, or
            // made the contract and reached the target.
            if( tableInfo.takingAllBonus && hasWinningBid( getTeamOf(declarer) ))
                resultDescription += (declarer == 0 ? activity.getString(R.string.WeShotTheMoon3Players) : String.format(activity.getString(R.string.TheyShotTheMoon3Players), getGameFragment().getPlayerName(currentPlayer, started))) +"\n";
            if( computeSeatScore( getTeamOf(declarer) ) > 0 && roundScores[getTeamOf(declarer)] >= cardCount )
            {
                // The bidder line needs another seat to have at least the declarer's score.
                int secondBestScore = 0;

                for( int s2 = 0; s2 < playerCount; s2 ++ )
                    if( s2 != declarer )
                        secondBestScore = Math.max( secondBestScore, roundScores[getTeamOf(s2)] );

                if( secondBestScore >= roundScores[getTeamOf(declarer)] )
                    resultDescription += (declarer == 0 ? activity.getString(R.string.YouWinAsBidder3Players) : String.format(activity.getString(R.string.YouLoseAsBidder3Players), getGameFragment().getPlayerName(declarer, started)))+"\n";
            }
        }

        resultDescription += activity.getString(R.string.PlayAgain);

        return resultDescription;
    }

	/**
	 * Chooses the computer's card. A leader goes to chooseDiscard; a follower predicts who takes
	 * the trick and either passes that to chooseCard or plays the cheapest card that should win.
	 */
	protected int chooseComputerCard() {
		int player = currentPlayer;
		if (player == trickLeader) return chooseDiscard();
		int[] handCounts = countSuits(player);
		int[][] knownCounts = computeSuitCounts();
		boolean[][] possible = computeLegalPlays(handCounts, knownCounts);
		int leadSuit = suitOf(playedCards[trickLeader]);
		int seat = trickLeader;
		int winner = seat;
		// Seat holding the best card so far, in play order from the leader.
		for (; seat != currentPlayer; seat++, seat %= playerCount) {
			int card = playedCards[seat];
			if (card >= 0 && isHigherCard(card, playedCards[winner])) winner = seat;
		}
		int winningCard = playedCards[winner];
		int highest = winningCard;
		int lowest = -1;
		// Lowest and highest legal cards; highest starts at the winning card, so it only rises if
		// something beats it.
		for (int k = 0; k < hands[currentPlayer].length; k++) {
			if (isCardSafe(k)) {
				if (lowest < 0 || isHigherCard(lowest, hands[currentPlayer][k])) lowest = hands[currentPlayer][k];
				if (highest < 0 || isHigherCard(hands[currentPlayer][k], highest)) highest = hands[currentPlayer][k];
			}
		}
		// Seat expected to take the trick, -1 when it is not known.
		int expectedWinner;
		// If even the lowest legal card wins, this seat should win; if only some do, the outcome
		// is open (-1); else the current winner keeps it. lowest then becomes the bar the later
		// seats must beat.
		if (isHigherCard(lowest, winningCard)) expectedWinner = currentPlayer;
		else {
			if (isHigherCard(highest, winningCard)) expectedWinner = -1;
			else expectedWinner = winner;
			lowest = winningCard;
		}
		// For each later seat, a known card above highest makes it the expected winner; any card
		// it may hold above the bar raises highest, and its first such card raises the bar.
		for (int next = (currentPlayer + 1) % playerCount; next != trickLeader; next++, next %= playerCount) {
			int suit;
			if (canFollowSuit(next, leadSuit, possible)) suit = leadSuit;
			else suit = trumpSuit;
			for (int rank = 0; rank <= 5; rank++) {
				if (knownCounts[next][cardIndex(rank, suit)] > cardCounts[next][cardIndex(rank, suit)] && isHigherCard(cardIndex(rank, suit), highest))
					expectedWinner = next;
			}
			boolean canBeat = false;
			boolean raised = false;
			for (int rank = 0; rank <= 5; rank++) {
				if (possible[next][cardIndex(rank, suit)] && isHigherCard(cardIndex(rank, suit), lowest)) {
					highest = cardIndex(rank, suit);
					if (expectedWinner == next && !raised) {
						lowest = cardIndex(rank, suit);
						raised = true;
					}
					canBeat = true;
				}
			}
			// A later seat able to beat the bar leaves the outcome open unless the expected winner
			// is its partner.
			if (canBeat && expectedWinner >= 0 && expectedWinner != nextPlayer(next)) expectedWinner = -1;
		}
		if (!isFourHanded()) {
			int count = playerCount;
			// Four players with two copies, partner passing and a trump lead: when the declarer
			// led, the seat playing last is taken as the winner.
			if (count == 4 && handSize >= 2 && !hasExtra && leadSuit == trumpSuit && expectedWinner < 0) {
				int leader = trickLeader;
				if (leader == declarer && currentPlayer != (leader + count - 1) % count)
					expectedWinner = (leader + count - 1) % count;
			}
		}
		if (expectedWinner >= 0) {
			int self = currentPlayer;
			// A known winner lets chooseCard know whether the points go to this side.
			return chooseCard(expectedWinner == self || expectedWinner == nextPlayer(self), possible);
		}
		// Following suit while a trump already wins leaves no chance to win the trick.
		if (canFollowSuit(currentPlayer, leadSuit, possible) && suitOf(winningCard) != leadSuit) {
			int self = currentPlayer;
			return chooseCard(winner == self || winner == nextPlayer(self), possible);
		}
		// Otherwise aim to win as cheaply as possible: minRank is the lowest rank that beats the
		// winning card, or 0 when the partner wins a side suit and beating is not compulsory.
		int minRank = rankOf(winningCard) + 1;
		int minSuit = suitOf(winningCard);
		if (winner == nextPlayer(currentPlayer) && leadSuit != trumpSuit && !tableInfo.playHigherCards) minRank = 0;
		int self = currentPlayer;
		int following = (self + 1) % playerCount;
		// The next opponent's highest possible card above the winner raises the target.
		if (following != trickLeader && following != nextPlayer(self)) {
			int suit;
			if (canFollowSuit(following, leadSuit, possible)) suit = leadSuit;
			else suit = trumpSuit;
			for (int rank = 0; rank <= 5; rank++) {
				if (possible[following][cardIndex(rank, suit)] && isHigherCard(cardIndex(rank, suit), winningCard)) {
					minSuit = suit;
					minRank = rank;
				}
			}
		}
		if (!canFollowSuit(currentPlayer, leadSuit, possible)) leadSuit = trumpSuit;
		int trump = trumpSuit;
		// A trump lead, or ruffing, against a non-trump target lets any trump win.
		if (minSuit != trump && leadSuit == trump) minRank = 0;
		if (leadSuit == trump || minSuit != trump) {
			int[] hand = hands[currentPlayer];
			int pick = -1;
			for (int k = 0; k < hand.length; k++) {
				// Lowest card of the chosen suit at or above minRank.
				if (suitOf(hand[k]) == leadSuit && rankOf(hand[k]) >= minRank && (pick < 0 || rankOf(hand[k]) < rankOf(hand[pick])))
					pick = k;
			}
			if (pick >= 0) {
				int rank = rankOf(hand[pick]);
				int bestRank = rank;
				boolean allSeen = true;
				// Climb while every copy of the card is accounted for.
				for (; rank <= 5 && allSeen; rank++) {
					int seen = handCounts[cardIndex(rank, leadSuit)];
					for (int k = 0; k < playerCount; k++)
						seen += cardCounts[k][cardIndex(rank, leadSuit)];
					allSeen = seen >= basePoints;
					// bestRank climbs to the highest-scoring held rank while every copy of the
					// ranks passed is accounted for. Starting at rank 2 with every copy of ranks 2
					// to 4 known and rank 4 in hand, rank 4 is played if it scores more.
					if (allSeen && handCounts[cardIndex(rank, leadSuit)] > 0 && Cards.meldPoints(rank, bidAmount) > Cards.meldPoints(bestRank, bidAmount))
						bestRank = rank;
				}
				// A three-player declarer facing a zero-point lead plays any legal zero-point card
				// instead.
				if (playerCount == 3 && currentPlayer == declarer && cardPoints(playedCards[trickLeader]) == 0) {
					for (int k = 0; k < hands[currentPlayer].length; k++) {
						if (isCardSafe(k) && cardPoints(hands[currentPlayer][k]) == 0) return k;
					}
				}
				return findCardIndex(cardIndex(bestRank, leadSuit));
			}
		}
		// Fallback when no card of the chosen suit reaches the target.
		return chooseCard(false, possible);
	}

	// Takes back the last move and restores the table to the state before it.
	public synchronized void completeTurn() {
		// Offline only; logs noCard so an error save shows the undo.
		if (started) return;
		addRecord(new int[] { noCard });
		activity.soundPlayer.playSound(R.raw.slide);
		// State 7 is set by scoreRound, so this block reverses the stats it added and any
		// concession points from awardBonus.
		if (state == 7) {
			if (computeSeatScore(getTeamOf(declarer)) > 0) stats.bidsMade[declarer]--;
			if (hasWinningBid(getTeamOf(declarer))) stats.moonShots[declarer]--;
			if (bonusPending) stats.undosUsed = Math.max(0, stats.undosUsed - 1);
			for (int i = 0; i < playerCount; i++) {
				int penalty = bidCards[i];
				// Mirrors scoreRound: a failed declarer's total gets back what scoreRound added,
				// and other seats lose the meld points they were credited.
				if (i == declarer && computeSeatScore(getTeamOf(i)) <= 0) {
					if (i == declarer) stats.pointTotals[i] -= -meldPoints[i] - trickPoints[getTeamOf(i)] - (playerCount == 4 ? bidCards[nextPlayer(i)] : 0);
					else if (trickHistory != null && trickHistory.length > 0) {
						int points = 0;
						for (int k = 0; k < trickHistory.length; k++) {
							if (trickHistory[k][4] == i) {
								if (k == trickHistory.length - 1 && hands[0].length == 0) points += basePoints * 5;
								for (int j = 0; j < playerCount; j++)
									points += cardPoints(trickHistory[k][j]);
							}
						}
						if (trickHistory.length > 0 && hands[0].length > 0 && currentPlayer == i) {
							points += basePoints * 5;
							for (int j = 0; j < playerCount; j++)
								for (int k = 0; k < hands[j].length; k++)
									points += cardPoints(hands[j][k]);
						}
						if (i == declarer && hasExtra) {
							for (int pc = 0; pc < pendingCards.length; pc++)
								points += cardPoints(pendingCards[pc]);
						}
						stats.pointTotals[i] += points;
					}
					continue;
				}
				if (!(playerCount == 4 && i == nextPlayer(declarer))) {
					if (getTeamScore(getTeamOf(i)) >= tableInfo.minimumMeld) {
						if (trickHistory == null || trickHistory.length == 0) {
							if (tableInfo.surrenderScore == 0) penalty = 0;
						} else if (trickPoints[getTeamOf(i)] < tableInfo.minimumTricksScore) {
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
			// Kitty points given by computeExtraScore are taken back.
			if (hasExtra && (computeSeatScore(getTeamOf(declarer)) > 0 || (trickHistory != null && trickHistory.length > 0))) {
				int points = 0;
				for (int pc = 0; pc < pendingCards.length; pc++) {
					points += cardPoints(pendingCards[pc]);
				}
				trickPoints[getTeamOf(declarer)] -= points;
				stats.tricksPointTotals[declarer] -= points;
				stats.pointTotals[declarer] -= points;
			}
			int surrSurrenderScore = tableInfo.surrenderScore;
			// A concession before the first trick: the points awardBonus gave each opponent are
			// taken back with the same split.
			if (trickHistory == null || trickHistory.length == 0) {
				int rep = 0;
				if (surrSurrenderScore == 2)
					rep = basePoints * 125 / 2;
				else if (surrSurrenderScore == 3)
					rep = basePoints * 250 / 2;
				if (rep > 0) {
					if (playerCount == 4)
						trickPoints[getTeamOf(declarer + 1)] = 0;
					for (int i = 0; i < playerCount; i++) {
						if (getTeamOf(i) != getTeamOf(declarer)) {   // opposing team
							int half = rep / 2;   // half of the points
							if ((half % 10) != 0 && bidAmount == 0 && tableInfo.fractionalPoints)
								half -= (half % 10);
							if (declarer == (i + 1) % playerCount)
								half = rep - half;
							if (playerCount == 3) trickPoints[i] -= half;
							if (!isSpectator()) {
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
		// During trick play, cards of the current trick return to their hands, walking back from
		// the seat before the leader and stopping as soon as seat 0's card is back, so seat 0
		// plays again.
		if (state == 2 || state == 3 || state == 1) {
			// Take the cards of the current trick back into the hands.
			int i = (trickLeader + playerCount - 1) % playerCount;
			while (playedCards[trickLeader] >= 0) {
				int card = playedCards[i];
				if (card >= 0) {
					hands[i] = ActivityHelper.resizeIntArray(hands[i], card);
					playedCards[i] = -1;
					if (i == 0) {
						sortWonCards();
						state = 1;
						currentPlayer = 0;
						updateCardMasks();
						return;
					}
				}
				i = (i + playerCount - 1) % playerCount;
			}
		}
		// Otherwise the last finished trick is undone: its points come off the winner, with the
		// last-trick bonus and claimed cards in state 7. With leader 2 of four, seats 1 and 0 take
		// their cards back while seats 2 and 3 keep theirs on the table.
		if (trickHistory != null && trickHistory.length > 0) {
			// Undo the last finished trick.
			int last = trickHistory.length - 1;
			int points = 0;
			for (int i = 0; i < playerCount; i++) {
				points += cardPoints(trickHistory[last][i]);
			}
			if (state == 7) {
				points += basePoints * 5;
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
			trickPoints[getTeamOf(trickHistory[last][4])] -= points;
			trickLeader = trickHistory[last][5];
			int i = (trickLeader + playerCount - 1) % playerCount;
			boolean cont = true;
			while (cont) {
				hands[i] = ActivityHelper.resizeIntArray(hands[i], trickHistory[last][i]);
				cont = i != 0;
				i = (i + playerCount - 1) % playerCount;
			}
			trickLeader = trickHistory[last][5];
			for (i = trickLeader; i != 0; i = (i + 1) % playerCount)
				playedCards[i] = trickHistory[last][i];
			sortWonCards();
			state = 1;
			currentPlayer = 0;
			int[][] remaining = new int[last][];
			System.arraycopy(trickHistory, 0, remaining, 0, last);
			trickHistory = remaining;
			if (remaining.length <= 0)
				trickHistory = null;
			GameTableFragment fragment = getGameFragment();
			if (fragment != null && fragment.trickIndex >= last)
				fragment.trickIndex = -1;
			// canPlayCard is rebuilt from scratch, since cleared entries cannot be restored one by
			// one.
			updateCardMasks();
			return;
		}
		// Before any trick, the hand goes back into the exchange or the auction.
		playedCards = new int[] { -1, -1, -1, -1 };
		updateCardMasks();
		activity.showScreen(Screen.REMOVE_POPUP);
		// Past the exchange and auction states, meld stats come off through scoreMelds with -1,
		// and melds and meld scores are reset.
		if (state != 6 && state != 10 && state != 4 && state != 5 && state != 8)
			for (int i = 0; i < playerCount; i++) {
				stats.bidCounts[i] -= bidCards[i];
				scoreMelds(countSuits(i), i, false, -1);
				melds[i] = new int[24];
				bidCards[i] = 0;
			}
		// Partner passing without a kitty: cards go back to where they were before the last
		// exchange step that seat 0 can redo.
		passing:
		if (handSize > 0 && !hasExtra) {
			// State 5 means seat 0 was about to receive; the giver two seats away becomes current
			// again in state 8.
			if (state == 5) {
				currentPlayer = (currentPlayer + 2) % playerCount;
				state = 8;
			}
			// Cards set aside but not yet passed return to the acting seat, and seat 0 then
			// chooses again in state 4.
			if (state == 4 || state == 8) {
				for (int pc = 0; pc < pendingCards.length; pc++)
					if (pendingCards[pc] >= 0) {
						hands[currentPlayer] = ActivityHelper.resizeIntArray(hands[currentPlayer], pendingCards[pc]);
						pendingCards[pc] = -1;
					}
				if (state == 8 && currentPlayer == 0) {
					state = 4;
					sortWonCards();
					return;
				}
			}
			// Give the passed cards back to the seats that passed them.
			int i;
			// Undoes finished exchanges, bonusOrder first (held by the declarer's partner), then
			// pendingMeld (held by the declarer), moving the cards to the opposite seat. It stops
			// once seat 2's exchange is undone, and leaves the block when neither is left.
			do {
				if (bonusOrder == null && pendingMeld == null) break passing;
				int[] pCards;
				if (bonusOrder != null) pCards = bonusOrder;
				else pCards = pendingMeld;
				if (bonusOrder != null) i = (declarer + 2) % playerCount;
				else i = declarer;
				for (int j = 0; j < pCards.length; j++) {
					int cx = 0;
					while (cx < hands[i].length && hands[i][cx] != pCards[j])
						cx++;
					if (cx < hands[i].length)
						hands[i] = ActivityHelper.removeIntAt(hands[i], cx);
				}
				hands[(i + 2) % playerCount] = ActivityHelper.concatInts(hands[(i + 2) % playerCount], pCards);
				if (bonusOrder != null) {
					bonusOrder = null;
				} else {
					pendingMeld = null;
				}
			} while (i != 2);
			currentPlayer = 0;
			state = 4;
			for (int pc = 0; pc < pendingCards.length; pc++)
				pendingCards[pc] = -1;
			sortWonCards();
			return;
		}
		// A local declarer who chose trump picks trump again.
		if (declarer == 0 && trumpSuit >= 0) {
			trumpSuit = -1;
			initSeats();
			state = 10;
			currentPlayer = 0;
			sortWonCards();
			return;
		}
		trumpSuit = -1;
		initSeats();
		// Kitty mode: the declarer's discards and the kitty return, and the kitty is shown again
		// in state 5 to a local declarer or when kitty cards are shown to all.
		if (handSize > 0 && hasExtra) {
			currentPlayer = declarer;
			if (bonusOrder != null) {
				hands[declarer] = ActivityHelper.concatInts(hands[declarer], bonusOrder);
				bonusOrder = null;
				for (int pc = 0; pc < pendingCards.length; pc++)
					pendingCards[pc] = -1;
				if (declarer == 0) {
					sortWonCards();
					state = 4;
					return;
				}
			}
			if (state == 4 || state == 8) {
				for (int pc = 0; pc < pendingCards.length; pc++)
					if (pendingCards[pc] >= 0) {
						hands[declarer] = ActivityHelper.resizeIntArray(hands[declarer], pendingCards[pc]);
						pendingCards[pc] = -1;
					}
				if (state == 8 && declarer == 0) {
					state = 4;
					sortWonCards();
					return;
				}
			}
			if (pendingMeld != null) {
				pendingCards = pendingMeld;
				pendingMeld = null;
				for (int j = 0; j < pendingCards.length; j++) {
					int cx = 0;
					while (cx < hands[declarer].length && hands[declarer][cx] != pendingCards[j])
						cx++;
					if (cx < hands[declarer].length)
						hands[declarer] = ActivityHelper.removeIntAt(hands[declarer], cx);
				}
			}
			if (state != 6 && state != 5 && (declarer == 0 || tableInfo.showKittyCards)) {
				state = 5;
				sortWonCards();
				return;
			}
		}
		// Back into the auction: bidHistory is cut to seat 0's last bid, other seats' bids are
		// restored from the kept log, and seat 0 bids again in state 6.
		if (hasLegalMelds()) {
			if (state != 6) {
				stats.bidCounts[declarer]--;
				stats.bidPointTotals[declarer] -= meldPoints[declarer];
			}
			trumpSuit = -1;
			int end;
			for (end = bidHistory.length - 1; end >= 0 && bidHistory[end][0] != 0; end--) {}
			if (state != 6)
				currentPlayer = 0;
			if (meldPoints[0] == -1) {
				// After a pass by seat 0, the kept log also includes the run of bids that followed
				// in turn order.
				end++;
				int k = end;
				while (k < bidHistory.length && (k == end || isBefore(bidHistory[k - 1][0], bidHistory[k][0], 0)))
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
			for (k = end - 1; k >= 0; k--) {
				int[] bid = bidHistory[k];
				int seat = bid[0];
				if (seat == 0) break;
				meldPoints[seat] = bid[1];
			}
			// With no seat-0 entry kept, the seats after seat 0 from the first bidder are reset to
			// no bid, and a non-local dealer's opening bid is restored.
			if (k < 0) {
				for (int seat = 1; seat < playerCount; seat++) {
					if (isBefore(0, seat, (dealer + 1) % playerCount))
						meldPoints[seat] = 0;
				}
				if (bidHistory.length > 0) {
					int[] first = bidHistory[0];
					if (first[0] == dealer && dealer != 0)
						meldPoints[dealer] = first[1];
				}
			}
			state = 6;
			currentPlayer = 0;
			meldPoints[0] = computeTargetBid();
			sortWonCards();
		}
	}

	/**
	 * Takes one back from the games-started and hands-played counters, not going below 1.
	 */
	public void refundPoints() {
		if (!isSpectator()) {
			stats.gamesStarted = Math.max(1, stats.gamesStarted - 1);
			stats.handsPlayed = Math.max(1, stats.handsPlayed - 1);
		}
	}

	/**
	 * Reports the finished game and moves to state 15 with popups closed.
	 */
	@Override
	public void onRoundEnded() {
		reportRoundEnd();
		state = 15;
		activity.showScreen(Screen.REMOVE_POPUP);
		TableFragment tableFrag = getGameFragment();
		if (tableFrag != null)
			tableFrag.dirty = true;
	}


    /**
     * Builds the meld tables: cardSets rows are a score then (card index, count) pairs, and
     * cardIndexes holds, per row, the meld codes it scores. trump is the trump suit index; depth runs
     * from 1 to basePoints for single, double and further copies of a meld.
     */
    protected void buildTables(int trump) {
        // each row holds a score followed by (card index, count) pairs
        cardSets = new int[1][][];
        // cardIndexes parallels cardSets: one list of meld codes per row. Codes are (depth - 1) *
        // 9 + kind, the entries of stats.meldCounts that scoreMelds adjusts; a double royal
        // marriage is 11.
        cardIndexes = ActivityHelper.concatIntCubes(null, null);
        // royal marriage: king and queen of the trump suit
        for (int depth = 1; depth <= basePoints; depth++) {
            // 80-card deck scores come from tableInfo.comboScores; otherwise a marriage scores 40
            // per depth.
            int[] nextBase = new int[]{ isFourHanded() ? tableInfo.comboScores[2][depth-1] : depth * 40 };
            int[] royalMarriage = ActivityHelper.resizeIntArray(nextBase, cardIndex(3, trump));
            royalMarriage = ActivityHelper.resizeIntArray(royalMarriage, depth);
            royalMarriage = ActivityHelper.resizeIntArray(royalMarriage, cardIndex(2, trump));
            royalMarriage = ActivityHelper.resizeIntArray(royalMarriage, depth);
            // Marriage and run rows share group 0, so scoreMelds counts only the best of them; the
            // combined rows below let both score together.
            cardSets[0] = ActivityHelper.concatIntRows(cardSets[0], royalMarriage);
            cardIndexes[0] = ActivityHelper.concatIntRows(cardIndexes[0], new int[]{ (depth-1)*9 + 2 });
        }
        // runs in the trump suit, also combined with extra kings and queens
        for (int depth = 1; depth <= basePoints; depth++) {
            int[] seq = new int[1];
            // 150 for a single run, 1500 for a double.
            seq[0] = isFourHanded() ? tableInfo.comboScores[8][depth-1] : (depth == 1 ? 150 : 1500);
            for (int off = 1; off <= 5; off++) {
                seq = ActivityHelper.resizeIntArray(seq, cardIndex(off, trump));
                seq = ActivityHelper.resizeIntArray(seq, depth);
            }
            cardSets[0] = ActivityHelper.concatIntRows(cardSets[0], seq);
            cardIndexes[0] = ActivityHelper.concatIntRows(cardIndexes[0], new int[]{ (depth-1)*9 + 8 });
            if (isFourHanded()) {
                // run plus further royal marriages
                for (int extra = 1; extra <= basePoints - depth; extra++) {
                    int[] variant = new int[seq.length];
                    System.arraycopy(seq, 0, variant, 0, seq.length);
                    variant[0] += tableInfo.comboScores[2][depth+extra-1] - tableInfo.comboScores[2][depth-1];
                    // Slots 4 and 6 hold the counts of the rank-2 and rank-3 trump cards, so
                    // raising them requires the extra marriages, and the score adds the marriage
                    // score difference.
                    variant[6] += extra;
                    variant[4] += extra;
                    cardSets[0] = ActivityHelper.concatIntRows(cardSets[0], variant);
                    cardIndexes[0] = ActivityHelper.concatIntRows(cardIndexes[0], new int[]{ (depth-1)*9 + 8, (extra-1)*9 + 2 });
                }
            } else {
                if (depth == 1) {
                    if (tableInfo.extraKingWithRun > 0) {
                        // Run with one extra king or one extra queen: the bonus goes to slot 4 in
                        // extraQueen and slot 6 in extraKing, giving two separate rows.
                        int[] extraQueen = new int[seq.length];
                        System.arraycopy(seq,0,extraQueen,0,seq.length);
                        extraQueen[0] += tableInfo.extraKingWithRun; extraQueen[4]++;
                        cardSets[0] = ActivityHelper.concatIntRows(cardSets[0], extraQueen);
                        cardIndexes[0] = ActivityHelper.concatIntRows(cardIndexes[0], new int[]{ (depth-1)*9 + 8 });
                        int[] extraKing = new int[seq.length];
                        System.arraycopy(seq,0,extraKing,0,seq.length);
                        extraKing[0] += tableInfo.extraKingWithRun; extraKing[6]++;
                        cardSets[0] = ActivityHelper.concatIntRows(cardSets[0], extraKing);
                        cardIndexes[0] = ActivityHelper.concatIntRows(cardIndexes[0], new int[]{ (depth-1)*9 + 8 });
                    }
                    // A run with one more rank-2 and rank-3 trump each scores extraMarriageWithRun
                    // on top.
                    int[] perfect = new int[seq.length];
                    System.arraycopy(seq,0,perfect,0,seq.length);
                    perfect[0] += tableInfo.extraMarriageWithRun;
                    perfect[6]++; perfect[4]++;
                    cardSets[0] = ActivityHelper.concatIntRows(cardSets[0], perfect);
                    cardIndexes[0] = ActivityHelper.concatIntRows(cardIndexes[0], new int[]{ (depth-1)*9 + 8, (depth-1)*9 + 2 });
                }
            }
        }
        // jacks, queens, kings and aces around; tens are skipped
        for (int off = 1; off <= 5; off++) {
            // Rank 4 has no one-of-each-suit meld.
            if (off == 4) continue;
            cardIndexes = ActivityHelper.concatIntCubes(cardIndexes, null);
            int[][] block = null;
            for (int depth = 1; depth <= basePoints; depth++) {
                int[] seqA = new int[1];
                if (isFourHanded()) {
                    // comboScores row 7 for rank 5 and rank + 3 for ranks 1 to 3; the same number
                    // is the meld kind.
                    seqA[0] = tableInfo.comboScores[(off==5?7:off-1+4)][depth-1];
                } else {
                    // Otherwise rank 5 scores 100 and ranks 1 to 3 score 40, 60 and 80, ten times
                    // as much at depth 2.
                    seqA[0] = off==5?100:(off-1)*20+40;
                    if (depth == 2) seqA[0] *= 10;
                }
                // One copy per depth from each of the four suits; the loop variable runs over
                // suits.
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
            // Each non-trump suit gets its own group, so marriages in different suits add up.
            if (off == trump) continue;
            cardIndexes = ActivityHelper.concatIntCubes(cardIndexes, null);
            int[][] block = null;
            for (int depth = 1; depth <= basePoints; depth++) {
                int[] f = new int[]{ isFourHanded() ? tableInfo.comboScores[1][depth-1] : depth * 20 };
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
        int[][] block = null;
        for (int depth = 1; depth <= basePoints; depth++) {
            int[] seqB = new int[]{ isFourHanded() ? tableInfo.comboScores[3][depth-1] : (depth == 1 ? 40 : 300) };
            // Soldanor uses cardIndex(2, 0) and cardIndex(1, 3), fixed seats that do not depend on
            // trump.
            seqB = ActivityHelper.resizeIntArray(seqB, cardIndex(2, 0));
            seqB = ActivityHelper.resizeIntArray(seqB, depth);
            seqB = ActivityHelper.resizeIntArray(seqB, cardIndex(1, 3));
            seqB = ActivityHelper.resizeIntArray(seqB, depth);
            block = ActivityHelper.concatIntRows(block, seqB);
            cardIndexes[cardIndexes.length-1] = ActivityHelper.concatIntRows(cardIndexes[cardIndexes.length-1], new int[]{ 3 + (depth-1)*9 });
        }
        cardSets = ActivityHelper.concatIntCubes(cardSets, block);
        // nine of trump
        if (!isFourHanded()) {
            int[][] simple = null;
            for (int depth = 1; depth <= basePoints; depth++) {
                // Rank-0 trump cards score 10 each, in a group of their own with codes 0 and 9.
                int[] s = new int[]{ depth * 10 };
                s = ActivityHelper.resizeIntArray(s, cardIndex(0, trump));
                s = ActivityHelper.resizeIntArray(s, depth);
                simple = ActivityHelper.concatIntRows(simple, s);
            }
            cardSets = ActivityHelper.concatIntCubes(cardSets, simple);
            cardIndexes = ActivityHelper.concatIntCubes(cardIndexes, new int[][]{{0},{9}});
        }
    }

    /**
     * False for rank 0 in the 80-card deck, which has no such cards.
     */
    protected boolean isCardPossible(int index) {
        int rank = rankOf(index);
        return isAllowedCount(rank);
    }

    /**
     * Whether the current seat may play the card at hand position index. Anything goes while
     * setting cards aside (state 4) or when leading.
     */
    protected boolean isCardSafe(int index) {
        int who = currentPlayer;
        int[] hand = hands[who];
        int card = hand[index];
        if (state == 4) return true;

        int leader = trickLeader;
        if (who == leader) return true;

        int suitLed = suitOf(playedCards[leader]);
        int best = playedCards[trickLeader];
        for (int j = 0; j < playerCount; j++) {
            int played = playedCards[j];
            if (played >= 0 && isHigherCard(played, best)) {
                best = playedCards[j];
            }
        }

        // Following suit is legal unless beating is compulsory (playHigherCards or a trump lead),
        // the best card is of the led suit, this card does not beat it, and another card of the
        // suit would.
        if (suitOf(card) == suitLed) {
            if (suitOf(best) == suitLed) {
                if ((tableInfo.playHigherCards || suitLed == trumpSuit) && !isHigherCard(card, best)) {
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
            // Not following is illegal while a card of the led suit is held.
            int k=0;
            while (k < hand.length && suitOf(hand[k]) != suitLed) k++;
            if (k < hand.length) return false;

            // For a void seat, a winning card is fine, and so is any trump when beating is not
            // compulsory; otherwise a held winning card must be played, then a trump, and a side
            // card only with no trump.
            if (isHigherCard(card, best)) return true;
            if (!tableInfo.playHigherCards && suitOf(card) == trumpSuit) return true;

            k=0;
            while (k < hand.length && !isHigherCard(hand[k], best)) k++;
            if (k < hand.length) return false;

            if (suitOf(card) == trumpSuit) return true;

            k=0;
            while (k < hand.length && suitOf(hand[k]) != trumpSuit) k++;
            return k >= hand.length;
        }
    }

    /**
     * Rank 0 is skipped only in the 80-card deck.
     */
    protected boolean isAllowedCount(int rank) {
        return !isFourHanded() || rank != 0;
    }

    /**
     * Called each tick with the elapsed time: counts roundCount down and performs the due action
     * of the current state, letting computer seats act offline. Returns true after a computer bid
     * or a new deal.
     */
    @Override
    public synchronized boolean updateClock(int elapsed) {
        int previousTimer = roundCount;
        if (roundCount > 0) {
            roundCount -= elapsed;
            // On expiry in state 3 with sound on, the first expiry plays the slide and allows one
            // more tick; preferDefense resets once the trick moves on.
            if (roundCount <= 0) {
                if (state==3 && !preferDefense) {
                    preferDefense = true;
                    if (GameSettingsStore.soundVolume > 0) {
                        activity.soundPlayer.playSound(com.cyvanor.soldanor.R.raw.slide);
                        roundCount = 1;
                    }
                } else preferDefense = false;
            } else preferDefense = false;
        } else preferDefense = false;

        switch (state) {
            case 1:
                // Computer seats act only offline; online their moves come by packet.
                if (currentPlayer != 0 && !started)
                    selectCard(chooseComputerCard(), true);
                break;
            case 2:
                playCard();
                break;
            case 3:
                collectTrick();
                break;
            case 4:
                // Computer passing waits until roundCount runs out.
                if (currentPlayer != 0 && !started && roundCount <= 0) {
                    arrangeHand();
                    roundCount = 1;
                }
                break;
            case 6:
                if (currentPlayer != 0 && !started && roundCount <= 0) {
                    meldPoints[currentPlayer] = chooseBid();
                    completeTrick();
                    return true;
                }
                break;
            case 8:
                passTurn();
                break;
            case 10:
                if (currentPlayer != 0 && !started && roundCount <= 0)
                    setTrump(pickBestSlot(), true);
                break;
            case 16:
                // Online play waits for every seat's melds before the first trick.
                boolean allArranged = true;
                for (int i = 0; i < playerCount; i++) {
                    if (melds[i] == null) { allArranged = false; break; }
                }
                if (allArranged) beginTrick();
                break;
            case 17:
                // After everyone passed: a new deal offline, or sendLeave online once, when the
                // timer has just run out.
                if (roundCount > 0) break;
                if (!started) {
                    startRound();
                    return true;
                }
                if (previousTimer > 0) sendLeave();
                break;
            case 18:
                if (currentPlayer != 0 && !started) maybeAutoPass();
                break;
        }
        return false;
    }

    /**
     * Marriage rule check for a trump suit: the holder (the declarer once tricks exist, else the
     * current seat) needs the suit's rank-3 and rank-2 cards. Online hands that cannot be seen are
     * judged from their shown melds.
     */
    protected boolean canCashMeld(int suit) {
        if (!tableInfo.mustHaveMarriage) return true;
        int who;
        if (trickHistory != null && trickHistory.length > 0) who = declarer;
        else who = currentPlayer;
        if (started && (who != 0 || isSpectator())) {
            // the hand is not visible here, so rely on the melds already shown
            int[] mt = melds[who];
            if (mt != null) {
                if (mt[cardIndexOf(3, suit)] == 0 || melds[who][cardIndexOf(2, suit)] == 0)
                    return false;
            }
        } else {
            // kDead and aDead record that rank 3 and rank 2 of the suit are in the hand or were
            // played by that seat.
            boolean kDead=false, aDead=false;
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

	/**
	 * Chooses a lead for a computer seat. It builds per-suit estimates of unseen copies, cards
	 * likely to lose and cards that can win, then settles on a suit through a series of cases and
	 * leads pickCardIndex's rank in it.
	 */
	protected int chooseDiscard() {
		int[] suitCounts = countSuits(currentPlayer);
		int[][] pTotSuitCounts = computeSuitCounts();
		boolean[][] legal = computeLegalPlays(suitCounts, pTotSuitCounts);
		int myTeamMate = nextPlayer(currentPlayer);
		// The two opponents on either side; -1 when that neighbour is the partner.
		int o1 = (currentPlayer + 1) % playerCount;
		int o2 = (currentPlayer + playerCount - 1) % playerCount;
		if (o1 == myTeamMate)
			o1 = -1;
		if (o2 == myTeamMate)
			o2 = -1;
		// Copies of each card index that are already out of play
		int knownDead[] = new int[24];
		for (int i = 0; i < 24; i++)
			for (int j = 0; j < playerCount; j++)
				knownDead[i] += (cardCounts[j][i]);
		// A kitty declarer knows that its discards are out of play.
		if (hasExtra && currentPlayer == declarer) {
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
					// guaranteedCashers is the number of unseen copies of the suit held by the
					// other seats.
					guaranteedCashers[i] += basePoints - suitCounts[cardIndex(j, i)] - knownDead[cardIndex(j, i)];
				}
			}
			int potentialFollows = 0;
			for (int j = 0; j < playerCount; j++) {
				if (j == currentPlayer) continue;
				if (canFollowSuit(j, i, legal)) {
					potentialFollows++;
				}
			}
			if (i == trumpSuit) {
				// At most two followers are counted for drawing trumps at once.
				maxTrumpBury = Math.min(potentialFollows, 2);
			}
			int myCashRemaining = 0;
			int potentialHandsLeft = 0;
			int deadCount = 0;
			for (int j = 5; j >= 0; j--) {
				if (isAllowedCount(j)) {
					// (unseen + followers - 1) / followers is a ceiling: 5 unseen copies over 2
					// followers give 3 rounds. Own cards beyond what those rounds allow go into
					// potentialDegHands.
					myCashRemaining = Math.max(myCashRemaining, Math.min(potentialHandsLeft, (guaranteedCashers[i] + potentialFollows - 1) / Math.max(1, potentialFollows) - potentialDegHands[i]));
					int degCount = Math.max(0, suitCounts[cardIndex(j, i)] - (myCashRemaining - deadCount + potentialDegHands[i]));
					potentialDegHands[i] += degCount;
					if (i != trumpSuit) {
						int safeDeg = guaranteedCashers[i] / Math.max(1, potentialFollows);
						for (int k = 0; k < playerCount; k++) {
							if (k == currentPlayer) continue;
							// A side suit in which any other seat is void but holds trumps has no
							// safe rounds.
							if (!canFollowSuit(k, i, legal) && canFollowSuit(k, trumpSuit, legal)) {
								safeDeg = 0;
							}
						}
						guaranteedBuries[i] += Math.max(0, Math.min(degCount, safeDeg - myCashRemaining - deadCount));
						potentialTouchHands[i] = suitTotals[i] - safeDeg;
					}
					deadCount += (suitCounts[cardIndex(j, i)]);
					potentialHandsLeft += (basePoints - suitCounts[cardIndex(j, i)] - knownDead[cardIndex(j, i)]);
				}
			}
			int heldAbove = 0;
			int cashTaken = 0;
			// Second pass from the top: how many own cards per rank remain after the unseen copies
			// are drawn out, into degCashersLeft; couldHandleCut notes a rank cut short under
			// higher held cards.
			for (int j = 5; j >= 0; j--) {
				if (isAllowedCount(j)) {
					int myCashLeft = Math.max(0, Math.min(basePoints - suitCounts[cardIndex(j, i)] - knownDead[cardIndex(j, i)], (guaranteedCashers[i] + potentialFollows - 1) / Math.max(1, potentialFollows) - cashTaken - degCashersLeft[i]));
					int freeDeg;
					if (heldAbove > 0 && cashTaken == 0) {
						cashTaken += myCashLeft;
						freeDeg = suitCounts[cardIndex(j, i)];
					} else {
						cashTaken += myCashLeft;
						freeDeg = Math.min(suitCounts[cardIndex(j, i)], Math.max(suitTotals[i] - cashTaken - heldAbove, 0));
					}
					if (freeDeg < suitCounts[cardIndex(j, i)] && heldAbove > 0) {
						couldHandleCut = true;
					}
					degCashersLeft[i] += freeDeg;
					heldAbove += (suitCounts[cardIndex(j, i)]);
				}
			}
			undegradedCards += suitTotals[i] - potentialDegHands[i];
		}
		boolean narrowMargin;
		boolean mustBid;
		boolean needOfferMuchBid;
		// A declarer in a four-player game compares expected totals with its bid: narrowMargin
		// when within 30 points, needOfferMuchBid when tricks still have to be earned.
		if (currentPlayer == declarer && playerCount == 4) {
			int paperTrickPoints = getTeamScore(getTeamOf(currentPlayer)) + basePoints * 125 - trickPoints[getTeamOf(o1)];
			int paperMelds = paperTrickPoints - (isFourHanded() ? 50 : getMinBid() * undegradedCards + (undegradedCards > 0 ? 10 : 0));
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
			// partnerCanCash: the partner is known to hold a side rank-5 card of a suit in which
			// this hand has lower cards.
			boolean partnerCanCash = isFourHanded();
			for (int i = 0; i < 4; i++) {
				if (i == trumpSuit) continue;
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
		// Cards likely to lose remain while an opponent may still hold trumps. With two cards
		// left, one of them a trump, the other card is led; otherwise trump is favoured.
		if (myOtherSuitRemainingCardCount > 0 && guaranteedCashers[trumpSuit] > 0 && (o1 >= 0 && canFollowSuit(o1, trumpSuit, legal) || o2 >= 0 && canFollowSuit(o2, trumpSuit, legal))) {
			if (hands[currentPlayer].length == 2 && potentialDegHands[trumpSuit] == 1 && degCashersLeft[trumpSuit] == 1
					&& guaranteedCashers[trumpSuit] > (o1 >= 0 && canFollowSuit(o1, trumpSuit, legal) ? 1 : 0) + (o2 >= 0 && canFollowSuit(o2, trumpSuit, legal) ? 1 : 0)) {
				int otherSuit = suitOf(hands[currentPlayer][0]);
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
		// 80-card deck with the partner as declarer: trump is the fallback when holding the
		// highest live trump.
		if (isFourHanded() && myTeamMate == declarer && (o1 >= 0 && canFollowSuit(o1, trumpSuit, legal) || o2 >= 0 && canFollowSuit(o2, trumpSuit, legal))) {
			int highestTrump;
			for (highestTrump = 5; highestTrump >= 0 && knownDead[cardIndex(highestTrump, trumpSuit)] >= basePoints; highestTrump--) ;
			if (highestTrump >= 0 && suitCounts[cardIndex(highestTrump, trumpSuit)] > 0) {
				fallbackSuit = trumpSuit;
			} else {
				fallbackSuit = -1;
			}
		} else {
			fallbackSuit = -1;
		}
		int discardSuit;
		// Picks discardSuit; each break leaves with the suit chosen so far.
		chosen: {
			if (mustBid) {
				if (suitTotals[trumpSuit] + guaranteedCashers[trumpSuit] > 0 && (myTeamMate != declarer || isFourHanded() || myTeamMate < 0 || !canFollowSuit(myTeamMate, trumpSuit, legal))) {
					int highestTrump;
					for (highestTrump = 5; highestTrump >= 0 && knownDead[cardIndex(highestTrump, trumpSuit)] >= basePoints; highestTrump--) ;
					if (highestTrump >= 0 && suitCounts[cardIndex(highestTrump, trumpSuit)] > 0) {
						discardSuit = trumpSuit;
						if (guaranteedCashers[trumpSuit] <= maxTrumpBury + 1) {
							break chosen;
						}
					}
					discardSuit = trumpSuit;
					if ((potentialDegHands[trumpSuit] != suitTotals[trumpSuit] || suitTotals[trumpSuit] <= 0 || suitTotals[trumpSuit] * maxTrumpBury < guaranteedCashers[trumpSuit])
							&& (!narrowMargin || potentialDegHands[trumpSuit] <= 0)) {
						if (!isFourHanded()) {
							discardSuit = -1;
							for (int i = 0; i < 4; i++) {
								if (i == trumpSuit) continue;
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
								int trumpRounds = (guaranteedCashers[trumpSuit] + maxTrumpBury - 1) / Math.max(1, maxTrumpBury);
								if (trumpRounds >= suitTotals[trumpSuit] - potentialDegHands[trumpSuit]) {
									break chosen;
								}
							}
							discardSuit = trumpSuit;
							if (suitTotals[trumpSuit] * maxTrumpBury < guaranteedCashers[trumpSuit] && currentPlayer != declarer || potentialDegHands[trumpSuit] <= 0) {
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
		// When the partner is void in trump, a side suit with the highest live card, three or more
		// unseen copies and opponents unable to ruff is preferred over trump.
		if (discardSuit == trumpSuit && needOfferMuchBid && !canFollowSuit(myTeamMate, trumpSuit, legal)) {
			for (int i = 0; i < 4; i++) {
				if (i == trumpSuit) continue;
				if (suitTotals[i] <= 0) continue;
				int highestLosing;
				for (highestLosing = 5; highestLosing >= 0 && knownDead[cardIndex(highestLosing, i)] >= basePoints; highestLosing--) ;
				if (suitCounts[cardIndex(highestLosing, i)] > 0 && guaranteedCashers[i] >= 3
						&& (canFollowSuit((currentPlayer + 1) % playerCount, i, legal) || !canFollowSuit((currentPlayer + 1) % playerCount, trumpSuit, legal))
						&& (canFollowSuit((currentPlayer + 3) % playerCount, i, legal) || !canFollowSuit((currentPlayer + 3) % playerCount, trumpSuit, legal))
						&& (discardSuit == trumpSuit || guaranteedCashers[i] > guaranteedCashers[discardSuit])) {
					discardSuit = i;
				}
			}
		}
		int trumpToss;
		// trumpToss is the highest trump rank that still has copies out.
		for (trumpToss = 5; trumpToss > 0 && knownDead[cardIndex(trumpToss, trumpSuit)] >= basePoints; trumpToss--) ;
		// Unless a top trump is being led, a suit where this hand holds the highest live card,
		// opponents cannot ruff and at least three copies are out (or no trumps are out) replaces
		// the choice; more unseen copies win ties.
		if (discardSuit != trumpSuit || discardSuit == trumpSuit && pickCardIndex(trumpSuit, suitCounts, knownDead, legal) < trumpToss) {
			int relevance = -1;
			for (int i = 0; i < 4; i++) {
				if (suitTotals[i] <= 0) continue;
				if (i != trumpSuit || o1 >= 0 && canFollowSuit(o1, trumpSuit, legal) || o2 >= 0 && canFollowSuit(o2, trumpSuit, legal)) {
					int relevantCard;
					for (relevantCard = 5; relevantCard >= 0 && knownDead[cardIndex(relevantCard, i)] >= basePoints; relevantCard--) ;
					if (suitCounts[cardIndex(relevantCard, i)] > 0 && suitCounts[cardIndex(relevantCard, i)] + knownDead[cardIndex(relevantCard, i)] < basePoints
							&& suitTotals[i] + knownDead[cardIndex(relevantCard, i)] < basePoints && (guaranteedCashers[trumpSuit] == 0 || guaranteedCashers[i] >= 3)
							&& (o1 < 0 || canFollowSuit(o1, i, legal) || !canFollowSuit(o1, trumpSuit, legal))
							&& (o2 < 0 || canFollowSuit(o2, i, legal) || !canFollowSuit(o2, trumpSuit, legal))) {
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
		// Still nothing: the side suit with a held top card that no opponent can ruff, preferring
		// more cards not expected to lose.
		if (discardSuit < 0) {
			for (int i = 0; i < 4; i++) {
				if (i == trumpSuit) continue;
				if (suitTotals[i] <= 0) continue;
				boolean opponentCanRuff = false;
				for (int j = 0; j < playerCount; j++) {
					if (j == currentPlayer) continue;
					if (!canFollowSuit(j, i, legal) && canFollowSuit(j, trumpSuit, legal)) {
						opponentCanRuff = true;
					}
				}
				if (opponentCanRuff) continue;
				int minimumPlayableRank;
				for (minimumPlayableRank = 5; minimumPlayableRank >= 0 && knownDead[cardIndex(minimumPlayableRank, i)] >= basePoints; minimumPlayableRank--) ;
				if (suitCounts[cardIndex(minimumPlayableRank, i)] > 0 && (discardSuit < 0 || suitTotals[i] - potentialDegHands[i] > suitTotals[discardSuit] - potentialDegHands[discardSuit])) {
					discardSuit = i;
				}
			}
		}
		// Lead a suit the partner is void in but can ruff, while the next opponent still follows.
		if (discardSuit < 0 && myTeamMate >= 0 && (isFourHanded() || myTeamMate != declarer) && canFollowSuit(myTeamMate, trumpSuit, legal)
				&& (o1 >= 0 && canFollowSuit(o1, trumpSuit, legal) || o2 >= 0 && canFollowSuit(o2, trumpSuit, legal))) {
			int starterColorFromPartnerStrength = -1;
			for (int i = 0; i < 4; i++) {
				if (i == trumpSuit) continue;
				if (suitTotals[i] <= 0) continue;
				if (canFollowSuit(myTeamMate, i, legal)) continue;
				if (o2 >= 0 && !canFollowSuit(o2, i, legal)) continue;
				if (starterColorFromPartnerStrength >= 0) {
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
		// 80-card deck: after the partner dropped a rank-5 card on this seat's winning trick, lead
		// that suit's rank 3, or the highest held card below rank 5.
		if (discardSuit < 0 && isFourHanded() && trickHistory != null && playerCount == 4) {
			for (int k = 0; k < trickHistory.length; k++) {
				if (rankOf(trickHistory[k][myTeamMate]) != 5) continue;
				int[] trick = trickHistory[k];
				if (trick[4] != currentPlayer) continue;
				if ((trick[5] == currentPlayer || trick[5] == o2) && rankOf(trick[currentPlayer]) == 5) {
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
		// Same for a partner's dropped rank-1 card, latest trick first, when this seat won with a
		// side rank-5 card.
		if (discardSuit < 0 && isFourHanded() && trickHistory != null && playerCount == 4) {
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
		// Prefer the side suit in which the partner most likely holds the top live card; a suit
		// drops to -1 when the left opponent holds it or can ruff.
		if (discardSuit < 0 && myTeamMate >= 0) {
			int bestSlot = -1;
			for (int i = 0; i < 4; i++) {
				if (i == trumpSuit) continue;
				if (suitTotals[i] <= 0) continue;
				int value;
				for (value = 5; value >= 0 && knownDead[cardIndex(value, i)] == basePoints; value--) ;
				int teamMateHolding = pTotSuitCounts[myTeamMate][cardIndex(value, i)] - cardCounts[myTeamMate][cardIndex(value, i)] + knownDead[cardIndex(value, i)];
				if (o1 >= 0 && (pTotSuitCounts[o1][cardIndex(value, i)] - cardCounts[o1][cardIndex(value, i)] > 0
						|| !canPlayAnyCard(o1, i, legal) && canFollowSuit(o1, trumpSuit, legal))) {
					teamMateHolding = -1;
				}
				if (teamMateHolding > bestSlot) {
					bestSlot = teamMateHolding;
					discardSuit = i;
				}
			}
			if (discardSuit < 0) {
				// Otherwise count penalties per suit from the partner's discards and, in the
				// 80-card deck, ruffing opponents (+30) or a partner without the top card (+20),
				// and take the least penalised suit the partner can follow.
				int[] denySuit = new int[4];
				if (trickHistory != null) {
					for (int k = 0; k < trickHistory.length; k++) {
						int[] trick = trickHistory[k];
						if (suitOf(trickHistory[k][myTeamMate]) != suitOf(trick[trick[5]]) && suitOf(trickHistory[k][myTeamMate]) != trumpSuit) {
							for (int j = 0; j < k; j++) {
								int[] earlier = trickHistory[j];
								if (suitOf(trickHistory[j][myTeamMate]) != suitOf(earlier[earlier[5]]) && suitOf(trickHistory[j][myTeamMate]) != trumpSuit
										&& rankOf(trickHistory[j][myTeamMate]) >= rankOf(trickHistory[k][myTeamMate])) {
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
							denySuit[i] += 30;
							continue;
						}
						int value;
						for (value = 5; value >= 0 && knownDead[cardIndex(value, i)] == basePoints; value--) ;
						if (value < 0 || !legal[myTeamMate][cardIndex(value, i)]) {
							denySuit[i] += 20;
						}
					}
				}
				for (int i = 0; i < 4; i++) {
					if (i == trumpSuit) continue;
					if (suitTotals[i] <= 0) continue;
					if (!canFollowSuit(myTeamMate, i, legal)) continue;
					if (discardSuit < 0 || denySuit[discardSuit] > denySuit[i]) {
						discardSuit = i;
					}
				}
			}
		}
		// Last resort: any held suit, preferring side suits with fewer cards expected to lose.
		if (discardSuit < 0) {
			for (int i = 0; i < 4; i++) {
				if (suitTotals[i] <= 0) continue;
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
		// findCardIndex turns the chosen rank back into a hand position.
		return findCardIndex(cardIndex(pickCardIndex(discardSuit, suitCounts, knownDead, legal), discardSuit));
	}

	/**
	 * Chooses the computer's trump. Each suit allowed by the marriage rule scores its meld value,
	 * blended toward expectedPoints by BotSettings.g_bot_max_dev percent when cards will be
	 * passed, plus scoreMove. Ties keep the lower suit, and suit 0 is returned when nothing scores
	 * above 0.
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
					// A meld of 100, an expected 160 and a deviation of 50 give 130.
					local += ((expectedPoints(slot) - local) * BotSettings.g_bot_max_dev / 100);
				}
				int val = local + scoreMove(slot);
				if (playerCount == 4 && slot != 3 && slot != 0 && handSize > 0 && !hasExtra) {
					// Bonus for held cards of suit 0 rank 2 and suit 3 rank 1
					int challengedCards = 0;
					for (int j = 0; j < hands[currentPlayer].length; j++) {
						if (((suitOf(hands[currentPlayer][j]) == 0 && rankOf(hands[currentPlayer][j]) == 2) || (suitOf(hands[currentPlayer][j]) == 3 && rankOf(hands[currentPlayer][j]) == 1))) {
							challengedCards++;
						}
					}
					// Four players with partner passing and trump other than 0 or 3: 20 per fixed
					// card held, as long as there are no more than handSize.
					if (challengedCards <= handSize) {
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


    /**
     * Restores what writeState wrote. The first byte is the state, and zero means nothing else was
     * stored; fields added over time are read only when GameSettingsStore.saveVersion says they
     * exist.
     */
    public synchronized void load(DataInputStream src) throws Exception {
        byte version = (byte) (state = src.readByte());

        if (version != 0) {
            if (GameSettingsStore.saveVersion >= 17) {
                bonusPending = src.readBoolean();
                // Version 17 reads the flag but discards it.
                if (GameSettingsStore.saveVersion == 17)
                    bonusPending = false;
            }

            if (GameSettingsStore.saveVersion >= 21) {
                hasExtra = src.readBoolean();
                playerCount = src.readByte();
                bidCount = src.readByte();
            }

            basePoints = src.readByte();
            dealer = src.readByte();
            currentPlayer = src.readByte();
            trickLeader = src.readByte();
            declarer = src.readByte();
            trumpSuit = src.readByte();
            handSize = src.readByte();
            bidAmount = src.readByte();
            cardCount = src.readInt();

            playedCards = ActivityHelper.readInts(src);
            pendingCards = ActivityHelper.readInts(src);
            pendingMeld = ActivityHelper.readInts(src);
            bonusOrder = ActivityHelper.readInts(src);
            roundScores = ActivityHelper.readInts(src);
            trickPoints = ActivityHelper.readInts(src);
            meldPoints = ActivityHelper.readInts(src);
            bidCards = ActivityHelper.readInts(src);
            if (GameSettingsStore.saveVersion >= 21)
                bidFailures = ActivityHelper.readInts(src);
            cardCounts = new int[playerCount][];
            hands = new int[playerCount][];
            melds = new int[playerCount][];
            canPlayCard = new boolean[playerCount][];
            for (int i = 0; i < playerCount; ++i) {
                cardCounts[i] = ActivityHelper.readInts(src);
                hands[i] = ActivityHelper.readInts(src);
                melds[i] = ActivityHelper.readInts(src);
                canPlayCard[i] = new boolean[24];
                for (int j = 0; j < 24; ++j) {
                    canPlayCard[i][j] = src.readByte() != 0;
                }
            }
            trickHistory = new int[src.readByte()][];
            for (int i = 0; i < trickHistory.length; ++i) {
                trickHistory[i] = ActivityHelper.readInts(src);
            }
            // An empty trick list is kept as null, as the rest of the code expects.
            if (trickHistory.length == 0) trickHistory = null;
            if (GameSettingsStore.saveVersion >= 3) {
                bidHistory = new int[src.readByte()][];
                for (int i = 0; i < bidHistory.length; ++i) {
                    bidHistory[i] = ActivityHelper.readInts(src);
                }
            } else bidHistory = null;
            clearStaleSave();
            // Deck size is not stored but follows from basePoints.
            cardsPerSeat = isFourHanded() ? 80 : 48;
            // Meld tables depend on trump, so they are rebuilt outside state 6.
            if (state != 6)
                buildTables(trumpSuit);
            initSeats();

            clearStaleSave();
        }

        // tableInfo and the stats bucket come from the offline settings and the player count.
        tableInfo = GameSettingsStore.settings;
        stats = activity.singlePlayerStats[playerCount == 3 ? 0 : 1];
        if (playerCount == 3) seatCount = 3;
        else seatCount = 2;
    }

    /**
     * True when findWinner returns 0 or -1.
     */
    public boolean isFinished() {
        return findWinner() <= 0;
    }

    /**
     * C(n, k) with a cache; k outside 0..n gives 0, and n must be below cardsPerSeat. The product
     * loop keeps values whole: C(5, 2) is 5/1 = 5, then 5·4/2 = 10.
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
            // A stored zero means not yet computed, since every valid coefficient is at least 1.
            if (cached > 0.0) {
                return cached;
            }
            double result = 1.0;
            for (int i = 1; i <= k; i++) {
                result = result * (n + 1 - i) / i;
            }
            binomialCache[n][k] = result;
            return result;
        }
        return 0.0;
    }

    //BID SELECTION
    protected int chooseBid() {
        // Chooses the computer's bid, or -1 to pass: opening jumps in the bonus-option partnership
        // game, then a bid sized by the best trump's meld and trick estimate, with rules for
        // closing an auction and supporting the partner.
        int partner = nextPlayer(currentPlayer);
        int minBid = computeTargetBid();
        // Four players assume basePoints * 25 from the partner unless the auction says more.
        int bonus = playerCount == 4 ? basePoints * 25 : 0;
        boolean canRaise;
        int reserve;
        if (hasMelds()) {
            // has this seat bid already?
            int idx = 0;
            while (idx < bidHistory.length && bidHistory[idx][0] != currentPlayer) {
                idx++;
            }
            // First bid by this seat while the partner is still in: jump 10 per hundred of the
            // weakest trump's meld from 180 up; 250 gives (250 + 40) / 100 - 1 = 1 step.
            if (idx >= bidHistory.length && meldPoints[partner] != -1) {
                int lowest = 0;
                for (int trump = 0; trump < 4; trump++) {
                    buildTables(trump);
                    int score = scoreHand(currentPlayer, false);
                    if (trump == 0 || lowest > score) {
                        lowest = score;
                    }
                }
                int steps;
                if (lowest >= 180) {
                    steps = (lowest + 40) / 100 - 1;
                } else {
                    steps = 0;
                }
                // At the opening bid, a hand with a rank-5 card in every suit jumps one step, and
                // any other jump grows by one.
                if (minBid == tableInfo.initialBid) {
                    if (steps == 0) {
                        int[] counts = countSuits(currentPlayer);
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
                    // Steps are 10 points each; with a bid scale of 50 at 600 and above the jump
                    // becomes 590, 650, 700 or +50.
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
            while (pos < bidHistory.length && bidHistory[pos][0] != partner) {
                pos++;
            }
            if (pos < bidHistory.length) {
                // raise is how far the partner went over the bid before; large jumps by a local or
                // human partner count as 10.
                int raise = bidHistory[pos][1] - (pos > 0 ? bidHistory[pos - 1][1] : tableInfo.initialBid);
                if (partner == 0 || started && !activity.gameController.isSeatFree(partner)) {
                    if (bidHistory[pos][1] >= 600 && tableInfo.bidIncrement == 50
                            && (pos == 0 || bidHistory[pos - 1][1] < 600) || raise > 100) {
                        raise = 10;
                    }
                }
                if (tableInfo.bidIncrement == 50 && raise > 10 && pos > 0) {
                    if (bidHistory[pos - 1][1] >= 580) {
                        if (raise == 50) {
                            raise = 10;
                        } else {
                            int partnerBid = bidHistory[pos][1];
                            if (partnerBid > 700) {
                                raise = 40;
                            } else if (partnerBid > 600) {
                                raise = 30;
                            }
                        }
                    }
                }
                // A raise of 30 gives bonus 300 and reserve 260; a raise of 20 reserves 180.
                bonus = Math.max(Math.min(raise, 100), 10) * 10;
                reserve = bonus > 100 ? bonus - 40 : 0;
                if (raise == 20) {
                    reserve = 180;
                }
                if (pos == 0 && bidHistory[pos][1] == tableInfo.initialBid + 10) {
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
        // Pass when no suit satisfies the marriage rule.
        if (!anyCardPlayable()) {
            return -1;
        }
        boolean opponentsPassed;
        if (playerCount == 4) {
            // Both opponents have passed.
            opponentsPassed = meldPoints[(currentPlayer + 1) % playerCount] == -1
                    && meldPoints[(currentPlayer + 3) % playerCount] == -1;
        } else {
            opponentsPassed = false;
        }

        int bestRaise = 0;
        int bestTotal = 0;
        // compute maximum scores
        for (int trump = 0; trump < 4; trump++) {
            if (canCashMeld(trump)) {
                buildTables(trump);
                int meld = scoreHand(currentPlayer, false);
                int share;
                int extra;
                if (!opponentsPassed) {
                    // Meld is blended toward expectedPoints; extra adds the expected trick value
                    // of passed cards and the partner.
                    meld += (expectedPoints(trump) - meld) * BotSettings.g_bot_max_dev / 100;
                    if (playerCount != 4) {
                        extra = handSize * getMinBid() * BotSettings.g_bot_max_dev / 100;
                    } else {
                        share = (bonus - reserve + handSize * 5
                                + Math.max((basePoints * 125 - scoreMove(trump)) / 3, handSize * getMinBid()))
                                * BotSettings.g_bot_max_dev / 50;
                        extra = share + reserve;
                    }
                } else {
                    share = (basePoints * 100 - scoreMove(trump)) / 3;
                    extra = share + reserve;
                }
                // A suit whose meld and tricks reach the table minimums may set the bid target;
                // other suits get -10000 so they cannot lead bestTotal.
                if (meld + bonus >= tableInfo.minimumMeld && (tableInfo.minimumTricksScore <= 20
                        || scoreMove(trump) + (hasExtra ? handSize * 10 : 0)
                        >= tableInfo.minimumTricksScore / (playerCount / seatCount))) {
                    if (playerCount == 4 || tableInfo.minimumTricksScore <= 20) {
                        bestRaise = Math.max(bestRaise,
                                scoreHand(currentPlayer, false)
                                + Math.max(scoreMove(trump) / (playerCount == 3 ? 2 : 1), tableInfo.minimumTricksScore)
                                + Math.max(0, reserve - (isFourHanded() ? 0 : 40)));
                    }
                } else {
                    meld -= 10000;
                }
                int total = meld + scoreMove(trump) + extra;
                if (total > bestTotal) {
                    bestTotal = total;
                }
            }
        }
        int target;
        if (!canRaise) {
            target = 0;
        } else {
            // Rounded down to 10, and above 600 with a scale of 50 down to 50: 637 gives 630, then
            // 600.
            int rounded = bestRaise - bestRaise % 10;
            target = rounded > 600 && tableInfo.bidIncrement == 50 ? rounded - rounded % 50 : rounded;
        }
        // 80-card partnership game after both opponents passed: count this team's consecutive bids
        // and pass when the best trump is not clearly better than the worst; two bids need a gap
        // of 200.
        if (isFourHanded() && playerCount == 4 && opponentsPassed && canRaise) {
            // count the bids made by this team
            boolean jumpChecked = false;
            int bids = -2;
            int run = -2;
            for (int i = 0; i < bidHistory.length; i++) {
                int[] entry = bidHistory[i];
                int seat = entry[0];
                if (seat != currentPlayer && seat != partner) {
                    run = -2;
                } else {
                    bids++;
                    run++;
                    if (bids == 1 && !jumpChecked) {
                        int[] previous = bidHistory[i - 1];
                        int previousSeat = previous[0];
                        if ((previousSeat == currentPlayer || previousSeat == partner) && entry[1] == roundUpBid(previous[1])) {
                            if (tableInfo.bonusOption && tableInfo.stickTheDealer) {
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
                int score = scoreHand(currentPlayer, false) + scoreMove(trump);
                if (trump == 0 || worst > score) {
                    worst = score;
                }
                if (canCashMeld(trump)) {
                    best = Math.max(score, best);
                }
            }
            if (teamBids > 0 && best - worst < (teamBids - 1) * 50 + 150) {
                return -1;
            }
        }
        int opponentScore = 0;
        for (int seat = 0; seat < playerCount; seat++) {
            if (getTeamOf(currentPlayer) != getTeamOf(seat)) {
                opponentScore = Math.max(opponentScore, roundScores[getTeamOf(seat)]);
            }
        }
        // Three players under stick-the-dealer: when the dealer is near the target and this hand
        // cannot win, pass at the initial bid unless the trump choice matters by 1000 or more.
        if (playerCount == 3) {
            if (currentPlayer != dealer && tableInfo.stickTheDealer
                    && roundScores[getTeamOf(currentPlayer)] + bestTotal < cardCount) {
                int dealerScore = roundScores[getTeamOf(dealer)];
                if (dealerScore + (isFourHanded() ? 500 : 100) >= cardCount) {
                    int initialBid = tableInfo.initialBid;
                    if (minBid == initialBid && initialBid >= (!isFourHanded() ? 200 : 500)) {
                        int best = 0;
                        int worst = 0;
                        for (int trump = 0; trump < 4; trump++) {
                            buildTables(trump);
                            int score = scoreHand(currentPlayer, false) + scoreMove(trump);
                            if (trump == 0 || worst > score) {
                                worst = score;
                            }
                            if (canCashMeld(trump)) {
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
        // Bid when the hand is worth minBid and the score situation calls for it: the target
        // capped at 600, or just minBid once the opponents passed, and never below minBid.
        if (bestTotal >= minBid && (tableInfo.mustBidToWin
                || roundScores[getTeamOf(currentPlayer)] + (isFourHanded() ? 400 : 100) <= cardCount
                || opponentScore + (isFourHanded() ? 700 : 400) >= cardCount)) {
            return Math.max(minBid, Math.min(opponentsPassed ? minBid : 600, target));
        }
        // Bonus-option with stick-the-dealer: support the partner with the next legal bid when the
        // partner is dealer at the opening bid with the right-hand opponent passed, or the
        // partner's last bid is a modest raise.
        if (playerCount == 4 && tableInfo.bonusOption && tableInfo.stickTheDealer) {
            // decide whether to support the partner's bid
            boolean support;
            if (partner == dealer) {
                int partnerMeld = meldPoints[partner];
                support = partnerMeld <= tableInfo.initialBid && partnerMeld != -1
                        && meldPoints[(currentPlayer + 3) % playerCount] == -1;
            } else {
                support = false;
            }
            if (hasMelds()) {
                int pos = 0;
                while (pos < bidHistory.length && bidHistory[pos][0] != partner) {
                    pos++;
                }
                if (pos == bidHistory.length - 1
                        && bidHistory[pos][1] != (pos > 0 ? roundUpBid(bidHistory[pos - 1][1]) : tableInfo.initialBid)) {
                    int partnerBid = bidHistory[pos][1];
                    int raise = partnerBid - (pos > 0 ? bidHistory[pos - 1][1] : tableInfo.initialBid);
                    if (raise <= 100 && partnerBid < 600
                            || tableInfo.bidIncrement == 50 && raise <= 100 && partnerBid > 600
                            || partnerBid == 1000 && (partner == 0 || started && !activity.gameController.isSeatFree(partner))
                            && (pos == 0 || bidHistory[pos - 1][1] <= 900)) {
                        support = true;
                    }
                }
            }
            if (support) {
                for (int trump = 0; trump < 4; trump++) {
                    if (canCashMeld(trump)) {
                        return computeTargetBid();
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Returns the winning team, -1 while the game goes on, or 0 before scores exist. Checks in
     * order a take-all, a team below -cardCount, the declarer's made contract at the target, the
     * failed-contract limit, and the highest score at the target.
     */
    public int findWinner() {
        if (roundScores != null && bidCards != null) {
            if (tableInfo.takingAllBonus && trickPoints != null) {
                for (int seat = 0; seat < playerCount; seat++) {
                    if (hasWinningBid(getTeamOf(seat))) {
                        return seat;
                    }
                }
            }
            if (seatCount == 2 && tableInfo.surrenderScore == 0) {
                for (int team = 0; team < seatCount; team++) {
                    if (roundScores[team] < -cardCount) {
                        return 1 - team;
                    }
                }
            }
            if (computeSeatScore(getTeamOf(declarer)) > 0 && roundScores[getTeamOf(declarer)] >= cardCount) {
                return getTeamOf(declarer);
            }
            if (bidCount > 0) {
                for (int team = 0; team < seatCount; team++) {
                    // A team out of contracts ends the game; the result is a team still in,
                    // replaced only by a higher-scoring one.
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
            if (roundScores[getTeamOf(declarer)] >= cardCount) {
                return getTeamOf(declarer);
            }
            int leader = 0;
            for (int team = 0; team < seatCount; team++) {
                if (roundScores[team] > roundScores[leader]) {
                    leader = team;
                }
            }
            if (roundScores[leader] >= cardCount) {
                return leader;
            }
            return -1;
        }
        return 0;
    }

    /**
     * Suit sort weights; trump gets 3 so it sorts last, and trump 1 gives weights 2, 3, 0, 1 for
     * suits 0 to 3. Before trump the suits keep their own order.
     */
    protected void initSeats() {
        cardRanks = new int[4];
        for (int k = 0; k < 4; ++k) {
            cardRanks[k] = trumpSuit >= 0 ? (k + 3 - trumpSuit) % 4 : k;
        }
    }

    // ACTION CHECK
    public boolean checkPlayAllowed() {
        // Called when a packet does not fit the local state. States outside the listed set return
        // false, as does state 16 once cardCounts exist; otherwise queued messages are dropped up
        // to the next type-0 message and, with none queued, sendReady is sent.
        int state = this.state;
        if (state != 1 && state != 4 && state != 6 && state != 7 && state != 10 && state != 11) {
            switch (state) {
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
        ArrayList pool = activity.gameController.queuedGameMessages;
        while (pool.size() > 0 && ((byte[]) pool.get(0))[0] != 0)
            pool.remove(0);
        if (pool.size() == 0)
            sendReady();
        return true;
    }

    /**
     * While recording, keeps the record and runs the consistency check after each one; failures
     * are ignored.
     */
    public void addRecord(int[] records) {
        if (debugPending) {
            try {
                history.add(records);
                saveIfDone();
            } catch (Exception e) {

            }
        }
    }

    /**
     * The bonus-option partnership game with the 80-card deck and an auction log.
     */
    public boolean hasMelds() {
        return playerCount == 4 && isFourHanded() && bidHistory != null && tableInfo.bonusOption;
    }

    /**
     * Kitty points go to the declarer's team: offline the real kitty cards, online all points no
     * team has taken.
     */
    protected void computeExtraScore() {
        if (!hasExtra) return;
        int value = 0;
        if (!started) {
            for (int k = 0; k < pendingCards.length; ++k) {
                value += cardPoints(pendingCards[k]);
            }
        } else {
            value = basePoints * 125;
            for (int k = 0; k < seatCount; ++k) value -= trickPoints[k];
        }
        trickPoints[getTeamOf(declarer)] += value;
        if (!isSpectator()) {
            // These per-player totals are indexed by bidder seat, while trickPoints is indexed by
            // team.
            stats.tricksPointTotals[declarer] += value;
            stats.pointTotals[declarer] += value;
        }
    }

    /**
     * Slide sound when a trick or pass is about to move.
     */
    public void playSlideSound() {
        int state = this.state;
        if (state == 3 && roundCount <= 0 || state == 8 && roundCount <= 0) {
            activity.soundPlayer.playSound(com.cyvanor.soldanor.R.raw.slide);
        }
    }

    /**
     * Records a finished game once (waiting guards repeats): win and score stats, best and worst
     * results, places for three players, and analytics properties.
     */
    protected void reportRoundEnd() {
        if (isSpectator() || waiting) {
            return;
        }
        waiting = true;
        stats.gamesFinished++;
        if (isFinished()) {
            stats.gamesWon++;
        }

        if (playerCount == 4) {
            stats.scoreDifference += roundScores[0] - roundScores[1];
            if (roundScores[0] - roundScores[1] > stats.bestResults[0] - stats.bestResults[1] || stats.gamesFinished == 1) {
                stats.bestResults[0] = roundScores[0];
                stats.bestResults[1] = roundScores[1];
            }
            if (roundScores[0] - roundScores[1] < stats.worstResults[0] - stats.worstResults[1] || stats.gamesFinished == 1) {
                stats.worstResults[0] = roundScores[0];
                stats.worstResults[1] = roundScores[1];
            }
            if (started && Math.max(roundScores[0], roundScores[1]) >= this.cardCount && !bidderWon) {
                activity.gameController.achievementTracker.onHandPlayed();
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
                            if (roundScores[j] > roundScores[i] && (bidCount <= 0 || bidFailures[j] < bidCount) || (bidCount > 0 && bidFailures[i] >= bidCount)) {
                                place++;
                            }
                        }
                    }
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
                activity.gameController.achievementTracker.onHandPlayed();
            }
        }

        if (getGameFragment() != null) {
            String orientation = getGameFragment().isPortrait() ? "vertical" : "horizontal";
            activity.analytics.setUserProperty("screen_orientation", orientation);
        }
        // Shorter screen side rounded to the nearest 120: 700 gives 760 / 120 = 6, so 720.
        String minDimension = String.valueOf((Math.min(TableFragment.screenWidth, TableFragment.screenHeight) + 60) / 120 * 120);
        activity.analytics.setUserProperty("screen_min_side", minDimension);

        // Largest milestone reached across all game counters; 12 games give 10.
        int[] milestones = {3, 10, 30, 100};
        int gamesCompleted = activity.singlePlayerStats[0].gamesStarted + activity.ratedStats[0].gamesStarted + activity.friendlyStats[0].gamesStarted + activity.singlePlayerStats[1].gamesStarted + activity.ratedStats[1].gamesStarted + activity.friendlyStats[1].gamesStarted;
        int milestoneIndex = 0;
        while (milestoneIndex < milestones.length && milestones[milestoneIndex] <= gamesCompleted) {
            milestoneIndex++;
        }
        if (milestoneIndex > 0) {
            activity.analytics.setUserProperty("games_finished", String.valueOf(milestones[milestoneIndex - 1]));
        }

        if (!started) {
            activity.analytics.setUserProperty("players", String.valueOf(tableInfo.players));
            activity.analytics.setUserProperty("decks", tableInfo.doubleDeck ? "single" : "double");
            activity.analytics.setUserProperty("cards_passed", String.valueOf(tableInfo.cardsPassed));
            if (tableInfo.cardsPassed > 0) {
                activity.analytics.setUserProperty("kitty", tableInfo.kittyExchange ? "on" : "off");
            }
            activity.analytics.setUserProperty("max_sets", String.valueOf(tableInfo.maxSets));
            activity.analytics.setUserProperty("minimum_bid", tableInfo.formatScore(tableInfo.initialBid));
            activity.analytics.setUserProperty("final_score", tableInfo.formatScore(tableInfo.finalScore));
        }
        activity.analytics.setUserProperty("navigation_bar", GameSettingsStore.showNavigationBar ? "show" : "hide");
        activity.analytics.setUserProperty("cards_style", String.valueOf(GameSettingsStore.cardStyle));
        activity.analytics.setUserProperty("dim_invalid_cards", GameSettingsStore.dimInvalidCards ? "on" : "off");
        // Palette index of the table colour, -1 when absent.
        int colorIndex = ColorSampleAdapter.colors.length - 1;
        while (colorIndex >= 0 && ColorSampleAdapter.colors[colorIndex] != GameSettingsStore.tableColor) {
            colorIndex--;
        }
        activity.analytics.setUserProperty("background", String.valueOf(colorIndex));
        activity.logEvent("level_end", "won", isFinished() ? "yes" : "no", "level", gamesCompleted, "type", started ? isInRoom() ? "friendly" : "rated" : "single-player");
    }

    /**
     * The partner seat: the opposite seat with four players. With three players the two defenders
     * count as partners only after trump and while the contract is undecided; the declarer and
     * decided hands get -1.
     */
    protected int nextPlayer(int seat) {
        if (playerCount == 4) {
            return (seat + 2) % playerCount;
        }
        if (trumpSuit < 0) {
            return -1;
        }
        // Decided when the declarer's meld and tricks already reach the bid, or cannot reach it
        // even with all points left, and the minimum-tricks rule is settled either way.
        if (bidCards[declarer] + trickPoints[declarer] >= meldPoints[declarer] || bidCards[declarer] + (basePoints * 125 - trickPoints[(declarer + 1) % playerCount] - trickPoints[(declarer + 2) % playerCount]) < meldPoints[declarer]) {
            if (trickPoints[declarer] >= this.tableInfo.minimumTricksScore || trickPoints[(declarer + 1) % playerCount] + trickPoints[(declarer + 2) % playerCount] > basePoints * 125 - this.tableInfo.minimumTricksScore) {
                return -1;
            }
        }
        if (seat == declarer) {
            return -1;
        }
        // With declarer 1, seat 0 pairs with 2 and seat 2 with 0.
        return (seat + 1) % playerCount == declarer ? (seat + 2) % playerCount : (seat + 1) % playerCount;
    }

    /**
     * Ends a hand by claim (state 13): the current seat's team takes the last-trick bonus and
     * every remaining card point, then kitty points are added and the hand is scored.
     */
    protected synchronized void scoreHand() {
        decayOverflow();
        int points = basePoints * 5;
        if (!started || hands[1] != null) {
            for (int i = 0; i < playerCount; i++) {
                for (int j = 0; j < hands[i].length; j++) {
                    points += cardPoints(hands[i][j]);
                }
            }
        } else {
            // Online with hidden hands, the remainder is the hand total less points already in
            // tricks.
            points = basePoints * 250 / 2;
            if (trickHistory != null) {
                for (int i = 0; i < trickHistory.length; i++) {
                    for (int j = 0; j < 4; j++) {
                        points -= cardPoints(trickHistory[i][j]);
                    }
                }
            }
        }
        trickPoints[getTeamOf(currentPlayer)] += points;

        if (!isSpectator()) {
            stats.tricksTotals[currentPlayer] += hands[0].length;
            stats.tricksPointTotals[currentPlayer] += points;
            stats.pointTotals[currentPlayer] += points;
        }
        computeExtraScore();
        scoreRound();
    }

    /**
     * Trumps, rank-5 cards, and the fixed card that matches trump 3 or 0.
     */
    protected boolean isMeldable(int card) {
        return suitOf(card) == trumpSuit || rankOf(card) == 5 || trumpSuit == 3 && suitOf(card) == 0 && rankOf(card) == 2 || trumpSuit == 0 && suitOf(card) == 3 && rankOf(card) == 1;
    }

    /**
     * Decides in state 18 whether the declarer gives up. Under surrenderScore 0 or 1, when the
     * points still needed clearly exceed what tricks can bring and no opponent would reach the
     * target from the concession, a local seat concedes via awardBonus and a computer seat goes to
     * state 19; otherwise play resumes.
     */
    protected void maybeAutoPass() {
        if (this.tableInfo.surrenderScore == 1 || this.tableInfo.surrenderScore == 0) {
            int remainingPoints = meldPoints[currentPlayer] - getTeamScore(getTeamOf(currentPlayer));
            int gainedPoints = scoreMove(trumpSuit) + (playerCount == 4 ? basePoints * 250 / 2 / 4 : 0);
            if (hasExtra) {
                for (int i = 0; i < pendingCards.length; i++) {
                    remainingPoints -= cardPoints(pendingCards[i]);
                }
            }
            boolean opponentSurrendered = false;
            if (this.tableInfo.surrenderScore != 0 && !this.tableInfo.mustBidToWin) {
                for (int team = 0; team < seatCount; team++) {
                    if (team != getTeamOf(currentPlayer) && roundScores[team] + getTeamScore(team) + (this.tableInfo.surrenderScore == 2 ? basePoints * 250 / 4 : 0) + (this.tableInfo.surrenderScore == 3 ? basePoints * 250 / 2 : 0) >= this.cardCount) {
                        opponentSurrendered = true;
                    }
                }
            }
            // With three players and two copies, needing 180 with 60 expected from tricks gives 60
            // + max(50, 95) = 155 < 180, so the hand is conceded.
            if (!opponentSurrendered && (gainedPoints + Math.max(50, (basePoints * 250 / 2 - gainedPoints) / 2) < remainingPoints || playerCount == 4 && remainingPoints > basePoints * 250 / 2 - 20 && handSize == 4 && countSuits(currentPlayer)[cardIndex(5, trumpSuit)] == 0 && computeSuitCounts()[(currentPlayer + 2) % playerCount][cardIndex(5, trumpSuit)] == 0)) {
                if (currentPlayer == 0) {
                    activity.showScreen(Screen.REMOVE_POPUP);
                    if (started) {
                        sendPass();
                    }
                    awardBonus();
                } else {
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

    /**
     * Point value of a card by rank and bidAmount.
     */
    protected int cardPoints(int card) {
        return Cards.meldPoints(rankOf(card), bidAmount);
    }

    /**
     * Value of one trick in estimates: 25 or 20 with four players; with three, 15, or 500 / (26 -
     * handSize / 3) in the 80-card deck, which is 20 for handSize 3.
     */
    protected int getMinBid() {
        if (playerCount == 4) {
            return isFourHanded() ? 25 : 20;
        }
        return isFourHanded() ? 500 / (26 - handSize / 3) : 15;
    }

    /**
     * Four players with two copies: 20 per missing top trump plus 10, else 0. One rank-5 copy, no
     * rank-4 and six trumps of 12 give (2 - 1) + min(2, 6/2 - 2) = 2, so 50.
     */
    protected int countMeldPoints(int[] counts, int suit) {
        if (isFourHanded() || playerCount != 4) {
            return 0;
        }
        int mainCards = 0;
        for (int i = 0; i <= 5; i++) {
            mainCards += counts[cardIndex(i, suit)];
        }
        int meldCards = (2 - counts[cardIndex(5, suit)]) + Math.max(0, Math.min(2 - counts[cardIndex(4, suit)], (cardsPerSeat / 4 - mainCards) / 2 - 2));
        return meldCards > 0 ? meldCards * 20 + 10 : 0;
    }

    /**
     * Rank to lead in suit. If some seat can ruff, a partner gets the highest-point card below
     * rank 5 and an opponent the lowest card; otherwise it looks for the top rank where own copies
     * outnumber unseen higher ones.
     */
    protected int pickCardIndex(int suit, int[] counts, int[] others, boolean[][] blocked) {
        int highestTaker = -1;
        for (int i = 0; i < playerCount; i++) {
            int seat = (currentPlayer + i) % playerCount;
            if (!canFollowSuit(seat, suit, blocked) && canFollowSuit(seat, trumpSuit, blocked)) {
                highestTaker = seat;
            }
        }
        if (highestTaker >= 0) {
            boolean isTeammate = getTeamOf(highestTaker) == getTeamOf(currentPlayer);
            if (isTeammate) {
                int best = -1;
                for (int r = 0; r <= 5; r++) {
                    if (counts[cardIndex(r, suit)] > 0 && (best < 0 || r < 5 && Cards.meldPoints(r, bidAmount) > Cards.meldPoints(best, bidAmount))) {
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
        // Walks down while own copies at or above a rank do not exceed the unseen copies above;
        // holding one rank-5 copy with none played stops at once, since 1 > 0.
        while (threshold >= 0 && myCount + counts[cardIndex(threshold, suit)] <= otherCount) {
            myCount += counts[cardIndex(threshold, suit)];
            otherCount += basePoints - others[cardIndex(threshold, suit)] - counts[cardIndex(threshold, suit)];
            threshold--;
        }
        if (threshold >= 0) {
            // When a higher rank still has copies out, the lead drops through exhausted ranks to
            // the lowest own card among them.
            boolean hasHigherPlayable = false;
            for (int r = threshold + 1; r <= 5; r++) {
                if (others[cardIndex(r, suit)] + counts[cardIndex(r, suit)] < basePoints) {
                    hasHigherPlayable = true;
                    break;
                }
            }
            if (hasHigherPlayable) {
                int lowestMine = threshold;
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
            // With two cards left and no higher live trump, a lower trump is led when enough lower
            // copies are out.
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
        // No rank qualified: the lowest card held, or 0.
        for (int r = 0; r <= 5; r++) {
            if (counts[cardIndex(r, suit)] > 0) {
                return r;
            }
        }
        return 0;
    }

    /**
     * Logs the current seat's bid and moves the auction on. Positive bids join bidHistory, the
     * turn goes to the next seat that has not passed, all passing redeals via state 17, and a
     * single bidder left becomes declarer.
     */
    protected synchronized void completeTrick() {
        addRecord(new int[]{bidLevel, currentPlayer, meldPoints[currentPlayer]});
        // Any non-zero entry, including a pass of -1, plays the chat sound.
        if (meldPoints[currentPlayer] != 0) {
            activity.soundPlayer.playSound(com.cyvanor.soldanor.R.raw.chat);
        }
        int remainingPlayers = 0;
        for (int i = 0; i < playerCount; i++) {
            if (meldPoints[i] != -1) {
                remainingPlayers++;
            }
        }

        if (meldPoints[currentPlayer] > 0 && bidHistory != null) {
            bidHistory = ActivityHelper.concatIntRows(bidHistory, new int[]{currentPlayer, meldPoints[currentPlayer]});
        }
        int startSeat = currentPlayer;
        currentPlayer = (currentPlayer + 1) % playerCount;
        // skip the seats that have already passed
        while (meldPoints[currentPlayer] == -1 && currentPlayer != startSeat) {
            currentPlayer = (currentPlayer + 1) % playerCount;
        }
        if (remainingPlayers <= 0) {
            roundCount = 1000;
            state = 17;
            return;
        } else if (remainingPlayers <= 1) {
            int last = 0;
            while (meldPoints[last] == -1) {
                last++;
            }
            // Under stick-the-dealer, a last seat with no bid takes the initial bid.
            if (meldPoints[last] == 0 && tableInfo.stickTheDealer) {
                meldPoints[last] = tableInfo.initialBid;
            }
            if (meldPoints[last] > 0) {
                declarer = last;
                if (!isSpectator()) {
                    stats.bidCounts[declarer]++;
                    stats.bidPointTotals[declarer] += meldPoints[declarer];
                }
                currentPlayer = declarer;
                // Without a kitty, trump is chosen next; with one, the kitty is shown in state 5
                // when allowed or to a local declarer, else handed over in state 8.
                if (!hasExtra || handSize == 0) {
                    state = 10;
                } else {
                    state = tableInfo.showKittyCards || currentPlayer == 0 && !isSpectator() ? 5 : 8;
                }
                startTurnTimer();
                return;
            }
        }
        if (currentPlayer == 0) {
            // The local seat gets the next legal bid preset.
            meldPoints[0] = computeTargetBid();
            startTurnTimer();
        } else {
            TableFragment table = getGameFragment();
            if (table != null) {
                table.dirty = true;
            }
        }
        if (currentPlayer != 0) {
            // Computer thinking time from the settings; 60 gives 800 ticks.
            roundCount = (100 - (meldPoints[0] == -1 ? GameSettingsStore.roundLimit : GameSettingsStore.maxPoints)) * 20;
        }
    }

    /**
     * Handles a card packet: sender, card and trick number must match the current turn and trick,
     * and the local seat's own card is checked against its hand and the rules before it leaves the
     * hand. The card then waits in state 2 for playCard on the next tick.
     */
    protected boolean handleMoveMessage(DataInputStream input) throws IOException {
        int sender = input.readByte();
        int card = input.readByte();
        int trickNumber = input.readByte();
        if (state != 1 && state != 18 || sender != currentPlayer || trickNumber != (trickHistory == null ? 0 : trickHistory.length)) {
            return checkPlayAllowed();
        }
        if (!isSpectator() && sender == 0) {
            int index = 0;
            while (index < hands[currentPlayer].length && hands[currentPlayer][index] != card) {
                index++;
            }
            if (index >= hands[currentPlayer].length || !isCardSafe(index)) {
                return checkPlayAllowed();
            }
            hands[currentPlayer] = ActivityHelper.removeIntAt(hands[currentPlayer], index);
            sortWonCards();
            sendResign();
        }
        playedCards[currentPlayer] = card;
        state = 2;
        roundCount = 1;
        return true;
    }

    /**
     * Whether a beats b: a trump beats a non-trump, a card of another non-trump suit does not, and
     * within a suit only a higher rank wins, so equal ranks keep the earlier card.
     */
    protected boolean isHigherCard(int a, int b) {
        if (suitOf(a) != suitOf(b)) {
            return suitOf(a) == trumpSuit && suitOf(b) != trumpSuit;
        }
        return rankOf(a) > rankOf(b);
    }

    /**
     * Plays automatically for the local seat according to GameSettingsStore.dealerSeat: 0 only
     * with one card left, 1 when the first legal card is the only legal one and no other card
     * shares its suit, 2 when every legal card is a copy of the same card; other values play at
     * once.
     */
    public void autoMeld() {
        if (state != 1 || currentPlayer != 0 || isSpectator()) {
            return;
        }
        int[] cards = hands[0];
        int index = 0;
        // Index of the first legal card; the loop assumes one exists.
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

    /**
     * Handles a concession packet: refused while the hand is being shown (state 12, or 16 with
     * melds known); in state 18 from the current seat it concedes locally or via state 19.
     */
    protected boolean handleAckMessage(DataInputStream input) throws IOException {
        int seat = input.readByte();
        if (state == 12 || state == 16 && melds[1] != null) {
            return false;
        }
        if (state == 18 && seat == currentPlayer) {
            if (seat == 0 && !isSpectator()) {
                activity.showScreen(Screen.REMOVE_POPUP);
                sendResign();
                awardBonus();
            } else {
                state = 19;
            }
            startTurnTimer();
            return true;
        }
        return checkPlayAllowed();
    }

    /**
     * Timer expiry: the first expiry of the local seat's own clock shows the sit-out dialog, then
     * the state's default action is taken for whoever is due.
     */
    @Override
    public void onTimeout() {
        activity.soundPlayer.stopSound(com.cyvanor.soldanor.R.raw.clock);
        if (!timerRunning && isTimerActive() && !isSpectator()) {
            timerRunning = true;
            activity.showScreen(Screen.DIALOG_SIT_OUT);
            activity.soundPlayer.playSound(com.cyvanor.soldanor.R.raw.time_out);
        }
        switch (state) {
            case 1:
                selectCard(chooseComputerCard(), true);
                break;
            case 4:
                arrangeHand();
                if (started) {
                    sendMeld();
                }
                activity.soundPlayer.playSound(com.cyvanor.soldanor.R.raw.slide);
                roundCount = 1;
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
                endHand();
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

    /**
     * Offline claim check: if no outstanding copy could beat any card in the current seat's hand,
     * the rest of the hand is claimed in state 13.
     */
    protected void checkCanLead() {
        if (started || hands[0].length <= 1) {
            return;
        }
        int[] cards = countSuits(currentPlayer);
        for (int i = 0; i < hands[currentPlayer].length; i++) {
            int card = hands[currentPlayer][i];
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
        state = 13;
        startTurnTimer();
    }
	
	/**
	 * Applies a full-state packet. A hand or game shown as finished is closed first; then seats,
	 * scores, hands, tricks, the auction log and timers are read, and the local state takes the
	 * packet's state except where that would reopen a finished hand.
	 */
	synchronized public boolean readState(DataInputStream i) throws IOException {
		int state = this.state;
		if(state == 2 || state == 3 || state == 12
			|| (state == 16 && melds[1] != null)) return false;
	
		byte tidx = i.readByte();
			
		// A new state arriving while a finished hand is shown: score a pending claim, then start a
		// new game or round so the packet lands on fresh arrays.
		if((state == 14 || state == 7 || state == 13 || state == 17) &&
			tidx != 14 && tidx != 7 && tidx != 13 && tidx != 11 && tidx != 15) {
		
			// Finish the shown hand, then start the next round or a new game.
			if(state == 13) { 
				scoreHand();
		    }
		
			if(isRoundEnding()) onGameStarted();
			else startRound();
		}
	
	
		currentPlayer = i.readByte();
		trickLeader = i.readByte();
		dealer = i.readByte();
		trumpSuit = i.readByte();
		
		// Before trump without a kitty no declarer byte is sent, and state 10 makes the current
		// seat declarer; otherwise the exchanged cards are included only for a seat entitled to
		// see them, and in kitty mode one byte can flag an empty pendingMeld.
		if(trumpSuit < 0 && (!hasExtra || handSize <= 0)) {
			if(tidx == 10) declarer = currentPlayer;
		} else if((declarer = i.readByte()) >= 0 && (trumpSuit >= 0 || tidx != 6) && !isSpectator()
				&& (declarer == 0 || (!hasExtra || handSize == 0) && getTeamOf(declarer) == 0)) {
			pendingCards = ActivityHelper.readByteArray(i);
			pendingMeld = ActivityHelper.readByteArray(i);
			bonusOrder = ActivityHelper.readByteArray(i);
		} else if(hasExtra && handSize > 0 && i.readByte() == 0)
			pendingMeld = new int[0];
	
		for(int k=0; k < seatCount; ++k)
			roundScores[k] = i.readShort();
	
		for(int k=0; k < seatCount; ++k)
			trickPoints[k] = i.readShort();
	
		if(hands == null) hands = new int[playerCount][];
		for(int k=0; k < playerCount; ++k) {
			meldPoints[k] = i.readShort();
			bidCards[k] = i.readShort();
			playedCards[k] = i.readByte(); // Holds card played during a trick.
			hands[k] = ActivityHelper.readByteArray(i);
			melds[k] = ActivityHelper.readByteArray(i);
		}
	
	
	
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
	
	
		if(!isSpectator()) {
			// The count is read unsigned, up to 255.
			bidHistory = new int[i.readByte()&255][];
			for(int k=0; k < bidHistory.length; ++k)
				bidHistory[k] = new int[] {i.readByte(), i.readShort()};
		}
	
	
		updateCardMasks();
		aborted = i.readByte() ==0;
	
	
		if(tableInfo.maxSets > 0) bidFailures = ActivityHelper.readByteArray(i);
	
		if(!isSpectator()) {
			baseBid = i.readByte();
			bidOverflow = i.readByte();
		}
	
		bidAttempts = bidOverflow;
	
	
		if(aborted) {
			if(!isInRoom())
				this.state = 15;
			else activity.showScreen(Screen.DIALOG_OTHERS_HAS_LEFT);
		} else if(tidx != 15 && this.state != 15 &&
		   !((this.state == 14 || this.state == 7 || this.state == 11) && 
			(tidx == 14 || tidx == 7 || tidx == 11))) {
			this.state = tidx;
			// Arriving at 14 when the game ends, this hand's scores are taken out again, and state
			// 7 leads to endHand, which adds them back once.
			if(tidx == 14 && this.isRoundEnding()) {
				for(int k=0; k < 2; ++k)
					roundScores[k] -= this.computeSeatScore(k);
			
				this.state = 7;
			}
		}
	
	
		// Local bidding turn: preset the next legal bid.
		if(currentPlayer==0 && this.state == 6) this.meldPoints[0] = computeTargetBid();
		else activity.showScreen(Screen.REMOVE_POPUP);
	
		this.initSeats();
	
		if(this.state != 6 && trumpSuit >= 0)
			this.buildTables(trumpSuit);
	
		this.startTurnTimer();
	
		
		if(this.state == 14 && !isSpectator() && !aborted)
			this.sendLeave(); 
		
	
	
		GameTableFragment t = getGameFragment();
		if(t != null) t.resetAnimations = true;
	
	
		return true;
	
	
	}
	
	/**
	 * Moves the card at hand position cardIndex to the table, sending it first when online; state
	 * 2 with roundCount 1 lets playCard run on the next tick.
	 */
	protected synchronized void selectCard(int cardIndex, boolean send) {
		
		playedCards[currentPlayer] = hands[currentPlayer][cardIndex];
			
		
		if(started && send) sendPlayedCard(playedCards[currentPlayer]);
		
		hands[currentPlayer] = ActivityHelper.removeIntAt(hands[currentPlayer], cardIndex);
		
		state = 2;
		addRecord(new int[] { PLAY_MSG, currentPlayer, playedCards[currentPlayer]});
		
		roundCount = 1;
		
		sortWonCards();
	
	}
	
	/**
	 * Saves the table for load in the same field order; a state of zero writes nothing else.
	 */
	synchronized public void writeState(DataOutputStream out) throws IOException {
		out.writeByte(state);
		
		if(state != 0) {
			out.writeBoolean(bonusPending);
			out.writeBoolean(hasExtra);
			
			out.writeByte(playerCount);
			out.writeByte(bidCount);
			out.writeByte(basePoints);
			out.writeByte(dealer);
			out.writeByte(currentPlayer);
			out.writeByte(trickLeader);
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
			ActivityHelper.writeInts(out,trickPoints);
			
			ActivityHelper.writeInts(out,meldPoints);
			
			ActivityHelper.writeInts(out,bidCards);

			ActivityHelper.writeInts(out,bidFailures);

			
			// Write out each player's card counts, hand and melds
			for(int k=0; k < playerCount; ++k) {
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
			
			out.writeByte(bidHistory == null ? 0 : bidHistory.length); 
			
			if(bidHistory != null) 
				for(int k=0; k < bidHistory.length; ++k)
					ActivityHelper.writeInts(out,bidHistory[k]); 
		}
	}
	
	
	
	/** Picks the cards to set aside that leave the best scoring hand. */
	protected void arrangeHand() {
		// Put the cards set aside earlier back into the hand.
		int restored = 0;
		// Cards set aside earlier return to the front of the hand; restored counts them, and those
		// positions stay fixed in the search below.
		for(; restored < pendingCards.length; ++restored) {
			if(pendingCards[restored] < 0) break;

			hands[currentPlayer] = ActivityHelper.insertInt(hands[currentPlayer], restored, pendingCards[restored]);
			pendingCards[restored] = -1;
		}
		
		int[] hand = countSuits(currentPlayer);

	
		int[] bestPermutation = null;
		double bestScore = 0;
		// For each possible trump
		for(int suitOf = 0; suitOf < (!this.hasExtra ? 1 : 4); ++suitOf) {
			if(hasExtra) { trumpSuit = suitOf; buildTables(trumpSuit); }
			
			int p = 0, pCardOne = 0;
			if(!hasExtra) {
				// Baseline meld score before any card leaves, plus, for the declarer, the doubled
				// trick estimate and the missing-trump meld estimate.
				p = scoreMelds(hand, currentPlayer, false, 0);
				if(currentPlayer == declarer) {
					p += scoreHand(hand, trumpSuit, true) * 2;
					pCardOne = countMeldPoints(hand, trumpSuit);
				}
			}

			
			
		
			// permutation holds increasing hand positions, starting with the first handSize; each
			// loop scores one choice of cards and then advances to the next.
			int[] permutation = new int[pendingCards.length];
			for(int k=0; k < permutation.length; ++k) permutation[k] = k;
			
			for(;;) {
			
				// Removes current permutation's cards from the counts.
				for(int k=0; k < permutation.length; ++k)
					--hand[toCardIndex(hands[currentPlayer][permutation[k]])];
			
				// Partner passing: scoreCandidate values what the exchange may bring.
				double m = !hasExtra ? scoreCandidate(hand, hands[currentPlayer], permutation) : 0;
				int exCandidate = 0;
			
				// For the declarer, exCandidate values the cards given away: kitty cards by their
				// points, otherwise by the rank-5 cards that set up a suit.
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
						
							// A suit counts as set up when the given rank-5 copies plus those kept
							// reach basePoints and lower cards of the suit are kept.
							if(suitAces > 0 && suitAces + hand[cardIndex(5, k)] >= basePoints) {
								for(int j=0; j < 5; ++j)
									if(hand[cardIndex(j, k)] > 0) {
										candidateBid = true;
										break;
									}
							}
						}
					
						if(candidateBid) {
							
							// 10 plus getMinBid - 1 per given side rank-5 card; two at a minimum
							// bid of 20 make 48.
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
									suitACnt += hand[cardIndex(r, suit)];
							
								// Otherwise each given side rank-5 card adds 5 per kept lower card
								// of its suit, up to two.
								exCandidate += Math.min(2, suitACnt) * 5;
							}
						}
					} else {
					
						for(int candidate = 0; candidate < permutation.length; ++candidate) {
							if(rankOf(hands[currentPlayer][permutation[candidate]]) != 5) continue;
							final int suit = suitOf(hands[currentPlayer][permutation[candidate]]);
							
							int suitACnt = 0;
							for(int r=0; r < 5; ++r)
								suitACnt += hand[cardIndex(r, suit)];
							
							if(suit == trumpSuit) {
								// 80-card deck: a given rank-5 trump adds getMinBid, a side one 5
								// per kept lower card, up to four.
								exCandidate += this.getMinBid();
							} else {
								exCandidate += Math.min(4, suitACnt) * 5;
							}
						}
					}
				}
			
			

			
			
									
				// Meld change caused by this choice, relative to the baseline.
				double l = (scoreMelds(hand, currentPlayer, false, 0) - p) * 1.0; // Score actual melds for pending hand.
				double totalPoints = m + l;
				if(currentPlayer == declarer) {
					// The declarer's expected hand score: the trick estimate plus the given cards'
					// value, capped by all points less the missing-trump meld estimate.
					int declarerBid = Math.min(basePoints * 125 - 
						Math.max(pCardOne, countMeldPoints(hand, trumpSuit)) - (exCandidate>0?1:0),
						scoreHand(hand, trumpSuit, true) + exCandidate);
				
					// Doubled, with a heavy penalty per point below half the minimum tricks score;
					// a minimum of 100 and 30 expected give 60 - 20·10 = -140.
					int fallingHand = declarerBid * 2 - Math.max(0, ((this.tableInfo.minimumTricksScore/2 - declarerBid)*10));
					totalPoints += fallingHand;
				
					// A marriage in trump is required.
					if(tableInfo.mustHaveMarriage && (hand[cardIndex(3, trumpSuit)] == 0 || hand[cardIndex(2, trumpSuit)] == 0))
						totalPoints -= 10000;


				} else if(tableInfo.mustHaveMarriage && (hand[cardIndex(3, trumpSuit)] == basePoints || hand[cardIndex(2, trumpSuit)] == basePoints))
					totalPoints -= 10000;

				// Re-add the removed cards to prepare for the next permutation.
				for(int k=0; k < permutation.length; ++k)
					++hand[toCardIndex(hands[currentPlayer][permutation[k]])];

				if(bestPermutation == null || totalPoints > bestScore) {
					bestScore = totalPoints;
					bestPermutation = new int[permutation.length];
					System.arraycopy(permutation, 0, bestPermutation, 0, bestPermutation.length);
				}
			
				// Next combination: advance the last position that can move, skipping positions
				// whose card matches the hand card just before it, and reset the later positions
				// right after it.
				int j = -1;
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
			
			
				// No position could advance, so every combination has been scored.
				if(j < 0) break;
			}//end inner for.
			
		}
		
		// The trial trump is cleared; the real choice comes later.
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
		
		state = 8;
	
		// With a kitty and a non-local seat, passTurn runs at once; otherwise the slide sound
		// plays and state 8 handles the hand-over.
		if(!hasExtra || currentPlayer == 0) activity.soundPlayer.playSound(com.cyvanor.soldanor.R.raw.slide);
		else this.passTurn();

	}

	/**
	 * Hand position of the first card with this index in the current seat's hand, or -1.
	 */
	protected int findCardIndex(int virtualCard) {
		for(int k=0; k < hands[currentPlayer].length; ++k)
			if(toCardIndex(hands[currentPlayer][k]) == virtualCard) return k;
		return -1;
	}
	
	/**
	 * States in which this table reports the seat as valid to the base class.
	 */
	@Override
	protected boolean isSeatValid() {
		return state == 13 || state == 7 || 
			   state == 19 || state == 2 ||
	   		   state == 3 || state == 8 ||
	   		   state == 5 || state == 16 ||
	   		   state == 12;
	}
	
	/**
	 * Resumes trick play in state 1 and redraws.
	 */
	public void restart() {
		state = 1;
		startTurnTimer();
		
		TableFragment t = getGameFragment();
		if(t != null) t.dirty = true;
	}

	
	
	/**
	 * Sends the current seat's bid as a type-12 packet.
	 */
	protected void sendBid() {
		PacketWriter out = new PacketWriter();
		out.writeByte(12);
		out.writeShort(meldPoints[currentPlayer]);
		activity.gameController.sendGameUpdate(out);
	}
	

	/**
	 * Concession: under surrenderScore 2 or 3 the declarer's opponents receive half or all the
	 * card points (four players: set on their team; three players: split between the two seats),
	 * then the hand is scored.
	 */
	synchronized public void awardBonus() {
		int finalBonus = 0;
		if(tableInfo.surrenderScore == 2) finalBonus = basePoints * 125 / 2;
		else if(tableInfo.surrenderScore == 3) finalBonus = basePoints * 250 / 2;

		if(finalBonus > 0) {
			if(this.playerCount == 4)
				trickPoints[getTeamOf(declarer + 1)] = finalBonus;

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

				// basePoints 2 and rule 2 give 125, split as 60 and 65 when rounding to ten
				// applies.
				if(playerCount == 3) trickPoints[s] += bonusShare;

				if(!isSpectator()) {
					stats.tricksPointTotals[s] += bonusShare;
					stats.pointTotals[s] += bonusShare;
				}
			}
		}

		scoreRound();
		TableFragment t = getGameFragment();
		if(t != null) t.dirty = true;
	}

	
	/**
	 * Card packet: type 10, the card and the finished-trick count, plus the time bank when
	 * decayOverflow lowered it.
	 */
	protected void sendPlayedCard(int cardIndex) {
		PacketWriter out = new PacketWriter();
		out.writeByte(10);
		out.writeByte(cardIndex);
		out.writeByte(trickHistory == null ? 0 : trickHistory.length);
		
		if(decayOverflow())
			out.writeByte(bidOverflow);
		
		activity.gameController.sendGameUpdate(out);
		
	}

	
	
	
	/**
	 * Whether the game ends after this hand, checked only in states 7, 11, 14 and 15, or at once
	 * when an online seat left: a take-all, a made contract reaching the target, the
	 * failed-contract limit, a unique top score at the target, or a team below -cardCount.
	 */
	@Override
	public boolean isRoundEnding() {
		if(started && leaverSeat >= 0) return true;
		
		if(roundScores == null || bidCards == null)
			return false;
		
		int turnidx = state;
		if((turnidx != 7 && turnidx != 11 && 
				turnidx != 14 && turnidx != 15)) return false;
		
		
		if(tableInfo.takingAllBonus && trickPoints != null)
			for(int j=0; j < seatCount; ++j)
				if(this.hasWinningBid(j)) return true;
		
		
		if(this.computeSeatScore(getTeamOf(declarer))>0) {
			if(this.roundScores[getTeamOf(declarer)] >= cardCount) return true;
		}
		
		
		// Find the top score and how many seats hold it.
		int base = 0, counter = 0;
		for(int s=0; s < this.seatCount; ++s) {
			if(bidCount > 0 && bidFailures[s] >= bidCount) return true;
			
			if(roundScores[s] == base) ++counter;
			else if(roundScores[s] > base) { base = roundScores[s]; counter = 1; }
		}
		
		if(!tableInfo.mustBidToWin && base >= cardCount && counter == 1) return true;
			
		if(tableInfo.surrenderScore == 0 && playerCount == 4 && Math.min(roundScores[0], roundScores[1]) < -cardCount) return true;

		return false;
	}


	/**
	 * Sort order for sortWonCards: within a suit lower ranks first and equal ranks by card value;
	 * across suits by cardRanks, so trump comes last.
	 */
	protected boolean isBetterCard(int card1, int card2) {
		if(suitOf(card1) == suitOf(card2)) {
			if(rankOf(card1) == rankOf(card2)) return card1 < card2;
			if(isHigherCard(card2, card1)) return true;
	
			return false;
		}
	
		return cardRanks[suitOf(card1)] < cardRanks[suitOf(card2)];
	}
	
	
	/**
	 * Sends the set-aside cards as a type-11 packet.
	 */
	void sendMeld() {
		PacketWriter out = new PacketWriter();
		out.writeByte(11);
		out.writeIntArray(pendingCards);
		activity.gameController.sendGameUpdate(out);
	}

	 
	
	/**
	 * States reported as this seat's turn: the end-of-hand and end-of-game states, or an aborted
	 * game.
	 */
	@Override
	public boolean isMyTurn() {
		return aborted || state == 13 ||
			   state == 7 || state == 14 ||
				state == 15 || 
			   state == 17;
	}


	
	/**
	 * Copies of each card index in a seat's hand.
	 */
	protected int[] countSuits(int pos) {
		int[] cardCount = new int[24];
		for(int k=0; k < hands[pos].length; ++k) ++cardCount[toCardIndex(hands[pos][k])];
		return cardCount;
	}
	
	public void sendReady() {
		PacketWriter out = new PacketWriter();
		out.writeByte(15);
		activity.gameController.sendGameUpdate(out);
	}
	
	/**
	 * A seat's meld score from its shown melds when online and the hand is hidden, else from its
	 * hand; with checkTricks the melds and meld stats are updated too.
	 */
	protected int scoreHand(int pos, boolean checkTricks) {
		return scoreMelds(started && (pos != 0 || this.isSpectator()) ? melds[pos] : countSuits(pos),
			pos, checkTricks, checkTricks ? 1 : 0);
	}
	
	/**
	 * Sums, for each group of cardSets, the best-scoring row fully present in countHand. Two
	 * copies each of the trump rank-3 and rank-2 cards score the double marriage, but a run in the
	 * same hand takes group 0 instead.
	 */
	protected int scoreMelds(int[] countHand, int pos, boolean updateMeld, int doLocalMeld) {
		int score = 0;
		
		for(int k = 0; k < cardSets.length; ++k) {
			int bestScoredCardSet = -1;
			for(int j=0, i; j < cardSets[k].length; ++j) {
				// i stops at the first pair the hand is short of; a row counts only when i reaches
				// the end.
				for(i=1; i < cardSets[k][j].length && countHand[cardSets[k][j][i]] >= cardSets[k][j][i+1]; i += 2);
				if(i < cardSets[k][j].length) continue;
				if(bestScoredCardSet < 0 || cardSets[k][j][0] > cardSets[k][bestScoredCardSet][0])
					bestScoredCardSet = j;
			}
			if(bestScoredCardSet >= 0) {
				score += cardSets[k][bestScoredCardSet][0];
				
				if(updateMeld)
					for(int i=1; i < cardSets[k][bestScoredCardSet].length; i+=2)
						melds[pos][cardSets[k][bestScoredCardSet][i]] = Math.max(melds[pos][cardSets[k][bestScoredCardSet][i]], cardSets[k][bestScoredCardSet][i+1]);
				
				// doLocalMeld is +1 when scoring and -1 when completeTurn takes a hand back.
				if(doLocalMeld != 0 && !isSpectator())
					for(int i=0; i < cardIndexes[k][bestScoredCardSet].length; ++i)
						this.stats.meldCounts[pos][cardIndexes[k][bestScoredCardSet][i]] += doLocalMeld;
			}
		}
		return score;
	}

    /**
     * Sorts the cards each player has in hand.
     */
    protected void sortWonCards() {
        for (int c = 0; c < playerCount; c++) {
            if (hands[c] != null)
                for (int i = 1, j, k; i < hands[c].length; i++) {
                    // Insertion sort: j finds the first card that should not come before k, and
                    // arraycopy shifts the rest right by one.
                    for (j = 0, k = hands[c][i]; j < i && isBetterCard(hands[c][j], k); j++) ;
                    System.arraycopy(hands[c], j, hands[c], j + 1, i - j);
                    hands[c][j] = k;
                }
        }
    }

    /**
     * Marks, for every player other than the current one, which cards they may still hold.
     */
    protected boolean[][] computeLegalPlays(int[] cardTotals, int[][] seatCounts) {
        // Copies canPlayCard for every other seat, then removes cards whose copies are all
        // accounted for. If a seat's known cards equal its hand size, exactly those remain; with
        // four players, rank-5 cards dropped under an opponent's winner rule out lower cards of
        // that suit.
        boolean[][] previousPlays = new boolean[playerCount][];
        for (int c = 0; c < playerCount; c++) {
            if (c == currentPlayer) continue;
            previousPlays[c] = new boolean[24];
            System.arraycopy(canPlayCard[c], 0, previousPlays[c], 0, 24);
            for (int i = 0; i < 24; i++) {
                if (previousPlays[c][i]) {
                    int n = cardTotals[i];
                    for (int s = 0; s < playerCount; s++)
                        n += s != currentPlayer && s != c ? Math.max(cardCounts[s][i], seatCounts[s][i]) : cardCounts[s][i];
                    if (n >= basePoints) previousPlays[c][i] = false;
                }
            }
            int unseen = 0;
            for (int i = 0; i < 24; i++) unseen += Math.max(0, seatCounts[c][i] - cardCounts[c][i]);
            int handLength;
            // A hidden hand's size follows from the deal: 48 cards, four players, 5 finished
            // tricks and a card on the table give 12 - 5 - 1 = 6.
            if (hands[c] != null) handLength = hands[c].length;
            else
                handLength = ((isFourHanded() ? 80 : 48) - (hasExtra ? handSize : 0)) / playerCount
                        - (trickHistory == null ? 0 : trickHistory.length) - (playedCards[c] >= 0 ? 1 : 0);
            if (unseen == handLength) {
                for (int i = 0; i < 24; i++) previousPlays[c][i] = seatCounts[c][i] > cardCounts[c][i];
            } else if (playerCount == 4) {
                // A seat that played a rank-5 card after an opponent's winning card and never
                // played that suit again is taken to hold none of ranks 0 to 4.
                if (trickHistory != null)
                    for (int i = 0; i < trickHistory.length; i++)
                        if (rankOf(trickHistory[i][c]) == 5 && getTeamOf(trickHistory[i][4]) != getTeamOf(c)
                                && (c + playerCount - trickHistory[i][5]) % playerCount > (trickHistory[i][4] + playerCount - trickHistory[i][5]) % playerCount) {
                            int suit = suitOf(trickHistory[i][c]);
                            int j;
                            for (j = i + 1; j < trickHistory.length && suitOf(trickHistory[j][c]) != suit; j++) ;
                            if (j >= trickHistory.length)
                                for (j = 0; j < 5; j++)
                                    previousPlays[c][cardIndex(j, suit)] = false;
                        }
                if (c != trickLeader && playedCards[c] >= 0 && rankOf(playedCards[c]) == 5) {
                    int knockout = trickLeader;
                    for (int j = 1; j < playerCount; j++)
                        if (playedCards[(trickLeader + j) % playerCount] >= 0 && isHigherCard(playedCards[(trickLeader + j) % playerCount], playedCards[knockout]))
                            knockout = (trickLeader + j) % playerCount;
                    if (getTeamOf(c) != getTeamOf(knockout)) {
                        for (int i = 0; i < 5; i++)
                            previousPlays[c][cardIndex(i, suitOf(playedCards[c]))] = false;
                    }
                }
            }
        }
        return previousPlays;
    }

    /**
     * Sets timeLeftMs for the state just entered when a clock runs: 0 while the timer is already
     * running, 30 or 45 seconds for bidding and setting aside, the meld-phase bank, else 15;
     * seconds become milliseconds at the end.
     */
    public void startTurnTimer() {
        if (!isCountingDown()) return;
        if (timerRunning) {
            timeLeftMs = 0;
            bidAttempts = bidOverflow;
        } else {
            if (state == 6) {
                int t = 0;
                while (t < bidHistory.length && bidHistory[t][0] != 0)
                    t++;
                // 45 seconds in the 80-card deck until seat 0 has made its first bid.
                timeLeftMs = isFourHanded() && t >= bidHistory.length ? 45 : 30;
            } else if (state == 4) {
                timeLeftMs = hasExtra && handSize == 5 ? 45 : 30;
            } else if (isMeldPhase()) {
                // baseBid 10 with a bank of 8 gives min(15, 18) = 15 seconds, and the bank becomes
                // max(0, 8 + 10 - 15) = 3; state 7 empties the bank.
                timeLeftMs = Math.min(15, baseBid + bidOverflow);
                bidOverflow = Math.max(0, (bidAttempts = bidOverflow) + baseBid - 15);
                if (state == 7) bidOverflow = 0;
            } else timeLeftMs = 15;
        }
        timeLeftMs *= 1000;
        if (!timerRunning && isTimerActive()) {
            boolean chatIsOpen = activity.getSupportFragmentManager().findFragmentByTag("CHAT") != null;
            GameTableFragment tableFragment = getGameFragment();
            boolean gameTableExplains = tableFragment != null && tableFragment.trickIndex >= 0;
            // the turn sound is played when the player may not be watching the table
            if (activity.isPaused() || chatIsOpen || gameTableExplains)
                activity.soundPlayer.playSound(com.cyvanor.soldanor.R.raw.turn);
        }
    }

    /**
     * Known holdings per seat: melds, plus, for the declarer's side with partner passing, the
     * exchanged cards credited to the partner on a copy so melds is left unchanged.
     */
    protected int[][] computeSuitCounts() {
        if (getTeamOf(currentPlayer) != getTeamOf(declarer) || handSize == 0 || hasExtra) return melds;
        int[][] suitCounts = new int[playerCount][];
        int partner = nextPlayer(currentPlayer);
        for (int c = 0; c < playerCount; c++) {
            if (c == partner) {
                suitCounts[c] = new int[24];
                System.arraycopy(melds[c], 0, suitCounts[c], 0, 24);
            } else suitCounts[c] = melds[c];
        }
        // n is the copies the partner should hold: as declarer, each card it gave away; as the
        // partner, what it gave less what came back.
        for (int i = 0; i < handSize; i++) {
            int cs = toCardIndex(currentPlayer == declarer
                    ? bonusOrder[i]
                    : pendingMeld[i]), n = 0;
            for (int j = 0; j < handSize; j++) {
                if (cs == toCardIndex(bonusOrder[j]))
                    n += currentPlayer == declarer ? 1 : -1;
                if (partner == declarer && cs == toCardIndex(pendingMeld[j]))
                    n++;
            }
            suitCounts[partner][cs] = Math.max(suitCounts[partner][cs], n);
        }
        return suitCounts;
    }

    /**
     * canPlay() with state 1, 7 or 13; these states draw on the shared time bank.
     */
    public boolean isMeldPhase() {
        return canPlay() && (state == 1 || state == 13 || state == 7);
    }

    protected int computeTargetBid() {
        int target = 0;
        for (int i = 0, n; i < playerCount; i++)
            if ((n = meldPoints[i]) != -1 && i != currentPlayer)
                target = Math.max(target, n);
        return target == 0 ? tableInfo.initialBid : roundUpBid(target);
    }

    public boolean decayOverflow() {
        bidOverflow = Math.max(0, Math.min(bidAttempts, bidOverflow + timeLeftMs / 1000));
        if (bidOverflow < bidAttempts) {
            bidAttempts = bidOverflow;
            return true;
        }
        return false;
    }

    protected int roundUpBid(int bid) {
        int rounded = bid - bid % 10;
        if (rounded >= 600) return rounded + tableInfo.bidIncrement - rounded % tableInfo.bidIncrement;
        return rounded + 10;
    }

    protected int roundDownBid(int bid) {
        int rounded = bid - bid % 10 - 10;
        return rounded >= 600 ? rounded - rounded % tableInfo.bidIncrement : rounded;
    }

    protected void scoreRound() {
        if (!isSpectator()) {
            for (int c = 0; c < playerCount; c++) {
                int s = 0, soloPlays = 0;
                if (trickHistory != null && trickHistory.length > 0) {
                    for (int i = 0, n; i < trickHistory.length; i++)
                        if (trickHistory[i][4] == c) {
                            if (i == trickHistory.length - 1 && hands[0].length == 0)
                                s += basePoints * 5;
                            for (n = 0; n < playerCount; n++)
                                s += cardPoints(trickHistory[i][n]);
                            soloPlays++;
                        }
                    if (trickHistory.length > 0 && hands[0].length > 0 && currentPlayer == c) {
                        s += basePoints * 5;
                        for (int i = 0; i < playerCount; i++)
                            for (int j = 0; j < hands[i].length; j++)
                                s += cardPoints(hands[i][j]);
                        soloPlays += hands[0].length;
                    }
                    if (c == declarer && hasExtra)
                        for (int i = 0; i < pendingCards.length; i++) s += cardPoints(pendingCards[i]);
                }
                if (c == declarer && computeSeatScore(getTeamOf(c)) <= 0) {
                    if (c == declarer)
                        stats.pointTotals[c] += -meldPoints[c] - trickPoints[getTeamOf(c)] - (playerCount == 4 ? bidCards[nextPlayer(c)] : 0);
                    else if (trickHistory != null && trickHistory.length > 0)
                        stats.pointTotals[c] -= s;
                } else {
                    int meld = bidCards[c];
                    if (playerCount != 4 || c != nextPlayer(declarer)) {
                        if (getTeamScore(getTeamOf(c)) >= tableInfo.minimumMeld) {
                            if (trickHistory != null && trickHistory.length != 0) {
                                if (trickPoints[getTeamOf(c)] < tableInfo.minimumTricksScore)
                                    meld = !isFourHanded() ? melds[c][cardIndex(0, trumpSuit)] * 10 : 0;
                            } else if (tableInfo.surrenderScore == 0) meld = 0;
                        } else meld = 0;
                    }
                    stats.pointTotals[c] += meld;
                }

                if (s > stats.maxTricksPoints[c]) stats.maxTricksPoints[c] = s;
                if (soloPlays > stats.maxTricks[c]) stats.maxTricks[c] = soloPlays;
            }
            if (computeSeatScore(getTeamOf(declarer)) > 0) {
                stats.bidsMade[declarer]++;
                stats.maxBids[declarer] = Math.max(meldPoints[declarer], stats.maxBids[declarer]);
            }
            if (hasWinningBid(getTeamOf(declarer)))
                stats.moonShots[declarer]++;
            if (bonusPending)
                stats.undosUsed++;
        }
        state = 7;
        startTurnTimer();
    }

    protected int computeSeatScore(int team) {
        int s = getTeamScore(team), n = 0;
        if (s < tableInfo.minimumMeld) s = 0;
        if (trickPoints[team] < tableInfo.minimumTricksScore
                && (trickHistory != null && trickHistory.length > 0 || team == getTeamOf(declarer) || tableInfo.surrenderScore == 0)) {
            if (!isFourHanded() && trickHistory != null && trickHistory.length > 0) {
                s = 0;
                for (int c = 0; c < playerCount; c++)
                    if (getTeamOf(c) == team) s += melds[c][cardIndex(0, trumpSuit)] * 10;
            } else s = 0;
        }
        if (tableInfo.surrenderScore == 0 && team != getTeamOf(declarer) && (trickHistory == null || trickHistory.length == 0))
            s = 0;
        if (trickPoints[team] < tableInfo.minimumTricksScore && !tableInfo.minimumScorePenalty) {
            if (trickHistory == null || trickHistory.length <= 0) n = s;
        } else n = s + trickPoints[team];
        return getTeamOf(declarer) == team && (n < meldPoints[declarer] || getTeamScore(team) < tableInfo.minimumMeld || !canCashMeld(trumpSuit)) ? -meldPoints[declarer] : n;
    }

    protected synchronized void endHand() {
        for (int t = 0; t < seatCount; t++)
            roundScores[t] += computeSeatScore(t);
        if (bidCount > 0 && computeSeatScore(getTeamOf(declarer)) < 0)
            bidFailures[getTeamOf(declarer)]++;
        if (isRoundEnding()) {
            if (started && !isInRoom()) onRoundEnded();
            else {
                reportRoundEnd();
                if (started && !hasOtherPlayers()) {
                    state = 14;
                    stopAlerts();
                    activity.showScreen(Screen.DIALOG_OTHERS_HAS_LEFT);
                    return;
                }
                if (!isSpectator()) {
                    state = 11;
                    activity.showScreen(Screen.DIALOG_GAME_OVER);
                } else state = 14;
            }
        } else if (!started) startRound();
        else {
            state = 14;
            if (!isSpectator()) sendReady();
        }
    }

    /**
     * Probability estimate combining binomial odds for the remaining draws with a hypergeometric weighting.
     */
    protected double probabilityAtLeast(int target, int subset, int sample, int total, int hits, int pool) {
        double rate = (hits - (double) sample) / (pool - sample), sum = 0;
        for (int c = 0; c <= subset; c++) {
            double chance;
            if (c >= target) chance = 1;
            else {
                int need = target - c, rest = subset - c;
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
            sum += chance * binomial(subset, c) * binomial(total - subset, sample - c);
        }
        return sum / binomial(total, sample);
    }

    protected synchronized void continueAfterBid() {
        if (tableInfo.allowSurrender == 1 ||
                getTeamScore(getTeamOf(declarer)) >= Math.max(meldPoints[declarer] - basePoints * 125, tableInfo.minimumMeld) &&
                        canCashMeld(trumpSuit)) {
            if (tableInfo.allowSurrender == 2 &&
                    getTeamScore(getTeamOf(declarer)) + basePoints * 125 * 3 / 5 <= meldPoints[declarer])
                state = 18;
            else state = 1;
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
            if (!isSpectator()) {
                stats.meldPointTotals[c] += bidCards[c];
                stats.maxMelds[c] = Math.max(stats.maxMelds[c], bidCards[c]);
            }
        }
        trickLeader = currentPlayer = declarer;
        if (handSize == 0 && currentPlayer != 0 && !started)
            roundCount = 800;
        state = 12;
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
            if (currentPlayer == 0 && !isSpectator() && pendingCards[0] >= 0 && pendingCards[0] < 100 && hands[currentPlayer] != null)
                hands[currentPlayer] = ActivityHelper.concatInts(hands[currentPlayer], pendingCards);
        } else
            hands[currentPlayer] = ActivityHelper.concatInts(hands[currentPlayer], pendingCards);
        sortWonCards();
        addRecord(new int[]{MSG_PLAY, currentPlayer, trumpSuit});
        if (currentPlayer == declarer) {
            pendingMeld = r;
            for (int i = 0; i < pendingCards.length; i++) pendingCards[i] = -1;
            state = 4;
            roundCount = 300;
            startTurnTimer();
        } else {
            bonusOrder = r;
            if (started && melds[1] == null) state = 16;
            else beginTrick();
        }
    }

    public boolean canPass() {
        if (started) return false;
        if (canBid()) return true;
        if (playedCards[0] < 0 && (trickHistory == null || trickHistory.length <= 0))
            return hasLegalMelds() || declarer == 0 && trumpSuit >= 0;
        return true;
    }

    protected int getTeamOf(int c) {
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
        return !(state == 0 || state == 11);
    }

    @Override
    public void onGameStarted() {
        playerCount = tableInfo.players;
        seatCount = playerCount == 3 ? 3 : 2;
        if (started) {
            if (isInRoom()) stats =
                    activity.friendlyStats[playerCount == 3 ? 0 : 1];
            else stats =
                    activity.ratedStats[playerCount == 3 ? 0 : 1];
            scores = null;
        } else {
            stats = activity.singlePlayerStats[playerCount == 3 ? 0 : 1];
            tableInfo = GameSettingsStore.settings;
        }
        timerRunning = false;
        dealer = randomBelow(playerCount);
        roundScores = new int[seatCount];
        cardCount = tableInfo.finalScore;
        bidCount = tableInfo.maxSets;
        if (bidCount > 0) bidFailures = new int[seatCount];
        basePoints = tableInfo.doubleDeck ? 2 : 4;
        cardsPerSeat = tableInfo.doubleDeck ? 48 : 80;

        if (!isSpectator()) {
            stats.gamesStarted++;
            waiting = false;
        }
        startRound();
        if (started)
            sendPass();
        activity.logEvent("level_start", new Object[]{
                "level", activity.singlePlayerStats[0].gamesStarted + activity.ratedStats[0].gamesStarted + activity.friendlyStats[0].gamesStarted + activity.singlePlayerStats[1].gamesStarted + activity.ratedStats[1].gamesStarted + activity.friendlyStats[1].gamesStarted,
                "type", started ? (isInRoom() ? "friendly" : "rated") : "single-player"});
    }

    protected int toCardIndex(int card) {
        return card % 24;
    }

	// Table state the screens read and set: pausing, the online seat and status flags.
	public boolean suspended, active, sittingOut, ignoreNextTap, animationDone, rematchOffered;
	public int statusCode, quitSeat = -1, bonusTime, timeLeft;
	public int[] emoteTimers;
	public String[] emoteImages;

	public void pause()
	{
		suspended = true;
	}

	public void resume()
	{
		suspended = false;
	}

	public boolean isPausedByUser()
	{
		return sittingOut;
	}

	// One frame of the round; nothing moves while the table is paused.
	public boolean advance(int elapsed)
	{
		return !suspended && tick(elapsed);
	}

	public boolean isVisible()
	{
		return getGameFragment() != null || started;
	}

	public boolean isConnected()
	{
		return !started || activity.gameController.isInGame();
	}

	public boolean isActive()
	{
		return active;
	}

	public boolean isVoiceEnabled()
	{
		return started && activity.gameController.voiceEnabled;
	}

	public boolean isSeatFree(int seat)
	{
		return started && !activity.gameController.isSeatFree(seat);
	}

	public String getPlayerStatus(int seat)
	{
		return labels != null && labels[seat] != null ? labels[seat] : "";
	}

	public boolean hasTimer()
	{
		return started && isCountingDown();
	}

	public boolean hasBonusTime()
	{
		return started && !isInRoom();
	}

	public boolean isTemplateDisabled(int stringId)
	{
		return !started;
	}

	public void setStatus(int code)
	{
		statusCode = code;
		sittingOut = code != 0;
	}
}
