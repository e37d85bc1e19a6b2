package de.elvino.make01.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Docks.await;
import static testsupport.Docks.setCurrentDock;
import static testsupport.Docks.stopSearch;
import static testsupport.Docks.wifi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.elvino.make01.R;
import de.elvino.make01.Radio.RadioView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.dock.DockStandIn;
import stubs.ota.UpdateServerStandIn;

/** The dock menu against the dock and update server stand-ins, the dock chosen as on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSetupActivityTest {

	/**
	 * Every dock started by open(); docks.get(0) is the first one, the dock the screen under test
	 * talks to in the single-open tests.
	 */
	private final List<DockStandIn> docks = new ArrayList<>();
	/**
	 * Set only by the update tests; it is left null when a test stops the server itself and needs
	 * no second stop.
	 */
	private UpdateServerStandIn ota;

	/** A dock stand-in without mDNS in this mode with this firmware. */
	static DockStandIn startDock(String mode, String firmware) throws Exception {
		DockStandIn.Settings settings = new DockStandIn.Settings();
		settings.mode = mode;
		settings.firmware = firmware;
		// The dock is handed to the screen directly through setCurrentDock, so it need not be
		// discoverable.
		settings.mdns = false;
		settings.upnpPort = 0;
		settings.stepMillis = 600;
		return DockStandIn.start(settings);
	}

	/**
	 * Each call starts another dock, so menuByMode and radioByFirmware leave several running until
	 * tearDown.
	 */
	private DeviceSetupActivity open(String mode, String firmware) throws Exception {
		DockStandIn dock = startDock(mode, firmware);
		docks.add(dock);
		setCurrentDock(dock);
		return Robolectric.buildActivity(DeviceSetupActivity.class).setup().get();
	}

	@Before
	public void setUp() throws Exception {
		wifi(true);
	}

	@After
	public void tearDown() {
		for (DockStandIn dock : docks) {
			dock.stop();
		}
		if (ota != null) {
			ota.stop();
		}
		// Some paths start the dock search, and it is stopped so it does not run into the next
		// test.
		stopSearch();
	}

	/**
	 * Returns the most recently created alert dialog, whether or not it is still showing; tests
	 * compare it by identity to tell whether a new dialog appeared.
	 */
	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog) {
		// String.valueOf turns a missing message into "null", so await conditions that call
		// contains or equals do not throw before a dialog with text exists.
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click's effects may be posted to the main looper, and idling runs them before the
		// test checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the host into the update dialog and confirms it. */
	private static void update(DeviceSetupActivity activity, String host) {
		activity.findViewById(R.id.device_update).performClick();
		AlertDialog input = dialog();
		EditText text = (EditText) shadowOf(input).getView();
		// The input dialog must start filled with the default update host before the test replaces
		// it.
		assertEquals(activity.getString(R.string.ota_default_host_name), text.getText().toString());
		text.setText(host);
		ok(input);
	}

	/** Job 1: the name and, by the dock's mode, network settings (access point) or radio and update (client). */
	@Test
	public void menuByMode() throws Exception {
		DeviceSetupActivity activity = open("ap", "HBM10_1.0.5");
		assertEquals("Kitchen", ((TextView) activity.findViewById(R.id.device_name)).getText().toString());
		// Access-point mode: only the network setting entry is shown; radio and update are hidden.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.network_setting).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.radiostreaming).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.device_update_container).getVisibility());
		activity.findViewById(R.id.network_setting).performClick();
		// Clicking network settings starts the name setup screen first.
		assertEquals(NameSetupActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity = open("client", "HBM10_1.0.5");
		assertEquals(View.GONE, activity.findViewById(R.id.network_setting).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.radiostreaming).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.device_update_container).getVisibility());
	}

	/** Job 3: reset after confirmation, the screen closes and the dock is unconfigured. */
	@Test
	public void reset() throws Exception {
		DeviceSetupActivity activity = open("client", "HBM10_1.0.5");
		activity.findViewById(R.id.device_reset).performClick();
		AlertDialog confirm = dialog();
		assertEquals(activity.getString(R.string.alert_text_reset), message(confirm));
		ok(confirm);
		// Reset runs asynchronously, so the test waits up to 10 s for the screen to finish before
		// looking at the dock.
		await("screen closed", 10000, activity::isFinishing);
		assertFalse(docks.get(0).isConfigured());
		// After reset the dock reports itself unconfigured and back in access-point mode.
		assertEquals("ap", docks.get(0).getWifiMode());
	}

	/** Job 4: a newer firmware is offered, downloaded, checked and installed; OK on success closes the screen. */
	@Test
	public void firmwareUpdate() throws Exception {
		DeviceSetupActivity activity = open("client", "HBM10_1.0.5");
		// The server offers HBM10_1.0.6 for HBM10, one step newer than the dock's HBM10_1.0.5.
		ota = UpdateServerStandIn.start("127.0.0.1", 0, 4096, "HBM10:HBM10_1.0.6");
		update(activity, ota.getAddress());
		// The check runs in the background; the start dialog is recognised once its message names
		// the offered version.
		await("start dialog", 10000, () -> message(dialog()).contains("HBM10_1.0.6"));
		assertEquals(activity.getString(R.string.ota_start_update_msg, "HBM10_1.0.6"), message(dialog()));
		ok(dialog());

		// Confirming the start dialog replaces it with a progress dialog, now the latest dialog.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		List<String> seen = new ArrayList<>();
		// Each poll records the progress message if it is new, so the intermediate texts can be
		// checked afterwards; polling ends when a later alert dialog replaces the progress dialog.
		await("success dialog", 30000, () -> {
			String shown = String.valueOf(shadowOf(progress).getMessage());
			if (!seen.contains(shown)) {
				seen.add(shown);
			}
			return dialog() != progress;
		});
		// The sampled texts must include the downloading text with the file name and progress
		// value and the checking text; seen.toString() lists what was caught when either is
		// missing.
		assertTrue(seen.toString(), seen.contains(activity.getString(R.string.ota_progress_downloading, "HBM10_1.0.6.bin", "40")));
		assertTrue(seen.toString(), seen.contains(activity.getString(R.string.ota_progress_checking)));
		// The progress dialog is dismissed before the success dialog shows.
		assertFalse(progress.isShowing());
		AlertDialog done = dialog();
		assertEquals(activity.getString(R.string.ota_progress_updating), message(done));
		ok(done);
		// Confirming the success dialog closes the menu at once.
		assertTrue(activity.isFinishing());
		// The dock installs the firmware on its own and later reports the new version.
		await("dock updated", 10000, () -> "HBM10_1.0.6".equals(docks.get(0).getFirmwareVersion()));
	}

	/** Job 4: a screen that closes while the update runs shows no dialog once the update ends. */
	@Test
	public void firmwareUpdateScreenClosed() throws Exception {
		DeviceSetupActivity activity = open("client", "HBM10_1.0.5");
		ota = UpdateServerStandIn.start("127.0.0.1", 0, 4096, "HBM10:HBM10_1.0.6");
		update(activity, ota.getAddress());
		await("start dialog", 10000, () -> message(dialog()).contains("HBM10_1.0.6"));
		ok(dialog());
		Dialog progress = ShadowDialog.getLatestDialog();
		// The menu closes while the update is still running.
		activity.finish();
		await("dock updated", 30000, () -> "HBM10_1.0.6".equals(docks.get(0).getFirmwareVersion()));
		// The pause and an await on an always-true condition leave time for late results to come
		// in; the progress dialog being still the latest proves no result dialog opened for the
		// closed screen.
		Thread.sleep(500);
		await("idle", 1000, () -> true);
		assertSame(progress, dialog());
	}

	/** Job 4: no newer firmware, an unreachable server, an empty entry; a failing update shows its error code. */
	@Test
	public void firmwareUpdateAnswers() throws Exception {
		DeviceSetupActivity activity = open("client", "HBM10_1.0.5");
		// The server offers the version the dock already has, which must end in the up-to-date
		// dialog.
		ota = UpdateServerStandIn.start("127.0.0.1", 0, 4096, "HBM10:HBM10_1.0.5");
		update(activity, ota.getAddress());
		await("up-to-date dialog", 10000, () -> message(dialog()).equals(activity.getString(R.string.ota_up_to_date_msg)));

		// The address is kept so the next request goes to a port where nothing listens any more.
		String gone = ota.getAddress();
		ota.stop();
		update(activity, gone);
		await("error dialog", 10000, () -> message(dialog()).equals(activity.getString(R.string.ota_error_msg)));

		// An empty host must start no request: no dialog follows, and the input dialog stays the
		// latest one.
		update(activity, "");
		AlertDialog input = dialog();
		Thread.sleep(300);
		await("idle", 1000, () -> true);
		assertSame(input, dialog());

		// the server answers, then is gone before the dock fetches the firmware
		ota = UpdateServerStandIn.start("127.0.0.1", 0, 4096, "HBM10:HBM10_1.0.6");
		update(activity, ota.getAddress());
		await("start dialog", 10000, () -> message(dialog()).contains("HBM10_1.0.6"));
		// The server goes away after offering the update, so the dock's download fails.
		ota.stop();
		ok(dialog());
		Dialog progress = ShadowDialog.getLatestDialog();
		// Waits up to 20 s for the progress dialog to be replaced by the error dialog.
		await("error dialog", 20000, () -> dialog() != progress);
		// The error dialog shows the dock's numeric error code after a fixed prefix.
		assertEquals("Update Error " + DockStandIn.ERR_DOWNLOADFAIL, message(dialog()));
		assertFalse(progress.isShowing());
		// Unlike success, a failed update leaves the menu open.
		assertFalse(activity.isFinishing());
	}

	/** Job 5: the radio opens for firmware the rule allows, otherwise the to_Low toast shows. */
	@Test
	public void radioByFirmware() throws Exception {
		// This firmware is refused by the rule, so the click shows a toast and starts nothing.
		DeviceSetupActivity activity = open("client", "HBM10_LT01_1.0.5");
		activity.findViewById(R.id.radiostreaming).performClick();
		assertEquals(activity.getString(R.string.to_Low), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Each of these firmware strings must pass the rule; the firmware string is the assertion
		// message, so a failure names the version that was refused.
		for (String firmware : new String[] { "HBM10_LT01_1.0.9c", "HBM10_LT01_3.3.0", "HBM10_LT01_4.0.0", "HBM10_1.0.5" }) {
			activity = open("client", firmware);
			activity.findViewById(R.id.radiostreaming).performClick();
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(firmware, RadioView.class.getName(), started.getComponent().getClassName());
		}
	}
}
