/*
 * Stand-in for com.esri.android.map.MapOnTouchListener of the ArcGIS Runtime for Android 10.2
 * SDK: turns a MapView's touch events into gestures. A press held for the long-press timeout
 * without moving past the touch slop calls the map's OnLongPressListener with its x and y; a
 * move past the slop is a drag (onDragPointerMove for each move, onDragPointerUp at the end, both
 * given the down event and the current one), whose default pans the map; a release that was
 * neither is onSingleTap.
 */
package com.esri.android.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.esri.core.geometry.Point;

public class MapOnTouchListener implements View.OnTouchListener {
	private final MapView map;
	private final int touchSlop;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MotionEvent down;
	private boolean dragging;
	private boolean longPressed;
	/** the map's centre when the drag began */
	private Point dragCenter;
	private final Runnable longPress = this::pressedLong;

	public MapOnTouchListener(Context context, MapView view) {
		map = view;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			down = MotionEvent.obtain(event);
			dragging = false;
			longPressed = false;
			handler.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.hypot(event.getX() - down.getX(), event.getY() - down.getY()) > touchSlop) {
				handler.removeCallbacks(longPress);
				dragging = true;
				dragCenter = map.getCenter();
			}
			if (dragging)
				onDragPointerMove(down, event);
			break;
		case MotionEvent.ACTION_UP:
			handler.removeCallbacks(longPress);
			if (dragging)
				onDragPointerUp(down, event);
			else if (!longPressed)
				onSingleTap(event);
			break;
		case MotionEvent.ACTION_CANCEL:
			handler.removeCallbacks(longPress);
			break;
		}
		return true;
	}

	private void pressedLong() {
		longPressed = true;
		if (map.longPressListener != null)
			map.longPressListener.onLongPress(down.getX(), down.getY());
	}

	public boolean onSingleTap(MotionEvent point) {
		return false;
	}

	public boolean onDragPointerMove(MotionEvent from, MotionEvent to) {
		pan(from, to);
		return true;
	}

	public boolean onDragPointerUp(MotionEvent from, MotionEvent to) {
		pan(from, to);
		return true;
	}

	/** Moves the map so that the map point that was under from is under to. */
	private void pan(MotionEvent from, MotionEvent to) {
		map.centerAt(new Point(dragCenter.getX() - (to.getX() - from.getX()) * map.resolution,
				dragCenter.getY() + (to.getY() - from.getY()) * map.resolution), false);
	}
}
