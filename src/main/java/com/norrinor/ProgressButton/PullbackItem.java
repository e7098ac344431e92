/*
 * Downloads one household's survey archive over HTTP for a list row, shows its progress, unpacks
 * it into a per-village photo folder and writes the record into local SQLite tables. upload()
 * marks the row IS_UPLOAD and enqueues an OkHttp call, whose callback streams the body to a file
 * under savePath and posts UPDATE, SUCCESS or FAILURE messages to mHandler. mHandler runs on the
 * looper of the thread that created the item, and there it refreshes the row, unpacks, calls
 * insertDB and deletes the archive. zipName and curPointPath are fields shared by the callback and
 * the handler, and insertDB depends on curPointPath having been set first.
 */
package com.norrinor.ProgressButton;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.norrinor.bean.DetailDTO;
import com.norrinor.bean.MediaDTO;
import com.norrinor.bean.Region;
import com.norrinor.database.BaseApplication;
import com.norrinor.ui.R;
import com.norrinor.utils.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * mStatue and mOnStatueChangeListener come from ProgressObject; the listener must be set before
 * any click or upload, because setStatue calls it.
 */
public class PullbackItem extends ProgressObject {

	private Context mContext;
	private ProgressButton mProgressButton;
	/**
	 * Last percent from an UPDATE message; only the IS_UPLOAD and default branches of
	 * updateProgress show it.
	 */
	private int mProgress;
	private TextView mNameTV;
	private TextView mDateTV;
	private ImageView mImageView;

	private DetailDTO detail;
	private String houseName;
	private Region region;

	/**
	 * Construction only repaints through updateProgress and never calls setStatue, so it does not
	 * need the listener yet.
	 */
	public PullbackItem(Context context, DetailDTO detail, Region region, int status) {
		super(context);
		initView(context, detail, region, status);
	}

	public PullbackItem(Context context, AttributeSet attrs, DetailDTO detail, Region region, int status) {
		super(context, attrs);
		initView(context, detail, region, status);
	}

	// 下载的状态
	public static final int FAILED_UPLOAD = 102; // 下载失败
	/**
	 * Values held in mStatue; updateProgress maps each one to a label, a progress value and an
	 * icon, and any other value falls into its default branch.
	 */
	public static final int SUCCESS_UPLOAD = 101; // 下载成功
	public static final int IS_UPLOAD = 1; // 正在下载
	public static final int WAITE_UPLOAD = 0; // 等待下载
	public static final int NOT_UPLOAD = -1; // 未下载
	/**
	 * resolveZipFile keeps every archive name inside this folder; onResponse creates it with a
	 * single-level mkdir, so rootPath must already exist.
	 */
	private String savePath = Constants.rootPath + "/PullBackZip";
	/**
	 * Set only in the SUCCESS branch, before insertDB, which appends file names to it for dirpath
	 * and for media paths.
	 */
	private String curPointPath; // 当前贫困户的统计点在SDcard上的路径
	/**
	 * Written by onResponse from the reply header and read later by the handler; it stays null if
	 * no header was parsed, and deleteFile then does nothing.
	 */
	private String zipName;

	// 下载压缩包成功后的更新
	private static final int SUCCESS = 202;
	// 下载中更新
	private static final int UPDATE = 201;
	// 下载压缩包失败
	private static final int FAILURE = 203;
	/**
	 * Message codes are in the 200s, so they never collide with the status codes above.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE:
				// msg.obj holds a boxed int posted by onResponse; the toString round trip turns it
				// back into an int.
				update(Integer.valueOf(msg.obj.toString()));
				break;
			case SUCCESS:
				try {
					// City A, county B, town C and village D give rootPath/A/B/C/D/D followed by
					// the photo-folder suffix and a slash; the trailing slash lets file names be
					// appended directly.
					curPointPath = Constants.rootPath + "/" + region.getCity() + "/" + region.getCounty()
							+ "/" + region.getTown() + "/" + region.getVillage()
							+ "/" + region.getVillage() + "照片/";
					// For this mark nothing is unpacked, but the database rows are still written.
					if (!detail.getMark().equals("房屋不在本地")) {
						Constants.unZipFiles(new File(savePath + "/" + zipName), curPointPath);
					}
					insertDB(detail, region);
					setStatue(PullbackItem.SUCCESS_UPLOAD);
				} catch (IOException e) {
					e.printStackTrace();
					setStatue(PullbackItem.FAILED_UPLOAD);
				}
				// The archive is deleted whether or not unpacking worked.
				deleteFile(zipName);
				Constants.initSpinner();
				break;
			case FAILURE:
				setStatue(PullbackItem.FAILED_UPLOAD);
				deleteFile(zipName);
				break;
			}
		}
	};

	public void update(int progress) {
		this.mProgress = progress;
		updateProgress();
	}

	/**
	 * The listener is told first, then the row repaints.
	 */
	@Override
	public void setStatue(int Statue) {
		this.mStatue = Statue;
		mOnStatueChangeListener.StatueChangeListener(false);
		updateProgress();
	}

