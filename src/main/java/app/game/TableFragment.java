/*
 * Base fragment for the game screens: it attaches the activity's shared game view and, on start,
 * sets itself as the game loop's current screen and unpauses the loop. onStop pauses the loop
 * again. Subclasses fill in the empty onLayout, onTouch, onDraw and onFrame hooks and draw through
 * the shared avatar, text, image and frame helpers here. Static screen, view and font sizes feed
 * scaleToScreen, so setViewSize must run before any scaling or loadFontSizes. Touch state lives in
 * the anchor fields and flags: resetAnchor and setAnchorPending set it, and resetFrameState clears
 * it, marking the screen dirty when anything was pending.
 */
package app.game;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.EmojiSpan;
import androidx.fragment.app.Fragment;

import app.lobby.PlayerSelectionListener;
import app.soldanor.BitmapCache;
import app.soldanor.GameConstants;
import app.soldanor.GameSettingsStore;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.BackHandler;
import com.cyvanor.soldanor.utils.DrawContext;

import java.util.Random;

/**
 *
 *		Base fragment for the game screens with shared drawing, layout and text helpers
 *
 */

public class TableFragment extends Fragment implements BackHandler, PlayerSelectionListener {

	/**
	 * Set in onCreateView; every instance helper that reaches cacheManager or gameController needs
	 * it, so they only work once the view has been created.
	 */
	protected MainActivity activity;

	/**
	 * Filled by loadFontSizes; each is at least its scaled minimum, so fonts never drop below a
	 * screen-relative size.
	 */
	public static int				fontSize, smallFontSize, largeFontSize;
	/**
	 * Reference screen size: setViewSize checks a view against it and falls back to it, and
	 * isPortrait and drawBackground read it directly.
	 */
	public static int				screenWidth, screenHeight;
	/**
	 * The size that scaleToScreen actually scales against, chosen by setViewSize.
	 */
	private static int				viewWidth, viewHeight;

	/**
	 * dirty asks for a redraw. The other flags describe the current touch or back press, and
	 * resetFrameState clears them except buttonHighlightEnabled.
	 */
	public boolean					dirty, touchPressed, anchorPending, buttonHighlightEnabled, backPressed;
	/**
	 * prevAnchor holds the anchor as it was at the last resetFrameState, so a frame can compare
	 * old and new touch points.
	 */
	public int						anchorX, anchorY, prevAnchorX, prevAnchorY;
	public long						frameTime;

	private final Random			random		= new Random();
	/**
	 * Point where the current touch began, recorded by resetAnchor.
	 */
	public int startX, startY;

	/**
	 * Bottom padding of the place_all nine-patch, read in onStart before onLayout runs, so layouts
	 * can use it.
	 */
	public int margin;

	/**
	 * Loaded in onStart; drawPlaceFrame depends on it.
	 */
	private NinePatchDrawable		placeBackground;

