/*
 * Pairs a file path with its decoded bitmap; recycleBitmap frees the pixels and drops the
 * reference, so repeat calls do nothing.
 */
package com.norrinor.ui;

import android.graphics.Bitmap;

/**
 * 一张照片：文件路径和解码后的图片。占位项的路径和图片都为null。
 */
public class ImageItem {
	private String mPath;
	private Bitmap mBitmap;

	public ImageItem(String path, Bitmap bitmap) {
		mPath = path;
		mBitmap = bitmap;
	}

	public String getPathString() {
		return mPath;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	/**
	 * 回收图片，之后getBitmap返回null
	 */
	public void recycleBitmap() {
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}
}
