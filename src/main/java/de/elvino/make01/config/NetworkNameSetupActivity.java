/*
 * Lets the user type a network SSID and pick a security mode, then returns both to the calling
 * activity as a result intent. onCreate shows a toast and finishes at once when Wi-Fi is off.
 * Otherwise it registers a receiver that closes the screen if Wi-Fi goes off later, locks small
 * screens to portrait and fills the security spinner. The spinner listener keeps the chosen label
 * in security, and the save action puts the name and that label under RESULT_NAME and
 * RESULT_SECURITY before finishing.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.obvetec.util.Strings;
import de.elvino.make01.R;

/**
 * Activity to add a WLAN connection manually.
 */
public class NetworkNameSetupActivity extends BaseActivity 
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, R.layout.network_name_setup);
        

        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) 
        {
            // Add activity as receiver to handle wifi on/off.
            registerReceiver(broadcastReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        
            // Force portrait orientation on small screens (diagonal up to 6.5 inches)
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Pixels divided by dots per inch give the side lengths in inches; e.g. 1080x1920 at
            // 420 dpi gives about 2.57 by 4.57 inches, a 5.2 inch diagonal, so portrait is forced.
            double y = dm.heightPixels / dm.ydpi;
            double x = dm.widthPixels / dm.xdpi;
            double screenInches = Math.sqrt(x*x+y*y);    
            if (screenInches <= 6.5)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            
            // Create chooser for security (wlan protection) modes.
            Spinner securityModeSpinner = (Spinner) findViewById(R.id.network_security);
            ArrayAdapter adapter = ArrayAdapter.createFromResource(this, R.array.security_modes, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            securityModeSpinner.setAdapter(adapter);
            securityModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
                {
                    // Stores the label text of the chosen entry from the security_modes array; the
                    // caller turns this string into the capabilities of a NetworkSetupInfo, where
                    // it is searched for WPA or WEP.
                    security = adapter.getItem(position).toString();
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) 
                {
                    // Falls back to the same value that the field starts with.
                    security = "None";
                }
            });            
        }
        else { 
            Toast.makeText(this, R.string.no_wifi, Toast.LENGTH_SHORT).show();
            finish();
        }        
    }

    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        
        // Deregister receiver for wlan on/off.
        try {
            // When Wi-Fi was off in onCreate, the receiver was never registered and this call
            // throws; the catch lets that path finish without a crash.
            unregisterReceiver(broadcastReceiver);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.network_setup_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }    
 
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (item.getItemId() == R.id.action_save) {
            // Create result data.
            Intent resultIntent = new Intent();
          
            // Put name as string.
            TextView nameText = (TextView) findViewById(R.id.network_name);
            CharSequence nameCharSequence = nameText.getText();
            if (nameCharSequence!=null) {
                String name = nameCharSequence.toString();
                // A blank name leaves the activity open with no result set, but the save item is
                // still reported as handled.
                if (!Strings.isWhite(name)) {
                    resultIntent.putExtra(RESULT_NAME, name);
                    
                    // Put security as string.
                    resultIntent.putExtra(RESULT_SECURITY, security);
                    
                    // Return code OK (-1 = OK, 0 = CANCEL), and the result data.
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            }
            result = true;
        }
        
        return result;
    }
    
    // *** Used constants:
    
    public static final String RESULT_NAME = "NAME";
    /**
     * Extra keys that the caller reads back in onActivityResult.
     */
    public static final String RESULT_SECURITY = "SECURITY";
  

    // *** Used fields:
    
    private String security = "None";
    
    
    // *** Used objects:
    
    /** Handler for wlan state changes; closes the activity when wlan is switched off. */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Respond to switching of wifi
            if (!wifiManager.isWifiEnabled()) {
                // Finishing here without setResult returns RESULT_CANCELED, and the caller's
                // onActivityResult ignores that result.
                Toast.makeText(getApplicationContext(), R.string.no_wifi, Toast.LENGTH_SHORT).show();
                finish(); // exit this Activity, nothing reasonable to be done if there is no wlan.
            }
        }
    };          
}
