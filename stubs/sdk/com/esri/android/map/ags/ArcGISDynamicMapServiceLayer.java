/*
 * Stand-in for com.esri.android.map.ags.ArcGISDynamicMapServiceLayer of the ArcGIS Runtime for
 * Android 10.2 SDK. The stand-in map draws no map images, so the service is never contacted.
 */
package com.esri.android.map.ags;

import com.esri.android.map.Layer;

public class ArcGISDynamicMapServiceLayer extends Layer {

	public ArcGISDynamicMapServiceLayer(String url) {
	}
}