	/**
	 * When status is false the avatar image is not drawn, but its width is still taken from
	 * ramka_avatar so the stars and markers line up the same way. Markers are inset by a scaled
	 * padding only for photo avatars.
	 */
	public static void drawAvatar(	DrawContext dc, int seat, int x, int y, boolean status, boolean cup, MainActivity activity ) {
		int i, n, starCount, w, lastWidth;
		double f;

		// draw avatar image
		final int size, padding;
		final String key = activity.gameController.getRegistryName( seat );
		if ( status ) {
			final Bitmap avatar = activity.cacheManager.getBitmap( key );
			size = avatar.getWidth();
			dc.drawBitmap( avatar, x, y, 20 );
		} else size = activity.cacheManager.getBitmap( "ramka_avatar" ).getWidth();
		padding = activity.cacheManager.isPhotoKey( key ) ? scaleToScreen( 6, 480 ) : 0;

		// draw stars under avatar
		f = activity.gameController.getPlayerScore( seat );
		// Scores above 50 but below 55 are shown as five full stars rather than as a fraction of a
		// crown.
		if ( f > 50 && f < 55 ) f = 50;
		final Bitmap starBitmap = activity.cacheManager.getBitmap( f > 50 ? "avatar_crown" : "avatar_star" );
		n = (int) f;
		// Rounds up, so a partial star counts. Example: f=67.5 gives n=67 and starCount=(17+9)/10=2
		// crowns, with the second cut to 7.5/10 of its width.
		starCount = ( n - ( f > 50 ? 50 : 0 ) + 9 ) / 10;
		w = starBitmap.getWidth();
		// the last star is cut to the fractional part of the score
		if ( n % 10 != 0 ) lastWidth = (int) ( w * ( f % 10 ) / 10 );
		else lastWidth = w;
		// Star step is the star width plus 2, shrunk when the stars would not fit the avatar
		// width; the max(1, …) keeps a single star from dividing by zero.
		i = Math.min( w + 2, ( size - lastWidth ) / Math.max( 1, starCount - 1 ) );

		// The current clip is saved so that the clip cutting the last star can be undone
		// afterwards.
		int ox = dc.getClipLeft(), oy = dc.getClipTop(), ow = dc.getClipWidth(), oh = dc.getClipHeight();
		for ( int k = 0; k < starCount; k++ ) {
			// The whole row is centred under the avatar: the leftover width (size minus the steps
			// minus the last star) is split evenly on both sides.
			final int sx = x + ( size - i * ( starCount - 1 ) - lastWidth ) / 2 + k * i;
			if ( k == starCount - 1 && f % 10 != 0 ) dc.clipRect( sx, y, lastWidth, size );
			dc.drawBitmap( starBitmap, sx, y + size, 36 );
		}
		dc.clipRect( ox, oy, ow, oh );

		// muted?
		if ( activity.gameController.isMuted( seat ) ) dc.drawBitmap( activity.cacheManager.getBitmap( "chat_off" ), x + size, y, 24 );

		// buddy and blocked status
		if ( activity.gameController.isBuddyAllowed( seat ) ) {
			// With cup, the marker follows the buddy visibility flag (0, 1 or 2), and any other
			// flag draws no marker; without cup the marker is always smile.
			final String marker = cup ? switch ( activity.gameController.getBuddyVisibilityFlag( seat ) ) {
				case 0 -> "avatar_marker_off";
				case 1 -> "avatar_marker_online";
				case 2 -> "avatar_marker_busy";
				default -> null;
			} : "smile";
			if ( marker != null ) dc.drawBitmap( activity.cacheManager.getBitmap( marker ), x + padding, y + padding, 20 );
		}
		// The blocked marker is drawn at the same spot after the buddy marker, so it covers it.
		if ( activity.gameController.isBuddyBlocked( seat ) ) dc.drawBitmap( activity.cacheManager.getBitmap( "stop" ), x + padding, y + padding, 20 );
	}

	/**
	 * The text size is left set on dc.paint after the call.
	 */
	public static void drawText( DrawContext dc, String text, int x, float y, int pivot, int size ) {
		dc.paint.setTextSize( size );
		dc.drawTextWithEmoji( text, x, y, pivot );
	}

	/**
	 * If ContextCompat throws, the drawable is loaded again through Resources.getDrawable.
	 */
	public static Drawable loadDrawable( Activity a, int resource ) {
		try {
			return ContextCompat.getDrawable( a, resource );
		} catch ( Exception e ) {
			return a.getResources().getDrawable( resource );
		}
	}

	/**
	 * Each size is the larger of a value scaled from a 320 reference and the resource dimension,
	 * so it depends on setViewSize having run.
	 */
	static void loadFontSizes( Resources r ) {
		smallFontSize   = Math.max( scaleToScreen( 14, 320 ), r.getDimensionPixelSize( R.dimen.small_font ) );
		fontSize        = Math.max( scaleToScreen( 17, 320 ), r.getDimensionPixelSize( R.dimen.font ) );
		largeFontSize   = Math.max( scaleToScreen( 19, 320 ), r.getDimensionPixelSize( R.dimen.large_font ) );
	}

	/**
	 * Returns a new array one longer with item at pos; pos must lie in 0..length, and a null array
	 * yields a one-element array, so pos must then be 0. Example: {1,2,3}, pos 1, item 9 gives
	 * {1,9,2,3}.
	 */
	public static int[] insertInt( int[] array, int pos, int item ) {
		int[] newArray;
		if ( array == null ) newArray = new int[ 1];
		else {
			newArray = new int[ array.length + 1];
			System.arraycopy( array, 0, newArray, 0, pos );
			System.arraycopy( array, pos, newArray, pos + 1, array.length - pos );
		}
		newArray[ pos] = item;
		return newArray;
	}

