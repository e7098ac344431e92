/*
 * Stand-in for com.esri.core.geometry.GeometryEngine of the ArcGIS Runtime for Android 10.2 SDK:
 * polylines and polygons to and from ArcGIS JSON,
 * {"paths":[[[x,y],...],...],"spatialReference":{"wkid":N}} ("rings" for a polygon).
 */
package com.esri.core.geometry;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.io.IOException;
import java.io.StringWriter;

public class GeometryEngine {

	public static String geometryToJson(SpatialReference spatialReference, Geometry geometry) {
		// A Point or Envelope fails this cast, whereas the SDK writes those geometry types too.
		MultiPath multiPath = (MultiPath) geometry;
		StringWriter out = new StringWriter();
		try {
			JsonGenerator json = new JsonFactory().createJsonGenerator(out);
			json.writeStartObject();
			json.writeArrayFieldStart(geometry instanceof Polygon ? "rings" : "paths");
			for (int p = 0; p < multiPath.pathStarts.size(); p++) {
				int end = p + 1 < multiPath.pathStarts.size() ? multiPath.pathStarts.get(p + 1)
						: multiPath.points.size();
				json.writeStartArray();
				for (int i = multiPath.pathStarts.get(p); i < end; i++) {
					json.writeStartArray();
					json.writeNumber(multiPath.points.get(i).getX());
					json.writeNumber(multiPath.points.get(i).getY());
					json.writeEndArray();
				}
				json.writeEndArray();
			}
			json.writeEndArray();
			if (spatialReference != null) {
				json.writeObjectFieldStart("spatialReference");
				json.writeNumberField("wkid", spatialReference.getID());
				json.writeEndObject();
			}
			json.writeEndObject();
			json.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return out.toString();
	}

	public static MapGeometry jsonToGeometry(JsonParser parser) {
		MultiPath geometry = null;
		try {
			parser.nextToken();// {
			while (parser.nextToken() == JsonToken.FIELD_NAME) {
				String name = parser.getCurrentName();
				parser.nextToken();
				if (name.equals("paths") || name.equals("rings")) {
					geometry = name.equals("paths") ? new Polyline() : new Polygon();
					while (parser.nextToken() == JsonToken.START_ARRAY) {// 一条路径
						boolean first = true;
						while (parser.nextToken() == JsonToken.START_ARRAY) {// 一个点 [x,y(,z,m)]
							parser.nextToken();
							double x = parser.getDoubleValue();
							parser.nextToken();
							double y = parser.getDoubleValue();
							while (parser.nextToken() != JsonToken.END_ARRAY) {
							}
							if (first)
								geometry.startPath(new Point(x, y));
							else
								geometry.lineTo(new Point(x, y));
							first = false;
						}
					}
				} else {
					// Spatial reference and point x/y members are skipped here, so the result may
					// hold a null geometry and never has a spatial reference, unlike the SDK.
					parser.skipChildren();
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return new MapGeometry(geometry);
	}
}
