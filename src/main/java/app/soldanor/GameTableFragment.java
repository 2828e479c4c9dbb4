/*
 * Draws the table screen for a round held in a SoldanorRound and turns touches into game actions.
 * The screen shows the players, bids, trump, score tables, passed cards, tricks and the local
 * hand. Positions come from many small helpers (getPlayerLeft/Top, getRowTop, getPlayerX,
 * getKittyX and the button positions) that call one another, so drawing and hit-testing share one
 * geometry. Cards are drawn from an animation list: animateFrame updates each card's target and
 * drawing order every frame, and advanceAnimations slides the cards toward their targets. onFrame
 * runs each tick (input, timers, animation, then game.advance) and onDraw paints from the same
 * state. onLayout must run first, because it binds the game and loads the drawables and sizes the
 * other methods rely on.
 */
package app.soldanor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.DrawContext;

import app.game.Screen;
import app.game.TableFragment;

/**
 * Subclass of TableFragment. The screen and font sizes, margin, dirty, and the anchor, touch and
 * back flags used here are not declared in this class, so they come from the base class; this
 * class supplies the round-specific drawing and input.
 */
public class GameTableFragment extends TableFragment {

	/**
	 * Bound in onLayout from the activity's game listener. Most methods dereference it without a
	 * null check, so they must not run before onLayout.
	 */
	public SoldanorRound game;
	/**
	 * Index into the stored (unmirrored) order of game.hands[0] of the card that is picked up, or
	 * -1. handleTouch sets and clears it, and animateFrame adds that card last so it is drawn on
	 * top.
	 */
	private int selectedCard; // which card is picked up (if any)
	/**
	 * The eye button opens it at the last trick, and a tap outside the arrows or the back key
	 * closes it again. While it is 0 or more, onFrame skips timers, animation and game advance
	 * whenever the game is not paused by the user.
	 */
	int trickIndex; // trick shown in the trick viewer, -1 if closed
	/**
	 * Set by markDirty after a layout change. The next animateFrame then drops the whole list, so
	 * cards reappear at their new positions instead of sliding in from stale ones.
	 */
	public boolean resetAnimations;
	/**
	 * Columns 7 and 8 hold the start of the current move, which advanceAnimations interpolates
	 * from. Row order is drawing order, so later rows are drawn on top, and touch hit-testing
	 * walks the rows backwards.
	 */
	private int[][] animations; // rows: card, x, y, destX, destY, faceUp, enabled, startX, startY
	private NinePatchDrawable smallWindow;
	private NinePatchDrawable bidWindow;
	private NinePatchDrawable tableBackground;
	private NinePatchDrawable notesBackground;
	/**
	 * Heights of the half and the full bid window. Each is at least the drawable's minimum height
	 * and at least one line of the base font plus padding; getPlayerTop subtracts them to keep the
	 * player boxes above the local bid window.
	 */
	private int smallWindowHeight;
	private int bidWindowHeight;
	/**
	 * Text size read from the font dimension resource. It is used for the status notes, the timer
	 * and the chat bubbles.
	 */
	private int fontSize2;
	/**
	 * Height of one status note. It is reserved above the hand in compact layouts and by
	 * getBottomLimit.
	 */
	private int notesHeight;
	/**
	 * 0 means a single row. Cards whose display index is below this value go to the upper row (see
	 * getBottomCardY). It is recomputed before every draw and in animateFrame.
	 */
	private int splitIndex; // first card of the second hand row
	/**
	 * Right edge of the in-game score table, set by layoutScoreTable. drawScoreTable aligns the
	 * table to it, and other layout code reads it through getScoreLimit to keep clear of the
	 * table.
	 */
	private int scoreX;
	private int scoreTextSize;
	private int padding;
	/**
	 * Offset of the hand score panel from its centred position. It grows by each finished drag and
	 * is reset to zero when the state turns to 7.
	 */
	private int scoreDragX, scoreDragY;
	/**
	 * Bounds of the hand score panel as last drawn. A drag only starts when the touch began inside
	 * them.
	 */
	private int scorePanelX, scorePanelY, scorePanelWidth, scorePanelHeight;
	/**
	 * True while voice capture runs. onFrame stops the recording on every frame in which this is
	 * false.
	 */
	private boolean speaking;
	/**
	 * Stays 0 while the voice button is held. On release it becomes the current time plus one
	 * second, and onFrame ends speaking once that time has passed.
	 */
	private long speakEndTime; // msec
	/**
	 * Refreshed on user activity before the game starts. onFrame lets the screen dim again 60000
	 * ms after it.
	 */
	private long lastTouchTime; // System.currentTimeMillis()
	private boolean draggingScore = false;
	/**
	 * Set when this fragment asks for a popup, so drawPopupAnimations does not ask again on later
	 * frames before the fragment manager shows it. onPopupRemoved clears it.
	 */
	private boolean popupOpen = false;
	/**
	 * False while the keep-screen-on flag is requested. This makes the request and its removal
	 * each happen once per change.
	 */
	private boolean screenMayDim = true;

	/**
	 * Draws the trick viewer as a framed panel: the trick title, each seat's card from
	 * trickHistory laid out in table positions, the winner line, and the previous and next arrows.
	 * The text size is fitted to a sample title built from the largest trick number, so the size
	 * stays the same while stepping through tricks.
	 */
	private void drawTrickInfo(DrawContext ctx) {
		if (trickIndex < 0) {
			return;
		}
		int textSize = TableFragment.fontSize;
		String s = String.format(getString(R.string.TrickNumber), game.cardsPerSeat / game.playerCount, game.trickHistory.length);
		// Find a font size that leaves room for the arrow buttons
		while (textSize > 1 && measureText(s, textSize) + padding * 2 + getRoundButtonWidth() * 2 > TableFragment.screenWidth) {
			textSize--;
		}
		int offset = getCardHeight() / 2 + padding / 2;
		// Extra height needed when the arrow buttons are taller than a text line, so they do not
		// overlap the cards. It is never negative.
		int iconHeight = Math.max(0, getRoundButtonHeight() - measureTextLineHeight(textSize));
		// Four players need card rows both above and below the centre, so for them the vertical
		// offset must also clear the buttons.
		int rowOffset = game.playerCount == 4 ? Math.max(offset, iconHeight) : offset;
		int sideOffset = getCardWidth() + padding;
		String title = String.format(getString(R.string.TrickNumber), trickIndex + 1, game.trickHistory.length);
		// The panel width starts at the gap between the two arrow buttons and grows to fit the
		// title and the winner line for every seat. This keeps the width the same across tricks.
		int w = Math.max(TableFragment.screenWidth - getArrowX(true) * 2, measureText(title, textSize));
		int lines = 1;
		for (int i = 0; i < game.playerCount; i++) {
			String[] t = wrapText(String.format(getString(i == 0 && !game.isSpectator() ? R.string.YouTake : R.string.CompTakes),
					getPlayerName(i, game.started)), TableFragment.screenWidth - margin * 2, textSize);
			for (String s2 : t) {
				w = Math.max(w, measureText(s2, textSize));
			}
			lines = Math.max(lines, t.length);
		}
		// Panel height: two offsets for four players, or an offset plus the button room for three,
		// then one card, the title line, the wrapped winner lines, and one extra pixel.
		int h = (game.playerCount == 4 ? rowOffset * 2 : iconHeight + rowOffset) + getCardHeight() + (lines + 1) * measureTextLineHeight(textSize) + 1;
		int y = getArrowY();
		drawPlaceFrame(ctx, (TableFragment.screenWidth - w) / 2, y, w, h);
		ctx.setColor(0);
		TableFragment.drawText(ctx, title, TableFragment.screenWidth / 2, y, 17, textSize);
		// Column 4 of a trick row holds the winner's seat; columns 0 up to playerCount - 1 hold
		// the cards by seat.
		int winner = game.trickHistory[trickIndex][4];
		String message = String.format(getString(winner == 0 && !game.isSpectator() ? R.string.YouTake : R.string.CompTakes),
				getPlayerName(winner, game.started));
		String[] t = wrapText(message, TableFragment.screenWidth - margin * 2, textSize);
		// The winner lines are aligned to the bottom of the panel, with the last line ending at y
		// + h.
		for (int i = 0; i < t.length; i++) {
			TableFragment.drawText(ctx, t[i], TableFragment.screenWidth / 2, y + h - (t.length - i) * measureTextLineHeight(textSize), 17, textSize);
		}
		// Left and right arrows swap for right-to-left layouts. Each arrow is drawn only when
		// there is a trick in its direction.
		if (trickIndex > 0) {
			drawRoundButton(ctx, isLtr() ? "key_arrow_left" : "key_arrow_right", getArrowX(isLtr()), getArrowY());
		}
		if (trickIndex < game.trickHistory.length - 1) {
			drawRoundButton(ctx, isLtr() ? "key_arrow_right" : "key_arrow_left", getArrowX(!isLtr()), getArrowY());
		}
		int b = y + measureTextLineHeight(textSize);
		// Pairs of (x, y) offsets per seat, measured from the centre card column: seat 0 low, seat
		// 1 left, seat 2 top, seat 3 right. Three players use bottom, left and right.
		int[] dx = new int[] { 0, rowOffset * 2, -sideOffset, rowOffset, 0, 0, sideOffset, rowOffset };
		if (game.playerCount == 3) {
			dx = new int[] { 0, rowOffset + iconHeight, -sideOffset, iconHeight, sideOffset, iconHeight };
		}
		for (int i = 0; i < game.playerCount; i++) {
			int card = game.trickHistory[trickIndex][i];
			int x = (TableFragment.screenWidth - getCardWidth()) / 2;
			drawCard(ctx, card, x + dx[i * 2], dx[i * 2 + 1] + b);
		}
	}

	/**
	 * Chooses splitIndex for the local hand. It returns 1 when there is no game or no hand, or
	 * when a started game is watched as a spectator. It returns 0 when the hand fits in one row or
	 * the screen is not in portrait. Otherwise it returns the first suit boundary where both rows
	 * fit; failing that, the boundary with the narrowest wider row if that row is under 1.25
	 * screen widths; failing that, half the hand.
	 */
	private int findSplitIndex() {
		if (game != null) {
			int[][] hands = game.hands;
			if (hands != null && hands[0] != null && (!game.started || !game.isSpectator())) {
				// Counts the runs of equal suit between neighbouring cards. getRowWidth needs this
				// count to add the wider spacing between runs.
				int suits = 1;
				for (int u = 1; u < game.hands[0].length; u++) {
					if (SoldanorRound.suitOf(game.hands[0][u]) != SoldanorRound.suitOf(game.hands[0][u - 1])) {
						suits++;
					}
				}
				if (getRowWidth(game.hands[0].length, suits) > TableFragment.screenWidth && isPortrait()) {
					// Pick the split that gives the narrower rows, preferably between suits
					int best = -1;
					int u = 0;
					int lowerSuits = 0;
					int bestWidth = 0;
					// Walks u over the split points in display order (through mirrorIndex).
					// lowerSuits counts the suit runs before u, so getRowWidth can size both rows.
					while (true) {
						int[] hand = game.hands[0];
						// Stops at the end of the hand, or at the first suit boundary where the
						// upper and lower rows both fit the screen width.
						if (u >= hand.length || (u <= 0 || SoldanorRound.suitOf(hand[mirrorIndex(u)]) != SoldanorRound.suitOf(game.hands[0][mirrorIndex(u - 1)]))
								&& getRowWidth(u, lowerSuits) <= TableFragment.screenWidth
								&& getRowWidth(game.hands[0].length - u, suits - lowerSuits) <= TableFragment.screenWidth) {
							break;
						}
						// At each suit boundary (u equal to 0 included), keeps the split whose
						// wider row is narrowest. For example, rows of 700 and 700 beat rows of
						// 900 and 500.
						if (u == 0 || SoldanorRound.suitOf(game.hands[0][mirrorIndex(u)]) != SoldanorRound.suitOf(game.hands[0][mirrorIndex(u - 1)])) {
							int size = Math.max(getRowWidth(u, lowerSuits), getRowWidth(game.hands[0].length - u, suits - lowerSuits));
							if (best < 0 || bestWidth > size) {
								best = u;
								bestWidth = size;
							}
							lowerSuits++;
						}
						u++;
					}
					if (u < game.hands[0].length) {
						return u;
					}
					// No boundary fits, so the best one is accepted if it overflows by less than a
					// quarter of the screen. On a 720-pixel screen, widths up to 899 qualify.
					if (best >= 0 && bestWidth < TableFragment.screenWidth * 1.25) {
						return best;
					}
					return game.hands[0].length / 2;
				}
				return 0;
			}
		}
		return 1;
	}

