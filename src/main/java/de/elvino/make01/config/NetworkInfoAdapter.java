/*
 * Fills a list with the Wi-Fi access points that the current device reports, one row per distinct
 * SSID. getNewItems asks the device for its access point list, drops duplicate SSIDs while keeping
 * the entry with the higher level, and wraps each remaining entry in a NetworkSetupInfo.
 * triggerRefresh shows the progress bar and setItems hides it again, so the bar stays visible
 * while a search is running. Each row view gets one view holder that caches its child views, and
 * setViewContent fills those views from the item.
 */
package de.elvino.make01.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daldatec.device.configure.ConfigureFunction;
import com.daldatec.device.configure.model.ApInfp;

import de.elvino.make01.R;
import de.elvino.make01.util.ViewHolderArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class NetworkInfoAdapter extends ViewHolderArrayAdapter<NetworkSetupInfo, NetworkInfoAdapter.NetworkInfoViewHolder> implements AdapterView.OnItemClickListener
{
    /**
     * Created in the constructor, so it posts to the thread that built the adapter;
     * setProgressVisibility relies on this to change the progress bar no matter which thread calls
     * it.
     */
    private Handler handler;
    private final ProgressBar searchProgressIndicator;
    
    public NetworkInfoAdapter(Context context, ProgressBar searchProgressIndicator)
    {
        super(context, R.layout.network_info_item);
        handler = new Handler();
        this.searchProgressIndicator = searchProgressIndicator;
    }

    
    @Override
    protected List<NetworkSetupInfo> getNewItems()
    {
        // Get list of networks.
        List<NetworkSetupInfo> networkList = new ArrayList<NetworkSetupInfo>();
        LintechDeviceInfo equipment = ApplicationImpl.getInstance().getCurrentDevice();
        
        
        // With no current device the method returns an empty list, and setItems then shows an
        // empty result.
        if(equipment!=null) {
        	List<ApInfp> listInfo = ConfigureFunction.getApListFromDevice(equipment.getDaldatecDevice());
        	
        	    	
        	if(listInfo != null)
        	{
	        	//entferne doppelt vorkommende SSIDs        	
	        	for (int i=0; i<listInfo.size(); i++)
	        	{
	        		String tmpString = listInfo.get(i).SSID;
	        		
	        		// Pairwise pass that keeps, for each SSID, the entry with the higher level; on
	        		// equal levels the later entry survives. Example: A(-70), A(-60): at i=0, z=1
	        		// the test -70 > -60 fails, index 0 is removed, i drops to -1 and the outer
	        		// loop restarts at 0 with A(-60) alone.
	        		for (int z=i+1; z<listInfo.size(); z++)
	        		{
	        			String tmp = listInfo.get(z).SSID;
	        			
	        			if (tmpString.equals(tmp))
	        			{
	        				// Levels are compared as integers parsed from the string field, so -60
	        				// wins over -70.
	        				int tmpLevel = Integer.valueOf(listInfo.get(i).level);
	        				int vergleich = Integer.valueOf(listInfo.get(z).level);
	        				
	        				if(tmpLevel>vergleich) {
	        					listInfo.remove(z);
	        					z--; // check the element moved to this index, too
	        				}
	        				else {
	        					listInfo.remove(i);
	        					i--; // restart the comparison with the element moved to index i
	        					break;
	        				}
	        			}
	        		}
	        	}
	        	
	        	// listInfo has been changed in place above, so only its surviving entries reach
	        	// networkList.
	        	for(ApInfp apInfp : listInfo) { 	        		
    	        	NetworkSetupInfo netInfo = new NetworkSetupInfo(apInfp);
    	            networkList.add(netInfo);
    	        }
        	}
        }
                
        return networkList;
    }
    

    @Override
    public void triggerRefresh()
    {
        // Make searching indicator visible.
        setProgressVisibility(View.VISIBLE);
        
        super.triggerRefresh();
    }
    
    @Override
    public void setItems(List<NetworkSetupInfo> items)
    {
        // Make searching indicator invisible.
        setProgressVisibility(View.INVISIBLE);
        
        super.setItems(items);
    }
    
    private void setProgressVisibility(final int visibility)
    {
        handler.post(new Runnable(){
            public void run()
            {
                searchProgressIndicator.setVisibility(visibility);
            }
        });
    }
    

    @Override
    protected void setViewContent(int position, NetworkInfoViewHolder viewHolder, NetworkSetupInfo itemData)
    {
        viewHolder.ssid.setText(itemData.getSSID());
        
        int levelImageResource = itemData.getLevelImageResource(); 
        viewHolder.levelImage.setImageResource(levelImageResource);
        
        // INVISIBLE rather than GONE keeps the space of the lock icon, so rows line up whether or
        // not the network is protected.
        viewHolder.protectedImage.setVisibility(itemData.isProtected() ? View.VISIBLE : View.INVISIBLE);
    }


    @Override
    protected NetworkInfoViewHolder createAndInitViewHolder(View view)
    {
        // Looks up the row's child views once, so setViewContent can fill them without searching
        // the view tree again.
        NetworkInfoViewHolder viewHolder = new NetworkInfoViewHolder();
        
        viewHolder.root = (ViewGroup) view;
        viewHolder.ssid = (TextView)view.findViewById(R.id.info_ssid);
        viewHolder.protectedImage = (ImageView)view.findViewById(R.id.network_item_protected);
        viewHolder.levelImage = (ImageView)view.findViewById(R.id.network_item_signal_level);
        
        return viewHolder;
    }
    
    class NetworkInfoViewHolder extends ViewHolderArrayAdapter.ViewHolder
    {
        ViewGroup root;
        TextView ssid;
        ImageView protectedImage;
        ImageView levelImage;
    }
    
    
    class WifiReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context wifiContext, Intent intent)
        {
            // Trigger refresh of ssid's list when wifi information is received.
            triggerRefresh();
        }
    }
}
