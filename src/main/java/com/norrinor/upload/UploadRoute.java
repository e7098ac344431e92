package com.norrinor.upload;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.norrinor.ProgressButton.MyExpandableListView;
import com.norrinor.ProgressButton.ProgressObject;
import com.norrinor.ProgressButton.RouteItem;
import com.norrinor.database.BaseApplication;
import com.norrinor.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists every recorded route and lets the user upload them singly or all at once.
 */
public class UploadRoute extends Activity {
    private MyExpandableListView elv;
    private Button mUploadAll;
    private Context mContext;
   	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_route);
		mContext=this;
		SQLiteDatabase db=BaseApplication.getDb();
		// Reads the whole routeline table with no filter, so routes from every user and region
		// appear.
		Cursor search=db.rawQuery("select * from routeline", null);
		mUploadAll=(Button) findViewById(R.id.uploadall);
		elv = (MyExpandableListView) findViewById(R.id.elv);
		List<ProgressObject>  list=new ArrayList<ProgressObject>();
		while(search.moveToNext()){
			int ID=search.getInt(search.getColumnIndex("ID"));
			String username=search.getString(search.getColumnIndex("userName"));
			// The route steps stay as the raw blob and are passed unchanged to RouteItem, which
			// handles them.
			byte[] RouteStep=search.getBlob(search.getColumnIndex("RouteLine"));
			String beginTime=search.getString(search.getColumnIndex("beginDate"));
			String stopTime=search.getString(search.getColumnIndex("stopDate"));
			int status=search.getInt(search.getColumnIndex("upload"));
			// As on the detail screen, only an upload value of 1 counts as uploaded.
			RouteItem item=new RouteItem(this, ID, username, RouteStep, beginTime, stopTime, (status==1?RouteItem.SUCCESS_UPLOAD:RouteItem.NOT_UPLOAD));
			list.add(item);
		}
		// The cursor is closed before the items go to the list, so the list view gets plain
		// objects only.
		search.close();
		elv.addData(list);
		mUploadAll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder dialog=new AlertDialog.Builder(mContext);
				dialog.setTitle("提示");
				dialog.setMessage("是否一键上传");
				dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Confirming the dialog hands every loaded route to the list's bulk
						// upload.
						elv.UploadAll();	
					}
				});
				dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						
						
					}
				});
			  dialog.show();	
						
			}
		});
		
	}
	
}
