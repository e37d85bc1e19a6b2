package de.elvino.make01.Radio;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import de.elvino.make01.config.ApplicationImpl;
import de.elvino.make01.config.LintechDeviceInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.jmdns.ServiceInfo;

import org.robolectric.RuntimeEnvironment;

import stubs.Http;
import stubs.dock.DockStandIn;
import testsupport.Docks;

/** Shared setup of the radio tests: a client-mode dock made current, stations in the phone's database. */
final class RadioFixture {

	static final int HIGHLIGHT = Color.parseColor("#ffa412ff");

	private RadioFixture() {
	}

	/** A configured dock whose firmware opens the radio, UPnP on this port, made the app's current dock. */
	static DockStandIn startDock(int upnpPort) throws IOException {
		Docks.wifi(true);
		DockStandIn.Settings settings = new DockStandIn.Settings();
		settings.mode = "client";
		settings.mdns = false;
		settings.firmware = "HBM10_4.0.0";
		settings.upnpPort = upnpPort;
		DockStandIn dock = DockStandIn.start(settings);
		Docks.setCurrentDock(dock);
		return dock;
	}

	/** A server on 127.0.0.1 at this port (0: a free one) answering every request with this body; stop it after use. */
	static HttpServer answering(int port, String body) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> Http.send(ex, 200, "text/plain", body));
		server.start();
		return server;
	}

	/** A dock answering every request with this body, made the app's current dock; stop it after use. */
	static HttpServer dockAnswering(String body) throws IOException {
		HttpServer server = answering(0, body);
		LintechDeviceInfo device = new LintechDeviceInfo(
				ServiceInfo.create(DockStandIn.SERVICE_TYPE, "Dock@Kitchen", server.getAddress().getPort(), ""));
		device.getDaldatecDevice().mIpAddress = "127.0.0.1";
		ApplicationImpl.getInstance().setCurrentDevice(device);
		return server;
	}

	/** Writes row id of the phone's station table. */
	static void station(int id, String name, String url) {
		SQLiteDatabase db = new RadioDB(RuntimeEnvironment.getApplication()).getWritableDatabase();
		db.execSQL("update Radio set name = ?, url = ? where id = ?", new Object[]{name, url, id});
		db.close();
	}

	/** A station list of {name, url} pairs. */
	static List<String[]> list(String... namesAndUrls) {
		List<String[]> list = new ArrayList<>();
		for (int i = 0; i < namesAndUrls.length; i += 2) {
			list.add(new String[]{namesAndUrls[i], namesAndUrls[i + 1]});
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(Activity activity, int id) {
		return (T) activity.findViewById(id);
	}

	static String text(TextView view) {
		return view.getText().toString();
	}

	static Intent radioIntent() {
		return new Intent(RuntimeEnvironment.getApplication(), RadioView.class);
	}
}
