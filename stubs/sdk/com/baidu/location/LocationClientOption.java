/*
 * Stand-in for com.baidu.location.LocationClientOption of the Baidu location SDK: the settings
 * LocationClient.start uses.
 */
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode {
		Hight_Accuracy
	}

	String coorType = "gcj02";
	boolean openGps;
	int scanSpan;

	/** The stand-in picks its provider by setOpenGps alone, so the mode changes nothing. */
	public void setLocationMode(LocationMode mode) {
	}

	/** "gcj02" (the default) or "wgs84" */
	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	/** milliseconds between fixes */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	/** The stand-in collects no crash information, so this changes nothing. */
	public void SetIgnoreCacheException(boolean ignore) {
	}
}
