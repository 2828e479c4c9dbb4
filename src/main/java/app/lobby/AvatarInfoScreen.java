/*
 * Lobby menu screen that draws the signed-in player's avatar, nick, rating and a row of rating
 * stars or crowns above a grid of eight menu items, and turns taps into screen changes. onLayout
 * must run first: it fills the item tables and creates the backgrounds, nameBounds and
 * ratingFormat that drawing and hit tests read. Each draw recomputes the layout from the current
 * orientation, so getAvatarX, getAvatarY, getInfoX and getInfoHeight feed both drawing and the tap
 * tests in onFrame. drawAvatarInfo records the name panel rectangle in nameBounds for onFrame to
 * check, and resetAnchor stamps lastTapTime, which onFrame compares when the first item is
 * pressed.
 */
package app.lobby;

import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import app.game.MainMenu;
import app.game.Screen;
import app.game.TableFragment;
import app.soldanor.PlayerState;

import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.DrawContext;

import java.text.NumberFormat;

public class AvatarInfoScreen extends MainMenu {

    /**
     * Nine-patch panels behind the name and rating: the vertical one is used in portrait and the
     * horizontal one in landscape, and their padding shrinks the text area.
     */
    private NinePatchDrawable verticalBackground;
    private NinePatchDrawable horizontalBackground;
    /**
     * Screen rectangle of the last drawn name panel, refreshed by every drawAvatarInfo call;
     * onFrame treats taps inside it, edges included, as a request to edit the name.
     */
    private Rect nameBounds;

    /**
     * Millisecond time of the last tap recorded by resetAnchor while highlighting is off.
     */
    private long lastTapTime;
    private NumberFormat ratingFormat;

    /**
     * In portrait the width left after the text panel and the avatar frame is split into three
     * equal margins, never less than one spacing unit; for example a width of 720, text 300 and
     * frame 120 gives x = 100. Landscape pins the avatar to the left edge.
     */
    private int getAvatarX() {
        return isPortrait()? Math.max(getSpacing(), (TableFragment.screenWidth - getTextWidth() -
            getImageWidth("ramka_avatar")) / 3) : getSpacing();
    }

    /**
     * Portrait places the frame so its top sits (info height + frame height) / 2 above getInfoX;
     * landscape pins it to one spacing unit from the top.
     */
    private int getAvatarY() {
        return isPortrait()? getInfoX() - (getInfoHeight() + getImageHeight("ramka_avatar")) / 2: getSpacing();
    }

