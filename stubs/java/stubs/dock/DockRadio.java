// Stand-in for the dock's radio: the radio part of the dock stand-in (stubs.dock.DockStandIn).
// It answers /api/v10/dolryplay.action on the dock's HTTP server (play, stop, querystatus,
// getlist, setlist with deletelist/addlist of the station lists kept per listname) and runs the
// dock's UPnP renderer (description.xml naming a RenderingControl service; SOAP GetVolume and
// SetVolume at its controlURL), keeping the station played, the volume and the lists.
package stubs.dock;

import com.sun.net.httpserver.HttpExchange;

import stubs.Http;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the radio on two HTTP servers: start() adds the play handler to the dock's own server and
 * creates, starts and keeps a second server for the UPnP description and control. stop() removes
 * only that handler from the dock's server and stops only the UPnP server, so the dock's server is
 * left for its owner to stop. Every read and write of the station, volume and lists holds this
 * object's monitor. SetVolume caps the value at 100, and GetVolume or SetVolume is chosen from the
 * SOAPAction header or, failing that, from the body text.
 */
public class DockRadio {

	static final String SERVICE_TYPE = "urn:schemas-upnp-org:service:RenderingControl:1";
	static final String CONTROL_URL = "/upnp/control/RenderingControl1";

	private final HttpServer dockServer;
	private final HttpServer upnpServer;

	private String stationName = "";
	private String stationUrl = "";
	private boolean playing;
	private int volume = 30;
	/** Station lists by listname; each station is {name, url}. */
	private final Map<String, List<String[]>> lists = new HashMap<>();

	private DockRadio(HttpServer dockServer, HttpServer upnpServer) {
		this.dockServer = dockServer;
		this.upnpServer = upnpServer;
	}

	public static DockRadio start(HttpServer dockServer, String bindAddress, int upnpPort) throws IOException {
		HttpServer upnp = HttpServer.create(new InetSocketAddress(bindAddress, upnpPort), 0);
		DockRadio radio = new DockRadio(dockServer, upnp);
		dockServer.createContext("/api/v10/dolryplay.action", radio::handlePlay);
		upnp.createContext("/description.xml", radio::handleDescription);
		upnp.createContext(CONTROL_URL, radio::handleControl);
		upnp.start();
		return radio;
	}

	public void stop() {
		try {
			dockServer.removeContext("/api/v10/dolryplay.action");
		} catch (IllegalArgumentException e) {
			// already removed
		}
		upnpServer.stop(0);
	}

	/** Name of the station playing, "" when stopped. */
	public synchronized String getStationName() {
		return stationName;
	}

	/** Stream URL of the station playing, "" when stopped. */
	public synchronized String getStationUrl() {
		return stationUrl;
	}

	public synchronized boolean isPlaying() {
		return playing;
	}

	public synchronized int getVolume() {
		return volume;
	}

	/** A copy of the list with this listname ({name, url} per station), empty if none. */
	public synchronized List<String[]> getList(String listname) {
		List<String[]> copy = new ArrayList<>();
		for (String[] s : lists.getOrDefault(listname, new ArrayList<>())) {
			copy.add(s.clone());
		}
		return copy;
	}

	/** Plays a station (as the dock's own buttons would). */
	public synchronized void play(String name, String url) {
		stationName = name;
		stationUrl = url;
		playing = true;
	}

	/** Stores a list as the dock's own (as a list made on the dock itself would be). */
	public synchronized void setList(String listname, List<String[]> stations) {
		List<String[]> copy = new ArrayList<>();
		for (String[] s : stations) {
			copy.add(new String[] { s[0], s[1] });
		}
		lists.put(listname, copy);
	}

