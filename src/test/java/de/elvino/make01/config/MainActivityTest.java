package de.elvino.make01.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Docks.await;
import static testsupport.Docks.startDock;
import static testsupport.Docks.wifi;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.elvino.make01.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import stubs.dock.DockStandIn;
import testsupport.Docks;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Docks still running at the end; a test that stops a dock itself removes it so tearDown stops
	 * each dock only once.
	 */
	private final List<DockStandIn> docks = new ArrayList<>();
	/**
	 * Kept from start() so a test can move the screen through its lifecycle, such as pause().
	 */
	private ActivityController<MainActivity> controller;

	@After
	public void tearDown() {
		for (DockStandIn dock : docks) {
			dock.stop();
		}
		Docks.stopSearch();
	}

	private MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	private DockStandIn dock(String name) throws Exception {
		// A client-mode dock that the running search can discover.
		DockStandIn dock = startDock(name, "client", true);
		docks.add(dock);
		return dock;
	}

	private static ListAdapter list(MainActivity activity, int id) {
		return ((ListView) activity.findViewById(id)).getAdapter();
	}

	private static void click(MainActivity activity, int listId, int position) {
		ListView listView = (ListView) activity.findViewById(listId);
		listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, position);
	}

	private static String rowText(MainActivity activity, int listId, int position) {
		ListView listView = (ListView) activity.findViewById(listId);
		// Each row view in these lists is a TextView holding the display text.
		return ((TextView) listView.getAdapter().getView(position, null, listView)).getText().toString();
	}

	/** Waits until the running search has been set up (it holds the searcher's lock until then). */
	private static void searchDone() {
		// Entering and leaving the block blocks until the searcher's lock is free; used before a
		// refresh and after a repeated find so the test does not run into a search still being set
		// up.
		synchronized (DeviceSearcher.getDeviceSearcher()) {
			// nothing
		}
	}

	private static boolean select(MainActivity activity, int itemId) {
		// Building a fresh menu and selecting through the activity's own handlers avoids needing a
		// real action bar.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return activity.onOptionsItemSelected(menu.findItem(itemId));
	}

	@Test
	public void withoutWifiTheScreenCloses() throws Exception {
		// With Wi-Fi off the screen closes right after start and shows the no_wifi toast.
		wifi(false);
		MainActivity activity = start();
		assertTrue(activity.isFinishing());
		assertEquals(activity.getString(R.string.no_wifi), ShadowToast.getTextOfLatestToast());

		// Wi-Fi going off while the screen is open closes it too
		WifiManager wifiManager = wifi(true);
		activity = start();
		assertFalse(activity.isFinishing());
		wifiManager.setWifiEnabled(false);
		// The broadcast tells the open screen about the change; idling the main looper delivers
		// it.
		activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void findsDocksRescansAndDropsLostOnes() throws Exception {
		wifi(true);
		MainActivity activity = start();
		View container = activity.findViewById(R.id.progress_info_container);
		TextView info = (TextView) activity.findViewById(R.id.progress_info);
		View spinner = activity.findViewById(R.id.progress_indicator);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, container.getVisibility());
		assertEquals(activity.getString(R.string.title_search), info.getText().toString());
		assertEquals(View.VISIBLE, spinner.getVisibility());
		// Advancing the clock by 7 s lets the empty search end: the text switches to the assistant
		// hint and the spinner hides.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertEquals(activity.getString(R.string.assistant_text), info.getText().toString());
		assertEquals(View.INVISIBLE, spinner.getVisibility());

		// Started after the screen is open, so the already running search has to find it.
		DockStandIn dock = dock("Dock@Kitchen");
		ListAdapter devices = list(activity, R.id.deviceListView);
		await("dock listed", 20000, () -> devices.getCount() == 1);
		assertEquals("Kitchen", rowText(activity, R.id.deviceListView, 0));
		assertTrue(((LintechDeviceInfo) devices.getItem(0)).isInitialized());
		assertTrue(dock.getRequests().contains("configure:query"));
		// With a dock in the list, the search info block is hidden.
		assertEquals(View.GONE, container.getVisibility());

		// refresh: the list is emptied and a new search finds the dock again
		searchDone();
		// Refresh first empties the list, then a new search must find the same dock again.
		assertTrue(select(activity, R.id.action_refresh));
		await("list emptied", 5000, () -> devices.getCount() == 0);
		await("dock found again", 20000, () -> devices.getCount() == 1);
		searchDone();

		dock.stop();
		docks.remove(dock);
		// A dock that stops answering is removed within 25 s, and the search info comes back.
		await("dock removed", 25000, () -> devices.getCount() == 0);
		assertEquals(View.VISIBLE, container.getVisibility());
		assertEquals(activity.getString(R.string.title_search), info.getText().toString());
	}

	@Test
	public void wifiListConnectsOpenAndConfiguredNetworks() throws Exception {
		WifiManager wifiManager = wifi(true);
		WifiConfiguration office = new WifiConfiguration();
		office.SSID = "\"Office\"";
		// Office gets a saved configuration, unlike the protected HomeNet.
		int officeId = wifiManager.addNetwork(office);
		// Four scan results with HomeNet twice under different BSSIDs; the list must show three
		// rows.
		shadowOf(wifiManager).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("HomeNet", "00:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -70, 2412),
				ShadowScanResult.newInstance("Dock_AP", "00:00:00:00:00:02", "[ESS]", -50, 2412),
				ShadowScanResult.newInstance("HomeNet", "00:00:00:00:00:03", "[WPA2-PSK-CCMP][ESS]", -40, 2437),
				ShadowScanResult.newInstance("Office", "00:00:00:00:00:04", "[WPA2-PSK-CCMP][ESS]", -60, 2412)));
		MainActivity activity = start();
		ListAdapter networks = list(activity, R.id.wifiListView);
		await("networks listed", 5000, () -> networks.getCount() == 3);
		assertEquals("HomeNet", rowText(activity, R.id.wifiListView, 0));
		assertEquals("Dock_AP", rowText(activity, R.id.wifiListView, 1));
		assertEquals("Office", rowText(activity, R.id.wifiListView, 2));

		// a protected network the phone does not know: nothing to connect to
		click(activity, R.id.wifiListView, 0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// the open one gets a configuration first, then is enabled
		click(activity, R.id.wifiListView, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.connect_to_network_msg, "Dock_AP"), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming the open network adds a configuration with the SSID in quotes and enables it;
		// the boolean recorded with that enable call must be true.
		int dockApId = shadowOf(wifiManager).getLastEnabledNetwork().first;
		assertEquals("\"Dock_AP\"", shadowOf(wifiManager).getWifiConfiguration(dockApId).SSID);
		assertTrue(shadowOf(wifiManager).getLastEnabledNetwork().second);

		// the configured one is enabled as it is
		click(activity, R.id.wifiListView, 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Office is enabled under the id it was saved with, not through a new configuration.
		assertEquals(officeId, (int) shadowOf(wifiManager).getLastEnabledNetwork().first);

		// the screen's rescan button shows a new scan's networks
		shadowOf(wifiManager).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("Cafe", "00:00:00:00:00:05", "[ESS]", -55, 2412)));
		// The rescan button is found as a Button beside the Wi-Fi list, and every such Button
		// there is clicked.
		ViewGroup root = (ViewGroup) activity.findViewById(R.id.wifiListView).getParent();
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i) instanceof Button) {
				root.getChildAt(i).performClick();
			}
		}
		await("new scan listed", 5000, () -> networks.getCount() == 1);
		assertEquals("Cafe", rowText(activity, R.id.wifiListView, 0));
	}

	@Test
	public void infoShowsTheVersion() throws Exception {
		wifi(true);
		MainActivity activity = start();
		assertTrue(select(activity, R.id.action_info));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.Version), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void choosingADockOpensItsSetupAndLosingItReturnsToMain() throws Exception {
		wifi(true);
		// Here the dock runs before the screen starts, so the first search finds it.
		DockStandIn dock = dock("Dock@Living");
		MainActivity activity = start();
		ListAdapter devices = list(activity, R.id.deviceListView);
		await("dock listed", 20000, () -> devices.getCount() == 1);

		click(activity, R.id.deviceListView, 0);
		// Choosing a dock makes it the application's current device, named without the "Dock@"
		// prefix.
		assertEquals("Living", ApplicationImpl.getInstance().getCurrentDevice().getName());
		Intent setup = shadowOf(activity).getNextStartedActivity();
		assertEquals(DeviceSetupActivity.class.getName(), setup.getComponent().getClassName());

		// the setup screen is in front; the dock goes away
		controller.pause();
		// The static flag is cleared first, so the final check proves this dock's loss set it.
		DeviceSetupActivity.serviceLost = false;
		dock.stop();
		docks.remove(dock);
		// The main screen is started through the application, so the test polls the application's
		// started activities.
		await("main screen started again", 25000,
				() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// The restart intent must carry FLAG_ACTIVITY_NEW_TASK.
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(DeviceSetupActivity.serviceLost);
	}
}
