package com.daldatec.device.configure.model;

/**
 * A dock as found by the service search: its address, HTTP port, name and model.
 */
public class DaldatecDevice {

	public String mIpAddress;
	public String mMacAddress;
	public String mName;
	public String mModel;
	public String mPort;

	public String getIpAddress() {
		return mIpAddress;
	}

	public String getPort() {
		return mPort;
	}
}
