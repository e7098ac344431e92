/*
 * Shows one recorded route as a list row with an upload state, and turns its stored bytes into an
 * UploadRouteItem payload. upload() sets IS_UPLOAD and starts UploadRouteTask with this row;
 * update and setStatue refresh the label, progress and icon from mProgress and mStatue. Confirming
 * a re-upload on a finished row resets the routeline row's upload flag to 0 in SQLite and returns
 * the row to NOT_UPLOAD.
 */
package com.norrinor.ProgressButton;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrinor.bean.UploadRouteItem;
import com.norrinor.database.BaseApplication;
import com.norrinor.ui.R;

public class RouteItem extends ProgressObject {

	private Context mContext;
	/**
	 * Only the first constructor sets it; the second leaves it null, so setmRoute must be called
	 * before getUploadRouteItem.
	 */
	private byte[] mRoute;
	private ProgressButton mProgressButton;
	private int mProgress;
	private int mID;
	private String mName;
	private String mStopDate;
	private String mBeginDate;
	private TextView mNameTV;
	private TextView mDateTV;
	private ImageView mImageView;
	
	/**
	 * The layout is inflated before init, because init looks up the inflated child views.
	 */
	public RouteItem(Context context, int id,String name,byte[] route,String beginDate,String stopDate,int Statue) {
		super(context);
		mBeginDate = beginDate;
		mContext = context;
		mID = id;
		mName = name;
		mRoute = route;
		mStopDate = stopDate;
		mStatue = Statue;
		LayoutInflater.from(context).inflate(R.layout.progress_item, this, true);
		init(mBeginDate,mStopDate,mName);
	}
	
	/**
	 * The parameter order differs from the first constructor: status comes before stopDate.
	 */
	public RouteItem(Context context, AttributeSet attrs,int  id,String name,String beginDate,int status,String stopDate) {
		super(context, attrs);
		mBeginDate = beginDate;
		mContext = context;
		mID = id;
		mName = name;
		mStatue = status;
		mStopDate = stopDate;
		LayoutInflater.from(context).inflate(R.layout.progress_item, this, true);
		init(mBeginDate,mStopDate,mName);
	}

	public String getmBeginDate() {
		return mBeginDate;
	}

	public void setmBeginDate(String mBeginDate) {
		this.mBeginDate = mBeginDate;
	}

	public byte[] getmRoute() {
		return mRoute;
	}

	public void setmRoute(byte[] mRoute) {
		this.mRoute = mRoute;
	}

	public String getmStopDate() {
		return mStopDate;
	}

	public void setmStopDate(String mStopDate) {
		this.mStopDate = mStopDate;
	}

	public String getmName() {
		return mName;
	}

	public void setmName(String mName) {
		this.mName = mName;
	}
	
	public int getmID() {
		return mID;
	}

	public void setmID(int mID) {
		this.mID = mID;
	}

	public UploadRouteItem getUploadRouteItem(){
		// new String(byte[]) decodes the route with the platform default charset.
		return new UploadRouteItem(mName, new String(mRoute), mBeginDate, mStopDate);
	}
	
	private void init(String beginDate,String stopDate,String name) {
		mNameTV = (TextView) findViewById(R.id.progress_name);
		mDateTV = (TextView) findViewById(R.id.progress_date);
		mImageView = (ImageView) findViewById(R.id.progress_statue);
		mProgressButton = (ProgressButton) findViewById(R.id.pb);
		mNameTV.setText(name);
		mProgressButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mStatue == FAILED_UPLOAD||mStatue == NOT_UPLOAD) {
					setStatue(WAITE_UPLOAD);
					// setStatue has already notified the listener, so the listener receives two
					// calls for each such click.
					mOnStatueChangeListener.StatueChangeListener(false);
				}else if (mStatue == SUCCESS_UPLOAD) {
					AlertDialog.Builder alertdialog = new AlertDialog.Builder(mContext);
					alertdialog.setTitle("提示");
					alertdialog.setMessage("是否需要重新上传");
					alertdialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							SQLiteDatabase db = BaseApplication.getDb();
							ContentValues value = new ContentValues();
							value.put("upload", 0);
							// The stored record is cleared for this route's ID, so it matches the
							// NOT_UPLOAD state shown next.
							db.update("routeline", value, "ID = ?", new String[]{String.valueOf(mID)});
							setStatue(NOT_UPLOAD);
							mOnStatueChangeListener.StatueChangeListener(false);
						}
					});
					alertdialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
						}
					});
					alertdialog.show();
				}
			}
		});
		
		//初始化的时候设置状态
		updateProgress();
	}
	
	private void updateProgress() {
		switch (mStatue) {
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
			case WAITE_UPLOAD:
				mDateTV.setText("等待上传");
				mProgressButton.setProgress(0);
				mImageView.setImageResource(R.drawable.upload_up);
				break;
			case NOT_UPLOAD:
				// Begin "a b" and stop "c d" show as "ab-cd", because every space is removed after
				// joining.
				mDateTV.setText((mBeginDate+"-"+mStopDate).replace(" ", ""));
				mProgressButton.setProgress(0);
				mImageView.setImageResource(R.drawable.upload_waiting);
				break;
			case FAILED_UPLOAD:
				mDateTV.setText("上传失败");
				mProgressButton.setProgress(0);
				mImageView.setImageResource(R.drawable.upload_waiting);
				break;
			default:
				// Other status values show the same date range but with the success icon and the
				// last progress.
				mDateTV.setText(""+(mBeginDate+"-"+mStopDate).replace(" ", ""));
				mProgressButton.setProgress(mProgress);
				mImageView.setImageResource(R.drawable.upload_success);
				break;
			
		}
	}

	/**
	 * Same numeric values as in PullbackItem, so one status field means the same thing in both row
	 * types.
	 */
	public static final int FAILED_UPLOAD = 102;//上传失败
	public static final int SUCCESS_UPLOAD = 101;//上传成功
	public static final int IS_UPLOAD = 1;//正在上传
	public static final int WAITE_UPLOAD = 0;//等待上传
	public static final int NOT_UPLOAD = -1;//未上传
	
	public void update(int progress) {
		mProgress = progress;
		updateProgress();
	}

	@Override
	public void setStatue(int Statue) {
		mStatue = Statue;
		mOnStatueChangeListener.StatueChangeListener(false);
		updateProgress();
	}

	@Override
	public void upload() {
		// The state changes before the task starts, so the row already reads as uploading when the
		// task begins.
		setStatue(IS_UPLOAD);
		mOnStatueChangeListener.StatueChangeListener(false);
		//开始上传
		new UploadRouteTask(this).execute();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mProgressButton.draw(canvas);
	}

}
