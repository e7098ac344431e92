/*
 * Stand-in for com.esri.android.map.Layer of the ArcGIS Runtime for Android 10.2 SDK:
 * a layer of a MapView, with an id unique in the process.
 */
package com.esri.android.map;

public abstract class Layer {
	private static long nextID = 1;

	private final long id = nextID++;
	private boolean visible = true;
	/** the map the layer is on, null when on none */
	MapView map;

	public long getID() {
		return id;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}
}
