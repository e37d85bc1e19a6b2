/*
 * Runs the network page against a DockStandIn dock that reports a given list of networks. The page
 * searches in the background and shows a progress indicator while it does. It then lists one row
 * per SSID, with signal and lock icons. The tests select networks with and without a password and
 * check how duplicate SSIDs are merged. The last test saves a name, a network, a password and
 * static addresses, confirms through a dialog, and reads the settings back from the dock. Each
 * test that starts a dock keeps it in the field so the after method can stop it.
 */
package de.elvino.make01.config;

import static de.elvino.make01.config.NameSetupActivityTest.answerDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Docks.await;
import static testsupport.Docks.setCurrentDock;
import static testsupport.Docks.wifi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.elvino.make01.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.dock.DockStandIn;

@RunWith(RobolectricTestRunner.class)
public class NetworkSetupActivityTest {

	/**
	 * Only set once networkPage has run, which is why the after method checks it for null.
	 */
	private DockStandIn dock;

	@After
	public void stopDock() {
		if (dock != null) {
			dock.stop();
		}
	}

	/** Starts a dock seeing these networks (ssid|encrypttype|level;...) and the network page for it. */
	private NetworkSetupActivity networkPage(String networks, Intent intent) throws Exception {
		wifi(true);
		DockStandIn.Settings settings = new DockStandIn.Settings();
		// mDNS is off, so the page is not expected to find the dock by discovery. setCurrentDock
		// below points the page at it.
		settings.mdns = false;
		settings.upnpPort = 0;
		// Without a list the dock keeps its own networks. The first test expects these as HomeNet,
		// Office, Guest and Cafe.
		if (networks != null) {
			settings.networks = networks;
		}
		dock = DockStandIn.start(settings);
		setCurrentDock(dock);
		return Robolectric.buildActivity(NetworkSetupActivity.class, intent).setup().get();
	}

