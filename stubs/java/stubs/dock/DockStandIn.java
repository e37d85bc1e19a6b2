// Stand-in for the networked audio dock (the device the app configures). It holds one dock's state
// and answers from it: mDNS announcement (_dockset._tcp.local. with TXT model, JmDNS bound to the
// bind address), /api/v10/configure.action (query, scanap, setconfig, reset) and
// /api/v10/otaupgrade.action (seturl, querystatus) with a simulated update whose firmware file is
// fetched for real from the URL given. The radio part (dolryplay.action, UPnP) is DockRadio.
//
// Run: java stubs.dock.DockStandIn name=Dock@Kitchen model=HBM10 firmware=HBM10_1.0.5 mode=ap port=8080
// (every key also as system property dock.<key>; see Settings for all keys and defaults).
package stubs.dock;

import com.sun.net.httpserver.HttpExchange;

import stubs.Http;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one dock's state under this object's monitor and answers HTTP requests from it. The
 * constructor parses the networks setting into {ssid, encrypttype, level} triples, sets the
 * configuration from the mode and creates the server. start() then attaches DockRadio to that same
 * server, starts it and, if enabled, registers the mDNS service. When setconfig changes the name,
 * the service is unregistered and announced again on the executor. When seturl is accepted, a
 * single daemon thread fetches the file and moves the status from downloading through downloaded,
 * checking and updating back to idle, taking the version from the image header. A second seturl is
 * refused while that thread is set. stop() interrupts the update and closes mDNS, then stops the
 * radio, the server and the executor.
 */
public class DockStandIn {

	public static final String SERVICE_TYPE = "_dockset._tcp.local.";

	/** Update status codes as the dock reports them (newer firmware). */
	public static final int OTA_IDLE = 0, OTA_DOWNLOADING = 1, OTA_DOWNLOADED = 2, OTA_UPDATING = 3, OTA_CHECKING = 4,
			OTA_FAIL = 5;
	/** Update error codes: file not found, download failed, check failed. */
	public static final int ERR_FILENOTEXIST = 1, ERR_DOWNLOADFAIL = 2, ERR_CHECKFAIL = 3;

	private static final String[] STATUS_WORDS = { "", "downloading", "downloaded", "updating", "md5checking", "fail" };
	private static final String[] ERROR_WORDS = { "", "filenotexist", "downloadfail", "md5checkfail" };

	/** The dock's settings; every field can be given as key=value argument or system property dock.key. */
	public static class Settings {
		/** mDNS service name; the part after '@' is the dock's name shown by the app. */
		public String name = "Dock@Kitchen";
		public String model = "HBM10";
		/** Firmware version; up to ..._1.0.4 the dock reports update status as words, later as numbers. */
		public String firmware = "HBM10_1.0.5";
		public String hardware = "HW_B1";
		public String serial = "SN-0001";
		public String mac = "00:11:22:33:44:55";
		/** "ap" starts unconfigured in access-point mode, "client" starts configured on clientSsid. */
		public String mode = "ap";
		/** HTTP port; 0 takes a free port. */
		public int port = 0;
		public String bind = "127.0.0.1";
		public int upnpPort = 49152;
		/** Announce with mDNS. */
		public boolean mdns = true;
		/** Networks the dock sees: ssid|encrypttype|level, separated by ';'; an empty level is left out. */
		public String networks = "HomeNet|WPA2-PSK|-45;Office|WPA2-PSK|-72;HomeNet|WPA2-PSK|-80;|WPA2-PSK|-60;"
				+ "Guest|WEP|-78;Cafe|NONE|";
		public String clientSsid = "HomeNet";
		public String clientPassword = "secret";
		public String clientEncrypt = "WPA2-PSK";
		/** The dock's own access point. */
		public String apSsid = "Dock_AP";
		public String apPassword = "";
		public String apEncrypt = "NONE";
		/** Time of each simulated update step in ms. */
		public long stepMillis = 300;

		public Settings set(String key, String value) {
			try {
				java.lang.reflect.Field f = Settings.class.getField(key);
				if (f.getType() == int.class) {
					f.setInt(this, Integer.parseInt(value));
				} else if (f.getType() == long.class) {
					f.setLong(this, Long.parseLong(value));
				} else if (f.getType() == boolean.class) {
					f.setBoolean(this, Boolean.parseBoolean(value));
				} else {
					f.set(this, value);
				}
			} catch (NoSuchFieldException | IllegalAccessException e) {
				throw new IllegalArgumentException("unknown setting " + key);
			}
			return this;
		}
	}

