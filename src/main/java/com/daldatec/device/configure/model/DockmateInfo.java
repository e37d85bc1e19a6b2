/*
 * Holds a dock's name and password as two text fields, both null until set.
 */
package com.daldatec.device.configure.model;

public class DockmateInfo {

	public String dockMateName;
	public String dockmatePassword;
}
