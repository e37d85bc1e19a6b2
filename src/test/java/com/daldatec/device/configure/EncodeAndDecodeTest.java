/*
 * Feeds hand-written dock replies to the decoder from EncodeAndDecode.getJsonDecode, with no
 * network involved. Each test checks the decoded fields, the defaults filled in for absent data,
 * and the null, false, "fail" or -1 results for broken input. json turns ' into " so the replies
 * fit in Java literals, while VERSIONS and configured build the deviceinfo and networkinfo blocks
 * that repeat across cases.
 */
package com.daldatec.device.configure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldatec.device.configure.model.ApInfp;
import com.daldatec.device.configure.model.DaldatecDevice;
import com.daldatec.device.configure.model.DevModel;
import com.daldatec.device.configure.model.DeviceInfo;
import com.daldatec.device.configure.model.OTAAddressInfo;
import com.daldatec.device.configure.model.UpdateInfo;
import com.daldatec.device.configure.model.WifiConfigInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** EncodeAndDecode's decoding rules and error paths. JSON is written with ' for ". */
@RunWith(RobolectricTestRunner.class)
public class EncodeAndDecodeTest {

	/**
	 * JUnit makes a new test instance for each method, so every test gets its own decoder.
	 */
	private final EncodeAndDecode.JsonDecode decode = EncodeAndDecode.getJsonDecode();

	/**
	 * Swaps every apostrophe, so test values cannot hold a real one.
	 */
	private static String json(String s) {
		return s.replace('\'', '"');
	}

	private static final String VERSIONS = "'macaddress':'m','hardwarever':'h','softwarever':'s','serialnumber':'n'";

	/**
	 * mode and type go straight into wifimode and ipaddressinfo.type, and withApInfo false leaves
	 * out the apinfo block. For example, configured("station", "fixed", true) is expected to
	 * decode as a client with a static address.
	 */
	private static String configured(String mode, String type, boolean withApInfo) {
		return json("{'deviceinfo':{'configured':'yes','dockmatename':'D','dockmatepassword':'dp','airplaypassword':'a',"
				+ VERSIONS + "},'networkinfo':{'wifimode':'" + mode + "',"
				+ (withApInfo ? "'apinfo':{'wifissid':'AP','wifipwd':'apw','encrypttype':'NONE'}," : "")
				+ "'clientinfo':{'wifissid':'CL','wifipwd':'cpw','encrypttype':'WPA'},"
				+ "'ipaddressinfo':{'type':'" + type + "','ipaddress':'10.0.0.9','subnetmask':'255.0.0.0',"
				+ "'gateway':'10.0.0.1','primarydns':'d1','seconddns':'d2'}}}");
	}

	@Test
	public void devConfigure() {
		DaldatecDevice device = new DaldatecDevice();
		device.mIpAddress = "127.0.0.1";
		device.mPort = "8080";
		device.mName = "Dock@X";

		// An unconfigured reply needs only deviceinfo. The decoder is expected to fill in AP mode,
		// DHCP, and the port and name of the device passed in.
		DeviceInfo ap = decode.getDevConfigure(device, json("{'deviceinfo':{'configured':'FALSE'," + VERSIONS + "}}"));
		assertFalse(ap.mIsConfiged);
		assertEquals(DevModel.AP, ap.mWifiInfo.mWifiModel);
		assertEquals(WifiConfigInfo.DHCPSwitch.DHCP, ap.mWifiInfo.mDHCPSwitch);
		assertEquals("8080", ap.mWifiInfo.mPort);
		assertEquals("Dock@X", ap.mDockmateInfo.dockMateName);
		assertEquals("s", ap.mVsersionInfo.softwareversion);

		// any configured value but "false" counts as configured; mode "Ap" reads the apinfo block
		DeviceInfo apMode = decode.getDevConfigure(device, configured("Ap", " ", true));
		assertTrue(apMode.mIsConfiged);
		assertEquals(DevModel.AP, apMode.mWifiInfo.mWifiModel);
		assertEquals("AP", apMode.mWifiInfo.mWifiName);
		assertEquals(WifiConfigInfo.DHCPSwitch.DHCP, apMode.mWifiInfo.mDHCPSwitch);
		assertEquals("a", apMode.mAirPlayInfo.airplayPassword);

		DeviceInfo client = decode.getDevConfigure(device, configured("station", "fixed", true));
		assertEquals(DevModel.CLIENT, client.mWifiInfo.mWifiModel);
		assertEquals("CL", client.mWifiInfo.mWifiName);
		assertEquals("cpw", client.mWifiInfo.mWifiPassword);
		assertEquals(WifiConfigInfo.DHCPSwitch.Static, client.mWifiInfo.mDHCPSwitch);
		assertEquals("d2", client.mWifiInfo.mDNS2);
		assertEquals("127.0.0.1", client.mWifiInfo.mIPAddress);
		assertEquals(WifiConfigInfo.DHCPSwitch.DHCP, decode.getDevConfigure(device, configured("client", "DHCP", true))
				.mWifiInfo.mDHCPSwitch);

		// a missing block, a missing key, bad JSON or no answer give null
		assertNull(decode.getDevConfigure(device, configured("client", "dhcp", false)));
		// Even an unconfigured reply must carry the version keys; without them the result is null.
		assertNull(decode.getDevConfigure(device, json("{'deviceinfo':{'configured':'false'}}")));
		assertNull(decode.getDevConfigure(device, "<html>"));
		assertNull(decode.getDevConfigure(device, null));
	}

