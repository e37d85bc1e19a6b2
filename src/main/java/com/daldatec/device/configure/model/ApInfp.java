package com.daldatec.device.configure.model;

/**
 * A Wi-Fi network the dock sees.
 */
public class ApInfp {

	public String SSID;
	public String capabilities;
	public String level;
}
