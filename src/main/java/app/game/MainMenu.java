/*
 * Draws and drives a main menu made of three item groups that share one index: indices 0 to 3 are
 * large icons with labelled buttons, 4 to 7 are round buttons, and 8 onward form a strip of other
 * games that scrolls when it cannot show every entry. init loads the strip backgrounds and calls
 * computeLayout, which derives button padding, text offset and text size. The getItemX and
 * getItemY family then places each item from the screen size, the orientation and which items are
 * visible. onDraw paints every visible item through drawItem, while onFrame moves the strip's
 * scrollOffset and turns a pending touch into a screen change. The position helpers share
 * scrollOffset, so computeWrappedX both reads and normalizes it on every call.
 */
package app.game;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import app.soldanor.GameConstants;

import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.DrawContext;
import com.cyvanor.soldanor.utils.NinePatchUtils;

public class MainMenu extends TableFragment {
  /*
   *  For drawing
   */
  protected NinePatchDrawable buttonBackground;

  /**
   * horzBackground backs the strip along the bottom in portrait and vertBackground backs it along
   * the right edge in landscape; init loads both of them.
   */
  private NinePatchDrawable panelBackground,
                                  horzBackground, vertBackground;

  /**
   * buttonPadding is the sum of the button's left and right padding, taken off the width available
   * for labels; textOffset is the distance from an item's top to where its button and label are
   * drawn.
   */
  private int  buttonPadding, textOffset;

  /**
   * verticalInset is half the difference between the horizontal strip's top and bottom padding,
   * added to strip positions; textSize is the largest size at which one label line fits inside the
   * button.
   */
  protected int  verticalInset, textSize;

  /**
   * labelIds gives the label of each large item; itemCount covers the eight fixed items plus one
   * strip entry per game package, and bigItemCount is where large items end and round buttons
   * begin.
   */
  protected int  labelIds[] = { R.string.Continue, R.string.NewGame,
      R.string.Online, R.string.Statistics},
          itemCount = GameConstants.gamePackages.length + 8, bigItemCount = 4;

  /**
   * Screen opened by each of the eight fixed items, in index order; isItemVisible also reads it to
   * hide Continue when no round is in progress and Buy when purchases are off.
   */
  protected Screen[]  itemActions = { Screen.GAME, Screen.DIALOG_ASK_NEW_GAME,
    Screen.ONLINE, Screen.STATS,
    Screen.HELP, Screen.SETTINGS,
    Screen.DIALOG_SUPPORT, Screen.BUY};

  /**
   * Image names indexed by item index; entries from 8 onward are strip icons, so a game's strip
   * index is its item index minus 8.
   */
  protected String  itemIconNames[] = { "icons_menu_continue", "icons_menu_new_game", "icons_menu_online_game", "icons_menu_statistics",
      "key_help", "key_options", "key_support", "key_dollar",
      "menu_spades", "menu_hearts", "menu_euchre", "menu_canasta", "menu_solitaire",
      "menu_spider", "menu_freecell"};

  /**
   * Scroll distance in pixels along the strip axis; computeWrappedX wraps it into the range from
   * zero up to the strip's total length.
   */
  private double  scrollOffset;

  /**
   * dragging stays true from init until a touch lands in the strip, and while it is true onFrame
   * keeps auto-scrolling; gameInProgress is taken once in init.
   */
  private boolean dragging, gameInProgress;

  /**
   * While true, onFrame ignores pending touches, so no item can be activated.
   */
  public boolean inputLocked;

  /**
   * False in this class, so getMoreGamesHeight returns 0 and the gap divisors in computeItemY each
   * drop by one.
   */
  public boolean   showsMoreGames() {
    return false;
  }

  /**
   * Height reserved for the panel: one small-font line plus the panel's vertical padding, but
   * never less than the panel's minimum height.
   */
  private int getMoreGamesHeight() {
    if (!showsMoreGames()) {
      return 0;
    }

    Rect panelPadding = new Rect();
    panelBackground.getPadding(panelPadding);

    return (Math.max(measureTextLineHeight(smallFontSize) + panelPadding.top + panelPadding.bottom, panelBackground.getMinimumHeight()));
  }