	/**
	 * Same as insertInt for rows; the row references are copied, not the rows.
	 */
	public static int[][] insertIntArray( int[][] array, int pos, int[] item ) {
		int[][] newArray;
		if ( array == null ) newArray = new int[ 1][];
		else {
			newArray = new int[ array.length + 1][];
			System.arraycopy( array, 0, newArray, 0, pos );
			System.arraycopy( array, pos, newArray, pos + 1, array.length - pos );
		}
		newArray[ pos] = item;
		return newArray;
	}

	/**
	 * Returns a new array one shorter without index pos; pos must be a valid index of a non-empty
	 * array, and null yields an empty array. Example: {1,9,2,3}, pos 1 gives {1,2,3}.
	 */
	public static int[] removeInt( int[] array, int pos ) {
		int[] newArray;
		if ( array == null ) newArray = new int[ 0];
		else {
			newArray = new int[ array.length - 1];
			System.arraycopy( array, 0, newArray, 0, pos );
			System.arraycopy( array, pos + 1, newArray, pos, newArray.length - pos );
		}
		return newArray;
	}

	/**
	 * Scales x, given for a reference screen of defaultSize, to the current view in two rounding
	 * steps: first to the nearest entry of GameConstants.screenSizes, then by screenDim over that
	 * entry.
	 */
	public static int scaleToScreen( int x, int defaultSize ) {
		int index = 0;
		final int dimX = Math.min( viewWidth, viewHeight );
		final int dimY = Math.max( viewWidth, viewHeight ) * 2 / 3;
		// The screen measure is the short side, capped at two thirds of the long side, so very
		// long screens don't inflate sizes.
		final int screenDim = Math.min( dimX, dimY );
		// pick the reference size closest to the screen
		for ( int i = 1; i < GameConstants.screenSizes.length; i++ ) {
			// A later entry wins only if it is strictly closer, so on a tie the earlier entry is
			// kept.
			if ( AssetLoader.relativeDifference( screenDim, GameConstants.screenSizes[ index] ) > AssetLoader.relativeDifference( screenDim, GameConstants.screenSizes[ i] ) ) index = i;
		}
		final int size = GameConstants.screenSizes[ index];
		// Example: if the chosen size were 480 and screenDim 500, scaleToScreen(14, 320) gives
		// (14*480+160)/320 = 21, then (500*21+240)/480 = 22.
		return ( screenDim * ( ( x * size + defaultSize / 2 ) / defaultSize ) + size / 2 ) / size;
	}

	/**
	 * Example: with a 1080x1920 screen, a 1080x2000 view is kept (1800 < 1920). A 1080x2200 view
	 * (1980 ≥ 1920) and a 1080x1800 view (smaller than the screen) both fall back to the screen
	 * size.
	 */
	public static void setViewSize( int newViewWidth, int newViewHeight ) {
		// use the view size only if it is not smaller than the screen and less than screen size / 0.9
		if ( Math.max( newViewWidth, newViewHeight ) >= Math.max( screenWidth, screenHeight ) && Math.max( newViewWidth, newViewHeight ) * 0.9 < Math.max( screenWidth, screenHeight )
				&& Math.min( newViewWidth, newViewHeight ) >= Math.min( screenWidth, screenHeight ) && Math.min( newViewWidth, newViewHeight ) * 0.9 < Math.min( screenWidth, screenHeight ) ) {
			viewWidth  = newViewWidth;
			viewHeight = newViewHeight;
		} else {
			viewWidth  = screenWidth;
			viewHeight = screenHeight;
		}
	}

	/**
	 * The append helpers copy the array into one a slot longer and put the new value last, and a
	 * null array counts as empty. Example: appendInt({4,5}, 6) gives {4,5,6}.
	 */
	public static int[] appendInt( int[] array, int x ) {
		int[] result;
		if ( array == null ) {
			result = new int[ 1];
		} else {
			result = new int[ array.length + 1];
			System.arraycopy( array, 0, result, 0, array.length );
		}
		result[ result.length - 1] = x;
		return result;
	}

	/**
	 * values must not be null; with a null array the result is a copy of values.
	 */
	public static int[] concatInts( int[] array, int[] values ) {
		int[] result;
		if ( array == null ) {
			result = new int[ values.length];
		} else {
			result = new int[ array.length + values.length];
			System.arraycopy( array, 0, result, 0, array.length );
		}
		System.arraycopy( values, 0, result, result.length - values.length, values.length );
		return result;
	}

