/*
 * Shows one person's saved survey record, found by the name and ID card passed in the launching
 * intent, with a spinner that switches between their house records (houseOrder 0 and 1).
 * RecordResult maps each houseOrder to its statisticsId and fills the spinner. Choosing an item
 * reads that record's village, time, remark and location into read-only fields and points
 * ImageFlowFragment at its photo directory. The fragment's photo-change callback then runs
 * resetInfo to show the GPS data of the photo on screen. Edits happen in EditActivity, and
 * mIsChange goes back to the caller with result 107.
 */
package com.norrinor.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.norrinor.database.BaseApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HistoryRecordManagement extends FragmentActivity {
	/**
	 * Maps houseOrder to statisticsId. RecordResult also reads the keys as the spinner mode, and
	 * each call refills the map.
	 */
	private HashMap<Integer,Integer> mStatisticsIDs;
	private String mName;
	private String mIDCard;
	private ImageFlowFragment mImageFragment;
	private String imagePath;

	private Spinner mHouseType;

	private TextView nameTextView;
	private TextView villageTextView;
	private EditText idcardText;
	private EditText connectionText;
	private EditText remarksText;
	private EditText longitudeText;
	private EditText latitudeText;
	private EditText satellitesText;
	private EditText azimuthText;

	private ImageButton editButton;

	/**
	 * statisticsId of the record picked in the spinner; both the edit button and resetInfo's query
	 * use it.
	 */
	private int statisticsID;

	private EditText loclatText;
	private EditText loclngText;
	/**
	 * Set once an edit reports a change. It is sent back as IsChange with result 107 and is never
	 * reset here.
	 */
	private boolean mIsChange = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_record_management);

		nameTextView = (TextView) this.findViewById(R.id.name);
		villageTextView = (TextView) this.findViewById(R.id.village);
		idcardText = (EditText) this.findViewById(R.id.idcardDateText);
		connectionText = (EditText) this.findViewById(R.id.timeText);
		remarksText = (EditText) this.findViewById(R.id.remarksText);
		longitudeText = (EditText) this.findViewById(R.id.longitudeText);
		latitudeText = (EditText) this.findViewById(R.id.latitudeText);
		azimuthText = (EditText) this.findViewById(R.id.azimuthText);
		satellitesText = (EditText) this.findViewById(R.id.satellitesText);
		
		loclatText = (EditText) this.findViewById(R.id.loclat);
		loclngText = (EditText) this.findViewById(R.id.loclng);
		
		mHouseType = (Spinner) this.findViewById(R.id.houseType);
		editButton = (ImageButton) this.findViewById(R.id.editBtn);

		mImageFragment =  (ImageFlowFragment)this.getSupportFragmentManager().findFragmentById(R.id.framelayout_manager);
		// Every detail field is read-only here, so all changes go through EditActivity.
		loclatText.setEnabled(false);
		loclngText.setEnabled(false);

		idcardText.setEnabled(false);
		connectionText.setEnabled(false);
		remarksText.setEnabled(false);
		longitudeText.setEnabled(false);
		latitudeText.setEnabled(false);
		satellitesText.setEnabled(false);
		azimuthText.setEnabled(false);

		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("flag", "HistoryRecordManagement");
				// The id travels as a string, and onActivityResult handles request code 101.
				intent.putExtra("statisticsId",String.valueOf(statisticsID));
				intent.putExtra("type", "buttonPress");
				intent.setClass(HistoryRecordManagement.this, EditActivity.class);
				startActivityForResult(intent, 101);
			}
		});

		mStatisticsIDs = new HashMap<Integer, Integer>();
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The caller must supply both extras, because RecordResult binds them as query arguments.
		mName = bundle.getString("name");
		mIDCard = bundle.getString("idcard");
		
		mHouseType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The label 新房子 picks the record with houseOrder 1; any other label picks
				// houseOrder 0.
				if(mHouseType.getSelectedItem().toString() == "新房子")
					statisticsID = mStatisticsIDs.get(1);
				else
					statisticsID = mStatisticsIDs.get(0);
				// Joins the record to its person and region, and only the first row is read.
				Cursor cursorInfo = BaseApplication.getDb().rawQuery("select village,dirpath,collectionTime,mark,loc_latitude,loc_longitude from statisticsInfo,region,poorInfo where poorInfo.poorId=statisticsInfo.poorId and poorInfo.regionId = region.regionId and statisticsId = ?",
						new String[]{String.valueOf(statisticsID)});
				if(cursorInfo.moveToNext()){
					villageTextView.setText(cursorInfo.getString(cursorInfo.getColumnIndex("village")));
					imagePath = cursorInfo.getString(cursorInfo.getColumnIndex("dirpath"));
					connectionText.setText
					(cursorInfo.getString(cursorInfo.getColumnIndex("collectionTime")));
					remarksText.setText
					(cursorInfo.getString(cursorInfo.getColumnIndex("mark")));
					loclatText.setText(cursorInfo.getString(cursorInfo.getColumnIndex("loc_latitude")));
					loclngText.setText(cursorInfo.getString(cursorInfo.getColumnIndex("loc_longitude")));
				}
				cursorInfo.close();
				
				Cursor cursorMultimedia = BaseApplication.getDb().rawQuery("select * from multimediaInfo where statisticsId=?", new String[]{String.valueOf(statisticsID)});
				// The first multimedia row's path fills the GPS fields before the fragment reports
				// which photo is shown.
				String filePath = "";
				if(cursorMultimedia.moveToNext()){
					filePath = cursorMultimedia.getString(cursorMultimedia.getColumnIndex("path"));
				}
				cursorMultimedia.close();
				
				resetInfo(filePath);
				mImageFragment.refreshView(imagePath);
				// Stops the timer so the photos don't advance on their own.
				mImageFragment.setIsAutoFlow(false);
				// Registered again on every selection, so each photo change reruns resetInfo for
				// the file now shown.
				mImageFragment.setResetPhotoInfoCallBack(new ResetPhotoInfoCallBack(){
					@Override
					public void initPhotoInfo(String filePath) {
						resetInfo(filePath);
					}
				});
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		RecordResult();
	}

	@Override
	protected void onActivityResult(int requestCode,
			 int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case 101:
			// 102 returns an edited name and id card, so the records are reloaded for them. 103
			// means nothing changed in that edit, so an earlier change still counts. 109 closes
			// this screen with result 107.
			if(resultCode ==102)
			{
			
				Bundle bundle = data.getExtras();
				mIsChange = true;
				mName = bundle.getString("name");
				mIDCard = bundle.getString("idcard");
				RecordResult();
				break;
			}
			else  if(resultCode == 103)
			{
				break;
			}
			else  if(resultCode == 109)
			{
				mIsChange = true;
				Intent intent = new Intent();
				intent.putExtra("IsChange", mIsChange);
				setResult(107, intent);
				
				this.finish();

				break;
			}
		}
	}
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
          
        // Back always reports IsChange with result 107 before finishing, so the caller learns of
        // edits made on this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {  
            
        	Intent intent = new Intent();
			intent.putExtra("IsChange", mIsChange);
			setResult(107, intent);
			
			this.finish();

          
        }  
        return super.onKeyDown(keyCode, event);  
    }  
	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate and again after returning from EditActivity, so the spinner is
		// rebuilt and its selection reloads the record.
		RecordResult();
	}
	
	/**
	 * Mode 0 lists only 旧房子, mode 1 only 新房子 and mode 2 both. Any other value gives an empty
	 * spinner.
	 */
	private void addSpinnerItem(int mode){
		List<String> data_list = new ArrayList<String>();
		switch(mode){
		case 0:
			data_list.add(0,"旧房子");
			break;
		case 1:
			data_list.add(0,"新房子");
			break;
		case 2:	
			data_list.add(0, "旧房子");
			data_list.add(1, "新房子");
			break;
		}
	
		ArrayAdapter<String> arr_adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, data_list);
		arr_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mHouseType.setAdapter(arr_adapter);
		// The new adapter starts at position 0, and the listener set in onCreate loads the record
		// for that selection.
		mHouseType.setSelection(0);
	}
	public void RecordResult() {

		nameTextView.setText(mName);
		idcardText.setText(mIDCard);
		// Cleared first so that a reload after an edit drops the statisticsIds of the old name and
		// ID card.
		mStatisticsIDs.clear();
		Cursor cursorStatics = BaseApplication.getDb().rawQuery(
				"select statisticsId,houseOrder from statisticsInfo,poorInfo "
				+ "where statisticsInfo.poorId = poorInfo.poorId and name = ? and idcard = ?", 
				new String[]{mName,mIDCard});
		while(cursorStatics.moveToNext()){
			 // Column 1 is houseOrder and column 0 is statisticsId. If a houseOrder repeats, the
			 // later row wins.
			 mStatisticsIDs .put(cursorStatics.getInt(1), cursorStatics.getInt(0));
		}
		// Two entries show both labels. Otherwise the single houseOrder doubles as the mode, e.g.
		// only houseOrder 1 lists just 新房子.
		if(mStatisticsIDs.size() == 2){
			addSpinnerItem(2);
		}
		else {
			addSpinnerItem(mStatisticsIDs.keySet().iterator().next());
		}
	}
	
	/**
	 * Looks up GPS data for one photo of the current record. A null path leaves the fields
	 * unchanged, and a path with no matching row clears them.
	 */
	public void resetInfo(String path){
		if(path != null){
			Cursor cursor = BaseApplication.getDb().rawQuery("select * from multimediaInfo where statisticsId=? and path=?",
					new String [] {String.valueOf(statisticsID),path});
			if(cursor.moveToNext()){
				longitudeText.setText(cursor.getString(cursor.getColumnIndex("longitude")));
				latitudeText.setText(cursor.getString(cursor.getColumnIndex("latitude")));
				satellitesText.setText(cursor.getString(cursor.getColumnIndex("satellites")));
				azimuthText.setText(cursor.getString(cursor.getColumnIndex("Azimuth")));
			}
			else{
				longitudeText.setText("");
				latitudeText.setText("");
				satellitesText.setText("");
				azimuthText.setText("");
			}
			cursor.close();
		}
	}
	/**
	 * Lets ViewFlow tell this screen which photo file is on display.
	 */
	public interface ResetPhotoInfoCallBack{
		public void initPhotoInfo(String filePath);
	}

}
