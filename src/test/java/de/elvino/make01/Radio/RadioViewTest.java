package de.elvino.make01.Radio;

import static de.elvino.make01.Radio.RadioFixture.HIGHLIGHT;
import static de.elvino.make01.Radio.RadioFixture.find;
import static de.elvino.make01.Radio.RadioFixture.list;
import static de.elvino.make01.Radio.RadioFixture.station;
import static de.elvino.make01.Radio.RadioFixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import de.elvino.make01.R;
import de.elvino.make01.config.DeviceSetupActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.dock.DockRadio;
import stubs.dock.DockStandIn;
import testsupport.Docks;

@RunWith(RobolectricTestRunner.class)
public class RadioViewTest {

	/**
	 * Reassigned in volumeOnFallbackPort, so tearDown always stops the dock that is current at the
	 * end of a test.
	 */
	private DockStandIn dock;
	private DockRadio radio;

	@Before
	public void setUp() throws Exception {
		dock = RadioFixture.startDock(49152);
		radio = dock.getRadio();
		// The stations numbered 1 and 2 appear on the buttons as "1. Alpha" and "2. Beta" in
		// database mode.
		station(1, "Alpha", "http://streams.radio.invalid/alpha.mp3");
		station(2, "Beta", "http://streams.radio.invalid/beta.mp3");
		// The dock's list "1" uses a different Beta URL (beta2), which lets playAndStop tell
		// whether a click sent the list station or the database one.
		radio.setList("1", list("Gamma", "http://streams.radio.invalid/gamma.mp3",
				"Beta", "http://streams.radio.invalid/beta2.mp3"));
	}

	@After
	public void tearDown() {
		dock.stop();
	}

	@Test
	public void stationsFromDatabaseOrDockListWithPlayingOneHighlighted() {
		// The dock already plays Beta with the database URL before the activity opens, so the
		// first status read must highlight button 2 and show "Beta" on the play label.
		radio.play("Beta", "http://streams.radio.invalid/beta.mp3");
		// opened from the radio entry of the dock's screen
		DeviceSetupActivity setup = Robolectric.setupActivity(DeviceSetupActivity.class);
		setup.findViewById(R.id.radiostreaming).performClick();
		Intent intent = shadowOf(setup).getNextStartedActivity();
		// The captured intent is then used to build RadioView, so the activity gets whatever
		// extras the setup screen put in.
		assertEquals(RadioView.class.getName(), intent.getComponent().getClassName());
		RadioView view = Robolectric.buildActivity(RadioView.class, intent).setup().get();
		TextView r1 = find(view, R.id.radio1), r2 = find(view, R.id.radio2),
				r3 = find(view, R.id.radio3), play = find(view, R.id.play);

		// The highlight is waited on because it only appears once the status reply has arrived;
		// the texts checked afterwards are already set by then.
		Docks.await("playing station highlighted", 5000, () -> r2.getCurrentTextColor() == HIGHLIGHT);
		assertEquals("1. Alpha", text(r1));
		assertEquals("2. Beta", text(r2));
		assertEquals(Color.BLACK, r1.getCurrentTextColor());
		assertEquals("Beta", text(play));

		// the dock's list 1 has two stations; the other buttons stay empty
		((Spinner) view.findViewById(R.id.spinner2)).setSelection(1);
		// Spinner position 1 switches to the dock's list; the wait ends when the first button
		// shows Gamma. Button 2 stays highlighted although the dock plays beta.mp3 and the list
		// entry holds beta2.mp3, so the highlight does not depend on the URLs matching.
		Docks.await("dock list shown", 5000, () -> text(r1).equals("1. Gamma"));
		assertEquals("2. Beta", text(r2));
		// The list has only two stations, so the third button keeps its number with an empty name.
		assertEquals("3. ", text(r3));
		assertEquals(HIGHLIGHT, r2.getCurrentTextColor());
		assertEquals(Color.BLACK, r1.getCurrentTextColor());
	}

