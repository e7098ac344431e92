/*
 * Loads a record's photos as bitmaps and serves them as views to a ViewFlow. The constructor runs
 * initPhotoList, which decodes each matching file at a quarter of its width and height, turns it
 * upright from its EXIF orientation and stores it with its path as an ImageItem. getView wraps the
 * position around the list. Tapping a photo opens DetailActivity with request code 104 when the
 * context is an EditActivity. The items own their bitmaps until clear or a reload recycles them.
 */
package com.norrinor.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.norrinor.database.BaseApplication;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over the .jpg files in the directory of a given path named by its base name, with or
 * without a "-N" counter.
 * When nothing matches, it holds one placeholder item with a null path and a null bitmap.
 */
public class ImageAdapter extends BaseAdapter{

	private Context mContext;
	private List<ImageItem> mPhotoList;
	private LayoutInflater mInflater;
	/**
	 * Target size, used only by getPhotoScale.
	 */
	private int mWidth;
	private int mHeight;
	public ImageAdapter(Context context,int width, int height, String path) {
		mPhotoList = new ArrayList<ImageItem>();
		this.mContext = context;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mWidth = width ;
		this.mHeight = height;

		initPhotoList(path);

	}
	/**
	 * Rebuilds the list from multimediaInfo rows whose multimediaId equals the given value,
	 * skipping any file that cannot be decoded.
	 */
	private void initPhtoListByStatisticId(String statisticsId) {
		if(mPhotoList.size() != 0){
			for(ImageItem item : mPhotoList ){
				item.recycleBitmap();
			}
			mPhotoList.clear();
		}
		Cursor cursor = BaseApplication.getDb().rawQuery("select * from multimediaInfo where multimediaId=?",new String[]{statisticsId});
		List<String> filenames = new ArrayList<String>();
		while(cursor.moveToNext()){
			filenames.add(cursor.getString(cursor.getColumnIndex("path")));
		}
		for(String filePath : filenames){
			Bitmap bitmap = getBitmap(filePath);
			if(bitmap != null)
				mPhotoList.add(new ImageItem(filePath, bitmap));
		}
		cursor.close();
	}
	private void initPhotoList(String path) {
		// Old bitmaps are recycled before the list is replaced, since the items hold their memory.
		if(mPhotoList.size() != 0){
			for(ImageItem item : mPhotoList ){
				item.recycleBitmap();
			}
			mPhotoList.clear();
		}
		if(path.equals("")){
			mPhotoList.add(new ImageItem(null, null));
		}else{
			// Example: "/a/b/x-2.jpg" gives name "x" and dirPath "/a/b/", and "/a/b/x.jpg" also
			// gives "x". A '-' before the last '/' belongs to the directory, so then the last '.'
			// ends the name.
			int num = path.lastIndexOf("-");
			if(num < path.lastIndexOf("/")){
				num = path.lastIndexOf(".");
			}
			String name  = path.substring(path.lastIndexOf("/") + 1, num);
			String dirPath = path.substring(0, path.lastIndexOf("/") + 1);
			File file = new File(dirPath);
			// mkdir creates only the last directory level, so if a parent is missing the directory
			// stays absent and the listing returns null.
			if(!file.exists())
				file.mkdir();
			String[] filenames = filterFileBySuffix(file);
			// If the listing returns null, the list stays empty and gets no placeholder.
			if(filenames != null){
				for(String str : filenames){
					// Only this record's files: "x.jpg" and its numbered copies "x-N.jpg", not "ax-1.jpg".
					if(str.equals(name + ".jpg") || str.startsWith(name + "-")){
						String filePath = dirPath+str;
						Bitmap bitmap = getBitmap(filePath);
						if(bitmap != null)
							mPhotoList.add(new ImageItem(filePath, bitmap));
					}
				}
				if(mPhotoList.size() == 0){
					mPhotoList.add(new ImageItem(null, null));
				}
			}
		}
	}


