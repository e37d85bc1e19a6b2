/*
 * Checks that MenuActivity builds its options menu from a handler set through a static setter,
 * disables the item the subclass reports as its own, and hands each selected item to that handler
 * together with the activity. Because the handler is static, it has to be set before the activity
 * is built, and it applies to every MenuActivity made afterwards.
 */
package de.elvino.make01.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import de.elvino.make01.R;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

	/**
	 * Reports action_info as its own item, so that entry must come out disabled while
	 * action_refresh stays enabled.
	 */
	public static class InfoActivity extends MenuActivity {
		@Override
		protected Integer getOwnMenuItemId() {
			return R.id.action_info;
		}
	}

	@Test
	public void sharedMenuDisablesOwnItemAndHandsSelectionToHandler() {
		List<Object> handled = new ArrayList<>();
		MenuActivity.setMenuHandler(new MenuActivity.MenuHandler() {
			@Override
			public int getMenuId() {
				return R.menu.main_actions;
			}

			@Override
			public boolean handleItemSelected(MenuItem item, Activity activity) {
				handled.add(item);
				handled.add(activity);
				return true;
			}
		});
		InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
		RoboMenu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertTrue(menu.findItem(R.id.action_refresh).isEnabled());
		assertFalse(menu.findItem(R.id.action_info).isEnabled());

		MenuItem refresh = menu.findItem(R.id.action_refresh);
		// The true result is the handler's return value; the handler got the item first and the
		// activity second, as the list order shows.
		assertTrue(activity.onOptionsItemSelected(refresh));
		assertEquals(2, handled.size());
		assertSame(refresh, handled.get(0));
		assertSame(activity, handled.get(1));
	}
}