	/**
	 * Shows each player's melded cards next to a team-coloured name plate with the player's meld
	 * points. If all player rows stack within the free height, each player gets a full-width row.
	 * Otherwise players are placed two per row, the column split is set so that each column's
	 * widest meld fits, and cards overlap further as needed.
	 */
	private void drawPlaces(DrawContext ctx) {
		int rowGap = padding * 3 / 2;
		int gap = padding * 3 / 2;
		int hSpace = getCardHeight() * game.playerCount + (game.playerCount - 1) * rowGap;
		int[] n = new int[game.playerCount];
		int splitWidth = 0;
		int k = 0;
		for (int i = 0; i < game.playerCount; i++) {
			// melds[i] counts copies per card index over 24 card slots; n[i] is that player's
			// melded card count, and k is the largest n[i].
			for (int j = 0; j < 24; j++) {
				n[i] += game.melds[i][j];
			}
			k = Math.max(k, n[i]);
		}
		int gWidth = getImageWidth("place_green1");
		// Melded cards overlap by a quarter of a card width. With 100-pixel cards the step is 75.
		double step = getCardWidth() * 3 / 4;
		// All rows fit when their stacked height is less than the space between the top bar and
		// the hand panel.
		boolean canFit = hSpace < getPanelTop() - activity.navigator.getTopBarHeight();
		int wSpace;
		if (canFit) {
			wSpace = (int) Math.min(gWidth + gap + getCardWidth() + Math.max(0, k - 1) * step,
					TableFragment.screenWidth - margin * 2 - gap * 2);
		} else {
			// Two rows of two. The left column holds the players drawn at even positions of place
			// (seats 2 and 0, or seat 1 for three players) and the right column holds seats 1 and
			// 3 (or seat 2). Seat 0 of a three-player game gets a full-width row of its own.
			hSpace = getCardHeight() * 2 + rowGap;
			int left = game.playerCount == 4 ? Math.max(n[0], n[2]) : n[1];
			int right = game.playerCount == 4 ? Math.max(n[1], n[3]) : n[2];
			int places = gWidth * 2;
			int gaps = gap * 3;
			double leftWidth = left > 0 ? getCardWidth() + (left - 1) * step : 0.0;
			double rightWidth = right > 0 ? getCardWidth() + (right - 1) * step : 0.0;
			int total = (int) (places + gaps + leftWidth + rightWidth);
			if (game.playerCount == 3) {
				// With three players, the full-width row for seat 0 may need more width than the
				// two columns together.
				total = (int) Math.max(total, gWidth + gap * 2 + getCardWidth() + (n[0] - 1) * step);
			}
			wSpace = Math.min(total, TableFragment.screenWidth - margin * 2 - gap * 2);
			// Card step that would fill the capped width, shared by both columns. It only decides
			// where the split between the columns falls.
			double splitStep = (double) (wSpace - places - gaps - getCardWidth() * ((left > 0 ? 1 : 0) + (right > 0 ? 1 : 0)))
					/ Math.max(1, Math.max(0, left - 1) + Math.max(0, right - 1));
			splitWidth = (int) (gWidth + gap + (left > 0 ? getCardWidth() + (left - 1) * splitStep : 0.0));
		}
		int x = (TableFragment.screenWidth - wSpace) / 2;
		// Centred vertically, but kept above the lower limit and below the top bar. When the two
		// limits conflict, the top-bar limit wins.
		int y = Math.max(activity.navigator.getTopBarHeight() + padding + margin,
				Math.min((TableFragment.screenHeight - hSpace) / 2, getBottomLimit(false) - hSpace - padding - margin));
		drawPlaceFrame(ctx, x, y, wSpace, hSpace);
		// Order in which seats are drawn. In the two-column layout, even positions go to the left
		// and odd ones to the right.
		int[] place = game.playerCount == 4 ? canFit ? new int[] { 2, 1, 3, 0 } : new int[] { 2, 1, 0, 3 } : new int[] { 1, 2, 0 };
		// Find a font size that fits two lines into the place image
		int smallTextSize = TableFragment.fontSize;
		activity.cacheManager.paint.setTextSize(smallTextSize);
		// Two lines, the name and the points, must fit in the place image, so each line may take
		// at most half of its height.
		while (smallTextSize > 1 && -activity.cacheManager.paint.getFontMetrics().ascent
				+ activity.cacheManager.paint.getFontMetrics().descent > getImageHeight("place_green2") / 2) {
			smallTextSize--;
			activity.cacheManager.paint.setTextSize(smallTextSize);
		}
		for (int i = 0; i < game.playerCount; i++) {
			int player = place[i];
			int rowLeft;
			int rowWidth;
			if (!canFit && (game.playerCount == 4 || player != 0)) {
				if (i % 2 == 0) {
					rowLeft = x;
					rowWidth = splitWidth;
				} else {
					rowLeft = x + splitWidth + gap;
					rowWidth = wSpace - gap - splitWidth;
				}
			} else {
				rowWidth = wSpace;
				rowLeft = x;
			}
			drawImage(ctx, game.getTeamOf(player) == 0 ? "place_green2" : "place_red2", rowLeft, y + getCardHeight() / 2, 6);
			ctx.setColor(0xFFFF00);
			String s = ellipsize(getPlayerName(player, game.started), gWidth, smallTextSize);
			int centerX = rowLeft + gWidth / 2;
			TableFragment.drawText(ctx, s, centerX, getCardHeight() / 2 + y - getImageHeight("place_green2") / 4, 3, smallTextSize);
			TableFragment.drawText(ctx, formatValue(game.meldPoints[player]), centerX,
					getCardHeight() / 2 + y + getImageHeight("place_green2") / 4, 3, smallTextSize);
			// Draw the melded cards, suit by suit
			double stackStep = Math.min(step, (rowWidth - getCardWidth() - gap - gWidth) / Math.max(1, n[player] - 1));
			// The overlap step is the smaller of the normal step and the free row width divided by
			// the gaps between cards, so long melds squeeze to fit.
			int cardsLeft = rowLeft + (gWidth + gap);
			int z = 0;
			for (int j = 0; j < 4; j++) {
				int suit;
				// Finds the suit that game.cardRanks places j-th, so suits are drawn in that
				// order.
				for (suit = 0; game.cardRanks[suit] != j; suit++) {}
				for (int r = 0; r <= 5; r++) {
					// Six ranks per suit, taken in reverse when mirrorCards is set, so melds
					// follow the order used in the hand.
					int rank = GameSettingsStore.mirrorCards ? 5 - r : r;
					for (int c = 0; c < game.melds[player][SoldanorRound.cardIndex(rank, suit)]; c++) {
						drawCard(ctx, SoldanorRound.cardIndexOf(rank, suit), (int) (cardsLeft + z * stackStep), y);
						z++;
					}
				}
			}
			// The next row starts after every player in the stacked layout, or after each pair in
			// the two-column layout.
			if (canFit || i % 2 == 1) {
				y += getCardHeight() + rowGap;
			}
		}
	}

	/**
	 * Centres a wrapped message in a frame between the left and right player boxes, vertically on
	 * the left player's row. If that would reach into seat 2's revealed cards, it is moved below
	 * them, but not past the top of seat 1's cards.
	 */
	private void drawMessage(DrawContext ctx, String message) {
		int textSize = TableFragment.fontSize;
		String[] lines = wrapText(message, getPlayerLeft(3) - getPlayerLeft(1) - getPlayerWidth(1) - margin * 2, textSize);
		int w = 0;
		for (String s : lines) {
			w = Math.max(w, measureText(s, textSize));
		}
		int h = measureTextLineHeight(textSize);
		int height = lines.length * h;
		int y = getPlayerTop(1) + (getRowHeight(1) - height) / 2;
		if (y <= getOpponentHandY(2) + getCardHeight() + margin) {
			y = Math.min(getOpponentHandY(2) + getCardHeight() + margin + padding, getOpponentHandY(1) - height - margin - padding);
		}
		drawPlaceFrame(ctx, (TableFragment.screenWidth - w) / 2, y, w, height);
		ctx.setColor(0);
		for (int i = 0; i < lines.length; i++) {
			TableFragment.drawText(ctx, lines[i], TableFragment.screenWidth / 2, i * h + y, 17, textSize);
		}
	}

	/**
	 * Sizes the in-game score table and stores its text size and right edge for drawScoreTable;
	 * onDraw calls it first. In landscape, if the table would reach the left player's box, it
	 * moves right of that box, and also right of the trump icon when it reaches the icon's height.
	 * With four players it is pulled left of the centre card column when it would overlap it.
	 */
	private void layoutScoreTable() {
		String[][] t = buildScoreTable();
		int textSize = fitScoreTextSize(t);
		int labelWidth = 0;
		for (int i = 0; i < t.length; i++) {
			labelWidth = Math.max(labelWidth, measureText(t[i][0], textSize));
		}
		// Value columns are at least as wide as game.cardCount formatted as points, then widened
		// to the widest cell.
		int valueWidth = measureText(formatValue(game.cardCount), textSize);
		for (int i = 0; i < t.length; i++) {
			for (int j = 1; j < t[i].length; j++) {
				if (t[i][j] != null) {
					valueWidth = Math.max(valueWidth, measureText(t[i][j], textSize));
				}
			}
		}
		Rect rect = new Rect();
		tableBackground.getPadding(rect);
		// The label column plus one column per seat slot, each with padding on both sides and a
		// one-pixel divider, plus the drawable's own padding.
		int w = labelWidth + padding * 2 + (t[0].length - 1) * (valueWidth + padding * 2 + 1) + rect.left + rect.right;
		int top = getScoreTop();
		// Four rows, or five when bidCount adds the Sets row.
		int h = (game.bidCount > 0 ? 5 : 4) * measureTextLineHeight(textSize) + rect.top + rect.bottom;
		int x;
		if (!isPortrait() && top + h > getPlayerTop(1)) {
			// Move right of the left player, and of the trump icon if needed
			if (top + h > getPlayerTop(1) + (getRowHeight(1) - getSuitIconHeight()) / 2) {
				// The table bottom reaches the trump icon's height on the left player's row, so
				// the icon's width is skipped as well.
				x = getPlayerLeft(1) + getPlayerWidth(1) + getSuitIconWidth();
			} else {
				x = getPlayerLeft(1) + getPlayerWidth(1);
			}
			x += padding;
		} else {
			x = padding;
		}
		scoreX = (game.playerCount == 4 && x + w > getPlayerX(2) ? Math.max(padding, getPlayerX(2) - padding - w) : x) + w;
		scoreTextSize = textSize;
	}

	/**
	 * Draws the player boxes and, while no trump is set, each player's bid tag. Seat 0 is handled
	 * only while cards are being passed or when spectating, and its frame is drawn only when
	 * spectating.
	 */
	private void drawPlayers(DrawContext ctx) {
		Rect rect = new Rect();
		smallWindow.getPadding(rect);
		// The tag text must fit a fixed fraction of the place image width less the window padding.
		// The size shrinks until the word Pass fits.
		int maxWidth = getImageWidth("place_green1") * 216 / 231 - rect.left - rect.right;
		int size;
		for (size = TableFragment.fontSize; size > 1 && measureText(getString(R.string.Pass), size) > maxWidth; size--) {}
		for (int i = 0; i < game.playerCount; i++) {
			if (i > 0 || isPassingCards() || game.isSpectator()) {
				int left = getPlayerLeft(i);
				int top = getPlayerTop(i);
				boolean bidding = game.trumpSuit < 0;
				if (i != 0 || game.isSpectator()) {
					// Frames are drawn before the game starts, inside a room, outside states 7 and
					// 15, or when the seat is free.
					if (!game.started || game.isInRoom() || game.state != 15 && game.state != 7
							|| activity.gameController.isSeatFree(i)) {
						drawPlayerFrame(ctx, i, left, top, game.started, game.getTeamOf(i) == 0);
					}
				}
				if (game.emoteTimers != null && game.emoteTimers[i] > 0) {
					drawImage(ctx, game.emoteImages[i], getPlayerLeft(i) + getPlayerWidth(i) - padding, getPlayerTop(i) + padding, 24);
				}
				// Bids
				if (bidding) {
					String s;
					// The tag is blank for the player now bidding in state 6. meldPoints holds the
					// bid: above 0 it is shown, -1 shows Pass, and other values show nothing.
					if (game.state != 6 || game.currentPlayer != i) {
						int bid = game.meldPoints[i];
						if (bid > 0) {
							s = formatValue(bid);
						} else if (bid == -1) {
							s = getString(R.string.Pass);
						} else {
							s = "";
						}
					} else {
						s = "";
					}
					Rect userBidRect = new Rect();
					NinePatchDrawable background = i == 0 && !game.isSpectator() ? bidWindow : smallWindow;
					background.getPadding(userBidRect);
					// The local player's tag sits at the top of its frame; other players' tags sit
					// below their boxes.
					int y = top + ((i == 0 && !game.isSpectator() ? 0 : getRowHeight(i)) + userBidRect.top);
					int centerX = left + getPlayerWidth(i) / 2;
					Rect bounds = new Rect();
					activity.cacheManager.paint.setTextSize(size);
					activity.cacheManager.paint.getTextBounds("X", 0, 1, bounds);
					int textHeight = bounds.height();
					// Tag height is the larger of the drawable's inner minimum height and padding
					// plus the height of an X.
					int minHeight = Math.max(background.getMinimumHeight() - userBidRect.top - userBidRect.bottom, padding * 2 + textHeight);
					// The width is at least that of Pass, so tags keep the same size whatever they
					// show.
					int w = Math.max(measureText(s, size), measureText(getString(R.string.Pass), size));
					ctx.drawNinePatch(background, centerX - w / 2, y, w, minHeight);
					ctx.setColor(0);
					// Centres the text's cap height vertically within the tag.
					TableFragment.drawText(ctx, s, centerX, y + (minHeight - textHeight) / 2 - (getTextAscent(size) - textHeight), 17, size);
				}
			}
		}
	}

	/**
	 * Share button x. Before the game starts it takes the pause column when the eye button sits
	 * level with pause; otherwise it goes two buttons in from the right edge. During play it goes
	 * three buttons in when the free width, right of the top box (or of the top bar for three
	 * players), is larger than the last seat's box top; otherwise it goes one button in, and
	 * getShareY moves it down.
	 */
	private int getShareX() {
		int right;
		int offset;
		if (!game.started) {
			if (getEyeY() == getPauseY()) {
				return getPauseX();
			}
			right = TableFragment.screenWidth;
			offset = (getRoundButtonWidth() + padding) * 2;
		} else if (TableFragment.screenWidth - (game.playerCount == 4 ? getPlayerLeft(2) + getPlayerWidth(2)
				: Math.max(TableFragment.screenWidth / 2, activity.navigator.getTopBarWidth())) > getPlayerTop(game.playerCount - 1)) {
			right = TableFragment.screenWidth;
			offset = (getRoundButtonWidth() + padding) * 3;
		} else {
			right = TableFragment.screenWidth - getRoundButtonWidth();
			offset = padding;
		}
		return right - offset;
	}

	/**
	 * End-of-match row: each player's frame with a status line under it, or dashes before the game
	 * has started. The text shrinks until every status fits one player width, but not below size
	 * 3.
	 */
	private void drawRoundSummary(DrawContext ctx) {
		int h = getHandHeight();
		int y = getHandTop();
		drawPlaceFrame(ctx, getHandLeft(), y, getHandWidth(), h);
		int textSize = TableFragment.fontSize;
		if (game.started) {
			for (int player = 0; player < game.playerCount; player++) {
				for (; textSize > 3 && measureText(game.getPlayerStatus(player), textSize) > getPlayerWidth(1); textSize--) {}
			}
		}
		for (int player = 0; player < game.playerCount; player++) {
			int x = getHandX(player);
			// Frames are coloured by even or odd seat.
			drawPlayerFrame(ctx, player, x, y, game.started, player % 2 == 0);
			ctx.setColor(0);
			String text = game.started ? game.getPlayerStatus(player) : "--";
			TableFragment.drawText(ctx, text, getPlayerWidth(1) / 2 + x, getRowHeight(1) + y + padding, 17, textSize);
		}
	}

	/**
	 * Uses the same tests as getShareX, so the x and y of the share button stay paired: level with
	 * pause or one button below it before play, and at the top or two button sizes down during
	 * play.
	 */
	private int getShareY() {
		if (!game.started) {
			if (getEyeY() != getPauseY()) {
				return getPauseY();
			}
			return getPauseY() + getRoundButtonHeight() + padding;
		}
		if (TableFragment.screenWidth - (game.playerCount == 4 ? getPlayerLeft(2) + getPlayerWidth(2)
				: Math.max(TableFragment.screenWidth / 2, activity.navigator.getTopBarWidth())) > getPlayerTop(game.playerCount - 1)) {
			return padding;
		}
		return (getRoundButtonWidth() + padding) * 2;
	}

	/**
	 * Top of a revealed opponent hand: just under the player's box, but never so low that less
	 * than a third of a card stays on screen.
	 */
	private int getOpponentHandY(int player) {
		return Math.min(getPlayerTop(player) + getRowHeight(player) + padding, TableFragment.screenHeight - getCardHeight() / 3);
	}

	/**
	 * True while no trump is set and the local meldPoints is not -1, the value drawPlayers shows
	 * as Pass.
	 */
	private boolean isPassingCards() {
		return game.meldPoints[0] != -1 && game.trumpSuit < 0;
	}

