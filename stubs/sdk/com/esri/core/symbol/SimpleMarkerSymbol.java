/*
 * Stand-in for com.esri.core.symbol.SimpleMarkerSymbol of the ArcGIS Runtime for Android 10.2 SDK.
 */
package com.esri.core.symbol;

public class SimpleMarkerSymbol extends Symbol {
	public enum STYLE {
		CIRCLE
	}

	private final int color;
	private final int size;
	private final STYLE style;

	public SimpleMarkerSymbol(int color, int size, STYLE style) {
		this.color = color;
		this.size = size;
		this.style = style;
	}
}
