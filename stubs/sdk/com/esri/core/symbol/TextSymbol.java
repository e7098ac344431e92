/*
 * Stand-in for com.esri.core.symbol.TextSymbol of the ArcGIS Runtime for Android 10.2 SDK:
 * a label drawn at a point, moved up by offsetY pixels.
 */
package com.esri.core.symbol;

public class TextSymbol extends Symbol {
	public enum HorizontalAlignment {
		CENTER
	}

	public enum VerticalAlignment {
		BOTTOM
	}

	private final int size;
	private final String text;
	private final int color;
	private final HorizontalAlignment horizontalAlignment;
	private final VerticalAlignment verticalAlignment;
	private String fontFamily;
	private float offsetY;

	public TextSymbol(int size, String text, int color, HorizontalAlignment horizontalAlignment,
			VerticalAlignment verticalAlignment) {
		this.size = size;
		this.text = text;
		this.color = color;
		this.horizontalAlignment = horizontalAlignment;
		this.verticalAlignment = verticalAlignment;
	}

	public void setFontFamily(String fontFamily) {
		this.fontFamily = fontFamily;
	}

	public void setOffsetY(float offsetY) {
		this.offsetY = offsetY;
	}
}
