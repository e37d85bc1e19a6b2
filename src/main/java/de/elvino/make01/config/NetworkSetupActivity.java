package de.elvino.make01.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daldatec.device.configure.ConfigureFunction;
import com.daldatec.device.configure.model.DevModel;
import com.daldatec.device.configure.model.DockmateInfo;
import com.daldatec.device.configure.model.WifiConfigInfo;

import de.obvetec.util.Strings;
import de.elvino.make01.R;
import de.elvino.make01.android.util.DialogHelper;
import de.elvino.make01.util.ViewHolderArrayAdapter;

/** Activity for the WLAN page. */
public class NetworkSetupActivity extends BaseActivity
{
    /**
     * Builds the page only while Wi-Fi is on. Otherwise it shows a toast and finishes, and
     * networkInfoAdapter stays null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, R.layout.network_setup);
        
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) 
        {
            // Add activity as receiver to handle wifi on/off.
            registerReceiver(broadcastReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        
            // Force portrait orientation on small screens (diagonal up to 6.5 inches)
            DisplayMetrics dm = getResources().getDisplayMetrics();
            double y = dm.heightPixels / dm.ydpi;
            double x = dm.widthPixels / dm.xdpi;
            double screenInches = Math.sqrt(x*x+y*y);    
            if (screenInches <= 6.5)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            
            // Get data from last setup step of name.
            Intent intent = getIntent();
            // May be null if the starting intent has no DATA_NAME extra; it is sent unchanged as
            // the dockmate name.
            daldatecName = intent.getStringExtra(DATA_NAME);
            
            // Get the progress indicator.
            ProgressBar searchProgressIndicator = (ProgressBar) findViewById(R.id.network_progress_indicator);
            
            // Make sure wlan is enabled.
            wifiManager.setWifiEnabled(true); // doesn't harm if already on.
            
            // The network selection list.
            ListView networkListView = (ListView) findViewById(R.id.networkList);
            networkInfoAdapter = new NetworkInfoAdapter(this, searchProgressIndicator);
            networkListView.setAdapter(networkInfoAdapter);
            // List rows arrive here as NetworkSetupInfo, the adapter's item type; selecting one
            // may first ask for a password.
            networkInfoAdapter.setOnItemClickListener(new ViewHolderArrayAdapter.ItemClickedListener()
            {
                public void onItemClicked(Object item)
                {
                    NetworkSetupInfo networkInfo = (NetworkSetupInfo) item;
                    askForNetworkPassword(networkInfo);
                }
            });
            // Handle the click or selection to set a proposed SSID item.
            networkListView.setOnItemClickListener(networkInfoAdapter);
        
            // Open the manual network input.
            findViewById(R.id.network_other).setOnClickListener(new View.OnClickListener(){
                public void onClick(View view){ onClickOther(view); }
            });
            // Set empty selection.
            setCurrentNetworkItem(null);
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
            // Throws and is caught when onCreate finished early without registering.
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
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        // Without a selected network nothing is saved, but the event is still consumed.
        if (item.getItemId() == R.id.action_save) {
            // Configure selected network, press ok to confirm and change activity
            if (currentNetworkItem != null)
                saveWifiConfig(currentNetworkItem);
            
            result = true;
        }
        
        return result;
    }

    
    @Override
    protected void onResume()
    {
        // A finish() in onCreate skips onResume, so networkInfoAdapter is set whenever this runs.
        // The list is searched again on every return to this page.
        super.onResume();
        // Trigger the search for WLANs immediately.
        networkInfoAdapter.triggerRefresh();
    }


    /** Asks for confirmation, then stores the specified WLAN as wifi configuration on the
     * current device and, on success, starts the main activity.
     * @param networkItem the network setup information to store. 
     */
    public void saveWifiConfig(final NetworkSetupInfo networkItem)
    {
        // *** Save the network setup as wifi configuration on this Daldatec controller.  ***
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The device is looked up when OK is pressed, not when the dialog opens.
                LintechDeviceInfo currentEquipment = ApplicationImpl.getInstance().getCurrentDevice();
                if (currentEquipment == null) {
                    // Error message and return, if no daldatec device.
                    DialogHelper.showAlertDialog(NetworkSetupActivity.this, R.string.error_no_device, R.string.error_no_device);
                }
                else {
                    
                    // Set the "dockmateName"
                    final DockmateInfo dockmateConfigInfo = new DockmateInfo();
                    dockmateConfigInfo.dockMateName = daldatecName;
                    
                    // Adapt "wifiModel" 
                    final WifiConfigInfo wifiConfigInfo = currentEquipment.getWifiConfig();
                    // The device's Wi-Fi configuration fields are overwritten with client mode and
                    // the chosen network before sending.
                    wifiConfigInfo.mWifiModel = DevModel.CLIENT;
                    
                    wifiConfigInfo.mWifiName = networkItem.getSSID();
                    wifiConfigInfo.mWifiPassword = networkItem.getPassword();
                    // For scanned networks this is the scan's capabilities string; for manual ones
                    // it is the security label from the spinner.
                    wifiConfigInfo.Safety = networkItem.getCapabilities();

                    // request to store new configuration
                    
                     // Run the configuration update in a background task.  
                    AsyncTask<Void, Void, Boolean> configTask = new AsyncTask<Void, Void, Boolean>(){

                        @Override
                        protected Boolean doInBackground(Void... params)
                        {
                            // Runs off the main thread; the device call may block.
                            return ConfigureFunction.setConfigToDevice(currentEquipment.getDaldatecDevice(), dockmateConfigInfo, wifiConfigInfo);
                        }

                        @Override
                        protected void onPostExecute(Boolean result)
                        {
    						// On a false result nothing is shown and the page stays open; on
    						// success this activity is not finished.
    						if (result) {
    						    // Jump to main
    						    Intent intent = new Intent(NetworkSetupActivity.this, MainActivity.class);
    						    startActivity(intent);
    						}
                        }
                    };
                    configTask.execute();
                }
            }
        };
        // okListener runs only on OK; cancel leaves the selection and the device unchanged.
        DialogHelper.showButtonsAlertDialog(this, R.string.alert_title_network_change, R.string.alert_text_network_change
                , new DialogHelper.ButtonDefinition(android.R.string.ok, okListener)
                , DialogHelper.DEFAULT_CANCEL_DIALOG_LISTENER);
    }
    

    /** Jumps to the next activity to setup IP addresses. 
     * And adds the SSID of the selected network as information.
     * @param view the event source, due to onClick handler from the resources. Maybe any other view ... not used here.
     */
    public void onClickSelectedNetwork(View view)
    {
        Intent intent = new Intent(getBaseContext(), IPSetupActivity.class);
        // Name of WIFI as parameter.
        intent.putExtra("NETWORK_NAME", currentNetworkItem.getSSID());
        startActivity(intent);
    }
    
    /** Jumps to the next activity to input a WLAN SSID and security mode. 
     * @param view the event source that was clicked.
     * The value of the clicked view is not used by this control.
     * That activity will return an intent with the two parameter values SSID as 'NAME' and security mode as 'SECURITY'.
     */
    public void onClickOther(View view)
    {
        Intent intent = new Intent(getBaseContext(), NetworkNameSetupActivity.class);
        startActivityForResult(intent, ACTION_IDENTIFIER_SECURITY);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data)
    {
        // Other request codes go to the base class.
        if (request==ACTION_IDENTIFIER_SECURITY) {
            // Called by 'other' activity to input network SSID and security mode.
            if (result == RESULT_OK) {
                // Take result data for ssid and security mode. 
                String ssid = data.getStringExtra(NetworkNameSetupActivity.RESULT_NAME);
                String security = data.getStringExtra(NetworkNameSetupActivity.RESULT_SECURITY);
                
                // A manual entry has no signal level.
                NetworkSetupInfo newItem = new NetworkSetupInfo(ssid, security);
                askForNetworkPassword(newItem);
            }
        }
        else {
            super.onActivityResult(request, result, data);
        }
    }


    private void askForNetworkPassword(final NetworkSetupInfo item)
    {
        // Protected means the capabilities contain "WPA" or "WEP"; null capabilities count as
        // unprotected.
        if (item.isProtected()) {
            // If network requires a password or other security, ask for it
            final DialogHelper.OnTextInputListener askForPasswordListener = new DialogHelper.OnTextInputListener()
            {
                public void onTextInput(String password)
                {
                    // An empty password keeps the previous selection unchanged.
                    if (!Strings.isEmpty(password)) {
                        item.setPassword(password);
                        setCurrentNetworkItem(item);
                    }
                }
            };
            // Open the ask network password dialog.
            DialogHelper.showEditTextLineAlert(this, R.string.alert_title_password, R.string.alert_text_password, null, true, askForPasswordListener);
        }
        else { // unprotected
            setCurrentNetworkItem(item);
        }
    }
   
    /** Updates the view for the current network setup information.
     * @param item the NetworkSetupInfo to take for the current network selection view; use null to clear the item information.
     */
    private void setCurrentNetworkItem(NetworkSetupInfo item)
    {
        // Set the current temporary network.
        currentNetworkItem = item;
        
        // Fill item subtitle.
        int newItemVisibility = item == null ? View.GONE : View.VISIBLE;
        findViewById(R.id.selected_network_container).setVisibility(newItemVisibility);

        findViewById(R.id.label_selected_network).setVisibility(newItemVisibility);

        // Selected network info.
        if (item != null) {
            // Name of selected network.
            TextView selectedNetworkNameView = (TextView) findViewById(R.id.selected_network_name);
            TextView selectedNetworkPasswordView = (TextView) findViewById(R.id.selected_network_password);
            selectedNetworkNameView.setText(item.getSSID());
            String password = item.getPassword();
            // The password is shown in plain text after the label and ": ". Without a password the
            // view shows the raw value, which may be null or empty.
            if (!Strings.isEmpty(password)) {
                final ApplicationImpl application = ApplicationImpl.getInstance();
                String frontText = application.getString(R.string.label_password); 
                password = frontText + ": " + password;
            }
            selectedNetworkPasswordView.setText(password);
            
            // Data transmission security.
            final ImageView protectedImageView = (ImageView) findViewById(R.id.selected_network_protected);
            final boolean selectedNetworkProtected = item.isProtected();
            protectedImageView.setVisibility(selectedNetworkProtected ? View.VISIBLE : View.INVISIBLE);
            
            // WLAN intensity.
            final ImageView signalLevelImageView = (ImageView) findViewById(R.id.selected_network_signal_level);
            int levelImageResource = item.getLevelImageResource(); 
            signalLevelImageView.setImageResource(levelImageResource);
        }
    }



    // *** Used constants:
    
    /** Request code for the manual network input. */
    private static final int ACTION_IDENTIFIER_SECURITY = 1;
    
    /** Intent data: Selected or entered name for Daldatec device (equipment). */
    public static final String DATA_NAME = "DALDATEC_NAME";
    
    
    // *** Used fields:

    /** Temporary network selection, can differ from the stored data until confirmed. */
    private NetworkSetupInfo currentNetworkItem;

    /** The name of the chosen Daldatec device (selected or entered previous). */
    private String daldatecName;
    
    
    // *** Used objects:

    /** The adapter for the WLAN search list. */
    private NetworkInfoAdapter networkInfoAdapter;
    
    /** Handler for wlan state changes; closes the activity when wlan is switched off. */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Respond to switching of wifi
            if (!wifiManager.isWifiEnabled()) {
                Toast.makeText(getApplicationContext(), R.string.no_wifi, Toast.LENGTH_SHORT).show();
                finish(); // exit this Activity, nothing reasonable to be done if there is no wlan.
            }
        }
    };
}