	@Test
	public void listReplyWithoutListShowsEmptyButtons() throws Exception {
		// Every request gets a reply whose returncode is failure and that carries no list.
		// Database mode still shows Alpha, and switching to list mode must blank the buttons to
		// "1. " rather than keep the old names.
		HttpServer failing = RadioFixture.dockAnswering("{\"returncode\":\"failure\"}");
		try {
			RadioView view = Robolectric.buildActivity(RadioView.class, RadioFixture.radioIntent()).setup().get();
			TextView r1 = find(view, R.id.radio1);
			assertEquals("1. Alpha", text(r1));
			((Spinner) view.findViewById(R.id.spinner2)).setSelection(1);
			Docks.await("empty list shown", 5000, () -> text(r1).equals("1. "));
		} finally {
			// Stopping the server in finally frees its port even when an assertion fails.
			failing.stop(0);
		}
	}

	@Test
	public void playAndStop() {
		RadioView view = Robolectric.buildActivity(RadioView.class, RadioFixture.radioIntent()).setup().get();
		TextView r1 = find(view, R.id.radio1), r2 = find(view, R.id.radio2),
				play = find(view, R.id.play);
		// the dock plays nothing: no highlight
		Docks.await("status read", 5000, () -> text(play).equals(" "));

		// With nothing playing, the play label reads a single space and no button is highlighted.
		r1.performClick();
		Docks.await("dock plays", 5000, () -> radio.getStationName().equals("Alpha") && text(play).equals("Alpha"));
		assertEquals("http://streams.radio.invalid/alpha.mp3", radio.getStationUrl());
		assertEquals(HIGHLIGHT, r1.getCurrentTextColor());

		// radio0 acts as the stop button: the dock stops, the label goes back to a space and
		// button 1 loses its highlight.
		view.findViewById(R.id.radio0).performClick();
		Docks.await("dock stops", 5000, () -> !radio.isPlaying() && text(play).equals(" "));
		assertEquals(Color.BLACK, r1.getCurrentTextColor());

		// in list mode the dock's list station is sent
		((Spinner) view.findViewById(R.id.spinner2)).setSelection(1);
		Docks.await("dock list shown", 5000, () -> text(r1).equals("1. Gamma"));
		// In list mode, button 2 sends the list's Beta, so the dock must end up with the beta2 URL
		// checked below.
		r2.performClick();
		Docks.await("dock plays list station", 5000, () -> radio.isPlaying() && text(play).equals("Beta"));
		assertEquals("http://streams.radio.invalid/beta2.mp3", radio.getStationUrl());
	}

	@Test
	public void volumeReadAndSetOverUpnp() {
		RadioView view = Robolectric.buildActivity(RadioView.class, RadioFixture.radioIntent()).setup().get();
		SeekBar bar = find(view, R.id.seekBar2);
		int volume = radio.getVolume();
		Docks.await("volume shown", 5000, () -> bar.getProgress() == volume);

		bar.setProgress(72);
		// setProgress alone sends nothing; the volume goes to the dock only from
		// onStopTrackingTouch, so the test calls the listener directly, as the end of a drag
		// would.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		Docks.await("dock volume set", 5000, () -> radio.getVolume() == 72);
	}

	@Test
	public void volumeOnFallbackPort() throws Exception {
		// a renderer that is not on 49152 is looked up once more on 49153
		dock.stop();
		// Assigning the field means tearDown stops this second dock; the view has to find the
		// renderer on 49153 and still show its volume.
		dock = RadioFixture.startDock(49153);
		RadioView view = Robolectric.buildActivity(RadioView.class, RadioFixture.radioIntent()).setup().get();
		SeekBar bar = find(view, R.id.seekBar2);
		Docks.await("volume shown", 5000, () -> bar.getProgress() == dock.getRadio().getVolume());
	}

	@Test
	public void closesWithoutWifi() throws Exception {
		RadioView view = Robolectric.buildActivity(RadioView.class, RadioFixture.radioIntent()).setup().get();
		// Wi-Fi is switched off first, then the broadcast is sent and the main looper idled, so
		// the receiver runs and finishes the activity with the no_wifi toast.
		Docks.wifi(false);
		view.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(view.isFinishing());
		assertEquals(view.getString(R.string.no_wifi), ShadowToast.getTextOfLatestToast());

		// Only create() is run: a RadioView started while Wi-Fi is off finishes at once.
		RadioView closed = Robolectric.buildActivity(RadioView.class, RadioFixture.radioIntent()).create().get();
		assertTrue(closed.isFinishing());
	}
}
