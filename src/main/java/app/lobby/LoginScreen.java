/*
 * Drives the login screen, which switches one inflated layout between states by toggling view
 * visibility: a list of saved accounts, a button menu (accountsMode true), and forms for login,
 * registration, account deletion or password recovery. Clicks from the buttons and from
 * account-list rows all arrive in onClick, which finds the row position from the clicked view's
 * parent and hands validated input to the game controller, its credential store or the navigator.
 * onBackPressed steps back from a form to the menu, from the menu to the list, then to the main
 * menu. Static helpers find the fragment by its tag so other code can fill fields or open the
 * recovery form.
 */
package app.lobby;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.game.Screen;
import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.BackHandler;
import com.cyvanor.soldanor.utils.BaseFragment;

import java.util.Locale;

public class LoginScreen extends BaseFragment implements View.OnClickListener, BackHandler {

    /**
     * Kept across onCreateView calls so form state survives view recreation; every helper reads
     * it, so none may run before the first onCreateView.
     */
    private View rootView;
    /**
     * While true, a login press in the menu requests stored credentials; the next press opens the
     * recovery form instead, and showRecoverForm sets it back to true.
     */
    private boolean loginReady = true;
    /**
     * True in the button menu, where the buttons open forms; false once a form is shown, so the
     * same buttons then submit it.
     */
    private boolean accountsMode;

    private boolean canSubmit(){
        return true;
    }

    public static void showRecoverScreen(MainActivity activity){
        // Does nothing when no fragment with this tag is in the fragment manager.
        LoginScreen loginScreen = (LoginScreen) activity.getSupportFragmentManager().findFragmentByTag("LOGIN SCREEN");
        if (loginScreen != null){
            loginScreen.showRecoverForm();
        }
    }

    /**
     * A null argument leaves the matching field unchanged, so callers can fill only some fields;
     * the fragment's rootView must already exist.
     */
    public static void fillLoginFields(MainActivity activity, String nickname, String email, String password){
        LoginScreen loginScreen = (LoginScreen) activity.getSupportFragmentManager().findFragmentByTag("LOGIN SCREEN");
        if (loginScreen != null) {
            if (nickname != null){
                ((EditText) loginScreen.rootView.findViewById(R.id.edit_nickname)).setText(nickname);
            }
            if (email != null) {
                ((EditText) loginScreen.rootView.findViewById(R.id.edit_email)).setText(email);
            }
            if (password != null) {
                ((EditText) loginScreen.rootView.findViewById(R.id.edit_password)).setText(password);
            }
        }
    }