  /**
   * Must run after init has loaded horzBackground, because it reads that drawable's padding.
   */
  private void computeLayout() {
    Bitmap  buttonBitmap = activity.cacheManager.getBitmap("menu_button");
    int   buttonWidth = buttonBitmap.getWidth(), buttonHeight = buttonBitmap.getHeight();
    Resources mainRes = activity.getResources();
    // The stretch regions are the middle column and row of the bitmap, and the content padding is
    // five twelfths of the width on each side and three twentieths of the height at top and
    // bottom.
    buttonBackground = NinePatchUtils.create(mainRes, buttonBitmap,
        buttonWidth/2, buttonWidth - buttonWidth/2 - 1, buttonHeight/2, buttonHeight - buttonHeight/2 - 1,
        buttonWidth*5/12, buttonWidth*5/12, buttonHeight*3/20, buttonHeight*3/20);
    // When the nine-patch built with the app's Resources reports a minimum height above the
    // bitmap's own height, it is rebuilt with null Resources instead.
    if (buttonBackground.getMinimumHeight() > buttonHeight) {
      buttonBackground = NinePatchUtils.create(null, buttonBitmap,
          buttonWidth/2, buttonWidth - buttonWidth/2 - 1, buttonHeight/2, buttonHeight - buttonHeight/2 - 1,
          buttonWidth*5/12, buttonWidth*5/12, buttonHeight*3/20, buttonHeight*3/20);
    }

    Rect  horzBackgroundPadding = new Rect();
    horzBackground.getPadding(horzBackgroundPadding);
    verticalInset = (horzBackgroundPadding.top - horzBackgroundPadding.bottom) / 2;

    Rect  buttonPadding = new Rect();
    buttonBackground.getPadding(buttonPadding);
    this.buttonPadding = buttonPadding.left + buttonPadding.right;
    // The label sits at nine tenths of the icon height minus half the button height, capped at
    // three quarters of the icon height; a 200-pixel icon and an 80-pixel button give min(180 -
    // 40, 150) = 140.
    textOffset = Math.min(getImageHeight(itemIconNames[0])*9/10 - buttonBackground.getMinimumHeight()/2, getImageHeight(itemIconNames[0])*3/4);

    int   buttonInnerHeight = buttonBackground.getMinimumHeight() - buttonPadding.bottom - buttonPadding.top;
    textSize = fontSize;

    // Shrinks the body font one step at a time until a line fits between the button's top and
    // bottom padding; it can reach 0 if nothing fits.
    while (textSize > 0 && (measureTextLineHeight(textSize) > buttonInnerHeight)) {
      --textSize;
    }
  }

  @Override
  public void onLayout() {
    // Every layout pass reruns the full initialization, including the activity resets done when
    // afterNewGame is false.
    init(false);
  }

  @Override
  public void onDraw(DrawContext dc) {
    drawBackground(dc);

    // The strip and its caption are drawn only when the session enables other games;
    // getBottomBarHeight is 0 otherwise.
    if (activity.sessionManager.isOtherGamesEnabled()) {
      if (isPortrait()) {
        dc.drawNinePatchAt(horzBackground,
            0, screenHeight - getBottomBarHeight(), screenWidth, getBottomBarHeight());
      } else {
        // In landscape the strip is a column on the right whose width equals getBottomBarHeight.
        dc.drawNinePatchAt(vertBackground,
            screenWidth - getBottomBarHeight(), 0, getBottomBarHeight(), screenHeight);
      }

      drawMoreGames(dc);
    }

    // Items are painted after the strip background, so strip icons appear on top of it.
    for (int i = 0; i < itemCount; ++i) {
      if (isItemVisible(i)) {
        drawItem(dc, i, getItemX(i), getItemY(i));
      }
    }
  }

  @Override
  public boolean onBackPressed() {
    return false;
  }

  @Override
  public void markDirty() {
    super.markDirty();

    // The cache is evicted before computeLayout, so the layout fetches the button bitmap after the
    // eviction.
    if (activity.gameLoop.resizePending) {
      activity.cacheManager.evictCache(true, false, true);
    }

    computeLayout();
  }

