package com.daldatec.device.configure.model;

/**
 * The dock's update status. OTAStatus 1 downloading, 2 downloaded, 3 updating, 4 checking, 5 error.
 */
public class UpdateInfo {

	public int OTAStatus;
	public int OTAErrorCode;
	public String OTADownloadProgress;
	public String OTADownloadFileName;
	public boolean timeOutFlag;
}
