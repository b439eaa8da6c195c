/*
 * Supplies fixed build and vendor information as ReleaseInfo: each getter returns one private
 * static field that is set in its declaration and never changed in the shown code. main shows this
 * information through JReleaseInfoViewer, built with this class, as text or as the default view.
 */
package com.lanbelor.releaseinfo.scodesystem;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/**
 * ReleaseInfo showing generic application information,
 * e.g. version-number, build-time
 */
public class AppReleaseInfo extends ReleaseInfo {

	/**
	 * Built from a raw millisecond count.
	 */
	private static Date buildDate = new Date(1742212348675l);
	@Override
	public Date getBuildDate() {
		return buildDate;
	}	
	
	private static String project = "SCodeSystem";
	@Override
	public String getProject() {
		return project;
	}	
	
	private static String buildTimeStamp = "2025-03-17T11:51:09Z";
	@Override
	public String getBuildTimeStamp() {
		return buildTimeStamp;
	}	
	
	private static String copyright = "Sample Vendor Ltd.";
	@Override
	public String getCopyright() {
		return copyright;
	}	
	
	private static String mail = "office@vendor.example";
	@Override
	public String getMail() {
		return mail;
	}	
	
	private static String version = "TRUNK-SNAPSHOT";
	@Override
	public String getVersion() {
		return version;
	}	
	
	private static String company = "Sample Vendor Ltd.";
	@Override
	public String getCompany() {
		return company;
	}	
	
	private static String buildHost = "build-host.example 203.0.113.10";
	@Override
	public String getBuildHost() {
		return buildHost;
	}	
	
	private static String buildNumber = "3128";
	@Override
	public String getBuildNumber() {
		return buildNumber;
	}	
	
	private static String home = "http://www.vendor.example";
	@Override
	public String getHome() {
		return home;
	}	
	
//---------- Main

	/**
	 * main showing ReleaseInfo
	 */
	public static void main(String[] args) throws Exception {
		// The length check comes first, so running with no arguments does not index past the array
		// and falls to the default view.
		if (args.length!=0 && args[0].equals("-t")) {
			// The "-t" argument selects the text output.
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
			
		}else{
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			// Any other first argument, or none, uses showInfo.
			view.showInfo();
		}
		
		
	}
}
