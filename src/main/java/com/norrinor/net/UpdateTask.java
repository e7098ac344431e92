/*
 * Checks the server for a newer app build on a background thread and reports on the UI thread.
 * doInBackground fetches the version record, parses it with fastjson, stores the version and
 * download URL in static Constants fields and reduces the outcome to one of three codes.
 * onPostExecute turns that code into a download dialog or, in mode 0 only, a toast.
 * Constants.CurrentContext must point at a live activity when the task finishes, because the
 * dialog, the toasts and the download intent all use it.
 */
package com.norrinor.net;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.norrinor.utils.Constants;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

/**
 * 版本检查：向服务器查询 Constants.APP_KIND 的最新版本，记入 Constants.VERSION_ID 和
 * Constants.DOWNLOAD_URL；与当前版本不同时在 Constants.CurrentContext 上弹框提示下载。
 * 模式0(手动检查)还提示"已是最新版本"或"无法连接服务器"；模式1(静默)这两种情况不提示。
 */
public class UpdateTask extends AsyncTask<String, Void, Integer> {

	private static final int FAILURE = -1;
	private static final int NEWEST = 0;
	private static final int NEW_VERSION = 1;

	private int mMode;

	public UpdateTask(int mode) {
		mMode = mode;
	}

	@Override
	protected Integer doInBackground(String... params) {
		try {
			OkHttpClient client = new OkHttpClient();
			Request request = new Request.Builder().url("http://" + Constants.UPLOAD_IP + ":" + Constants.UPLOAD_PORT
					+ "/FileManager/mobiledata/version/" + Constants.APP_KIND).method("GET", null).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) {
				return FAILURE;
			}
			JSONObject result = JSONObject.parseObject(response.body().string());
			// A missing success key reads as false, so it also counts as a failure.
			if (!result.getBooleanValue("success")) {
				return FAILURE;
			}
			JSONObject data = result.getJSONObject("data");
			Constants.VERSION_ID = data.getString("version");
			Constants.DOWNLOAD_URL = data.getString("url");
			// Only exact string equality counts as current; any other value, a lower one included,
			// leads to the download prompt.
			if (Constants.VERSION_ID.equals(Constants.getVersion())) {
				return NEWEST;
			}
			return NEW_VERSION;
		} catch (Exception e) {
			e.printStackTrace();
			return FAILURE;
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (result == NEW_VERSION) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(Constants.CurrentContext);
			dialog.setTitle("版本更新");
			dialog.setMessage("发现新版本" + Constants.VERSION_ID + "(当前版本" + Constants.getVersion() + ")，是否下载？");
			dialog.setPositiveButton("下载", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// ACTION_VIEW hands the URL to whichever installed app can view it.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.DOWNLOAD_URL));
					Constants.CurrentContext.startActivity(intent);
				}
			});
			dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialog.show();
		} else if (mMode == 0) {
			if (result == NEWEST) {
				Toast.makeText(Constants.CurrentContext, "当前已是最新版本", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(Constants.CurrentContext, "无法连接服务器", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