	/**
	 * Same pattern as appendInt; a null array yields a one-element array.
	 */
	public static String[] appendString( String[] array, String x ) {
		String result[];
		if ( array == null ) {
			result = new String[ 1];
		} else {
			result = new String[ array.length + 1];
			System.arraycopy( array, 0, result, 0, array.length );
		}
		result[ result.length - 1] = x;
		return result;
	}

	/**
	 * Only the outer array grows; the appended row is stored by reference.
	 */
	public static int[][] appendIntArray( int[][] array, int[] x ) {
		int[][] result;
		if ( array == null ) {
			result = new int[ 1][];
		} else {
			result = new int[ array.length + 1][];
			System.arraycopy( array, 0, result, 0, array.length );
		}
		result[ result.length - 1] = x;
		return result;
	}

	public static String[][] appendStringArray( String[][] array, String[] x ) {
		String[][] result;
		if ( array == null ) {
			result = new String[ 1][];
		} else {
			result = new String[ array.length + 1][];
			System.arraycopy( array, 0, result, 0, array.length );
		}
		result[ result.length - 1] = x;
		return result;
	}

	/**
	 * Same pattern one level deeper; x is stored by reference.
	 */
	public static int[][][] appendIntMatrix( int[][][] array, int[][] x ) {
		int[][][] result;
		if ( array == null ) {
			result = new int[ 1][][];
		} else {
			result = new int[ array.length + 1][][];
			System.arraycopy( array, 0, result, 0, array.length );
		}
		result[ result.length - 1] = x;
		return result;
	}

	public void drawImage( DrawContext dc, String key, int x, int y, int handle ) {
		dc.drawBitmap( activity.cacheManager.getBitmap( key ), x, y, handle );
	}

	/**
	 * Returns text unchanged when it fits in targetWidth-2. Otherwise it returns the longest
	 * prefix that still fits with a trailing ".", never cutting right after a space or a high
	 * surrogate so no pair is split. If no prefix fits the result is just ".". Each pass advances
	 * after, and the loop stops at the first prefix that measures too wide.
	 */
	public String ellipsize( String text, int targetWidth, int fontSize ) {
		if ( measureText( text, fontSize ) > targetWidth - 2 ) {
			int before, after, lastWidth;
			before = after = lastWidth = 0;
			while( lastWidth <= targetWidth - 2 && after++ <= text.length() - 1 ) {
				if ( text.charAt( after - 1 ) == ' ' || text.charAt( after - 1 ) >= 0xd800 && text.charAt( after - 1 ) <= 0xdbff ) continue; // don't cut after a space or a high surrogate
				lastWidth = measureText( text.substring( 0, after ) + ".", fontSize );
				if ( lastWidth <= targetWidth - 2 ) before = after;
			}
			return text.substring( 0, before ) + ".";
		} else return text;
	}

	/**
	 * halfPlayers is ignored; the height is a place image plus an avatar frame, stacked the way
	 * drawPlayerFrame draws them.
	 */
	public int getRowHeight( int halfPlayers ) {
		return getImageHeight( "place_green1" ) + getImageHeight( "ramka_avatar" );
	}

	public int getPlayerWidth( int halfPlayers ) {
		return getImageWidth( "place_green1" );
	}

	/**
	 * Changes the text size on the shared cacheManager paint.
	 */
	public int getTextAscent( int fontSize ) {
		activity.cacheManager.paint.setTextSize( fontSize );
		return (int) ( -activity.cacheManager.paint.getFontMetrics().top );
	}

	public Drawable getDrawableById( int id ) {
		return loadDrawable( activity, id );
	}

	/**
	 * Line height runs from the font's top to its bottom at the given size, again changing the
	 * shared paint's text size.
	 */
	public int measureTextLineHeight( int fontSize ) {
		activity.cacheManager.paint.setTextSize( fontSize );
		return (int) ( -activity.cacheManager.paint.getFontMetrics().top + activity.cacheManager.paint.getFontMetrics().bottom );
	}

	public int getImageHeight( String key ) {
		return activity.cacheManager.getBitmap( key ).getHeight();
	}

