/*
 * Stand-in for com.esri.android.map.event.OnStatusChangedListener of the ArcGIS Runtime for
 * Android 10.2 SDK: MapView reports each added layer's LAYER_LOADED with the layer as source.
 */
package com.esri.android.map.event;

public interface OnStatusChangedListener {
	enum STATUS {
		LAYER_LOADED
	}

	void onStatusChanged(Object source, STATUS status);
}