    /**
     * Draws the avatar picture centered in its frame, then the name panel and the stars. In
     * portrait the panel is centered to the right of the frame; in landscape it stretches across
     * the remaining width.
     */
    public void drawAvatarInfo(DrawContext gc) {
        int avatarHeight = getInfoHeight();

        int x = getAvatarX();
        int y = getAvatarY();
        int width = getImageWidth("ramka_avatar");
        int height = getImageHeight("ramka_avatar");

        // anchor values: 3 = centered, 20 = left/top, 36 = left/bottom
        drawImage(gc, activity.gameController.getRegistryName(
                activity.gameController.getMyPlayerId()), x + width / 2, y + height / 2,
                3);
        drawImage(gc, "ramka_avatar", x, y, 20);

        int fontSize = TableFragment.fontSize;
        int contentWidth;

        double score = activity.gameController.getPlayerScore(activity.gameController.getMyPlayerId());
        // A negative score yields an empty rating, which still takes up a line in portrait.
        String rating = score >= 0? String.format(getString(R.string.Rating), ratingFormat.format(score)): "";
        Rect padding = new Rect();
        if (isPortrait())
            verticalBackground.getPadding(padding);
        else
            horizontalBackground.getPadding(padding);
        // Width left beside the avatar frame after two spacing units and the panel's horizontal
        // padding.
        contentWidth = TableFragment.screenWidth - width - getSpacing() * 2 - padding.left - padding.right;

        int nickWidth = contentWidth;
        int ratingWidth = 0;
        int starWidth, verticalStarWidth;
        // Landscape puts nick, stars and rating on one row, so the nick gets whatever remains
        // after reserving five of the wider star images, four spacings and the rating text.
        if (!isPortrait()) {
            starWidth = getImageWidth("avatar_star");
            verticalStarWidth = getImageWidth("avatar_crown");
            int maxStarWidth = Math.max(starWidth, verticalStarWidth);
            ratingWidth = getSpacing() * 4 +
                    maxStarWidth * 5;
            // With no rating, the width of a sample 99.99 rating is reserved anyway, so the nick
            // length does not change when a rating appears.
            String ratingTarget = rating.length() == 0? String.format(getString(R.string.Rating), ratingFormat.format(99.99)): rating;
            nickWidth -= getSpacing() * 2 + ratingWidth + measureText(ratingTarget, fontSize);
        }

        String nick = activity.gameController.getRegistryNick(activity.gameController.getMyPlayerId());
        nick = ellipsize(nick, nickWidth, fontSize);

        int lineHeight = measureTextLineHeight(fontSize);

        int starsX, starsY;

        if (isPortrait()) {
            String[] lines = new String[] {nick, rating};
            int starsHeight = getImageHeight("avatar_star");
            int maxStarWidth = getImageWidth("avatar_star") * 5;
            for (String line: lines)
                maxStarWidth = Math.max(maxStarWidth, measureText(line, fontSize));
            ratingWidth = maxStarWidth;
            // Left edge that centers the panel between the frame's right side and the screen edge.
            x = (TableFragment.screenWidth - maxStarWidth + x + width) / 2;
            y += padding.top;
            height = avatarHeight - padding.bottom - padding.top;
            // Free height after two text lines and the star row, split into four equal gaps: above
            // the nick, between the lines, above the stars and below them.
            int gap = (height - lineHeight * 2 - starsHeight) / 4;
            int lineY = y + gap;
            gc.drawNinePatch(verticalBackground, x, y, maxStarWidth, height);
            // The area just drawn becomes the tap area that opens name editing in onFrame.
            setNameBounds(x, y, maxStarWidth, height);
            gc.setColor(0);
            for (String line : lines) {
                TableFragment.drawText(gc, line, x + maxStarWidth / 2, lineY, 17, fontSize);
                lineY += gap + lineHeight;
            }

            starsX = x;
            // Bottom of the star row, one gap above the panel bottom, matching the bottom anchor
            // used for the stars.
            starsY = y + height - gap;
        }
        else {
            int center = (avatarHeight - padding.bottom - padding.top) / 2;
            // Horizontal slack split into four gaps: before the nick, on each side of the star
            // block, and after the rating.
            int gap = (contentWidth - measureText(nick, fontSize) - measureText(rating, fontSize) - ratingWidth) / 4;
            y = padding.top;
            height = avatarHeight - padding.bottom - padding.top;
            x = width + getSpacing() * 2 + padding.left;
            width = contentWidth;
            gc.drawNinePatch(horizontalBackground, x, y, width, height);
            setNameBounds(x, y, width, height);
            gc.setColor(0);
            TableFragment.drawText(gc, nick, x + gap, y + center, 6, fontSize);
            TableFragment.drawText(gc, rating, x + contentWidth - gap, y + center, 10, fontSize);

            // Stars start two gaps after the nick text plus one spacing unit; starsY centers the
            // star height vertically in the panel.
            starsX = x + measureText(nick, fontSize) + gap * 2;

            starsX += getSpacing();
            starsY = y + (height + getImageHeight("avatar_star")) / 2;
        }

        // Up to 50 the score shows as one star per started ten, and above 50 as one crown per
        // started ten beyond 50; a zero or negative score draws nothing.
        if (score > 0) {
            // Scores just above 50 are shown as five full stars rather than a sliver of a crown.
            if (score > 50 && score < 55)
                score = 50;
            String starType;
            int limit;
            if (score > 50) {
                starType = "avatar_crown";
                limit = 50;
            }
            else {
                starType = "avatar_star";
                limit = 0;
            }
            // Rounds up to whole tens: a score of 37.5 gives (37 + 9) / 10 = 4 stars, and 62 gives
            // (62 - 50 + 9) / 10 = 2 crowns.
            int stars = (((int)score) - limit + 9) / 10;
            starWidth = getImageWidth(starType);
            int spacing = 2;
            // the last star is drawn only partially, clipped to the fractional part
            int remainderWidth = starWidth;
            if (((int)score) % 10 != 0)
                remainderWidth = (int)(starWidth * (score % 10) / 10.0);
            starWidth += spacing;
            for (int i = 0; i < stars; ++i) {
                // Centers the row within ratingWidth, counting the full stars with their spacing
                // plus the partial width of the last one.
                int origin = (ratingWidth - (stars - 1) * starWidth - remainderWidth) / 2;
                int starOffsetX = origin + starsX + i * starWidth;
                if (i == stars - 1 && score % 10 != 0) {
                    // The clip spans the whole screen height, so only the horizontal cut applies.
                    gc.clipRect(starOffsetX, 0, remainderWidth, TableFragment.screenHeight);
                }
                drawImage(gc, starType, starOffsetX, starsY, 36);
                gc.restoreCanvas();
            }
        }
    }

