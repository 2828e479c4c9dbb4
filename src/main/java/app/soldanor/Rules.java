/*
 * Holds one set of card-game rule settings (bidding, scoring, deck, kitty, surrender and a meld
 * combination table) and moves them between memory, two binary layouts and a text summary. A new
 * or copied instance starts from setDeckDefaults(true), and the copy constructor then copies every
 * field and the combo table row by row. load and toBytes share a compact byte layout, while
 * readFrom and writeTo use a fuller int/boolean layout whose older variants are chosen by
 * GameSettingsStore.saveVersion. compareTo ranks rule sets against the current
 * GameSettingsStore.settings, and describeDifferences writes each setting that differs from
 * another Rules object into a view, using formatScore to print scores as whole numbers or tenths.
 */
package app.soldanor;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.ConsentCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Rules {
	public int players;

	/**
	 * In the compact byte layout initialBid, bidIncrement, minimumMeld and minimumTricksScore are
	 * stored divided by 10 and finalScore divided by 100; the other int fields are stored as they
	 * are.
	 */
	public int initialBid;
	public int finalScore;
	public int maxSets;
	public int bidIncrement;
	public int minimumMeld;
	public int minimumTricksScore;
	public int cardsPassed;
	public int surrenderScore;
	public int cardsPoints;
	public int extraKingWithRun;
	public int extraMarriageWithRun;
	public boolean kittyExchange;
	public boolean showKittyCards;
	public boolean stickTheDealer;
	public boolean doubleDeck;
	public boolean mustHaveMarriage;
	/**
	 * An index into the surrender_play labels, not a flag: 2 is the default, and 1 is the value
	 * under which surrenderScore is neither stored in the compact layout nor described. Old saves
	 * map a stored true to 0 and false to 1.
	 */
	public int allowSurrender;
	public boolean playHigherCards;
	public boolean fractionalPoints;
	public boolean bonusOption;
	public boolean minimumScorePenalty;
	public boolean takingAllBonus;
	public boolean mustBidToWin;
	public boolean extraRule;
	
	/**
	 * Nine rows of four values, allocated anew by setDeckDefaults; the compact layout and the
	 * differences grid use it only for single-deck rules, while writeTo always writes it.
	 */
	public int[][] comboScores;

	public Rules() {
		reset();
	}
	
	/**
	 * reset() must run first because it allocates this instance's own comboScores; the row copies
	 * then fill those rows, so the two objects never share table arrays. Row lengths come from
	 * this instance (4), so each row of r must hold at least that many values.
	 */
	public Rules(Rules r) {
		reset();

		players = r.players;
		initialBid = r.initialBid;
		finalScore = r.finalScore;
		maxSets = r.maxSets;
		bidIncrement = r.bidIncrement;
		minimumMeld = r.minimumMeld;
		minimumTricksScore = r.minimumTricksScore;
		cardsPassed = r.cardsPassed;
		surrenderScore = r.surrenderScore;
		cardsPoints = r.cardsPoints;
		extraKingWithRun = r.extraKingWithRun;
		extraMarriageWithRun = r.extraMarriageWithRun;
		kittyExchange = r.kittyExchange;
		showKittyCards = r.showKittyCards;
		stickTheDealer = r.stickTheDealer;
		doubleDeck = r.doubleDeck;
		mustHaveMarriage = r.mustHaveMarriage;
		allowSurrender = r.allowSurrender;
		playHigherCards = r.playHigherCards;
		fractionalPoints = r.fractionalPoints;
		bonusOption = r.bonusOption;
		minimumScorePenalty = r.minimumScorePenalty;
		takingAllBonus = r.takingAllBonus;
		mustBidToWin = r.mustBidToWin;
		extraRule = r.extraRule;
		
		for(int i = 0; i < comboScores.length; i++)
			System.arraycopy(r.comboScores[i], 0, comboScores[i], 0, comboScores[i].length);
	}
	
	/**
	 * A negative result puts this instance first. A matching doubleDeck with the current settings
	 * wins outright; otherwise the closer cardsPassed wins. Example: current cardsPassed 4, this
	 * 3, other 0 gives 1 - 4 = -3, so this sorts first.
	 */
	public int compareTo(Rules rules) {
		if(doubleDeck != rules.doubleDeck)
			return doubleDeck == GameSettingsStore.settings.doubleDeck ? -1 : 1;
		if(Math.abs(cardsPassed - GameSettingsStore.settings.cardsPassed) != Math.abs(rules.cardsPassed - GameSettingsStore.settings.cardsPassed))
			return Math.abs(cardsPassed - GameSettingsStore.settings.cardsPassed) - Math.abs(rules.cardsPassed - GameSettingsStore.settings.cardsPassed);
		return 0;
	}

	/**
	 * Booleans are stored inverted: a byte of 0 means true. readByte is signed, so any stored
	 * value above 127 reads back negative.
	 */
	public void load(byte[] buf) {
		DataInputStream str = new DataInputStream(new ByteArrayInputStream(buf));
		try {
			doubleDeck = (str.readByte() == 0);
			mustHaveMarriage = (str.readByte() == 0);
			allowSurrender = str.readByte();
			playHigherCards = (str.readByte() == 0);
			takingAllBonus = (str.readByte() == 0);
			mustBidToWin = (str.readByte() == 0);

			// The scale factors undo toBytes: a stored 25 becomes an initialBid of 250, and a
			// stored 15 becomes a finalScore of 1500.
			initialBid = str.readByte() * 10;
			finalScore = str.readByte() * 100;
			bidIncrement = str.readByte() * 10;
			minimumMeld = str.readByte() * 10;
			minimumTricksScore = str.readByte() * 10;
			cardsPassed = str.readByte();
			cardsPoints = str.readByte();
			// These two optional bytes are present only under the same conditions toBytes writes
			// them, and the conditions test fields already read, so the order of these reads must
			// not change.
			if (minimumTricksScore > 0)
				minimumScorePenalty = (str.readByte() == 0);
			if (allowSurrender != 1)
				surrenderScore = str.readByte();

			// Double-deck rules carry two run bonuses as bytes; single-deck rules instead carry
			// the 9x4 combo table as 36 four-byte ints.
			if (doubleDeck) {
				extraKingWithRun = str.readByte();
				extraMarriageWithRun = str.readByte();
			} else
				for (int i = 0; i < comboScores.length; i++)
					for (int j = 0; j < comboScores[i].length; j++)
						comboScores[i][j] = str.readInt();

			// These defaults matter when the buffer ends before the trailing bytes: readByte then
			// throws EOFException, an IOException the catch ignores, so fields not yet read keep
			// these values. fractionalPoints and bonusOption are not in this layout and keep their
			// current values.
			players = 4;
			maxSets = 0;
			stickTheDealer = true;
			kittyExchange = false;
			showKittyCards = true;
			extraRule = true;

			players = str.readByte();
			maxSets = str.readByte();
			stickTheDealer = str.readByte() == 0;
			kittyExchange = str.readByte() == 0;
			showKittyCards = str.readByte() == 0;
			extraRule = str.readByte() == 0;
		} catch (IOException e) {
		}
	}

	/**
	 * Mirrors load field for field, with the same inverted booleans and the same optional fields.
	 */
	public byte[] toBytes() {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream str = new DataOutputStream(buf);
		try {
			str.writeByte(doubleDeck ? 0 : 1);
			str.writeByte(mustHaveMarriage ? 0 : 1);
			str.writeByte(allowSurrender);
			str.writeByte(playHigherCards ? 0 : 1);
			str.writeByte(takingAllBonus ? 0 : 1);
			str.writeByte(mustBidToWin ? 0 : 1);

			// Integer division keeps only whole units: an initialBid of 255 is written as 25 and
			// loads back as 250. writeByte keeps the low 8 bits, so a scaled value must stay
			// within 0..127 to load back unchanged.
			str.writeByte(initialBid / 10);
			str.writeByte(finalScore / 100);
			str.writeByte(bidIncrement / 10);
			str.writeByte(minimumMeld / 10);
			str.writeByte(minimumTricksScore / 10);
			str.writeByte(cardsPassed);
			str.writeByte(cardsPoints);
			if (minimumTricksScore > 0)
				str.writeByte(minimumScorePenalty ? 0 : 1);
			if (allowSurrender != 1)
				str.writeByte(surrenderScore);

			if (doubleDeck) {
				str.writeByte(extraKingWithRun);
				str.writeByte(extraMarriageWithRun);
			} else
				for (int i = 0; i < comboScores.length; i++)
					for (int j = 0; j < comboScores[i].length; j++)
						str.writeInt(comboScores[i][j]);

			str.writeByte(players);
			str.writeByte(maxSets);
			str.writeByte(stickTheDealer ? 0 : 1);
			str.writeByte(kittyExchange ? 0 : 1);
			str.writeByte(showKittyCards ? 0 : 1);
			str.writeByte(extraRule ? 0 : 1);
			
			return buf.toByteArray();
		} catch (IOException e) {
		}
		return buf.toByteArray();
	}

	/**
	 * With fractional points and no card-point scheme, scores are held in tenths: 125 prints as
	 * "12.5" and 600 as "60". The decimal separator follows the default locale.
	 */
	public String formatScore(int n) {
		if (fractionalPoints && cardsPoints == 0)
			return n % 10 == 0 ? String.format("%d", n / 10) : String.format("%.1f", ((double) n) / 10.0);
		else
			return String.format("%d", n);
	}

	public boolean isLocked() {
		return false;
	}

	/**
	 * The three parts must be read in this order, which is the order writeTo writes them.
	 */
	public void readFrom(DataInputStream str) throws Exception {
		readScores(str);
		readFlags(str);
		readCombos(str);
	}

	public void readScores(DataInputStream str) throws IOException {
		initialBid = str.readInt();
		finalScore = str.readInt();
		bidIncrement = str.readInt();
		minimumMeld = str.readInt();
		minimumTricksScore = str.readInt();
		cardsPassed = str.readInt();
		surrenderScore = str.readInt();
		cardsPoints = str.readInt();
		extraKingWithRun = str.readInt();
		extraMarriageWithRun = str.readInt();
		// Saves from version 21 on place these six fields right after the score ints; older saves
		// lack them and keep current values.
		if (GameSettingsStore.saveVersion >= 21) {
			players = str.readInt();
			maxSets = str.readInt();
			allowSurrender = str.readInt();
			stickTheDealer = str.readBoolean();
			kittyExchange = str.readBoolean();
			showKittyCards = str.readBoolean();
		}
	}

	public void readFlags(DataInputStream str) throws IOException {
		doubleDeck = str.readBoolean();
		mustHaveMarriage = str.readBoolean();
		// older saves stored surrender as a boolean
		if (GameSettingsStore.saveVersion < 21)
			allowSurrender = str.readBoolean() ? 0 : 1;
		// Versions below 3 lack the three flags below, and versions below 6 lack mustBidToWin;
		// those fields keep their current values.
		playHigherCards = str.readBoolean();
		fractionalPoints = str.readBoolean();
		if (GameSettingsStore.saveVersion >= 3) {
			bonusOption = str.readBoolean();
			minimumScorePenalty = str.readBoolean();
			takingAllBonus = str.readBoolean();
		}
		if (GameSettingsStore.saveVersion >= 6)
			mustBidToWin = str.readBoolean();
	}

	/**
	 * Each row is replaced by whatever array readIntArray returns, so row lengths follow the
	 * stream, not the previous table. The number of rows comes from the current table (9 after
	 * reset).
	 */
	public void readCombos(DataInputStream str) throws Exception {
		for (int i = 0; i < comboScores.length; i++)
			comboScores[i] = GameSettingsStore.readIntArray(str);
	}

	public boolean isFourPlayers() {
		return players == 4;
	}

	/**
	 * Always writes the newest layout, with every version-gated field present, in exactly the
	 * order readFrom reads it.
	 */
	public void writeTo(DataOutputStream str) throws IOException {
		str.writeInt(initialBid);
		str.writeInt(finalScore);
		str.writeInt(bidIncrement);
		str.writeInt(minimumMeld);
		str.writeInt(minimumTricksScore);
		str.writeInt(cardsPassed);
		str.writeInt(surrenderScore);
		str.writeInt(cardsPoints);
		str.writeInt(extraKingWithRun);
		str.writeInt(extraMarriageWithRun);
		str.writeInt(players);
		str.writeInt(maxSets);
		str.writeInt(allowSurrender);
		str.writeBoolean(stickTheDealer);
		str.writeBoolean(kittyExchange);
		str.writeBoolean(showKittyCards);
		str.writeBoolean(doubleDeck);
		str.writeBoolean(mustHaveMarriage);
		str.writeBoolean(playHigherCards);
		str.writeBoolean(fractionalPoints);
		str.writeBoolean(bonusOption);
		str.writeBoolean(minimumScorePenalty);
		str.writeBoolean(takingAllBonus);
		str.writeBoolean(mustBidToWin);
		for (int i = 0; i < comboScores.length; i++)
			GameSettingsStore.writeIntArray(str, comboScores[i]);
	}

	/**
	 * Sets every field, so it serves as a full reset; b picks the deck-dependent values first
	 * because kittyExchange is derived from cardsPassed below.
	 */
	public void setDeckDefaults(boolean b) {
		doubleDeck = b;

		if (b) {
			initialBid = 250;
			finalScore = 1500;
			cardsPassed = 4;
			minimumMeld = 0;
			minimumTricksScore = 20;
			minimumScorePenalty = true;
			mustHaveMarriage = false;
		} else {
			initialBid = 500;
			finalScore = 5000;
			cardsPassed = 0;
			minimumMeld = 200;
			minimumTricksScore = 200;
			minimumScorePenalty = false;
			mustHaveMarriage = true;
		}
		
		players = 4;
		maxSets = 0;
		stickTheDealer = true;
		// Double deck sets cardsPassed 4, giving false; single deck sets 0, giving true.
		kittyExchange = cardsPassed == 0;
		showKittyCards = true;
		cardsPoints = CARDS_POINTS_NONE;
		extraKingWithRun = 0;
		extraMarriageWithRun = 40;
		bidIncrement = 50;
		surrenderScore = SURRENDER_MELD;
		allowSurrender = 2;
		playHigherCards = true;
		fractionalPoints = true;
		bonusOption = true;
		takingAllBonus = false;
		mustBidToWin = false;
		extraRule = true;

		comboScores = new int[][] {{10, 20,  30,  40},
				  				   {20, 40,  60,  80},
								   {40, 80,  120, 160},
								   {40, 300, 600, 900},
								   {40, 400, 600, 800},
								   {60, 600, 900, 1200},
								   {80, 800, 1200, 1600},
								   {100, 1000, 1500, 2000},
								   {150, 1500, 2250, 3000}};
	}

	public void reset() {
		setDeckDefaults(true);
	}
	
	/**
	 * Appends one "label: value" line to s for each setting where this differs from rules, then
	 * fills the combo grid and the summary TextView inside v.
	 */
	public void describeDifferences(View v, Resources res, Rules rules) {
		// Copies the other rule set's fractionalPoints onto this instance, so formatScore below
		// prints values the way rules would.
		fractionalPoints = rules.fractionalPoints;
		String s = "";
		if (players != rules.players)
			s += "\n" + res.getString(R.string.Players) + ": " + players;
		if (doubleDeck != rules.doubleDeck)
			s += "\n" + res.getString(R.string.NumberOfDecks) + ": "
					+ res.getStringArray(R.array.single_double)[doubleDeck ? 0 : 1];
		// cardsPassed has two meanings: with kittyExchange it is the kitty size, otherwise the
		// number of cards passed. Each side is split into a passed count and a kitty count before
		// comparing, so 4 passed and a kitty of 4 show as different.
		if ((kittyExchange ? 0 : cardsPassed) != (rules.kittyExchange ? 0
				: rules.cardsPassed))
			s += "\n" + res.getString(R.string.CardsPassed) + ": "
					+ (kittyExchange ? 0 : cardsPassed);
		if ((kittyExchange ? cardsPassed : 0) != (rules.kittyExchange ? rules.cardsPassed
				: 0))
			s += "\n" + res.getString(R.string.KittyCards) + ": "
					+ (kittyExchange ? cardsPassed : 0);
		// Shown only when this instance has a real kitty and the other has none or shows it
		// differently.
		if (kittyExchange
				&& cardsPassed != 0
				&& (!rules.kittyExchange || rules.cardsPassed == 0 || showKittyCards != rules.showKittyCards))
			s += "\n"
					+ res.getString(R.string.ShowKittyCards)
					+ ": "
					+ res.getStringArray(R.array.on_off)[showKittyCards ? 0 : 1];
		if (initialBid != rules.initialBid)
			s += "\n" + res.getString(R.string.InitialBid) + ": "
					+ formatScore(initialBid);
		// The label embeds the score of 600 as formatted by this rule set, which is "60" when
		// points are in tenths.
		if (bidIncrement != rules.bidIncrement)
			s += "\n"
					+ String.format(
							res.getString(R.string.BidIncrementAfter60),
							formatScore(60 * 10))
					+ ": " + formatScore(bidIncrement);
		if (stickTheDealer != rules.stickTheDealer)
			s += "\n"
					+ res.getString(R.string.StickTheDealer)
					+ ": "
					+ res.getStringArray(R.array.on_off)[stickTheDealer ? 0
							: 1];
		if (mustHaveMarriage != rules.mustHaveMarriage)
			s += "\n"
					+ res.getString(R.string.MustHaveMarriage)
					+ ": "
					+ res.getStringArray(R.array.on_off)[mustHaveMarriage ? 0
							: 1];
		if (minimumMeld != rules.minimumMeld)
			s += "\n" + res.getString(R.string.MinimumMeld) + ": "
					+ formatScore(minimumMeld);
		if (allowSurrender != rules.allowSurrender)
			s += "\n"
					+ res.getString(R.string.AllowSurrender)
					+ ": "
					+ res.getStringArray(R.array.surrender_play)[allowSurrender];
		if (allowSurrender != 1
				&& surrenderScore != rules.surrenderScore) {
			// Labels indexed by surrenderScore: no points, meld, then meld plus 125 or 250 on a
			// double deck, doubled to 250 or 500 on a single deck.
			String a[] = { res.getString(R.string.NoPoints),
					res.getString(R.string.Meld),
					String.format(res.getString(R.string.MeldPlusPoints),
							rules.formatScore(125
									* (doubleDeck ? 1 : 2))),
					String.format(res.getString(R.string.MeldPlusPoints),
							rules.formatScore(250
									* (doubleDeck ? 1 : 2))) };
			s += "\n" + res.getString(R.string.ScoreWhenSurrender) + ": "
					+ a[surrenderScore];
		}
		if (playHigherCards != rules.playHigherCards)
			s += "\n"
					+ res.getString(R.string.PlayHigherCards)
					+ ": "
					+ res.getStringArray(R.array.any_trumps)[playHigherCards ? 0
							: 1];
		if (minimumTricksScore != rules.minimumTricksScore)
			s += "\n" + res.getString(R.string.MinimumTricksScore) + ": "
					+ formatScore(minimumTricksScore);
		if (minimumTricksScore > 0
				&& minimumScorePenalty != rules.minimumScorePenalty)
			s += "\n"
					+ res.getString(R.string.MinimumScorePenalty)
					+ ": "
					+ res.getStringArray(R.array.min_score_penalty_modes)[minimumScorePenalty ? 0
							: 1];
		if (takingAllBonus != rules.takingAllBonus)
			s += "\n"
					+ res.getString(R.string.TakingAllBonus)
					+ ": "
					+ res.getStringArray(R.array.on_off)[takingAllBonus ? 0
							: 1];
		if (mustBidToWin != rules.mustBidToWin)
			s += "\n" + res.getString(R.string.MustBidToWin) + ": "
					+ res.getStringArray(R.array.on_off)[mustBidToWin ? 0 : 1];
		if (finalScore != rules.finalScore)
			s += "\n" + res.getString(R.string.FinalScore) + ": "
					+ formatScore(finalScore);
		if (maxSets != rules.maxSets)
			s += "\n" + res.getString(R.string.MaxSets) + ": " + maxSets;
		if (cardsPoints != rules.cardsPoints) {
			s += "\n" + res.getString(R.string.CardsPoints) + ": ";
			// Lists the per-card values from Cards.meldPoints from highest card index 5 down to 0,
			// joined by "-"; index 0 appears only for a double deck.
			for (int i = HIGHEST_CARD; i >= LOWEST_CARD; i--)
				if (doubleDeck || i != LOWEST_CARD)
					s += (i < HIGHEST_CARD ? "-" : "")
							+ (cardsPoints == CARDS_POINTS_NONE ? formatScore(Cards.meldPoints(i, cardsPoints))
									: "" + Cards.meldPoints(i, cardsPoints));
		}
		if (doubleDeck && extraKingWithRun != rules.extraKingWithRun)
			s += "\n" + res.getString(R.string.ExtraKingWithRun) + ": "
					+ formatScore(extraKingWithRun);
		if (doubleDeck && extraMarriageWithRun != rules.extraMarriageWithRun)
			s += "\n" + res.getString(R.string.ExtraMarriageWithRun) + ": "
					+ formatScore(extraMarriageWithRun);
		
		// Stays false for double-deck rules, which have no combo grid.
		boolean comboDiffer = false;
		if (!doubleDeck) {
			int[] rowIds = { R.id.combos_row_0, R.id.combos_row_1,
					R.id.combos_row_2, R.id.combos_row_3, R.id.combos_row_4,
					R.id.combos_row_5, R.id.combos_row_6, R.id.combos_row_7 };
			int[] cellIds = { R.id.cell_0, R.id.cell_1, R.id.cell_2,
					R.id.cell_3 };
			// The grid has 8 rows while comboScores has 9, and rows are filled from the last row
			// upward, so row 0 of comboScores never appears; comboDiffer compares the rows shown.
			for(int i = 0; i < 8; i++)
				for(int j = 0; j < 4; j++) {
					if(comboScores[comboScores.length - 1 - i][j] != rules.comboScores[comboScores.length - 1 - i][j])
						comboDiffer = true;

					((TextView)v.findViewById(rowIds[i]).findViewById(cellIds[j])).setText(formatScore(comboScores[comboScores.length - 1 - i][j]));
					((TextView)v.findViewById(rowIds[i]).findViewById(cellIds[j])).setTextColor(comboScores[comboScores.length - 1 - i][j] ==
																									 rules.comboScores[comboScores.length - 1 - i][j] ? Color.BLACK : Color.RED);
				}
		}
		// The grid is visible only for single-deck rules whose shown combo rows differ.
		v.findViewById(R.id.double_deck_scores).setVisibility((doubleDeck || !comboDiffer) ? View.GONE : View.VISIBLE);
		
		// The combo table counts as a difference only for single-deck rules, matching the grid's
		// visibility.
		String str = (s.length() > 0 || (!doubleDeck && comboDiffer)) ? (res
				.getString(R.string.RulesAreDifferent) + s) : res
				.getString(R.string.RulesCoincide);

		((TextView) v.findViewById(R.id.rules)).setText(ConsentCallback.localizeDigits(str));
	}
	
	/**
	 * Bounds of the card index loop in describeDifferences.
	 */
	private static final int LOWEST_CARD                  = 0;
	private static final int HIGHEST_CARD                 = 5;

	/**
	 * The default cardsPoints; formatScore prints tenths only under this value.
	 */
	private static final int CARDS_POINTS_NONE			  = 0;

	/**
	 * The default surrenderScore, which selects the "Meld" label in describeDifferences.
	 */
	private static final int SURRENDER_MELD               = 1;
}
