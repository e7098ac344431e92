/*
 * Stand-in for com.esri.core.geometry.MapGeometry of the ArcGIS Runtime for Android 10.2 SDK:
 * what GeometryEngine.jsonToGeometry reads.
 */
package com.esri.core.geometry;

public class MapGeometry {
	private final Geometry geometry;

	MapGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	public Geometry getGeometry() {
		return geometry;
	}
}
