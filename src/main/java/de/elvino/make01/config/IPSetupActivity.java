/*
 * Lets the user pick DHCP or static IP settings for a network, and opens only while WiFi is on. A
 * segmented control flips isDhcp and swaps between the DHCP message and the static fields. Saving
 * from the menu either passes null for DHCP or builds a static WifiConfigInfo from five validated
 * fields. It hands the config to the current device and closes. A field that fails validation
 * shows an alert and aborts the save through a private Throwable.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.daldatec.device.configure.model.WifiConfigInfo;

import de.obvetec.util.Strings;
import de.elvino.make01.R;
import de.elvino.make01.android.util.DialogHelper;
import de.elvino.make01.view.SegmentedGroup;

import java.util.List;

public class IPSetupActivity extends BaseActivity {

	/**
	 * Intent extra key whose value is inserted into the DHCP explanation text; a missing extra is
	 * passed on as null.
	 */
	public static final String DATA_NETWORK_NAME = "NETWORK_NAME";

	/**
	 * Starts true so the DHCP panel shows first; only the segmented control's listener changes it.
	 */
	private boolean isDhcp = true;
	
    /**
     * Closes the screen when WiFi turns off while it is open.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
	    @Override
        public void onReceive(Context context, Intent intent) {
	        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	        if (!wifi.isWifiEnabled()) {
	            Toast.makeText(getApplicationContext(), R.string.no_wifi, Toast.LENGTH_SHORT).show();
	            finish();
            }
        }
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.ip_setup);

        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (wifi.isWifiEnabled()) {			
	        registerReceiver(broadcastReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
			
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			double y = metrics.heightPixels / metrics.ydpi;
			double x = metrics.widthPixels / metrics.xdpi;
			double diagonalInches = Math.sqrt((x * x) + (y * y));
			if (diagonalInches <= 6.5) {
				// portrait for smaller than 7 inch tablets
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			
			final String networkName = getIntent().getStringExtra(DATA_NETWORK_NAME);

			final TextView dhcpMessageView = (TextView)findViewById(R.id.dhcp_message);
			final ViewGroup staticConfigContainer = (ViewGroup)findViewById(R.id.static_config_container);
			dhcpMessageView.setText(getString(R.string.alert_text_dchp_setup, networkName));
			
			// Brings the panels in line with the initial isDhcp before any change event arrives.
			showSelectedTab(dhcpMessageView, staticConfigContainer);
			
			SegmentedGroup configType = (SegmentedGroup)findViewById(R.id.ip_config_type);
			configType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					isDhcp = checkedId == R.id.button_dhcp;
					showSelectedTab(dhcpMessageView, staticConfigContainer);
				}
			}); 
		} else {
			Toast.makeText(this, R.string.no_wifi, Toast.LENGTH_SHORT).show();
			finish();
		}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showSelectedTab(final TextView dhcpMessageView,
			final ViewGroup staticConfigContainer) {
		dhcpMessageView.setVisibility(isDhcp ? View.VISIBLE : View.GONE);
		staticConfigContainer.setVisibility(isDhcp ? View.GONE : View.VISIBLE);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.network_setup_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		if (id == R.id.action_save) {
			// Left null for DHCP; the null is what reaches setNewWifiConfig in that case.
			WifiConfigInfo wifiInfo = null;
			if (!isDhcp) {
				try {
					wifiInfo = new WifiConfigInfo();
					wifiInfo.mDHCPSwitch = WifiConfigInfo.DHCPSwitch.Static;
					wifiInfo.mIPAddress = getAndCheckIPValue(R.id.ip_config_address, true, R.string.table_subtitle_preview_0);
					wifiInfo.mNetMask = getAndCheckIPValue(R.id.ip_config_subnet_mask, true, R.string.table_subtitle_preview_1);
					wifiInfo.mGateway = getAndCheckIPValue(R.id.ip_config_gateway, true, R.string.table_subtitle_preview_2);
					wifiInfo.mDNS1 = getAndCheckIPValue(R.id.ip_config_dns1, true, R.string.table_subtitle_preview_3);
					wifiInfo.mDNS2 = getAndCheckIPValue(R.id.ip_config_dns2, false, R.string.table_subtitle_preview_4);
				} catch (CancelException e) {
					return true;
				}
			}
			
			LintechDeviceInfo currentDevice = ApplicationImpl.getInstance().getCurrentDevice();
			// With no current device the config is dropped, but the screen still closes.
			if (currentDevice != null) {
				
				currentDevice.setNewWifiConfig(wifiInfo);
			}
			
			finish();
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the trimmed text for a valid dotted quad and returns null only for an empty optional
	 * field. An empty mandatory field or a malformed address shows an alert naming the field
	 * (textId) and throws CancelException.
	 */
	private String getAndCheckIPValue(int fieldId, boolean mandatory, int textId) throws CancelException {
		final TextView ipTextView = (TextView)findViewById(fieldId);
		final CharSequence enteredValue = ipTextView.getText();
		
		String result = null;
		
		if (enteredValue == null || enteredValue.length() == 0) {
			if (mandatory) {
				DialogHelper.showAlertDialog(this, R.string.alert_missing_ip_value_title, R.string.alert_missing_ip_value_msg, getString(textId));
				throw new CancelException();
			} else {
				return null;
			}
		} else {
			// Trimmed only after the emptiness check, so text made only of spaces goes on to
			// validation instead of counting as empty.
			result = enteredValue.toString().trim();
			
			final List<String> ipParts = Strings.split(result, '.');
			boolean valid = true;
			if (ipParts.size() == 4) {
				for (String part : ipParts) {
					int v = -1;
					try {
						v = Integer.parseInt(part);
					} catch (NumberFormatException e) {
						valid = false;
						break;
					}
					if (v >= 0 && v <= 255) {
						
					} else {
						valid = false;
						break;
					}
				}
			} else {
				valid = false;
			}
			
			if (!valid) {
				DialogHelper.showAlertDialog(this, R.string.alert_invalid_ip_value_title, R.string.alert_invalid_ip_value_msg, getString(textId));
				throw new CancelException();
			}
			
		}
		
		return result;
	}
	
	
	/**
	 * A checked Throwable with no data, used only to unwind from field validation to the save
	 * handler.
	 */
	private class CancelException extends Throwable {}
	
}
