/*
 * Stand-in for com.esri.core.geometry.Polyline of the ArcGIS Runtime for Android 10.2 SDK.
 */
package com.esri.core.geometry;

public class Polyline extends MultiPath {
}
