/*
 * Draws a circular progress ring: onDraw fits a circle into the smaller side, paints a full grey
 * ring, then a blue arc for the stored progress starting at the top, then the centred percentage;
 * setProgress stores the value and redraws.
 */
package com.norrinor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度条：灰色底环上按进度(0-100)画蓝色圆弧，中间显示百分比。
 */
public class TasksCompletedView extends View {

	private Paint mRingPaint;
	private Paint mTextPaint;
	private RectF mOval = new RectF();
	private int mProgress = 0;

	public TasksCompletedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mRingPaint.setStyle(Paint.Style.STROKE);
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(Color.rgb(0x21, 0x21, 0x21));
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth(), getHeight());
		float stroke = size / 10;
		// The stroke is centred on the path, so the radius is inset by half the stroke: a 200 px
		// side gives stroke 20 and radius 90, which keeps the ring inside the view.
		float radius = (size - stroke) / 2;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		mRingPaint.setStrokeWidth(stroke);

		// 底环
		mRingPaint.setColor(Color.rgb(0xDD, 0xDD, 0xDD));
		canvas.drawArc(mOval, 0, 360, false, mRingPaint);
		// 进度弧，从正上方顺时针
		mRingPaint.setColor(Color.rgb(0x19, 0x76, 0xD2));
		// Progress 25 sweeps 90 degrees clockwise from -90.
		canvas.drawArc(mOval, -90, 360f * mProgress / 100, false, mRingPaint);

		mTextPaint.setTextSize(radius / 2);
		float textY = cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
		canvas.drawText(mProgress + "%", cx, textY, mTextPaint);
	}

	/**
	 * 设置进度(0-100)并重绘
	 */
	public void setProgress(int progress) {
		mProgress = progress;
		invalidate();
	}
}
