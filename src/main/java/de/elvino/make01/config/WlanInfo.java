package de.elvino.make01.config;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * A Wi-Fi network the phone sees, with its stored configuration if there is one.
 */
public class WlanInfo {

	private final ScanResult scanResult;
	private WifiConfiguration configuration;

	public WlanInfo(final ScanResult scanResult, final WifiConfiguration configuration) {
		this.scanResult = scanResult;
		this.configuration = configuration;
	}

	public String getSSID() {
		return scanResult.SSID;
	}

	public boolean isConfigured() {
		return configuration != null;
	}

	public boolean isOpen() {
		final String capabilities = scanResult.capabilities == null ? "" : scanResult.capabilities;
		return !(capabilities.contains("WEP") || capabilities.contains("PSK") || capabilities.contains("EAP") || capabilities.contains("SAE"));
	}

	public WifiConfiguration getConfiguration() {
		return configuration;
	}

	/**
	 * Adds an open network with this SSID to the phone's networks and returns it with its networkId.
	 */
	public WifiConfiguration addLintechConfig(final WifiManager wifiManager) {
		final WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + getSSID() + "\"";
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		config.networkId = wifiManager.addNetwork(config);
		configuration = config;
		return config;
	}
}
