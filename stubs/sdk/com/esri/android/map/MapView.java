/*
 * Stand-in for com.esri.android.map.MapView of the ArcGIS Runtime for Android 10.2 SDK.
 * A view (made from the layout) that holds the layers and the map's view: its centre in map
 * units and its resolution (map units per screen pixel). It draws no map tiles and no graphics;
 * the callout's content is its only child view. Touch goes to a MapOnTouchListener (pan on drag,
 * long press) unless the app sets another listener.
 */
package com.esri.android.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	/** Web Mercator (wkid 102100), the base maps' coordinate system */
	private static final int WEB_MERCATOR = 102100;
	/** the scale of a resolution is resolution * 96 dpi / 0.0254 m per inch */
	private static final double DPI = 96;

	private final List<Layer> layers = new ArrayList<Layer>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Callout callout;
	private SpatialReference spatialReference;
	private Point center = new Point(0, 0);
	/** map units per pixel; at first the whole Web Mercator world (2 × 20037508.34 m) in 256 pixels */
	double resolution = 156543.03392804097;
	OnLongPressListener longPressListener;
	private OnStatusChangedListener statusListener;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		callout = new Callout(this);
		setOnTouchListener(new MapOnTouchListener(context, this));
	}

	/** The first layer gives the map its spatial reference. LAYER_LOADED follows on the main thread. */
	public void addLayer(final Layer layer) {
		layers.add(layer);
		layer.map = this;
		if (spatialReference == null)
			spatialReference = SpatialReference.create(WEB_MERCATOR);
		mainHandler.post(() -> {
			if (statusListener != null)
				statusListener.onStatusChanged(layer, OnStatusChangedListener.STATUS.LAYER_LOADED);
		});
	}

	public void removeLayer(Layer layer) {
		layers.remove(layer);
		layer.map = null;
	}

	public Layer getLayerByID(long id) {
		for (Layer layer : layers)
			if (layer.getID() == id)
				return layer;
		return null;
	}

	public Callout getCallout() {
		return callout;
	}

	public void setOnLongPressListener(OnLongPressListener listener) {
		longPressListener = listener;
	}

	public void setOnStatusChangedListener(OnStatusChangedListener listener) {
		statusListener = listener;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	public Point getCenter() {
		return center;
	}

	public void centerAt(Point point, boolean animated) {
		center = point;
		callout.place();
	}

	public double getScale() {
		return resolution * DPI / 0.0254;
	}

	public void setScale(double scale) {
		resolution = scale * 0.0254 / DPI;
		callout.place();
	}

	/** Centres the map on point and divides the resolution by factor (factor > 1 zooms in). */
	public void zoomTo(Point point, float factor) {
		resolution /= factor;
		centerAt(point, false);
	}

	/** Shows the whole envelope in the view. */
	public void setExtent(Geometry geometry) {
		Envelope envelope = (Envelope) geometry;
		double res = Math.max((envelope.getXMax() - envelope.getXMin()) / getWidth(),
				(envelope.getYMax() - envelope.getYMin()) / getHeight());
		if (res > 0)
			resolution = res;
		centerAt(new Point((envelope.getXMin() + envelope.getXMax()) / 2,
				(envelope.getYMin() + envelope.getYMax()) / 2), false);
	}

	/** Screen pixels in this view to map units; null while the map has no layer. */
	public Point toMapPoint(float x, float y) {
		if (spatialReference == null)
			return null;
		return new Point(center.getX() + (x - getWidth() / 2f) * resolution,
				center.getY() - (y - getHeight() / 2f) * resolution);
	}

	/** Map units to screen pixels {x, y} in this view. */
	float[] toScreen(Point point) {
		return new float[] { (float) ((point.getX() - center.getX()) / resolution + getWidth() / 2f),
				(float) ((center.getY() - point.getY()) / resolution + getHeight() / 2f) };
	}
}
