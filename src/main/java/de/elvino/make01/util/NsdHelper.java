/*
 * Searches for services of one DNS-SD type through NsdManager. initializeNsd must run before
 * discoverServices, because it creates the listener that the search passes on. The discovering
 * flag is set and cleared by the listener's callbacks and by stopDiscovery. It lets a new search
 * first stop the running one. Each service found is resolved, but its resolved host and port are
 * only logged.
 */
package de.elvino.make01.util;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

/**
 * Searches the dock service with Android's NsdManager and resolves each found service.
 */
public class NsdHelper {

	private static final String LOG_TAG = NsdHelper.class.getName();

	private static final String SERVICE_TYPE = "_dockset._tcp.";

	private final NsdManager nsdManager;
	private NsdManager.DiscoveryListener discoveryListener;
	/**
	 * Starts false, so stopDiscovery does nothing until a start has been confirmed.
	 */
	private boolean discovering;

	public NsdHelper(Context context) {
		nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
	}

	public void initializeNsd() {
		discoveryListener = new NsdManager.DiscoveryListener() {

			@Override
			public void onDiscoveryStarted(String serviceType) {
				discovering = true;
			}

			@Override
			public void onDiscoveryStopped(String serviceType) {
				discovering = false;
			}

			@Override
			public void onStartDiscoveryFailed(String serviceType, int errorCode) {
				Log.e(LOG_TAG, "discovery failed: " + errorCode);
				// A failed start leaves the flag false, so no later stop is tried with this
				// listener.
				discovering = false;
			}

			@Override
			public void onStopDiscoveryFailed(String serviceType, int errorCode) {
				Log.e(LOG_TAG, "stop of discovery failed: " + errorCode);
			}

			@Override
			public void onServiceFound(NsdServiceInfo serviceInfo) {
				// A new ResolveListener is created for each service, because NsdManager rejects a
				// listener that is still in use.
				nsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {

					@Override
					public void onServiceResolved(NsdServiceInfo info) {
						Log.i(LOG_TAG, "resolved " + info.getServiceName() + " at " + info.getHost() + ":" + info.getPort());
					}

					@Override
					public void onResolveFailed(NsdServiceInfo info, int errorCode) {
						Log.e(LOG_TAG, "resolve of " + info.getServiceName() + " failed: " + errorCode);
					}
				});
			}

			@Override
			public void onServiceLost(NsdServiceInfo serviceInfo) {
				Log.i(LOG_TAG, "lost " + serviceInfo.getServiceName());
			}
		};
	}

	public void discoverServices() {
		// NsdManager rejects registering a listener that is already searching, so a running search
		// is stopped first.
		stopDiscovery();
		nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
	}

	public void stopDiscovery() {
		if (discovering) {
			nsdManager.stopServiceDiscovery(discoveryListener);
			// Cleared at once, without waiting for onDiscoveryStopped, so a second call does
			// nothing.
			discovering = false;
		}
	}
}
