/*
 * Builds the help screen: each meld image view gets a strip of overlapping cards drawn by the
 * activity's card renderer, and the two document links are appended to the last text view in the
 * layout, whose text is then shown as clickable HTML.
 */
package app.soldanor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.game.Screen;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.BackHandler;
import com.cyvanor.soldanor.utils.BaseFragment;
import com.cyvanor.soldanor.utils.ConsentCallback;
import com.cyvanor.soldanor.utils.DrawContext;

public class HelpFragment extends BaseFragment implements BackHandler {

	private static final int[] meldViewIds = { R.id.meld_run,
			R.id.meld_marriage_in_trumps, R.id.meld_dix, R.id.meld_aces, R.id.meld_kings,
			R.id.meld_queens, R.id.meld_jacks, R.id.meld_soldanor, R.id.meld_marriage };
	/**
	 * Each row lists the cards of one meld, in the same order as meldViewIds, so both arrays must
	 * keep the same length and order. Cards are given as (rank, suit) pairs through
	 * SoldanorRound.cardIndexOf.
	 */
	private static final int[][] meldIndices = {
		{ SoldanorRound.cardIndexOf(5, 1), SoldanorRound.cardIndexOf(4, 1), SoldanorRound.cardIndexOf(3, 1), SoldanorRound.cardIndexOf(2, 1), SoldanorRound.cardIndexOf(1, 1) },
		{ SoldanorRound.cardIndexOf(3, 1), SoldanorRound.cardIndexOf(2, 1) },
		{ SoldanorRound.cardIndexOf(0, 1) },
		{ SoldanorRound.cardIndexOf(5, 1), SoldanorRound.cardIndexOf(5, 2), SoldanorRound.cardIndexOf(5, 3), SoldanorRound.cardIndexOf(5, 0) },
		{ SoldanorRound.cardIndexOf(3, 1), SoldanorRound.cardIndexOf(3, 2), SoldanorRound.cardIndexOf(3, 3), SoldanorRound.cardIndexOf(3, 0) },
		{ SoldanorRound.cardIndexOf(2, 1), SoldanorRound.cardIndexOf(2, 2), SoldanorRound.cardIndexOf(2, 3), SoldanorRound.cardIndexOf(2, 0) },
		{ SoldanorRound.cardIndexOf(1, 1), SoldanorRound.cardIndexOf(1, 2), SoldanorRound.cardIndexOf(1, 3), SoldanorRound.cardIndexOf(1, 0) },
		{ SoldanorRound.cardIndexOf(2, 0), SoldanorRound.cardIndexOf(1, 3) },
		{ SoldanorRound.cardIndexOf(3, 2), SoldanorRound.cardIndexOf(2, 2) }
	};

	@Override
	public boolean onBackPressed() {
		// Always consumes the back press, returning to the menu when an activity is attached.
		MainActivity act = (MainActivity) getActivity();
		if (act != null)
			act.showScreen(Screen.MENU);
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.help,container,false); 
		// Loops over meldIndices and indexes meldViewIds with the same counter.
		for (int i = 0; i < meldIndices.length; i++) {
			ImageView img = (ImageView) v.findViewById(meldViewIds[i]);
			Bitmap bmp = buildMeldBitmap(meldIndices[i]);
			img.setImageBitmap(bmp);
		}

		MainActivity a = (MainActivity)getActivity();
		a.navigator.updateContainerBackground();

		// append current policies text
		View mostInnerView = v;
		// Follows the last child at each level down to a leaf, which must be a TextView or the
		// cast below fails.
		while (mostInnerView instanceof ViewGroup)
			mostInnerView = ((ViewGroup)mostInnerView).getChildAt(((ViewGroup)mostInnerView).getChildCount()-1);
		TextView tv = ((TextView)mostInnerView);
		// The existing text is escaped so that only the added link markup is parsed as HTML;
		// newlines become <br/> because HTML parsing would fold them into spaces.
		String txt = ConsentCallback.escapeHtml(tv.getText().toString()) + "\n\n" + getString(R.string.HelpLinks, "http://cardapp.example/terms.html", "http://cardapp.example/policy.html");
		txt = txt.replaceAll("\n", "<br/>");
		Spanned html;
		// The flag form of fromHtml exists from API 24; earlier versions use the one-argument
		// form.
		if (Build.VERSION.SDK_INT >= 24)
			html = Html.fromHtml(txt, Html.FROM_HTML_MODE_LEGACY);
		else
			html = Html.fromHtml(txt);
		tv.setText(html);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		return v;
	}

	/**
	 * Each card overlaps the previous one by half a card, so n cards need w + (n-1)*w/2 pixels,
	 * and five 100-pixel cards give 300. It needs an attached activity, since it reaches the card
	 * renderer through getActivity.
	 */
	public Bitmap buildMeldBitmap(int[] indices) {
		int w = ((MainActivity)getActivity()).cacheManager.getCardWidth(), h = ((MainActivity)getActivity()).cacheManager.getCardHeight();
		int xdelta = w / 2;
		Bitmap bmp = Bitmap.createBitmap(w + xdelta * (indices.length - 1), h, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(bmp);
		DrawContext dc = new DrawContext(cv);
		// fully transparent background
		bmp.eraseColor(16711935);
		// Cards are drawn left to right, so each covers the right half of the one before, always
		// enabled and in the current card style.
		for (int i = 0; i < indices.length; i++)
			((MainActivity)getActivity()).cacheManager.drawCard(dc, indices[i], i * xdelta, 0, GameSettingsStore.cardStyle, true);
		return bmp;
	}
}