	/**
	 * Draws the table sized by layoutScoreTable, with its right edge at scoreX and a divider
	 * before each seat column. It measures the same way as layoutScoreTable, using the stored text
	 * size, so the two must stay in step.
	 */
	private void drawScoreTable(DrawContext ctx) {
		String[][] t = buildScoreTable();
		int textSize = scoreTextSize;
		int labelWidth = 0;
		for (int i = 0; i < t.length; i++) {
			labelWidth = Math.max(labelWidth, measureText(t[i][0], textSize));
		}
		int valueWidth = measureText(formatValue(game.cardCount), textSize);
		for (int i = 0; i < t.length; i++) {
			for (int j = 1; j < t[i].length; j++) {
				if (t[i][j] != null) {
					valueWidth = Math.max(valueWidth, measureText(t[i][j], textSize));
				}
			}
		}
		int columnWidth = valueWidth + padding * 2 + 1;
		int w = (t[0].length - 1) * columnWidth + labelWidth + padding * 2;
		Rect rect = new Rect();
		tableBackground.getPadding(rect);
		int x = getScoreLimit() - w - rect.right;
		int b = getScoreTop() + rect.top;
		int lineHeight = measureTextLineHeight(textSize);
		int h = lineHeight * t.length;
		ctx.drawNinePatch(tableBackground, x, b, w, h);
		ctx.setColor(0);
		for (int i = 0; i < t[0].length - 1; i++) {
			// One-pixel dividers between columns, inset by a pixel at the top and the bottom.
			ctx.fillRect(x + padding * 2 + labelWidth + i * columnWidth, b + 1, 1, h - 2);
		}
		for (int i = 0; i < t.length; i++) {
			TableFragment.drawText(ctx, t[i][0], labelWidth / 2 + (x + padding), b, 17, textSize);
			for (int j = 1; j < t[i].length; j++) {
				if (t[i][j] != null) {
					TableFragment.drawText(ctx, t[i][j], (j - 1) * columnWidth + (x + padding * 3 + labelWidth + valueWidth + 1), b, 24, textSize);
				}
			}
			b += lineHeight;
		}
	}

	/**
	 * Width of a hand row of count cards in suitCount runs: one full card, overlap steps within
	 * runs, and full spacing between runs. For example, 8 cards in 3 runs with 100-pixel cards,
	 * step 75 and spacing 104 give 100 + 5 * 75 + 2 * 104 = 683.
	 */
	private int getRowWidth(int count, int suitCount) {
		if (count == 0) {
			return 0;
		}
		return getCardWidth() + (count - 1 - suitCount + 1) * getCardStep() + (suitCount - 1) * getCardSpacing();
	}

	private void drawSuitIcon(DrawContext ctx, int suit, int x, int y, int anchor) {
		drawImage(ctx, "suit" + suit, x, y, anchor);
	}

	private int getSuitButtonSize() {
		return getRoundButtonHeight();
	}

	/**
	 * The name flag passed to getPlayerName is true only when the game is started and the player
	 * is not the local one, the same rule drawTakesRest uses.
	 */
	private void drawSurrendered(DrawContext ctx) {
		String message = getString(R.string.PlayerSurrendered);
		int player = game.currentPlayer;
		message = String.format(message, getPlayerName(player, game.started && (player != 0 || game.isSpectator())));
		drawMessage(ctx, message);
	}

	// x-position of a trump choice button
	private int getSeatX(int suit) {
		// Trump buttons form a 2x2 grid centred horizontally: even positions sit left of centre
		// and odd ones right, with a gap of two paddings. mirrorCards reverses the order, so suit
		// 0 takes position 3.
		int position = GameSettingsStore.mirrorCards ? 3 - suit : suit;
		int gap = padding * 2;
		if (position % 2 == 0) {
			return TableFragment.screenWidth / 2 - getRoundButtonWidth() - gap / 2;
		}
		return TableFragment.screenWidth / 2 + gap / 2;
	}

	/**
	 * Draws the turn timer note at the right and a status note above the hand. The message follows
	 * the state, with later checks overriding earlier ones, and the voice prompt wins while
	 * speaking. For a client, a no-ping warning after 10 seconds of server silence replaces it.
	 * The note centres on x within limit and right, and is widened and pushed to one side when the
	 * text does not fit.
	 */
	private void drawStatusBar(DrawContext ctx) {
		int textSize = fontSize2;
		int h = measureTextLineHeight(textSize);
		int limit;
		// limit is the left edge the note must clear. While the local player bids or chooses
		// trump, it is the right edge of the local box.
		if (!game.isSpectator() && (game.state == 6 || game.state == 10)) {
			limit = getPlayerLeft(0) + getPlayerWidth(0);
		} else {
			limit = 0;
		}
		int right = TableFragment.screenWidth;
		if (game.hasTimer()) {
			Rect rect = new Rect();
			notesBackground.getPadding(rect);
			// Rounds milliseconds up to whole seconds: 1 and 1000 give 1, 1001 gives 2, and any
			// value of 0 or below gives 0.
			String seconds = String.format("%d", Math.max(0, (game.timeLeft + 999) / 1000));
			String msg = game.bonusTime > 0 && game.hasBonusTime() ? seconds + String.format("+%d", game.bonusTime) : seconds;
			int w = padding * 2 + measureText(msg, textSize);
			int halfWidth = w / 2;
			int x = TableFragment.screenWidth - padding - halfWidth - rect.right;
			int y = getPanelTop() - padding - Math.max(rect.bottom + h, notesBackground.getMinimumHeight() / 2);
			// The right limit is measured from a fixed sample number, not the live count, so the
			// status note does not shift as the timer counts down.
			right = TableFragment.screenWidth - padding * 4 - measureText(game.bonusTime > 0 && game.hasBonusTime()
					? String.format("%d+%d", 15, game.bonusTime) : String.format("%d", 15), textSize) - rect.left - rect.right;
			ctx.drawNinePatch(notesBackground, x - halfWidth, y, w, h);
			ctx.setColor(0);
			TableFragment.drawText(ctx, msg, x, y, 17, textSize);
		}
		int i;
		// A pass or discard prompt appears in state 4, and in state 8 unless the local player is
		// current.
		if (game.state != 4 && (game.state != 8 || game.currentPlayer == 0)) {
			i = -1;
		} else if (game.hasExtra) {
			i = game.currentPlayer == 0 && !game.isSpectator() ? R.string.ChooseCardsToDiscard : R.string.CompChoseCardsToDiscard;
		} else {
			i = game.currentPlayer == 0 && !game.isSpectator() ? R.string.ChooseCardsToPass : R.string.CompChoseCardsToPass;
		}
		if (game.state == 5) {
			i = game.hasExtra ? R.string.CardsInTheKitty : R.string.CardsPassedToYou;
		}
		if (game.state == 1 || game.state == 2) {
			i = game.currentPlayer == 0 && !game.isSpectator() ? R.string.YourTurn : R.string.CompTurn;
		}
		if (game.state == 3) {
			i = game.currentPlayer == 0 && !game.isSpectator() ? R.string.YouTake : R.string.CompTakes;
		}
		if (game.state == 6 && (game.currentPlayer != 0 || game.isSpectator())) {
			i = R.string.CompBids;
		}
		if (game.state == 10 && (game.currentPlayer == 0 || game.started)) {
			i = game.currentPlayer == 0 && !game.isSpectator() ? R.string.ChooseTrump : R.string.CompChoseTrump;
		}
		int state = game.state;
		if (state == 7 || state == 15 || state == 13 || state == 12) {
			i = R.string.TapToContinue;
		}
		if (state == 14) {
			i = R.string.WaitingOtherPlayers;
		}
		if (speaking) {
			i = R.string.SpeakNow;
		}
		String msg = null;
		// Only non-host players check for server silence; the time difference divided by 1000
		// gives the seconds shown.
		if (game.started && !activity.gameController.isHost) {
			// Warn when nothing was heard from the server for a while
			int seconds = (int) ((activity.gameLoop.currentTime - activity.gameController.lastMessageTime) / 1000L);
			if (seconds >= 10) {
				msg = String.format(getString(R.string.NoPing), seconds);
			}
		}
		if (msg == null && i >= 0) {
			// Each status string takes the current player's name as its format argument.
			msg = String.format(getString(i), getPlayerName(game.currentPlayer, game.started));
		}
		if (msg != null && msg.length() != 0) {
			Rect rect = new Rect();
			notesBackground.getPadding(rect);
			int widthMargin = rect.left + rect.right + padding * 2;
			int x = TableFragment.screenWidth / 2;
			if (isPassingCards()) {
				limit = getPlayerLeft(0) + getPlayerWidth(0);
			}
			// In the wider layout the note centres between the local played card and the right
			// edge, and the left limit moves depending on the state.
			if (!isCompactLayout()) {
				x = (TableFragment.screenWidth + getPlayerX(0) + getCardWidth()) / 2;
				if (game.declarer == 0 && game.state != 6) {
					limit = getPlayerX(0);
				}
				if (game.state == 1 || game.state == 2 || game.state == 3) {
					limit = getPlayerX(0) + getCardWidth();
				}
				if (game.declarer == 0 && game.state == 10) {
					limit = getSeatX(3) + getRoundButtonWidth() + margin;
				}
			}
			// Largest width that is symmetric around x. For example, x 500, right 720 and limit
			// 200 give min(220, 300) * 2 = 440, less the margins.
			int maxWidth = Math.min(right - x, x - limit) * 2 - widthMargin;
			if (measureText(msg, textSize) > maxWidth) {
				// Too long: use the whole span from limit to right, and push the note against
				// whichever end x is nearer.
				maxWidth = right - limit - widthMargin;
				if (x < (limit + right) / 2) {
					x = limit + widthMargin / 2 + Math.min(maxWidth, measureText(msg, textSize)) / 2;
				} else {
					x = right - widthMargin / 2 - Math.min(maxWidth, measureText(msg, textSize)) / 2;
				}
			}
			String[] t = wrapText(msg, maxWidth, textSize);
			// The bottom sits a padding above the hand panel, and each wrapped line raises the top
			// by one line height.
			int y = getPanelTop() - padding - Math.max(rect.bottom + t.length * h, (notesBackground.getMinimumHeight() + t.length * h) / 2);
			if ((game.state == 4 || game.state == 5) && game.currentPlayer == 0 && !game.isSpectator() && game.pendingCards[0] >= 0
					&& y < getKittyY() + getCardHeight()) {
				// Would cover the passed cards
				return;
			}
			// Minimum width is 60% of the smaller of maxWidth and the screen height, so short
			// notes keep a steady size.
			int width = Math.min(maxWidth, TableFragment.screenHeight) * 6 / 10;
			for (String t2 : t) {
				width = Math.max(width, measureText(t2, textSize));
			}
			ctx.drawNinePatch(notesBackground, x - width / 2, y, width, t.length * h);
			ctx.setColor(0);
			for (int j = 0; j < t.length; j++) {
				TableFragment.drawText(ctx, t[j], x, j * h + y, 17, textSize);
			}
		}
	}

	// y-position of a trump choice button
	private int getSeatY(int suit) {
		int position = GameSettingsStore.mirrorCards ? 3 - suit : suit;
		int gap = padding * 2;
		return getBottomLimit(true) - padding - margin - getRoundButtonHeight() - (position < 2 ? getRoundButtonHeight() + gap : 0);
	}

	private void drawTakesRest(DrawContext ctx) {
		String message = getString(R.string.TakesTheRest);
		int player = game.currentPlayer;
		message = String.format(message, getPlayerName(player, game.started && (player != 0 || game.isSpectator())));
		drawMessage(ctx, message);
	}

	private int getSuitIconHeight() {
		return getImageHeight("suit0");
	}

	private int getSuitIconWidth() {
		return getImageWidth("suit0");
	}

	/**
	 * Places the trump icon near the declarer and keeps it out of the way of boxes, played cards
	 * and buttons. It draws nothing before a trump is set.
	 */
	private void drawTrumpSuit(DrawContext ctx) {
		if (game.trumpSuit < 0) {
			return;
		}
		int offset = getSuitIconWidth();
		int height = getSuitIconHeight();
		int winner = game.declarer;
		int x = 0;
		int y;
		// Local declarer: centred above the hand panel, or above the local box when spectating. If
		// that lands on the local played card, it moves right of the card or left of it.
		if (winner == 0) {
			x = (TableFragment.screenWidth - offset) / 2;
			if (game.isSpectator()) {
				y = (getPlayerLeft(0) + getPlayerWidth(0) > x ? getPlayerTop(0) : getBottomLimit(false)) - height - padding;
			} else {
				y = getPanelTop() - height - padding - (isCompactLayout() ? notesHeight + padding : 0);
			}
			if (x + offset >= getPlayerX(0) && y + height > getRowTop(0) && y < getRowTop(0) + getCardHeight()) {
				if (game.isSpectator() && getPlayerLeft(0) + getPlayerWidth(0) <= TableFragment.screenWidth / 2) {
					x = getPlayerX(0) + getCardWidth() + padding;
					y = getBottomLimit(false) - height - padding;
				} else {
					x = getPlayerX(game.declarer) - offset - padding;
				}
			}
		} else if (winner == 1) {
			// Left declarer: right of the box, vertically centred on it.
			x = getPlayerLeft(1) + getPlayerWidth(1) + padding;
			y = getPlayerTop(1) + (getRowHeight(1) - height) / 2;
		} else if (winner == 2 && game.playerCount == 4) {
			// Top declarer of four: centred, then pushed right of the score table, below the top
			// bar and the top box, clear of the cards of seats 2 and 3, and below the eye, voice
			// and undo buttons when under them.
			x = (TableFragment.screenWidth - offset) / 2;
			y = getPlayerTop(2) + (getRowHeight(2) - height) / 2;
			if (x < getScoreLimit()) {
				x = getScoreLimit() + padding;
			}
			if (x < activity.navigator.getTopBarWidth()) {
				y = Math.max(y, activity.navigator.getTopBarHeight() + padding);
			}
			if (x + offset >= getPlayerLeft(2)) {
				y = Math.max(y, getPlayerTop(2) + getRowHeight(2) + padding);
			}
			// Keep clear of the cards played on the table
			for (int p = 2; p <= 3; p++) {
				if (x + offset >= getPlayerX(p) && x <= getPlayerX(p) + getCardWidth() && y + height >= getRowTop(p)
						&& y < getRowTop(p) + getCardHeight()) {
					if (x < getPlayerLeft(2) + getPlayerWidth(2) && getPlayerX(p) + getCardWidth() + padding >= getPlayerLeft(2) + getPlayerWidth(2)) {
						x = getPlayerLeft(2) + getPlayerWidth(2) + padding;
						y = getPlayerTop(2) + (getRowHeight(2) - height) / 2;
					} else {
						x = getPlayerX(p) + getCardWidth() + padding;
					}
				}
				if (x + offset >= getPlayerLeft(2) && x < getPlayerLeft(2) + getPlayerWidth(2)) {
					y = Math.max(y, getPlayerTop(2) + getRowHeight(2) + padding);
				}
			}
			int right = x + offset;
			if (right > getEyeX()) {
				y = Math.max(y, getEyeY() + getRoundButtonHeight() + padding);
				if (game.started) {
					y = Math.max(y, getVoiceY() + getRoundButtonHeight() + padding);
				}
			}
			if (!game.started && right > getUndoX()) {
				y = Math.max(y, getUndoY() + getRoundButtonHeight() + padding);
			}
		} else if (winner == 2 || winner == 3) {
			// Right declarer (or seat 2 of three): left of the box, vertically centred on it.
			x = getPlayerLeft(winner) - offset - padding;
			y = getPlayerTop(game.declarer) + (getRowHeight(game.declarer) - height) / 2;
		} else {
			// Any other declarer value puts the icon at y 0, x 0.
			y = 0;
		}
		// In portrait, move below the side player if it overlaps the table cards
		int bidder = game.declarer;
		// Portrait only: if a side declarer's icon overlaps that player's played card, it is
		// centred under the player's box instead.
		if ((bidder == 1 || bidder == game.playerCount - 1) && TableFragment.screenHeight > TableFragment.screenWidth
				&& x + offset > getPlayerX(bidder) && x < getPlayerX(game.declarer) + getCardWidth()) {
			x = getPlayerLeft(game.declarer) + (getPlayerWidth(game.declarer) - offset) / 2;
			y = getPlayerTop(game.declarer) + getRowHeight(game.declarer) + padding;
		}
		drawSuitIcon(ctx, game.trumpSuit, x, y, 20);
	}

