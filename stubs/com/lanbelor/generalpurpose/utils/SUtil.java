/*
 * Stand-in for the maker's general-purpose utility library (class SUtil), which cannot be had.
 * Holds only the members this project calls.
 */
package com.lanbelor.generalpurpose.utils;

import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.codesystem.model.COB;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

public class SUtil {

	/**
	 * This machine's address; falls back to the loopback address when the host name cannot be
	 * resolved.
	 */
	public static InetAddress localHost() {
		try {
			return InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress();
		}
	}

	public static String processID() {
		return String.valueOf(ProcessHandle.current().pid());
	}

	/**
	 * The name of the running JVM, e.g. "12345@myhost".
	 */
	public static String processName() {
		return ManagementFactory.getRuntimeMXBean().getName();
	}

	/**
	 * Joins the elements with "," and no spaces; a null list gives "".
	 */
	public static String list2Str(List<?> list) {
		return COBClassModel.list2Str(list, ",");
	}

	public static String array2Str(Object[] array) {
		return COB.array2Str(array, ",");
	}
}
