/*
 * Stand-in for com.esri.core.tasks.ags.query.QueryTask of the ArcGIS Runtime for Android 10.2
 * SDK: asks an ArcGIS REST map-service layer's "query" endpoint over HTTP (GET, f=json) and
 * turns the returned features into graphics with Point geometry and their attributes.
 */
package com.esri.core.tasks.ags.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.esri.core.geometry.Point;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class QueryTask {
	private final String url;

	public QueryTask(String url) {
		this.url = url;
	}

	public FeatureSet execute(Query query) throws IOException {
		String params = "where=" + URLEncoder.encode(query.where, "UTF-8")
				+ "&outFields=" + URLEncoder.encode(String.join(",", query.outFields), "UTF-8")
				+ "&returnGeometry=" + query.returnGeometry
				+ "&outSR=" + query.outSpatialReference.getID()
				+ "&f=json";
		HttpURLConnection connection = (HttpURLConnection) new URL(url + "/query?" + params)
				.openConnection();
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) != -1) {
			body.write(buf, 0, len);
		}
		in.close();
		connection.disconnect();

		JSONArray features = JSON.parseObject(body.toString("UTF-8")).getJSONArray("features");
		Graphic[] graphics = new Graphic[features.size()];
		for (int i = 0; i < graphics.length; i++) {
			JSONObject feature = features.getJSONObject(i);
			JSONObject geometry = feature.getJSONObject("geometry");
			// Every feature becomes a Point built from x and y, with a null symbol, whereas the
			// SDK also builds polylines and polygons, following the response's geometryType.
			graphics[i] = new Graphic(
					geometry == null ? null : new Point(geometry.getDoubleValue("x"), geometry.getDoubleValue("y")),
					null, feature.getJSONObject("attributes"));
		}
		return new FeatureSet(graphics);
	}
}
