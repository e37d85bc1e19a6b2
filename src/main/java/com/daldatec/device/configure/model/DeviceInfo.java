/*
 * Holds what a dock reports. The four nested parts are created up front, so they can be filled
 * without null checks, while mDeviceInfo starts null and mIsConfiged starts false.
 */
package com.daldatec.device.configure.model;

/**
 * The configuration a dock reports on query.
 */
public class DeviceInfo {

	public boolean mIsConfiged;
	public WifiConfigInfo mWifiInfo = new WifiConfigInfo();
	public DockmateInfo mDockmateInfo = new DockmateInfo();
	public VersionInfo mVsersionInfo = new VersionInfo();
	public AirPlayInfo mAirPlayInfo = new AirPlayInfo();
	public DaldatecDevice mDeviceInfo;

	public static class AirPlayInfo {
		public String airplayPassword;
	}
}
