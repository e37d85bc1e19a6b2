package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import de.elvino.make01.config.ApplicationImpl;
import de.elvino.make01.config.DeviceSearcher;
import de.elvino.make01.config.LintechDeviceInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import javax.jmdns.ServiceInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.dock.DockStandIn;

/** Shared test helpers: the phone's Wi-Fi, dock stand-ins, the current dock, waiting. */
public final class Docks {

	private Docks() {
	}

	/** Turns the phone's Wi-Fi on (or off) with the address 127.0.0.1, where the docks announce themselves. */
	public static WifiManager wifi(boolean enabled) throws IOException {
		WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(enabled);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(wifiManager).setConnectionInfo(info);
		return wifiManager;
	}

	/** Starts a dock stand-in with this mDNS service name (e.g. "Dock@Kitchen"), on free ports; stop it after use. */
	public static DockStandIn startDock(String serviceName, String mode, boolean mdns) throws IOException {
		DockStandIn.Settings settings = new DockStandIn.Settings();
		settings.name = serviceName;
		settings.mode = mode;
		settings.mdns = mdns;
		settings.upnpPort = 0;
		return DockStandIn.start(settings);
	}

	/** The LintechDeviceInfo the app would make for this running dock (as DeviceSearcher hands it on). */
	public static LintechDeviceInfo deviceFor(DockStandIn dock) {
		LintechDeviceInfo device = new LintechDeviceInfo(
				ServiceInfo.create(DockStandIn.SERVICE_TYPE, dock.getServiceName(), dock.getPort(), ""));
		device.getDaldatecDevice().mIpAddress = dock.getBindAddress();
		return device;
	}

	/** Makes this dock the app's current dock and returns it. */
	public static LintechDeviceInfo setCurrentDock(DockStandIn dock) {
		LintechDeviceInfo device = deviceFor(dock);
		ApplicationImpl.getInstance().setCurrentDevice(device);
		return device;
	}

	/** Ends the app's process-wide mDNS search and forgets its handlers; call in @After of tests that search. */
	public static void stopSearch() {
		if (DeviceSearcher.DEVICE_SEARCHER != null) {
			DeviceSearcher.DEVICE_SEARCHER.stopSearch();
			DeviceSearcher.DEVICE_SEARCHER = null;
		}
	}

	/** Runs the main looper until the condition holds; fails after timeoutMillis of real time. */
	public static void await(String what, long timeoutMillis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