    /**
     * Hides the account list and every form field and shows the login, register and delete
     * buttons, which is the button menu.
     */
    private void showAccountList(){
        rootView.findViewById(R.id.accounts_list).setVisibility(View.GONE);
        rootView.findViewById(R.id.button_login).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.button_register).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.button_delete_from_server).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.button_recover).setVisibility(View.GONE);
        rootView.findViewById(R.id.hint_old_account).setVisibility(View.GONE);
        rootView.findViewById(R.id.legal_text).setVisibility(View.GONE);
        setEmailVisible(false);
        setNicknameVisible(false);
        setPasswordVisible(false);
        setCodeVisible(false);
        accountsMode = true;
    }

    private void setCodeVisible(boolean visible){
        rootView.findViewById(R.id.title_code).setVisibility(visible ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.edit_code).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setEmailVisible(boolean visible){
        rootView.findViewById(R.id.title_email).setVisibility(visible ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.edit_email).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setNicknameVisible(boolean visible){
        rootView.findViewById(R.id.title_nickname).setVisibility(visible ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.edit_nickname).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setPasswordVisible(boolean visible){
        rootView.findViewById(R.id.title_password).setVisibility(visible ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.edit_password).setVisibility(visible ? View.VISIBLE: View.GONE);
    }

    private boolean validateEmail(){
        String email = getEmail();
        if (email != null && email.length() >= 5 && email.contains("@") && email.contains(".")){
            return true;
        }
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null){
            activity.navigator.postAction(Screen.DIALOG_ERROR, String.format(getString(R.string.InvalidEmail), email));
        }
        return false;
    }

    /**
     * Newlines become spaces before trimming, so pasted multi-line text becomes one line.
     */
    private String getCode(){
        return ((EditText)rootView.findViewById(R.id.edit_code)).getText().toString()
                .replace('\n', ' ').trim();
    }

    private String getEmail(){
        // Lower-casing with Locale.ROOT gives the same result on every device locale, avoiding
        // locale-specific rules such as the Turkish dotless i.
        return ((EditText)rootView.findViewById(R.id.edit_email)).getText().toString()
                .replace('\n', ' ').trim().toLowerCase(Locale.ROOT);
    }

    private String getNickname(){
        return ((EditText)rootView.findViewById(R.id.edit_nickname)).getText().toString()
                .replace('\n', ' ').trim();
    }

    private String getPassword(){
        return ((EditText)rootView.findViewById(R.id.edit_password)).getText().toString()
                .replace('\n', ' ').trim();
    }

    /**
     * The trimmed text needs at least one character, so a nickname of only spaces is rejected.
     */
    private boolean validateNickname(){
        String nickname = getNickname();
        if (nickname != null && nickname.length() >= 1){
            return true;
        }
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null){
            activity.navigator.postAction(Screen.DIALOG_ERROR, String.format(getString(R.string.NicknameTooShort), nickname));
        }
        return false;
    }


    /**
     * After the adapter reloads, fewer than two rows means only the last row, which opens the
     * login form, is left, so the button menu is shown directly.
     */
    public void refreshAccounts(){
        ListView listView = (ListView) rootView.findViewById(R.id.accounts_list);
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
        if (listView.getAdapter().getCount() < 2){
            showAccountList();
        }
    }

    /**
     * Reuses the login button: with accountsMode false, the next login press signs in with email
     * and password, and the recover button starts recovery for the typed email.
     */
    public void showRecoverForm(){
        loginReady = true;
        setEmailVisible(true);
        setPasswordVisible(true);
        rootView.findViewById(R.id.button_register).setVisibility(View.GONE);
        rootView.findViewById(R.id.button_delete_from_server).setVisibility(View.GONE);
        rootView.findViewById(R.id.button_recover).setVisibility(View.VISIBLE);
        accountsMode = false;
    }

    @Override
    public boolean onBackPressed() {
        // A hidden list means the button menu or a form is showing.
        if (rootView.findViewById(R.id.accounts_list).getVisibility() == View.GONE){
            if (!accountsMode){
                showAccountList();
                return true;
            } else if (((ListView)rootView.findViewById(R.id.accounts_list)).getCount() >= 2){
                // back to account list
                rootView.findViewById(R.id.accounts_list).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.button_login).setVisibility(View.GONE);
                rootView.findViewById(R.id.button_register).setVisibility(View.GONE);
                rootView.findViewById(R.id.button_delete_from_server).setVisibility(View.GONE);
                rootView.findViewById(R.id.button_recover).setVisibility(View.GONE);
                rootView.findViewById(R.id.hint_old_account).setVisibility(View.GONE);
                rootView.findViewById(R.id.legal_text).setVisibility(View.GONE);
                return true;
            }
        }
        // Reached when the list is already visible, or the menu has fewer than two list rows to
        // fall back to; the back event is always consumed.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null){
            activity.showScreen(Screen.MENU);
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;

        activity.soundPlayer.playSound(R.raw.click);

        // A tap on the background acts as back, after which the id checks below still run.
        if (view == rootView){
            onBackPressed();
        }

        ListView listView = (ListView) rootView.findViewById(R.id.accounts_list);
        // Row buttons sit inside a list row, so the position comes from the button's parent; only
        // the row-button branches below use it.
        int position = listView.getPositionForView((View) view.getParent());

        if (view.getId() == R.id.button_login_with_account){
            // the last list item opens the login form
            if (position == listView.getAdapter().getCount() - 1){
                showAccountList();
            }  else {
                activity.gameController.loginWithSlot(position);
            }
        }

        if (view.getId() == R.id.button_delete){
            // The stored entry for the tapped row is handed to the delete-account dialog.
            activity.navigator.postAction(Screen.DIALOG_DELETE_ACCOUNT, activity.gameController.credentialStore.getEntry(position));
        }

        if (view.getId() == R.id.button_login){
            if (accountsMode) {
                // The first press asks the credential store for saved credentials; a second press
                // before showRecoverForm resets the flag opens the recovery form.
                if (loginReady){
                    activity.gameController.credentialStore.requestCredentials();
                    loginReady = false;
                }  else {
                    showRecoverForm();
                }
            }  else {
                if (validateEmail() && canSubmit()) {
                    activity.gameController.signInWithPassword(getEmail(), getPassword());
                }
            }
        }

        if (view. getId() == R.id.button_register){
            if (accountsMode) {
                // Offers stored hints from the credential store while revealing the full
                // registration form, including the old-account hint and the legal text.
                activity.gameController.credentialStore.showHintPicker();
                setEmailVisible(true);
                setNicknameVisible(true);
                setPasswordVisible(true);
                rootView.findViewById(R.id.button_login).setVisibility(View.GONE);
                rootView.findViewById(R.id.button_recover).setVisibility(View.GONE);
                rootView.findViewById(R.id.button_delete_from_server).setVisibility(View.GONE);
                rootView.findViewById(R.id.hint_old_account).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.legal_text).setVisibility(View.VISIBLE);
                accountsMode = false;
            }  else {
                if (validateEmail() && validateNickname() && canSubmit()){
                    // Registration goes through the terms dialog, which receives the email with
                    // all spaces removed, plus the nickname and password.
                    activity.navigator.showDialog(new TermsDialogFragment(getEmail().replaceAll(" ",""), getNickname(), getPassword()));
                }
            }
        }

        if (view. getId() == R.id.button_delete_from_server){
            if (accountsMode){

                // Opens the deletion form, email plus code, with login and register hidden.
                activity.gameController.credentialStore.showHintPicker();
                setEmailVisible(true);
                setCodeVisible(true);
                rootView.findViewById(R.id.button_login).setVisibility(View.GONE);
                rootView.findViewById(R.id.button_register).setVisibility(View.GONE);
                accountsMode = false;
            }  else {
                if (validateEmail()) {
                    // Like registration, the email is sent with spaces removed, together with the
                    // typed code.
                    activity.gameController.requestAccountDeletion(getEmail().replaceAll(" ",""), getCode());
                }
            }
        }

        if (view.getId() == R.id.button_recover){
            if (validateEmail()) {
                // Recovery uses the email exactly as getEmail returns it, without removing inner
                // spaces.
                activity.gameController.startPasswordRecovery(getEmail());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A retained rootView is detached from its previous parent before being returned, because
        // a view can have only one parent at a time.
        if (rootView != null) {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
            return rootView;
        }

        rootView = inflater.inflate(R.layout.login_screen, container, false);

        // The adapter wraps the credential store's entries and sends row clicks back to this
        // fragment.
        MainActivity activity = (MainActivity) getActivity();

        ((ListView) rootView.findViewById(R.id.accounts_list)).setAdapter(
                new AccountsAdapter(activity, activity.gameController.credentialStore.entries, this));
        rootView.findViewById(R.id.button_login).setOnClickListener(this);
        rootView.findViewById(R.id.button_register).setOnClickListener(this);
        rootView.findViewById(R.id.button_delete_from_server).setOnClickListener(this);
        rootView.findViewById(R.id.button_recover).setOnClickListener(this);
        String str = getString(R.string.LegalText);
        String policyUrl = "http://games.example/policy.html";
        // the text between [ and ] becomes a link to the policy page
        int first = str.indexOf('[');
        if (first >= 0) {
            int last = str.indexOf(']', first);
            if (last > 0) {
                // For example "Read [Policy] here" becomes "Read <a href=...>Policy</a> here";
                // without a closing ']' the text stays unchanged.
                str = str.substring(0, first) + String.format("<a href=\"%2$s\">%1$s</a>", str.substring(first + 1, last), policyUrl) + str.substring(last + 1);
            }
        }
        Spanned spannedText;
        // The flag-taking fromHtml exists only from API 24 (N); older devices use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spannedText = Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY);
        }  else {
            //noinspection deprecation
            spannedText = Html.fromHtml(str);
        }
        ((TextView) rootView.findViewById(R.id.legal_text)).setText(spannedText);
        ((TextView) rootView.findViewById(R.id.legal_text)).setMovementMethod(LinkMovementMethod.getInstance());
        // Background taps reach onClick, which treats them as back.
        rootView.setOnClickListener(this);

        // With no stored credentials there is nothing to list, so the screen opens on the button
        // menu.
        if (activity.gameController.credentialStore.getEntryCount() == 0){
            showAccountList();
        }

        return rootView;
    }
}
