/*
 * Drives the device list adapter the way a service searcher would: the same dock is announced
 * twice, a second dock is announced, and then both are removed. A DockStandIn dock answers at a
 * real port throughout. Each step waits with await, because the count may change only after the
 * calls return. The after method stops the dock once the test ends.
 */
package de.elvino.make01.config;

import static org.junit.Assert.assertEquals;
import static testsupport.Docks.await;
import static testsupport.Docks.deviceFor;
import static testsupport.Docks.startDock;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.elvino.make01.R;

import javax.jmdns.ServiceInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.dock.DockStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainAdaptersTest {

	private DockStandIn dock;

	@After
	public void tearDown() {
		dock.stop();
	}

	@Test
	public void deviceListHoldsEachDockOnceUntilItIsRemoved() throws Exception {
		dock = startDock("Dock@Hall", "ap", false);
		Context context = RuntimeEnvironment.getApplication();
		LinearLayout container = new LinearLayout(context);
		TextView info = new TextView(context);
		DeviceInfoAdapter adapter = new DeviceInfoAdapter(context, container, info, new ProgressBar(context));

		// the searcher hands every handler a new object per announcement
		adapter.foundService(deviceFor(dock));
		// A second announcement of the same dock must not add a row, as the count of two below
		// shows.
		adapter.foundService(deviceFor(dock));
		// The attic entry gets the running dock's port and, below, its bind address, so both
		// entries reach the same dock.
		LintechDeviceInfo attic = new LintechDeviceInfo(
				ServiceInfo.create(DockStandIn.SERVICE_TYPE, "Dock@Attic", dock.getPort(), ""));
		attic.getDaldatecDevice().mIpAddress = dock.getBindAddress();
		adapter.foundService(attic);
		await("two docks listed", 10000, () -> adapter.getCount() == 2);
		// Each row shows the part of the service name after the at sign, in the order the docks
		// were found.
		assertEquals("Hall", adapter.getItem(0).getName());
		assertEquals("Attic", adapter.getItem(1).getName());
		// While entries are listed, the container is hidden. Once the list empties it is shown
		// again with the search title.
		assertEquals(View.GONE, container.getVisibility());

		// Removal passes a fresh object, so the adapter has to match entries by content rather
		// than by identity.
		adapter.removedService(deviceFor(dock));
		await("hall removed", 10000, () -> adapter.getCount() == 1);
		assertEquals("Attic", adapter.getItem(0).getName());

		adapter.removedService(attic);
		await("list empty", 10000, () -> adapter.getCount() == 0);
		assertEquals(View.VISIBLE, container.getVisibility());
		assertEquals(context.getString(R.string.title_search), info.getText().toString());
		adapter.unregister();
	}
}