  @Override
  public void onFrame(int millisSinceLastEvent) {

    //  When idle, slowly auto-scroll the other games strip
    boolean sessionValid = activity.sessionManager.isOtherGamesEnabled();

    if (sessionValid) {
      // A touch inside the strip scrolls it by hand and stops auto-scroll until init sets dragging
      // again.
      if (handleDragScroll()) {
        dragging = false;
      } else if (dragging) {

        // Auto-scroll moves one screen width every 30 seconds: at 1080 pixels and a 16 ms frame
        // that is 1080 × 16 / 30000, about 0.58 pixels. Portrait right-to-left layouts scroll the
        // opposite way, and setting dirty asks for a redraw.
        scrollOffset += (double) (screenWidth * millisSinceLastEvent) / (15000.0 * 2.0) * ((isPortrait() && isLtr() == false) ? -1 : 1);
        dirty = true;
      }
    }

    if (anchorPending && !inputLocked) {
      int hitIndex;
      // The first visible pressed item in index order wins, so overlapping hit areas resolve to
      // the lower index.
      for (hitIndex = 0; hitIndex < itemCount; ++hitIndex) {
        if (isItemVisible(hitIndex)) {
          if (isItemPressed(hitIndex)) {
            break;
          }
        }
      }

      if (hitIndex < itemCount) {
        activity.soundPlayer.playSound(R.raw.click);

        // Fixed items map through itemActions; strip items open the other-game screen with their
        // strip index, so item 10 passes 2.
        if (hitIndex < 8) {
          activity.showScreen(itemActions[hitIndex]);
        } else {
          activity.showScreenWithValue(Screen.OTHER_GAME, hitIndex - 8);
        }
      }
    }
  }

  //  Resize text only down to the size needed to fit all the labels
  public int fitTextSize() {
    // The width starts at the shorter screen side and is narrowed to the horizontal distance
    // between the two large items of a row when both are visible.
    int maxTextWidth = Math.min(screenWidth, screenHeight);

    for (int i = 0; i < bigItemCount; i += 2) {
      if (isItemVisible(i) && isItemVisible(i + 1) && i + 1 < bigItemCount) {
        maxTextWidth = Math.min(maxTextWidth, getItemX(i+1) - getItemX(i));
      }
    }

    maxTextWidth -= buttonPadding;
    int fittedSize = textSize;
    boolean sizeOK = true;

    // Lowers the size from computeLayout's textSize until all four labels fit in maxTextWidth,
    // hidden items included, and stops at 0 if none fits.
    while (fittedSize > 0 && sizeOK) {
      int labelIndex;
      for (labelIndex = 0; labelIndex < bigItemCount; ++labelIndex) {
        if (measureText(getString(labelIds[labelIndex]), fittedSize) <= maxTextWidth) {
          continue;
        }
        break;
      }

      if (labelIndex < bigItemCount) {
        --fittedSize;
      } else {
        sizeOK = false;
      }
    }

    return fittedSize;
  }

