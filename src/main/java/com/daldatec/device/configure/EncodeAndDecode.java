/*
 * Converts between the app's device model objects and the JSON messages exchanged with a device:
 * one nested class builds request objects, the other parses response text into models. Each is
 * created lazily and shared through a synchronized static getter. Every decode method catches any
 * exception, prints its stack trace and signals failure through null, false or marker fields
 * rather than throwing. The encode methods also swallow errors from put and return whatever object
 * was built up to that point.
 */
package com.daldatec.device.configure;

import com.daldatec.device.common.DaldatecLog;
import com.daldatec.device.common.StringRes;
import com.daldatec.device.configure.model.ApInfp;
import com.daldatec.device.configure.model.CurrentWifiRate;
import com.daldatec.device.configure.model.DevModel;
import com.daldatec.device.configure.model.DeviceInfo;
import com.daldatec.device.configure.model.DockmateInfo;
import com.daldatec.device.configure.model.OTAAddressInfo;
import com.daldatec.device.configure.model.DaldatecDevice;
import com.daldatec.device.configure.model.UpdateInfo;
import com.daldatec.device.configure.model.WifiConfigInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EncodeAndDecode {

	/**
	 * Set on the first call to the matching getter and reused afterwards; both fields are private
	 * and touched only inside the synchronized getters.
	 */
	private static JsonEncode jsonEncode = null;
	private static JsonDecode jsonDecode = null;

	/**
	 * Synchronized on the class so that two threads calling at once cannot both see null and each
	 * create a separate encoder.
	 */
	public synchronized static JsonEncode getJsonEncode() {

		if (null == jsonEncode) {
			jsonEncode = new JsonEncode();
		}

		return jsonEncode;
	}

	public synchronized static JsonDecode getJsonDecode() {
		if (null == jsonDecode) {
			jsonDecode = new JsonDecode();
		}

		return jsonDecode;
	}

	/**
	 * Each method parses raw device response text with org.json; getString throws when a key is
	 * absent, which sends the method to its failure result.
	 */
	public static class JsonDecode {

		/**
		 * Returns null on any parse error or missing key; otherwise it returns a DeviceInfo filled
		 * from one of two shapes of response, chosen by the configured flag inside the device info
		 * object.
		 */
		public DeviceInfo getDevConfigure(DaldatecDevice device, String ResponseStr) {

			// The response carries passwords, so only its size is logged
			DaldatecLog.d("msg", "ResponseStr length:"
					+ (ResponseStr == null ? 0 : ResponseStr.length()));
			DeviceInfo dev = new DeviceInfo();
			try {
				JSONObject jsonObject = new JSONObject(ResponseStr);
				JSONObject jsonobjDeviceInfo = new JSONObject();
				jsonobjDeviceInfo = jsonObject
						.getJSONObject(StringRes.JSON_DeviceInfo);

				// Only "false" in any case selects the unconfigured branch; any other text, for
				// example "true" or "1", takes the configured branch, and a missing key throws and
				// yields null.
				if (jsonobjDeviceInfo.getString(StringRes.JSON_configured)
						.equalsIgnoreCase("false")) {
					dev.mIsConfiged = false;
					dev.mWifiInfo.mDHCPSwitch = WifiConfigInfo.DHCPSwitch.DHCP;
					dev.mWifiInfo.mWifiModel = DevModel.AP;
					// This branch reads no network section, so the address, port and name come
					// from the discovered device and the mode is fixed to AP with DHCP.
					dev.mWifiInfo.mIPAddress = device.mIpAddress;
					dev.mWifiInfo.mPort = device.mPort;
					dev.mDockmateInfo.dockMateName = device.mName;
					dev.mVsersionInfo.mac = jsonobjDeviceInfo
							.getString(StringRes.JSON_Macaddress);
					dev.mVsersionInfo.hardwareversion = jsonobjDeviceInfo
							.getString(StringRes.JSON_Hardwarever);
					dev.mVsersionInfo.softwareversion = jsonobjDeviceInfo
							.getString(StringRes.JSON_Sofewarever);
					dev.mVsersionInfo.serialnumber = jsonobjDeviceInfo
							.getString(StringRes.JSON_Serialnumber);
					dev.mDeviceInfo = device;

				} else {
					dev.mDockmateInfo.dockMateName = jsonobjDeviceInfo
							.getString(StringRes.JSON_DockMateName);
					dev.mDockmateInfo.dockmatePassword = jsonobjDeviceInfo
							.getString(StringRes.JSON_DockMatePassword);
					dev.mAirPlayInfo.airplayPassword = jsonobjDeviceInfo
							.getString(StringRes.JSON_Airplaypassword);
					dev.mVsersionInfo.mac = jsonobjDeviceInfo
							.getString(StringRes.JSON_Macaddress);
					dev.mVsersionInfo.hardwareversion = jsonobjDeviceInfo
							.getString(StringRes.JSON_Hardwarever);
					dev.mVsersionInfo.softwareversion = jsonobjDeviceInfo
							.getString(StringRes.JSON_Sofewarever);
					dev.mVsersionInfo.serialnumber = jsonobjDeviceInfo
							.getString(StringRes.JSON_Serialnumber);

					JSONObject jsonobjNetInfo = new JSONObject();
					JSONObject jsonobjAddressInfo = new JSONObject();
					JSONObject jsonobjApInfo = new JSONObject();
					JSONObject jsonobjClientInfo = new JSONObject();

					// The network info object and all three of its sub-objects must be present,
					// even though only one of AP info or client info is used; if any of them is
					// missing, the method returns null.
					jsonobjNetInfo = jsonObject
							.getJSONObject(StringRes.JSON_NetwordInfo);
					jsonobjAddressInfo = jsonobjNetInfo
							.getJSONObject(StringRes.JSON_Ipaddressinfo);

					jsonobjApInfo = jsonobjNetInfo
							.getJSONObject(StringRes.JSON_Apinfo);
					jsonobjClientInfo = jsonobjNetInfo
							.getJSONObject(StringRes.JSON_Clientinfo);

					// Only "ap" in any case maps to AP; every other mode string, including an
					// empty one, is treated as client.
					dev.mWifiInfo.mWifiModel = jsonobjNetInfo
							.getString(StringRes.JSON_Wifimode)
							.equalsIgnoreCase("ap") ? DevModel.AP
							: DevModel.CLIENT;

					// SSID, password and encryption type are read from the sub-object that matches
					// the mode just decoded.
					if (dev.mWifiInfo.mWifiModel.toString()
							.equalsIgnoreCase("AP")) {
						dev.mWifiInfo.mWifiName = jsonobjApInfo
								.getString(StringRes.JSON_Wifissid);
						dev.mWifiInfo.mWifiPassword = jsonobjApInfo
								.getString(StringRes.JSON_Wifipwd);
						dev.mWifiInfo.Safety = jsonobjApInfo
								.getString(StringRes.JSON_Encrypt_type);
					} else {
						dev.mWifiInfo.mWifiName = jsonobjClientInfo
								.getString(StringRes.JSON_Wifissid);
						dev.mWifiInfo.mWifiPassword = jsonobjClientInfo
								.getString(StringRes.JSON_Wifipwd);
						dev.mWifiInfo.Safety = jsonobjClientInfo
								.getString(StringRes.JSON_Encrypt_type);
					}
					String connectType = jsonobjAddressInfo
							.getString(StringRes.JSON_Type);
					// A blank or whitespace type defaults to DHCP; otherwise "dhcp" in any case
					// maps to DHCP and any other text, such as "static", maps to Static.
					if(connectType.trim().length() == 0){
						dev.mWifiInfo.mDHCPSwitch =  WifiConfigInfo.DHCPSwitch.DHCP;
					}else{
						dev.mWifiInfo.mDHCPSwitch = connectType
								.equalsIgnoreCase("dhcp") ? WifiConfigInfo.DHCPSwitch.DHCP
								: WifiConfigInfo.DHCPSwitch.Static;
					}

					dev.mWifiInfo.mDNS1 = jsonobjAddressInfo
							.getString(StringRes.JSON_Primarydns);
					dev.mWifiInfo.mDNS2 = jsonobjAddressInfo
							.getString(StringRes.JSON_Seconddns);
					dev.mWifiInfo.mGateway = jsonobjAddressInfo
							.getString(StringRes.JSON_Gateway);
					dev.mWifiInfo.mNetMask = jsonobjAddressInfo
							.getString(StringRes.JSON_Subnetmask);

					// The IP is taken from the discovered device rather than from the address info
					// object, which is read only for DNS, gateway and mask.
					dev.mWifiInfo.mIPAddress = device.mIpAddress;
					dev.mDeviceInfo = device;

					dev.mIsConfiged = true;

				}

			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			return dev;
		}

		/**
		 * Reads the "aplist" array into ApInfp entries. An empty array gives an empty list, but
		 * one malformed entry discards the whole list and returns null.
		 */
		public ArrayList<ApInfp> getScanfWiFiResult(String ResponseStr) {

			ArrayList<ApInfp> apInfoArrayList = new ArrayList<ApInfp>();
			try {

				JSONObject jsonObject = new JSONObject(ResponseStr);

				JSONArray jsonArrayList = jsonObject.getJSONArray("aplist");
				int size = jsonArrayList.length();
				for (int i = 0; i < size; i++) {
					ApInfp apInfp = new ApInfp();
					JSONObject objApInfp = new JSONObject();
					objApInfp = jsonArrayList.getJSONObject(i);
					apInfp.SSID = objApInfp.getString(StringRes.JSON_SSID);
					// An SSID such as "  " trims to empty and is skipped before its encryption
					// type is read, so such an entry cannot fail the parse for lacking that key.
					if(apInfp.SSID.toString().trim().equals("")){
						continue;
					}
					apInfp.capabilities = objApInfp
							.getString(StringRes.JSON_Encrypt_type);

					// A missing signal level becomes the string "0" rather than failing the entry.
					if (objApInfp.has(StringRes.JSON_Singal_Level)) {
						apInfp.level = objApInfp
								.getString(StringRes.JSON_Singal_Level);
					} else {
						apInfp.level = "0";
					}
					apInfoArrayList.add(apInfp);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return apInfoArrayList;
		}

		/**
		 * Returns true only when the return code equals "success", ignoring case; a parse error or
		 * a missing key leaves the result false.
		 */
		public boolean getReturnResult(String ResponseStr) {

			boolean b = false;

			DaldatecLog.e("msg", "re:" + ResponseStr);
			try {
				JSONObject jsonObject = new JSONObject(ResponseStr);
				String returncode = jsonObject
						.getString(StringRes.JSON_Retruncode);

				DaldatecLog.i("msg", "set result:" + returncode);
				if ("success".equalsIgnoreCase(returncode)) {
					b = true;
				} else {
					b = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return b;
		}

		/**
		 * Null, empty or whitespace-only input and any parse failure give the same result: status
		 * and error code -1, empty file name and progress, and timeOutFlag set.
		 */
		public UpdateInfo getOTAUpdateStatus(String ResponseStr) {

			DaldatecLog.i("msg", "res:" + ResponseStr);
			UpdateInfo updateInfo = new UpdateInfo();
			if (ResponseStr != null && !ResponseStr.trim().equals("")) {
				try {
					JSONObject jsonObject = new JSONObject(ResponseStr);
					String status = jsonObject.getString(StringRes.JSON_Status);
					// An empty status or error string leaves the UpdateInfo default; a non-numeric
					// one such as "abc" throws NumberFormatException, and the catch then
					// overwrites every field set so far.
					if (!"".equals(status)) {
						updateInfo.OTAStatus = Integer.valueOf(status);
					}
					updateInfo.OTADownloadFileName = jsonObject
							.getString(StringRes.JSON_DownFilename);
					updateInfo.OTADownloadProgress = jsonObject
							.getString(StringRes.JSON_DownProgress);

					String errorcode = jsonObject
							.getString(StringRes.JSON_ErrInfo);
					if (!"".equals(errorcode)) {
						updateInfo.OTAErrorCode = Integer.valueOf(errorcode);
					}
				} catch (Exception e) {
					e.printStackTrace();
					updateInfo.OTAStatus = -1;
					updateInfo.OTADownloadFileName = "";
					updateInfo.OTADownloadProgress = "";
					updateInfo.OTAErrorCode = -1;
					updateInfo.timeOutFlag = true;
				}
			} else {
				updateInfo.OTAStatus = -1;
				updateInfo.OTADownloadFileName = "";
				updateInfo.OTADownloadProgress = "";
				updateInfo.OTAErrorCode = -1;
				updateInfo.timeOutFlag = true;
			}
			return updateInfo;
		}

		/**
		 * Reports the outcome in OTAFlag. It is "false" for null, empty, or filenotexist with or
		 * without quotes. It is "fail" for "timeout" or any parse error. It is "true" only when
		 * all six fields were read.
		 */
		public OTAAddressInfo getOTAAddress(String ResponseStr) {
			OTAAddressInfo otaAddressInfo = new OTAAddressInfo();
			// The empty check uses the untrimmed length, so "   " passes here, is not "timeout",
			// fails as JSON and ends as "fail".
			if (ResponseStr != null
					&& !ResponseStr.trim().equals("filenotexist")
					&& !ResponseStr.trim().equals("\"filenotexist\"")
					&& !(ResponseStr.length() == 0)) {
				if (ResponseStr.trim().equals("timeout")) {
					otaAddressInfo.OTAFlag = "fail";
				} else {
					try {
						JSONObject jsonObject = new JSONObject(ResponseStr);
						otaAddressInfo.retcode = jsonObject
								.getString(StringRes.JSON_OTAADDRESSCONFIG_RetCode);
						otaAddressInfo.destversion = jsonObject
								.getString(StringRes.JSON_OTAADDRESSCONFIG_DestVersion);
						otaAddressInfo.hwversion = jsonObject
								.getString(StringRes.JSON_OTAADDRESSCONFIG_HwVersion);
						otaAddressInfo.downloadurl = jsonObject
								.getString(StringRes.JSON_OTAADDRESSCONFIG_DownLoadUrl);
						otaAddressInfo.filesize = jsonObject
								.getString(StringRes.JSON_OTAADDRESSCONFIG_FileSize);
						otaAddressInfo.releasenotes = jsonObject
								.getString(StringRes.JSON_OTAADDRESSCONFIG_ReleaseNotes);
						otaAddressInfo.OTAFlag = "true";
					} catch (Exception e) {
						e.printStackTrace();
						otaAddressInfo.OTAFlag = "fail";
					}
				}
			} else {
				otaAddressInfo.OTAFlag = "false";
			}
			return otaAddressInfo;
		}
		
		/**
		 * Reads rssi and rate as strings from the Wi-Fi info sub-object; callers get null on any
		 * failure and must check for it.
		 */
		public CurrentWifiRate getCurrentWifiRate(String ResponseStr){
			CurrentWifiRate currentWifiRate = new CurrentWifiRate();
			try {
				JSONObject jsonObject = new JSONObject(ResponseStr);
				JSONObject CurrentWifiInfoObj = new JSONObject();
			    CurrentWifiInfoObj = jsonObject.getJSONObject(StringRes.JSON_CURRENT_WIFI_WIFIINFO);
			    currentWifiRate.rssi = CurrentWifiInfoObj.getString(StringRes.JSON_CURRENT_WIFI_RSSI);
			    currentWifiRate.rate = CurrentWifiInfoObj.getString(StringRes.JSON_CURRENT_WIFI_RATE);
			} catch (Exception e) {
				e.printStackTrace();
				currentWifiRate = null;
			}		
			return currentWifiRate;
		}
	}

	/**
	 * Holds no state; each method returns a fresh JSONObject for the caller to send.
	 */
	public static class JsonEncode {

		/**
		 * The given action string becomes the object's only field.
		 */
		public JSONObject getQueryConfigJson(String action) {
			JSONObject obj = new JSONObject();
			try {
				obj.put(StringRes.JSON_ACTION, action);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return obj;
		}

		/**
		 * Forwards the download URL and file size from an OTAAddressInfo, typically one decoded by
		 * getOTAAddress, under the "seturl" action.
		 */
		public JSONObject getSetUrlJson(OTAAddressInfo otaAddressInfo) {
			JSONObject obj = new JSONObject();
			try {
				obj.put(StringRes.JSON_ACTION, "seturl");
				obj.put(StringRes.JSON_OtaAddress, otaAddressInfo.downloadurl);
				obj.put(StringRes.JSON_OTAADDRESSCONFIG_FileSize,
						otaAddressInfo.filesize);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return obj;
		}

		/**
		 * Always requests client mode. Nested objects are attached to their parents before they
		 * are filled; org.json stores the reference, so later puts still appear in obj.
		 */
		public JSONObject getWifiConfigureJsonParam(DockmateInfo mateInfo,
				WifiConfigInfo wifiInfo) {

			JSONObject obj = new JSONObject();
			JSONObject deviceInfoObj = new JSONObject();
			JSONObject clientInfoObj = new JSONObject();
			JSONObject ipAddressInfoObj = new JSONObject();
			JSONObject networkInfoObj = new JSONObject();

			try {

				obj.put(StringRes.JSON_ACTION, "setconfig");
				obj.put(StringRes.JSON_DeviceInfo, deviceInfoObj);
				deviceInfoObj.put(StringRes.JSON_DockMateName,
						mateInfo.dockMateName);
				obj.put(StringRes.JSON_NetwordInfo, networkInfoObj);
				networkInfoObj.put(StringRes.JSON_Wifimode, "client");
				networkInfoObj.put(StringRes.JSON_Clientinfo, clientInfoObj);

				clientInfoObj.put(StringRes.JSON_Wifissid, wifiInfo.mWifiName);
				clientInfoObj.put(StringRes.JSON_Wifipwd,
						wifiInfo.mWifiPassword);
				clientInfoObj.put(StringRes.JSON_Encrypt_type, wifiInfo.Safety);
				networkInfoObj.put(StringRes.JSON_Ipaddressinfo,
						ipAddressInfoObj);
				// The enum's string form becomes the type. On decode, "dhcp" in any case reads
				// back as DHCP and any other value as Static.
				ipAddressInfoObj.put(StringRes.JSON_Type,
						wifiInfo.mDHCPSwitch.toString());

				// Address, mask, gateway and DNS are sent only for Static, so a DHCP request
				// carries just the type.
				if (wifiInfo.mDHCPSwitch == WifiConfigInfo.DHCPSwitch.Static) {
					ipAddressInfoObj
							.put(StringRes.JSON_Ipaddress, wifiInfo.mIPAddress);
					ipAddressInfoObj.put(StringRes.JSON_Subnetmask,
							wifiInfo.mNetMask);
					ipAddressInfoObj
							.put(StringRes.JSON_Gateway, wifiInfo.mGateway);
					ipAddressInfoObj.put(StringRes.JSON_Primarydns,
							wifiInfo.mDNS1);
					ipAddressInfoObj.put(StringRes.JSON_Seconddns,
							wifiInfo.mDNS2);

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// The built object holds the Wi-Fi password, so its content is not logged
			DaldatecLog.i("getWifiConfigureJsonParam obj built");
			return obj;

		}

	}
}
