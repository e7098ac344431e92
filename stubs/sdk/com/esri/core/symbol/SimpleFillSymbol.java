/*
 * Stand-in for com.esri.core.symbol.SimpleFillSymbol of the ArcGIS Runtime for Android 10.2 SDK.
 */
package com.esri.core.symbol;

public class SimpleFillSymbol extends Symbol {
	private final int color;
	private int alpha = 255;

	public SimpleFillSymbol(int color) {
		this.color = color;
	}

	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}
}
