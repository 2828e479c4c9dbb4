/*
 * An Android fragment that edits a Rules object through spinners and a grid of score text fields.
 * onCreateView inflates the layout once, fills the spinners whose labels are fixed, and attaches
 * listeners. It then calls refreshSettings, which rebuilds the score-formatted labels, selects
 * every spinner from the current rules fields and shows or hides rows that depend on other
 * settings. onItemSelected writes each choice back into rules, applies linked changes for player
 * count, deck count and surrender, and refreshes when other rows depend on the change.
 * afterTextChanged stores edited combination scores, and the static conventionsShown flag keeps
 * the conventions dialog to one showing until a new view is inflated.
 */
package app.soldanor;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import app.game.Screen;
import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.BaseFragment;

/**
 * Acts as the click, spinner-selection and text-watcher listener for its own views, so each
 * callback tells views apart by view id or by the Editable instance.
 */
public class RulesSettingsFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, TextWatcher {
    /**
     * The rules being edited, mutated in place by every callback; isCurrentMode checks whether it
     * is the same object as the stored active settings.
     */
    public Rules rules;
    
    /**
     * Static, so it is shared by every instance of this fragment; it is set when the conventions
     * dialog opens and cleared in onCreateView.
     */
    public static boolean conventionsShown;
    
    /**
     * Each option array maps a spinner position to the rules value it stands for; indexOf maps a
     * rules value back to a position.
     */
    public int finalScoreOptions[] = new int[]{1000, 1500, 2500, 3000, 3500, 5000, 10000};
    public int initialBidOptions[] = new int[]{100, 150, 190, 200, 250, 300, 350, 500};
    public int incrementAfter60Options[] = new int[]{10, 50};
    public int minMeldOptions[] = new int[]{0, 200};
    public int minScoreOptions[] = new int[]{0, 20, 200};
    public int extraKOptions[] = new int[]{0, 40};
    public int extraMarriageOptions[] = new int[]{40, 80};
    /**
     * Position equals the number of cards passed; entry 0 stays null until onCreateView replaces
     * it with a localized "None" label.
     */
    public String passedCardsLabels[] = new String[]{null, "1", "2", "3", "4"};
    public int playerCountOptions[] = new int[]{3,4};
    /**
     * Replaced by updateKittyOptions whenever kitty exchange is on, so these starting values only
     * apply before that runs.
     */
    public int kittyCardsOptions[] = new int[]{0,1};
    /**
     * A value of 0 is shown with an on/off label instead of the digit (see onCreateView).
     */
    public int maxSetsOptions[] = new int[]{0,2,3};
    
    /**
     * Pairs of {clickable title id, collapsible group id}; onClick toggles the group whose title
     * was tapped.
     */
    public int scoringGroupIds[][] = new int[][]{{R.id.scoring_title, R.id.scoring_group}};
    /**
     * Rows are listed top to bottom, but they map to comboScores in reverse: row r uses
     * comboScores[length - 1 - r].
     */
    public int comboRowIds[] = new int[]{R.id.combos_row_0,R.id.combos_row_1,R.id.combos_row_2,R.id.combos_row_3,R.id.combos_row_4,R.id.combos_row_5,R.id.combos_row_6,R.id.combos_row_7};
    public int cellIds[] = new int[]{R.id.cell_0,R.id.cell_1,R.id.cell_2,R.id.cell_3};

    /**
     * Keeps a reference to the given Rules rather than a copy, so edits are visible to whoever
     * passed it in.
     */
    public RulesSettingsFragment(Rules rules) {
        super();
        this.rules = rules;
    }
    
    /**
     * Compares by reference, so an equal but separate Rules object does not count as the current
     * mode.
     */
    private boolean isCurrentMode() {
        return rules == GameSettingsStore.settings;
    }
    
    /**
     * Returns 0 when the key is not in the array, so a spinner whose rules value matches no option
     * shows its first option.
     */
    private int indexOf(int key, int array[]) {
        for (int i=0; i<array.length; i++)
            if (key == array[i])
                return i;
        return 0;
    }
    
    private String[] toStrings(int intArray[]) {
        String res[] = new String[intArray.length];
        for (int i=0; i<intArray.length; i++)
            res[i] = "" + intArray[i];
        return res;
    }
    
