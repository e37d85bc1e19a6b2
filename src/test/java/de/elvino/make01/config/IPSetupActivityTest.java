/*
 * Tests the IP settings page that IPSetupActivity shows for a Wi-Fi network, saving either DHCP or
 * static settings into the current device's Wi-Fi configuration. setUp builds a device from an
 * mDNS ServiceInfo and makes it current, so every save lands in that object. saveStatic and
 * expectAlert fill the five address fields by position and press the save menu item, and the test
 * then reads the page state, the alert shown and the device's configuration.
 */
package de.elvino.make01.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Docks.wifi;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.daldatec.device.configure.model.WifiConfigInfo;

import de.elvino.make01.R;

import javax.jmdns.ServiceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class IPSetupActivityTest {

	/**
	 * The field order values are mapped in: address, subnet mask, gateway, DNS 1, DNS 2; value i
	 * goes into FIELDS[i].
	 */
	private static final int[] FIELDS = { R.id.ip_config_address, R.id.ip_config_subnet_mask, R.id.ip_config_gateway,
			R.id.ip_config_dns1, R.id.ip_config_dns2 };

	private LintechDeviceInfo device;

	@Before
	public void setUp() throws Exception {
		wifi(true);
		// A new device per test, so configuration saved in one test does not carry into another.
		device = new LintechDeviceInfo(ServiceInfo.create("_dockset._tcp.local.", "Dock@Kitchen", 80, ""));
		ApplicationImpl.getInstance().setCurrentDevice(device);
	}

	/** Opens the IP page, switches to static, enters the values and saves; returns the page. */
	static IPSetupActivity saveStatic(Intent intent, String... values) {
		IPSetupActivity activity = Robolectric.buildActivity(IPSetupActivity.class, intent).setup().get();
		((RadioButton) activity.findViewById(R.id.button_static)).performClick();
		// Only as many fields as values are filled; the rest keep whatever the page put in them.
		for (int i = 0; i < values.length; i++) {
			((TextView) activity.findViewById(FIELDS[i])).setText(values[i]);
		}
		shadowOf(activity).clickMenuItem(R.id.action_save);
		return activity;
	}

	/**
	 * The page takes the network name from this extra and shows it in its DHCP message.
	 */
	private static Intent forNetwork(String ssid) {
		return new Intent().putExtra(IPSetupActivity.DATA_NETWORK_NAME, ssid);
	}

	@Test
	public void dhcpOrValidStaticSettingsAreKeptOnTheDock() {
		// DHCP: the page names the network; saving keeps no static settings.
		IPSetupActivity dhcp = Robolectric.buildActivity(IPSetupActivity.class, forNetwork("HomeNet")).setup().get();
		TextView message = (TextView) dhcp.findViewById(R.id.dhcp_message);
		assertTrue(message.getText().toString().contains("HomeNet"));
		assertEquals(View.VISIBLE, message.getVisibility());
		assertEquals(View.GONE, dhcp.findViewById(R.id.static_config_container).getVisibility());
		// A static configuration put on the device first, so the check below proves the DHCP save
		// replaced it.
		WifiConfigInfo earlier = new WifiConfigInfo();
		earlier.mDHCPSwitch = WifiConfigInfo.DHCPSwitch.Static;
		device.setNewWifiConfig(earlier);
		shadowOf(dhcp).clickMenuItem(R.id.action_save);
		assertTrue(dhcp.isFinishing());
		assertEquals(WifiConfigInfo.DHCPSwitch.DHCP, device.getWifiConfig().mDHCPSwitch);

		// Static, trimmed, the second DNS may stay empty.
		IPSetupActivity page = saveStatic(forNetwork("HomeNet"), " 10.0.0.20 ", "255.0.0.0", "10.0.0.1", "10.0.0.2");
		assertEquals(View.GONE, page.findViewById(R.id.dhcp_message).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.static_config_container).getVisibility());
		assertTrue(page.isFinishing());
		WifiConfigInfo config = device.getWifiConfig();
		assertEquals(WifiConfigInfo.DHCPSwitch.Static, config.mDHCPSwitch);
		assertEquals("10.0.0.20", config.mIPAddress);
		assertEquals("255.0.0.0", config.mNetMask);
		assertEquals("10.0.0.1", config.mGateway);
		assertEquals("10.0.0.2", config.mDNS1);
		assertNull(config.mDNS2);
	}

	@Test
	public void missingOrInvalidAddressIsNamed() {
		// A valid address, used to fill the fields that come before the one that should be named.
		String ok = "192.168.0.1";
		IPSetupActivity page = saveStatic(forNetwork("HomeNet"));
		// No values at all: the address is the first field and it is missing.
		expectAlert(page, R.string.alert_missing_ip_value_title, R.string.table_subtitle_preview_0);
		expectAlert(page, R.string.alert_missing_ip_value_title, R.string.table_subtitle_preview_3, ok, ok, ok, "");
		// A subnet mask with only three parts is invalid, and the alert names the subnet field.
		expectAlert(page, R.string.alert_invalid_ip_value_title, R.string.table_subtitle_preview_1, ok, "255.255.255");
		// 256 is outside 0 to 255, so the gateway is named as invalid.
		expectAlert(page, R.string.alert_invalid_ip_value_title, R.string.table_subtitle_preview_2, ok, ok, "10.0.0.256");
		expectAlert(page, R.string.alert_invalid_ip_value_title, R.string.table_subtitle_preview_0, "10.0.-1.1");
		expectAlert(page, R.string.alert_invalid_ip_value_title, R.string.table_subtitle_preview_0, "10.0.a.1");
		// Blanks count as entered, so they are invalid rather than missing.
		expectAlert(page, R.string.alert_invalid_ip_value_title, R.string.table_subtitle_preview_4, ok, ok, ok, ok, "  ");
	}

	/** Enters the values (the other fields empty), saves and expects the alert naming the field. */
	private void expectAlert(IPSetupActivity page, int titleId, int fieldId, String... values) {
		// All five fields are rewritten on each call, so entries from the previous case do not
		// carry over.
		for (int i = 0; i < FIELDS.length; i++) {
			((TextView) page.findViewById(FIELDS[i])).setText(i < values.length ? values[i] : "");
		}
		shadowOf(page).clickMenuItem(R.id.action_save);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(page.getString(titleId), shadowOf(alert).getTitle().toString());
		assertTrue(shadowOf(alert).getMessage().toString().contains(page.getString(fieldId)));
		assertFalse(page.isFinishing());
		// The device keeps DHCP, so a rejected save did not switch it to static.
		assertEquals(WifiConfigInfo.DHCPSwitch.DHCP, device.getWifiConfig().mDHCPSwitch);
	}
}