  public void drawItem(DrawContext dc, int index, int x, int y) {
    // An item shows as pressed only while a touch is pending or highlighted and lies on it.
    boolean hit = (buttonHighlightEnabled || anchorPending) && isItemPressed(index);

    if (index >= 8) { // other games strip

      // The strip icon is centered in the area above the label.
      drawImage(dc, itemIconNames[index],
          x + getItemWidth(index) / 2, y + (getItemHeight(index) - getLabelHeight()) / 2, 3);

      if (hit) {
        dc.setColor(0);
        // SRC_IN with half-transparent white keeps the icon's shape and replaces its colors, so
        // the second draw lightens only the icon's opaque pixels.
        dc.paint.setColorFilter(new PorterDuffColorFilter(0x80ffffff, PorterDuff.Mode.SRC_IN));
        drawImage(dc, itemIconNames[index],
            x + getItemWidth(index) / 2, y + (getItemHeight(index) - getLabelHeight()) / 2, 3);
        dc.paint.setColorFilter(null);
      }

      dc.setColor(hit ? 0xffffff : 0);
      int adjustedWidth;

      // In portrait the label width limit repeats computeWrappedX's slot sizing, one block minus 2
      // pixels; in landscape it is the column width less verticalInset on both sides.
      if (isPortrait()) {
        int maxItemsPerBlock = itemCount - 8;
        int oneItemWidth = getItemWidth(index);
        int availableWidth = screenWidth;
        int maxItemBlocks = Math.min(maxItemsPerBlock, availableWidth / (oneItemWidth + 4));
        adjustedWidth = oneItemWidth + ((availableWidth - (oneItemWidth * maxItemBlocks)) / maxItemBlocks) - 2;
      } else {
        adjustedWidth = getBottomBarHeight() - (verticalInset * 2);
      }

      int maxTextHeight = getLabelHeight() - 1;
      // The label comes from the OtherGames array at the item's strip index.
      String text = activity.getResources().getStringArray(R.array.OtherGames)[index - 8];

      boolean tryBreakLine = true;
      int lineBreakPos = 0;
      int textSize = fitLabelTextSize();

      // Each pass picks the best break at the current size, then drops the size by one while the
      // wider line still exceeds adjustedWidth, stopping at size 1.
      while (tryBreakLine) {

        lineBreakPos = text.length();

        // A break is tried only when two lines plus a 1-pixel gap fit the label height; it goes
        // after the space or hyphen that minimizes the wider line, and the first part is trimmed,
        // so "Ab Cd" splits into "Ab" and "Cd".
        if (measureTextLineHeight(textSize)*2 + 1 < maxTextHeight) {
          int lineAdjustedWidth = measureText(text.substring(0, lineBreakPos), textSize);

          for (int i = 1; i < text.length(); ++i) { // starting by 1 mean that 0 isn't allowed as a split point and thus single-character labels can never be broken
            if (text.charAt(i - 1) == ' ' || text.charAt(i - 1) == '-') {
              int w = Math.max(measureText(text.substring(0, i).trim(), textSize),
                  measureText(text.substring(i), textSize));

              if (w < lineAdjustedWidth) {
                lineBreakPos = i;
                lineAdjustedWidth = w;
              }
            }
          }
        }

        int w = measureText(text.substring(0, lineBreakPos).trim(), textSize);

        if (lineBreakPos < text.length()) {
          w = Math.max(w, measureText(text.substring(lineBreakPos), textSize));
        }

        tryBreakLine = (textSize > 1) && (w > adjustedWidth);

        if (tryBreakLine) {
          --textSize;
        }
      }

      // One line is centered in the label area; two lines are centered there as a block with a
      // 1-pixel gap between them.
      if (lineBreakPos >= text.length()) {
        drawText(dc, text,
            x + getItemWidth(index) / 2, y + getItemHeight(index) - (maxTextHeight + measureTextLineHeight(textSize)) / 2, 17, textSize);
      } else {
        drawText(dc, text.substring(0, lineBreakPos).trim(),
            x + getItemWidth(index) / 2, y + getItemHeight(index) - maxTextHeight +
            (maxTextHeight - measureTextLineHeight(textSize)*2 - 1) / 2, 17, textSize);
        drawText(dc, text.substring(lineBreakPos),
            x + getItemWidth(index) / 2, y + getItemHeight(index) - maxTextHeight +
            (maxTextHeight - measureTextLineHeight(textSize)*2 - 1) / 2 + measureTextLineHeight(textSize) + 1, 17, textSize);
      }
    } else if (index < bigItemCount) {

      // The large icon is centered in its item box.
      drawImage(dc, itemIconNames[index],
          x + getItemWidth(index) / 2, y + getItemHeight(index) / 2, 3);

      if (hit) {
        dc.setColor(0);
        dc.paint.setColorFilter(new PorterDuffColorFilter(0x80ffffff, PorterDuff.Mode.SRC_IN));
        drawImage(dc, itemIconNames[index], x + getItemWidth(index) / 2, y + getItemHeight(index) / 2, 3);
        dc.paint.setColorFilter(null);
      }

      String  text = getString(labelIds[index]);
      // The button is as wide as the icon width less the button's minimum width, or the label
      // width if that is larger.
      int     textSz = fitTextSize(),
      adjustedWidth = Math.max(getItemWidth(index) - buttonBackground.getMinimumWidth(), measureText(text, textSz));

      //  The button
      dc.drawNinePatch(buttonBackground, x + getItemWidth(index)/2 - adjustedWidth/2, y + textOffset,
          adjustedWidth, 0);

      //  Text inside it
      dc.setColor(0);
      drawText(dc, getString(labelIds[index]),
          x + getItemWidth(index)/2, y + textOffset, 3, textSz);

      if (hit) {
        // The same half-white SRC_IN tint as for icons, applied to the button drawable and cleared
        // at once so later unpressed draws are unaffected.
        buttonBackground.setColorFilter(0x80ffffff, PorterDuff.Mode.SRC_IN);
        dc.drawNinePatch(buttonBackground, x + getItemWidth(index)/2 - adjustedWidth/2, y + textOffset, adjustedWidth, 0);
        buttonBackground.clearColorFilter();
      }
    } else {
      // Round buttons, indices 4 to 7, fall through to here.
      drawRoundButton(dc, itemIconNames[index], x, y);
    }
  }

