package com.norrinor.upload;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.norrinor.ProgressButton.DetailsItem;
import com.norrinor.ProgressButton.MyExpandableListView;
import com.norrinor.ProgressButton.ProgressObject;
import com.norrinor.database.BaseApplication;
import com.norrinor.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists pending person records for one region and uploads them through the expandable list.
 */
public class UploadDetails extends Activity {
	  private String mCity;
	  private String mCounty;
	  private String mTown;
	  private String mVillage;
	  private String mUser;
	  private String mRegionID;
	  private Button mUploadAll;
	  private Context mContext;
	  private MyExpandableListView elv;
	  
	  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_details);
		mContext=this;
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		mCity = bundle.getString("city"); 
		mCounty = bundle.getString("county");
		mTown = bundle.getString("town");
		mVillage = bundle.getString("village");
		mUser = bundle.getString("user");
		mRegionID = bundle.getString("regionid");
		mUploadAll=(Button) findViewById(R.id.uploadall);
		elv = (MyExpandableListView) findViewById(R.id.elv);		
		// The list is typed as ProgressObject, so detail items and route items can share the same
		// list view.
		List<ProgressObject> list = new ArrayList<ProgressObject>();
		SQLiteDatabase db = BaseApplication.getDb();
		// Only rows with status 3 in the region passed by the tab host are shown; an unmatched
		// region gives an empty list.
		String sql = "select * from poorInfo where status = 3 and regionid = ?";
        Cursor cursor = db.rawQuery(sql, new String[] { mRegionID });
        while (cursor.moveToNext()) {
        	int id = cursor.getInt(cursor.getColumnIndex("poorId"));
        	String name = cursor.getString(cursor.getColumnIndex("name"));
        	String idcard= cursor.getString(cursor.getColumnIndex("idcard"));
        	int uploadstatue= cursor.getInt(cursor.getColumnIndex("upload"));
        	// The archive name joins the region id and the four place names with no separator,
        	// then adds "+" before the idcard and before the name. For example, regionid "R1",
        	// city "A", county "B", town "C", village "D", idcard "X" and name "N" give
        	// "R1ABCD+X+N.zip".
        	String zipPath = mRegionID + mCity + mCounty + mTown + mVillage + "+" + idcard + "+" + name + ".zip"; 
        	// An upload column of 1 marks the item as already uploaded; any other value leaves it
        	// pending.
        	DetailsItem item = new DetailsItem(UploadDetails.this, id, name, idcard, zipPath, (uploadstatue==1?DetailsItem.SUCCESS_UPLOAD:DetailsItem.NOT_UPLOAD),mCity,mCounty,mTown,mVillage,mRegionID);
        	list.add(item);
        }
        // The cursor is closed once every row has been copied into an item, so the list never
        // holds a live cursor.
        cursor.close();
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
						// Bulk upload starts only after the positive button, and it acts on
						// whatever items addData loaded earlier.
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
