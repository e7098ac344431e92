/*
 * Stand-in for com.esri.android.map.Callout of the ArcGIS Runtime for Android 10.2 SDK: shows a
 * content view in the MapView, its bottom centre at a map point moved by the offset (y up).
 * The style (frame colours) is not drawn by this stand-in.
 */
package com.esri.android.map;

import android.view.View;
import android.widget.FrameLayout;

import com.esri.core.geometry.Point;

public class Callout {
	private final MapView map;
	private View content;
	private Point point;
	private int offsetX;
	private int offsetY;

	Callout(MapView map) {
		this.map = map;
	}

	public void setStyle(int styleResId) {
	}

	public void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	public void show(Point point, View content) {
		hide();
		this.point = point;
		this.content = content;
		map.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		place();
	}

	public void hide() {
		if (content != null) {
			map.removeView(content);
			content = null;
		}
	}

	public boolean isShowing() {
		return content != null;
	}

	/** Puts the content over its map point again; the map calls it when its view changes. */
	void place() {
		if (content == null)
			return;
		content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		float[] screen = map.toScreen(point);
		content.setTranslationX(screen[0] - content.getMeasuredWidth() / 2f + offsetX);
		content.setTranslationY(screen[1] - content.getMeasuredHeight() - offsetY);
	}
}
