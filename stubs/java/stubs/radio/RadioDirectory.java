// Stand-in for the internet radio directory (opml.radiotime.com) that RadioChange calls: a small
// HTTP server holding a few categories and stations. Browse.ashx lists the categories (outline
// type "link") or, with c=<category>, that category's stations (type "audio"); Search.aspx?query=
// lists the stations whose name contains the query; a station's Tune.ashx URL answers a playlist
// whose lines hold the stream URL, directly, as a pls entry, or through a further .m3u playlist.
// Start it with `java stubs.radio.RadioDirectory [--bind 127.0.0.1] [--port 80]` (or the
// properties radio.directory.bind / radio.directory.port), or in process with start(...)/stop().
package stubs.radio;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RadioDirectory {

	/** A station: id, name, category, stream URL and the kind of playlist Tune.ashx answers. */
	static final class Station {
		final String id, name, category, stream, playlist;

		Station(String id, String name, String category, String stream, String playlist) {
			this.id = id;
			this.name = name;
			this.category = category;
			this.stream = stream;
			this.playlist = playlist;
		}
	}

	/** Category key to shown name. */
	private final Map<String, String> categories = new LinkedHashMap<>();
	private final List<Station> stations = new ArrayList<>();
	private final HttpServer server;

	/**
	 * The three categories and seven stations below are a fixed built-in set that every request
	 * reads and nothing changes, unlike the real directory, which serves a large catalogue that
	 * changes over time.
	 */
	private RadioDirectory(HttpServer server) {
		this.server = server;
		categories.put("music", "Music");
		categories.put("news", "News");
		categories.put("talk", "Talk");
		// Stream hosts use the reserved .invalid domain: they are data here, never fetched.
		stations.add(new Station("s1001", "Jazz Lounge", "music", "http://streams.radio.invalid/jazz-lounge.mp3", "plain"));
		stations.add(new Station("s1002", "Rock Classics", "music", "http://streams.radio.invalid/rock-classics.mp3", "m3u"));
		stations.add(new Station("s1003", "Classical Hall", "music", "http://streams.radio.invalid/classical-hall.aac", "pls"));
		stations.add(new Station("s1004", "Smooth Jazz FM", "music", "http://streams.radio.invalid/smooth-jazz.mp3", "plain"));
		stations.add(new Station("s2001", "World News", "news", "http://streams.radio.invalid/world-news.mp3", "plain"));
		stations.add(new Station("s2002", "City News 24", "news", "http://streams.radio.invalid/city-news.mp3", "m3u"));
		stations.add(new Station("s3001", "Late Night Talk", "talk", "http://streams.radio.invalid/late-talk.mp3", "plain"));
	}

	public static RadioDirectory start(String bindAddress, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(bindAddress, port), 0);
		RadioDirectory directory = new RadioDirectory(server);
		server.createContext("/", directory::handle);
		server.start();
		return directory;
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		String bind = System.getProperty("radio.directory.bind", "127.0.0.1");
		int port = Integer.getInteger("radio.directory.port", 80);
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--bind")) {
				bind = args[i + 1];
			} else if (args[i].equals("--port")) {
				port = Integer.parseInt(args[i + 1]);
			}
		}
		start(bind, port);
		System.out.println("Radio directory stand-in on " + bind + ":" + port);
	}

	private void handle(HttpExchange ex) throws IOException {
		ex.getRequestBody().readAllBytes();
		String path = ex.getRequestURI().getPath();
		Map<String, String> query = Http.parseQuery(ex.getRequestURI().getRawQuery());
		String host = ex.getRequestHeaders().getFirst("Host");
		String base = "http://" + (host != null ? host : "opml.radiotime.com");

		if (path.equals("/Browse.ashx")) {
			String c = query.get("c");
			if (c == null) {
				StringBuilder body = new StringBuilder();
				for (Map.Entry<String, String> e : categories.entrySet()) {
					body.append(outline("link", e.getValue(), base + "/Browse.ashx?c=" + e.getKey() + "&partnerId=16", e.getKey()));
				}
				sendOpml(ex, "Browse", body.toString());
			} else if (categories.containsKey(c)) {
				sendOpml(ex, categories.get(c), group("Stations", stationsWhere(base, null, c)));
			} else {
				sendOpml(ex, "Browse", "<outline type=\"text\" text=\"No stations or shows available\" key=\"nodata\"/>\n");
			}
		} else if (path.equals("/Search.aspx")) {
			String q = query.getOrDefault("query", "").replace("{", "").replace("}", "").trim();
			String found = q.isEmpty() ? "" : stationsWhere(base, q, null);
			sendOpml(ex, "Search Results: " + xml(q),
					found.isEmpty() ? "<outline type=\"text\" text=\"No stations or shows available\" key=\"nodata\"/>\n" : group("Stations", found));
		} else if (path.equals("/Tune.ashx")) {
			Station s = find(query.get("id"));
			if (s == null) {
				Http.send(ex, 404, "text/plain", "unknown station\n");
			} else if (s.playlist.equals("m3u")) {
				Http.send(ex, 200, "audio/x-mpegurl", base + "/playlists/" + s.id + ".m3u\n");
			} else if (s.playlist.equals("pls")) {
				Http.send(ex, 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + s.stream + "\nTitle1=" + s.name
						+ "\nLength1=-1\nVersion=2\n");
			} else {
				Http.send(ex, 200, "audio/x-mpegurl", s.stream + "\n");
			}
		} else if (path.startsWith("/playlists/") && path.endsWith(".m3u")) {
			Station s = find(path.substring("/playlists/".length(), path.length() - ".m3u".length()));
			if (s == null) {
				Http.send(ex, 404, "text/plain", "unknown playlist\n");
			} else {
				Http.send(ex, 200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1," + s.name + "\n" + s.stream + "\n");
			}
		} else {
			Http.send(ex, 404, "text/plain", "not found\n");
		}
	}

	private String stationsWhere(String base, String nameContains, String category) {
		StringBuilder sb = new StringBuilder();
		for (Station s : stations) {
			if (category != null && !s.category.equals(category)) {
				continue;
			}
			if (nameContains != null && !s.name.toLowerCase(Locale.ROOT).contains(nameContains.toLowerCase(Locale.ROOT))) {
				continue;
			}
			sb.append(outline("audio", s.name, base + "/Tune.ashx?id=" + s.id + "&partnerId=16", s.id));
		}
		return sb.toString();
	}

	private Station find(String id) {
		for (Station s : stations) {
			if (s.id.equals(id)) {
				return s;
			}
		}
		return null;
	}

	private static String group(String text, String children) {
		return "<outline text=\"" + xml(text) + "\" key=\"" + text.toLowerCase(Locale.ROOT) + "\">\n" + children + "</outline>\n";
	}

	private static String outline(String type, String text, String url, String key) {
		return "<outline type=\"" + type + "\" text=\"" + xml(text) + "\" URL=\"" + xml(url) + "\" key=\"" + key + "\"/>\n";
	}

	private static void sendOpml(HttpExchange ex, String title, String body) throws IOException {
		Http.send(ex, 200, "text/x-opml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<opml version=\"1\">\n<head>\n<title>"
				+ xml(title) + "</title>\n<status>200</status>\n</head>\n<body>\n" + body + "</body>\n</opml>\n");
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
