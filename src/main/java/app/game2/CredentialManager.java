/*
 * Keeps a list of locally remembered accounts (SavedCredential) and links it to Play Services
 * credential storage. requestCredentials asks the client for a stored credential.
 * onCredentialRetrieved then signs in with a password, fills the login fields, or starts a
 * resolution dialog (request 1300) whose outcome returns through onActivityResult. Other failures
 * fall back to the recovery screen and the hint picker (request 1301). setAccount must record the
 * account and password before saveEntry, because saveCredential only writes to the client when a
 * pending password exists for that account. saveEntry, the removals and writeEntries lock on
 * entries and persist through settingsStore.
 */
package app.game2;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResponse;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.CredentialsClient;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;
import com.cyvanor.soldanor.MainActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import app.lobby.LoginScreen;
import app.soldanor.GameSettingsStore;

public class CredentialManager {

    private final MainActivity activity;
    /**
     * Stays null when Play Services is unavailable; requestCredentials, deleteCredential,
     * saveCredential and showHintPicker check it before use.
     */
    private CredentialsClient client;
    /**
     * Raw list of SavedCredential, most recently saved first, because saveEntry inserts at index
     * 0.
     */
    final public ArrayList entries;

    /**
     * Account and password recorded by setAccount, and consumed by saveCredential.
     */
    private String accountId;
    private String pendingPassword;
    /**
     * Last credential retrieved or saved; deleteCredential can only delete this one.
     */
    private Credential savedCredential;

    public CredentialManager(final MainActivity activity) {
        this.activity = activity;
        entries = new ArrayList();
        final GoogleApiAvailability gAPI = GoogleApiAvailability.getInstance();
        if (gAPI.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
            client = Credentials.getClient(activity);
        }
    }

    /**
     * Callback for requestCredentials; it is reached with request code 1300 again through
     * onActivityResult when a resolution dialog is needed.
     */
    private void onCredentialRetrieved(final Task<CredentialRequestResponse> task) {
        if (task.isSuccessful()) {
            Credential credential = task.getResult().getCredential();
            this.savedCredential = task.getResult().getCredential();
            // A stored password signs in at once, using the id lower-cased and trimmed; otherwise
            // the fields are prefilled and the user completes recovery.
            if (credential.getPassword() != null) {
                activity.gameController.signInWithPassword(credential.getId().toLowerCase().trim(), credential.getPassword());
                return;
            }
            LoginScreen.fillLoginFields(activity, credential.getName(), credential.getId(), credential.getPassword());
            LoginScreen.showRecoverScreen(activity);
            return;
        } else {
            final Exception ex = task.getException();
            // The dialog's result arrives in onActivityResult with code 1300; if it cannot be
            // started, control falls through to the fallback below.
            if (ex instanceof ResolvableApiException) {
                try {
                    final ResolvableApiException resolvable = (ResolvableApiException) ex;
                    resolvable.startResolutionForResult(activity, 1300);
                    return;
                } catch (Exception e) {

                }
            }
        }
        // Reached on a non-resolvable failure or when the resolution could not start.
        LoginScreen.showRecoverScreen(activity);
        showHintPicker();
    }

