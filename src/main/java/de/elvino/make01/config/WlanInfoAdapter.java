/*
 * Builds the rows from the phone's latest scan results. getNewItems skips blank SSIDs and keeps
 * the strongest result per SSID, in first-seen order. It pairs each one with the stored network
 * that has the same quoted SSID. The constructor registers a receiver for the scan-results
 * broadcast that calls triggerRefresh, so the list rebuilds after any finished scan, not only one
 * started by rescan(). Each row shows only the SSID.
 */
package de.elvino.make01.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import de.elvino.make01.R;
import de.elvino.make01.util.ViewHolderArrayAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the Wi-Fi networks the phone sees, one row per SSID (the strongest one is kept). Callers
 * must call unregister() before the context goes away.
 */
public class WlanInfoAdapter extends ViewHolderArrayAdapter<WlanInfo, WlanInfoAdapter.WlanInfoViewHolder> {

	private final WifiManager wifiManager;
	private BroadcastReceiver scanReceiver;

	public WlanInfoAdapter(final Context context) {
		super(context, R.layout.wlan_info_item);
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		scanReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(final Context c, final Intent intent) {
				triggerRefresh();
			}
		};
		context.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
	}

	public void unregister() {
		if (scanReceiver != null) {
			getContext().unregisterReceiver(scanReceiver);
			// Clearing the field makes a second unregister do nothing, instead of the
			// IllegalArgumentException that unregisterReceiver throws for a receiver no longer
			// registered.
			scanReceiver = null;
		}
	}

	/**
	 * Starts a scan; its results arrive through the receiver.
	 */
	public void rescan() {
		// The boolean result is ignored; the rows change only when a results broadcast arrives.
		wifiManager.startScan();
	}

	@Override
	protected List<WlanInfo> getNewItems() {
		// Insertion order keeps each SSID where it was first seen, even when a stronger result
		// later replaces it.
		final Map<String, ScanResult> bySsid = new LinkedHashMap<String, ScanResult>();
		final List<ScanResult> scanResults = wifiManager.getScanResults();
		// A null result list counts as empty.
		for (final ScanResult result : scanResults == null ? new ArrayList<ScanResult>() : scanResults) {
			if (result.SSID == null || result.SSID.length() == 0) {
				continue;
			}
			final ScanResult known = bySsid.get(result.SSID);
			// Levels are in dBm, so the larger number is stronger. A result at -50 replaces one at
			// -70, while an equal level keeps the earlier one.
			if (known == null || known.level < result.level) {
				bySsid.put(result.SSID, result);
			}
		}
		// Can be null; then no row gets a configuration.
		final List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
		final List<WlanInfo> items = new ArrayList<WlanInfo>();
		for (final ScanResult result : bySsid.values()) {
			WifiConfiguration configuration = null;
			if (configurations != null) {
				for (final WifiConfiguration c : configurations) {
					// Stored networks keep their SSID in double quotes, so the scan SSID is
					// wrapped before comparing. The loop does not stop at a match, so among
					// duplicates the last match wins.
					if (("\"" + result.SSID + "\"").equals(c.SSID)) {
						configuration = c;
					}
				}
			}
			items.add(new WlanInfo(result, configuration));
		}
		return items;
	}

	@Override
	protected WlanInfoViewHolder createAndInitViewHolder(final View newView) {
		final WlanInfoViewHolder viewHolder = new WlanInfoViewHolder();
		viewHolder.ssid = (TextView) newView.findViewById(R.id.wlan_ssid);
		return viewHolder;
	}

	@Override
	protected void setViewContent(final int index, final WlanInfoViewHolder holder, final WlanInfo itemData) {
		holder.ssid.setText(itemData.getSSID());
	}

	public static class WlanInfoViewHolder extends ViewHolder {

		TextView ssid;
	}
}
