/*
 * Three screens of an upload section built on the platform's tab and dialog classes. A tab host
 * carries a detail-upload screen and a route-upload screen. Each of these reads rows from the
 * shared database, wraps them as progress objects, hands them to a custom expandable list, and
 * offers a confirm dialog that starts uploading every item. The host receives region fields and
 * passes them on to the detail screen. A separate helper lists database backup files and starts a
 * backup or restore task.
 */
package com.norrinor.upload;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.Toast;

import com.norrinor.ui.R;
import com.norrinor.utils.Tools;

/**
 * Tab host for the upload section; it must be launched with an Intent whose extras hold the keys
 * read in onCreate.
 */
public class UploadActivity2 extends TabActivity{
	private  String mCity;
	private  String mCounty;
	private  String mTown;
	private  String mVillage;
	private  String mUser;
	private String mRegionID;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload2);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		mCity = bundle.getString("city"); 
		mCounty = bundle.getString("county");
		mTown = bundle.getString("town");
		mVillage = bundle.getString("village");
		mUser = bundle.getString("user");
		mRegionID = bundle.getString("regionid");
		
		// Only the detail tab gets the region and user fields, because its zip paths and items are
		// built from them.
		Intent intent_detail=new Intent(this,UploadDetails.class);
		intent_detail.putExtra("regionid", mRegionID);
		intent_detail.putExtra("user", mUser);
		intent_detail.putExtra("city", mCity);
		intent_detail.putExtra("county", mCounty);
		intent_detail.putExtra("town", mTown);
		intent_detail.putExtra("village", mVillage);
		
		// The route tab takes no extras, since it reads every route row without a region filter.
		Intent intent_route=new Intent(this,UploadRoute.class);
		
		TabHost tabHost =getTabHost();
		 tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator("信息上传").setContent(intent_detail));
		 tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator("路径上传").setContent(intent_route));
		 
		 // Shows the raw network status name first, then a specific warning below when there is no
		 // connection or only mobile data; a Wi-Fi connection gets no extra message.
		 Toast.makeText(this, Tools.isWifi(this).toString(), Toast.LENGTH_SHORT).show();
		 if(Tools.isWifi(this)==Tools.Statue.NO_NETWORK){
			 Toast.makeText(this, "当前没有网络连接", Toast.LENGTH_SHORT).show();
		 }else if(Tools.isWifi(this)==Tools.Statue.MOBILE_CONNECTED){
			 Toast.makeText(this, "当前使用手机流量,可能产生高额流量费用", Toast.LENGTH_LONG).show();
		 }
		
	}
	
	
	
	

}
