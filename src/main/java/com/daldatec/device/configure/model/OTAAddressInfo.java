package com.daldatec.device.configure.model;

/**
 * The update server's answer. OTAFlag is "true" (an update exists), "false" (none) or "fail".
 */
public class OTAAddressInfo {

	public String OTAFlag;
	public String retcode;
	public String destversion;
	public String hwversion;
	public String downloadurl;
	public String filesize;
	public String releasenotes;
}
