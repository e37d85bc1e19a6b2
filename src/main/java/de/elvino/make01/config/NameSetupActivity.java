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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.obvetec.util.Strings;
import de.obvetec.util.UniqueArrayList;
import de.elvino.make01.R;
import de.elvino.make01.android.util.DialogHelper;

import java.util.Arrays;
import java.util.List;

/**
 * Activity for the name setup page.
 * Handles renaming or setting of a name.
 */
public class NameSetupActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    
    /**
     * Builds the page only while Wi-Fi is on. Otherwise it shows a toast and finishes, and
     * nameView, namesList and namesAdapter stay null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, R.layout.name_setup);
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) 
        {
            // Add activity as receiver to handle wifi on/off.
            registerReceiver(broadcastReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        
            // Force portrait orientation on small screens (diagonal up to 6.5 inches)
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Pixels divided by dots per inch give inches. For example, 1920 px at 480 dpi is 4.0
            // in and 1080 px at 480 dpi is 2.25 in, so the diagonal is sqrt(16 + 5.06), about 4.6
            // in, and portrait is forced.
            double y = dm.heightPixels / dm.ydpi;
            double x = dm.widthPixels / dm.xdpi;
            double screenInches = Math.sqrt(x*x+y*y);    
            if (screenInches <= 6.5)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            
            LintechDeviceInfo currentEquipment =  ApplicationImpl.getInstance().getCurrentDevice();
            
            // Load the names list.
            String[] names = getResources().getStringArray(R.array.names);
            namesList = new UniqueArrayList();
            namesList.addAll(Arrays.asList(names));
    
            // Show current name.
            nameView = (TextView)findViewById(R.id.device_name);
            nameView.setText(currentEquipment.getName());
            
            // The name selection list.
            ListView namesListView = (ListView) findViewById(R.id.deviceNameList);
            // The adapter shows namesList itself, so every change to namesList must be followed by
            // notifyDataSetChanged, as setNewName does.
            namesAdapter = new ArrayAdapter(this, R.layout.simple_text_item, namesList);
            namesListView.setAdapter(namesAdapter);
            // Handle the click or selection to set a proposed name.
            namesListView.setOnItemClickListener(this);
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
            // The receiver is registered only when Wi-Fi was on in onCreate. After the finish()
            // branch, unregisterReceiver throws IllegalArgumentException, which is caught here.
            unregisterReceiver(broadcastReceiver);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.name_setup_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }    
 
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (item.getItemId() == R.id.action_next) {
            // Next button to continue.
            Intent intent = new Intent(getBaseContext(),  NetworkSetupActivity.class);
            // Name of Daldatec device as parameter:
            CharSequence selectedName = nameView.getText();
            // Passes whatever name is shown, which is still the device's current name if nothing
            // was chosen.
            intent.putExtra(NetworkSetupActivity.DATA_NAME, selectedName);
            startActivity(intent);
            result = true;
        }
        
        return result;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        String item = (String) namesAdapter.getItem(position);
        // The clicked entry becomes the shown name, and the previously shown name takes a place in
        // the list.
        setNewName(item);
    }
        
    public void onClickNext(View view)
    {
        // Ask for new name.
        DialogHelper.showEditTextLineAlert(this, R.string.table_placeholder_name, R.string.title_name_other, null, true, new DialogHelper.OnTextInputListener()
        {
            public void onTextInput(String value)
            {
                // Only input for which Strings.isWhite is false replaces the name; otherwise the
                // dialog changes nothing.
                if (!Strings.isWhite(value)) 
                    setNewName(value);
            }
        });
    }

    /**
     * Swaps the shown name with the given one. For example, with "A" shown and list [B, C],
     * choosing B shows B and leaves the list as [C, A].
     */
    private void setNewName(String value)
    {
        // Remember the current name.
        CharSequence oldName = nameView.getText();
                    
        // Take the new name from selected item
        nameView.setText(value);
        // and remember old name by adding it in the list
        namesList.remove(value); // But remove it first, if existing in list (or else it may be added twice or never)
        // The old name is appended at the end of the list, not put back at the position of the
        // chosen name.
        namesList.add(oldName);
        namesAdapter.notifyDataSetChanged();
    }
    
    /** The TextView where the name is shown. */
    private TextView nameView;
    /** The list for all names. */
    private List<CharSequence> namesList;
    /** The adapter for display (and selection) in a list. */
    private ArrayAdapter namesAdapter;
    
    /** Handler for wlan state changes; closes the activity when wlan is switched off. */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() 
    {
        // WIFI_STATE_CHANGED_ACTION is sticky, so this also runs right after registration. Wi-Fi
        // is on at that point, so that first call does not finish.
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