	public int getImageWidth( String key ) {
		return activity.cacheManager.getBitmap( key ).getWidth();
	}

	/*
	 * wrap a string and get a list of substrings
	 */
	public String[] wrapText( String text, int splitWidth, int fontSize ) {
		// Result stays null for an empty string, because the loop never runs; each pass of the
		// loop emits exactly one line.
		String[] result = null;
		char specialFormChars[] = { '-', '.', '@' };
		int i, k, crPos, stringPos = 0, lastLineBreak;

		while ( stringPos < text.length() ) {
			crPos = text.indexOf( '\n', stringPos );
			if ( crPos < 0 ) crPos = text.length();
			// Only a segment too wide up to the next hard newline gets a new break point.
			if ( measureText( text.substring( stringPos, crPos ), fontSize ) > splitWidth ) {
				// find the first space at which the line gets too wide, then break after the space before it
				for ( i = stringPos; i >= 0 && measureText( text.substring( stringPos, i + 1 ), fontSize ) <= splitWidth; i = text.indexOf( ' ', i + 1 ) );
				// Example: "one two three" where "one two " fits but not the whole text: i visits
				// 0, 3 and 7, then indexOf gives -1, so crPos = lastIndexOf(' ') + 1 = 8,
				// producing "one two" and then "three".
				if ( i < 0 ) crPos = text.lastIndexOf( ' ' ) + 1;
				else {
					i--;
					crPos = text.lastIndexOf( ' ', i ) + 1;
				}
				// A break at or before stringPos means no space helps, such as one long word.
				if ( crPos <= stringPos ) {
					// no usable space: break after the last special character that fits, else at the width limit
					lastLineBreak = -1;
					// crPos starts one past stringPos so each line takes at least one character
					// and the loop always advances.
					for ( crPos = stringPos + 1; crPos + 1 <= text.length() && measureText( text.substring( stringPos, crPos + 1 ), fontSize ) <= splitWidth; crPos++ ) {
						for ( k = 0; k < specialFormChars.length; k++ ) {
							if ( text.charAt( crPos ) == specialFormChars[ k] ) {
								lastLineBreak = crPos;
								break;
							}
						}
					}
					// Without a fitting special character, crPos stays where the width limit was
					// reached.
					if ( lastLineBreak > 0 ) crPos = lastLineBreak + 1;
				}
			}
			// Carriage returns become spaces and the edges are trimmed; a consumed newline is then
			// skipped, along with leading spaces of the next line.
			result = appendString( result, text.substring( stringPos, crPos ).replace( '\r', ' ' ).trim() );
			if ( crPos < text.length() && text.charAt( crPos ) == '\n' ) crPos++;
			stringPos = crPos;
			while ( stringPos < text.length() && text.charAt( stringPos ) == ' ' ) stringPos++;
		}
		return result;
	}

	/**
	 * Hook called from onStart after margin is set and before resetFrameState.
	 */
	public void onLayout() {
	}

	// true when the layout direction is left-to-right
	public boolean isLtr() {
		// The fragment's own view is used when its direction is resolved, otherwise the activity's
		// game view.
		final View view = getView();
		if ( view != null && view.isLayoutDirectionResolved() ) return ViewCompat.getLayoutDirection( view ) == View.LAYOUT_DIRECTION_LTR;
		final MainActivity mainActivity = (MainActivity) getActivity();
		return ViewCompat.getLayoutDirection( mainActivity != null ? mainActivity.gameView : view ) == View.LAYOUT_DIRECTION_LTR;
	}

	/**
	 * x and y are the button's top-left corner; the anchor is tested against a circle of radius
	 * half the image width centred on the button. Example: width 100 at 0,0, anchor (90,50) gives
	 * xDist 40 and yDist 0, so inside.
	 */
	public boolean isInRoundButton( int x, int y ) {
		final double radius = getImageWidth( "round_button" ) / 2.0;
		final double xDist = anchorX - x - radius, yDist = anchorY - y - radius;
		return xDist * xDist + yDist * yDist <= radius * radius;
	}

	public void onTouch( MotionEvent e ) {
	}

	public void onDraw( DrawContext dc ) {
	}

	/**
	 * For scoring, the nick comes from the registry by the seat's id; otherwise the name comes
	 * from the settings for that seat.
	 */
	public String getPlayerName( int seat, boolean scoring ) {
		return scoring ? activity.gameController.getRegistryNick( activity.gameController.seatIds[seat] ) : activity.settingsStore.getPlayerName( seat );
	}

