/*
 * Stand-in for com.esri.android.map.event.OnLongPressListener of the ArcGIS Runtime for Android
 * 10.2 SDK: told the screen x and y (pixels in the MapView) of a long press.
 */
package com.esri.android.map.event;

public interface OnLongPressListener {
	boolean onLongPress(float x, float y);
}
