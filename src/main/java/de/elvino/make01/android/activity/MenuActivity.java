/*
 * Builds every subclass's options menu from one menu resource supplied by a shared static
 * MenuHandler, and routes item selections back to that handler. A subclass can return its own menu
 * item id from getOwnMenuItemId so that entry appears disabled. setMenuHandler must be called
 * before any menu is created or selected, because the handler is used without a null check.
 */
package de.elvino.make01.android.activity;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public abstract class MenuActivity extends Activity {

	public static interface MenuHandler {

		int getMenuId();

		boolean handleItemSelected(MenuItem item, Activity activity);

	}

	private static MenuHandler menuHandler;

	public static void setMenuHandler(MenuHandler handler) {
		menuHandler = handler;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return handleCreateMenu(menu, this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return handleItemSelected(item, this);
	}

	protected Integer getOwnMenuItemId() {
		return null;
	}

	private static boolean handleCreateMenu(final Menu menu, MenuActivity activity) {
		final MenuInflater inflater = activity.getMenuInflater();
		Integer ownMenuItemId = activity.getOwnMenuItemId();
		return handleCreateMenu(menu, inflater, ownMenuItemId);
	}

	public static boolean handleCreateMenu(final Menu menu, final MenuInflater inflater, Integer ownMenuItemId) {
		inflater.inflate(menuHandler.getMenuId(), menu);

		// Scans the items from last to first and disables every item whose id matches; a null id
		// leaves all items enabled.
		if (ownMenuItemId != null) {
			for (int i = menu.size(); i > 0; --i) {
				final MenuItem item = menu.getItem(i - 1);
				int itemId = item.getItemId();
				if (ownMenuItemId.intValue() == itemId) {
					item.setEnabled(false);
				}
			}
		}

		return true;
	}

	public static boolean handleItemSelected(MenuItem item, Activity activity) {
		return menuHandler.handleItemSelected(item, activity);
	}

}