    /**
     * Vertical origin passed to computeItemY and used by getAvatarY. In portrait it adds to the
     * info height a quarter of the height left after two small item rows and one and a quarter big
     * item rows.
     */
    public int getInfoX() {
        if (isPortrait()) {
            int avatarHeight = getInfoHeight();
            return avatarHeight + (TableFragment.screenHeight - avatarHeight - getItemHeight(0) * 2 -
                    getItemHeight(bigItemCount) - getItemHeight(bigItemCount) / 4) / 4;
        }
        else
            return getInfoHeight();
    }

    /**
     * Portrait takes the larger of the avatar frame height and two text lines plus the star row
     * plus vertical padding. Landscape takes one row, either a text line or a star, whichever is
     * taller, plus vertical padding.
     */
    public int getInfoHeight() {
        if (isPortrait()) {
            Rect frame = new Rect();
            verticalBackground.getPadding(frame);
            return Math.max(measureTextLineHeight(TableFragment.fontSize) * 2 +
                    getImageHeight("avatar_star") + frame.top + frame.bottom,
                    getImageHeight("ramka_avatar"));
        }
        else {
            Rect frame = new Rect();
            horizontalBackground.getPadding(frame);
            return Math.max(measureTextLineHeight(TableFragment.fontSize),
                    getImageHeight("avatar_star")) + frame.top + frame.bottom;
        }
    }

    /**
     * Measures the portrait panel without drawing it: the widest of five star images, the rating,
     * and the nick ellipsized to the same width drawAvatarInfo allows, plus horizontal padding.
     * getAvatarX uses the result to center the block.
     */
    public int getTextWidth() {
        double score = activity.gameController.getPlayerScore(
                activity.gameController.getMyPlayerId());
        String rating = score >= 0? String.format(getString(R.string.Rating), ratingFormat.format(score)): "";
        String[] lines = new String[] {
                null,
                rating
        };
        Rect padding = new Rect();
        verticalBackground.getPadding(padding);
        int fontSize = TableFragment.fontSize;
        lines[0] = ellipsize(activity.gameController.getRegistryNick(
                activity.gameController.getMyPlayerId()),
                TableFragment.screenWidth - getImageWidth("ramka_avatar") -
                        getSpacing() * 2 - padding.left - padding.right, fontSize);
        int maxStarWidth = getImageWidth("avatar_star") * 5;
        for (String line: lines)
            maxStarWidth = Math.max(maxStarWidth, measureText(line, fontSize));
        return maxStarWidth + padding.left + padding.right;
    }

    public void setNameBounds(int x, int y, int width, int height) {
        nameBounds.left = x;
        nameBounds.right = x + width;
        nameBounds.top = y;
        nameBounds.bottom = y + height;
    }

    public int getSpacing() {
        return TableFragment.scaleToScreen(2, 320);
    }

    @Override
    public void onLayout() {
        // Base initialisation runs before the menu tables below are set.
        super.init(true);
        // The indexes line up with itemIconNames; index 0 is the rated game entry that onFrame
        // treats specially.
        itemActions = new Screen[]{Screen.START_RATED_GAME, Screen.FRIENDLY_GAMES,
                Screen.LEADERBOARD, Screen.ACHIEVEMENTS,
                Screen.CHAT, Screen.FRIENDS,
                Screen.BLACK_LIST, Screen.SIGN_OUT};
        activity.initialized = true;
        // When returning from a game, this restores the lobby listener, drops the room and game
        // state, and clears two registry flags.
        if (activity.gameController.leavingGame) {
            activity.gameListener = activity.gameListenerAlias;
            activity.gameController.currentRoom = null;
            activity.gameController.gameStarted = false;
            activity.gameController.playerRegistry.clearFlags(8);
            activity.gameController.playerRegistry.clearFlags(16);
            activity.showScreen(Screen.REMOVE_FLAG_KEEP_SCREEN_ON);
        }
        activity.gameController.joinPending = true;

        // Labels exist only for the four big items, matching bigItemCount.
        labelIds = new int[]{
                R.string.RatingGame,
                R.string.FriendlyGame,
                R.string.Leaderboard,
                R.string.Achievements
        };
        itemCount = 8;
        bigItemCount = 4;
        itemIconNames = new String[]{"icons_menu_new_game", "icons_menu_continue",
                "icons_menu_online_game", "icons_menu_achievement", "key_chat", "key_smile", "key_block2", "key_back"};

        verticalBackground = (NinePatchDrawable)getDrawableById(R.drawable.back_avatar_info_vert);
        horizontalBackground = (NinePatchDrawable)getDrawableById(R.drawable.back_avatar_info_hor);

        activity.showScreen(Screen.REMOVE_DIALOGS);
        // Created here, so drawAvatarInfo and onFrame depend on onLayout having run.
        nameBounds = new Rect();
        // Default-locale format with at most two decimals, so 37.456 becomes 37.46 in an English
        // locale.
        ratingFormat = NumberFormat.getNumberInstance();
        ratingFormat.setMaximumFractionDigits(2);
    }

