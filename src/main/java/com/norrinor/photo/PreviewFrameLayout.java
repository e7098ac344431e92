/*
 * Shrinks one side of the offered space so that width divided by height matches the set ratio,
 * then measures as a FrameLayout with both sides fixed. Until a positive ratio is set, measuring
 * is left unchanged.
 */
package com.norrinor.photo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 相机预览框：在可用空间内保持宽/高等于给定的比例
 */
public class PreviewFrameLayout extends FrameLayout {
	/** 宽/高；0表示还没有设置，按普通FrameLayout测量 */
	private double mAspectRatio = 0;

	public PreviewFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAspectRatio(double ratio) {
		// Relayout is requested only when the ratio actually changes.
		if (mAspectRatio != ratio) {
			mAspectRatio = ratio;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mAspectRatio > 0) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			// 例：1080x1920、比例0.75时，1080 < 1920*0.75，故高取1080/0.75=1440
			if (width > height * mAspectRatio) {
				width = (int) (height * mAspectRatio);
			} else {
				height = (int) (width / mAspectRatio);
			}
			// EXACTLY specs force the frame and its children to the fitted size.
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