    /**
     * Success needs no action; a resolvable failure starts a dialog with request code 1302.
     */
    private void onCredentialSaved(final Task<Void> task) {
        if (!task.isSuccessful()) {
            final Exception ex = task.getException();
            if (ex instanceof ResolvableApiException) {
                final ResolvableApiException resolvable = (ResolvableApiException) ex;
                try {
                    resolvable.startResolutionForResult(activity, 1302);
                    return;
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Entries lacking an account id, name or origin are ignored. Otherwise the store is updated
     * first and the entry moves to the front. Example: with [A, B, C], saving a changed B gives
     * [B', A, C]. An identical entry already at index 0 returns early without saving settings.
     */
    public void saveEntry(final SavedCredential entry) {
        if (entry.accountId == null || entry.name == null || entry.origin == null) {
            return;
        }
        this.saveCredential(entry);
        synchronized (entries) {
            int i = 0;
            // Finds the first entry with the same account id; i equals size when there is none.
            while (i < entries.size()) {
                final SavedCredential pr = (SavedCredential) entries.get(i);
                if (pr.accountId.equals(entry.accountId)) {
                    break;
                }
                ++i;
            }
            if (i < entries.size()) {
                final SavedCredential pr = (SavedCredential) entries.get(i);
                if (pr.matches(entry) && i == 0) {
                    return;
                }
                entries.remove(i);
            }
            entries.add(0, entry);
        }
        activity.settingsStore.save();
    }

    /**
     * Without a client, goes straight to recovery and the hint picker. Exceptions from the request
     * are swallowed, so no fallback UI appears then.
     */
    public void requestCredentials() {
        if (client == null) {
            LoginScreen.showRecoverScreen(activity);
            showHintPicker();
            return;
        }
        try {
            client.disableAutoSignIn();
            final CredentialRequest request = new CredentialRequest.Builder().setPasswordLoginSupported(true).build();
            client.request(request).addOnCompleteListener(task -> onCredentialRetrieved(task));
        } catch (Exception e) {

        }
    }

    /**
     * Walks backwards so that a removal does not shift indexes still to be visited.
     */
    public void removeEntriesFor(final String acct) {
        synchronized (entries) {
            for (int i = entries.size() - 1; i >= 0; --i) {
                final SavedCredential pr = (SavedCredential) entries.get(i);
                if (pr.accountId.equals(acct)) {
                    entries.remove(i);
                }
            }
        }
        activity.settingsStore.save();
        final LoginScreen fragment = (LoginScreen) activity.getSupportFragmentManager().findFragmentByTag("LOGIN SCREEN");
        if (fragment != null) {
            // Called from the client library's thread; the list's views belong to the main thread.
            activity.runOnUiThread(fragment::refreshAccounts);
        }
    }

    /**
     * List.remove uses equals, which SavedCredential does not override, so only this exact object
     * is removed. The refresh runs on the calling thread.
     */
    public void removeEntry(final SavedCredential entry) {
        synchronized (entries) {
            entries.remove(entry);
        }
        activity.settingsStore.save();
        final LoginScreen fragment = (LoginScreen) activity.getSupportFragmentManager().findFragmentByTag("LOGIN SCREEN");
        if (fragment != null) {
            fragment.refreshAccounts();
        }
    }

    /**
     * Only deletes when acct equals the cached credential's id, and then clears the cache.
     */
    public void deleteCredential(final String acct) {
        if (client != null && this.savedCredential != null && this.savedCredential.getId() != null && this.savedCredential.getId().equals(acct)) {
            client.delete(this.savedCredential);
            this.savedCredential = null;
        }
    }

    /**
     * Index 0 is the most recent entry; an out-of-range index throws.
     */
    public SavedCredential getEntry(final int i) {
        return (SavedCredential) entries.get(i);
    }

    /**
     * Saves older than version 10 have no entry list. The list is an int count followed by that
     * many entries, appended to whatever entries already holds.
     */
    public void readEntries(final DataInputStream input) throws Exception {
        if (GameSettingsStore.saveVersion < 10) {
            return;
        }
        final int count = input.readInt();
        for (int i = 0; i < count; ++i) {
            entries.add(new SavedCredential(input));
        }
    }

    /**
     * A null password keeps the pending one only for the same account. Example: setAccount("a",
     * "pw") then setAccount("a", null) keeps "pw", while setAccount("b", null) clears it.
     */
    public void setAccount(final String acct, final String password) {
        if (password != null) {
            this.pendingPassword = password;
        } else if (!acct.equals(this.accountId)) {
            this.pendingPassword = null;
        }
        this.accountId = acct;
    }

    /**
     * Code 1300 is the retrieval resolution and 1301 is the hint picker. For 1300, a cancelled
     * result or an exception such as null data falls through to recovery plus the hint picker.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 1300) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    Credential credential = (Credential) data.getParcelableExtra(Credential.EXTRA_KEY);
                    this.savedCredential = credential;
                    if (credential.getPassword() != null) {
                        activity.gameController.signInWithPassword(credential.getId().toLowerCase().trim(), credential.getPassword());
                        return;
                    }
                    LoginScreen.fillLoginFields(activity, credential.getName(), credential.getId(), credential.getPassword());
                    LoginScreen.showRecoverScreen(activity);
                    return;
                } catch (Exception e) {

                }
            }
            LoginScreen.showRecoverScreen(activity);
            showHintPicker();
        }
        // A hint only prefills the fields; its password may be null.
        if (requestCode == 1301 && (resultCode == Activity.RESULT_OK)) {
            try {
                final Credential credential = (Credential) data.getParcelableExtra(Credential.EXTRA_KEY);
                LoginScreen.fillLoginFields(activity, credential.getName(), credential.getId(), credential.getPassword());
            } catch (Exception e) {

            }
        }
    }

    /**
     * Writes the layout readEntries reads back. The lock keeps the count consistent with the
     * entries written after it.
     */
    public void writeEntries(final DataOutputStream output) throws IOException {
        synchronized (entries) {
            output.writeInt(entries.size());
            for (final SavedCredential entry: (ArrayList<SavedCredential>)(entries)) {
                entry.writeFields(output);
            }
        }
    }

    public int getEntryCount() {
        return entries.size();
    }

    /**
     * Writes to the client only for the account given to setAccount with a password; exceptions
     * are swallowed.
     */
    public void saveCredential(final SavedCredential entry) {
        try {
            if (client != null && this.pendingPassword != null && entry.accountId.equals(this.accountId)) {
                final Credential.Builder b = new Credential.Builder(entry.accountId).setName(entry.name);
                if (this.pendingPassword != null) {
                    b.setPassword(this.pendingPassword);
                }
                savedCredential = b.build();
                client.save(savedCredential).addOnCompleteListener(task -> onCredentialSaved(task));
            }
        } catch (Exception e) {

        }
    }

    /**
     * Offers email identifiers with a cancel button; the choice returns through onActivityResult
     * with code 1301.
     */
    public void showHintPicker() {
        if (client == null) {
            return;
        }
        try {
            final HintRequest hintRequest = new HintRequest.Builder().setHintPickerConfig(new CredentialPickerConfig.Builder().setShowCancelButton(true).build()).setEmailAddressIdentifierSupported(true).build();
            final PendingIntent i = client.getHintPickerIntent(hintRequest);
            activity.startIntentSenderForResult(i.getIntentSender(), 1301, null, 0, 0, 0);
        } catch (Exception e) {

        }
    }
}