  public void drawMoreGames(DrawContext dc) {
    // margin is 2 pixels scaled from a 480-pixel reference.
    int   margin = scaleToScreen(2, 480),
          moreGamesTextX = 0, moreGamesTextY = 0;

    // The caption starts at the strip's top edge in portrait or its left edge in landscape, pushed
    // inward by the margin or the strip padding, whichever is larger.
    if (isPortrait()) {
      moreGamesTextY = screenHeight - getBottomBarHeight();
      Rect  stripPadding = new Rect();
      horzBackground.getPadding(stripPadding);
      moreGamesTextY += Math.max(margin, stripPadding.top);
      moreGamesTextX = margin;
    } else {
      moreGamesTextX = screenWidth - getBottomBarHeight();
      Rect  panelPadding = new Rect();
      vertBackground.getPadding(panelPadding);
      moreGamesTextX += Math.max(margin, panelPadding.left);
      moreGamesTextY = margin;
    }

    int   textSize = Math.max(6, smallFontSize / 3);
    String  moreGames = getString(R.string.MoreGames);

    boolean tryBreakLine = true;
    int lineBreakPos = 0;

    // Breaks at a space only when a single line runs past the right screen edge, picking the space
    // that minimizes the wider half, then shrinks the size until the caption fits or the size
    // reaches 1.
    while (tryBreakLine) {

      //  Try not breaking into multiple lines
      lineBreakPos = moreGames.length();

      int w = measureText(moreGames.substring(0, lineBreakPos), textSize);

      if (moreGamesTextX + w > screenWidth) {
        for (int i = 0; i < moreGames.length(); ++i) {
          if (moreGames.charAt(i) == ' ') {
            int   m = Math.max(measureText(moreGames.substring(0, i), textSize),
                measureText(moreGames.substring(i + 1), textSize));

            if (m < w) {
              w = m;
              lineBreakPos = i;
            }
          }
        }
      }

      tryBreakLine = (textSize > 1) && (moreGamesTextX + w > screenWidth);
      if (tryBreakLine) {
        --textSize;
      }
    }

    // Right-to-left layouts anchor the caption at the right screen edge; in both branches the
    // second line skips the space at lineBreakPos.
    if (isLtr() == false) {

      dc.setColor(0);

      if (lineBreakPos >= moreGames.length()) {
        drawText(dc, moreGames, screenWidth - margin, moreGamesTextY, 24, textSize);
      } else {
        drawText(dc, moreGames.substring(0, lineBreakPos), screenWidth - margin, moreGamesTextY, 24, textSize);
        drawText(dc, moreGames.substring(lineBreakPos + 1), screenWidth - margin, moreGamesTextY + measureTextLineHeight(textSize), 24, textSize);
      }
    } else {

      dc.setColor(0);

      if (lineBreakPos >= moreGames.length()) {
        drawText(dc, moreGames, moreGamesTextX, moreGamesTextY, 20, textSize);
      } else {
        drawText(dc, moreGames.substring(0, lineBreakPos), moreGamesTextX, moreGamesTextY, 20, textSize);
        drawText(dc, moreGames.substring(lineBreakPos + 1), moreGamesTextX, moreGamesTextY + measureTextLineHeight(textSize), 20, textSize);
      }
    }
  }

  /**
   * With afterNewGame false it also resets the activity: it restores gameListener from its alias,
   * clears initialized, evicts the cache when no game controller is active and asks to drop the
   * keep-screen-on flag.
   */
  public void init(boolean afterNewGame) {

    if (afterNewGame == false) {
      activity.gameListener = activity.gameListenerAlias;
      activity.initialized = false;

      if (!activity.gameController.isActive()) {
        activity.cacheManager.evictCache(false, true, true);
      }

      activity.showScreen(Screen.REMOVE_FLAG_KEEP_SCREEN_ON);
    }

    // Every call unlocks input, restarts auto-scroll and refreshes Continue's visibility from
    // whether a round is in progress.
    inputLocked = false;
    dragging = true;

    gameInProgress = activity.gameListenerAlias.isInRound();

    // Loaded before computeLayout, which reads horzBackground's padding.
    horzBackground = (NinePatchDrawable) getDrawableById(R.drawable.place_other_games_wide_horz);
    vertBackground = (NinePatchDrawable) getDrawableById(R.drawable.place_other_games_wide_vert);
    computeLayout();
  }

