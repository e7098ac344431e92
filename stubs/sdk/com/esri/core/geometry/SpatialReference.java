/*
 * Stand-in for com.esri.core.geometry.SpatialReference of the ArcGIS Runtime for Android 10.2
 * SDK: a coordinate system named by its well-known id (wkid).
 */
package com.esri.core.geometry;

public class SpatialReference {
	private final int wkid;

	private SpatialReference(int wkid) {
		this.wkid = wkid;
	}

	public static SpatialReference create(int wkid) {
		return new SpatialReference(wkid);
	}

	public int getID() {
		return wkid;
	}
}
