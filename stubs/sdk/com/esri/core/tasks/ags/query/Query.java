/*
 * Stand-in for com.esri.core.tasks.ags.query.Query of the ArcGIS Runtime for Android 10.2 SDK:
 * the parameters QueryTask sends to a layer's query endpoint.
 */
package com.esri.core.tasks.ags.query;

import com.esri.core.geometry.SpatialReference;

public class Query {
	boolean returnGeometry;
	SpatialReference outSpatialReference;
	String[] outFields;
	String where;

	public void setReturnGeometry(boolean returnGeometry) {
		this.returnGeometry = returnGeometry;
	}

	public void setOutSpatialReference(SpatialReference outSpatialReference) {
		this.outSpatialReference = outSpatialReference;
	}

	public void setOutFields(String[] outFields) {
		this.outFields = outFields;
	}

	public void setWhere(String where) {
		this.where = where;
	}
}