	private int getCardSpacing() {
		return getCardWidth() + padding;
	}

	private String formatValue(int value) {
		return formatPoints(value, game);
	}

	// x-position of the card a player put on the table
	private int getPlayerX(int player) {
		// Seat 0, and seat 2 with four players, use the centre column. Seat 1 is one card plus
		// padding to the left, and the others are to the right. For example, 720 wide, 100-pixel
		// cards and padding 4 give 310, 206 and 414.
		int x = (TableFragment.screenWidth - getCardWidth()) / 2;
		return player != 0 && (player != 2 || game.playerCount != 4) ? x + (player == 1 ? -1 : 1) * (getCardWidth() + padding) : x;
	}

	/**
	 * With fractional points and no bid amount, values are stored in tenths: 120 prints 12 and 125
	 * prints 12.5. Otherwise the integer prints as it is.
	 */
	public static String formatPoints(int value, SoldanorRound game) {
		if (game.bidAmount == 0 && GameSettingsStore.settings.fractionalPoints) {
			if (value % 10 == 0) {
				return String.format("%d", value / 10);
			}
			return String.format("%.1f", (double) value / 10);
		}
		return String.format("%d", value);
	}

	// y-position of the card a player put on the table
	private int getRowTop(int player) {
		// Top of the card a seat plays onto the table. A centre line is found between the top
		// limit and the bottom limit. Seat 0 plays below it and seat 2 of four above it, both
		// offset by gap; side seats are centred on it. The line moves down to clear the top box
		// when the side cards would crowd it, and stays below the top bar.
		int bottom;
		if (!game.isSpectator()) {
			// Reserves two hand rows in portrait and one in landscape, plus a note in compact
			// layouts.
			bottom = TableFragment.screenHeight - (isPortrait() ? 2 : 1) * (getCardHeight() + padding)
					- (isCompactLayout() ? notesHeight + padding : 0);
		} else {
			bottom = getBottomLimit(true);
		}
		int top = Math.min(TableFragment.screenHeight / 2, bottom - getCardHeight() - padding * 2);
		// Gap between the centre line and the cards of seats 0 and 2: half a card plus padding,
		// reduced when the bottom limit is close.
		int gap = Math.min(getCardHeight() / 2 + padding, bottom - getCardHeight() - padding - top);
		if (game.playerCount == 4 && top - getCardHeight() / 2 < getPlayerTop(2) + getRowHeight(2) + padding
				&& getCardWidth() * 3 / 2 + padding * 2 + getPlayerWidth(2) > TableFragment.screenWidth / 2 - getRoundButtonWidth() * 2) {
			top = Math.min(getPlayerTop(2) + getRowHeight(2) + padding + getCardHeight() / 2, bottom - getCardHeight() - padding * 2);
			gap = Math.min(getCardHeight() / 2 + padding, bottom - getCardHeight() - padding - top);
		}
		if (game.playerCount == 4 && top - gap - getCardHeight() < activity.navigator.getTopBarHeight()) {
			top = (activity.navigator.getTopBarHeight() + bottom) / 2;
			gap = Math.min(getCardHeight() / 2 + padding, bottom - getCardHeight() - padding - top);
		}
		if (game.playerCount == 3 && top - getCardHeight() / 2 < activity.navigator.getTopBarHeight()) {
			top = activity.navigator.getTopBarHeight() + getCardHeight() / 2 + padding;
			gap = Math.min(getCardHeight() / 2 + padding, bottom - getCardHeight() - padding - top);
		}
		if (game.playerCount == 3 && player > 0) {
			return top - getCardHeight() / 2;
		}
		if (game.playerCount == 4 && player % 2 == 1) {
			return top - getCardHeight() / 2;
		}
		if (player == 0) {
			return top + gap;
		}
		return top - gap - getCardHeight();
	}

	/**
	 * Left edge of a seat's box. The local seat sits at padding; when spectating it is centred if
	 * two cards and two boxes fit the height, else left of the centre card. The right seat sits
	 * against the right edge. The top seat is centred when above the played cards, otherwise right
	 * of the centre column (further right if the buttons leave room), and is kept right of the top
	 * bar when level with it.
	 */
	private int getPlayerLeft(int player) {
		if (game.playerCount == 3 && player == 2) {
			player++; // slot for the missing player
		}
		int gap = padding;
		if (player == 0) {
			if (game.isSpectator()) {
				if (activity.navigator.getTopBarHeight() + getCardHeight() * 2 + getRowHeight(0) * 2 + notesHeight + gap * 4 < TableFragment.screenHeight) {
					return (TableFragment.screenWidth - getPlayerWidth(player)) / 2;
				}
				return getPlayerX(0) - gap - getPlayerWidth(0);
			}
			return gap;
		}
		if (player == 2) {
			int x;
			if (getRowTop(player) >= getPlayerTop(player) + getRowHeight(player)) {
				x = Math.max((TableFragment.screenWidth - getPlayerWidth(player)) / 2, getScoreLimit() + gap);
			} else if (getRowTop(3) < getPlayerTop(player) + getRowHeight(player)) {
				int needed = (TableFragment.screenWidth + getCardWidth()) / 2 + gap + getCardWidth() + getPlayerWidth(2) + getRoundButtonWidth() * 2;
				if (needed <= TableFragment.screenWidth) {
					x = gap * 2 + ((TableFragment.screenWidth + getCardWidth()) / 2 + getCardWidth());
				} else {
					x = (TableFragment.screenWidth + getCardWidth()) / 2 + gap;
				}
			} else {
				x = (TableFragment.screenWidth + getCardWidth()) / 2 + gap;
			}
			return getPlayerTop(player) < activity.navigator.getTopBarHeight() ? Math.max(x, activity.navigator.getTopBarWidth() + gap) : x;
		}
		if (player == 1) {
			return gap;
		}
		return TableFragment.screenWidth - getPlayerWidth(player) - gap;
	}

	/**
	 * Top of a seat's box. The top seat sits at the screen top in landscape when it fits beside
	 * the top bar, and below the bar otherwise. Side seats centre on their played card, the right
	 * seat also stays below the chat button, and for a player both are capped above the local bid
	 * window. The local box sits just above its bid window, or at the bottom when spectating.
	 */
	private int getPlayerTop(int player) {
		if (game.playerCount == 3 && player == 2) {
			player++; // slot for the missing player
		}
		int gap = padding;
		if (player == 2) {
			if (!isPortrait() && activity.navigator.getTopBarWidth() + gap + getPlayerWidth(2) + getRoundButtonWidth() * 2 < TableFragment.screenWidth) {
				return gap;
			}
			return activity.navigator.getTopBarHeight() + gap;
		}
		if (player != 0) {
			int y = getRowTop(player) + getCardHeight() / 2 - getRowHeight(player) / 2;
			if (player == 3) {
				y = Math.max(y, getChatY() + getRoundButtonHeight() + gap);
			}
			return !game.isSpectator() ? Math.min(y, getPanelTop() - bidWindowHeight - getRowHeight(player) - smallWindowHeight - gap * 2) : y;
		}
		if (!game.isSpectator()) {
			return getPanelTop() - bidWindowHeight - gap;
		}
		return TableFragment.screenHeight - getRowHeight(0) - padding - (isPortrait() ? notesHeight + padding : smallWindowHeight);
	}

	/**
	 * Second button from the right, the same column the eye button uses by default.
	 */
	private int getUndoX() {
		return TableFragment.screenWidth - (getRoundButtonWidth() + padding) * 2;
	}

	// Card x-position in my hand based on its index position
	private int getCardOffset(int n) {
		// n is a display index, and cards before splitIndex form the upper row. Each row is
		// centred, with overlap steps inside suit runs and full spacing between runs. For example,
		// on a 720-pixel screen with 100-pixel cards, step 75 and spacing 104, runs of 3, 2 and 3
		// give width 683 and left edge 18, and card 4 lands at 18 + 3 * 75 + 104 = 347.
		int k = getCardStep();
		int dx = getCardSpacing();
		int split = splitIndex;
		int[] hand = game.hands[0];
		int end = n >= split ? hand.length : split;
		int start = n < split ? 0 : split;
		int gaps = 1;
		int gapsOnLeft = 0;
		for (int i = start + 1; i < end; i++) {
			if (SoldanorRound.suitOf(hand[mirrorIndex(i)]) != SoldanorRound.suitOf(hand[mirrorIndex(i - 1)])) {
				gaps++;
				if (i <= n) {
					gapsOnLeft++;
				}
			}
		}
		int h = TableFragment.screenWidth - getCardWidth();
		int r = (gaps - 1) * dx;
		int nCards = end - start - gaps;
		// Shrinks the step so the overlaps fit in the screen width that remains after the run
		// spacings.
		k = Math.min(k, (h - r) / Math.max(1, nCards));
		return (TableFragment.screenWidth - getCardWidth() - nCards * k - r) / 2 + (n - start - gapsOnLeft) * k + gapsOnLeft * dx;
	}

	private int getUndoY() {
		return getPauseY() + getRoundButtonHeight() + padding;
	}

	// Top of a card in my hand, depending on its row
	private int getBottomCardY(int n) {
		// Upper-row cards sit two card heights plus paddings from the bottom, the others one.
		return TableFragment.screenHeight - (n >= splitIndex ? 1 : 2) * (getCardHeight() + padding);
	}

	/**
	 * Left edge of an arrow button: start true gives the button left of the panel, false the one
	 * right of it. The half-width used is the wider of the sample title and a card, plus padding,
	 * capped so both buttons stay on screen.
	 */
	private int getArrowX(boolean start) {
		String s = String.format(getString(R.string.TrickNumber), game.cardsPerSeat / game.playerCount, game.trickHistory.length);
		return (TableFragment.screenWidth + (start ? -1 : 1) * Math.min(Math.max(measureText(s, TableFragment.fontSize), getCardWidth())
				+ padding * 2, TableFragment.screenWidth - getRoundButtonWidth() * 2)) / 2 + (start ? -getRoundButtonWidth() : 0);
	}

	/**
	 * Top of the trick viewer panel, centred with the same height formula as drawTrickInfo but
	 * never above the top bar.
	 */
	private int getArrowY() {
		int textSize = TableFragment.fontSize;
		int offset = getCardHeight() / 2 + padding / 2;
		int iconHeight = Math.max(0, getRoundButtonHeight() - measureTextLineHeight(textSize));
		if (game.playerCount == 4) {
			offset = Math.max(offset, iconHeight);
		}
		int y = (game.playerCount == 4 ? offset * 2 : offset + iconHeight) + getCardHeight() + measureTextLineHeight(textSize) * 2 + 1;
		return Math.max((TableFragment.screenHeight - y) / 2, activity.navigator.getTopBarHeight() + margin + padding);
	}

	private boolean canUndo() {
		return game.canPass();
	}

	/**
	 * Before the game starts, with a top box that reaches the two-button strip at the right, the
	 * eye button takes the pause column, one slot lower (see getEyeY). Otherwise it sits left of
	 * pause.
	 */
	private int getEyeX() {
		if (!game.started && game.playerCount != 3
				&& TableFragment.screenWidth - getRoundButtonWidth() * 2 - padding * 3 <= getPlayerLeft(2) + getPlayerWidth(2)) {
			return getPauseX();
		}
		return TableFragment.screenWidth - (getRoundButtonWidth() + padding) * 2;
	}

	private int getEyeY() {
		if (!game.started && game.playerCount != 3
				&& TableFragment.screenWidth - getRoundButtonWidth() * 2 - padding * 3 <= getPlayerLeft(2) + getPlayerWidth(2)) {
			return getPauseY() + getRoundButtonHeight() + padding;
		}
		return getPauseY();
	}

	/**
	 * Asks the activity for the popup once the local player must act in state 6 or 18;
	 * createPopupFragment then supplies the bid panel or the surrender dialog.
	 */
	private void drawPopupAnimations() {
		Screen screen = null;
		if (game.state == 6 && game.currentPlayer == 0 && !game.isSpectator()) {
			screen = Screen.SET_POPUP;
		}
		if (game.state == 18 && game.currentPlayer == 0 && !game.isSpectator()) {
			screen = Screen.SET_POPUP;
		}
		if (screen != null && !isPopupOpen()) {
			popupOpen = true;
			activity.showScreen(screen);
		}
	}

