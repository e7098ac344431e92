/*
 * Stand-in for com.esri.android.map.osm.OpenStreetMapLayer of the ArcGIS Runtime for Android
 * 10.2 SDK. The stand-in map draws no tiles, so no tile server is contacted.
 */
package com.esri.android.map.osm;

import com.esri.android.map.Layer;

public class OpenStreetMapLayer extends Layer {
}
