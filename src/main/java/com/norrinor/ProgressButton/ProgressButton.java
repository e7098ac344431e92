/*
 * Paints a clickable progress bar in onDraw: a grey rounded rectangle across the whole view, then
 * a green rounded rectangle from the left edge whose width is the stored share of the width, then
 * the centred percentage; setProgress stores the value and requests that redraw.
 */
package com.norrinor.ProgressButton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 列表行右侧的进度按钮：灰色圆角底上按进度(0-100)从左填充绿色，中间显示百分比。
 */
public class ProgressButton extends View {

	private Paint mPaint;
	private Paint mTextPaint;
	private RectF mRect = new RectF();
	private int mProgress = 0;

	public ProgressButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(Color.rgb(0x21, 0x21, 0x21));
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float radius = getHeight() / 4f;
		// The shared rectangle's right edge was shrunk by the fill step of the previous draw, so
		// it is reset to the full size first.
		mRect.set(0, 0, getWidth(), getHeight());
		mPaint.setColor(Color.rgb(0xDD, 0xDD, 0xDD));
		canvas.drawRoundRect(mRect, radius, radius, mPaint);
		if (mProgress > 0) {
			// Example: width 200 and progress 30 give a fill 60 px wide.
			mRect.right = getWidth() * mProgress / 100f;
			mPaint.setColor(Color.rgb(0x66, 0xBB, 0x6A));
			canvas.drawRoundRect(mRect, radius, radius, mPaint);
		}
		mTextPaint.setTextSize(getHeight() / 2.5f);
		float textY = getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
		canvas.drawText(mProgress + "%", getWidth() / 2f, textY, mTextPaint);
	}

	/**
	 * 设置进度(0-100)并重绘
	 */
	public void setProgress(int progress) {
		mProgress = progress;
		invalidate();
	}
}
