package de.elvino.make01.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testsupport.Docks.deviceFor;

import com.daldatec.device.configure.ConfigureFunction;
import com.daldatec.device.configure.model.DaldatecDevice;
import com.daldatec.device.configure.model.OTAAddressInfo;
import com.daldatec.device.configure.model.UpdateInfo;
import com.daldatec.device.configure.model.VersionInfo;

import android.net.nsd.NsdServiceInfo;

import java.lang.reflect.Method;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.dock.DockStandIn;
import stubs.ota.UpdateServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class LintechDeviceInfoTest {

	private DockStandIn dock;
	private UpdateServerStandIn ota;

	@After
	public void tearDown() {
		if (dock != null) {
			dock.stop();
		}
		if (ota != null) {
			ota.stop();
		}
	}

	/**
	 * getDeclaredMethod finds only methods declared on LintechDeviceInfo itself; setAccessible
	 * lets the test call private ones, and the null receiver works only because they are static.
	 */
	private static Object call(String name, String arg) throws Exception {
		Method method = LintechDeviceInfo.class.getDeclaredMethod(name, String.class);
		method.setAccessible(true);
		return method.invoke(null, arg);
	}

	private static UpdateInfo status(String json) throws Exception {
		return (UpdateInfo) call("parseStatusInfo", json);
	}

	/** Firmware up to 1.0.4 reports its update status in words; the app reads them as the numeric codes. */
	@Test
	public void oldFirmwareStatusFormat() throws Exception {
		// Firmware 1.0.4 counts as old, so this dock reports its status in words rather than
		// codes.
		dock = DeviceSetupActivityTest.startDock("client", "HBM10_LT01_1.0.4");
		LintechDeviceInfo device = deviceFor(dock);
		OTAAddressInfo address = new OTAAddressInfo();
		// The download address points at the dock's own port, and the file size is left empty.
		address.downloadurl = "http://127.0.0.1:" + dock.getPort() + "/firmware/HBM10/HBM10_1.0.6.bin";
		address.filesize = "";
		assertTrue(ConfigureFunction.setOTAUrlToDevice(device.getDaldatecDevice(), address));
		// Polls every 50 ms for up to 10 s until the dock stops updating.
		long end = System.currentTimeMillis() + 10000;
		while (dock.isUpdating() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		UpdateInfo info = LintechDeviceInfo.getOTAUpdateStatusFromDevice(device.getDaldatecDevice(), device);
		// 5 and 1 are the codes the tables below give to "fail" and "filenotexist".
		assertEquals(5, info.OTAStatus);
		assertEquals(1, info.OTAErrorCode);

		for (String firmware : new String[] { "HBM10_LT01_1.0.4", "HBM10_1", "HBM10_1.0", "1.0.0" }) {
			assertTrue(firmware, (Boolean) call("isOldFirmware", firmware));
		}
		// Versions from 1.0.5 on, newer minor or major versions, a letter suffix and null are not
		// old.
		for (String firmware : new String[] { "HBM10_LT01_1.0.5", "HBM10_1.1.0", "HBM10_2.0.0", "HBM10_1.0.9c", null }) {
			assertFalse(firmware, (Boolean) call("isOldFirmware", firmware));
		}

		// The expected mapping ignores case and surrounding spaces, maps both md5checking and
		// checking to 4, and gives 0 for an empty or unknown word.
		String[][] words = { { "downloading", "1" }, { " Downloaded ", "2" }, { "updating", "3" },
				{ "md5checking", "4" }, { "checking", "4" }, { "fail", "5" }, { "", "0" }, { "1", "0" } };
		for (String[] word : words) {
			assertEquals(word[0], Integer.parseInt(word[1]), status("{\"status\":\"" + word[0] + "\"}").OTAStatus);
		}
		String[][] errors = { { "filenotexist", "1" }, { "downloadfail", "2" }, { "MD5CheckFail", "3" },
				{ "flasherasefail", "4" }, { "updatingfail", "5" }, { "other", "0" } };
		for (String[] error : errors) {
			assertEquals(error[0], Integer.parseInt(error[1]), status("{\"errinfo\":\"" + error[0] + "\"}").OTAErrorCode);
		}
		// Download progress and file name are passed through as strings.
		info = status("{\"status\":\"downloading\",\"downprogress\":\"9\",\"downfilename\":\"rootfs.tar.bz2\"}");
		assertEquals("9", info.OTADownloadProgress);
		assertEquals("rootfs.tar.bz2", info.OTADownloadFileName);
		// Text that is not JSON gives null rather than an exception.
		assertNull(status("not json"));
	}

	/** The address query: the server address in any form, the default model; a server error or none is "fail". */
	@Test
	public void otaAddressQuery() throws Exception {
		ota = UpdateServerStandIn.start("127.0.0.1", 0, 4096, "HBM10:HBM10_1.0.6");
		DaldatecDevice device = new DaldatecDevice();
		VersionInfo version = new VersionInfo();
		version.softwareversion = "HBM10_1.0.5";
		// The address comes with spaces, a scheme and a trailing slash; the single recorded
		// request shows they were stripped.
		OTAAddressInfo answer = LintechDeviceInfo.getOTAAddress(" http://" + ota.getAddress() + "/ ", version, device);
		assertEquals("true", answer.OTAFlag);
		assertEquals("HBM10_1.0.6", answer.destversion);
		// The query carries the model and the full software version.
		assertEquals("[/api/v10/upgrate.php?model=HBM10&swver=HBM10_1.0.5]", ota.getRequests().toString());

		dock = DeviceSetupActivityTest.startDock("client", "HBM10_1.0.5");
		// The dock's port answers, but not as an update server, which also counts as "fail".
		assertEquals("fail", LintechDeviceInfo.getOTAAddress("127.0.0.1:" + dock.getPort(), version, device).OTAFlag);
		ota.stop();
		assertEquals("fail", LintechDeviceInfo.getOTAAddress(ota.getAddress(), version, device).OTAFlag);
		// Already stopped above, so tearDown must not stop it again.
		ota = null;
	}

	/** A dock found by Android's service discovery is asked at the host address it was resolved to. */
	@Test
	public void nsdDiscoveredDock() throws Exception {
		dock = DeviceSetupActivityTest.startDock("client", "HBM10_1.0.5");
		// Built the way Android's service discovery would resolve the dock: name, host address and
		// port.
		NsdServiceInfo service = new NsdServiceInfo();
		service.setServiceName(dock.getServiceName());
		service.setHost(InetAddress.getByName(dock.getBindAddress()));
		service.setPort(dock.getPort());
		LintechDeviceInfo device = new LintechDeviceInfo(service);
		// Initialisation queries the dock at the resolved address, which is how the firmware
		// version gets filled in.
		assertTrue(device.initDaldatecDevice());
		assertEquals("HBM10_1.0.5", device.getFirmwareVersion());
	}
}