	private final Settings settings;
	private final HttpServer server;
	private final ExecutorService executor;
	private DockRadio radio;
	private JmDNS jmdns;
	private volatile ServiceInfo serviceInfo;

	private final List<String[]> networks = new ArrayList<>();
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	// configuration
	private String serviceName;
	private boolean configured;
	private String wifiMode;
	private String dockName;
	private String dockPassword = "";
	private String airplayPassword = "";
	private String ssid = "";
	private String password = "";
	private String encrypt = "";
	private String addressType = "dhcp";
	private String ipAddress = "";
	private String subnetMask = "";
	private String gateway = "";
	private String dns1 = "";
	private String dns2 = "";

	// update
	private String firmware;
	private int otaStatus = OTA_IDLE;
	private int otaError;
	private String otaProgress = "";
	private String otaFileName = "";
	private Thread updateThread;

	private DockStandIn(Settings settings) throws IOException {
		this.settings = settings;
		this.firmware = settings.firmware;
		this.serviceName = settings.name;
		for (String entry : settings.networks.split(";")) {
			if (entry.isEmpty()) {
				continue;
			}
			String[] parts = (entry + "||").split("\\|", -1);
			networks.add(new String[] { parts[0], parts[1], parts[2] });
		}
		if ("client".equalsIgnoreCase(settings.mode)) {
			configured = true;
			wifiMode = "client";
			dockName = nameOf(settings.name);
			ssid = settings.clientSsid;
			password = settings.clientPassword;
			encrypt = settings.clientEncrypt;
		} else {
			resetConfiguration();
		}
		server = HttpServer.create(new InetSocketAddress(settings.bind, settings.port), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/api/v10/configure.action", this::handleConfigure);
		server.createContext("/api/v10/otaupgrade.action", this::handleUpgrade);
	}

	/** Starts a dock with the default settings. */
	public static DockStandIn start() throws IOException {
		return start(new Settings());
	}

	/** Starts the dock's HTTP server, its radio (DockRadio) and, if enabled, its mDNS announcement. */
	public static DockStandIn start(Settings settings) throws IOException {
		DockStandIn dock = new DockStandIn(settings);
		dock.radio = DockRadio.start(dock.server, settings.bind, settings.upnpPort);
		dock.server.start();
		if (settings.mdns) {
			dock.jmdns = JmDNS.create(InetAddress.getByName(settings.bind), "dock");
			dock.announce();
		}
		return dock;
	}

	public void stop() {
		Thread t;
		synchronized (this) {
			t = updateThread;
			updateThread = null;
		}
		if (t != null) {
			t.interrupt();
		}
		if (jmdns != null) {
			try {
				// also sends the goodbye of the announced service
				jmdns.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
		radio.stop();
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		Settings settings = new Settings();
		for (java.lang.reflect.Field f : Settings.class.getFields()) {
			String value = System.getProperty("dock." + f.getName());
			if (value != null) {
				settings.set(f.getName(), value);
			}
		}
		for (String arg : args) {
			int eq = arg.indexOf('=');
			settings.set(arg.substring(0, eq), arg.substring(eq + 1));
		}
		DockStandIn dock = start(settings);
		System.out.println("dock " + dock.getServiceName() + " on http://" + settings.bind + ":" + dock.getPort());
		Runtime.getRuntime().addShutdownHook(new Thread(dock::stop));
	}

	// ---- state for tests

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getBindAddress() {
		return settings.bind;
	}

	public DockRadio getRadio() {
		return radio;
	}

	/** Actions received so far, as "configure:query", "otaupgrade:seturl" ... */
	public List<String> getRequests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	public synchronized String getServiceName() {
		return serviceName;
	}

	public synchronized boolean isConfigured() {
		return configured;
	}

	public synchronized String getWifiMode() {
		return wifiMode;
	}

	public synchronized String getDockName() {
		return dockName;
	}

	public synchronized String getSsid() {
		return ssid;
	}

	public synchronized String getPassword() {
		return password;
	}

	public synchronized String getEncryptType() {
		return encrypt;
	}

	/** "dhcp" or "static" as sent. */
	public synchronized String getAddressType() {
		return addressType;
	}

	public synchronized String getIpAddress() {
		return ipAddress;
	}

	public synchronized String getSubnetMask() {
		return subnetMask;
	}

	public synchronized String getGateway() {
		return gateway;
	}

	public synchronized String getDns1() {
		return dns1;
	}

	public synchronized String getDns2() {
		return dns2;
	}

	public synchronized String getFirmwareVersion() {
		return firmware;
	}

	public synchronized int getOtaStatus() {
		return otaStatus;
	}

	public synchronized int getOtaError() {
		return otaError;
	}

	/** True while a simulated update runs. */
	public synchronized boolean isUpdating() {
		return updateThread != null;
	}

	// ---- mDNS

	private void announce() throws IOException {
		Map<String, String> props = new HashMap<>();
		props.put("model", settings.model);
		serviceInfo = ServiceInfo.create(SERVICE_TYPE, serviceName, getPort(), 0, 0, props);
		jmdns.registerService(serviceInfo);
	}

	private static String nameOf(String serviceName) {
		return serviceName.contains("@") ? serviceName.substring(serviceName.indexOf('@') + 1) : serviceName;
	}

	// ---- configure.action

	private synchronized void resetConfiguration() {
		configured = false;
		wifiMode = "ap";
		dockName = nameOf(settings.name);
		dockPassword = "";
		airplayPassword = "";
		ssid = "";
		password = "";
		encrypt = "";
		addressType = "dhcp";
		ipAddress = "";
		subnetMask = "";
		gateway = "";
		dns1 = "";
		dns2 = "";
	}

	private void handleConfigure(HttpExchange exchange) throws IOException {
		JSONObject answer = new JSONObject();
		try {
			JSONObject request = readJson(exchange);
			String action = request.optString("action");
			requests.add("configure:" + action);
			if ("query".equals(action)) {
				answer = query();
			} else if ("scanap".equals(action)) {
				answer = scan();
			} else if ("setconfig".equals(action)) {
				answer.put("returncode", setConfig(request) ? "success" : "failure");
			} else if ("reset".equals(action)) {
				resetConfiguration();
				answer.put("returncode", "success");
			} else {
				answer.put("returncode", "failure");
			}
		} catch (JSONException e) {
			answer = failure();
		}
		Http.send(exchange, 200, "application/json", answer.toString());
	}

	private synchronized JSONObject query() throws JSONException {
		JSONObject deviceInfo = new JSONObject();
		deviceInfo.put("configured", configured ? "true" : "false");
		deviceInfo.put("macaddress", settings.mac);
		deviceInfo.put("hardwarever", settings.hardware);
		deviceInfo.put("softwarever", firmware);
		deviceInfo.put("serialnumber", settings.serial);
		JSONObject apInfo = new JSONObject();
		apInfo.put("wifissid", settings.apSsid);
		apInfo.put("wifipwd", settings.apPassword);
		apInfo.put("encrypttype", settings.apEncrypt);
		JSONObject networkInfo = new JSONObject();
		networkInfo.put("wifimode", wifiMode);
		networkInfo.put("apinfo", apInfo);
		if (configured) {
			deviceInfo.put("dockmatename", dockName);
			deviceInfo.put("dockmatepassword", dockPassword);
			deviceInfo.put("airplaypassword", airplayPassword);
			JSONObject clientInfo = new JSONObject();
			clientInfo.put("wifissid", ssid);
			clientInfo.put("wifipwd", password);
			clientInfo.put("encrypttype", encrypt);
			networkInfo.put("clientinfo", clientInfo);
			// with DHCP the dock reports the address it got on its own interface
			boolean dhcp = "dhcp".equalsIgnoreCase(addressType);
			JSONObject address = new JSONObject();
			address.put("type", addressType);
			address.put("ipaddress", dhcp ? settings.bind : ipAddress);
			address.put("subnetmask", dhcp ? "255.0.0.0" : subnetMask);
			address.put("gateway", dhcp ? settings.bind : gateway);
			address.put("primarydns", dhcp ? settings.bind : dns1);
			address.put("seconddns", dhcp ? "" : dns2);
			networkInfo.put("ipaddressinfo", address);
		}
		JSONObject answer = new JSONObject();
		answer.put("deviceinfo", deviceInfo);
		answer.put("networkinfo", networkInfo);
		return answer;
	}

	private JSONObject scan() throws JSONException {
		JSONArray list = new JSONArray();
		for (String[] network : networks) {
			JSONObject ap = new JSONObject();
			ap.put("ssid", network[0]);
			ap.put("encrypttype", network[1]);
			if (!network[2].isEmpty()) {
				ap.put("level", network[2]);
			}
			list.put(ap);
		}
		JSONObject answer = new JSONObject();
		answer.put("aplist", list);
		answer.put("returncode", "success");
		return answer;
	}

	/** Takes the name, network and address block sent; the dock then runs as client of that network. */
	private boolean setConfig(JSONObject request) {
		JSONObject deviceInfo = request.optJSONObject("deviceinfo");
		JSONObject networkInfo = request.optJSONObject("networkinfo");
		JSONObject clientInfo = networkInfo == null ? null : networkInfo.optJSONObject("clientinfo");
		JSONObject address = networkInfo == null ? null : networkInfo.optJSONObject("ipaddressinfo");
		if (deviceInfo == null || clientInfo == null || address == null
				|| !"client".equalsIgnoreCase(networkInfo.optString("wifimode"))
				|| clientInfo.optString("wifissid").trim().isEmpty()) {
			return false;
		}
		String type = address.optString("type", "dhcp");
		boolean isStatic = "static".equalsIgnoreCase(type);
		if (isStatic && (address.optString("ipaddress").isEmpty() || address.optString("subnetmask").isEmpty())) {
			return false;
		}
		String newName = deviceInfo.optString("dockmatename", "");
		String newServiceName;
		synchronized (this) {
			configured = true;
			wifiMode = "client";
			if (!newName.trim().isEmpty()) {
				dockName = newName;
			}
			ssid = clientInfo.optString("wifissid");
			password = clientInfo.optString("wifipwd");
			encrypt = clientInfo.optString("encrypttype");
			addressType = isStatic ? "static" : "dhcp";
			ipAddress = isStatic ? address.optString("ipaddress") : "";
			subnetMask = isStatic ? address.optString("subnetmask") : "";
			gateway = isStatic ? address.optString("gateway") : "";
			dns1 = isStatic ? address.optString("primarydns") : "";
			dns2 = isStatic ? address.optString("seconddns") : "";
			int at = serviceName.indexOf('@');
			newServiceName = (at >= 0 ? serviceName.substring(0, at + 1) : "") + dockName;
		}
		// after answering, the dock announces itself under its new name
		if (!newServiceName.equals(getServiceName())) {
			synchronized (this) {
				serviceName = newServiceName;
			}
			if (jmdns != null) {
				executor.execute(() -> {
					try {
						jmdns.unregisterService(serviceInfo);
						announce();
					} catch (IOException | RuntimeException e) {
						// dock stopped meanwhile
					}
				});
			}
		}
		return true;
	}

	// ---- otaupgrade.action

	private void handleUpgrade(HttpExchange exchange) throws IOException {
		JSONObject answer;
		try {
			JSONObject request = readJson(exchange);
			String action = request.optString("action");
			requests.add("otaupgrade:" + action);
			if ("seturl".equals(action)) {
				answer = new JSONObject();
				answer.put("returncode", startUpdate(request.optString("otaaddress"), request.optString("filesize"))
						? "success" : "failure");
			} else if ("querystatus".equals(action)) {
				answer = status();
			} else {
				answer = failure();
			}
		} catch (JSONException e) {
			answer = failure();
		}
		Http.send(exchange, 200, "application/json", answer.toString());
	}

	private synchronized JSONObject status() throws JSONException {
		boolean words = isOldFirmware(firmware);
		JSONObject answer = new JSONObject();
		answer.put("status", words ? STATUS_WORDS[otaStatus] : (otaStatus == OTA_IDLE ? "" : Integer.toString(otaStatus)));
		answer.put("downprogress", otaProgress);
		answer.put("downfilename", otaFileName);
		answer.put("errinfo", words ? ERROR_WORDS[otaError] : (otaError == 0 ? "" : Integer.toString(otaError)));
		return answer;
	}

	private synchronized boolean startUpdate(final String url, final String fileSize) {
		if (url.trim().isEmpty() || updateThread != null) {
			return false;
		}
		otaStatus = OTA_DOWNLOADING;
		otaError = 0;
		otaProgress = "0";
		otaFileName = url.substring(url.lastIndexOf('/') + 1);
		updateThread = new Thread("dock-update") {
			@Override
			public void run() {
				runUpdate(url, fileSize);
			}
		};
		updateThread.setDaemon(true);
		updateThread.start();
		return true;
	}

	private void runUpdate(String url, String fileSize) {
		try {
			byte[] image = download(url);
			if (image == null) {
				return;
			}
			setOta(OTA_DOWNLOADED, 0);
			Thread.sleep(settings.stepMillis);
			setOta(OTA_CHECKING, 0);
			Thread.sleep(settings.stepMillis);
			String version = checkImage(image, fileSize);
			if (version == null) {
				setOta(OTA_FAIL, ERR_CHECKFAIL);
				return;
			}
			setOta(OTA_UPDATING, 0);
			Thread.sleep(settings.stepMillis);
			synchronized (this) {
				firmware = version;
				otaStatus = OTA_IDLE;
				otaProgress = "";
				otaFileName = "";
			}
		} catch (InterruptedException e) {
			// dock stopped
		} finally {
			synchronized (this) {
				if (updateThread == Thread.currentThread()) {
					updateThread = null;
				}
			}
		}
	}

	/** Fetches the firmware with a rising progress; null after setting the failure status. */
	private byte[] download(String url) throws InterruptedException {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					setOta(OTA_FAIL, ERR_FILENOTEXIST);
					return null;
				}
				int length = connection.getContentLength();
				int chunk = Math.max(1, length > 0 ? (length + 4) / 5 : 4096);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				InputStream in = connection.getInputStream();
				byte[] buffer = new byte[chunk];
				int n;
				while ((n = in.readNBytes(buffer, 0, chunk)) > 0) {
					out.write(buffer, 0, n);
					synchronized (this) {
						otaProgress = Integer.toString(length > 0 ? (int) (100L * out.size() / length) : out.size() / 1024);
					}
					Thread.sleep(settings.stepMillis);
				}
				in.close();
				return out.toByteArray();
			} finally {
				connection.disconnect();
			}
		} catch (IOException | IllegalArgumentException e) {
			setOta(OTA_FAIL, ERR_DOWNLOADFAIL);
			return null;
		}
	}