    /**
     * Labels go through rules.formatScore, so they depend on the rules state; that is why
     * refreshSettings rebuilds them each time instead of once in onCreateView.
     */
    private String[] toDisplayStrings(int intArray[]) {
        String res[] = new String[intArray.length];
        for (int i=0; i<intArray.length; i++)
            res[i] = rules.formatScore(intArray[i]);
        return res;
    }
    
    /**
     * The two choices are the deal remainder and the remainder plus one card per player.
     */
    private void updateKittyOptions() {
        if (!rules.kittyExchange)
            return;
        // For example, with doubleDeck off and 3 players: 80 % 3 = 2, so the options become {2,
        // 5}; with doubleDeck on and 3 players: 48 % 3 = 0, giving {0, 3}.
        int deckCards = rules.doubleDeck ? 48 : 80;
        kittyCardsOptions = new int[2];
        kittyCardsOptions[0] = deckCards % rules.players;
        kittyCardsOptions[1] = rules.players + kittyCardsOptions[0];
        // The spinner is reset before selecting, and a cardsPassed value not in the new pair
        // selects index 0.
        setSpinnerItems(R.id.kitty_cards_spinner, toStrings(kittyCardsOptions));
        ((Spinner)rootView.findViewById(R.id.kitty_cards_spinner)).setSelection(indexOf(rules.cardsPassed, kittyCardsOptions));
    }
    
    /**
     * The dialog opens only for a single deck with 4 players and at most once until
     * conventionsShown is cleared; with no attached activity it does nothing.
     */
    private void showConventionsDialog() {
        MainActivity ctx = (MainActivity)getActivity();
        if (ctx == null)
            return;
        if (!rules.doubleDeck && !conventionsShown && rules.players == 4) {
            conventionsShown = true;
            ctx.showScreen(Screen.DIALOG_CONVENTIONS);
        }
    }

    /**
     * Finds the edited cell by comparing each EditText's Editable to s by reference, then stores
     * the parsed score, but only for a single deck. Text that fails to parse, including empty
     * text, is caught and leaves the stored score as it was. setText calls in refreshSettings also
     * reach this watcher.
     */
    @Override
    public void afterTextChanged(Editable s) {
        // customizing scores
        if (!rules.doubleDeck)
            for (int r=0; r<comboRowIds.length; r++)
                for (int c=0; c<cellIds.length; c++)
                    if  (((EditText)rootView.findViewById(comboRowIds[r]).findViewById(cellIds[c])).getText() == s)
                        try {
                            String score = ((EditText)rootView.findViewById(comboRowIds[r]).findViewById(cellIds[c])).getText().toString();
                            // The entered number is multiplied by 10 only when fractionalPoints is
                            // on and cardsPoints is 0, so with both set, typing 25 stores 250.
                            rules.comboScores[rules.comboScores.length - 1 - r][c] = Integer.parseInt(score) * (!rules.fractionalPoints || rules.cardsPoints != 0 ? 1 : 10);
                        } catch (Exception e) {}
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
    }
    