	// 删除下载的压缩包
	private void deleteFile(String filename) {
		// A name that cannot be resolved under savePath leaves the disk untouched.
		File file;
		try {
			file = resolveZipFile(filename);
		} catch (IOException e) {
			return;
		}
		if (file.exists()) {
			file.delete();
		}
	}

	// 将压缩包文件名解析为savePath目录下的文件
	private File resolveZipFile(String filename) throws IOException {
		if (filename == null) {
			throw new IOException("Missing file name");
		}
		File base = new File(savePath).getCanonicalFile();
		File file = new File(base, filename).getCanonicalFile();
		if (!file.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Invalid file name: " + filename);
		}
		return file;
	}

	/**
	 * Steps run in a fixed order: make sure the region row exists, upsert poorInfo by name and id
	 * card, upsert statisticsInfo by poorId and houseOrder, replace the media rows, then recompute
	 * the household and region counters.
	 */
	private void insertDB(DetailDTO details, Region region) {
		SQLiteDatabase db = BaseApplication.getDb();
		// 首先确保region表中有该区域
		Cursor findRegion = db.rawQuery("select * from region where regionId = ?", new String[]{region.getId()});
		// A new region row starts with zero counters; updateRegionStatus overwrites population and
		// statistics at the end.
		if (!findRegion.moveToNext()) {
			ContentValues values = new ContentValues();
			values.put("regionId", region.getId());
			values.put("city", region.getCity());
			values.put("county", region.getCounty());
			values.put("town", region.getTown());
			values.put("village", region.getVillage());
			values.put("population", 0);
			values.put("statistics", 0);
			values.put("dataversion", 0);
			db.insert("region", null, values);
		}
		findRegion.close();

		// 插入或更新poorInfo表
		long poorId;
		Cursor findPoorInfo = db.rawQuery("select * from poorInfo where name = ? and idcard = ?",
				new String[]{details.getName(), details.getIdCard()});
		ContentValues PoorInfovalues = new ContentValues();
		PoorInfovalues.put("name", details.getName());
		PoorInfovalues.put("idcard", details.getIdCard());
		// Status 0 and upload 0 are placeholders; updatePoorinfoStatus rewrites both once the
		// statistics row exists.
		PoorInfovalues.put("status", 0);
		PoorInfovalues.put("regionId", details.getRegionId());
		PoorInfovalues.put("upload", 0);
		PoorInfovalues.put("relocate", details.getRelocate());
		// Name "N", id card "123" and houseOrder 1 give "N123house1.jpg", which is appended to
		// curPointPath for dirpath.
		String name = details.getName() + details.getIdCard() + "house" + details.getHouseOrder() + ".jpg";
		if (!findPoorInfo.moveToNext()) {
			poorId = db.insert("poorInfo", null, PoorInfovalues);
		} else {
			// An existing household keeps its poorId; only its other columns are overwritten.
			poorId = Long.valueOf(findPoorInfo.getString(findPoorInfo.getColumnIndex("poorId")));
			db.update("poorInfo", PoorInfovalues, "poorId = ?", new String[]{String.valueOf(poorId)});
		}
		findPoorInfo.close();

		// 插入或更新statisticsInfo表
		List<MediaDTO> mediaDTOs = details.getMedias();
		long statisticsId;
		Cursor findStatisticsInfo = db.rawQuery(
				"select * from statisticsInfo where poorId = ? and houseOrder = ?",
				new String[]{String.valueOf(poorId), String.valueOf(details.getHouseOrder())});
		ContentValues StatisticsInfovalues = new ContentValues();
		StatisticsInfovalues.put("poorId", poorId);
		StatisticsInfovalues.put("gatherers", details.getGathers());
		StatisticsInfovalues.put("collectionTime", details.getCollectionTime());
		StatisticsInfovalues.put("mark", details.getMark());
		StatisticsInfovalues.put("loc_longitude", details.getLongitude());
		StatisticsInfovalues.put("loc_latitude", details.getLatitude());
		StatisticsInfovalues.put("houseOrder", details.getHouseOrder());
		StatisticsInfovalues.put("dirpath", curPointPath + name);
		if (!findStatisticsInfo.moveToNext()) {
			statisticsId = db.insert("statisticsInfo", null, StatisticsInfovalues);
		} else {
			// An existing row for the same household and house order keeps its statisticsId, so
			// media rows keyed by it stay linked.
			statisticsId = Long.valueOf(findStatisticsInfo.getString(findStatisticsInfo.getColumnIndex("statisticsId")));
			db.update("statisticsInfo", StatisticsInfovalues, "statisticsId = ?",
					new String[]{String.valueOf(statisticsId)});
		}
		findStatisticsInfo.close();

		// 更新多媒体信息
		db.delete("multimediaInfo", "statisticsId = ?", new String[]{String.valueOf(statisticsId)});
		for (int i = 0; i < mediaDTOs.size(); i++) {
			MediaDTO mediaDTO = mediaDTOs.get(i);
			ContentValues values = new ContentValues();
			values.put("statisticsId", statisticsId);
			values.put("path", curPointPath + mediaDTO.getFileName());
			values.put("Azimuth", mediaDTO.getAzimuth());
			values.put("satellites", mediaDTO.getSatellites());
			values.put("longitude", mediaDTO.getLongitude());
			values.put("latitude", mediaDTO.getLatitude());
			values.put("type", 0);
			db.insert("multimediaInfo", null, values);
		}

		updatePoorinfoStatus(poorId, details.getRelocate(),details.getMark());
		updateRegionStatus(details.getRegionId());
	}

