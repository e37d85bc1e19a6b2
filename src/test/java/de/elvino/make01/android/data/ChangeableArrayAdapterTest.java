/*
 * Exercises ChangeableArrayAdapter through NameAdapter, which supplies a fixed one-item initial
 * list and a fixed two-item refresh list. loadInitialItems fills the adapter at once, while
 * triggerRefresh fetches getNewItems off the main thread and its result lands only after the main
 * looper runs, which is why the test polls and idles. The tests also check that recycled rows are
 * only rewritten through setViewContent and that change notifications fire only on setItems.
 */
package de.elvino.make01.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChangeableArrayAdapterTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private static class NameAdapter extends ChangeableArrayAdapter<String> {
		/**
		 * Counts prepareInflatedView calls, which should happen once per newly inflated row and
		 * never for a recycled one.
		 */
		int prepared;

		NameAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_1);
		}

		@Override
		protected List<String> getInitialItems() {
			return Arrays.asList("first");
		}

		@Override
		protected List<String> getNewItems() {
			return Arrays.asList("Kitchen", "Office");
		}

		@Override
		protected void prepareInflatedView(View inflatedView) {
			prepared++;
		}

		@Override
		protected void setViewContent(int position, View view, String data) {
			((TextView) view).setText(position + ": " + data);
		}
	}

	@Test
	public void loadsItemsInBackgroundAndShowsThemThroughSetViewContent() throws Exception {
		NameAdapter adapter = new NameAdapter(context);
		// Loaded synchronously: the count is 1 straight away, with no looper idling.
		adapter.loadInitialItems();
		assertEquals(1, adapter.getCount());

		adapter.triggerRefresh();
		long end = System.currentTimeMillis() + 5000;
		// The sleep gives the background fetch time to finish and the idle delivers the posted
		// result; the loop gives up after five seconds, so the getItem check below fails instead
		// of hanging.
		while (adapter.getCount() != 2 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("Office", adapter.getItem(1));

		FrameLayout parent = new FrameLayout(context);
		TextView row = (TextView) adapter.getView(0, null, parent);
		assertEquals("0: Kitchen", row.getText().toString());
		// Passing the row back as convertView returns the same view with only its text rewritten,
		// so prepared stays at 1 after two getView calls.
		assertSame(row, adapter.getView(1, row, parent));
		assertEquals("1: Office", row.getText().toString());
		assertEquals(1, adapter.prepared);
	}

	@Test
	public void setItemsNotifiesOnceAndAddsStayQuiet() {
		NameAdapter adapter = new NameAdapter(context);
		int[] changes = { 0 };
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		// Three items in one setItems call give exactly one onChanged, add gives none, and the
		// second setItems replaces the list rather than appending to it, leaving a count of 1.
		adapter.setItems(Arrays.asList("a", "b", "c"));
		assertEquals(1, changes[0]);
		adapter.add("d");
		assertEquals(1, changes[0]);
		adapter.setItems(Arrays.asList("e"));
		assertEquals(2, changes[0]);
		assertEquals(1, adapter.getCount());
	}
}
