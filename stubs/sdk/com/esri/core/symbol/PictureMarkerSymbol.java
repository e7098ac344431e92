/*
 * Stand-in for com.esri.core.symbol.PictureMarkerSymbol of the ArcGIS Runtime for Android 10.2
 * SDK: a point drawn as a picture, moved up by offsetY pixels.
 */
package com.esri.core.symbol;

import android.graphics.drawable.Drawable;

public class PictureMarkerSymbol extends Symbol {
	private final Drawable drawable;
	private float offsetY;

	public PictureMarkerSymbol(Drawable drawable) {
		this.drawable = drawable;
	}

	public float getHeight() {
		return drawable.getIntrinsicHeight();
	}

	public void setOffsetY(float offsetY) {
		this.offsetY = offsetY;
	}
}