	/**
	 * A firmware image starts with the line "FIRMWARE model version"; it must be for this model and
	 * of the size announced. Returns the image's version or null.
	 */
	private String checkImage(byte[] image, String fileSize) {
		String text = new String(image, 0, Math.min(image.length, 200), StandardCharsets.ISO_8859_1);
		int eol = text.indexOf('\n');
		String[] header = (eol < 0 ? "" : text.substring(0, eol)).trim().split(" ");
		if (header.length != 3 || !"FIRMWARE".equals(header[0]) || !settings.model.equals(header[1])) {
			return null;
		}
		if (!fileSize.trim().isEmpty() && !fileSize.trim().equals(Integer.toString(image.length))) {
			return null;
		}
		return header[2];
	}

	private synchronized void setOta(int status, int error) {
		otaStatus = status;
		otaError = error;
	}

	/** Firmware 1.0.4 and before (the part after the last '_') reports its update status as words. */
	static boolean isOldFirmware(String firmware) {
		String[] parts = firmware.substring(firmware.lastIndexOf('_') + 1).split("\\.");
		try {
			if (Integer.parseInt(parts[0]) > 1) {
				return false;
			}
			if (parts.length < 2) {
				return true;
			}
			if (Integer.parseInt(parts[1]) > 0) {
				return false;
			}
			return parts.length < 3 || Integer.parseInt(parts[2]) <= 4;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	// ---- HTTP

	private static JSONObject failure() {
		try {
			return new JSONObject().put("returncode", "failure");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject readJson(HttpExchange exchange) throws IOException, JSONException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		return new JSONObject(new String(body, StandardCharsets.UTF_8));
	}
}
