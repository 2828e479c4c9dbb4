package app.soldanor;

import static org.junit.Assert.*;

import com.cyvanor.soldanor.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoldanorRoundTest {

	// A round as ScreenController.startNewGame starts it: the offline round of the activity.
	private MainActivity a;

	/**
	 * The activity's own round, started as a new game.
	 */
	private SoldanorRound newRound() {
		a = Robolectric.buildActivity(MainActivity.class).setup().get();
		SoldanorRound r = a.gameListenerAlias;
		r.onGameStarted();
		return r;
	}

	/**
	 * First index isCardSafe accepts, or -1 if none.
	 */
	private int legalCard(SoldanorRound r) {
		for (int i = 0; i < r.hands[0].length; i++)
			if (r.isCardSafe(i))
				return i;
		return -1;
	}

	// The human seat 0 acts through the calls the table screen and its popups make.
	private void humanMove(SoldanorRound r) {
		switch (r.state) {
			case 6: r.meldPoints[0] = -1; r.completeTrick(); break;          // bid panel: pass
			// Names trump with the first of 0 to 3 the checks accept; if none does, the state
			// stays and the next step tries again.
			case 10: for (int s = 0; s < 4; s++) if (!r.anyCardPlayable() || r.canCashMeld(s)) { r.setTrump(s, true); break; } break;
			// Each empty slot, marked by a negative value, takes the first card of the hand, which
			// leaves the hand.
			case 4: for (int k = 0; k < r.pendingCards.length; k++) if (r.pendingCards[k] < 0) { r.pendingCards[k] = r.hands[0][0]; r.hands[0] = app.game.ActivityHelper.removeIntAt(r.hands[0], 0); }
				r.state = 8; break;                                             // pass the chosen cards
			case 5: r.sendHandUpdate(); break;                                   // take the kitty
			case 1: r.selectCard(legalCard(r), true); break;
			case 18: r.restart(); break;
		}
	}

	/** Plays to the game's end; the computer seats' bids are put in computerBids. */
	private void play(SoldanorRound r, java.util.Set<Integer> computerBids) {
		// The step cap makes a stuck round fail rather than hang; state 11 is the game's end.
		for (int step = 0; step < 200000 && r.state != 11; step++) {
			// Entries whose first field is not 0 are taken as the computer seats' bids; the second
			// field is the bid.
			if (r.bidHistory != null) for (int[] bid : r.bidHistory) if (bid[0] != 0) computerBids.add(bid[1]);
			// Seat 0 moves only on its own turn and only while it is not a spectator.
			if (r.currentPlayer == 0 && !r.isSpectator()) humanMove(r);
			switch (r.state) {
				case 12: r.continueAfterBid(); break;
				case 13: r.scoreHand(); break;
				case 19: r.awardBonus(); break;
				case 7: r.endHand(); break;
			}
			// Each step moves the round's clock on by 1000 so the computer seats act.
			r.tick(1000);
		}
	}

	@Test
	public void computerPlayersBidOnTheirHandsAndPlayAGameToItsEnd() {
		SoldanorRound r = newRound();
		java.util.Set<Integer> computerBids = new java.util.HashSet<>();
		play(r, computerBids);
		// Bids (a pass or the forced opening bid is none) that differ with the hands dealt.
		assertTrue(String.valueOf(computerBids), computerBids.size() >= 2);
		assertEquals(11, r.state);
		assertTrue(r.isRoundEnding());
		assertEquals(1, r.stats.gamesFinished);
	}

	@Test
	public void illegalCardIsRefusedAndUndoTakesBackAMove() {
		SoldanorRound r = newRound();
		// Stops at seat 0's turn to play after another seat has led the trick.
		for (int step = 0; step < 100000 && !(r.state == 1 && r.currentPlayer == 0 && r.playedCards[r.trickLeader] >= 0); step++) {
			if (r.currentPlayer == 0) humanMove(r);
			if (r.state == 12) r.continueAfterBid();
			r.tick(1000);
		}
		int led = SoldanorRound.suitOf(r.playedCards[r.trickLeader]);
		boolean holdsLed = false;
		// A seat that holds the led suit must follow it.
		for (int c : r.hands[0]) holdsLed |= SoldanorRound.suitOf(c) == led;
		for (int i = 0; i < r.hands[0].length; i++)
			if (holdsLed && SoldanorRound.suitOf(r.hands[0][i]) != led)
				assertFalse(r.isCardSafe(i));
		int held = r.hands[0].length;
		r.selectCard(legalCard(r), true);
		assertEquals(held - 1, r.hands[0].length);
		// Undo gives the card back and returns the turn to seat 0 in play.
		r.completeTurn();
		assertEquals(held, r.hands[0].length);
		assertEquals(1, r.state);
		assertEquals(0, r.currentPlayer);
	}

	@Test
	public void saveAndLoadRestoreARound() throws Exception {
		SoldanorRound r = newRound();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		r.writeState(new DataOutputStream(buf));
		GameSettingsStore.saveVersion = 61;
		SoldanorRound copy = new SoldanorRound(a);
		copy.load(new DataInputStream(new ByteArrayInputStream(buf.toByteArray())));
		assertEquals(r.state, copy.state);
		assertArrayEquals(r.hands[0], copy.hands[0]);
		assertArrayEquals(r.meldPoints, copy.meldPoints);
		assertEquals(r.currentPlayer, copy.currentPlayer);
	}

	@Test
	public void aPlayedHandCountsEveryCounterOnceAndScoresMeldAndTricksAgainstTheBid() {
		SoldanorRound r = newRound();
		r.tableInfo.minimumMeld = r.tableInfo.minimumTricksScore = 0;   // the plain rule, no minimums
		r.tableInfo.mustHaveMarriage = false;
		// A hand that was played out; a surrendered hand has no trickHistory.
		for (int step = 0; step < 200000 && !(r.state == 7 && r.trickHistory != null); step++) {
			if (r.currentPlayer == 0) humanMove(r);
			switch (r.state) {
				case 12: r.continueAfterBid(); break;
				case 13: r.scoreHand(); break;
				case 19: r.awardBonus(); break;
				case 7: r.endHand(); break;                              // a surrendered hand: deal again
			}
			r.tick(1000);
		}
		assertEquals(7, r.state);
		// All counters of the deck and the last trick's bonus: 250 points of a single deck.
		assertEquals(r.basePoints * 125, r.trickPoints[0] + r.trickPoints[1]);

		int[] expected = r.roundScores.clone();
		for (int t = 0; t < 2; t++) {
			int n = r.getTeamScore(t) + r.trickPoints[t];
			// The declarer's team loses its bid if meld and tricks fall short: a bid of 300
			// against 100 meld and 150 in tricks scores -300; otherwise the team adds its total.
			expected[t] += t == r.getTeamOf(r.declarer) && n < r.meldPoints[r.declarer] ? -r.meldPoints[r.declarer] : n;
		}
		r.endHand();
		assertArrayEquals(expected, r.roundScores);
	}

	@Test
	public void undoFromTheRoundEndOfAThreePlayerHandTakesBackWhatTheRoundEndGaveEachSeat() {
		SoldanorRound r = newRound();
		Rules rules = GameSettingsStore.settings;
		rules.players = 3;                                               // as the players spinner sets it
		rules.kittyExchange = true;
		rules.cardsPassed = 3;
		// Restarts so the three-player rules set just above take effect.
		r.onGameStarted();
		// A hand played out that seat 2 did not bid, where one of seats 0 and 2 took the tricks'
		// minimum and the other did not, and seat 2's meld is not its dix.
		for (int step = 0; step < 2000000; step++) {
			if (r.state == 7 && r.hands[0].length == 0 && r.declarer != 2
					&& (r.trickPoints[0] < rules.minimumTricksScore) != (r.trickPoints[2] < rules.minimumTricksScore)
					&& r.bidCards[2] != r.melds[2][SoldanorRound.cardIndex(0, r.trumpSuit)] * 10)
				break;
			if (r.currentPlayer == 0) humanMove(r);
			switch (r.state) {
				case 12: r.continueAfterBid(); break;
				case 13: r.scoreHand(); break;
				case 19: r.awardBonus(); break;
				case 7: r.endHand(); break;
				case 5: if (r.currentPlayer != 0) r.state = 8; break;       // a tap past the declarer's kitty
				// A finished game starts again so the search goes on.
				case 11: r.onGameStarted(); break;
			}
			r.tick(1000);
		}
		assertEquals(7, r.state);
		int[] atEnd = r.stats.pointTotals.clone();
		r.completeTurn();                                                // takes back my last card
		assertEquals(1, r.hands[0].length);
		humanMove(r);                                                    // and plays it again
		// Plays on until the hand ends again.
		for (int step = 0; step < 1000 && r.state != 7; step++) r.tick(1000);
		// Replaying after undo leaves the totals as they were, so the first round end was taken
		// back and not counted twice.
		assertArrayEquals(atEnd, r.stats.pointTotals);
	}
}