	@Test
	public void scanResult() {
		// Blank SSIDs ('' and '  ') are dropped and a missing level becomes "0", which leaves 2
		// entries. The '  ' entry has no encrypttype yet does not void the list, so blank entries
		// are skipped before encryption is read.
		List<ApInfp> aps = decode.getScanfWiFiResult(json("{'aplist':[{'ssid':'A','encrypttype':'WPA','level':'-40'},"
				+ "{'ssid':'','encrypttype':'WPA','level':'-50'},{'ssid':'  '},{'ssid':'B','encrypttype':'NONE'}]}"));
		assertEquals(2, aps.size());
		assertEquals("-40", aps.get(0).level);
		assertEquals("B", aps.get(1).SSID);
		assertEquals("NONE", aps.get(1).capabilities);
		assertEquals("0", aps.get(1).level);

		// one entry without encryption spoils the whole list, as does a missing list
		assertNull(decode.getScanfWiFiResult(json("{'aplist':[{'ssid':'A','encrypttype':'WPA'},{'ssid':'C'}]}")));
		assertNull(decode.getScanfWiFiResult(json("{'returncode':'success'}")));
		assertNull(decode.getScanfWiFiResult(null));
	}

	@Test
	public void returnResult() {
		// Only returncode "success", in any letter case, gives true. Another value, another key,
		// non-JSON text or null all give false.
		assertTrue(decode.getReturnResult(json("{'returncode':'SUCCESS'}")));
		assertFalse(decode.getReturnResult(json("{'returncode':'failure'}")));
		assertFalse(decode.getReturnResult(json("{'status':'success'}")));
		assertFalse(decode.getReturnResult("success"));
		assertFalse(decode.getReturnResult(null));
	}

	@Test
	public void otaAddressFlags() {
		// No reply, an empty one, or filenotexist (bare, or quoted with spaces around) all mean no
		// update, giving "false". Other unusable text, including JSON that lacks releasenotes,
		// gives "fail".
		for (String none : new String[] { null, "", "filenotexist", " \"filenotexist\"\n" }) {
			assertEquals(none, "false", decode.getOTAAddress(none).OTAFlag);
		}
		for (String fail : new String[] { " timeout ", "   ", "<html>",
				json("{'retcode':'0','destversion':'v','hwversion':'h','downloadurl':'u','filesize':'1'}") }) {
			assertEquals(fail, "fail", decode.getOTAAddress(fail).OTAFlag);
		}
		// Only a reply with retcode 0 and every key, releasenotes included, gives "true" and
		// copies the fields.
		OTAAddressInfo ok = decode.getOTAAddress(json("{'retcode':'0','destversion':'v2','hwversion':'h',"
				+ "'downloadurl':'http://x/f.bin','filesize':'12','releasenotes':'r'}"));
		assertEquals("true", ok.OTAFlag);
		assertEquals("v2", ok.destversion);
		assertEquals("http://x/f.bin", ok.downloadurl);
		assertEquals("12", ok.filesize);
	}

	@Test
	public void otaUpdateStatus() {
		// status and errinfo parse to ints, with an empty errinfo read as 0; progress and file
		// name stay strings.
		UpdateInfo downloading = decode.getOTAUpdateStatus(json(
				"{'status':'1','downprogress':'40','downfilename':'f.bin','errinfo':''}"));
		assertEquals(1, downloading.OTAStatus);
		assertEquals(0, downloading.OTAErrorCode);
		assertEquals("40", downloading.OTADownloadProgress);
		assertEquals("f.bin", downloading.OTADownloadFileName);
		assertFalse(downloading.timeOutFlag);
		assertEquals(0, decode.getOTAUpdateStatus(json(
				"{'status':'','downprogress':'','downfilename':'','errinfo':'2'}")).OTAStatus);

		// a word status, a missing key, no answer: status and error -1, timeout set
		for (String bad : new String[] { json("{'status':'abc','downprogress':'','downfilename':'','errinfo':''}"),
				json("{'status':'5','downprogress':'','downfilename':''}"), " ", null }) {
			// Each bad reply sets both codes to -1 and the timeout flag; the reply itself serves
			// as the assertion message.
			UpdateInfo info = decode.getOTAUpdateStatus(bad);
			assertEquals(bad, -1, info.OTAStatus);
			assertEquals(-1, info.OTAErrorCode);
			assertTrue(info.timeOutFlag);
		}
	}
}
