/*
 * Runs RadioView and RadioChange under Robolectric against a DockStandIn with a radio and against
 * small HTTP servers. The tests cover editing a station, reading the dock's station list and
 * saving it back, and showing radio directory answers. setUp starts a configured dock through
 * RadioFixture with UPnP on 49152 and keeps its DockRadio, so tests can seed and read the dock's
 * lists; tearDown stops the dock after each test. Most checks poll with Docks.await for up to 5 s
 * instead of asserting at once.
 */
package de.elvino.make01.Radio;

import static de.elvino.make01.Radio.RadioFixture.find;
import static de.elvino.make01.Radio.RadioFixture.list;
import static de.elvino.make01.Radio.RadioFixture.station;
import static de.elvino.make01.Radio.RadioFixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import de.elvino.make01.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.dock.DockRadio;
import stubs.dock.DockStandIn;
import stubs.radio.RadioDirectory;
import testsupport.Docks;

@RunWith(RobolectricTestRunner.class)
public class RadioChangeTest {

	private DockStandIn dock;
	private DockRadio radio;

	@Before
	public void setUp() throws Exception {
		dock = RadioFixture.startDock(49152);
		radio = dock.getRadio();
	}

	@After
	public void tearDown() {
		dock.stop();
	}

	@Test
	public void editStationOfDatabaseOrDockList() {
		// Slot 3 of the phone's database and list 1 on the dock are seeded before the view is set
		// up, so its first load already sees them.
		station(3, "Gamma", "http://streams.radio.invalid/gamma.mp3");
		radio.setList("1", list("Alpha", "http://streams.radio.invalid/alpha.mp3",
				"Delta", "http://streams.radio.invalid/delta.mp3"));
		ActivityController<RadioView> viewController = Robolectric.buildActivity(RadioView.class,
				RadioFixture.radioIntent()).setup();
		RadioView view = viewController.get();

		// the phone's database: slot 3
		TextView r3 = find(view, R.id.radio3);
		edit(viewController, R.id.imageView3, "Gamma", "http://streams.radio.invalid/gamma.mp3", "Gamma Two");
		// Rows show their slot number before the name, which is why the text is "3. Gamma Two".
		Docks.await("new name shown", 5000, () -> text(r3).equals("3. Gamma Two"));

		// the dock's list 1: slot 2; the dock gets the whole list back
		((Spinner) find(view, R.id.spinner2)).setSelection(1);
		TextView r2 = find(view, R.id.radio2);
		Docks.await("dock list shown", 5000, () -> text(r2).equals("2. Delta"));
		edit(viewController, R.id.imageView2, "Delta", "http://streams.radio.invalid/delta.mp3", "Delta Two");
		// The saved list is expected to have 9 rows: the two seeded stations, with the edited name
		// in place, followed by rows with empty names.
		Docks.await("dock list saved", 5000, () -> radio.getList("1").size() == 9
				&& radio.getList("1").get(1)[0].equals("Delta Two"));
		List<String[]> saved = radio.getList("1");
		assertEquals("Alpha", saved.get(0)[0]);
		// Only the name changed; the URL must come back as it was.
		assertEquals("http://streams.radio.invalid/delta.mp3", saved.get(1)[1]);
		assertEquals("", saved.get(8)[0]);
		Docks.await("new name shown", 5000, () -> text(r2).equals("2. Delta Two"));
	}

	/** Opens the editor from the image beside a station, checks the slot shown, renames it, saves, returns. */
	private void edit(ActivityController<RadioView> viewController, int image, String name, String url, String newName) {
		// Robolectric records a started activity instead of launching it, so the recorded intent
		// is used to build RadioChange by hand.
		find(viewController.get(), image).performClick();
		Intent intent = shadowOf(viewController.get()).getNextStartedActivity();
		// The view is paused while the editor runs and resumed after the editor is destroyed. The
		// awaits that follow expect the new name to show after that resume.
		viewController.pause();
		ActivityController<RadioChange> editController = Robolectric.buildActivity(RadioChange.class, intent).setup();
		RadioChange edit = editController.get();
		EditText etName = find(edit, R.id.et_radio_name), etUrl = find(edit, R.id.et_radio_url);
		Docks.await("station shown", 5000, () -> text(etName).equals(name));
		assertEquals(url, text(etUrl));
		etName.setText(newName);
		shadowOf(edit).clickMenuItem(R.id.save);
		editController.pause().stop().destroy();
		viewController.resume();
	}

