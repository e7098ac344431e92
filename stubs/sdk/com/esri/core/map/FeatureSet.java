/*
 * Stand-in for com.esri.core.map.FeatureSet of the ArcGIS Runtime for Android 10.2 SDK:
 * the graphics a query returned.
 */
package com.esri.core.map;

public class FeatureSet {
	private final Graphic[] graphics;

	public FeatureSet(Graphic[] graphics) {
		this.graphics = graphics;
	}

	public Graphic[] getGraphics() {
		return graphics;
	}
}
