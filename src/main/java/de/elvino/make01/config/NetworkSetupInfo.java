/*
 * Holds one Wi-Fi network for the setup screens: its SSID, its capabilities string, its signal
 * level and a password entered later. The protection is worked out once in the constructor from
 * the capabilities text. The level string is mapped to one of three signal drawables.
 */
package de.elvino.make01.config;

import com.daldatec.device.configure.model.ApInfp;

import de.obvetec.util.Numbers;
import de.elvino.make01.R;

public class NetworkSetupInfo 
{
    private String ssid;
    private final String capabilities;
    private String level;
    private Protection protection;

    private String password;
    
    
    /**
     * Used for manually entered networks, so no signal level is set.
     */
    public NetworkSetupInfo(String newSsid, String capabilities)
    {
        ssid = newSsid;
        this.capabilities = capabilities;
        setProtection(capabilities);
    }
    
    public NetworkSetupInfo(ApInfp apInfp)
    {
        ssid = apInfp.SSID; 
        level = apInfp.level;
        capabilities = apInfp.capabilities;
        setProtection(apInfp.capabilities);
    }

    private void setProtection(String capabilities)
    {
        // A null capabilities string leaves protection null, which isProtected treats as
        // unprotected. WPA is tested first, so a string naming both WPA and WEP counts as WPA, and
        // upper-casing makes the match ignore case.
        if (capabilities != null) {
            String cap = capabilities.toUpperCase();
            if (cap.contains("WPA"))
                protection = Protection.WPA;
            else if (cap.contains("WEP")) 
                protection = Protection.WEP;
            else
                protection = Protection.NONE;
        }
    }

    enum Protection { NONE, WEP, WPA }

    public String getSSID(){ return ssid; }

    /** Sets the transmission password of this wlan. */
    public void setPassword(String password)
    {
        this.password = password;
    }

    /** Returns the transmisson password of this wlan network. */ 
    public String getPassword(){ return password; }
    
    public String getCapabilities() {return capabilities;}

	private Protection getProtection() { return protection; }
    
    /** Returns true if this WLAN is secured/protected for transmission, otherwise false. */ 
	public boolean isProtected(){ return getProtection()!=null && getProtection()!=Protection.NONE; }
    
    public String getLevel() {return level;}
    
    /** Returns the drawable for the signal level. */
    public int getLevelImageResource()
    {
        int ilevel = 0;
        try{
            ilevel = Numbers.parseInt(level, 0);
        } catch(NumberFormatException nfe){}
        
        // Example: -80 gives the low icon, -60 the mid icon, and -40 or anything above -50 gives
        // the full icon, including the fallback 0.
        return (ilevel<=(-75)) ? R.drawable.signal_low : (ilevel<=(-50)) ? R.drawable.signal_mid : R.drawable.signal_full;
    }
}
