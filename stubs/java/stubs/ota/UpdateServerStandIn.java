// Stand-in for the dock's firmware update server (the host the user names in the app's update
// dialog). /api/v10/upgrate.php?model=..&swver=.. answers the newest firmware it holds for that
// model (retcode, destversion, hwversion, downloadurl, filesize, releasenotes) or filenotexist when
// swver is already the newest; /firmware/<model>/<version>.bin serves that firmware file, which
// starts with the line "FIRMWARE <model> <version>" (what the dock stand-in checks).
//
// Run: java stubs.ota.UpdateServerStandIn port=8090 firmware=HBM10:HBM10_1.0.6,HBM10:HBM10_1.0.7
// (keys also as system properties ota.<key>: bind (127.0.0.1), port (0: a free one), firmware, size).
package stubs.ota;

import com.sun.net.httpserver.HttpExchange;

import stubs.Http;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateServerStandIn {

	/** One firmware the server holds. */
	private static class Firmware {
		final String model;
		final String version;
		final byte[] image;

		Firmware(String model, String version, int size) {
			this.model = model;
			this.version = version;
			byte[] header = ("FIRMWARE " + model + " " + version + "\n").getBytes(StandardCharsets.ISO_8859_1);
			image = new byte[Math.max(size, header.length)];
			System.arraycopy(header, 0, image, 0, header.length);
			for (int i = header.length; i < image.length; i++) {
				image[i] = (byte) (i * 31 + version.hashCode());
			}
		}
	}

	private final HttpServer server;
	private final String bind;
	private final List<Firmware> firmwares = new ArrayList<>();
	private final List<String> requests = new ArrayList<>();

	private UpdateServerStandIn(String bind, int port) throws IOException {
		this.bind = bind;
		server = HttpServer.create(new InetSocketAddress(bind, port), 0);
		server.createContext("/api/v10/upgrate.php", this::handleQuery);
		server.createContext("/firmware/", this::handleFile);
	}

	/**
	 * Starts the server on bind:port (0: a free port) holding the firmwares given as
	 * "model:version" (e.g. "HBM10:HBM10_1.0.6"), each an image of size bytes.
	 */
	public static UpdateServerStandIn start(String bind, int port, int size, String... firmwares) throws IOException {
		UpdateServerStandIn ota = new UpdateServerStandIn(bind, port);
		for (String f : firmwares) {
			int colon = f.indexOf(':');
			ota.firmwares.add(new Firmware(f.substring(0, colon), f.substring(colon + 1), size));
		}
		ota.server.start();
		return ota;
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The address to type into the app's update dialog, "127.0.0.1:port". */
	public String getAddress() {
		return bind + ":" + getPort();
	}

	/** Paths with query of the requests received so far. */
	public synchronized List<String> getRequests() {
		return new ArrayList<>(requests);
	}

	public static void main(String[] args) throws IOException {
		Map<String, String> settings = new HashMap<>();
		settings.put("bind", System.getProperty("ota.bind", "127.0.0.1"));
		settings.put("port", System.getProperty("ota.port", "0"));
		settings.put("firmware", System.getProperty("ota.firmware", "HBM10:HBM10_1.0.6"));
		settings.put("size", System.getProperty("ota.size", "65536"));
		for (String arg : args) {
			int eq = arg.indexOf('=');
			settings.put(arg.substring(0, eq), arg.substring(eq + 1));
		}
		UpdateServerStandIn ota = start(settings.get("bind"), Integer.parseInt(settings.get("port")),
				Integer.parseInt(settings.get("size")), settings.get("firmware").split(","));
		System.out.println("update server on http://" + ota.getAddress());
	}

	private void handleQuery(HttpExchange exchange) throws IOException {
		Map<String, String> query = Http.parseQuery(exchange.getRequestURI().getRawQuery());
		synchronized (this) {
			requests.add(exchange.getRequestURI().toString());
		}
		String model = query.getOrDefault("model", "");
		String swver = query.getOrDefault("swver", "");
		Firmware newest = null;
		for (Firmware f : firmwares) {
			if (f.model.equals(model) && (newest == null || compareVersions(f.version, newest.version) > 0)) {
				newest = f;
			}
		}
		if (newest == null || compareVersions(newest.version, swver) <= 0) {
			Http.send(exchange, 200, "text/plain", "filenotexist");
			return;
		}
		try {
			JSONObject answer = new JSONObject();
			answer.put("retcode", "success");
			answer.put("destversion", newest.version);
			answer.put("hwversion", "HW_B1");
			answer.put("downloadurl", "http://" + getAddress() + "/firmware/" + newest.model + "/" + newest.version + ".bin");
			answer.put("filesize", Integer.toString(newest.image.length));
			answer.put("releasenotes", "Firmware " + newest.version + " for " + newest.model);
			Http.send(exchange, 200, "application/json", answer.toString());
		} catch (JSONException e) {
			Http.send(exchange, 500, "text/plain", e.getMessage());
		}
	}

	private void handleFile(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		synchronized (this) {
			requests.add(path);
		}
		for (Firmware f : firmwares) {
			if (path.equals("/firmware/" + f.model + "/" + f.version + ".bin")) {
				exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
				exchange.sendResponseHeaders(200, f.image.length);
				OutputStream out = exchange.getResponseBody();
				out.write(f.image);
				out.close();
				return;
			}
		}
		Http.send(exchange, 404, "text/plain", "not found");
	}

	/** Compares the numbers after the last '_' part by part; a version that does not parse is the oldest. */
	static int compareVersions(String a, String b) {
		int[] va = versionParts(a);
		int[] vb = versionParts(b);
		for (int i = 0; i < Math.max(va.length, vb.length); i++) {
			int x = i < va.length ? va[i] : 0;
			int y = i < vb.length ? vb[i] : 0;
			if (x != y) {
				return Integer.compare(x, y);
			}
		}
		return 0;
	}

	private static int[] versionParts(String version) {
		String[] parts = version.substring(version.lastIndexOf('_') + 1).split("\\.");
		int[] numbers = new int[parts.length];
		try {
			for (int i = 0; i < parts.length; i++) {
				numbers[i] = Integer.parseInt(parts[i].trim());
			}
		} catch (NumberFormatException e) {
			return new int[] { -1 };
		}
		return numbers;
	}
}
