package de.elvino.make01.config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Docks.setCurrentDock;
import static testsupport.Docks.wifi;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import de.elvino.make01.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.dock.DockStandIn;

/** Job 2: the dock's information, opened from the dock menu. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoActivityTest {

	private DockStandIn dock;

	@After
	public void tearDown() {
		if (dock != null) {
			dock.stop();
		}
	}

	private DeviceInfoActivity open(String mode) throws Exception {
		// showsDeviceInformation opens twice (client, then ap), so the first dock must be stopped
		// before the second is started.
		if (dock != null) {
			dock.stop();
		}
		dock = DeviceSetupActivityTest.startDock(mode, "HBM10_1.0.5");
		setCurrentDock(dock);
		DeviceSetupActivity menu = Robolectric.buildActivity(DeviceSetupActivity.class).setup().get();
		menu.findViewById(R.id.device_information).performClick();
		// Robolectric only records the started activity, so the screen is built from that recorded
		// intent and gets whatever extras the menu put in it.
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(DeviceInfoActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(DeviceInfoActivity.class, intent).setup().get();
	}

	/**
	 * Every field checked here is a TextView; a view of another type would fail this cast.
	 */
	private static String text(DeviceInfoActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsDeviceInformation() throws Exception {
		wifi(true);
		DeviceInfoActivity activity = open("client");
		assertEquals("Kitchen", text(activity, R.id.device_name));
		assertEquals("HBM10_1.0.5", text(activity, R.id.device_firmware));
		assertEquals("SN-0001", text(activity, R.id.device_serial_number));
		assertEquals("HW_B1", text(activity, R.id.device_hardware));
		// In client mode the Wi-Fi container is shown and filled with the network, its encryption
		// and the dock's address.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.device_wifi_info_container).getVisibility());
		assertEquals("HomeNet", text(activity, R.id.device_wifi_network));
		assertEquals("WPA2-PSK", text(activity, R.id.device_wifi_encryption));
		assertEquals("127.0.0.1", text(activity, R.id.device_ip_address));

		// Access-point mode: the name is still shown, but the Wi-Fi container is hidden.
		activity = open("ap");
		assertEquals("Kitchen", text(activity, R.id.device_name));
		assertEquals(View.GONE, activity.findViewById(R.id.device_wifi_info_container).getVisibility());
	}
}