	/**
	 * Moves the anchor only; the flags and previous point stay as they are.
	 */
	public void setAnchor( int x, int y ) {
		anchorX = x;
		anchorY = y;
	}

	/*
	 * -----------------------------------
	 * 		Anchor handling
	 * -----------------------------------
	 */
	public void resetAnchor( int newX, int newY ) {
		// Start of a touch: highlight on, pressed, and current, previous and start points all set
		// to the same spot, so the first frame shows no movement.
		buttonHighlightEnabled = true;
		touchPressed = true;
		prevAnchorX = anchorX = newX;
		prevAnchorY = anchorY = newY;
		startX = anchorX;
		startY = anchorY;
	}

	/**
	 * Highlight is switched off and the previous point is left alone, so the jump to the new point
	 * stays visible until resetFrameState.
	 */
	public void setAnchorPending( int newX, int newY ) {
		buttonHighlightEnabled = false;
		anchorPending = true;
		anchorX = newX;
		anchorY = newY;
	}

	/**
	 * The id is not used; any selection only forces a redraw.
	 */
	@Override
	public void onPlayerSelected( int playerId ) {
		dirty = true;
	}

	@Override
	public boolean onBackPressed() {
		// Returns true after recording the press; resetFrameState clears the flag and marks a
		// redraw.
		backPressed = true;
		return true;
	}

	public void markDirty() {
		dirty = true;
	}

	/**
	 * With EmojiCompat loaded and emoji spans found, the width is the plain text before the first
	 * span, plus each span's own size, plus the plain text up to the next span or the end.
	 * Example: "a😀b" measures width("a") + emoji size + width("b"). Any exception falls back to
	 * plain measuring.
	 */
	public int measureText( String text, int fontSize ) {
		activity.cacheManager.paint.setTextSize( fontSize );

		try {
			if ( EmojiCompat.get().getLoadState() == EmojiCompat.LOAD_STATE_SUCCEEDED ) {
				final CharSequence cs;
				if ( ( cs = EmojiCompat.get().process( text ) ) instanceof Spanned ) {
					final EmojiSpan emojis[];
					final Paint p = activity.cacheManager.paint;
					if ( ( emojis = ( (Spanned) cs ).getSpans( 0, cs.length(), EmojiSpan.class ) ) != null && emojis.length > 0 ) {
						float x = p.measureText( text.substring( 0, ( (Spanned) cs ).getSpanStart( emojis[ 0] ) ) );
						// i is advanced inside the sum, so each pass adds one emoji and the text
						// after it.
						for ( int i = 0;; ) {
							x += emojis[ i].getSize( p, cs, ( (Spanned) cs ).getSpanStart( emojis[ i] ), ( (Spanned) cs ).getSpanEnd( emojis[ i] ), p.getFontMetricsInt() )
									+ p.measureText( cs.subSequence( ( (Spanned) cs ).getSpanEnd( emojis[ i] ), ++i < emojis.length ? ( (Spanned) cs ).getSpanStart( emojis[ i] ) : cs.length() )
											.toString() );
							if ( i >= emojis.length ) break;
						}
						return (int) x;
					}
				}
			}
		} catch ( Exception e ) {
			;
		}
		return (int) activity.cacheManager.paint.measureText( text );
	}

	public void onFrame( int elapsed ) {
	}

	public boolean isPortrait() {
		// A square screen counts as portrait.
		return screenWidth <= screenHeight;
	}

