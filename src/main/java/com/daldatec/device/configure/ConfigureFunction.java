/*
 * Each public call builds its request through EncodeAndDecode's encoder, posts it to the dock's
 * configure or update path, and hands the raw answer to the decoder. All five calls share post(),
 * which opens a new connection each time and returns null on any IOException. That null is passed
 * on to the decoder unchanged.
 */
package com.daldatec.device.configure;

import com.daldatec.device.common.DaldatecLog;
import com.daldatec.device.configure.model.ApInfp;
import com.daldatec.device.configure.model.DaldatecDevice;
import com.daldatec.device.configure.model.DeviceInfo;
import com.daldatec.device.configure.model.DockmateInfo;
import com.daldatec.device.configure.model.OTAAddressInfo;
import com.daldatec.device.configure.model.WifiConfigInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;

/**
 * The dock's configuration calls: each posts EncodeAndDecode's JSON to the dock and decodes its
 * answer. A dock that does not answer gives null or false.
 */
public class ConfigureFunction {

	private static final String TAG = "ConfigureFunction";

	/**
	 * Both paths are appended right after the port, so each must begin with a slash.
	 */
	private static final String CONFIGURE_ACTION = "/api/v10/configure.action";
	private static final String OTA_ACTION = "/api/v10/otaupgrade.action";

	/**
	 * In milliseconds. Each call blocks while it waits, so run these calls off the main thread,
	 * where Android forbids network access.
	 */
	private static final int TIMEOUT = 10000;

	public static DeviceInfo getDetailFromDevice(DaldatecDevice device) {
		String response = post(device, CONFIGURE_ACTION, EncodeAndDecode
				.getJsonEncode().getQueryConfigJson("query"));
		// Unlike the other calls, this one also gives the decoder the device itself, not only the
		// answer text.
		return EncodeAndDecode.getJsonDecode().getDevConfigure(device,
				response);
	}

	public static List<ApInfp> getApListFromDevice(DaldatecDevice device) {
		// Uses the same path as the query; only the action word sent differs.
		String response = post(device, CONFIGURE_ACTION, EncodeAndDecode
				.getJsonEncode().getQueryConfigJson("scanap"));
		return EncodeAndDecode.getJsonDecode().getScanfWiFiResult(response);
	}

	public static boolean setConfigToDevice(DaldatecDevice device,
			DockmateInfo mateInfo, WifiConfigInfo wifiInfo) {
		String response = post(device, CONFIGURE_ACTION, EncodeAndDecode
				.getJsonEncode().getWifiConfigureJsonParam(mateInfo, wifiInfo));
		return EncodeAndDecode.getJsonDecode().getReturnResult(response);
	}

	public static boolean setResetToDevice(DaldatecDevice device) {
		String response = post(device, CONFIGURE_ACTION, EncodeAndDecode
				.getJsonEncode().getQueryConfigJson("reset"));
		return EncodeAndDecode.getJsonDecode().getReturnResult(response);
	}

	public static boolean setOTAUrlToDevice(DaldatecDevice device,
			OTAAddressInfo otaAddressInfo) {
		// This call alone goes to the update path instead of the configure path.
		String response = post(device, OTA_ACTION, EncodeAndDecode
				.getJsonEncode().getSetUrlJson(otaAddressInfo));
		return EncodeAndDecode.getJsonDecode().getReturnResult(response);
	}

	/**
	 * Posts the JSON to the dock and returns its answer, or null when the dock cannot be reached.
	 */
	private static String post(DaldatecDevice device, String path,
			JSONObject request) {
		HttpURLConnection connection = null;
		try {
			// The port is a String and is joined in as it is. A malformed URL throws
			// MalformedURLException, an IOException, so it also ends in null.
			URL url = new URL("http://" + device.getIpAddress() + ":"
					+ device.getPort() + path);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("POST");
			// Without this, getOutputStream throws and no body can be sent.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			OutputStream out = connection.getOutputStream();
			out.write(request.toString().getBytes("UTF-8"));
			out.close();

			// For an HTTP error status, getInputStream throws, so an error body is never returned,
			// only null.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				response.write(buffer, 0, n);
			}
			in.close();
			// The body is decoded only after it is fully read, so a multi-byte character split
			// across two 4096-byte reads stays whole.
			return response.toString("UTF-8");
		} catch (IOException e) {
			DaldatecLog.e(TAG, path + ": " + e);
			return null;
		} finally {
			// Runs on success and on failure, after the return value is already fixed.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