	/**
	 * Status comes from the household's statisticsInfo rows. No rows gives 0. Relocate 0 gives 3.
	 * Relocate 1 with either of the two marks gives 3. Exactly one row gives its houseOrder plus
	 * 1, so houseOrder 0 gives 1. Two or more rows give 3. upload is always set to 1.
	 */
	private void updatePoorinfoStatus(long poorId, int mCurrentRelocate, String mark) {
		int status;
		SQLiteDatabase db = BaseApplication.getDb();
		Cursor checkOrder = db.rawQuery("select houseOrder from statisticsInfo where poorId = ?",
				new String[]{String.valueOf(poorId)});
		List<Integer> orderList = new ArrayList<>();
		while (checkOrder.moveToNext()) {
			orderList.add(checkOrder.getInt(0));
		}
		checkOrder.close();
		if (orderList.size() == 0) {
			status = 0;
		} else {
			if (mCurrentRelocate == 0) { // 没有搬迁户
				status = 3;
			} else if (mCurrentRelocate == 1 && (mark.equals("非搬迁户") || mark.equals("房屋不在本地"))) {
				status = 3;
			} else if (orderList.size() == 1) {// 有搬迁户
				// 状态为已有的houseOrder值加1
				status = orderList.get(0) + 1;
			} else {
				status = 3;
			}
		}
		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("upload", 1);
		db.update("poorInfo", values, "poorId = ?", new String[]{String.valueOf(poorId)});
	}

	/**
	 * population counts the region's poorInfo rows and statistics counts those with status 3; for
	 * example 5 households with 2 at status 3 store 5 and 2. The rows are keyed by the record's
	 * regionId.
	 */
	private void updateRegionStatus(String mRegionId) {
		SQLiteDatabase db = BaseApplication.getDb();
		Cursor cursor = db.rawQuery("select count(*) from poorInfo where regionId = ?", new String[]{mRegionId});
		// A count query always returns exactly one row, so the cursor is read without checking.
		cursor.moveToNext();
		int population = cursor.getInt(0);
		cursor.close();
		cursor = db.rawQuery("select count(poorId) from poorInfo where status = 3  and regionId = ? ", new String[]{mRegionId});
		cursor.moveToNext();
		int statistics = cursor.getInt(0);
		cursor.close();
		db.execSQL("update region set population = ?,statistics = ? where regionId = ?",
				new Object[]{population, statistics, mRegionId});
	}

