/*
 * Shows the name, firmware, serial number and hardware version of the device held by
 * ApplicationImpl, plus its Wi-Fi details when it runs as a client rather than as an access point.
 * onCreate closes the screen when Wi-Fi is off or no device is set. Otherwise it registers a
 * receiver that closes the screen as soon as Wi-Fi is switched off, and onDestroy unregisters that
 * receiver.
 */
package de.elvino.make01.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.daldatec.device.configure.model.WifiConfigInfo;

import de.elvino.make01.R;

public class DeviceInfoActivity
	extends BaseActivity {

	private LintechDeviceInfo currentDevice;

	private BroadcastReceiver broadcastReceiver;

	public DeviceInfoActivity() {
		// Created in the constructor so onDestroy always has an object to unregister, although it
		// is only registered on onCreate's success path.
		broadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(final Context context, final Intent intent) {
				final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				if (!wifi.isWifiEnabled()) {
					Toast.makeText(getApplicationContext(), R.string.no_wifi, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		};
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.device_info);
		final WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (wifi.isWifiEnabled()) {
			currentDevice = ApplicationImpl.getInstance().getCurrentDevice();
			if (currentDevice == null) {
				finish();
			}
			else {
				registerReceiver(broadcastReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
				// Screen diagonal in inches from pixel counts and dpi: a 1080x1920 screen at 480
				// dpi gives 2.25 and 4 inches, about 4.6 diagonal, and is locked to portrait,
				// while a 1600x2560 screen at 240 dpi gives about 12.6 and keeps rotation.
				final DisplayMetrics metrics = getResources().getDisplayMetrics();
				final double yinch = (double) metrics.heightPixels / (double) metrics.ydpi;
				final double xinch = (double) metrics.widthPixels / (double) metrics.xdpi;
				final double diagonalInches = Math.sqrt(xinch * xinch + yinch * yinch);
				if (diagonalInches <= 6.5) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}

				final String deviceName = currentDevice.getName();
				TextView textView = (TextView) findViewById(R.id.device_name);
				textView.setText(deviceName);

				textView = (TextView) findViewById(R.id.device_firmware);
				textView.setText(currentDevice.getFirmwareVersion());

				textView = (TextView) findViewById(R.id.device_serial_number);
				textView.setText(currentDevice.getSerialNumber());

				textView = (TextView) findViewById(R.id.device_hardware);
				textView.setText(currentDevice.getHardwareVersion());

				final boolean clientMode = !currentDevice.isAccessPoint();
				// The client-mode block is hidden for a device acting as access point, and a
				// missing WifiConfigInfo leaves all three fields empty.
				findViewById(R.id.device_wifi_info_container).setVisibility(clientMode ? View.VISIBLE : View.GONE);
				if (clientMode) {
					final TextView wifiNetwork = (TextView) findViewById(R.id.device_wifi_network);
					final TextView wifiEncryption = (TextView) findViewById(R.id.device_wifi_encryption);
					final TextView ipAddress = (TextView) findViewById(R.id.device_ip_address);
					final WifiConfigInfo wifiConfigInfo = currentDevice.getDeviceWiFiInfo();
					wifiNetwork.setText(wifiConfigInfo == null ? null : wifiConfigInfo.mWifiName);
					wifiEncryption.setText(wifiConfigInfo == null ? null : wifiConfigInfo.Safety);
					ipAddress.setText(wifiConfigInfo == null ? null : wifiConfigInfo.mIPAddress);
				}
			}
		}
		else {
			Toast.makeText(this, R.string.no_wifi, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering a receiver that was never registered, as happens when onCreate finished
		// early, throws, so the exception is only logged.
		try {
			unregisterReceiver(broadcastReceiver);
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
	}

}
