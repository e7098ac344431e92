/*
 * Stand-in for com.esri.android.map.GraphicsLayer of the ArcGIS Runtime for Android 10.2 SDK:
 * graphics kept by id, in the order they were added, with a hit test in screen pixels.
 */
package com.esri.android.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GraphicsLayer extends Layer {
	private final Map<Integer, Graphic> graphics = new LinkedHashMap<Integer, Graphic>();
	private int nextID = 1;

	public int addGraphic(Graphic graphic) {
		graphics.put(nextID, graphic);
		return nextID++;
	}

	public void removeAll() {
		graphics.clear();
	}

	public Graphic getGraphic(int id) {
		return graphics.get(id);
	}

	public void updateGraphic(int id, Geometry geometry) {
		Graphic old = graphics.get(id);
		graphics.put(id, new Graphic(geometry, old.getSymbol(), old.getAttributes()));
	}

	/**
	 * Ids, in the order added, of the graphics that have a vertex (a point's own position) within
	 * tolerance screen pixels of x, y on the layer's map.
	 */
	public int[] getGraphicIDs(float x, float y, int tolerance) {
		List<Integer> hits = new ArrayList<Integer>();
		for (Map.Entry<Integer, Graphic> entry : graphics.entrySet()) {
			Geometry geometry = entry.getValue().getGeometry();
			List<Point> vertices = new ArrayList<Point>();
			if (geometry instanceof Point)
				vertices.add((Point) geometry);
			else if (geometry instanceof MultiPath)
				for (int i = 0; i < ((MultiPath) geometry).getPointCount(); i++)
					vertices.add(((MultiPath) geometry).getPoint(i));
			for (Point vertex : vertices) {
				float[] screen = map.toScreen(vertex);
				if (Math.hypot(screen[0] - x, screen[1] - y) <= tolerance) {
					hits.add(entry.getKey());
					break;
				}
			}
		}
		int[] ids = new int[hits.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = hits.get(i);
		return ids;
	}
}
