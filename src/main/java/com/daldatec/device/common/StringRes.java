/*
 * Holds the key text of the dock's JSON messages as string constants, so building and reading
 * those messages shares one spelling of each key. These are compile-time constants that Java
 * copies into the classes using them, so after a value changes, those classes must be recompiled
 * too. JSON keys are matched exactly, case included.
 */
package com.daldatec.device.common;

/**
 * The JSON keys of the dock's configure and update protocol.
 */
public class StringRes {

	/**
	 * The Java names often differ from their values in case or spelling, so when tracing a key on
	 * the wire, search for the value.
	 */
	public static final String JSON_ACTION = "action";

	/**
	 * Keys whose values name the dock's identity (MAC, hardware and software version, serial
	 * number) and the names and passwords set on it.
	 */
	public static final String JSON_DeviceInfo = "deviceinfo";
	public static final String JSON_configured = "configured";
	public static final String JSON_Macaddress = "macaddress";
	public static final String JSON_Hardwarever = "hardwarever";
	public static final String JSON_Sofewarever = "softwarever";
	public static final String JSON_Serialnumber = "serialnumber";
	public static final String JSON_DockMateName = "dockmatename";
	public static final String JSON_DockMatePassword = "dockmatepassword";
	public static final String JSON_Airplaypassword = "airplaypassword";

	/**
	 * Keys whose values name the network settings: Wi-Fi mode, SSID, password and encryption, and
	 * the address block with DNS servers, gateway, subnet mask and IP address.
	 */
	public static final String JSON_NetwordInfo = "networkinfo";
	public static final String JSON_Ipaddressinfo = "ipaddressinfo";
	public static final String JSON_Apinfo = "apinfo";
	public static final String JSON_Clientinfo = "clientinfo";
	public static final String JSON_Wifimode = "wifimode";
	public static final String JSON_Wifissid = "wifissid";
	public static final String JSON_Wifipwd = "wifipwd";
	public static final String JSON_Encrypt_type = "encrypttype";
	public static final String JSON_Type = "type";
	public static final String JSON_Primarydns = "primarydns";
	public static final String JSON_Seconddns = "seconddns";
	public static final String JSON_Gateway = "gateway";
	public static final String JSON_Subnetmask = "subnetmask";
	public static final String JSON_Ipaddress = "ipaddress";

	/**
	 * Key values of one network in a scan answer, its SSID and signal level.
	 */
	public static final String JSON_SSID = "ssid";
	public static final String JSON_Singal_Level = "level";

	public static final String JSON_Retruncode = "returncode";

	/**
	 * Key values of an update's status, its download file name and progress, and its error text.
	 */
	public static final String JSON_Status = "status";
	public static final String JSON_DownFilename = "downfilename";
	public static final String JSON_DownProgress = "downprogress";
	public static final String JSON_ErrInfo = "errinfo";

	/**
	 * Key values of the update server's answer; the Java names share one prefix, but the values do
	 * not.
	 */
	public static final String JSON_OTAADDRESSCONFIG_RetCode = "retcode";
	public static final String JSON_OTAADDRESSCONFIG_DestVersion = "destversion";
	public static final String JSON_OTAADDRESSCONFIG_HwVersion = "hwversion";
	public static final String JSON_OTAADDRESSCONFIG_DownLoadUrl = "downloadurl";
	public static final String JSON_OTAADDRESSCONFIG_FileSize = "filesize";
	public static final String JSON_OTAADDRESSCONFIG_ReleaseNotes = "releasenotes";
	public static final String JSON_OtaAddress = "otaaddress";

	public static final String JSON_CURRENT_WIFI_WIFIINFO = "wifiinfo";
	public static final String JSON_CURRENT_WIFI_RSSI = "rssi";
	public static final String JSON_CURRENT_WIFI_RATE = "rate";
}
