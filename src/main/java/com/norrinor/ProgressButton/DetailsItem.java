/*
 * One row of an upload list: it shows a person's name and ID card text, a status icon and a
 * ProgressButton, and keeps the row's upload status in the inherited mStatue. Every status change
 * goes through setStatue, which fires the listener held in ProgressObject before redrawing, so the
 * owning list can regroup its rows and start the next waiting one. Tapping the button queues a
 * not-uploaded or failed row, or asks before resetting an uploaded one. upload marks the row
 * active, zips the person's matching photos and hands the paths, row ID and a has-zip flag to
 * UploadDetailsTask.
 */
package com.norrinor.ProgressButton;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrinor.database.BaseApplication;
import com.norrinor.ui.R;
import com.norrinor.utils.Constants;

import java.io.File;
import java.io.FilenameFilter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class DetailsItem extends ProgressObject{
	private Context mContext;

	private TextView mNameTV;
	private TextView mDateTV;
	private ImageView mImageView;
	private ProgressButton mProgressButton;
	private int mProgress;
	private int mID;

	private String mIDCard;
	private String mName;

	/**
	 * Status codes stored in mStatue; ProgressAdapter puts WAITE_UPLOAD and IS_UPLOAD rows in its
	 * first group, SUCCESS_UPLOAD in the second, and NOT_UPLOAD with FAILED_UPLOAD in the third.
	 */
	public static final int NOT_UPLOAD = -1;
	public static final int WAITE_UPLOAD = 0;
	public static final int IS_UPLOAD = 1;
	public static final int SUCCESS_UPLOAD = 101;
	public static final int FAILED_UPLOAD = 102;

	/**
	 * Target path of the zip; generateZip passes it to Constants.zip and upload passes it to
	 * UploadDetailsTask.
	 */
	private String mZipPath;

	private String mCity;
	private String mCounty;
	private String mTown;
	private String mVillage;
	private String mRegionID;
	private String mSrcDir;
	
	public DetailsItem(Context context, int ID, String name, String IDcard,
			String zipPath, int statue, String city, String county, String town,
			String village, String regionid) {
		super(context);
		mContext = context;

		mID = ID;
		mName = name;
		mIDCard = IDcard;
		mStatue = statue;

		mZipPath = zipPath;

		mCity = city;
		mCounty = county;
		mTown = town;
		mVillage = village;
		mRegionID = regionid;

		// For city A, county B, town C and village D this gives rootPath + "/A/B/C/D/Dzip/", the
		// village's zip folder.
		mSrcDir = Constants.rootPath + "/" + mCity + "/" + mCounty + "/"
				+ mTown + "/" + mVillage + "/" + mVillage + "zip/";

		// The layout has to be inflated into this view before init, because init finds its
		// children by ID; mStatue is set first so init's updateProgress draws the right state.
		LayoutInflater.from(context).inflate(R.layout.progress_item, this, true);
		init(name, IDcard);
	}

	/**
	 * Same as the first constructor, but the row always starts as NOT_UPLOAD.
	 */
	public DetailsItem(Context context, int ID, String name, String IDcard,
			String zipPath, String city, String county, String town,
			String village, String regionid) {
		super(context);
		mContext = context;

		mID = ID;
		mName = name;
		mIDCard = IDcard;
		mZipPath = zipPath;

		mCity = city;
		mCounty = county;
		mTown = town;
		mVillage = village;
		mRegionID = regionid;

		mSrcDir = Constants.rootPath + "/" + mCity + "/" + mCounty + "/"
				+ mTown + "/" + mVillage + "/" + mVillage + "zip/";

		mStatue = DetailsItem.NOT_UPLOAD;

		LayoutInflater.from(context).inflate(R.layout.progress_item, this, true);
		init(name, IDcard);

	}

	public DetailsItem(Context context, AttributeSet attrs, int ID,
			String name, String IDcard, String zipPath, int statue,
			String city, String county, String town, String village,
			String regionid) {
		super(context, attrs);
		mContext = context;

		mID = ID;
		mName = name;
		mIDCard = IDcard;
		mZipPath = zipPath;

		mCity = city;
		mCounty = county;
		mTown = town;
		mVillage = village;
		mRegionID = regionid;
		mSrcDir = Constants.rootPath + "/" + mCity + "/" + mCounty + "/"
				+ mTown + "/" + mVillage + "/" + mVillage + "zip/";
		mStatue = statue;

		LayoutInflater.from(context).inflate(R.layout.progress_item, this, true);
		init(name, IDcard);
	}

	public DetailsItem(Context context, AttributeSet attrs, int ID,
			String name, String IDcard, String zipPath, String city,
			String county, String town, String village, String regionid) {
		super(context, attrs);
		mContext = context;

		mID = ID;
		mName = name;
		mIDCard = IDcard;
		mZipPath = zipPath;

		mCity = city;
		mCounty = county;
		mTown = town;
		mVillage = village;
		mRegionID = regionid;
		mSrcDir = Constants.rootPath + "/" + mCity + "/" + mCounty + "/"
				+ mTown + "/" + mVillage + "/" + mVillage + "zip/";
		mStatue = DetailsItem.NOT_UPLOAD;

		LayoutInflater.from(context).inflate(R.layout.progress_item, this, true);
		init(name, IDcard);

	}

	/**
	 * Binds the inflated child views, shows name and ID card text, wires the button's click
	 * handling and draws the current status.
	 */
	private void init(String name, String IDcard) {
		mNameTV = (TextView) findViewById(R.id.progress_name);
		mDateTV = (TextView) findViewById(R.id.progress_date);
		mImageView = (ImageView) findViewById(R.id.progress_statue);
		mProgressButton = (ProgressButton) findViewById(R.id.pb);

		mNameTV.setText(name);
		mDateTV.setText(IDcard);
		mProgressButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Failed and never-uploaded rows are queued for upload; taps on waiting or active
				// rows fall through and do nothing.
				if (mStatue == FAILED_UPLOAD||mStatue==NOT_UPLOAD) {
					setStatue(DetailsItem.WAITE_UPLOAD);
				}
				else if(mStatue==SUCCESS_UPLOAD)
				{
					// Ask whether an already uploaded record should be uploaded again
					AlertDialog.Builder alertdialog = new AlertDialog.Builder(mContext);
					alertdialog.setTitle("提示");
					alertdialog.setMessage("是否需要重新上传");
					alertdialog.setPositiveButton("确定", new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Writes WAITE_UPLOAD into the upload column of the poorInfo row whose
							// poorId is this item's ID, then marks the row NOT_UPLOAD locally,
							// moving it to the third group.
							SQLiteDatabase db=BaseApplication.getDb();
							ContentValues value=new ContentValues();
							value.put("upload", WAITE_UPLOAD);
							db.update("poorInfo", value, "poorId = ?", new String[]{String.valueOf(mID)});
							setStatue(DetailsItem.NOT_UPLOAD);
						}
					});
					alertdialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					alertdialog.show();
				
				}
			}
		});
		updateProgress();
	}

	/**
	 * Maps mStatue to the second text line, the button progress and the status icon; only
	 * IS_UPLOAD and unknown codes use mProgress, the others use a fixed 0 or 100.
	 */
	private void updateProgress() {
		switch (mStatue) {
		case NOT_UPLOAD:
			mDateTV.setText(mIDCard);
			mProgressButton.setProgress(0);
			mImageView.setImageResource(R.drawable.upload_waiting);
			break;
		case WAITE_UPLOAD:
			mDateTV.setText("等待上传");
			mProgressButton.setProgress(0);
			mImageView.setImageResource(R.drawable.upload_up);
			break;
		case IS_UPLOAD:
			mDateTV.setText("正在上传");
			mProgressButton.setProgress(mProgress);
			mImageView.setImageResource(R.drawable.upload_up);
			break;
		case SUCCESS_UPLOAD:
			mDateTV.setText("上传成功");
			mProgressButton.setProgress(100);
			mImageView.setImageResource(R.drawable.upload_success);
			break;
		case FAILED_UPLOAD:
			mDateTV.setText("上传失败");
			mProgressButton.setProgress(0);
			mImageView.setImageResource(R.drawable.upload_waiting);
			break;
		// A code outside the five constants shows the ID card text, the stored progress and the
		// success icon.
		default:
			mDateTV.setText(mIDCard);
			mProgressButton.setProgress(mProgress);
			mImageView.setImageResource(R.drawable.upload_success);
			break;
		}
	}
	
	/**
	 * Fires the listener with true, which the list uses to cancel every waiting and active row.
	 */
	public void dbClosed()
	{
		mOnStatueChangeListener.StatueChangeListener(true);
	}

	/**
	 * The listener runs before the redraw; in the list it reruns the adapter's grouping, which may
	 * start another row's upload.
	 */
	@Override
	public void setStatue(int statue) {
		mStatue = statue;
		mOnStatueChangeListener.StatueChangeListener(false);
		updateProgress();
	}

	/**
	 * Stores a progress value and redraws; it only shows on the button while the row is IS_UPLOAD.
	 */
	public void update(int value) {
		mProgress = value;
		updateProgress();
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public int getID() {
		return mID;
	}

	public void setID(int ID) {
		mID = ID;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Also draws the ProgressButton onto this row's canvas.
		mProgressButton.draw(canvas);
	}

	@Override
	public void upload() {
		// Marking the row IS_UPLOAD first means the grouping its listener triggers counts it as
		// active and starts no other row.
		setStatue(IS_UPLOAD);
		boolean hasZIP=generateZip();
		UploadDetailsTask mTask = new UploadDetailsTask(this);
		try {
			mTask.execute(mSrcDir, mZipPath, mID, mRegionID, mCounty,hasZIP);
		} catch (UnsupportedEncodingException e) {
			// The exception is only printed; this method sets no further status.
			e.printStackTrace();
		}
	}

	/**
	 * Returns true once Constants.zip has been called with at least one matching photo, and false
	 * when the photo folder cannot be listed or holds no photo of this person.
	 */
	private boolean generateZip() {
		boolean result = false;
		String rootPath=Environment.getExternalStorageDirectory().getAbsolutePath()+"/MobileSTP/";		
		List<String> fileList = new ArrayList<String>();
		String dir = rootPath + mCity + "/" + mCounty + "/" + mTown + "/" + mVillage + "/";
		String photoDir = dir + mVillage + "照片/";
		File photoFile = new File(photoDir);
		if (!photoFile.exists())
			photoFile.mkdir();

		// File.list returns null when the path is not a directory or cannot be read, which ends
		// the method with false.
		String[] filenames = filterFileBySuffix(photoFile, ".jpg");
		if (filenames == null) {
			return result;
		}

		// Collect the photos that belong to this person
		for (String filename : filenames) {
			// Matches by substring, so for name Ann and ID card 0042 a file named Ann0042_1.jpg is
			// included.
			if (filename.contains(mName + mIDCard))
				fileList.add(photoDir + filename);
		}
		if (fileList.size() == 0)
			return result;

		dir = dir + mVillage + "zip";
		File zipPath = new File(dir);
		if (!zipPath.exists())
			zipPath.mkdir();
		Constants.zip(mZipPath, dir, fileList, mRegionID, mName, mIDCard);
		result = true;
		return result;
	}

	/**
	 * Lists the names in f ending with suffix; endsWith is case-sensitive, so with ".jpg" a file
	 * ending ".JPG" is skipped.
	 */
	public String[] filterFileBySuffix(File f,final String suffix)
	{
		return f.list(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String filename) 
			{
				return filename.endsWith(suffix);
			}
		});
	}
}
