/*
 * Holds one app's icon, display name, package name, version name and version code in public
 * fields; each setter assigns exactly one field, and fields never set stay null or zero.
 */
package com.obvilor.myfiles.common;

import android.graphics.drawable.Drawable;

public class AppInfoData {

	public Drawable Icon;
	public String Name;
	public String PkgName;
	public String VersionName;
	public int VersionCode;
	
	public AppInfoData() {
	}//AppInfoData
	
	public void setAppicon(Drawable draw) {
		Icon = draw;
	}//setAppicon.

	public void setAppname(String nm) {
		Name = nm;
	}//setAppname.
	
	public void setApppackage(String nm) {
		PkgName = nm;
	}//setApppackage.
	
	public void setAppversion(String nm) {
		VersionName = nm;
	}//setAppversion.

	public void setAppversionCode(int nm) {
		VersionCode = nm;
	}//setAppversionCode.

}//class AppInfoData