  /**
   * Strip items share one height, the tallest strip icon plus the label height, so their labels
   * line up.
   */
  public int getItemHeight(int index) {
    if (index < bigItemCount) {
      return getImageHeight(itemIconNames[index]);
    } else if (index < 8) {
      return getImageHeight("round_button");
    }

    int   h = 0;

    for (int i = 8; i < itemCount; ++i) {
      h = Math.max(h, getImageHeight(itemIconNames[i]));
    }

    return h + getLabelHeight();
  }

  /**
   * Strip items share the widest strip icon's width, which computeWrappedX uses as the slot width.
   */
  public int getItemWidth(int index) {
    if (index < bigItemCount) {
      return getImageWidth(itemIconNames[index]);
    } else if (index < 8) {
      return getImageWidth("round_button");
    }

    int   w = 0;

    for (int i = 8; i < itemCount; ++i) {
      w = Math.max(w, getImageWidth(itemIconNames[i]));
    }

    return w;
  }

  public int getItemX(int index) {
    return (computeItemX(index, 0));
  }

  /**
   * layoutHeaderHeight is a leading offset taken off the usable width; getItemX passes 0.
   */
  public int computeItemX(int index, int layoutHeaderHeight) {
    int   w = getItemWidth(index);

    if (index >= 8) {
      if (isPortrait()) {
        return computeWrappedX(index, w, 0, screenWidth);
      } else { // landscape other games
        // Landscape strip icons are centered in the right-hand column and shifted by
        // verticalInset.
        return screenWidth - (getBottomBarHeight() +  getItemWidth(index)) / 2 + verticalInset;
      }
    } else {
      // itemsPerRow is the row's exclusive end index, not a count: item 3 gives first 2 and end 4.
      int   itemsPerRow = Math.min((index - index % 2) + 2, bigItemCount),
            firstItemInRow = index - index % 2;

      //  Detect whether we are a small element and override the default range of items in the current "row"
      if (index >= bigItemCount) {
        // Round buttons form one row from index 4 up to 8 or itemCount, whichever is smaller.
        firstItemInRow = bigItemCount;
        itemsPerRow = Math.min(itemCount, 8);
      }

      int   totalWidth = screenWidth;

      if (!isPortrait()) {
        //  In landscape the available area is only the portion to the left of the "other games" strip
        totalWidth -= getBottomBarHeight();
        // Landscape reserves the strip width plus one and a quarter round-button widths on the
        // right; round buttons return that x and stack in one column there.
        totalWidth -= getItemWidth(bigItemCount) * 5 / 4;

        if (index >= bigItemCount) {
          return totalWidth;
        }
      }

      //  Now flatten these computed values according to which of the items are actually visible
      int   visibleItemsCount = 0, visibleItemsBeforeThis = 0;

      for (int i = firstItemInRow; i < itemsPerRow; ++i) {
        if (isItemVisible(i)) {
          ++visibleItemsCount;
          if (i < index) {
            ++visibleItemsBeforeThis;
          }
        }
      }

      // Each visible item in the row gets equal margins on both sides: with totalWidth 1000, w 200
      // and two visible items, margins is 150 and the items land at 150 and 650.
      float   margins = (float) (totalWidth - layoutHeaderHeight - w*visibleItemsCount) / (float) (2*visibleItemsCount);

      return (int) (layoutHeaderHeight  + margins + ((float)w + margins*2) * visibleItemsBeforeThis);
    }
  }

  public int getItemY(int index) {
    return (computeItemY(index, 0));
  }