	private Bitmap getBitmap(String path) {
		if(path == null)
			return null;
		else{
			try{
				BitmapFactory.Options factoryOptions = new BitmapFactory.Options();
				factoryOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path,factoryOptions);
				factoryOptions.inJustDecodeBounds = false;
				// A sample size of 4 keeps one pixel in four per side, e.g. 4000x3000 decodes to
				// 1000x750, a sixteenth of the memory.
				factoryOptions.inSampleSize = 4;
				factoryOptions.inPurgeable = true;
				Bitmap bitmap = BitmapFactory.decodeFile(path, factoryOptions);
				if(bitmap != null){
					int degree =  getBitmapDegree(path);
					return rotateBitmapByDegree(bitmap, degree);
				}else{
					return null;
				}
			}catch(OutOfMemoryError e){
				Toast.makeText(mContext, "采集照片失败", Toast.LENGTH_SHORT).show();
				deletePhoto(path);

				e.printStackTrace();
				return null;
			}
		}
	}

	public boolean deletePhoto(String path) {
		File file = new File(path);

		// 如果文件路径所对应的文件存在，并且是一个文件，则直接删除  
		if (file != null && file.exists() && !file.isDirectory()) {  
			file.delete();  
			return true;  
		}  
		return false;  
	}

	/**
	 * Returns the smaller fit ratio, e.g. with 672x375 and a 1344x1000 photo, wScale 0.5 and
	 * hScale 0.375 give 0.375.
	 */
	private double getPhotoScale(double width, double height) {
		double wScale = mWidth / width;
		double hScale = mHeight / height;
		if (wScale > hScale) {
			return hScale;
		}
		return wScale;
	}

	public File[] getFolderFilesName(File dir){     
		if(dir.isDirectory()){        //判断是不是目录
			File[] files = dir.listFiles();       //列出所有的文件
			if(files != null){
				return files;
			}

		}
		// Null for anything that is not a directory, or when the listing fails.
		return null;
	}

	private Bitmap rotateBitmapByDegree(Bitmap bm, int degree) {
		Bitmap returnBm = null;

		// 根据旋转角度，生成旋转矩阵
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		try {
			// 将原始图片按照旋转矩阵进行旋转，并得到新的图片
			returnBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
		} catch (OutOfMemoryError e) {
		}
		// If rotation fails for lack of memory, the unrotated bitmap is kept. The original is
		// recycled only when a new copy was made.
		if (returnBm == null) {
			returnBm = bm;
		}
		if (bm != returnBm) {
			bm.recycle();
		}
		return returnBm;
	}

	private int getBitmapDegree(String path) {
		int degree = 0;
		try {
			// 从指定路径下读取图片，并获取其EXIF信息
			ExifInterface exifInterface = new ExifInterface(path);
			// 获取图片的旋转信息
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Only the three rotate tags map to angles. Flips, other values and an unreadable file
			// all stay at 0.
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

	public static String[] filterFileBySuffix(File file){
		String[] filenames = file.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// The suffix match is case-sensitive, so .JPG files are left out.
				return name.endsWith(".jpg");
			}
		});
		return filenames;
	}

	@Override
	public int getCount() {
		return mPhotoList.size();
	}

	@Override
	public Object getItem(int postion) {
		return mPhotoList.get(postion);
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	public View getView( final int position, View view, ViewGroup parent) {

		if(view == null)
			view = mInflater.inflate(R.layout.image_item, null);
		if(mPhotoList.size() == 0){

		}
		// ViewFlow may ask for positions past the count, and the modulo wraps them, e.g. position
		// 5 with 3 items shows item 2.
		final ImageItem imageItem = mPhotoList.get(position % mPhotoList.size());
		if(imageItem.getBitmap() == null){
			// The placeholder gets a fresh empty view with no click handler.
			view = mInflater.inflate(R.layout.image_item, null);
		}else{
			ImageView imageView = (ImageView) view.findViewById(R.id.imgView);
			imageView.setImageBitmap(imageItem.getBitmap());
			view.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Shows a 1-based index, e.g. position 0 of 3 items gives "1/3".
					String num =  position + 1 + "/" + mPhotoList.size();
					Intent intent = new Intent(mContext, DetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("num", num);
					bundle.putString("path", imageItem.getPathString());
					intent.putExtras(bundle);
					if(mContext instanceof EditActivity)
						((EditActivity)mContext).startActivityForResult(intent, 104);
				}
			});
		}
		return view;
	}

	/**
	 * Recycles the bitmaps but keeps the items, so the adapter must not be drawn afterwards.
	 */
	public void clear(){
		for(ImageItem imageItem: mPhotoList){
			imageItem.recycleBitmap();
		}
	}
	/**
	 * Returns the live list, not a copy.
	 */
	public List<ImageItem> getPhotoList(){
		return mPhotoList;
	}

}
