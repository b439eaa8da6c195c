/*
 * Stand-in for the maker's release-info base class (class ReleaseInfo), which cannot be had. The
 * abstract getters that a product's release info overrides.
 */
package com.lanbelor.releaseinfo;

import java.util.Date;

public abstract class ReleaseInfo {

	public abstract String getProject();

	public abstract String getVersion();

	public abstract String getBuildNumber();

	public abstract Date getBuildDate();

	public abstract String getBuildTimeStamp();

	public abstract String getBuildHost();

	public abstract String getCompany();

	public abstract String getCopyright();

	public abstract String getMail();

	public abstract String getHome();
}