  public int computeItemY(int index, int topInset) {

    int   h = getItemHeight(index);

    if (index < 8) {

      // margins becomes the vertical gap between rows.
      int margins, totalHeight = screenHeight;

      // Portrait stacks two large-item rows and a round-button row, so the height left after the
      // strip, both large rows, the round row and the panel is split into five gaps, or four
      // without the panel.
      if (isPortrait()) {
        totalHeight -= getBottomBarHeight();
        totalHeight -= topInset;
        totalHeight -= getItemHeight(0)*2;
        totalHeight -= getItemHeight(bigItemCount);
        totalHeight -= getMoreGamesHeight();

        int divCount = 5;
        if (showsMoreGames() == false) {
          --divCount;
        }

        totalHeight /= divCount;
        // The gap limit is a quarter of a round button's width; when a gap exceeds it, that amount
        // is taken out first and the rest is split into one fewer gaps.
        int maxSpaceForText = getItemWidth(bigItemCount) / 4;

        if (totalHeight > maxSpaceForText) {

          // total space available without text
          totalHeight = screenHeight;
          totalHeight -= getBottomBarHeight();
          totalHeight -= topInset;
          totalHeight -= getItemHeight(0)*2;
          totalHeight -= getItemHeight(bigItemCount);
          totalHeight -= getMoreGamesHeight();
          totalHeight -= maxSpaceForText;

          divCount = 4;

          if (showsMoreGames() == false) {
            --divCount;
          }

          totalHeight /= divCount;
        }

        margins = totalHeight;
      } else {

        int   firstItemInColumn = bigItemCount, itemsInColumn = 0,
              visibleItemsBeforeThis = 0;

        // Counts visible round buttons and those before this one, for the landscape column only.
        for (int i = firstItemInColumn; i < Math.min(itemCount, 8); ++i) {
          if (isItemVisible(i)) {
            ++itemsInColumn;
            if (i< index) {
              ++visibleItemsBeforeThis;
            }
          }
        }

        //  Round buttons are spread evenly down the column
        if (index >= bigItemCount) {
          // Round buttons in landscape share the full height evenly, n buttons with n + 1 equal
          // gaps.
          margins = (totalHeight - topInset - h*itemsInColumn) / (itemsInColumn + 1);
          return topInset + margins + (margins + h) * visibleItemsBeforeThis;
        } else {
          // Large items in landscape split the height left after two rows and the panel into four
          // gaps, or three without the panel.
          totalHeight -= topInset;
          totalHeight -= getItemHeight(0)*2;
          totalHeight -= getMoreGamesHeight();

          int divCount = 4;

          if (showsMoreGames() == false) {
            --divCount;
          }

          totalHeight /= divCount;
          margins = totalHeight;
        }
      }

      // Large items use row index / 2 and round buttons row 2; with a gap of 40 and a large-item
      // height of 300, item 2 sits at topInset + 40 + 340. A shown panel adds one more gap plus
      // its height for round buttons.
      return topInset + margins + (getItemHeight(0) + margins) * (index < bigItemCount ? index / 2 : 2) +
          (showsMoreGames() && (index >= bigItemCount) ? margins + getMoreGamesHeight() : 0);
    } else if (isPortrait() == false) {
      // In landscape the strip runs vertically, so the wrapped position along it becomes the y
      // coordinate.
      return computeWrappedX(index, h, topInset, screenHeight);
    } else { //  portrait
      // Portrait strip icons are centered vertically in the bottom bar and shifted by
      // verticalInset.
      return screenHeight - (getBottomBarHeight() + getItemHeight(index)) / 2 + verticalInset;
    }
  }

  /**
   * One line at the strip label size plus 2 pixels.
   */
  public int getLabelHeight() {
    return (measureTextLineHeight(fitLabelTextSize()) + 2);
  }

  /**
   * Shrinks from fontSize until one line fits the bar height left under the tallest strip icon
   * after the horizontal strip's padding; it never goes below 2 unless fontSize is already
   * smaller.
   */
  public int fitLabelTextSize() {
    Rect  horzBackgroundPadding = new Rect();
    horzBackground.getPadding(horzBackgroundPadding);

    int   h = 0;

    for (int i = 8; i < itemCount; ++i) {
      h = Math.max(h, getImageHeight(itemIconNames[i]));
    }

    h = getBottomBarHeight() - h;
    h -= horzBackgroundPadding.top;
    h -= horzBackgroundPadding.bottom;

    int   size = fontSize;

    while (size >= 3 && measureTextLineHeight(size) > h) {
      --size;
    }

    return size;
  }

