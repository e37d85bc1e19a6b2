/*
 * Plain holder of two text values, rssi and rate, both null until set.
 */
package com.daldatec.device.configure.model;

public class CurrentWifiRate {

	public String rssi;
	public String rate;
}
