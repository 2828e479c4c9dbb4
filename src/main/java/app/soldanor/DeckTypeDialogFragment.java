/*
 * Dialog with two choices before a new game, each illustrated by a fanned row of copies of one
 * card drawn into a bitmap at runtime. button_single dismisses and opens the new-game screen.
 * button_double also edits the shared Rules deck settings, then shows the new-game screen and the
 * conventions dialog in that order.
 */
package app.soldanor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.game.Screen;
import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.BaseDialogFragment;
import com.cyvanor.soldanor.utils.DrawContext;

public class DeckTypeDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        final MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            return;
        }
        mainActivity.soundPlayer.playSound(R.raw.click);
        switch (v.getId()) {
            case R.id.button_single:
                this.dismiss();
                mainActivity.showScreen(Screen.NEW_GAME);
                break;
            case R.id.button_double:
                this.dismiss();
                // Edits the static Rules object in GameSettingsStore.settings in place, so every
                // holder of that reference sees the changed deck values.
                Rules instance = GameSettingsStore.settings;
                instance.doubleDeck = false;
                instance.setDeckDefaults(false);
                mainActivity.showScreen(Screen.NEW_GAME);
                mainActivity.showScreen(Screen.DIALOG_CONVENTIONS);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_type_of_game, container, false);
        MainActivity mainActivity = (MainActivity) getActivity();
        // With no activity attached, the pictures are skipped but both buttons are still wired
        // below.
        if (mainActivity != null) {
            int cardWidth = mainActivity.cacheManager.getCardWidth();
            // The loop runs twice, with deckSize 2 and then 4. Each copy is shifted by half a card
            // width, so the width is cardWidth + (deckSize - 1) * cardWidth / 2. For example, a
            // card width of 100 gives 150 for two cards and 250 for four.
            for (int deckSize = 2; deckSize <= 4; deckSize += 2) {
                int offset = cardWidth / 2;
                int bitmapWidth = cardWidth + (deckSize - 1) * offset;
                Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, mainActivity.cacheManager.getCardHeight(),
                        Bitmap.Config.ARGB_8888);
                DrawContext drawContext = new DrawContext(new Canvas(bitmap));
                // eraseColor takes an ARGB int, and this value has a zero alpha byte, so any area
                // the cards do not cover stays fully transparent.
                bitmap.eraseColor(0xFF00FF);
                for (int i = 0; i < deckSize; i++)
                    mainActivity.cacheManager.drawCard(drawContext, SoldanorRound.cardIndexOf(5, 0),
                            offset * i, 0, GameSettingsStore.cardStyle, true);
                ImageView deckImage = view.findViewById(deckSize == 2 ? R.id.single_deck_image : R.id.double_deck_image);
                deckImage.setImageBitmap(bitmap);
                // The two-card section gets the four-card picture's width as its minimum, so both
                // sections take the same width.
                if (deckSize == 4)
                    view.findViewById(R.id.single_deck_part).setMinimumWidth(bitmapWidth);
            }
        }
        view.findViewById(R.id.button_single).setOnClickListener(this);
        view.findViewById(R.id.button_double).setOnClickListener(this);
        return view;
    }
}
