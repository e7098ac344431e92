/*
 * Stand-in for com.esri.core.geometry.Geometry of the ArcGIS Runtime for Android 10.2 SDK:
 * the common type of points, envelopes, polylines and polygons.
 */
package com.esri.core.geometry;

public abstract class Geometry {
}