	private void handlePlay(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		JSONObject answer = new JSONObject();
		try {
			JSONObject req = new JSONObject(body);
			String action = req.optString("action");
			synchronized (this) {
				switch (action) {
					case "play": {
						JSONObject radio = req.getJSONObject("radiolist").getJSONObject("radio");
						play(radio.optString("radioname"), radio.optString("radiourl"));
						answer.put("returncode", "success");
						break;
					}
					case "stop":
						stationName = "";
						stationUrl = "";
						playing = false;
						answer.put("returncode", "success");
						break;
					case "querystatus": {
						JSONObject status = new JSONObject();
						status.put("status", playing ? "play" : "stop");
						status.put("musicname", stationName);
						status.put("musicurl", stationUrl);
						status.put("volume", volume);
						answer.put("playstatus", status);
						break;
					}
					case "getlist": {
						String listname = req.getJSONObject("favoritequest").getString("listname");
						JSONArray arr = new JSONArray();
						int i = 1;
						for (String[] s : lists.getOrDefault(listname, new ArrayList<>())) {
							JSONObject o = new JSONObject();
							o.put("channelid", String.valueOf(i++));
							o.put("radiotype", "qingting");
							o.put("radioname", s[0]);
							o.put("radiourl", s[1]);
							arr.put(o);
						}
						JSONObject radiolist = new JSONObject();
						radiolist.put("radiotype", "qingting");
						radiolist.put("radio", arr);
						answer.put("radiolist", radiolist);
						break;
					}
					case "setlist": {
						String listname = req.getJSONObject("favoritequest").getString("listname");
						String command = req.optString("command");
						if (command.equals("deletelist")) {
							lists.remove(listname);
						} else if (command.equals("addlist")) {
							List<String[]> list = lists.computeIfAbsent(listname, k -> new ArrayList<>());
							JSONArray arr = req.getJSONObject("radiolist").getJSONArray("radio");
							for (int i = 0; i < arr.length(); i++) {
								JSONObject o = arr.getJSONObject(i);
								list.add(new String[] { o.optString("radioname"), o.optString("radiourl") });
							}
						} else {
							throw new JSONException("unknown command " + command);
						}
						answer.put("returncode", "success");
						break;
					}
					default:
						throw new JSONException("unknown action " + action);
				}
			}
		} catch (JSONException e) {
			answer = new JSONObject();
			try {
				answer.put("returncode", "failure");
				answer.put("errinfo", e.getMessage());
			} catch (JSONException ignored) {
			}
		}
		Http.send(ex, 200, "application/json", answer.toString());
	}

	private void handleDescription(HttpExchange ex) throws IOException {
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
				+ "<specVersion><major>1</major><minor>0</minor></specVersion>\n"
				+ "<device>\n"
				+ "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>\n"
				+ "<friendlyName>Dock</friendlyName>\n"
				+ "<serviceList>\n"
				+ "<service>\n"
				+ "<serviceType>" + SERVICE_TYPE + "</serviceType>\n"
				+ "<serviceId>urn:upnp-org:serviceId:RenderingControl</serviceId>\n"
				+ "<controlURL>" + CONTROL_URL + "</controlURL>\n"
				+ "<eventSubURL>/upnp/event/RenderingControl1</eventSubURL>\n"
				+ "<SCPDURL>/RenderingControl.xml</SCPDURL>\n"
				+ "</service>\n"
				+ "</serviceList>\n"
				+ "</device>\n"
				+ "</root>\n";
		Http.send(ex, 200, "text/xml; charset=\"utf-8\"", xml);
	}

	private void handleControl(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String soapAction = String.valueOf(ex.getRequestHeaders().getFirst("SOAPAction"));
		String inner;
		if (soapAction.contains("#GetVolume") || body.contains("GetVolume")) {
			int v;
			synchronized (this) {
				v = volume;
			}
			inner = "<u:GetVolumeResponse xmlns:u=\"" + SERVICE_TYPE + "\">\n<CurrentVolume>" + v
					+ "</CurrentVolume>\n</u:GetVolumeResponse>";
		} else if (soapAction.contains("#SetVolume") || body.contains("SetVolume")) {
			Matcher m = Pattern.compile("<DesiredVolume>\\s*(\\d+)\\s*</DesiredVolume>").matcher(body);
			if (!m.find()) {
				Http.send(ex, 500, "text/xml; charset=\"utf-8\"", fault("402", "Invalid Args"));
				return;
			}
			synchronized (this) {
				volume = Math.min(100, Integer.parseInt(m.group(1)));
			}
			inner = "<u:SetVolumeResponse xmlns:u=\"" + SERVICE_TYPE + "\"></u:SetVolumeResponse>";
		} else {
			Http.send(ex, 500, "text/xml; charset=\"utf-8\"", fault("401", "Invalid Action"));
			return;
		}
		Http.send(ex, 200, "text/xml; charset=\"utf-8\"", envelope(inner));
	}

	private static String envelope(String inner) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
				+ "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n<s:Body>\n" + inner
				+ "\n</s:Body>\n</s:Envelope>\n";
	}

	private static String fault(String code, String description) {
		return envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
				+ "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode>"
				+ "<errorDescription>" + description + "</errorDescription></UPnPError></detail></s:Fault>");
	}
}
