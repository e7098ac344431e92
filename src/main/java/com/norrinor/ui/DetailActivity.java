/*
 * Shows one photo file with a label and lets the user delete it. onCreate reads "num" and "path"
 * from the launching intent's extras. It decodes the image downsampled, turns it upright using its
 * EXIF orientation and displays it. Confirming deletion returns result code 105 with the path,
 * removes the file and closes the activity; the back button only closes it.
 */
package com.norrinor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class DetailActivity extends Activity implements android.view.View.OnClickListener{

	private TextView mNumTextView;
	
	private ImageView imageView;
	
	/**
	 * Path of the shown file; it is also the file that delete removes and the path that the delete
	 * result reports.
	 */
	private String mPath;
	
	private ImageButton mDeleteButton;
	
	private ImageButton mBackBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail);
		
		mBackBtn = (ImageButton) findViewById(R.id.backBtn);
		mBackBtn.setOnClickListener(this);
		
		mNumTextView = (TextView) findViewById(R.id.percentageNum);
		
		imageView = (ImageView) this.findViewById(R.id.detail_image);		
		mDeleteButton=(ImageButton) findViewById(R.id.deleteBtn);
		mDeleteButton.setOnClickListener(this);
		
		Bundle bundle = getIntent().getExtras();
		mNumTextView.setText(bundle.getString("num"));
		
		mPath = bundle.getString("path");
		// Without a path nothing is decoded and the image view stays empty.
		if (mPath != null) {
			Bitmap bitmap =getBitmap(mPath);
			imageView.setImageBitmap(bitmap);
		}
	}
	
	private Bitmap getBitmap(String filename) {
		Bitmap mBmp = null;
		try {
			if (filename != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// This first pass reads only the dimensions; with inJustDecodeBounds set,
				// decodeFile returns no bitmap.
				options.inJustDecodeBounds = true;
				mBmp = BitmapFactory.decodeFile(filename, options);
				options.inJustDecodeBounds = false;
				// Fixed subsampling decodes each side at 1/8, so a 4000x3000 file becomes 500x375.
				options.inSampleSize = 8;
				options.inPurgeable = true;
				mBmp = BitmapFactory.decodeFile(filename, options);
				// An unreadable file yields null, and rotation is skipped.
				if (mBmp == null)
					return null;
				int rotate = getBitmapDegree(filename);
				mBmp = rotateBitmapByDegree(mBmp, rotate);
			}
		} catch (OutOfMemoryError err) {
			Toast.makeText(DetailActivity.this, "采集照片失败", Toast.LENGTH_SHORT)
					.show();
			err.printStackTrace();
			mBmp = null;
		}
		return mBmp;
	}

	/**
	 * 旋转图片
	 * 
	 * @param bm
	 * @param degree
	 * @return Bitmap
	 */
	private Bitmap rotateBitmapByDegree(Bitmap bm, int degree) {
		Bitmap returnBm = null;

		// 根据旋转角度，生成旋转矩阵
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		try {
			// 将原始图片按照旋转矩阵进行旋转，并得到新的图片
			returnBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
					bm.getHeight(), matrix, true);
		} catch (OutOfMemoryError e) {
		}
		// If rotation ran out of memory, the unrotated bitmap is returned instead.
		if (returnBm == null) {
			returnBm = bm;
		}
		// createBitmap may return the source itself (for example at 0 degrees), so the source is
		// recycled only when a separate copy was made.
		if (bm != returnBm) {
			bm.recycle();
		}
		return returnBm;
	}

	/**
	 * 读取图片EXIF中的旋转角度
	 * 
	 * @return int
	 */
	private int getBitmapDegree(String path) {
		int degree = 0;
		try {
			// 从指定路径下读取图片，并获取其EXIF信息
			ExifInterface exifInterface = new ExifInterface(path);
			// 获取图片的旋转信息
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Only the three pure rotations map to degrees; mirrored or unknown orientations and
			// read errors leave 0, so the image is shown as decoded.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
	
			case R.id.deleteBtn :
				
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("path", mPath);
				intent.putExtras(bundle);
				
				// The result is set only on confirm; cancel leaves the activity open with no
				// result set.
				new AlertDialog.Builder(DetailActivity.this).setTitle("提示")
						.setMessage("要删除这张照片吗？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The result is set before finish so the caller receives code 105
								// together with the path of the removed file.
								setResult(105, intent);
								delete();
								finish();
							}
						}).setNegativeButton("取消", null).show();
			   break;
			case R.id.backBtn :
				finish();
				break;
		}
	}
	
	private void delete(){
		if (mPath != null) {
			File file = new File(mPath);
			// Missing paths and directories are left untouched.
			if (file != null&&file.exists()) {
				if(!file.isDirectory()){
					file.delete();
				}
			}
		}
	}
}
