package com.daldatec.device.configure.model;

/**
 * The dock's network settings: mode, Wi-Fi network and address block.
 */
public class WifiConfigInfo {

	public enum DHCPSwitch {
		DHCP, Static
	}

	public DHCPSwitch mDHCPSwitch;
	public DevModel mWifiModel;
	public String mIPAddress;
	public String mPort;
	public String mWifiName;
	public String mWifiPassword;
	public String Safety;
	public String mDNS1;
	public String mDNS2;
	public String mGateway;
	public String mNetMask;
	public boolean IsConfiged;
}