  public int getBottomBarHeight() {
    // Zero when other games are off; otherwise the larger of the strip image height and a fifth of
    // the longer screen side, so 384 on a 1920 by 1080 screen with a shorter image. It is also the
    // width of the landscape column.
    return (activity.sessionManager.isOtherGamesEnabled() ? Math.max(horzBackground.getIntrinsicHeight(), Math.max(screenWidth, screenHeight) / 5) : 0);
  }

  public boolean isItemPressed(int index) {
    // Round buttons use their own round hit test at the item origin.
    if (index >= bigItemCount && index < 8) { // round button
      return (isInRoundButton(getItemX(index), getItemY(index)));
    }

    // Movement since the previous anchor; in the strip a move longer than an eighth of the shorter
    // screen side counts as scrolling, not a tap.
    int   dx = anchorX - prevAnchorX,
    dy = anchorY - prevAnchorY;

    //  Only does "movement" moves in the other games area to avoid accidental activations
    //  when scrolling due to drag
    if (index >= 8) {
      if (Math.sqrt(dx*dx + dy*dy) > (Math.min(screenWidth, screenHeight) / 8)) {
        return false;
      }
    }

    // The rectangle test includes the left and top edges and excludes the right and bottom edges.
    return (anchorX >= getItemX(index) && anchorX < getItemX(index) + getItemWidth(index)
        && anchorY >= getItemY(index) && anchorY < getItemY(index) + getItemHeight(index));
  }

  /**
   * Returns true while a touch is active inside the strip, after moving scrollOffset by the
   * touch's travel from its start point along the strip axis; travel toward larger coordinates
   * lowers scrollOffset and moves the items the same way.
   */
  public boolean handleDragScroll() {
    if (buttonHighlightEnabled || anchorPending) {
      if (isPortrait()) {
        if (anchorY >= screenHeight - getBottomBarHeight()) {
          scrollOffset -= anchorX - startX;
          return true;
        }
      } else {
        if (anchorX >= screenWidth - getBottomBarHeight()) {
          scrollOffset -= anchorY - startY;
          return true;
        }
      }
    }

    return false;
  }

  public int computeWrappedX(int index, int w, int layoutHeaderHeight, int totalWidth) {

    // Fits as many slots as leave at least 4 pixels per item, capped at the strip count, then
    // shares the leftover space equally; 7 items of width 100 in 500 pixels give 4 slots, padding
    // 25, blocks of 125 and a strip 875 long.
    int   maxItemBlocks = itemCount - 8;
    int   availableWidth = totalWidth - layoutHeaderHeight;
    int   actualItemBlocks = Math.min(maxItemBlocks, availableWidth / (w + 4));
    int   itemPadding = (availableWidth - actualItemBlocks * w) / actualItemBlocks;
    int   blockTotalWidth = w + itemPadding;
    int   totalBlocksWidth = maxItemBlocks * blockTotalWidth;

    // When every item fits, scrollOffset is pinned to 0; otherwise it is wrapped into the range
    // from 0 up to the strip length, and negative offsets become positive.
    if (actualItemBlocks >= maxItemBlocks) { // No scrolling is necessary
      scrollOffset = 0;
    } else {
      scrollOffset = scrollOffset % (double) totalBlocksWidth;
      if (scrollOffset < 0.0) {
        scrollOffset += totalBlocksWidth;
      }
    }

    // With scrollOffset 300, slot 0 lands at 0 + 12 - 300 = -288, wholly past the leading edge, so
    // it wraps to -288 + 875 = 587 at the trailing end.
    int   pos = (index - 8) * blockTotalWidth + itemPadding/2 - (int) scrollOffset;

    if (pos <= -w - itemPadding/2) {
      pos += totalBlocksWidth;
    }

    return pos;
  }

  /**
   * Strip entries, indices 8 and up, depend only on whether other games are enabled.
   */
  protected boolean isItemVisible(int itemIndex) {
    if (itemIndex >= itemActions.length) {
      return activity.sessionManager.isOtherGamesEnabled();
    }

    Screen s = itemActions[itemIndex];

    if (s == Screen.GAME) {
      return gameInProgress;
    } else if (s == Screen.BUY) {
      return activity.sessionManager.isPurchaseEnabled();
    } else {
      return true;
    }
  }

}
