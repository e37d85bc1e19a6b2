/*
 * Holds four text fields of version and identity values, all null until set.
 */
package com.daldatec.device.configure.model;

public class VersionInfo {

	public String softwareversion;
	public String serialnumber;
	public String hardwareversion;
	public String mac;
}