	@Test
	public void listReplyWithoutListOrNoReply() throws Exception {
		// the dock answers without a list: the slot shows empty
		HttpServer failing = RadioFixture.dockAnswering("{\"returncode\":\"failure\"}");
		try {
			RadioChange edit = Robolectric.buildActivity(RadioChange.class, RadioFixture.radioIntent()).setup().get();
			EditText etName = find(edit, R.id.et_radio_name);
			etName.setText("old");
			((Spinner) find(edit, R.id.spinner)).setSelection(1);
			Docks.await("empty slot shown", 5000, () -> text(etName).isEmpty());
		} finally {
			// A delay of 0 closes the server at once, so nothing answers on its port any more.
			failing.stop(0);
		}

		// the dock does not answer: no list to save into, and no saving is shown
		RadioChange edit = Robolectric.buildActivity(RadioChange.class, RadioFixture.radioIntent()).setup().get();
		((Spinner) find(edit, R.id.spinner)).setSelection(1);
		// Runs the pending main-thread work before the save click, so the missing answer has been
		// handled by then.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(edit).clickMenuItem(R.id.save);
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void radioDirectoryAnswerNotXml() throws Exception {
		radio.setList("1", list("Alpha", "http://streams.radio.invalid/alpha.mp3"));
		// A directory on port 80 that answers plain text instead of XML.
		HttpServer directory = RadioFixture.answering(80, "Service Unavailable\n");
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Collects exceptions from any thread instead of letting them end the run; the old handler
		// is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			RadioChange edit = Robolectric.buildActivity(RadioChange.class, RadioFixture.radioIntent()).setup().get();
			EditText etName = find(edit, R.id.et_radio_name);
			shadowOf(edit).clickMenuItem(R.id.categories);
			// the tasks run one after another: once the dock's list is shown, the directory's answer was handled
			((Spinner) find(edit, R.id.spinner)).setSelection(1);
			Docks.await("dock list shown", 5000, () -> text(etName).equals("Alpha"));
			// No thread may have died while handling the directory's non-XML answer.
			assertEquals(new ArrayList<Throwable>(), crashes);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
			directory.stop(0);
		}
	}

	@Test
	public void radioDirectoryCategoriesSearchAndStation() throws Exception {
		RadioDirectory directory = RadioDirectory.start("127.0.0.1", 80);
		try {
			RadioChange edit = Robolectric.buildActivity(RadioChange.class, RadioFixture.radioIntent()).setup().get();
			ListView listView = find(edit, R.id.listView);
			EditText etName = find(edit, R.id.et_radio_name), etUrl = find(edit, R.id.et_radio_url);

			shadowOf(edit).clickMenuItem(R.id.categories);
			awaitList(listView, "Music", "News", "Talk");
			// a category's entries; the group outline without URL is left out
			listView.performItemClick(null, 0, 0);
			awaitList(listView, "Jazz Lounge", "Rock Classics", "Classical Hall", "Smooth Jazz FM");

			// the playlist leads to a further .m3u playlist holding the stream
			listView.performItemClick(null, 1, 1);
			Docks.await("station taken", 5000, () -> text(etUrl).equals("http://streams.radio.invalid/rock-classics.mp3"));
			assertEquals("Rock Classics", text(etName));
			// a .pls playlist: the URL is cut out of its line
			listView.performItemClick(null, 2, 2);
			Docks.await("station taken", 5000, () -> text(etUrl).equals("http://streams.radio.invalid/classical-hall.aac"));
			assertEquals("Classical Hall", text(etName));

			etName.setText("jazz");
			// The name field's text is the search term; "jazz" is expected to match two stations.
			edit.onClickNameSearch(etName);
			awaitList(listView, "Jazz Lounge", "Smooth Jazz FM");
			// nothing found: the directory's text entry has no URL and is not listed
			etName.setText("no such station");
			edit.onClickNameSearch(etName);
			awaitList(listView);
		} finally {
			directory.stop();
		}
	}

	/**
	 * Compares the whole list in order. Called with no names, it waits for an empty list, which a
	 * missing adapter also gives.
	 */
	private static void awaitList(ListView listView, String... names) {
		Docks.await("list " + Arrays.toString(names), 5000, () -> names(listView).equals(Arrays.asList(names)));
	}

	private static List<String> names(ListView listView) {
		List<String> names = new ArrayList<>();
		ListAdapter adapter = listView.getAdapter();
		// A missing adapter leaves the list empty instead of failing.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			names.add(String.valueOf(adapter.getItem(i)));
		}
		return names;
	}
}