	/**
	 * Brings the animation list in line with the game. It drops cards no longer in hand, pending
	 * or on the table, then sets positions and drawing order for table cards, pending cards, the
	 * local hand and the selected card, in that order. Cards move only when elapsed is positive,
	 * so onLayout and the trick viewer pass 0 to refresh in place.
	 */
	private void animateFrame(int elapsed) {
		if (resetAnimations) {
			resetAnimations = false;
			animations = null;
		}
		if (animations != null) {
			// Remove cards that are no longer in play
			for (int i = 0; i < animations.length; i++) {
				int card = animations[i][0];
				int edx = 0;
				if (game.hands[0] != null) {
					while (edx < game.hands[0].length && game.hands[0][edx] != card) {
						edx++;
					}
				}
				int[] hand = game.hands[0];
				if (hand == null || edx >= hand.length) {
					boolean found = false;
					int state = game.state;
					if ((state == 4 || state == 5 || state == 8 || game.hasExtra && game.trumpSuit < 0) && game.pendingCards != null) {
						int k = 0;
						while (k < game.pendingCards.length && game.pendingCards[k] != card) {
							k++;
						}
						found = k < game.pendingCards.length;
					}
					if (!found) {
						int p = 0;
						while (p < game.playerCount && game.playedCards[p] != card) {
							p++;
						}
						found = p < game.playerCount;
					}
					if (!found) {
						removeAnimation(i);
						// removeAnimation shifts the later rows down, so the same index must be
						// checked again.
						i--;
					}
				}
			}
		}
		if (game.hands[0] != null) {
			// splitIndex must be current before the hand positions below are computed.
			splitIndex = findSplitIndex();
		}
		// Cards lying on the table
		int h = getRowTop(1);
		// Unit directions from the centre toward each seat's screen edge: bottom, left, top and
		// right for four players; bottom, left and right for three.
		int[] dx = { 0, -1, 0, 1 };
		int[] dy = { 1, 0, -1, 0 };
		if (game.playerCount == 3) {
			dx = new int[] { 0, -1, 1 };
			dy = new int[] { 1, 0, 0 };
		}
		int i = 0;
		for (int j = 0; j < game.playerCount; j++) {
			// Table cards are added in play order from the trick leader, so later cards are drawn
			// on top.
			int k = (game.trickLeader + j) % game.playerCount;
			if (game.playedCards[k] >= 0) {
				int destX = getPlayerX(k);
				int destY = getRowTop(k);
				int x;
				int y;
				// In state 2 the current player's card starts beyond that seat's edge. For
				// example, 720 wide, a 100-pixel card and seat 1 give x = 310 - 410 = -100, just
				// off the left side.
				if (game.state == 2 && k == game.currentPlayer) {
					x = (TableFragment.screenWidth - getCardWidth()) / 2 + dx[k] * (TableFragment.screenWidth + getCardWidth()) / 2;
					y = dy[k] * h + h;
				} else {
					x = destX;
					y = destY;
				}
				// In state 3 every table card heads off screen toward the current player's side.
				if (game.state == 3) {
					destX = (TableFragment.screenWidth - getCardWidth()) / 2 + dx[game.currentPlayer] * (TableFragment.screenWidth + getCardWidth()) / 2;
					destY = dy[game.currentPlayer] * Math.max(TableFragment.screenHeight - h, getCardHeight() + h) + h;
				}
				animateCard(i, game.playedCards[k], x, y, destX, destY, true, true);
				i++;
			}
		}
		// Cards in the kitty or being passed
		int state = game.state;
		if ((state == 4 || state == 5 || state == 8 || game.hasExtra && game.trumpSuit < 0) && game.pendingCards != null) {
			for (int k = 0; k < game.pendingCards.length; k++) {
				if (game.pendingCards[k] >= 0) {
					int x = getKittyX(k);
					int y = getKittyY();
					if (game.state == 6 && game.hasExtra) {
						placeCard(i, game.pendingCards[k], x, y, false, true);
						i++;
					}
					if (game.state == 4 || game.state == 5) {
						int card = game.pendingCards[k];
						placeCard(i, card, x, y, card < 100, true);
						i++;
					}
					if (game.state == 8) {
						int count = game.pendingCards.length;
						// With a kitty the current player receives the cards; otherwise they go to
						// seat current + 2.
						int receiver = game.hasExtra ? game.currentPlayer : (game.currentPlayer + 2) % game.playerCount;
						int last = count - 1;
						// Passed cards fan out half a card apart, centred beyond the receiver's
						// edge.
						int destX = (TableFragment.screenWidth - getCardWidth()) / 2
								+ dx[receiver] * (TableFragment.screenWidth + getCardWidth() + getCardWidth() * last / 2) / 2
								+ getCardWidth() * k / 2 - getCardWidth() * last / 4;
						int destY = dy[receiver] * Math.max(getCardHeight() + h, TableFragment.screenHeight - h) + h;
						// When seat 2 passes and there is no kitty, the cards end in the local
						// pass slots instead.
						if (!game.isSpectator() && !game.hasExtra && game.currentPlayer == 2) {
							destX = getKittyX(k);
							destY = getKittyY();
						}
						// Cards passed by another seat start beyond that seat's edge; the local
						// player's own cards start at their slots.
						if (!game.hasExtra && (game.currentPlayer != 0 || game.isSpectator())) {
							x = (TableFragment.screenWidth - getCardWidth()) / 2
									+ dx[game.currentPlayer] * (TableFragment.screenWidth + getCardWidth() + getCardWidth() * last / 2) / 2
									+ getCardWidth() * k / 2 - last * getCardWidth() / 4;
							y = dy[game.currentPlayer] * Math.max(getCardHeight() + h, TableFragment.screenHeight - h) + h;
						}
						animateCard(i, game.pendingCards[k], x, y, destX, destY, false, true);
						i++;
					}
				}
			}
		}
		// My hand
		if (!game.isSpectator()) {
			for (int u = 0; u < game.hands[0].length; u++) {
				if (selectedCard != mirrorIndex(u)) {
					// Hand cards are disabled only while the local player is to play in state 1
					// and isCardSafe rejects them.
					boolean enabled = game.currentPlayer != 0 || game.state != 1 || game.isCardSafe(mirrorIndex(u));
					placeCard(i, game.hands[0][mirrorIndex(u)], getCardOffset(u), getBottomCardY(u), true, enabled);
					i++;
				}
			}
		}
		// The selected card is drawn last, raised or following the finger
		if (!game.isSpectator()) {
			int selected = selectedCard;
			if (selected >= 0 && selected < game.hands[0].length) {
				// With tapToPlay the card is raised a quarter card, or drawn lower if the finger
				// is lower. Otherwise it follows the finger. mirrorIndex turns the stored index
				// back into a display index.
				int x = GameSettingsStore.tapToPlay ? getCardOffset(mirrorIndex(selected)) : anchorX - getCardWidth() / 2;
				int y = GameSettingsStore.tapToPlay ? Math.max(getBottomCardY(mirrorIndex(selectedCard)) - getCardHeight() / 4,
						anchorY - getCardHeight() * 3 / 4) : anchorY - getCardHeight();
				placeCard(i, game.hands[0][selectedCard], x, y, true, true);
			}
		}
		if (elapsed > 0) {
			advanceAnimations(elapsed);
		}
	}

	private int getVoiceX() {
		return getChatX() - getRoundButtonWidth() - padding;
	}

	private int getVoiceY() {
		return getChatY();
	}

	/**
	 * Moves each unfinished card toward its target along the line from its start point. Each call
	 * covers half the larger screen side times elapsed over (100 - speed) * 10 + 1, and at least
	 * one pixel. For example, a 1000-pixel side, speed 50 and 16 ms give 500 * 16 / 501 = 15
	 * pixels. The position is rescaled from the start by the remaining fraction, so it ends
	 * exactly on target.
	 */
	private void advanceAnimations(int elapsed) {
		if (animations != null) {
			for (int i = 0; i < animations.length; i++) {
				int[] anim = animations[i];
				// Only cards not yet at their destination move. Finished cards keep their exact
				// coordinates, and hasAnimations relies on that.
				if (anim[1] != anim[3] || anim[2] != anim[4]) {
					int dist = distance(anim[1] - anim[3], anim[2] - anim[4]);
					int full = distance(anim[7] - anim[3], anim[8] - anim[4]);
					int remaining = Math.max(dist - Math.max(1, Math.max(TableFragment.screenWidth, TableFragment.screenHeight) / 2 * elapsed
							/ ((100 - GameSettingsStore.animationSpeed) * 10 + 1)), 0);
					anim[1] = anim[3] + (anim[7] - anim[3]) * remaining / full;
					anim[2] = anim[4] + remaining * (anim[8] - anim[4]) / full;
				}
			}
		}
	}

	/**
	 * Adds or updates the row for card so it moves to (destX, destY) at position index in the
	 * drawing order. If the existing row has the same target, only the face and enabled flags
	 * change; a new target restarts the move from where the card is now. New cards are inserted at
	 * index, or appended when index is out of range.
	 */
	private void animateCard(int index, int card, int x, int y, int destX, int destY, boolean faceUp, boolean enabled) {
		int[] anim = new int[] { card, x, y, destX, destY, faceUp ? 1 : 0, enabled ? 1 : 0, x, y };
		if (animations != null) {
			int i2 = 0;
			while (i2 < animations.length && animations[i2][0] != card) {
				i2++;
			}
			if (i2 < animations.length) {
				int[] existing = animations[i2];
				if (existing[3] == destX && existing[4] == destY) {
					if (existing[6] != anim[6] || existing[5] != anim[5]) {
						dirty = true;
					}
					existing[6] = anim[6];
					existing[5] = anim[5];
				} else {
					// New destination: restart from the current position
					System.arraycopy(anim, 3, existing, 3, 4);
					existing[7] = existing[1];
					existing[8] = existing[2];
					dirty = true;
				}
				// Clamps the index so a row can move at most to the end of the list.
				if (index >= animations.length) {
					index = animations.length - 1;
				}
				if (index >= 0 && index != i2) {
					// Move the card to the requested drawing order
					dirty = true;
					int[] moved = animations[i2];
					// Shifts the rows between the old and new positions one step toward the old
					// slot, then drops the card in. For example, moving from 5 to 2 shifts rows 2
					// to 4 into 3 to 5.
					int unit = i2 >= index ? -1 : 1;
					while (i2 != index) {
						animations[i2] = animations[i2 + unit];
						i2 += unit;
					}
					animations[index] = moved;
				}
				return;
			}
		}
		dirty = true;
		if (animations == null) {
			index = 0;
		} else if (index < 0 || index > animations.length) {
			index = animations.length;
		}
		animations = TableFragment.insertIntArray(animations, index, anim);
	}

	/**
	 * Converts between display order and stored order of hand 0; applying it twice gives back the
	 * index. With 8 cards mirrored, 0 pairs with 7 and 2 with 5.
	 */
	private int mirrorIndex(int index) {
		return GameSettingsStore.mirrorCards ? game.hands[0].length - 1 - index : index;
	}

	/**
	 * Start equals target, so a new card appears in place, while a card already listed elsewhere
	 * slides there from its current position.
	 */
	private void placeCard(int index, int card, int x, int y, boolean faceUp, boolean enabled) {
		animateCard(index, card, x, y, x, y, faceUp, enabled);
	}

	/**
	 * Lowest y the table layout may use. When playing, or when spectating with the local box in
	 * the left half, it is the hand panel top, less a note height in compact layouts or when
	 * adjust is false. Otherwise it is the local box top.
	 */
	private int getBottomLimit(boolean adjust) {
		int offset = 0;
		if (game != null && !game.isSpectator() || getPlayerLeft(0) + getPlayerWidth(0) < TableFragment.screenWidth / 2) {
			int bottom = getPanelTop();
			if (isCompactLayout() || !adjust) {
				offset = padding + notesHeight;
			}
			return bottom - offset;
		}
		return getPlayerTop(0);
	}

	/**
	 * Before the game starts, records the activity time and asks once to keep the screen on;
	 * onFrame clears the request after a minute without touches.
	 */
	private void onUserActivityImpl() {
		if (game != null && !game.started) {
			lastTouchTime = System.currentTimeMillis();
			if (screenMayDim) {
				activity.showScreen(Screen.SET_FLAG_KEEP_SCREEN_ON);
				screenMayDim = false;
			}
		}
	}

	private int getCardHeight() {
		return activity.cacheManager.getCardHeight();
	}

	private int getCardWidth() {
		return activity.cacheManager.getCardWidth();
	}

	/**
	 * mirrorIndex for any seat's hand, used when drawing revealed hands.
	 */
	private int getMirroredCard(int player, int card) {
		return GameSettingsStore.mirrorCards ? game.hands[player].length - 1 - card : card;
	}

	/**
	 * Left edge of pass slot n. Slots are a card plus a tenth of a card apart and centred, shifted
	 * half a button left in the wide layout, so the OK button at slot index length fits after
	 * them.
	 */
	private int getKittyX(int n) {
		int gap = getCardWidth() / 10;
		return (TableFragment.screenWidth - game.pendingCards.length * (getCardWidth() + gap) + (isWideLayout() ? -getRoundButtonWidth() : gap)) / 2
				+ n * (getCardWidth() + gap);
	}

	/**
	 * Three quarters of a card. Four-handed in portrait, it is also capped at (screen width - two
	 * cards) divided by half the hand less two.
	 */
	private int getCardStep() {
		if (game.isFourHanded() && isPortrait()) {
			return Math.min(getCardWidth() * 3 / 4, (TableFragment.screenWidth - getCardWidth() * 2) / Math.max(1, game.hands[0].length / 2 - 2));
		}
		return getCardWidth() * 3 / 4;
	}

	/**
	 * Row of pass or kitty cards, a card plus padding above the bottom limit, and raised above the
	 * trump icon when the local player declared. With a kitty it is also kept no lower than seat
	 * 1's played card.
	 */
	private int getKittyY() {
		int y = (game.declarer == 0 && game.trumpSuit >= 0
				? Math.min(getBottomLimit(!isCompactLayout()) - padding - getSuitIconHeight(), getBottomLimit(false))
				: getBottomLimit(false)) - getCardHeight() - padding;
		return game.hasExtra ? Math.min(y, getRowTop(1)) : y;
	}

	/**
	 * Portrait, with room for a note and two card rows between the top bar and the hand panel.
	 */
	private boolean isCompactLayout() {
		return isPortrait() && getPanelTop() - notesHeight - getCardHeight() * 2 - padding * 4 >= activity.navigator.getTopBarHeight();
	}

	private int getPauseX() {
		return TableFragment.screenWidth - getRoundButtonWidth() - padding;
	}

	private int getChatX() {
		return getPauseX();
	}

	/**
	 * Pause sits at the very top when the top bar leaves two button widths free, and under the bar
	 * otherwise.
	 */
	private int getPauseY() {
		if (activity.navigator.getTopBarWidth() < TableFragment.screenWidth - getRoundButtonWidth() * 2) {
			return padding;
		}
		return activity.navigator.getTopBarHeight() + padding;
	}

	/**
	 * Chat sits one slot under pause, and the voice button sits left of chat.
	 */
	private int getChatY() {
		return getPauseY() + getRoundButtonHeight() + padding;
	}