	/** Waits for the search to end; returns the rows as "ssid level capabilities". */
	static List<String> rows(NetworkSetupActivity activity) {
		View progress = activity.findViewById(R.id.network_progress_indicator);
		// The search has ended once the progress indicator is no longer visible. Waiting up to 15
		// seconds covers the background task.
		await("network list", 15000, () -> progress.getVisibility() != View.VISIBLE);
		ListAdapter adapter = ((ListView) activity.findViewById(R.id.networkList)).getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			NetworkSetupInfo info = (NetworkSetupInfo) adapter.getItem(i);
			// A network that reported no level prints 0, as the Cafe row shows.
			rows.add(info.getSSID() + " " + info.getLevel() + " " + info.getCapabilities());
		}
		return rows;
	}

	private static void clickRow(NetworkSetupActivity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.networkList);
		list.performItemClick(null, position, position);
		// Idling runs the work the click posted, so any password dialog or new selection is in
		// place when this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listNetworksAndSelectOne() throws Exception {
		// Hold the search back to see the progress indicator while it runs.
		List<Runnable> searches = new ArrayList<>();
		// Search tasks are queued here instead of run, so the page can be inspected in mid-search.
		ShadowPausedAsyncTask.overrideExecutor(searches::add);
		NetworkSetupActivity activity = networkPage(null, new Intent());
		View selected = activity.findViewById(R.id.selected_network_container);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.network_progress_indicator).getVisibility());
		assertEquals(View.GONE, selected.getVisibility());
		ShadowPausedAsyncTask.overrideExecutor(null);
		// The override is cleared first, then the held search runs by hand on this thread.
		searches.forEach(Runnable::run);
		// HomeNet twice (the stronger -45 stays), the blank SSID left out, Cafe without level.
		assertEquals(List.of("HomeNet -45 WPA2-PSK", "Office -72 WPA2-PSK", "Guest -78 WEP", "Cafe 0 NONE"),
				rows(activity));

		// Rows show signal and lock icons.
		ListView list = (ListView) activity.findViewById(R.id.networkList);
		// Row 2 is Guest, WEP at -78, which shows the low signal icon and a visible lock.
		View guestRow = list.getAdapter().getView(2, null, list);
		assertEquals("Guest", ((TextView) guestRow.findViewById(R.id.info_ssid)).getText().toString());
		assertEquals(R.drawable.signal_low, shadowOf(((ImageView) guestRow.findViewById(R.id.network_item_signal_level)).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, guestRow.findViewById(R.id.network_item_protected).getVisibility());
		View cafeRow = list.getAdapter().getView(3, null, list);
		// An open network hides its lock but keeps its space in the row, so the lock is INVISIBLE
		// rather than GONE.
		assertEquals(View.INVISIBLE, cafeRow.findViewById(R.id.network_item_protected).getVisibility());

		// A protected network asks for its password; an empty one changes nothing.
		clickRow(activity, 1);
		// Row 1 is Office, and an empty password leaves nothing selected.
		answerDialog("");
		assertEquals(View.GONE, selected.getVisibility());
		clickRow(activity, 1);
		answerDialog("pass1234");
		assertEquals(View.VISIBLE, selected.getVisibility());
		assertEquals("Office", text(activity, R.id.selected_network_name));
		assertEquals("Password: pass1234", text(activity, R.id.selected_network_password));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.selected_network_protected).getVisibility());
		// Office at -72 falls in the middle band of -74 to -50, so it shows the middle signal
		// icon.
		assertEquals(R.drawable.signal_mid, shadowOf(((ImageView) activity.findViewById(R.id.selected_network_signal_level)).getDrawable()).getCreatedFromResId());

		// An open network is selected at once.
		AlertDialog lastDialog = ShadowAlertDialog.getLatestAlertDialog();
		clickRow(activity, 3);
		// The latest dialog is the same object before and after the click, which proves the open
		// network opened no dialog.
		assertTrue(lastDialog == ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Cafe", text(activity, R.id.selected_network_name));
		// An open network shows no password text at all.
		assertEquals("", text(activity, R.id.selected_network_password));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.selected_network_protected).getVisibility());
	}

	@Test
	public void oneRowPerSsidWithTheStrongerLevel() throws Exception {
		// Later stronger entry replaces the earlier, one entry beats two later weaker ones, and
		// on a tie the later entry stays.
		NetworkSetupActivity activity = networkPage(
				"X|NONE|-60;Y|WEP|-40;X|NONE|-50;Z|NONE|-30;Z|WPA|-70;Z|NONE|-70;T|WEP|-70;T|NONE|-70", new Intent());
		// Y at -40 is kept. X at -50 beats the earlier X at -60, and the row moves to the later
		// position, so Y comes first. Z at -30 beats both later Z entries at -70. The two T
		// entries tie at -70, so the later one, NONE, stays.
		assertEquals(List.of("Y -40 WEP", "X -50 NONE", "Z -30 NONE", "T -70 NONE"), rows(activity));
	}

	@Test
	public void saveNameNetworkAndStaticAddressesOnTheDock() throws Exception {
		// The name chosen on the name page, passed on as its Next button does.
		Intent fromNamePage = NameSetupActivityTest.chooseName("Cellar");
		// The intent from the name page carries Cellar, which must end up as the dock name.
		NetworkSetupActivity activity = networkPage(null, fromNamePage);
		// The list has to be filled before a row is clicked. Row 0 is HomeNet, WPA2-PSK at -45.
		rows(activity);
		clickRow(activity, 0);
		answerDialog("secret2");

		// Static addresses from the IP settings page of the selected network.
		activity.findViewById(R.id.selected_network_container).performClick();
		// Clicking the selected network opens the IP settings page, which saveStatic fills in and
		// saves.
		Intent ipIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals(IPSetupActivity.class.getName(), ipIntent.getComponent().getClassName());
		IPSetupActivityTest.saveStatic(ipIntent, "192.168.1.20", "255.255.255.0", "192.168.1.1", "192.168.1.2", "");

		shadowOf(activity).clickMenuItem(R.id.action_save);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.alert_text_network_change), shadowOf(confirm).getMessage().toString());
		// Nothing is started until the change is confirmed.
		assertNull(shadowOf(activity).getNextStartedActivity());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The main screen is started some time after the confirmation, so the test polls for it
		// for up to 15 seconds.
		await("main screen", 15000, () -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent main = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

		// The dock recorded what it received: client mode, the chosen network with the encryption
		// from its list row, the password, and the static addresses.
		assertTrue(dock.isConfigured());
		assertEquals("client", dock.getWifiMode());
		assertEquals("Cellar", dock.getDockName());
		assertEquals("HomeNet", dock.getSsid());
		assertEquals("secret2", dock.getPassword());
		assertEquals("WPA2-PSK", dock.getEncryptType());
		assertEquals("static", dock.getAddressType());
		assertEquals("192.168.1.20", dock.getIpAddress());
		assertEquals("255.255.255.0", dock.getSubnetMask());
		assertEquals("192.168.1.1", dock.getGateway());
		assertEquals("192.168.1.2", dock.getDns1());
	}

	private static String text(NetworkSetupActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
