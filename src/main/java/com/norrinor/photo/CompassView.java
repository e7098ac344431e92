/*
 * Rotates the drawn image about the view centre: onDraw turns the canvas by the last direction,
 * lets ImageView draw into it and then restores it, and updateDirection stores a new angle and
 * redraws.
 */
package com.norrinor.photo;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 指南针：把图片绕中心转到给定的方向(度)
 */
public class CompassView extends ImageView {
	private float mDirection = 0;

	public CompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.rotate(mDirection, getWidth() / 2f, getHeight() / 2f);
		super.onDraw(canvas);
		canvas.restore();
	}

	public void updateDirection(float direction) {
		mDirection = direction;
		invalidate();
	}
}