	/**
	 * The layout is inflated with this view as parent before the child lookups, because
	 * findViewById searches the inflated children.
	 */
	private void initView(Context context, DetailDTO detail, Region region, int status) {
		this.detail = detail;
		this.mContext = context;
		this.mStatue = status;
		this.region = region;
		LayoutInflater.from(context).inflate(R.layout.progress_item, this, true);
		mNameTV = (TextView) findViewById(R.id.progress_name);
		mDateTV = (TextView) findViewById(R.id.progress_date);
		mImageView = (ImageView) findViewById(R.id.progress_statue);
		mProgressButton = (ProgressButton) findViewById(R.id.pb);
		// houseOrder 0 picks one label; any other value picks the other.
		houseName = detail.getHouseOrder() == 0 ? "旧房子" : "新房子";
		mNameTV.setText(detail.getName() + houseName);
		mDateTV.setText(detail.getIdCard());
		mProgressButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Failed or not-yet rows are queued as waiting; rows that are waiting or
				// downloading ignore clicks.
				if (mStatue == FAILED_UPLOAD || mStatue == NOT_UPLOAD) {
					setStatue(WAITE_UPLOAD);
				} else if (mStatue == SUCCESS_UPLOAD) {
					AlertDialog.Builder alertdialog = new AlertDialog.Builder(mContext);
					alertdialog.setTitle("提示");
					alertdialog.setMessage("是否需要重新下载");
					alertdialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// Confirming returns the row to NOT_UPLOAD, so a second click is
							// needed to queue it again.
							setStatue(NOT_UPLOAD);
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

		// 初始化的时候设置状态
		updateProgress();
	}

	private void updateProgress() {
		switch (mStatue) {
			case IS_UPLOAD:
				mDateTV.setText("正在下载");
				mProgressButton.setProgress(mProgress);
				mImageView.setImageResource(R.drawable.upload_up);
				break;
			case SUCCESS_UPLOAD:
				mDateTV.setText("下载成功");
				mProgressButton.setProgress(100);
				mImageView.setImageResource(R.drawable.upload_success);
				break;
			case WAITE_UPLOAD:
				mDateTV.setText("等待下载");
				mProgressButton.setProgress(0);
				mImageView.setImageResource(R.drawable.upload_up);
				break;
			case NOT_UPLOAD:
				mDateTV.setText(detail.getIdCard());
				mProgressButton.setProgress(0);
				mImageView.setImageResource(R.drawable.upload_waiting);
				break;
			case FAILED_UPLOAD:
				mDateTV.setText("下载失败");
				mProgressButton.setProgress(0);
				mImageView.setImageResource(R.drawable.upload_waiting);
				break;
			// Reached by any status outside the five constants; it shows the id card with the
			// success icon.
			default:
				mDateTV.setText(detail.getIdCard());
				mProgressButton.setProgress(mProgress);
				mImageView.setImageResource(R.drawable.upload_success);
				break;

		}
	}

	@Override
	public void upload() {
		setStatue(IS_UPLOAD);
		Request request = new Request.Builder().url(
				"http://" + Constants.UPLOAD_IP + ":" + Constants.UPLOAD_PORT + "/FileManager/mobiledata/download/"
						+ detail.getId()).build();
		OkHttpClient okHttpClient = new OkHttpClient();
		okHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				mHandler.sendEmptyMessage(FAILURE);
			}

			@Override
			public void onResponse(Response response) throws IOException {
				boolean isSuccess = true;
				InputStream is = null;
				byte[] buf = new byte[2048];
				FileOutputStream fos = null;
				File dir = new File(savePath);
				if (!dir.exists()) {
					dir.mkdir();
				}
				try {
					is = response.body().byteStream();
					// The file name is the text after the first "=" in Content-Disposition;
					// "attachment;filename=a.zip" gives "a.zip". It is kept in a field so the
					// handler can unpack and delete the same file. A reply without it fails.
					zipName = response.header("Content-Disposition");
					zipName = zipName.split("=")[1];
					long total = response.body().contentLength();
					// A name that escapes savePath throws here; the catch below turns that into
					// FAILURE.
					File file = resolveZipFile(zipName);
					fos = new FileOutputStream(file);
					long sum = 0;
					int len ;
					while ((len = is.read(buf)) != -1) {
						fos.write(buf, 0, len);
						sum += len;
						// Percent of bytes received: 1024 of 4096 bytes gives 25; an unknown length
						// (-1) gives 0. One UPDATE message is posted per read of up to 2048 bytes.
						int progress = total > 0 ? (int) (sum * 1.0f / total * 100) : 0;
						// 下载中
						Message message = new Message();
						message.what = UPDATE;
						message.obj = progress;
						mHandler.sendMessage(message);
					}
					fos.flush();
				} catch (Exception e) {
					isSuccess = false;
					e.printStackTrace();
				} finally {
					if (is != null)
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					if (fos != null)
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
				// The result is posted only after both streams are closed, so the handler unpacks
				// a complete file.
				if (isSuccess) {
					mHandler.sendEmptyMessage(SUCCESS);
				} else {
					mHandler.sendEmptyMessage(FAILURE);
				}
			}
		});
	}
}
