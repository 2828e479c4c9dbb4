/*
 * Each test drives the rules part of the settings screen under Robolectric and checks what a later
 * new game or the rated-table dialog makes of it. The first two open the settings screen, run the
 * main looper so the nested rules fragment exists, and change a spinner through its item-selected
 * listener. They then read the shared GameSettingsStore.settings and start a new game, whose round
 * is reached through gameListenerAlias. The third builds two Rules that differ in one combo score
 * and checks which differences describeDifferences shows in an inflated dialog.
 */
package app.soldanor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import app.game.Screen;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesSettingsFragmentTest {

    @Test
    public void aChangedRuleIsUsedByTheNextNewGame() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showScreen(Screen.SETTINGS);
        // Idling the main looper lets the pending screen change commit, so that the fragment
        // lookups below find the fragments.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("Settings");
        // The rules fragment sits in the settings fragment's own child manager, in the rules_group
        // container, so the activity's manager would not find it.
        RulesSettingsFragment rules = (RulesSettingsFragment) settings.getChildFragmentManager().findFragmentById(R.id.rules_group);

        Spinner players = rules.getView().findViewById(R.id.players_spinner);
        players.setSelection(0);
        // The listener is called directly so the rule is stored now, and not on a later layout
        // pass; position 0 is the three-player entry.
        players.getOnItemSelectedListener().onItemSelected(players, null, 0, 0);
        // Three players always exchange through the kitty: 48 cards leave 0 over, so 3 cards.
        assertEquals(3, GameSettingsStore.settings.players);
        assertEquals(3, GameSettingsStore.settings.cardsPassed);
        // With three players the passed-cards row is expected to be hidden, because the count
        // follows from the kitty.
        assertEquals(android.view.View.GONE, rules.getView().findViewById(R.id.passed_cards_item).getVisibility());

        activity.showScreen(Screen.NEW_GAME);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, activity.gameListenerAlias.playerCount);
    }

    @Test
    public void theDeckSpinnerNamesTheDeckTheNextGameDeals() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showScreen(Screen.SETTINGS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("Settings");
        RulesSettingsFragment rules = (RulesSettingsFragment) settings.getChildFragmentManager().findFragmentById(R.id.rules_group);

        Spinner decks = rules.getView().findViewById(R.id.number_of_decks_spinner);
        // Single is the default selection before any change.
        assertEquals("Single", decks.getSelectedItem());
        decks.setSelection(1);
        decks.getOnItemSelectedListener().onItemSelected(decks, null, 1, 0);
        assertEquals("Double", decks.getSelectedItem());

        activity.showScreen(Screen.NEW_GAME);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A double deck is 80 cards: 20 to each of the four seats.
        assertEquals(20, activity.gameListenerAlias.hands[0].length);
    }

    @Test
    public void aTableWhoseComboScoresDifferShowsTheGridWithTheDifferenceInRed() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // mine stands for the player's rules and table for the table's rules, built from mine and
        // then changed in one score.
        Rules mine = new Rules(GameSettingsStore.settings);
        mine.setDeckDefaults(false);                         // the 80-card deck, whose combos the grid shows
        Rules table = new Rules(mine);
        table.comboScores[8][1] += 100;                      // the last row, at the top of the grid

        // One inflated view serves both checks, so the second call has to reset what the first one
        // showed.
        View v = activity.getLayoutInflater().inflate(R.layout.dialog_rated_rules, null);
        table.describeDifferences(v, activity.getResources(), mine);
        assertEquals(View.VISIBLE, v.findViewById(R.id.double_deck_scores).getVisibility());
        // Row 8 of comboScores is drawn as combos_row_0, and column 1 as cell_1, so the changed
        // score is the cell that should turn red.
        assertEquals(Color.RED, ((TextView) v.findViewById(R.id.combos_row_0).findViewById(R.id.cell_1)).getCurrentTextColor());

        // A fresh table, so only row 0 now differs from mine.
        table = new Rules(mine);
        table.comboScores[0][1] += 100;                      // the first row, which the grid leaves out
        table.describeDifferences(v, activity.getResources(), mine);
        assertEquals(View.GONE, v.findViewById(R.id.double_deck_scores).getVisibility());
        // A difference only in the row the grid omits counts as no difference: the grid hides and
        // the text says the rules coincide.
        assertEquals(activity.getString(R.string.RulesCoincide), ((TextView) v.findViewById(R.id.rules)).getText().toString());
    }
}
