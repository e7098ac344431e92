package com.norrinor.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Dialog helper for backing up the database and restoring it from .db files in the Backup folder.
 */
public class Backup {
	/**
	 * Static, so the last Context passed to any instance is the one every instance uses for
	 * dialogs and tasks.
	 */
	private static Context mContext;
	/**
	 * mkdir below creates only this last folder, so rootPath itself must already exist.
	 */
	File folder = new File(Constants.rootPath + "/Backup/");
	int index=-1;
	String[] names;

	public Backup(Context context) {
		mContext = context;
		if (!folder.exists()) {
			folder.mkdir();
		}

	}

	public void show() {
		// The file names are listed again on each call, so backups made since the last call
		// appear.
		names = folder.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				if (filename.endsWith(".db")) {
					return true;
				}
				return false;
			}
		});
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
		alertDialog.setTitle("备份界面");
		// Resetting the index stops a choice from an earlier dialog from selecting a restore file
		// in this one.
		index = -1;
		alertDialog.setSingleChoiceItems(names, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						index=which;
					}
				});
		alertDialog.setPositiveButton("备份数据库",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Mode 0 backs up and takes no file name.
						new BackupAsyncTask(mContext, 0).execute();
					}
				});
		alertDialog.setNegativeButton("还原数据库",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Restore runs only when a file has been picked; mode 1 gets the chosen
						// file name from the same names array shown in the dialog.
						if(index!=-1){
							new BackupAsyncTask(mContext, 1).execute(names[index]);
						}
					}
				});
		alertDialog.setNeutralButton("取消",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		alertDialog.show();
	}
}
