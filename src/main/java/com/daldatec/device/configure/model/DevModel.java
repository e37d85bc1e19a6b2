package com.daldatec.device.configure.model;

/**
 * The dock's Wi-Fi mode: own access point or client of a network.
 */
public enum DevModel {
	AP, CLIENT
}