	/**
	 * Handles input once per frame, in priority order: the voice button, a swallowed tap, picking
	 * and placing cards, the score panel drag, then on a tap the buttons, trick viewer, passing,
	 * state continues and seat menus, and finally the back key. Most branches return once handled,
	 * so one tap starts one action.
	 */
	private void handleTouch() {
		if (!game.started && anchorPending) {
			onUserActivityImpl();
		}
		// Voice chat button
		if (game.started && (buttonHighlightEnabled || anchorPending) && isInRoundButton(getVoiceX(), getVoiceY()) && game.isVoiceEnabled()) {
			if (touchPressed && !game.isInRoom()) {
				// In rated play, voice needs a minimum number of hands played, and the dialog
				// shows both counts.
				int required = activity.gameController.achievementTracker.ratedChatHands;
				if (required > 0 && activity.gameController.achievementTracker.handsPlayed < required) {
					activity.showScreenWithMessage(Screen.DIALOG_SHOW_TEXT,
							String.format(activity.getString(R.string.CantChatInRated),
									activity.gameController.achievementTracker.ratedChatHands, activity.gameController.achievementTracker.handsPlayed));
					return;
				}
			}
			if (touchPressed) {
				// Recording needs the microphone permission. When it is not granted, the request
				// is made and this touch does nothing more.
				if (ContextCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO") != 0) {
					ActivityCompat.requestPermissions(activity, new String[] { "android.permission.RECORD_AUDIO" }, 1);
					return;
				}
				activity.soundPlayer.startRecording();
				speakEndTime = 0L;
			}
			// Reached on every frame the button is held: speaking stays true with speakEndTime 0
			// until the finger leaves.
			speaking = true;
			return;
		}
		if (speaking && (anchorPending || !buttonHighlightEnabled) && speakEndTime == 0L) {
			// Keep listening for a moment after release
			speakEndTime = System.currentTimeMillis() + 1000L;
		}
		// ignoreNextTap consumes exactly one tap.
		if (anchorPending && game.ignoreNextTap) {
			game.ignoreNextTap = false;
			return;
		}
		// Picking and playing cards from my hand
		if (game.currentPlayer == 0 && !game.isSpectator() && trickIndex < 0) {
			int state = game.state;
			// Cards can be picked in states 1 and 4, and only while no trick is being viewed.
			if ((state == 1 || state == 4) && (touchPressed || buttonHighlightEnabled || anchorPending)) {
				if (animations != null) {
					int hit;
					// Hit test from the topmost drawn card down; hit ends at -1 when nothing is
					// under the finger.
					for (hit = animations.length - 1; hit >= 0; hit--) {
						int cardX = animations[hit][1];
						if (anchorX >= cardX && anchorX < cardX + getCardWidth()) {
							int cardY = animations[hit][2];
							if (anchorY >= cardY && anchorY < cardY + getCardHeight()) {
								break;
							}
						}
					}
					if (touchPressed || GameSettingsStore.tapToPlay && buttonHighlightEnabled) {
						if (hit >= 0) {
							int u = 0;
							int[] hand;
							while (true) {
								hand = game.hands[0];
								if (u >= hand.length || hand[u] == animations[hit][0]) {
									break;
								}
								u++;
							}
							// A card is picked only if it is in hand 0 and isCardSafe accepts it.
							// In state 4 picking stops once the last pass slot is filled.
							if (u < hand.length && game.isCardSafe(u)) {
								if (game.state == 4) {
									int[] kitty = game.pendingCards;
									selectedCard = kitty[kitty.length - 1] >= 0 ? -1 : u;
								} else {
									selectedCard = u;
								}
							} else {
								selectedCard = -1;
							}
						} else {
							selectedCard = -1;
						}
					}
					if (anchorPending) {
						if (selectedCard >= 0) {
							// A picked card acts on release when tapToPlay is on, or when it is
							// released above the hand's top row.
							if (GameSettingsStore.tapToPlay || anchorY < getBottomCardY(0)) {
								if (game.currentPlayer == 0 && game.state == 1) {
									game.selectCard(selectedCard, true);
								}
								if (game.state == 4) {
									int[] kitty = game.pendingCards;
									if (kitty[kitty.length - 1] < 0) {
										// Move the card into the first free pass slot
										synchronized (game) {
											int slot = 0;
											while (game.pendingCards[slot] >= 0) {
												slot++;
											}
											game.pendingCards[slot] = game.hands[0][selectedCard];
											game.hands[0] = TableFragment.removeInt(game.hands[0], selectedCard);
										}
										// With a single pass slot the pass is sent at once, as the
										// record [PHASE_MELD, seat, passed cards], the same record
										// the OK button builds.
										if (game.pendingCards.length == 1) {
											int count = game.passCount;
											int[] message = new int[count + 2];
											if (count >= 0) {
												System.arraycopy(game.pendingCards, 0, message, 2, count);
											}
											message[0] = SoldanorRound.PHASE_MELD;
											message[1] = game.currentPlayer;
											game.addRecord(message);
											if (game.started) {
												game.sendMeld();
											}
											game.state = 8;
										}
									}
								}
							}
							selectedCard = -1;
							return;
						}
						// Tapping a card in a pass slot returns it to the hand, closes the gap in
						// the slots and re-sorts.
						if (game.state == 4 && hit >= 0) {
							int u = 0;
							while (u < game.pendingCards.length && game.pendingCards[u] != animations[hit][0]) {
								u++;
							}
							if (u < game.pendingCards.length) {
								// Take a card back from the pass slots
								synchronized (game) {
									game.hands[0] = TableFragment.appendInt(game.hands[0], game.pendingCards[u]);
									while (u < game.pendingCards.length - 1) {
										game.pendingCards[u] = game.pendingCards[u + 1];
										u++;
									}
									game.pendingCards[game.pendingCards.length - 1] = -1;
									game.sortWonCards();
									return;
								}
							}
						}
					}
				}
			}
		}
		// Dragging the score table
		int currentState = game.state;
		// The score drag starts in states 7 and 14, with a non-empty hand, once the finger has
		// moved more than a tenth of the smaller screen side from a start inside the panel.
		if ((currentState == 7 || currentState == 14) && !draggingScore && (touchPressed || buttonHighlightEnabled || anchorPending)) {
			int[] hand = game.hands[0];
			if (hand != null && hand.length > 0
					&& Math.abs(anchorX - startX) + Math.abs(anchorY - startY) > Math.min(TableFragment.screenWidth, TableFragment.screenHeight) / 10) {
				if (startX >= scorePanelX && startX <= scorePanelX + scorePanelWidth && startY >= scorePanelY && startY <= scorePanelY + scorePanelHeight) {
					draggingScore = true;
				}
			}
		}
		// On release the drag offset is kept in scoreDragX and scoreDragY, and the drag ends.
		if (draggingScore && anchorPending) {
			scoreDragX += anchorX - startX;
			scoreDragY += anchorY - startY;
			draggingScore = false;
			return;
		}
		if (anchorPending) {
			// Any tap clears the selection; then the first button found under the tap wins.
			selectedCard = -1;
			if (isInRoundButton(getPauseX(), getPauseY())) {
				activity.soundPlayer.playSound(R.raw.click);
				activity.showScreen(game.started ? Screen.DIALOG_LEAVE_GAME : Screen.MENU);
				return;
			}
			if (game.trickHistory != null && isInRoundButton(getEyeX(), getEyeY())) {
				// view completed tricks
				if (!game.isPausedByUser()) {
					game.pause();
				}
				activity.soundPlayer.playSound(R.raw.click);
				// Opens the viewer at the latest trick and pauses the game unless the user already
				// paused it.
				trickIndex = game.trickHistory.length - 1;
				return;
			}
			if (canUndo() && isInRoundButton(getUndoX(), getUndoY())) {
				activity.soundPlayer.playSound(R.raw.click);
				game.completeTurn();
				return;
			}
			if (GameConstants.notAmazonDevice && isInRoundButton(getShareX(), getShareY())) {
				// screenshot
				activity.soundPlayer.playSound(R.raw.click);
				// Renders the table into an offscreen bitmap, draws the popup over it at its
				// screen position, and hands the image to the share screen.
				Bitmap bmp = Bitmap.createBitmap(TableFragment.screenWidth, TableFragment.screenHeight, Bitmap.Config.ARGB_8888);
				DrawContext snapshot = new DrawContext(new Canvas(bmp), activity.cacheManager.paint);
				onDraw(snapshot);
				// copy the popup if present
				Fragment frag = getFragmentManager().findFragmentByTag("POPUP");
				if (frag != null && frag.getView() != null) {
					try {
						int[] pos = getPopupPosition(frag.getView().getWidth(), frag.getView().getHeight());
						snapshot.translate(pos[0], pos[1]);
						frag.getView().draw(snapshot.canvas);
					} catch (Exception ex) {
						// the screenshot is shared without the popup
					}
				}
				activity.navigator.postAction(Screen.SHARE, bmp);
				return;
			}
			if (game.started && isInRoundButton(getChatX(), getChatY())) {
				activity.soundPlayer.playSound(R.raw.click);
				activity.showScreen(Screen.CHAT);
				return;
			}
			// Inside the viewer every tap clicks: the arrows step through tricks, and anywhere
			// else closes the viewer and resumes unless the user paused.
			if (trickIndex >= 0) {
				activity.soundPlayer.playSound(R.raw.click);
				if (trickIndex > 0 && isInRoundButton(getArrowX(isLtr()), getArrowY())) {
					trickIndex--;
				} else if (trickIndex < game.trickHistory.length - 1 && isInRoundButton(getArrowX(!isLtr()), getArrowY())) {
					trickIndex++;
				} else {
					trickIndex = -1;
					if (!game.isPausedByUser()) {
						game.resume();
					}
				}
				return;
			}
			if (game.state == 4 && game.currentPlayer == 0 && !game.isSpectator()) {
				int[] kitty = game.pendingCards;
				if (kitty[kitty.length - 1] >= 0 && anchorX >= getRoundButtonLeft() && isInRoundButton(getRoundButtonLeft(), getRoundButtonTop())) {
					// pass the chosen cards
					int count = game.passCount;
					int[] discard = new int[count + 2];
					if (count >= 0) {
						System.arraycopy(game.pendingCards, 0, discard, 2, count);
					}
					discard[0] = SoldanorRound.PHASE_MELD;
					discard[1] = game.currentPlayer;
					game.addRecord(discard);
					activity.soundPlayer.playSound(R.raw.click);
					if (game.started) {
						game.sendMeld();
					}
					activity.soundPlayer.playSound(R.raw.slide);
					game.state = 8;
				}
			}
			// In state 5 a tap confirms the received cards: the local player sends the updated
			// hand, and otherwise the state moves to 8.
			if (game.state == 5 && (!game.isSpectator() || game.hasExtra)) {
				if (game.currentPlayer == 0 && !game.isSpectator()) {
					game.sendHandUpdate();
				} else {
					activity.soundPlayer.playSound(R.raw.slide);
					game.state = 8;
				}
				return;
			}
			if (game.state == 12 && game.roundCount <= 0) {
				activity.soundPlayer.playSound(R.raw.click);
				game.continueAfterBid();
				return;
			}
			if (game.started) {
				for (int s1 = 0; s1 < game.playerCount; s1++) {
					// A tap on another seat's box opens that user's menu, or the take-seat dialog
					// for a free seat when spectating in a room. The local seat, free seats for
					// players, and taps on the round summary are skipped.
					if (s1 <= 0 && !game.isSpectator() || game.isSeatFree(s1) && (!game.isInRoom() || !game.isSpectator())
							|| anchorX < getPlayerLeft(s1) || anchorX >= getPlayerLeft(s1) + getPlayerWidth(s1)
							|| anchorY < getPlayerTop(s1) || anchorY >= getPlayerTop(s1) + getRowHeight(s1)
							|| game.state == 15 && anchorY >= getHandTop() - margin && anchorX >= getHandLeft() - margin
							&& anchorX <= getHandLeft() + getHandWidth() + margin && anchorY <= getHandTop() + getHandHeight() + margin) {
						continue;
					}
					activity.soundPlayer.playSound(R.raw.click);
					if (game.isInRoom() && game.isSpectator() && game.isSeatFree(s1)) {
						activity.showScreenWithValue(Screen.DIALOG_TAKE_SEAT, s1);
					} else {
						activity.showScreenWithValue(Screen.USER_MENU, activity.gameController.seatIds[s1]);
					}
					return;
				}
			}
			if (game.state == 13) {
				activity.soundPlayer.playSound(R.raw.click);
				game.scoreHand();
				return;
			}
			if (game.state == 19) {
				activity.soundPlayer.playSound(R.raw.click);
				game.awardBonus();
				return;
			}
			if (game.currentPlayer == 0 && !game.isSpectator() && game.state == 10) {
				for (int s1 = 0; s1 < 4; s1++) {
					// A suit button responds only when it is drawn: every suit when
					// anyCardPlayable is false, otherwise only the suits canCashMeld allows.
					if ((!game.anyCardPlayable() || game.canCashMeld(s1)) && anchorX >= getSeatX(s1)
							&& anchorX < getSeatX(s1) + getSuitButtonSize() && anchorY >= getSeatY(s1) && anchorY < getSeatY(s1) + getSuitButtonSize()) {
						activity.soundPlayer.playSound(R.raw.click);
						game.setTrump(s1, true);
					}
				}
			}
			if (game.state == 15) {
				activity.soundPlayer.playSound(R.raw.click);
				for (int s1 = 0; s1 < game.playerCount; s1++) {
					if ((s1 != 0 || game.isSpectator()) && !game.isSeatFree(s1) && anchorX >= getHandX(s1) && anchorX < getHandX(s1) + getPlayerWidth(s1)
							&& anchorY >= getHandY() && anchorY < getHandY() + getRowHeight(s1)) {
						activity.showScreenWithValue(Screen.USER_MENU, activity.gameController.seatIds[s1]);
						return;
					}
				}
				// Rematch: when the room is full again, spectators move to state 14 and players to
				// state 11 with the game-over dialog; otherwise the player leaves the room.
				if (game.rematchOffered && game.quitSeat < 0) {
					int userCount = activity.gameController.currentRoom.getUserCount();
					if (userCount == game.playerCount) {
						if (game.isSpectator()) {
							game.state = 14;
						} else {
							game.state = 11;
							activity.showScreen(Screen.DIALOG_GAME_OVER);
						}
					} else {
						activity.gameController.leaveCurrentRoom();
						activity.showScreen(Screen.ONLINE_MENU_AFTER_GAME);
					}
				} else {
					activity.gameController.leaveCurrentRoom();
					activity.showScreen(Screen.ONLINE_MENU_AFTER_GAME);
				}
			}
			if (game.state == 7) {
				activity.soundPlayer.playSound(R.raw.click);
				game.endHand();
			}
		}
		// Back closes the trick viewer first. Otherwise it advances the states that wait for a
		// tap, and in other states asks to leave or opens the menu.
		if (backPressed) {
			if (trickIndex >= 0) {
				trickIndex = -1;
				if (!game.isPausedByUser()) {
					game.resume();
				}
			} else {
				switch (game.state) {
					case 5:
						if (game.currentPlayer == 0 && !game.isSpectator()) {
							game.sendHandUpdate();
						}
						break;
					case 7:
						game.endHand();
						break;
					case 15:
						if (game.rematchOffered && game.quitSeat < 0) {
							int userCount = activity.gameController.currentRoom.getUserCount();
							if (userCount == game.playerCount) {
								if (game.isSpectator()) {
									game.state = 14;
									return;
								}
								game.state = 11;
								activity.showScreen(Screen.DIALOG_GAME_OVER);
								return;
							}
						}
						activity.gameController.leaveCurrentRoom();
						activity.showScreen(Screen.ONLINE_MENU_AFTER_GAME);
						break;
					case 19:
						game.awardBonus();
						break;
					case 11:
						break;
					case 12:
						game.continueAfterBid();
						break;
					case 13:
						game.scoreHand();
						break;
					default:
						activity.showScreen(game.started ? Screen.DIALOG_LEAVE_GAME : Screen.MENU);
						break;
				}
			}
		}
	}

