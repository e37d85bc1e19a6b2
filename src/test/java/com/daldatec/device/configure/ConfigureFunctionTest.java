package com.daldatec.device.configure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldatec.device.configure.model.ApInfp;
import com.daldatec.device.configure.model.DaldatecDevice;
import com.daldatec.device.configure.model.DevModel;
import com.daldatec.device.configure.model.DeviceInfo;
import com.daldatec.device.configure.model.DockmateInfo;
import com.daldatec.device.configure.model.OTAAddressInfo;
import com.daldatec.device.configure.model.WifiConfigInfo;

import de.elvino.make01.config.LintechDeviceInfo;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.dock.DockStandIn;
import stubs.ota.UpdateServerStandIn;

/** Each dock call of ConfigureFunction against the dock stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ConfigureFunctionTest {

	private DockStandIn dock;
	/**
	 * Only otaUpdate sets this. JUnit makes a new instance for each test, so elsewhere it stays
	 * null and tearDown skips it.
	 */
	private UpdateServerStandIn ota;

	/**
	 * mdns decides whether the dock announces itself, and only foundDockAnswersQuery needs that.
	 * The dock is stored before it is returned, so tearDown stops it even when an assertion fails
	 * right after.
	 */
	private DockStandIn startDock(boolean mdns) throws Exception {
		DockStandIn.Settings settings = new DockStandIn.Settings();
		settings.mdns = mdns;
		settings.upnpPort = 0;
		settings.stepMillis = 20;
		dock = DockStandIn.start(settings);
		return dock;
	}

	/**
	 * Builds the address the ConfigureFunction calls take: loopback host, port as text and a
	 * display name. It sets no model; otaUpdate sets one by hand.
	 */
	private static DaldatecDevice device(String name, int port) {
		DaldatecDevice device = new DaldatecDevice();
		device.mIpAddress = "127.0.0.1";
		device.mPort = Integer.toString(port);
		device.mName = name;
		return device;
	}

	@After
	public void tearDown() {
		if (dock != null) {
			dock.stop();
		}
		if (ota != null) {
			ota.stop();
		}
	}

	/** The app's search (JmDNS on 127.0.0.1) finds the dock, and the query then reads it unconfigured. */
	@Test
	public void foundDockAnswersQuery() throws Exception {
		startDock(true);
		long start = System.currentTimeMillis();
		JmDNS jmdns = JmDNS.create(InetAddress.getByName("127.0.0.1"), "myhost");
		try {
			ServiceInfo info = null;
			// Loops until the resolved info carries the model property, since a listed service can
			// come back without its properties. Each round waits up to 500 ms inside list, and the
			// assertion fails the test once 20 s have passed.
			while (info == null || info.getPropertyString("model") == null) {
				assertTrue("dock not seen", System.currentTimeMillis() - start < 20000);
				ServiceInfo[] found = jmdns.list(DockStandIn.SERVICE_TYPE, 500);
				// Resolves the first service found; an empty list leaves info null, so the loop
				// runs again.
				info = found.length == 0 ? null : jmdns.getServiceInfo(DockStandIn.SERVICE_TYPE, found[0].getName());
			}
			System.out.println("dock seen by JmDNS after " + (System.currentTimeMillis() - start) + " ms");
			// The assertions below expect the announced name and model to come through the
			// wrapper. They also expect the detail query to report unconfigured defaults: AP mode,
			// DHCP, the mate name with its Dock@ prefix, and the dock's own address and port.
			LintechDeviceInfo found = new LintechDeviceInfo(info);
			assertEquals("Kitchen", found.getName());
			assertEquals("HBM10", found.getDaldatecDevice().mModel);

			DeviceInfo detail = ConfigureFunction.getDetailFromDevice(found.getDaldatecDevice());
			assertFalse(detail.mIsConfiged);
			assertEquals(DevModel.AP, detail.mWifiInfo.mWifiModel);
			assertEquals(WifiConfigInfo.DHCPSwitch.DHCP, detail.mWifiInfo.mDHCPSwitch);
			assertEquals("Dock@Kitchen", detail.mDockmateInfo.dockMateName);
			assertEquals("127.0.0.1", detail.mWifiInfo.mIPAddress);
			assertEquals(Integer.toString(dock.getPort()), detail.mWifiInfo.mPort);
			assertEquals("HBM10_1.0.5", detail.mVsersionInfo.softwareversion);
			assertEquals("00:11:22:33:44:55", detail.mVsersionInfo.mac);
		} finally {
			jmdns.close();
		}
	}

	/** Scan, setconfig (static and DHCP), query of the configured dock, reset. */
	@Test
	public void scanConfigureAndReset() throws Exception {
		startDock(false);
		DaldatecDevice device = device("Dock@Kitchen", dock.getPort());

		// The expected string fixes both order and content: the repeated HomeNet entry is kept and
		// the entries are not sorted by level.
		List<ApInfp> aps = ConfigureFunction.getApListFromDevice(device);
		List<String> seen = new ArrayList<>();
		for (ApInfp ap : aps) {
			seen.add(ap.SSID + "/" + ap.capabilities + "/" + ap.level);
		}
		assertEquals("[HomeNet/WPA2-PSK/-45, Office/WPA2-PSK/-72, HomeNet/WPA2-PSK/-80, Guest/WEP/-78, Cafe/NONE/0]",
				seen.toString());

		// A static client setup on the loopback network, so every address sent can be compared
		// after it is read back.
		DockmateInfo mate = new DockmateInfo();
		mate.dockMateName = "Lounge";
		WifiConfigInfo wifi = new WifiConfigInfo();
		wifi.mDHCPSwitch = WifiConfigInfo.DHCPSwitch.Static;
		wifi.mWifiModel = DevModel.CLIENT;
		wifi.mWifiName = "Office";
		wifi.mWifiPassword = "pw1";
		wifi.Safety = "WPA2-PSK";
		wifi.mIPAddress = "127.0.0.7";
		wifi.mNetMask = "255.0.0.0";
		wifi.mGateway = "127.0.0.1";
		wifi.mDNS1 = "127.0.0.2";
		wifi.mDNS2 = "127.0.0.3";
		// A successful setconfig is expected to rename the dock's service to the new mate name
		// behind the Dock@ prefix.
		assertTrue(ConfigureFunction.setConfigToDevice(device, mate, wifi));
		assertEquals("Dock@Lounge", dock.getServiceName());

		DeviceInfo detail = ConfigureFunction.getDetailFromDevice(device);
		assertTrue(detail.mIsConfiged);
		assertEquals(DevModel.CLIENT, detail.mWifiInfo.mWifiModel);
		assertEquals("Lounge", detail.mDockmateInfo.dockMateName);
		assertEquals("Office", detail.mWifiInfo.mWifiName);
		assertEquals("pw1", detail.mWifiInfo.mWifiPassword);
		assertEquals("WPA2-PSK", detail.mWifiInfo.Safety);
		assertEquals(WifiConfigInfo.DHCPSwitch.Static, detail.mWifiInfo.mDHCPSwitch);
		assertEquals("255.0.0.0", detail.mWifiInfo.mNetMask);
		assertEquals("127.0.0.1", detail.mWifiInfo.mGateway);
		assertEquals("127.0.0.2", detail.mWifiInfo.mDNS1);
		assertEquals("127.0.0.3", detail.mWifiInfo.mDNS2);
		// The dock itself must now hold the static address that was sent, not only report it.
		assertEquals("127.0.0.7", dock.getIpAddress());

		// Switching to DHCP reuses the same objects. The dock is then expected to drop its static
		// address, which leaves an empty string.
		wifi.mDHCPSwitch = WifiConfigInfo.DHCPSwitch.DHCP;
		assertTrue(ConfigureFunction.setConfigToDevice(device, mate, wifi));
		assertEquals(WifiConfigInfo.DHCPSwitch.DHCP, ConfigureFunction.getDetailFromDevice(device).mWifiInfo.mDHCPSwitch);
		assertEquals("", dock.getIpAddress());

		// After a reset the detail query must again report the dock as unconfigured.
		assertTrue(ConfigureFunction.setResetToDevice(device));
		assertFalse(ConfigureFunction.getDetailFromDevice(device).mIsConfiged);
	}

	/** A refused setconfig gives false; a dock that does not answer gives null or false. */
	@Test
	public void refusedAndUnreachable() throws Exception {
		startDock(false);
		WifiConfigInfo wifi = new WifiConfigInfo();
		wifi.mDHCPSwitch = WifiConfigInfo.DHCPSwitch.DHCP;
		// A blank SSID is expected to be refused: setConfigToDevice returns false and the dock
		// stays unconfigured.
		wifi.mWifiName = " ";
		assertFalse(ConfigureFunction.setConfigToDevice(device("d", dock.getPort()), new DockmateInfo(), wifi));
		assertFalse(dock.isConfigured());

		int closedPort;
		// Binds a free loopback port and closes it at once, so a connection there is expected to
		// be refused. The two queries then give null and the two setters give false.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closedPort = socket.getLocalPort();
		}
		DaldatecDevice gone = device("d", closedPort);
		assertNull(ConfigureFunction.getDetailFromDevice(gone));
		assertNull(ConfigureFunction.getApListFromDevice(gone));
		assertFalse(ConfigureFunction.setResetToDevice(gone));
		assertFalse(ConfigureFunction.setConfigToDevice(gone, new DockmateInfo(), wifi));
	}

	/** seturl: the dock fetches the firmware named by the update server and runs it; a bad URL ends in error. */
	@Test
	public void otaUpdate() throws Exception {
		startDock(false);
		// Of the two entries for this model, the lookup is expected to offer the newer
		// HBM10_1.0.7; the X entry belongs to another model.
		ota = UpdateServerStandIn.start("127.0.0.1", 0, 5000, "HBM10:HBM10_1.0.6", "HBM10:HBM10_1.0.7", "X:X_9.0");
		DaldatecDevice device = device("Dock@Kitchen", dock.getPort());
		device.mModel = "HBM10";
		DeviceInfo detail = ConfigureFunction.getDetailFromDevice(device);

		OTAAddressInfo address = LintechDeviceInfo.getOTAAddress(ota.getAddress(), detail.mVsersionInfo, device);
		assertEquals("true", address.OTAFlag);
		assertEquals("HBM10_1.0.7", address.destversion);
		assertTrue(ConfigureFunction.setOTAUrlToDevice(device, address));
		// setOTAUrlToDevice returns while the update is still running, so the version is read only
		// after waitFor sees the dock stop updating.
		waitFor(() -> !dock.isUpdating());
		assertEquals("HBM10_1.0.7", ConfigureFunction.getDetailFromDevice(device).mVsersionInfo.softwareversion);
		// With 1.0.7 installed the server has nothing newer, so the flag turns to "false".
		assertEquals("false", LintechDeviceInfo.getOTAAddress(ota.getAddress(),
				ConfigureFunction.getDetailFromDevice(device).mVsersionInfo, device).OTAFlag);

		// A file the server does not have: the call is still accepted, but the dock ends in
		// OTA_FAIL with ERR_FILENOTEXIST and keeps 1.0.7.
		address.downloadurl = "http://" + ota.getAddress() + "/firmware/HBM10/missing.bin";
		assertTrue(ConfigureFunction.setOTAUrlToDevice(device, address));
		waitFor(() -> !dock.isUpdating());
		assertEquals(DockStandIn.OTA_FAIL, dock.getOtaStatus());
		assertEquals(DockStandIn.ERR_FILENOTEXIST, dock.getOtaError());
		assertEquals("HBM10_1.0.7", dock.getFirmwareVersion());

		// An empty download URL is refused by the call itself, before any update starts.
		address.downloadurl = "";
		assertFalse(ConfigureFunction.setOTAUrlToDevice(device, address));
	}

	/**
	 * Checks the condition before each 20 ms sleep, so a condition that is already true returns at
	 * once. After 10 s the assertion fails with "timed out".
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