	@Override
	public android.view.View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle b ) {
		activity = (MainActivity) getActivity();
		// The shared game view is detached from any previous parent and replaced by a fresh
		// GameView before it is returned.
		if ( activity.gameView.getParent() != null ) {
			( (ViewGroup) activity.gameView.getParent() ).removeView( activity.gameView );
			activity.gameView = new GameView( activity );
		}
		return activity.gameView;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The cast requires place_all to be a nine-patch. Its bottom padding sets margin
		// for layouts.
		placeBackground = ( (NinePatchDrawable) getDrawableById( R.drawable.place_all ) );
		final Rect r[] = { new Rect() };
		placeBackground.getPadding( r[ 0] );
		margin = r[ 0].bottom;

		frameTime = 0L;
		onLayout();
		resetFrameState();

		// The loop is registered and unpaused only after layout and frame state are ready, and
		// dirty forces the first draw.
		activity.gameLoop.currentScreen = this;
		activity.gameLoop.paused = false;
		dirty = true;

		activity.gameView.pause();
	}

	@Override
	public void onStop() {
		super.onStop();
		// currentScreen is left pointing at this fragment; only the loop's paused flag changes.
		activity.gameLoop.paused = true;
	}

	public int getRoundButtonHeight() {
		return getImageHeight( "round_button" );
	}

	public int getRoundButtonWidth() {
		return getImageWidth( "round_button" );
	}

	public void resetFrameState() {
		// A frame that clears pending touch or back state is redrawn, and buttonHighlightEnabled
		// also triggers a redraw without being cleared.
		if ( touchPressed || anchorPending || buttonHighlightEnabled || backPressed ) dirty = true;
		touchPressed = false;
		anchorPending = false;
		backPressed = false;
		// The previous point catches up with the anchor, so movement is measured from this frame
		// onwards.
		prevAnchorX = anchorX;
		prevAnchorY = anchorY;
	}

	public void drawPlayerFrame( DrawContext dc, int seat, int x, int y, boolean registered, boolean placeWon ) {
		int size;
		final int colWidth, avatarHeight, rowHeight;
		final Paint p;
		colWidth = getImageWidth( "place_green1" );
		avatarHeight = getImageHeight( "ramka_avatar" );
		// Registered seats draw through drawAvatar with the seat's id, not the seat index; others
		// use the settings avatar image for that seat.
		if ( registered ) drawAvatar( dc, activity.gameController.seatIds[seat], x + ( colWidth - getImageWidth( "ramka_avatar" ) ) / 2, y, true, false, activity );
		else drawImage( dc, "avatar" + GameSettingsStore.seatAvatars[seat], x + colWidth / 2, y, 17 );
		y += avatarHeight;
		drawImage( dc, placeWon ? "place_green1" : "place_red1", x, y, 20 );
		dc.setColor( 0xfff000 );

		size = fontSize;
		rowHeight = getImageHeight( "place_green1" );
		p = activity.cacheManager.paint;
		p.setTextSize( size );
		// shrink the font until the caption fits into the place
		while ( size > 1 && -p.getFontMetrics().ascent + p.getFontMetrics().descent > rowHeight - 2 ) p.setTextSize( --size );
		drawText( dc, ellipsize( getPlayerName( seat, registered ), colWidth, size ), x + colWidth / 2, y + rowHeight / 2, 3, size );
	}

	/**
	 * The paint is filled top to bottom from a lightened table colour to the table colour, both
	 * forced opaque.
	 */
	public void drawBackground( DrawContext dc ) {
		// gradient background
		final Shader gradient = new LinearGradient(
					0,
					0,
					0,
					screenHeight,
					BitmapCache.lighten( GameSettingsStore.tableColor ) | 0xff000000,
					GameSettingsStore.tableColor | 0xff000000,
					Shader.TileMode.CLAMP );
		dc.paint.setShader( gradient );
		dc.canvas.drawPaint( dc.paint );
		// Paint alpha is lowered while intro is drawn centred, then alpha and shader are reset so
		// later drawing with dc.paint is not affected.
		dc.paint.setAlpha( 20 );
		drawImage( dc, "intro", screenWidth / 2, screenHeight / 2, 3 );
		dc.paint.setAlpha( 255 );
		dc.paint.setShader( null );
	}

	public void drawPlaceFrame( DrawContext dc, int x, int y, int w, int h ) {
		// Needs onStart to have loaded placeBackground first.
		dc.drawNinePatch( placeBackground, x, y, w, h );
	}

	public void drawRoundButton( DrawContext dc, String label, int x, int y ) {
		drawImage( dc, "round_button", x, y, 20 );
		// The label is centred on the button, with the width rounded up when halving.
		drawImage( dc, label, x + ( getImageWidth( "round_button" ) + 1 ) / 2, y + getImageHeight( "round_button" ) / 2, 3 );
		// The light overlay shows only while highlighting is on and the anchor lies inside the
		// circle.
		if ( buttonHighlightEnabled && isInRoundButton( x, y ) ) drawImage( dc, "round_button_light", x, y, 20 );
	}
}
