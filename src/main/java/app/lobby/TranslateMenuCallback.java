/*
 * Adds one translate item that launches a supplied intent to the text-selection action mode,
 * unless the menu already holds a matching entry; the other callbacks keep default behavior.
 */
package app.lobby;

import android.content.Intent;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

public class TranslateMenuCallback implements ActionMode.Callback {
	String title;
	Intent intent;

	TranslateMenuCallback(String title, Intent intent) {
		this.title = title;
		this.intent = intent;
	}

	private void addMenuItemIfAbsent(Menu menu) {
		boolean add = true;
		for (int aIndex = 0; aIndex < menu.size(); ++aIndex) {
			// An entry matches if its title equals ours ignoring case, its intent has the
			// translate action, or its component package contains the translate app's package
			// name.
			if (menu.getItem(aIndex).getTitle() != null && menu.getItem(aIndex).getTitle().toString().equalsIgnoreCase(title) ||
					menu.getItem(aIndex).getIntent() != null &&
							(Intent.ACTION_TRANSLATE.equals(menu.getItem(aIndex).getIntent().getAction()) ||
									menu.getItem(aIndex).getIntent().getComponent() != null &&
											menu.getItem(aIndex).getIntent().getComponent().getPackageName() != null &&
											menu.getItem(aIndex).getIntent().getComponent().
													getPackageName().contains("com.google.android.apps.translate"))
			)
				add = false;
		}
		if (add) {
			menu.add(Menu.NONE, Menu.NONE, 100, title).setIntent(intent).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Preparation can repeat, so the presence check keeps the item from being added twice.
		addMenuItemIfAbsent(menu);
		return true;
	}

        @Override
        public void onDestroyActionMode(ActionMode mode) {
					}

        @Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Returning false leaves click handling to the menu, which starts the item's intent.
			return false;
		}

        @Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			return true;
		}
}
