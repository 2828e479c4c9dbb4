/*
 * Lists saved credentials as rows for a list view, plus one extra row at the end. getCount adds
 * one to the entry count, and getItem returns null for that last position. getView uses that null
 * to draw only a login button labelled for another account. A real entry instead gets its name and
 * account id on two lines, plus a delete button. Every row's buttons carry the same two ids and
 * the one listener passed in, so that listener tells the actions apart by id.
 */
package app.lobby;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.List;

import app.game2.SavedCredential;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;

/**
 * Saved accounts of the login screen, one row each (log in, forget), then a last row that opens the
 * login form. The row buttons report to the login screen's click listener.
 */
public class AccountsAdapter extends BaseAdapter {
    private final MainActivity activity;
    /**
     * Raw list whose elements getView casts to SavedCredential.
     */
    private final List entries;
    private final View.OnClickListener listener;

    public AccountsAdapter(MainActivity activity, List entries, View.OnClickListener listener) {
        this.activity = activity;
        this.entries = entries;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // One more than the entries, so an empty list still gives a count of 1: just the
        // other-account row.
        return entries.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position < entries.size() ? entries.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is built on every call; convertView is never reused.
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        Button login = new Button(activity);
        login.setId(R.id.button_login_with_account);
        login.setAllCaps(false);
        login.setOnClickListener(listener);
        row.addView(login, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        SavedCredential entry = (SavedCredential) getItem(position);
        if (entry == null) {
            login.setText(R.string.OtherAccount);
        } else {
            login.setText(entry.name + "\n" + entry.accountId);
            ImageButton delete = new ImageButton(activity);
            delete.setId(R.id.button_delete);
            delete.setImageResource(android.R.drawable.ic_menu_delete);
            delete.setOnClickListener(listener);
            row.addView(delete);
        }
        return row;
    }
}