    /**
     * A tap on a scoring title toggles its group; the default-rules button resets rules for the
     * current deck type and redraws every control.
     */
    @Override
    public void onClick(View view) {
        MainActivity ctx = (MainActivity)getActivity();
        if (ctx == null)
            return;
        
        for (int i=0; i<scoringGroupIds.length; i++)
            if (view.getId() == scoringGroupIds[i][0]) {
                // The group counts as opening when it is currently GONE; the background, the
                // plus/minus icon and the visibility then all follow that one flag.
                boolean open = getActivity().findViewById(scoringGroupIds[i][1]).getVisibility() == View.GONE;
                view.setBackgroundResource(open ? R.drawable.options_group_open : R.drawable.options_group_closed);
                ((ImageView)view.findViewById(R.id.imageGroup)).setImageResource(open ? R.drawable.options_minus : R.drawable.options_plus);
                ctx.findViewById(scoringGroupIds[i][1]).setVisibility(open ? View.VISIBLE : View.GONE);
            }
        if (view.getId() == R.id.button_default_rules) {
            // Passes the current doubleDeck value, so resetting keeps the chosen deck count.
            rules.setDeckDefaults(rules.doubleDeck);
            refreshSettings();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // A view that was built before is reused; it is first detached from its old parent,
        // because Android refuses to add a view that already has a parent.
        if (rootView != null) {
            if (rootView.getParent() != null)
                ((ViewGroup)rootView.getParent()).removeView(rootView);
            return rootView;
        }
        rootView = inflater.inflate(R.layout.rules_settings, container, false);
        
        for (int i=0; i<scoringGroupIds.length; i++) {
            rootView.findViewById(scoringGroupIds[i][0]).setOnClickListener(this);
            rootView.findViewById(scoringGroupIds[i][1]).setVisibility(View.GONE);
        }
        
        // Needs a Context for getString, so the label is filled here and not in the field
        // initializer.
        passedCardsLabels[0] = getString(R.string.None);
        setSpinnerItems(R.id.passed_cards_spinner, passedCardsLabels);
        String maxSetsLabels[] = toStrings(maxSetsOptions);
        // Replaces the label for the 0 option with the second entry of the on/off array, leaving 2
        // and 3 as digits.
        maxSetsLabels[0] = getResources().getStringArray(R.array.on_off)[1];
        setSpinnerItems(R.id.max_sets_spinner, maxSetsLabels);
        setSpinnerItems(R.id.players_spinner, toStrings(playerCountOptions));
        setSpinnerItems(R.id.number_of_decks_spinner, getResources().getStringArray(R.array.single_double));
        setSpinnerItems(R.id.meld_bidding_spinner, getResources().getStringArray(R.array.on_off));
        setSpinnerItems(R.id.need_marriage_spinner, getResources().getStringArray(R.array.yes_no));
        setSpinnerItems(R.id.stick_the_dealer_spinner, getResources().getStringArray(R.array.on_off));
        setSpinnerItems(R.id.surrender_spinner, getResources().getStringArray(R.array.surrender_play));
        setSpinnerItems(R.id.play_high_spinner, getResources().getStringArray(R.array.any_trumps));
        setSpinnerItems(R.id.min_score_penalty_spinner, getResources().getStringArray(R.array.min_score_penalty_modes));
        setSpinnerItems(R.id.taking_all_bonus_spinner, getResources().getStringArray(R.array.on_off));
        setSpinnerItems(R.id.must_bid_to_win_spinner, getResources().getStringArray(R.array.on_off));
        setSpinnerItems(R.id.trailing_zeros_spinner, getResources().getStringArray(R.array.on_off));
        setSpinnerItems(R.id.show_kitty_spinner, getResources().getStringArray(R.array.on_off));
        
        // Every combo cell gets the watcher, including in double-deck mode; afterTextChanged
        // itself ignores edits when doubleDeck is on.
        for (int r=0; r<comboRowIds.length; r++)
            for (int c=0; c<cellIds.length; c++)
                ((EditText)rootView.findViewById(comboRowIds[r]).findViewById(cellIds[c])).addTextChangedListener(this);
        
        rootView.findViewById(R.id.button_default_rules).setOnClickListener(this);
        refreshSettings();
        // Cleared after the first refresh, so the initial spinner selections cannot count as
        // having shown the dialog.
        conventionsShown = false;
        return rootView;
    }
    
    /**
     * Dispatches on the spinner id and writes the chosen option into rules. Branches that change
     * what other rows show or offer call refreshSettings, and several first compare old and new
     * values so that re-selecting the same value triggers no side effects.
     */
    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        if (parent.getId() == R.id.players_spinner) {
            // Three players forces kitty exchange on, while four players switches stick-the-dealer
            // on.
            rules.players = playerCountOptions[position];
            if (rules.players == 3)
                rules.kittyExchange = true;
            else
                rules.stickTheDealer = true; 
            // If cardsPassed no longer matches the deal remainder, it is reset. Example: single
            // deck, 3 players, cardsPassed 4 → 80 % 3 = 2 but 4 % 3 = 1, so cardsPassed becomes 2
            // + 3 = 5; with 4 players and cardsPassed 5 → 80 % 4 = 0 but 5 % 4 = 1, so it becomes
            // 0.
            if (rules.kittyExchange && ((rules.doubleDeck ? 48 : 80) % rules.players != (rules.cardsPassed % rules.players)))
                rules.cardsPassed = (rules.doubleDeck ? 48 : 80) % rules.players + (rules.players == 3 ? rules.players : 0);
            refreshSettings();
        }
        // The conventions dialog is offered only when the bid actually changed, the rules are the
        // active settings and 4 players are set.
        if (parent.getId() == R.id.initial_bid_spinner)
            if (rules.initialBid != initialBidOptions[position]) {
                rules.initialBid = initialBidOptions[position];
                if (isCurrentMode() && rules.players == 4)
                    showConventionsDialog();
            }
        if (parent.getId() == R.id.increment_after_60_spinner)
            rules.bidIncrement = incrementAfter60Options[position];
        if (parent.getId() == R.id.min_meld_spinner)
            if (rules.minimumMeld != minMeldOptions[position]) {
                rules.minimumMeld = minMeldOptions[position];
                // A minimum meld above 0 moves allowSurrender away from 1, the mode that hides the
                // surrender scoring row.
                if (rules.minimumMeld > 0 && rules.allowSurrender == 1) {
                    rules.allowSurrender = 2;
                    refreshSettings();
                }
            }
        
        if (parent.getId() == R.id.min_score_spinner) {
            rules.minimumTricksScore = minScoreOptions[position];
            refreshSettings();
        }
        // Position 0 is the "None" label; choosing it turns kitty exchange on with 0 passed cards,
        // while positions 1 to 4 pass that many cards without a kitty.
        if (parent.getId() == R.id.passed_cards_spinner && rules.players == 4) {
            rules.cardsPassed = position;
            rules.kittyExchange = position == 0;
            refreshSettings();
        }
        // Only the kitty row visibility is updated here rather than a full refresh; the show-kitty
        // row needs a kitty with at least one card.
        if (parent.getId() == R.id.kitty_cards_spinner && rules.kittyExchange) {
            rules.cardsPassed = kittyCardsOptions[position];
            rootView.findViewById(R.id.show_kitty_item).setVisibility(rules.kittyExchange && rules.cardsPassed > 0 ? View.VISIBLE : View.GONE);
        }
        if (parent.getId() == R.id.max_sets_spinner)
            rules.maxSets = maxSetsOptions[position];
        if (parent.getId() == R.id.final_score_spinner)
            rules.finalScore = finalScoreOptions[position];
        // The surrender-mode position is stored directly as surrenderScore, which refreshSettings
        // then uses as the selection index.
        if (parent.getId() == R.id.surrender_mode_spinner)
            rules.surrenderScore = position;
        if (parent.getId() == R.id.extra_k_spinner)
            rules.extraKingWithRun = extraKOptions[position];
        if (parent.getId() == R.id.extra_marriage_spinner)
            rules.extraMarriageWithRun = extraMarriageOptions[position];
        if (parent.getId() == R.id.cards_points_spinner && rules.cardsPoints != position) {
            rules.cardsPoints = position;
            refreshSettings();
        }
        // Position 0 means double deck. Switching to a single deck applies a fixed set of presets
        // before the refresh, so the spinners show the new values.
        if (parent.getId() == R.id.number_of_decks_spinner && rules.doubleDeck != (position == 0)) {
            rules.doubleDeck = position == 0;
            if (!rules.doubleDeck) {
                rules.initialBid = 500;
                rules.minimumMeld = 200;
                rules.minimumTricksScore = 200;
                rules.finalScore = 5000;
                rules.minimumScorePenalty = false;
                rules.mustHaveMarriage = true;
            }
            refreshSettings();
            if (!rules.doubleDeck && isCurrentMode() && rules.players == 4)
                showConventionsDialog();
        }
        // Position 0 turns bonusOption on, and only turning it on for the active settings can open
        // the conventions dialog.
        if (parent.getId() == R.id.meld_bidding_spinner && rules.bonusOption != (position == 0)) {
            rules.bonusOption = position == 0;
            if (rules.bonusOption && isCurrentMode())
                showConventionsDialog();
        }
        if (parent.getId() == R.id.need_marriage_spinner) {
            rules.mustHaveMarriage = position == 0;
            // As with minimum meld, requiring a marriage moves allowSurrender from 1 to 2 and
            // refreshes.
            if (rules.mustHaveMarriage && rules.allowSurrender == 1) {
                rules.allowSurrender = 2;
                refreshSettings();
            }
        }
        // The position is stored directly as allowSurrender; 1 hides the surrender-mode row.
        if (parent.getId() == R.id.surrender_spinner) {
            rules.allowSurrender = position;
            rootView.findViewById(R.id.surrender_mode_item).setVisibility(rules.allowSurrender == 1 ? View.GONE : View.VISIBLE);
        }
        if (parent.getId() == R.id.stick_the_dealer_spinner)
            rules.stickTheDealer = position == 0;
        if (parent.getId() == R.id.play_high_spinner)
            rules.playHigherCards = position == 0;
        if (parent.getId() == R.id.min_score_penalty_spinner)
            rules.minimumScorePenalty = position == 0;
        if (parent.getId() == R.id.taking_all_bonus_spinner)
            rules.takingAllBonus = position == 0;
        if (parent.getId() == R.id.must_bid_to_win_spinner)
            rules.mustBidToWin = position == 0;
        // The refresh is needed because this flag changes how formatScore writes every score label
        // and combo cell.
        if (parent.getId() == R.id.trailing_zeros_spinner && rules.fractionalPoints != (position == 0)) {
            rules.fractionalPoints = position == 0;
            refreshSettings();
        }
        if (parent.getId() == R.id.show_kitty_spinner)
            rules.showKittyCards = position == 0;
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
        
    }
    
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        
    }

    /**
     * Rebuilds the labels that depend on formatScore or the deck type, then sets every spinner and
     * text cell from rules, then sets row visibility. It uses rootView without checks, so it must
     * run only after onCreateView has inflated it.
     */
    public void refreshSettings() {
        ((TextView)rootView.findViewById(R.id.increment_after_60_title)).setText(String.format(getString(R.string.BidIncrementAfter60), rules.formatScore(600)));
                
        setSpinnerItems(R.id.initial_bid_spinner, toDisplayStrings(initialBidOptions));
        setSpinnerItems(R.id.final_score_spinner, toDisplayStrings(finalScoreOptions));
        setSpinnerItems(R.id.increment_after_60_spinner, toDisplayStrings(incrementAfter60Options));
        setSpinnerItems(R.id.min_meld_spinner, toDisplayStrings(minMeldOptions));
        setSpinnerItems(R.id.min_score_spinner, toDisplayStrings(minScoreOptions));
        setSpinnerItems(R.id.extra_k_spinner, toDisplayStrings(extraKOptions));
        setSpinnerItems(R.id.extra_marriage_spinner, toDisplayStrings(extraMarriageOptions));
        
        // Builds three cards-points labels, one per meldPoints column i, joining the values for j
        // = 5 down to 0 with "-". The j = 0 value is left out unless doubleDeck is on, so a single
        // deck gives five values per label instead of six. Only the first label is passed through
        // formatScore.
        String[] h = new String[3];
        for (int i=0; i<h.length; i++) {
            h[i] = "";
            for (int j=5; j>=0; j--) {
                if (rules.doubleDeck || j != 0)
                    h[i] += h[i].length() > 0 ? "-" : "";
                if (rules.doubleDeck || j != 0)
                    h[i] += i == 0 ? rules.formatScore(Cards.meldPoints(j, i)) : Cards.meldPoints(j, i) + "";
            }
        }
        setSpinnerItems(R.id.cards_points_spinner, h);
        
        h = new String[4];
        h[0] = getString(R.string.NoPoints);
        h[1] = getString(R.string.Meld);
        // The surrender point amounts are doubled for a single deck, so options read 250 and 500
        // rather than 125 and 250.
        h[2] = String.format(getString(R.string.MeldPlusPoints), rules.formatScore(125 * (rules.doubleDeck ? 1 : 2)));
        h[3] = String.format(getString(R.string.MeldPlusPoints), rules.formatScore(250 * (rules.doubleDeck ? 1 : 2)));
        setSpinnerItems(R.id.surrender_mode_spinner, h);
        
        // Runs before the spinner selections below, so the kitty spinner already holds options
        // that match the current player and deck counts.
        updateKittyOptions();
        
        ((Spinner)rootView.findViewById(R.id.players_spinner)).setSelection(indexOf(rules.players, playerCountOptions));
        ((Spinner)rootView.findViewById(R.id.initial_bid_spinner)).setSelection(indexOf(rules.initialBid, initialBidOptions));
        ((Spinner)rootView.findViewById(R.id.increment_after_60_spinner)).setSelection(indexOf(rules.bidIncrement, incrementAfter60Options));
        ((Spinner)rootView.findViewById(R.id.min_meld_spinner)).setSelection(indexOf(rules.minimumMeld, minMeldOptions));
        ((Spinner)rootView.findViewById(R.id.min_score_spinner)).setSelection(indexOf(rules.minimumTricksScore, minScoreOptions));
        ((Spinner)rootView.findViewById(R.id.passed_cards_spinner)).setSelection(rules.kittyExchange ? 0 : rules.cardsPassed);
        ((Spinner)rootView.findViewById(R.id.final_score_spinner)).setSelection(indexOf(rules.finalScore, finalScoreOptions));
        ((Spinner)rootView.findViewById(R.id.extra_k_spinner)).setSelection(indexOf(rules.extraKingWithRun, extraKOptions));
        ((Spinner)rootView.findViewById(R.id.extra_marriage_spinner)).setSelection(indexOf(rules.extraMarriageWithRun, extraMarriageOptions));
        
        ((Spinner)rootView.findViewById(R.id.surrender_mode_spinner)).setSelection(rules.surrenderScore);
        ((Spinner)rootView.findViewById(R.id.cards_points_spinner)).setSelection(rules.cardsPoints);
        ((Spinner)rootView.findViewById(R.id.number_of_decks_spinner)).setSelection(rules.doubleDeck ? 0 : 1);
        ((Spinner)rootView.findViewById(R.id.meld_bidding_spinner)).setSelection(rules.bonusOption ? 0 : 1);
        ((Spinner)rootView.findViewById(R.id.need_marriage_spinner)).setSelection(rules.mustHaveMarriage ? 0 : 1);
        ((Spinner)rootView.findViewById(R.id.surrender_spinner)).setSelection(rules.allowSurrender);
        ((Spinner)rootView.findViewById(R.id.play_high_spinner)).setSelection(rules.playHigherCards ? 0 : 1);
        ((Spinner)rootView.findViewById(R.id.min_score_penalty_spinner)).setSelection(rules.minimumScorePenalty ? 0 : 1);
        ((Spinner)rootView.findViewById(R.id.taking_all_bonus_spinner)).setSelection(rules.takingAllBonus ? 0 : 1);
        ((Spinner)rootView.findViewById(R.id.must_bid_to_win_spinner)).setSelection(rules.mustBidToWin ? 0 : 1);
        ((Spinner)rootView.findViewById(R.id.trailing_zeros_spinner)).setSelection(rules.fractionalPoints ? 0 : 1);
        ((Spinner)rootView.findViewById(R.id.show_kitty_spinner)).setSelection(rules.showKittyCards ? 0 : 1);
        ((Spinner)rootView.findViewById(R.id.stick_the_dealer_spinner)).setSelection(rules.stickTheDealer ? 0 : 1);
        ((Spinner)rootView.findViewById(R.id.max_sets_spinner)).setSelection(indexOf(rules.maxSets, maxSetsOptions));
        // Writes every combo cell in reverse row order, using formatScore.
        for (int r=0; r<comboRowIds.length; r++)
            for (int c=0; c<cellIds.length; c++)
                ((EditText)rootView.findViewById(comboRowIds[r]).findViewById(cellIds[c])).setText(rules.formatScore(rules.comboScores[rules.comboScores.length - 1 - r][c]));
        
        // Visibility is recomputed from the final rules state, so rows whose controlling setting
        // changed during the selection callbacks are shown or hidden to match.
        rootView.findViewById(R.id.surrender_mode_item).setVisibility(rules.allowSurrender == 1 ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.min_score_penalty_item).setVisibility(rules.minimumTricksScore > 0 ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.trailing_zeros_item).setVisibility(rules.cardsPoints == 0 ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.extra_k_item).setVisibility(rules.doubleDeck ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.extra_marriage_item).setVisibility(rules.doubleDeck ? View.VISIBLE : View.GONE);
        // The meld-bidding row appears only for a single deck with 4 players on the active
        // settings, the same case in which the conventions dialog can open.
        rootView.findViewById(R.id.meld_bidding_item).setVisibility(!rules.doubleDeck && isCurrentMode() && rules.players == 4 ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.double_deck_scores).setVisibility(!rules.doubleDeck ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.rules_notice).setVisibility(isCurrentMode() ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.passed_cards_item).setVisibility(rules.players == 4 ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.stick_the_dealer_item).setVisibility(rules.players == 3 ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.kitty_cards_item).setVisibility(rules.kittyExchange ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.show_kitty_item).setVisibility(rules.kittyExchange && rules.cardsPassed > 0 ? View.VISIBLE : View.GONE);
    }
}
