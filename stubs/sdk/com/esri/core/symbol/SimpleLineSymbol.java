/*
 * Stand-in for com.esri.core.symbol.SimpleLineSymbol of the ArcGIS Runtime for Android 10.2 SDK.
 */
package com.esri.core.symbol;

public class SimpleLineSymbol extends Symbol {
	private final int color;
	private final float width;

	public SimpleLineSymbol(int color, float width) {
		this.color = color;
		this.width = width;
	}
}
