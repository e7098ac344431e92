/*
 * Stand-in for com.esri.core.geometry.Polygon of the ArcGIS Runtime for Android 10.2 SDK:
 * its paths are rings.
 */
package com.esri.core.geometry;

public class Polygon extends MultiPath {
}
