/*
 * Main screen that lists nearby wireless networks and discovered devices, and only stays open
 * while Wi-Fi is on. onCreate, onResume and the broadcast receiver each show a toast and finish
 * when Wi-Fi is off. Tapping a device stores it as the current device in ApplicationImpl and opens
 * DeviceSetupActivity, and tapping a configured or open network offers to connect to it. While the
 * screen is resumed the device adapter is a DeviceSearcher handler; on pause ApplicationImpl takes
 * that place again.
 */
package de.elvino.make01.config;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.elvino.make01.R;
import de.elvino.make01.android.util.DialogHelper;
import de.elvino.make01.util.ViewHolderArrayAdapter;

public class MainActivity extends ActionBarActivity {
    private static final String LOG_TAG = MainActivity.class.getName();

    private WlanInfoAdapter wlanInfoAdapter;
    private DeviceInfoAdapter deviceInfoAdapter;

    /**
     * Registered in onCreate for Wi-Fi state changes, so switching Wi-Fi off while this screen is
     * open closes it.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (!wifiManager.isWifiEnabled()) {
                // Ohne W-Lan geht hier nichts
                Toast.makeText(getApplicationContext(), R.string.no_wifi, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            registerReceiver(broadcastReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));

            DisplayMetrics dm = getResources().getDisplayMetrics();

            // small screens (up to 6.5 inch diagonal) are fixed to portrait
            double x = dm.widthPixels / dm.xdpi;
            double y = dm.heightPixels / dm.ydpi;
            // The diagonal is computed from pixels divided by dots per inch. For example,
            // 1080x1920 at 440 dpi gives about 2.45 by 4.36 inches, roughly 5.0 inches diagonal,
            // so the screen is locked to portrait.
            double screenInches = Math.sqrt(x * x + y * y);
            if (screenInches <= 6.5) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            ViewGroup progressContainer = (ViewGroup) findViewById(R.id.progress_info_container);
            TextView progressInfo = (TextView) findViewById(R.id.progress_info);
            ProgressBar progressIndicator = (ProgressBar) findViewById(R.id.progress_indicator);

            ListView listView = (ListView) findViewById(R.id.deviceListView);
            deviceInfoAdapter = new DeviceInfoAdapter(this, progressContainer, progressInfo, progressIndicator);
            listView.setAdapter(deviceInfoAdapter);
            deviceInfoAdapter.setOnItemClickListener(new ViewHolderArrayAdapter.ItemClickedListener() {
                @Override
                public void onItemClicked(Object currentItem) {
                    LintechDeviceInfo deviceInfo = (LintechDeviceInfo) currentItem;
                    // The chosen device is passed through the ApplicationImpl singleton; the
                    // Intent below carries no extras.
                    ApplicationImpl.getInstance().setCurrentDevice(deviceInfo);
                    Intent intent = new Intent(getBaseContext(), DeviceSetupActivity.class);
                    startActivity(intent);
                }
            });
            listView.setOnItemClickListener(deviceInfoAdapter);

            listView = (ListView) findViewById(R.id.wifiListView);
            wlanInfoAdapter = new WlanInfoAdapter(this);
            listView.setAdapter(wlanInfoAdapter);
            wlanInfoAdapter.setOnItemClickListener(new ViewHolderArrayAdapter.ItemClickedListener() {
                @Override
                public void onItemClicked(Object currentItem) {
                    final WlanInfo wlanInfo = (WlanInfo) currentItem;
                    // Secured networks without a saved configuration get no dialog.
                    if (wlanInfo.isConfigured() || wlanInfo.isOpen()) {
                        final WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
                        DialogHelper.showAlertDialog(MainActivity.this, getString(R.string.connect_to_network_title),
                                getString(R.string.connect_to_network_msg, wlanInfo.getSSID()),
                                new DialogHelper.ButtonDefinition[]{new DialogHelper.ButtonDefinition(R.string.connect_to_network_title, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        WifiConfiguration config = wlanInfo.getConfiguration();
                                        // An open network without a saved configuration is first
                                        // added through addLintechConfig, so that there is a
                                        // networkId to enable.
                                        if (config == null && wlanInfo.isOpen()) {
                                            config = wlanInfo.addLintechConfig(wifiManager);
                                        }
                                        // Passing true asks Android to connect to this network and
                                        // disables the other saved networks.
                                        wifiManager.enableNetwork(config.networkId, true);
                                    }
                                }), DialogHelper.DEFAULT_CANCEL_DIALOG_LISTENER});
                    }
                }
            });
            listView.setOnItemClickListener(wlanInfoAdapter);
        } else {
            Toast.makeText(this, R.string.no_wifi, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            wlanInfoAdapter.triggerRefresh();
            DeviceSearcher deviceSearcher = DeviceSearcher.getDeviceSearcher();
            deviceSearcher.addServiceHandler(deviceInfoAdapter);
            deviceSearcher.removeServiceHandler(ApplicationImpl.getInstance());
            deviceInfoAdapter.rescan();
        } else {
            Toast.makeText(this, R.string.no_wifi, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        DeviceSearcher deviceSearcher = DeviceSearcher.getDeviceSearcher();
        deviceSearcher.removeServiceHandler(deviceInfoAdapter);
        deviceSearcher.addServiceHandler(ApplicationImpl.getInstance());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapters are null when onCreate took the Wi-Fi-off branch.
        if (wlanInfoAdapter != null) wlanInfoAdapter.unregister();
        if (deviceInfoAdapter != null) deviceInfoAdapter.unregister();
        // The receiver is only registered when Wi-Fi was on at creation. Unregistering a receiver
        // that was never registered throws IllegalArgumentException, which this catch absorbs.
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns true for the two handled actions and false for any other item, leaving that item to
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        int itemId = mi.getItemId();
        if (itemId == R.id.action_refresh) {
            rescanNetwork(null);
            return true;
        } else if (itemId == R.id.action_info) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Info");
            String versionTEXT = getResources().getString(R.string.Version);
            alertDialog.setMessage(versionTEXT);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Okay",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rescans both lists. The View parameter is not read, so the menu calls this with null.
     */
    public void rescanNetwork(View view) {
        wlanInfoAdapter.rescan();
        deviceInfoAdapter.rescan();
    }

}