    @Override
    public void onDraw(DrawContext gc) {
        // The background is drawn first, then the avatar block, then each visible item on top.
        drawBackground(gc);
        drawAvatarInfo(gc);
        for (int i = 0; i < itemCount; ++i) {
            if (!isItemVisible(i))
                continue;
            int x = getItemX(i);
            int y = getItemY(i);
            drawItem(gc, i, x, y);
        }
    }

    @Override
    public void resetAnchor(int x, int y) {
        // Records the tap time when highlighting is off; onFrame uses it to tell a quick
        // press of the first item from a later one.
        if (!buttonHighlightEnabled)
            lastTapTime = System.currentTimeMillis();
        super.resetAnchor(x, y);
    }

    @Override
    public boolean onBackPressed() {
        activity.showScreen(Screen.MENU);
        return true;
    }

    @Override
    public void onFrame(int elapsed) {
        // Acts only on a fresh tap while input is not locked. An avatar tap wins over a name tap,
        // which wins over the menu items.
        if (!anchorPending || inputLocked)
            return;
        else if (anchorX >= getAvatarX() && anchorX < getAvatarX() +
                        getImageWidth("avatar0") &&
                anchorY >= getAvatarY() && anchorY < getAvatarY() +
                        getImageHeight("avatar0")) {
            activity.soundPlayer.playSound(R.raw.click);
            activity.showScreenWithValue(Screen.CHOOSE_AVATARS, 0);
            return;
        }
        else if (anchorX >= nameBounds.left && anchorX <= nameBounds.right &&
                anchorY >= nameBounds.top && anchorY <= nameBounds.bottom) {
            activity.soundPlayer.playSound(R.raw.click);
            activity.showScreen(Screen.EDIT_NAME_AND_PASSWORD);
            return;
        }

        // Finds the first visible pressed item; reaching itemCount means the tap hit nothing.
        int selectedItem = 0;
        for (; selectedItem < itemCount; ++selectedItem) {
            if (!isItemVisible(selectedItem))
                continue;
            if (isItemPressed(selectedItem))
                break;
        }

        if (selectedItem < itemCount) {
            activity.soundPlayer.playSound(R.raw.click);
            // A press on the first item more than a second after the recorded tap clears the
            // pending login alias.
            if (selectedItem == 0 && System.currentTimeMillis() > lastTapTime + 1000)
                activity.gameController.pendingLogin.alias = "";

            // A player whose score is exactly zero and who has started fewer than three games sees
            // the rating explanation instead of the first item's screen.
            if (selectedItem == 0 && activity.gameController.getPlayerScore(activity.gameController.getMyPlayerId()) == 0
                    && PlayerState.totalGamesStarted(activity) < 3)
                activity.showScreen(Screen.DIALOG_RATING_EXPLANATION);
            else
                activity.showScreen(itemActions[selectedItem]);
        }
    }

    @Override
    public boolean showsMoreGames() {
        return false;
    }

    @Override
    public int getItemX(int index) {
        // Landscape shifts the items to the right of the avatar frame; portrait passes no offset.
        return computeItemX(index, isPortrait()? 0: getAvatarX() + getImageWidth("ramka_avatar"));
    }

    @Override
    public int getItemY(int index) {
        return computeItemY(index, getInfoX());
    }

    @Override
    public int getBottomBarHeight() {
        return 0;
    }

    @Override
    protected boolean isItemVisible(int index) {
        // Hides the chat item only when all three controller conditions hold together.
        if (itemActions[index] == Screen.CHAT &&
            activity.gameController.seatMode != 0 &&
                activity.gameController.gameType == 2 &&
                    activity.gameController.isLoggedInUser())
            return false;
        return true;
    }

}