	// Whether the pass button fits beside the passed cards
	private boolean isWideLayout() {
		// True only in state 4, when the space between the side boxes holds all slots plus a
		// button, or when the slots lie below the left player's box.
		int gap = getCardWidth() / 10;
		if (game.state == 4) {
			if (getPlayerLeft(game.playerCount - 1) - getPlayerLeft(1) - getPlayerWidth(1) > game.pendingCards.length * (getCardWidth() + gap) + getRoundButtonWidth()
					|| getKittyY() > getPlayerTop(1) + getRowHeight(1)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Left edge of a seat's frame in the summary row. Frames are one player width wide, with gaps
	 * of at most padding and at least 1; the row is centred and runs in reverse for right-to-left
	 * layouts.
	 */
	private int getHandX(int player) {
		int gap = Math.max(1, Math.min(padding, (TableFragment.screenWidth - margin * 2 - game.playerCount * getPlayerWidth(1)) / (game.playerCount + 1)));
		int width = game.playerCount * getPlayerWidth(1) + (game.playerCount - 1) * gap;
		if (isLtr()) {
			return (TableFragment.screenWidth - width) / 2 + player * (getPlayerWidth(1) + gap);
		}
		return (TableFragment.screenWidth + width) / 2 - player * (getPlayerWidth(1) + gap) - getPlayerWidth(1);
	}

	/**
	 * The OK button goes after the last slot in the wide layout, and is centred above the slots
	 * otherwise.
	 */
	private int getRoundButtonLeft() {
		return isWideLayout() ? getKittyX(game.pendingCards.length) : (TableFragment.screenWidth - getRoundButtonWidth()) / 2;
	}

	private int getHandY() {
		return getHandTop();
	}

	/**
	 * Wide layout: level with the cards, and centred when a card is taller than the button.
	 */
	private int getRoundButtonTop() {
		int diff = getCardHeight() - getRoundButtonHeight();
		return isWideLayout() ? getKittyY() + (diff > 0 ? diff / 2 : diff) : getKittyY() - getRoundButtonHeight() - padding;
	}

	private int getHandHeight() {
		return super.getRowHeight(1) + measureTextLineHeight(TableFragment.fontSize) + padding;
	}

	/**
	 * Copies the list without the given row and marks the screen for redraw.
	 */
	private void removeAnimation(int index) {
		int[][] result = new int[animations.length - 1][];
		System.arraycopy(animations, 0, result, 0, index);
		System.arraycopy(animations, index + 1, result, index, animations.length - index - 1);
		animations = result;
		dirty = true;
	}

	private int getHandWidth() {
		return getHandX(isLtr() ? game.playerCount - 1 : 0) + getPlayerWidth(game.playerCount - 1) - getHandX(!isLtr() ? game.playerCount - 1 : 0);
	}

	/**
	 * Euclidean length, truncated to an int.
	 */
	private int distance(int x, int y) {
		return (int) Math.sqrt(x * x + y * y);
	}

	private int getHandLeft() {
		return (TableFragment.screenWidth - getHandWidth()) / 2;
	}

	private void drawCard(DrawContext ctx, int card, int x, int y) {
		drawCardAt(ctx, card, x, y, true, true);
	}

	private int getHandTop() {
		return (TableFragment.screenHeight - getHandHeight()) / 2;
	}

	/**
	 * A negative card is an empty slot and draws nothing. Face-down cards use the card back, and
	 * dimming applies only when the dimInvalidCards setting is on.
	 */
	private void drawCardAt(DrawContext ctx, int card, int x, int y, boolean faceUp, boolean enabled) {
		if (card < 0) {
			return;
		}
		if (!faceUp) {
			drawImage(ctx, "cards_back", x, y, 20);
		} else {
			activity.cacheManager.drawCard(ctx, card, x, y, GameSettingsStore.cardStyle, enabled || !GameSettingsStore.dimInvalidCards);
		}
	}

	/**
	 * Builds the in-game score table as text: labels in column 0, then one column per seat slot,
	 * filled only for team columns; null cells draw nothing. Four players map teams 0 and 1 to
	 * columns 1 and 2; three players map teams 0, 1 and 2 to columns 2, 1 and 3. Any exception
	 * leaves the remaining cells empty.
	 */
	private String[][] buildScoreTable() {
		int[] labels = { R.string.Score, R.string.Bid, R.string.Meld, R.string.Tricks };
		if (game.bidCount > 0) {
			labels = TableFragment.insertInt(labels, 1, R.string.Sets);
		}
		int rows = labels.length;
		String[][] t = new String[rows][];
		for (int i = 0; i < rows; i++) {
			t[i] = new String[game.seatCount + 1];
			t[i][0] = activity.getString(labels[i]);
		}
		int[] columns = game.playerCount == 4 ? new int[] { 1, 2 } : new int[] { 2, 1, 3 };
		int setLimit = game.bidCount;
		try {
			// row is one less than the Bid row, so row + 1, row + 2 and row + 3 are the Bid, Meld
			// and Tricks rows.
			int row = setLimit > 0 ? 1 : 0;
			int state = game.state;
			if (state != 6 && state != 17) {
				// Only the declarer's meldPoints appears in the Bid row, in the declaring team's
				// column.
				t[row + 1][columns[game.getTeamOf(game.declarer)]] = formatValue(game.meldPoints[game.declarer]);
			}
			for (int i = 0; i < columns.length; i++) {
				t[0][columns[i]] = formatValue(game.roundScores[i]);
				if (state != 6 && state != 10 && state != 8 && state != 4 && state != 5 && state != 16 && state != 17) {
					t[row + 2][columns[i]] = formatValue(game.getTeamScore(i));
					t[row + 3][columns[i]] = formatValue(game.trickPoints[i]);
				}
				if (game.bidCount > 0) {
					// Sets show as failures over bidCount, for example 1/3.
					t[1][columns[i]] = game.bidFailures[i] + "/" + game.bidCount;
				}
			}
		} catch (Exception e) {
			// values that cannot be computed yet stay empty
		}
		return t;
	}

	/**
	 * Reveals the other hands in the end-of-hand states, then draws the animation list in order,
	 * which holds every placed or moving card.
	 */
	private void drawCardPile(DrawContext ctx) {
		int state = game.state;
		if (state == 13 || state == 7 || state == 11 || state == 14 || state == 15 && game.quitSeat < 0) {
			// Reveal the other players' hands
			for (int player = game.playerCount - 1; player >= (!game.isSpectator() ? 1 : 0); player--) {
				if (game.hands[player] != null) {
					int gap = padding;
					int centerX = getPlayerLeft(player) + getPlayerWidth(player) / 2;
					int right = TableFragment.screenWidth - gap;
					int y = getOpponentHandY(player);
					if (player == 1) {
						right = TableFragment.screenWidth / 2 - gap;
					}
					// Each hand gets a horizontal band: the left seat the left half, the last seat
					// the right half, others nearly the full width. The four-player top hand is
					// narrowed between the side boxes, and kept clear of the buttons at their
					// height.
					int left = player == game.playerCount - 1 ? TableFragment.screenWidth / 2 + gap : gap;
					if (game.playerCount == 4 && player == 2 && getCardHeight() + y >= getPlayerTop(1)) {
						left = getPlayerLeft(1) + getPlayerWidth(1) + gap;
						right = getPlayerLeft(3) - gap;
						if (y <= getEyeY() + getRoundButtonHeight()) {
							right = Math.min(right, Math.min(getEyeX(), getUndoX()) - gap);
						}
					}
					if (player == 0) {
						left = getPlayerLeft(1) + getPlayerWidth(1) + gap;
						right = getPlayerLeft(game.playerCount - 1) - gap;
					}
					int step = getCardStep();
					int rows;
					// Side seats break into two rows when the hand holds more than half of
					// cardsPerSeat / playerCount cards, does not fit the band, and a second row
					// fits above the hand panel.
					if ((player % 2 != 0 || player == game.playerCount - 1) && game.hands[player].length > game.cardsPerSeat / game.playerCount / 2
							&& getCardWidth() + game.hands[player].length * step > right - left && getCardHeight() * 3 / 2 + y < getPanelTop()) {
						rows = 2;
					} else {
						rows = 1;
					}
					for (int row = 0; row < rows; row++) {
						// The first row takes the larger half, so 7 cards split into 4 and 3.
						int start = row == 0 ? 0 : (game.hands[player].length + 1) / 2;
						int end = row == rows - 1 ? game.hands[player].length : (game.hands[player].length + 1) / 2;
						int space = right - left - getCardWidth();
						int count = end - start - 1;
						// step only shrinks, and it carries into the second row, keeping both rows
						// aligned.
						step = Math.min(step, space / Math.max(1, count));
						int width = getCardWidth() + count * step;
						int x = centerX - width / 2;
						if (x < left) {
							x = left;
						}
						if (x + width > right) {
							x = right - width;
						}
						for (int i = start; i < end; i++) {
							drawCard(ctx, game.hands[player][getMirroredCard(player, i)], x + (i - start) * step, y + (getCardHeight() + gap) * row);
						}
					}
				}
			}
		}
		if (animations != null) {
			for (int[] anim : animations) {
				drawCardAt(ctx, anim[0], anim[1], anim[2], anim[5] != 0, anim[6] != 0);
			}
		}
	}

	// Largest font size at which the score table fits beside the table cards
	private int fitScoreTextSize(String[][] t) {
		// Steps the size down from fontSize, not below 5, until the table is narrower than the
		// space left after the two top-right buttons (and the top box with four players) and does
		// not overlap seat 1's played card. When the table reaches the left box, its width is
		// measured from right of that box and of the trump icon.
		Rect rect = new Rect();
		tableBackground.getPadding(rect);
		int[] labels = { R.string.Score, R.string.Bid, R.string.Meld, R.string.Tricks };
		if (game.bidCount > 0) {
			labels = TableFragment.insertInt(labels, 1, R.string.Sets);
		}
		int maxWidth = TableFragment.screenWidth - getRoundButtonWidth() * 2 - (game.playerCount == 4 ? getPlayerWidth(2) : 0) - padding * 2;
		int textSize = TableFragment.fontSize;
		boolean fits = false;
		while (textSize > 5 && !fits) {
			int labelWidth = 0;
			for (int i = 0; i < labels.length; i++) {
				labelWidth = Math.max(labelWidth, measureText(activity.getString(labels[i]), textSize));
			}
			int labelColumn = labelWidth + (padding * 2 + rect.left + rect.right);
			int valueWidth = measureText(formatValue(game.cardCount), textSize);
			if ((t[0].length - 1) * (padding * 2 + valueWidth + 1) + labelColumn < maxWidth) {
				for (int i = 0; i < t.length; i++) {
					for (int j = 1; j < t[i].length; j++) {
						if (t[i][j] != null) {
							valueWidth = Math.max(valueWidth, measureText(t[i][j], textSize));
						}
					}
				}
			}
			int width = labelColumn + (t[0].length - 1) * (valueWidth + padding * 2 + 1);
			if (width < maxWidth) {
				int bottom = getScoreTop() + padding + rect.top + rect.bottom + measureTextLineHeight(textSize) * (game.bidCount > 0 ? 5 : 4);
				int left;
				if (bottom > getPlayerTop(1)) {
					left = getPlayerLeft(1) + getPlayerWidth(1);
					if (bottom > getPlayerTop(1) + (getRowHeight(1) - getSuitIconHeight()) / 2) {
						left += getSuitIconWidth();
					}
				} else {
					left = 0;
				}
				fits = !(left + padding * 2 + width >= getPlayerX(1) && bottom >= getRowTop(1));
			}
			if (!fits) {
				textSize--;
			}
		}
		return textSize;
	}

	/**
	 * Frames the 2x2 suit grid from the first position to the last and draws the suits the local
	 * player may choose, with the same rule the touch handler checks.
	 */
	private void drawTrumpChoice(DrawContext ctx) {
		int first = GameSettingsStore.mirrorCards ? 3 : 0;
		int last = 3 - first;
		drawPlaceFrame(ctx, getSeatX(first), getSeatY(first), getSeatX(last) - getSeatX(first) + getSuitButtonSize(),
				getSeatY(last) - getSeatY(first) + getSuitButtonSize());
		boolean restricted = game.anyCardPlayable();
		for (int suit = 0; suit < 4; suit++) {
			if (!restricted || game.canCashMeld(suit)) {
				drawRoundButton(ctx, "suit" + suit, getSeatX(suit), getSeatY(suit));
			}
		}
	}

	private int getScoreLimit() {
		return scoreX;
	}

	/**
	 * End-of-hand panel, which can be dragged: Bid, Meld, Tricks, the hand score in colour, the
	 * previous and new totals, and sets. The team columns follow the same mapping as
	 * buildScoreTable.
	 */
	private void drawHandScore(DrawContext ctx) {
		int[] labels = { R.string.Bid, R.string.Meld, R.string.Tricks, R.string.HandScore, R.string.LastScore, R.string.Score };
		if (game.bidCount > 0) {
			labels = TableFragment.appendInt(labels, R.string.Sets);
		}
		int rows = labels.length;
		String[][] t = new String[rows][];
		for (int i = 0; i < rows; i++) {
			t[i] = new String[game.seatCount + 1];
			t[i][0] = getString(labels[i]);
		}
		int[] columns = game.playerCount == 4 ? new int[] { 1, 2 } : new int[] { 2, 1, 3 };
		t[0][columns[game.getTeamOf(game.declarer)]] = formatValue(game.meldPoints[game.declarer]);
		for (int team = 0; team < columns.length; team++) {
			// In state 7, LastScore is roundScores as it stands and Score adds the hand. In other
			// states Score is roundScores and LastScore subtracts the hand.
			t[4][columns[team]] = formatValue(game.roundScores[team] - (game.state == 7 ? 0 : game.computeSeatScore(team)));
			t[1][columns[team]] = formatValue(game.getTeamScore(team));
			t[2][columns[team]] = formatValue(game.trickPoints[team]);
			// A positive hand score gets a plus sign, which selects its colour below.
			t[3][columns[team]] = (game.computeSeatScore(team) <= 0 ? "" : "+") + formatValue(game.computeSeatScore(team));
			t[5][columns[team]] = formatValue(game.roundScores[team] + (game.state == 7 ? game.computeSeatScore(team) : 0));
			if (game.bidCount > 0) {
				// In state 7 a negative hand for the declaring team counts one extra set.
				t[6][columns[team]] = (game.bidFailures[team] + (game.state == 7 && game.getTeamOf(game.declarer) == team && game.computeSeatScore(team) < 0 ? 1 : 0))
						+ "/" + game.bidCount;
			}
		}
		int maxSize;
		// Largest size, from largeFontSize down to 4, at which all rows fit the height below the
		// top bar.
		for (maxSize = TableFragment.largeFontSize; maxSize > 4
				&& activity.navigator.getTopBarHeight() + padding + margin + measureTextLineHeight(maxSize) * rows > TableFragment.screenHeight; maxSize--) {}
		int cellPadding = padding * 2;
		int w = TableFragment.screenWidth + 1;
		int textSize = maxSize + 1;
		int labelWidth = 0;
		int valueWidth = 0;
		// Shrink the font until the table fits the screen width
		while (w > TableFragment.screenWidth) {
			textSize--;
			valueWidth = measureText(formatValue(game.cardCount), textSize);
			labelWidth = 0;
			for (int i = 0; i < rows; i++) {
				labelWidth = Math.max(labelWidth, measureText(t[i][0], textSize));
				for (int j = 1; j < t[i].length; j++) {
					if (t[i][j] != null) {
						valueWidth = Math.max(valueWidth, measureText(t[i][j], textSize));
					}
				}
			}
			int columnCount = game.seatCount;
			// Total width. For example, 2 columns, values 60 wide, labels 120 wide and cellPadding
			// 8 give 2 * 60 + 120 + 6 * 8 + 2 = 290.
			w = columnCount * valueWidth + labelWidth + (columnCount * 2 + 2) * cellPadding + 2;
		}
		int lineHeight = measureTextLineHeight(textSize);
		int h = lineHeight * rows;
		int x = (TableFragment.screenWidth - w) / 2 + scoreDragX;
		int y = activity.navigator.getTopBarHeight() + Math.max(padding + margin,
				(TableFragment.screenHeight - activity.navigator.getTopBarHeight() * 2 - h) / 2 + scoreDragY);
		if (draggingScore) {
			x += anchorX - startX;
			y += anchorY - startY;
		}
		// Clamps the panel so that at least padding pixels of it stay on screen on every side.
		int left = Math.min(Math.max(x, padding - w), TableFragment.screenWidth - padding);
		int top = Math.min(Math.max(y, padding - h), TableFragment.screenHeight - padding);
		// Keeps the panel below the top bar when the two share a column.
		top = activity.navigator.getTopBarHeight() > 0 && left - margin < activity.navigator.getTopBarWidth()
				? Math.max(top, activity.navigator.getTopBarHeight() + padding + margin) : top;
		scorePanelX = left;
		scorePanelY = top;
		scorePanelWidth = w;
		scorePanelHeight = h;
		drawPlaceFrame(ctx, left, top, w, h);
		ctx.setColor(0);
		for (int i = 0; i < t[0].length - 1; i++) {
			int twoCells = cellPadding * 2;
			ctx.fillRect(left + twoCells + labelWidth + (twoCells + valueWidth + 1) * i, top + 2, 1, h - 4);
		}
		for (int i = 0; i < rows; i++) {
			int labelLeft = left + cellPadding;
			TableFragment.drawText(ctx, t[i][0], labelLeft + labelWidth / 2, top, 17, textSize);
			for (int j = 1; j < t[i].length; j++) {
				String s = t[i][j];
				if (s != null) {
					if (i == 3) {
						// Hand score in green or red
						if (s.startsWith("+")) {
							ctx.setColor(24576);
						} else if (t[i][j].startsWith("-")) {
							ctx.setColor(8388608);
						}
					}
					TableFragment.drawText(ctx, t[i][j], (j * 2 + 1) * cellPadding + left + labelWidth + j * valueWidth + j, top, 24, textSize);
					ctx.setColor(0);
				}
			}
			top += lineHeight;
			// Separator lines after the Tricks row and after the LastScore row.
			if (i == 2 || i == 4) {
				ctx.fillRect(labelLeft, top, w - cellPadding * 2, 1);
			}
		}
	}

	private int getScoreTop() {
		return activity.navigator.getTopBarHeight() + padding;
	}

	public void showAd() {
		if (isPortrait()) {
			activity.showScreenWithValue(Screen.DISPLAY_AD, 1);
		} else {
			activity.showScreenWithValue(Screen.DISPLAY_AD, 4);
		}
	}

	/**
	 * Draws active chat messages under each player's avatar. Unexpired lines are joined and
	 * wrapped to half the screen, or the full width for the top player of four. If the text wraps,
	 * it is retried at the smaller font; it is cut to four lines, with the last replaced by dots,
	 * and clamped inside the screen.
	 */
	public void drawChatBubbles(DrawContext ctx) {
		for (int player = 0; player < game.playerCount; player++) {
			String text = null;
			if (game.started && game.chatMessages != null) {
				for (int i = 0; i < game.chatMessages[player].length; i++) {
					if (game.chatMessages[player][i] != null && game.chatTimers[player][i] > 0) {
						text = (text == null ? "" : text + "\n") + game.chatMessages[player][i];
					}
				}
			}
			if (text != null) {
				int textSize = Math.max(TableFragment.fontSize, fontSize2);
				String[] lines = wrapText(text, TableFragment.screenWidth / (player == 2 && game.playerCount == 4 ? 1 : 2) - bidWindow.getMinimumWidth(), textSize);
				if (lines.length > 1 && textSize > fontSize2) {
					// Retry with the smaller font
					lines = wrapText(text, TableFragment.screenWidth / (player != 2 || game.playerCount != 4 ? 2 : 1) - bidWindow.getMinimumWidth(), fontSize2);
					textSize = fontSize2;
				}
				if (lines.length > 4) {
					// Keeps three lines and replaces the fourth with dots.
					lines[3] = "...";
					String[] shortened = new String[4];
					System.arraycopy(lines, 0, shortened, 0, 4);
					lines = shortened;
				}
				int centerX = getPlayerLeft(player) + getPlayerWidth(player) / 2;
				int top = getPlayerTop(player) + getImageHeight("avatar" + GameSettingsStore.seatAvatars[player]);
				int lineHeight = measureTextLineHeight(textSize);
				int h = lineHeight * lines.length;
				int w = 0;
				for (String line : lines) {
					w = Math.max(w, measureText(line, textSize));
				}
				int left = Math.min(Math.max(padding, centerX - w / 2), TableFragment.screenWidth - w - padding);
				int y = Math.min(top, TableFragment.screenHeight - h);
				ctx.drawNinePatch(bidWindow, left, y, w, h);
				ctx.setColor(0);
				for (String line : lines) {
					int lineWidth = measureText(line, textSize);
					TableFragment.drawText(ctx, line, Math.min(Math.max(padding, centerX - lineWidth / 2), TableFragment.screenWidth - lineWidth - padding), y, 20, textSize);
					y += lineHeight;
				}
			}
		}
	}

	/**
	 * Binds the game, loads the window drawables and derives padding and window heights, then
	 * builds the first layout and animation state. The order matters: the heights and notesHeight
	 * must exist before findSplitIndex and animateFrame use the position helpers, and
	 * tableBackground must be loaded before layoutScoreTable.
	 */
	@Override
	public void onLayout() {
		game = activity.gameListener;
		smallWindow = (NinePatchDrawable) getDrawableById(R.drawable.bid_window_half);
		bidWindow = (NinePatchDrawable) getDrawableById(R.drawable.bid_window);
		tableBackground = (NinePatchDrawable) getDrawableById(R.drawable.ingame_table);
		notesBackground = (NinePatchDrawable) getDrawableById(R.drawable.place_notes);
		padding = TableFragment.scaleToScreen(2, 320);
		Rect rect = new Rect();
		smallWindow.getPadding(rect);
		Rect bounds = new Rect();
		activity.cacheManager.paint.setTextSize(TableFragment.fontSize);
		activity.cacheManager.paint.getTextBounds("X", 0, 1, bounds);
		smallWindowHeight = Math.max(smallWindow.getMinimumHeight(), bounds.height() + padding * 2 + rect.top + rect.bottom);
		bidWindow.getPadding(rect);
		bidWindowHeight = Math.max(bidWindow.getMinimumHeight(), bounds.height() + padding * 2 + rect.top + rect.bottom);
		notesBackground.getPadding(rect);
		fontSize2 = (int) getResources().getDimension(R.dimen.font);
		notesHeight = Math.max(notesBackground.getMinimumHeight(), rect.bottom + rect.top + measureTextLineHeight(fontSize2));
		splitIndex = findSplitIndex();
		trickIndex = -1;
		selectedCard = -1;
		try {
			// The same lock handleTouch takes while moving cards between the hand and the pass
			// slots.
			synchronized (game) {
				animateFrame(0);
			}
		} catch (Exception e) {
			// animations are rebuilt on the next frame
		}
		showAd();
		layoutScoreTable();
		drawPopupAnimations();
		speaking = false;
	}

	/**
	 * Top of the local hand area: the top of its upper row when playing, or the screen bottom when
	 * spectating.
	 */
	public int getPanelTop() {
		if (game.isSpectator()) {
			return TableFragment.screenHeight;
		}
		return getBottomCardY(0);
	}

	/**
	 * Same conditions as drawPopupAnimations; returns null in any other case.
	 */
	public Fragment createPopupFragment(int id) {
		if (game.state == 6 && game.currentPlayer == 0 && !game.isSpectator()) {
			return new BidPanelFragment();
		}
		if (game.state == 18 && game.currentPlayer == 0 && !game.isSpectator()) {
			return new SurrenderDialogFragment();
		}
		return null;
	}

	/**
	 * Paints back to front: the background and buttons, the score table, trump, players, status,
	 * the OK button, cards, chat, then the state overlays, with the trick viewer on top.
	 * splitIndex and layoutScoreTable are refreshed first, because the positions below depend on
	 * them.
	 */
	@Override
	public void onDraw(DrawContext ctx) {
		splitIndex = findSplitIndex();
		layoutScoreTable();
		drawBackground(ctx);
		drawRoundButton(ctx, "key_pause", getPauseX(), getPauseY());
		if (GameConstants.notAmazonDevice) {
			drawRoundButton(ctx, "key_share", getShareX(), getShareY());
		}
		if (game.trickHistory != null) {
			drawRoundButton(ctx, "key_eye", getEyeX(), getEyeY());
		}
		if (canUndo()) {
			drawRoundButton(ctx, "key_undo", getUndoX(), getUndoY());
		}
		if (game.started) {
			drawRoundButton(ctx, "key_chat", getChatX(), getChatY());
			if (game.isVoiceEnabled()) {
				drawRoundButton(ctx, "key_voice", getVoiceX(), getVoiceY());
			}
		}
		if (game.state != 7 && game.state != 14 && game.state != 11) {
			drawScoreTable(ctx);
		}
		if (game.state != 6 && game.state != 10) {
			drawTrumpSuit(ctx);
		}
		drawPlayers(ctx);
		drawStatusBar(ctx);
		if (game.state == 4 && game.currentPlayer == 0 && !game.isSpectator()) {
			int[] kitty = game.pendingCards;
			if (kitty[kitty.length - 1] >= 0) {
				drawRoundButton(ctx, "key_OK", getRoundButtonLeft(), getRoundButtonTop());
			}
		}
		drawCardPile(ctx);
		drawChatBubbles(ctx);
		if (game.state == 10 && game.currentPlayer == 0 && !game.isSpectator()) {
			drawTrumpChoice(ctx);
		}
		if (game.state == 12 && game.roundCount <= 0) {
			drawPlaces(ctx);
		}
		if (game.state == 7 || game.state == 14 || game.state == 11) {
			drawHandScore(ctx);
		}
		if (game.state == 13) {
			drawTakesRest(ctx);
		}
		if (game.state == 19) {
			drawSurrendered(ctx);
		}
		if (game.state == 15) {
			drawRoundSummary(ctx);
		}
		drawTrickInfo(ctx);
	}

	/**
	 * Centres the popup between the side boxes, just above the hand. With four players in
	 * landscape, it moves beside the top box if it would reach that box and the box is 4 or more
	 * pixels off centre. Without a game or activity, it is centred on the screen.
	 */
	public int[] getPopupPosition(int width, int height) {
		if (game != null && activity != null) {
			int left = getPlayerLeft(1) + getPlayerWidth(1);
			int x = (getPlayerLeft(game.playerCount - 1) + left - width) / 2;
			int y = getPanelTop() - padding - height;
			if (game.playerCount == 4 && y < getPlayerTop(2) + getRowHeight(2) + smallWindowHeight && !isPortrait()
					&& Math.abs(getPlayerLeft(2) + getPlayerWidth(2) / 2 - TableFragment.screenWidth / 2) >= 4) {
				// Move beside the top player
				if (getPlayerLeft(2) + getPlayerWidth(2) / 2 > TableFragment.screenWidth / 2) {
					x = Math.min(x, getPlayerLeft(2) - width - margin);
				} else {
					x = Math.max(x, getPlayerLeft(2) + getPlayerWidth(2) + margin);
				}
			}
			return new int[] { x, y };
		}
		return new int[] { (TableFragment.screenWidth - width) / 2, (TableFragment.screenHeight - height) / 2 };
	}

	/**
	 * True from the request until onPopupRemoved, or while a POPUP fragment exists.
	 */
	public boolean isPopupOpen() {
		if (popupOpen) {
			return true;
		}
		return getFragmentManager().findFragmentByTag("POPUP") != null;
	}

	/**
	 * Recomputes the size-dependent values after a change and makes the next animateFrame rebuild
	 * the card list.
	 */
	@Override
	public void markDirty() {
		dirty = true;
		splitIndex = findSplitIndex();
		padding = TableFragment.scaleToScreen(2, 320);
		layoutScoreTable();
		resetAnimations = true;
		showAd();
	}

	/**
	 * One tick: input first, then the voice and screen-dim timeouts and a redraw each second of
	 * server silence. Unless the trick viewer holds the game, it then runs the chat and emote
	 * timers, the round delay, animations and game.advance. A state change forces a redraw.
	 */
	@Override
	public void onFrame(int elapsed) {
		int previousState = game.state;
		handleTouch();
		if (speaking) {
			long end = speakEndTime;
			// Speech stops one second after release, or at once when voice is disabled.
			if (end > 0L && end < System.currentTimeMillis() || !game.isVoiceEnabled()) {
				dirty = true;
				speaking = false;
			}
		}
		if (!speaking) {
			activity.soundPlayer.stopRecording();
		}
		if (!game.started && !screenMayDim && !touchPressed && !buttonHighlightEnabled && lastTouchTime + 60000L < System.currentTimeMillis()) {
			screenMayDim = true;
			activity.showScreen(Screen.REMOVE_FLAG_KEEP_SCREEN_ON);
		}
		if (game.started) {
			// Redraw each second while the server is silent
			long now = activity.gameLoop.currentTime;
			long last = activity.gameController.lastMessageTime;
			// Fires once per second boundary. With elapsed 16, silence of 3005 ms redraws, and
			// 3021 ms on the next frame does not.
			if (now - last > 10L && (now - last) % 1000L < elapsed) {
				dirty = true;
			}
		}
		resetFrameState();
		if (trickIndex >= 0) {
			if (resetAnimations) {
				animateFrame(0);
			}
			if (!game.isPausedByUser()) {
				return;
			}
		}
		for (int player = 0; player < game.playerCount; player++) {
			if (game.chatMessages != null) {
				for (int i = 0; i < game.chatTimers[player].length; i++) {
					int[] timers = game.chatTimers[player];
					int time = timers[i];
					// Timers count down, and a redraw is requested when one expires so the bubble
					// or emote disappears.
					if (time > 0 && (timers[i] = time - elapsed) <= 0) {
						dirty = true;
					}
				}
			}
			int[] emotes = game.emoteTimers;
			if (emotes != null) {
				int time = emotes[player];
				if (time > 0 && (emotes[player] = time - elapsed) <= 0) {
					dirty = true;
				}
			}
		}
		// While roundCount runs down, elapsed becomes 0, so cards and the game stand still during
		// the delay.
		int delay = game.roundCount;
		if (delay > 0) {
			int remaining = delay - elapsed;
			game.roundCount = remaining;
			if (remaining <= 0 && game.state == 12) {
				dirty = true;
			}
			if (remaining <= 0 && game.state == 3) {
				activity.soundPlayer.playSound(R.raw.slide);
			}
			elapsed = 0;
		}
		if (elapsed > 0 && hasAnimations()) {
			dirty = true;
		}
		// In state 4, animationDone is set on the frame the cards stop moving.
		boolean wasAnimating = game.state == 4 ? hasAnimations() : false;
		animateFrame(elapsed);
		if (game.advance(elapsed)) {
			dirty = true;
		}
		if (game.state == 4 && wasAnimating && !hasAnimations()) {
			game.animationDone = true;
		}
		drawPopupAnimations();
		int state = game.state;
		if (state != previousState) {
			dirty = true;
		}
		// Entering state 7 recentres the hand score panel.
		if (state != previousState && state == 7) {
			draggingScore = false;
			scoreDragX = 0;
			scoreDragY = 0;
		}
	}

	/**
	 * Any card away from its target counts as moving. A list that is not built yet also counts as
	 * moving.
	 */
	public boolean hasAnimations() {
		if (animations == null) {
			return true;
		}
		for (int[] anim : animations) {
			if (anim[1] != anim[3]) {
				return true;
			}
			if (anim[2] != anim[4]) {
				return true;
			}
		}
		return false;
	}

	public void onPopupRemoved() {
		popupOpen = false;
	}

	/**
	 * Changes the system UI flags only when the navigation bar setting is off and tapToPlay is on.
	 */
	public void applySystemUi(MainActivity activity) {
		if (!GameSettingsStore.showNavigationBar && GameSettingsStore.tapToPlay && activity != null) {
			activity.gameView.setSystemUiVisibility(4098);
		}
	}

	/**
	 * Drops the keep-screen-on request if it is still held before the game starts.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		if (game != null && !game.started && !screenMayDim) {
			if (activity != null) {
				activity.showScreen(Screen.REMOVE_FLAG_KEEP_SCREEN_ON);
			}
		}
	}

	/**
	 * Stops voice capture and clears the system UI flags set by applySystemUi.
	 */
	@Override
	public void onPause() {
		super.onPause();
		activity.soundPlayer.stopRecording();
		speaking = false;
		activity.gameView.setSystemUiVisibility(0);
	}

	@Override
	public void onResume() {
		super.onResume();
		applySystemUi(activity);
		onUserActivityImpl();
	}

	/**
	 * Resumes the game unless the user paused it; onStop pauses it on every stop and hides the ad.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (!game.isPausedByUser()) {
			game.resume();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		game.pause();
		activity.showScreen(Screen.HIDE_AD);
	}
}
