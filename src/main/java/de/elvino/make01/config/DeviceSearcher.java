/*
 * Finds devices on the local network by multicast DNS for one service type and tells every
 * registered ServiceHandler about each service found or removed. runSearch tears down any running
 * JmDNS instance and starts a new one on a background thread, bound to the device's own Wi-Fi
 * address. Handlers are called on JmDNS threads, each with its own new LintechDeviceInfo built
 * from the ServiceInfo. A single shared instance comes from getDeviceSearcher.
 */
package de.elvino.make01.config;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import de.elvino.make01.util.NsdHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class DeviceSearcher {

	private JmDNS jmdns;
	private ServiceListener serviceListener;

	public static DeviceSearcher DEVICE_SEARCHER;
	private static final String LOG_TAG = DeviceSearcher.class.getName();

	private static final String SERVICE_TYPE = "_dockset._tcp.local.";

	public interface ServiceHandler {

		public void foundService(LintechDeviceInfo deviceInfo);

		public void removedService(LintechDeviceInfo deviceInfo);
	}

	/**
	 * A set, so adding the same handler twice has no effect.
	 */
	private final Set<ServiceHandler> handlerList = new HashSet<ServiceHandler>();

	private DeviceSearcher() {
		// empty
	}

	public static DeviceSearcher getDeviceSearcher() {
		if (DEVICE_SEARCHER == null) {
			DEVICE_SEARCHER = new DeviceSearcher();
		}
		return DEVICE_SEARCHER;
	}

	public void addServiceHandler(final ServiceHandler serviceHandler) {
		handlerList.add(serviceHandler);
	}

	public void removeServiceHandler(final ServiceHandler serviceHandler) {
		handlerList.remove(serviceHandler);
	}

	public void stopSearch() {
		synchronized (this) {
			if (jmdns != null) {
				if (serviceListener != null) {
					// The listener is removed before close so that no callbacks reach handlers
					// from an instance that is being shut down.
					jmdns.removeServiceListener(SERVICE_TYPE, serviceListener);
					jmdns.unregisterAllServices();
				}
				try {
					jmdns.close();
				}
				catch (final IOException ioe) {
					Log.e(LOG_TAG, ioe.getMessage(), ioe);
				}
				jmdns = null;
			}
			if (mNsdHelper != null) {
				mNsdHelper.stopDiscovery();
			}
		}
	}

	public void runSearch(final Context context) {
		new Thread() {

			@Override
			public void run() {
				// Holding the searcher's monitor makes stop and restart one step, so overlapping
				// runSearch calls run one after another; stopSearch takes the same lock again,
				// which Java allows.
				synchronized (DeviceSearcher.this) {
					stopSearch();
					initServiceListener(context);
				}
			}
		}.start();
	}

	private void initNsdSearcher(final Context context) {
		if (mNsdHelper == null) {
			mNsdHelper = new NsdHelper(context);
			mNsdHelper.initializeNsd();
		}

		mNsdHelper.discoverServices();
	}

	private void initServiceListener(final Context context) {
		try {
			final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			final InetAddress deviceIpAddress = getDeviceIpAddress(wifi);
			// With Wi-Fi off, no instance is created and no handler is called.
			if (wifi.isWifiEnabled()) {
				jmdns = JmDNS.create(deviceIpAddress, "myhost");
				serviceListener = new ServiceListener() {

					@Override
					public void serviceResolved(final ServiceEvent event) {
						Log.i(LOG_TAG, "Service resolved: " + event.getName() + " of type " + event.getType());
						final ServiceInfo info = event.getInfo();
						handleService(info);
					}

					@Override
					public void serviceRemoved(final ServiceEvent event) {
						Log.i(LOG_TAG, "Service removed: " + event.getName() + " of type " + event.getType());
						final ServiceInfo info = event.getInfo();
						handleRemovedService(info);
					}

					@Override
					public void serviceAdded(final ServiceEvent event) {
						Log.i(LOG_TAG, "Service added: " + event.getName() + " of type " + event.getType());
						// The added event's info is looked up by type and name, which asks JmDNS
						// to resolve it, instead of using the info the event carries.
						final ServiceInfo info = event.getDNS().getServiceInfo(event.getType(), event.getName());
						handleService(info);
					}
				};
				jmdns.addServiceListener(SERVICE_TYPE, serviceListener);
				// Services already cached by JmDNS are reported too, so a handler may hear of one
				// service more than once; DeviceInfoAdapter refreshes only when its list reports
				// an addition.
				for (final ServiceInfo serviceInfo : jmdns.list(SERVICE_TYPE)) {
					handleService(serviceInfo);
				}
			}
		}
		catch (final IOException ioe) {
			Log.e(LOG_TAG, ioe.getMessage(), ioe);
		}

	}

	private void handleService(ServiceInfo info) {
		for (final ServiceHandler serviceHandler : handlerList) {
			// A separate object per handler, so handlers must compare devices with equals, not by
			// identity.
			LintechDeviceInfo deviceInfo = new LintechDeviceInfo(info);
			serviceHandler.foundService(deviceInfo);
		}
	}

	private void handleRemovedService(ServiceInfo info) {
		for (final ServiceHandler serviceHandler : handlerList) {
			LintechDeviceInfo deviceInfo = new LintechDeviceInfo(info);
			serviceHandler.removedService(deviceInfo);
		}
	}

	private InetAddress getDeviceIpAddress(WifiManager wifi) {
	  InetAddress result = null;
	  try {
	    result = InetAddress.getByName("10.0.0.2");

	    // figure out our wifi address
	    WifiInfo wifiinfo = wifi.getConnectionInfo();
	    int intaddr = wifiinfo.getIpAddress();
	    // getIpAddress packs the first octet into the lowest byte: 0x0201A8C0 becomes bytes C0,
	    // A8, 01, 02, that is 192.168.1.2.
	    byte[] byteaddr = new byte[] {
	    		(byte) (intaddr & 0xff),
	    		(byte) (intaddr >> 8 & 0xff),
	    		(byte) (intaddr >> 16 & 0xff),
	    		(byte) (intaddr >> 24 & 0xff)
	    };
		  result = InetAddress.getByAddress(byteaddr);
	  } catch (UnknownHostException ex) {
		  Log.w(LOG_TAG, String.format("getDeviceIpAddress Error: %s", ex.getMessage()));
	  }
	  return result;
	}

	private NsdHelper mNsdHelper;

}
