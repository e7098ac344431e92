/*
 * Runs a database backup or restore on a background thread and toasts the outcome on the UI
 * thread. doInBackground backs up when the mode is 0 and restores otherwise, turning any exception
 * into false. Both paths record the file name in mResultName, which onPostExecute reads. A restore
 * needs the backup file name as the first execute argument.
 */
package com.norrinor.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.Toast;

import com.norrinor.database.BaseApplication;
import com.norrinor.database.DBManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 数据库备份与还原。
 * 模式0：把正在使用的数据库文件复制到 rootPath/Backup/ 下，文件名为"备份"加时间，以.db结尾；
 * 模式1：把参数给出的备份文件(Backup目录下的文件名)中的数据写回正在使用的数据库。
 * 还原不替换数据库文件，而是通过BaseApplication持有的连接逐表拷贝数据，这样getDb()在还原后照常可用。
 */
public class BackupAsyncTask extends AsyncTask<String, Void, Boolean> {

	private static final int BACKUP = 0;

	private Context mContext;
	private int mMode;
	/**
	 * Fixed when the task is built, so a later change to Constants.rootPath does not move it.
	 */
	private String mFolder = Constants.rootPath + "/Backup/";
	private String mResultName;

	public BackupAsyncTask(Context context, int mode) {
		mContext = context;
		mMode = mode;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try {
			if (mMode == BACKUP) {
				backup();
			} else {
				restore(params[0]);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		String message;
		if (mMode == BACKUP) {
			message = result ? "数据库已备份为" + mResultName : "数据库备份失败";
		} else {
			message = result ? "数据库已从" + mResultName + "还原" : "数据库还原失败";
		}
		Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
	}

	private void backup() throws IOException {
		SQLiteDatabase db = BaseApplication.getDb();
		// 预写日志(WAL)模式下未写回的数据还在-wal文件里，先写回主文件再复制
		Cursor cursor = db.rawQuery("PRAGMA wal_checkpoint(FULL)", null);
		cursor.moveToFirst();
		cursor.close();

		File folder = new File(mFolder);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
		File target = new File(folder, "备份" + time + ".db");
		// 同一秒内多次备份时加序号，不覆盖已有的备份
		for (int i = 1; target.exists(); i++) {
			target = new File(folder, "备份" + time + "_" + i + ".db");
		}
		mResultName = target.getName();

		InputStream is = new FileInputStream(DBManager.DB_PATH + "/" + DBManager.DB_NAME);
		OutputStream os = new FileOutputStream(target);
		byte[] buffer = new byte[8192];
		int count;
		while ((count = is.read(buffer)) > 0) {
			os.write(buffer, 0, count);
		}
		os.close();
		is.close();
	}

	private void restore(String name) {
		mResultName = name;
		SQLiteDatabase db = BaseApplication.getDb();
		String path = new File(mFolder, name).getAbsolutePath();
		// Binding the path as a parameter lets it contain quotes; the backup's tables are then
		// reachable as bak.<table>.
		db.execSQL("ATTACH DATABASE ? AS bak", new Object[]{path});
		try {
			// 当前数据库的表(含sqlite_sequence，使自增编号随数据一起还原)
			List<String> tables = new ArrayList<String>();
			// The list comes from main, so tables that exist only in the backup are ignored.
			Cursor cursor = db.rawQuery("select name from main.sqlite_master where type = 'table' and name != 'android_metadata'", null);
			while (cursor.moveToNext()) {
				tables.add(cursor.getString(0));
			}
			cursor.close();

			// The deletes and inserts share one transaction: any failure skips
			// setTransactionSuccessful, and endTransaction then rolls every table back to its
			// current data.
			db.beginTransaction();
			try {
				for (String table : tables) {
					db.execSQL("delete from main.\"" + table + "\"");
					// 按备份中的列名拷贝，旧版本备份(如poorInfo没有tip列)也能还原
					StringBuilder columns = new StringBuilder();
					Cursor info = db.rawQuery("PRAGMA bak.table_info(\"" + table + "\")", null);
					while (info.moveToNext()) {
						if (columns.length() > 0) {
							columns.append(",");
						}
						columns.append("\"").append(info.getString(info.getColumnIndex("name"))).append("\"");
					}
					info.close();
					// 备份里没有这张表时，该表还原为空
					if (columns.length() > 0) {
						// Columns missing from the backup take their defaults in main; a backup
						// column that main lacks makes the insert fail and rolls everything back.
						db.execSQL("insert into main.\"" + table + "\" (" + columns + ") select " + columns + " from bak.\"" + table + "\"");
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} finally {
			// Detach runs after the transaction has ended, also when the copy failed, so the alias
			// never lingers on the shared connection.
			db.execSQL("DETACH DATABASE bak");
		}
	}
}
