/*
 * Shows and edits one household survey record: the person, their ID card, a mark, whether the
 * house is the old or the new one, and up to two watermarked photos. The "flag" extra picks the
 * mode: from the map it creates a new statisticsInfo row, and from history management it rewrites
 * an existing one. Photos are stored under MobileSTP/<city>/<county>/<town>/<village>/<village>照片/
 * with base name name+ID+"house"+order, and their multimediaInfo rows carry statisticsId "-1"
 * until a new record is saved. While a history record is edited, its photos are backed up as .temp
 * files: discarding the edit restores them, and saving deletes them. Each save or delete
 * recomputes the person's status in poorInfo and the region's collected count. Most methods share
 * mTag, mPath, mHouseOrder, mPoorId and the four parallel person lists.
 */
package com.norrinor.ui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norrinor.database.BaseApplication;
import com.norrinor.photo.DIYCamera;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Every button in the layout is routed to the single onClick below. The add and delete buttons are
 * wired and shown only in the mode that uses them.
 */
public class EditActivity extends FragmentActivity implements  OnClickListener{
	private TextView  mCityTextView,mCountyTextView,mTownTextView,mVillageTextView,mStatisticsText,mTip;
	private AutoCompleteTextView  mAutoTextView;
    private  Button mSaveBtn,mPositionBtn;
    private EditableSpinner mNameSelector;
    private EditSpinner mDemoSpinner;
    private Spinner mRelocate;
    private ImageButton mCameraBtn;
    
    private ArrayAdapter<String> mNameArrayAdapter;
    /**
     * mPath holds the full path of the current photo, and its file name minus any "-n" counter is
     * the base name that the rename, backup and delete helpers match on. mType comes from the
     * caller: "longPress" hides the position button, and "buttonPress" blocks saving until the
     * coordinates have been corrected.
     */
    private String mUsername,mCity,mCounty,mTown,mVillage,mType = "",mOldName,mPath,mOldIDCard,mAzimuth = null,locLat=null,locLon=null;
    /**
     * While mStatisticsId is null, photo rows are written with statisticsId "-1".
     * updateRegionStatus does nothing while mRegionId is still "".
     */
    private String mRegionId ="",mStatisticsId = null;//关联 poor info 和采集信息，保存赋值
	/**
	 * mStatistic is the region's collected-household count and mPopulation its total. mHouseOrder
	 * is 0 for the old house and 1 for the new one, and it goes into photo names as "house0" or
	 * "house1".
	 */
	private int mSateLlite = 0,mStatistic,mPoorId,mPopulation,mHouseOrder;
    private String mCollectTime = "",mTag;
    /**
     * mIsCamera becomes true once a photo has been taken, or at once when an existing record with
     * photos is loaded. Photo renaming and the discard-time cleanup in map mode depend on it.
     */
    private boolean mIsCamera = false;
    private ImageFlowFragment mImageFlowFragment;
    /**
     * This snapshot is re-inserted into multimediaInfo if the user backs out of an edit, so the
     * table ends up as it was on entry.
     */
    private List<ContentValues> mMediaHistory = new ArrayList<ContentValues>(); //获取数据库中的照片信息，用于如果修改的History Record 姓名和身份证有变化，照片需要被删掉
    /**
     * Both values are captured after a history record has loaded. initHouseOrder reads
     * mOldMarkPosition when the name or ID has been changed away from the original.
     */
    private int mOldMarkType,mOldMarkPosition;//判断用户是否有权限修改
    private boolean mIsCorrect = false;        //修正坐标需
 	/**
 	 * mCurrentRelocate is the relocate value of the person currently bound. When it is 0, only the
 	 * old house is offered and updatePoorinfoStatus sets status 3.
 	 */
 	private int mCurrentRelocate;
	//History Record是否修改再弹出 房子顺序，用于解决spinner监听器Bug
 	private boolean mIsHouseOrderInit = false;
 	/**
 	 * These four lists run in parallel, so index i in each describes the same poorInfo row. The
 	 * name watcher refills them, and the ID drop-down and the history loader index into them.
 	 */
 	List<String> idCards = new ArrayList<String>();
 	List<Integer> poorids = new ArrayList<Integer>();
 	List<Integer> relocate = new ArrayList<Integer>();
 	List<String> tips = new ArrayList<String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// init must run before either receive method, because both of them write into the views it
		// looks up.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);
		init();
	   // 获取Intent以判定标志      
	    Intent intent = getIntent();       
	    // With no extras at all, nothing is loaded and the screen stays open empty. A flag other
	    // than the two handled here also loads nothing.
	    Bundle bundle = intent.getExtras();       
	    // 根据传过来的值判断从哪个界面传过来的  
	    if(bundle!=null){    	        
	        mTag = bundle.getString("flag");  
              //异常情况处理
	        if(mTag==null){
	        	finish();
	        	return;
	        }
	        if(mTag.equals("MainMapView"))
	        	receiveMainMapView(bundle);
	        else if(mTag.equals("HistoryRecordManagement")){
	        	receiveHistoryManagement(bundle);
	        } 
	   }     
	}

	/**
	 * Loads one record for editing. The order of steps matters: the name is set first, so the name
	 * watcher fills the person lists. The record's own person is then bound, the mark is set, and
	 * the ID is set last, which runs initHouseOrder against that mark. Only after that are mPath,
	 * the photo backup and the media snapshot set up.
	 */
	private void receiveHistoryManagement(Bundle bundle) {
		mStatisticsId = bundle.getString("statisticsId");
		mType = bundle.getString("type");
		SQLiteDatabase db = BaseApplication.getDb();		
        if(mStatisticsId!=null){
        	// The join yields the record with its person's columns. If several rows come back, the
        	// fields keep the values from the last one.
        	Cursor cursor = db.rawQuery("select * from statisticsInfo,poorInfo where statisticsId = ? and statisticsInfo.poorId = poorInfo.poorId", new String[]{mStatisticsId});
        	String idcard = "",path = "",remake = "",name="",tip="";
        	while(cursor.moveToNext()){
        		mPoorId =cursor.getInt(cursor.getColumnIndex("poorId"));	
        		name = cursor.getString(cursor.getColumnIndex("name"));
        		mOldName = name;
        		idcard = cursor.getString(cursor.getColumnIndex("idcard"));
        		mOldIDCard = idcard;
        		locLat = cursor.getString(cursor.getColumnIndex("loc_latitude"));
        		locLon = cursor.getString(cursor.getColumnIndex("loc_longitude"));
        		remake = cursor.getString(cursor.getColumnIndex("mark"));
        		path = cursor.getString(cursor.getColumnIndex("dirpath"));
        		mRegionId = cursor.getString(cursor.getColumnIndex("regionId"));
        		mHouseOrder = cursor.getInt(cursor.getColumnIndex("houseOrder"));
        		tip = cursor.getString(cursor.getColumnIndex("tip"));
        	}
        	cursor.close();
        	// 记录的房屋序号；下面设置姓名时 initHouseOrder 会改写 mHouseOrder
        	int houseOrder = mHouseOrder;
        	// The region row supplies the four place names and the two counts shown in the header,
        	// such as "本组共6户，已采集1户" (6 households, 1 collected).
        	Cursor regionCursor = db.rawQuery("select * from region where regionId = ?", new String[]{mRegionId});
        	while(regionCursor.moveToNext()){
        		mCity = regionCursor.getString(regionCursor.getColumnIndex("city"));
        		mCounty = regionCursor.getString(regionCursor.getColumnIndex("county"));
        		mTown = regionCursor.getString(regionCursor.getColumnIndex("town"));
        		mVillage = regionCursor.getString(regionCursor.getColumnIndex("village"));
            	mPopulation = regionCursor.getInt(regionCursor.getColumnIndex("population"));//总户数
            	mStatistic = regionCursor.getInt(regionCursor.getColumnIndex("statistics"));//调查户数
        	}
        	 mCityTextView.setText(mCity);
             mCountyTextView.setText(mCounty);
             mTownTextView.setText(mTown);
             mVillageTextView.setText(mVillage);
             mStatisticsText.setText(String.format("本组共%s户，已采集%s户", mPopulation,mStatistic));
             regionCursor.close();            
        	 //cursor分别存储名字列表
       	 	String whereClause = "select * from poorInfo where regionId = ? and status != ? and poorId != ?";
        	String[] whereArgs = {mRegionId,Integer.toString(3),String.valueOf(mPoorId)};
	    	cursor = db.rawQuery(whereClause, whereArgs);
	    	List<String> nameList = new ArrayList<String>();
	    	nameList.add(name);//避免数据不匹配
	    	while(cursor.moveToNext()){	    	
	    		nameList.add(cursor.getString(cursor.getColumnIndex("name")));	    		
	    	}
	    	cursor.close();
	    	initNameSelectorAndIDCardAutoTextview(nameList);
	   		// Setting the name fires the name watcher. That clears the ID field and refills
	   		// idCards, poorids, relocate and tips for everyone in the region with this name.
	   		mNameSelector.setText(name);
	   		// The name watcher binds the first person of this name. Bind the record's own person,
	   		// as a pick from the ID drop-down does, before the ID below rebuilds the house order.
	   		int own = idCards.indexOf(idcard);
	   		mPoorId = poorids.get(own);
	   		mCurrentRelocate = relocate.get(own);
	   		//初始化备注
	   		mDemoSpinner.setText(remake);
	   		//初始化身份证
	   		mAutoTextView.setText(idcard);	
	   		// The saved mark is shown as accepted and fires no HouseChange, so the flag set by
	   		// initHouseOrder must not wait for one.
	   		mIsHouseOrderInit = false;

        	mTip.setText(tip);
        	  // mPath is the record's saved dirpath. From here on, photo renames and deletes work
        	  // on the files that share its base name.
        	  mPath = path;
        	   
            FragmentManager fm = getSupportFragmentManager();
            ImageFlowFragment f = (ImageFlowFragment) (fm.findFragmentById(R.id.framelayout));
            f.setIsAutoFlow(false);
            f.refreshView(path);
            mIsCamera = true;
            
            // If any copy fails, photoBackUp removes the partial backups and finishes the
            // activity.
            photoBackUp(path);//备份照片
            
		    //调查记录修改 把多媒体信息备份，如果修改姓名，备份的信息就会被调用删除
		   
		    cursor = db.rawQuery("select * from multimediaInfo where statisticsId=?", new String[]{mStatisticsId});
		    while(cursor.moveToNext()){
		    	ContentValues mediaValues = new ContentValues();
		    	mediaValues.put("statisticsId", cursor.getString(cursor.getColumnIndex("statisticsId")));
	    		mediaValues.put("path", cursor.getString(cursor.getColumnIndex("path")));
				mediaValues.put("Azimuth", cursor.getString(cursor.getColumnIndex("Azimuth")));
				mediaValues.put("satellites", cursor.getString(cursor.getColumnIndex("satellites")));
				mediaValues.put("longitude", cursor.getString(cursor.getColumnIndex("longitude")));
				mediaValues.put("latitude", cursor.getString(cursor.getColumnIndex("latitude")));
				mediaValues.put("type", cursor.getString(cursor.getColumnIndex("type")));
				mMediaHistory.add(mediaValues);
		    }
		    cursor.close();
		    
  
            Button delete = (Button) findViewById(R.id.deleteBtn);
            // The delete button is shown only when editing a history record.
            delete.setVisibility(View.VISIBLE);
            delete.setOnClickListener(this);
            
            //初始化房屋式样(新/旧) 
     		String houseStyle;
    		// The saved order, held before initHouseOrder overwrote mHouseOrder, picks the label
    		// to select: 1 is "新房子" (new house), anything else is "旧房子" (old house). If the
    		// adapter built by initHouseOrder lacks that label, the spinner keeps its first item.
    		if(houseOrder==1)
    		{  		   
    			houseStyle = "新房子";
    		}
    		else
    		{
    			houseStyle = "旧房子";
    		}
    		for(int i = 0 ;i < mRelocate.getAdapter().getCount();i++)
    		{
    			if(mRelocate.getAdapter().getItem(i).toString().equals(houseStyle))
    			{
    				mRelocate.setSelection(i);
    				break;
    			}
    		}
            //初始化修改权限，更新实例变量
            mOldMarkType = mDemoSpinner.getType();
            mOldMarkPosition = mDemoSpinner.getIndex();
        }else
        	Toast.makeText(EditActivity.this, "选择错误", Toast.LENGTH_SHORT).show();		
	}
	/**
	 * Copies every .jpg that shares the record's base name to a .temp file beside it. The base
	 * name is the file name up to a "-" counter, or up to the "." when no "-" follows the last
	 * "/". For example, ".../Ann42house1-2.jpg" and ".../Ann42house1.jpg" both give "Ann42house1",
	 * so both are backed up, as "Ann42house1-2.temp" and "Ann42house1.temp".
	 */
	private void photoBackUp(String TempPath){
		//图片名存分为三部分
		int num = TempPath.lastIndexOf("-");
		if(num < TempPath.lastIndexOf("/")){
			num = TempPath.lastIndexOf(".");
		}	
		//名字部分
		String name = TempPath.substring(TempPath.lastIndexOf("/")+1, num) ;
		//路径部分
		String dirPath = TempPath.substring(0,TempPath.lastIndexOf("/")+1);		
		File file = new File(dirPath);  
	    if (!file.exists()) {  
	        file.mkdir();  
	    }  
	    // File.list returns null when the folder cannot be read, so a null result is treated as
	    // there being nothing to back up.
	    String[] filenames = filterFileBySuffix(file,".jpg");	    
	    if(filenames != null){
		    for (String fileName : filenames) {
		    	if(!fileName.equals(name+".jpg") && !fileName.startsWith(name+"-"))
			    	continue;
		    	String filePath = dirPath+fileName;
		    	String tempPath = filePath.replace(".jpg", ".temp");
		    	File fromFile =new File(filePath);
	    		File toFile =new File(tempPath);
	    		try {
		    		copyFile(fromFile,toFile);
		    	} catch (IOException e) {
		    		e.printStackTrace();
		    		// 没有完整备份就不能修改：放弃修改时会删掉没有备份的照片
		    		deleteAllTempPhotos(dirPath);
		    		Toast.makeText(EditActivity.this, "照片备份失败", Toast.LENGTH_SHORT).show();
		    		finish();
		    		return;
		    	}	    
		    }
	    }  
	}
	/**
	 * Deletes every .jpg whose name is the base name of TempPath or starts with that base plus
	 * "-". An empty path, or one without a "/" or a usable "-" or "." after it, returns without
	 * touching any file.
	 */
	public void deleteAllPhotos(String TempPath)  {
		//照片名的名字部分
		int num = TempPath.lastIndexOf("-");
		if(num < TempPath.lastIndexOf("/")){
			num = TempPath.lastIndexOf(".");
		}
		int start = TempPath.lastIndexOf("/");
		
		if(TempPath.length()==0 ||num==-1||start==-1||num < start)
			return;
		String name = TempPath.substring(TempPath.lastIndexOf("/")+1, num) ;
		//保存路径
		String dirPath = TempPath.substring(0,TempPath.lastIndexOf("/")+1);
		File file = new File(dirPath);  
		String[] filenames = filterFileBySuffix(file,".jpg");
	    if(filenames != null){
		    for (String fileName : filenames) {
		    	if(!fileName.equals(name+".jpg") && !fileName.startsWith(name+"-"))
			    	continue;
		    	String filePath = dirPath+fileName;
		    	deletePhoto(filePath); 
		    }
	    }	    
	}
	//删除备份的 temp 照片
	public void deleteAllTempPhotos(String dirPath)  {
		File file = new File(dirPath);  
		if (!file.exists()) {  
	        file.mkdir();  
		}
		String[] filenames = filterFileBySuffix(file,".temp");
		for (String fileName : filenames) {
			String filePath = dirPath+fileName;
			deletePhoto(filePath); 
		}	    
	}
	/**
	 * Renames each photo of the old base name to newName and keeps the "-n" counter and the
	 * extension. For example, "Ann42house0-1.jpg" with newName "Bob7house0" becomes
	 * "Bob7house0-1.jpg". String.replace swaps every occurrence of the old base within the full
	 * path.
	 */
	public void renameAllName(String TempPath, String newName){
		//应用于修改调查记录
		//原来的名字部分
		int num = TempPath.lastIndexOf("-");
		if(num < TempPath.lastIndexOf("/"))
			num = TempPath.lastIndexOf(".");
		
		String name = TempPath.substring(TempPath.lastIndexOf("/")+1, num) ;
		//保存路径
		String dirPath = TempPath.substring(0,TempPath.lastIndexOf("/")+1);		
		File file = new File(dirPath);  
		String[] filenames = filterFileBySuffix(file,".jpg");
		 for (String fileName : filenames) {
		    	if(!fileName.equals(name+".jpg") && !fileName.startsWith(name+"-"))
			    	continue;
		    	//新名字生成
		    	String oldPath = dirPath + fileName;
		    	String newPath = oldPath.replace(name, newName);
		    	rename(oldPath,newPath);		    	
		 }
	}
	//temp 改成 jpg  用于放弃修改时 把备份的 temp 改回  jpg
	public void renameAllTempToJpg(String dirPath){
		File file = new File(dirPath);  
		if (!file.exists()) {  
	        file.mkdir();  
		}
	    String[] filenames = filterFileBySuffix(file,".temp");
	    for (String fileName : filenames) {
	    	String tempPath = dirPath+fileName;
	    	String jpgPath = tempPath.substring(0, tempPath.length() - ".temp".length()) + ".jpg";
	    	rename(tempPath,jpgPath);
	    }
	}
	/**
	 * Returns the names, not the paths, of the folder's entries that end with the suffix, or null
	 * when File.list cannot read the folder.
	 */
	public String[] filterFileBySuffix(File file,final String suffix) {
		 //按后缀过滤
	    String[] filenames = file.list(new FilenameFilter() {  
	        public boolean accept(File dir, String name) {  
	            return name.endsWith(suffix);  
	        }  
	    });	
	    return filenames;
	}
	/**
	 * Sets up a new record from the map. The region comes from the four place names in the extras,
	 * and the name list holds only people whose status is not 3, meaning those not yet fully
	 * collected.
	 */
	private  void receiveMainMapView(Bundle bundle) {
		
        mUsername = bundle.getString("username");  
        mCity = bundle.getString("login_city");
        mCounty = bundle.getString("login_county");
        mTown = bundle.getString("login_town");
        mVillage = bundle.getString("login_village");  
        locLat = bundle.getString("login_latitude");
        locLon = bundle.getString("login_longitude");
        mSateLlite = bundle.getInt("satellites");
        mType = bundle.getString("type");
        Button addBtn = (Button) findViewById(R.id.addBtn);
        // The add button is shown only when opened from the map.
        addBtn.setVisibility(View.VISIBLE);
        addBtn.setOnClickListener(this);
        if(mUsername == null||mCity==null||mCounty==null||mTown==null||mVillage==null)
        	Toast.makeText(EditActivity.this, "选择错误", Toast.LENGTH_SHORT).show();		
        else{
        	// A long-press entry hides the position-correction button. Its coordinates come with
        	// the extras, and only "buttonPress" requires a correction before saving.
        	if(mType.equals("longPress")){
        		mPositionBtn.setVisibility(View.INVISIBLE);
        	}
            mCityTextView.setText(mCity);
            mCountyTextView.setText(mCounty);
            mTownTextView.setText(mTown);
            mVillageTextView.setText(mVillage);
    	    
    	     // Spinner数据
    	   	//cursor分别存储区域户口信息和名字列表
    	    String[] regionArgs = new String[] {mCity, mCounty, mTown, mVillage};
	    	String sql = "select * from Region where city=? and county=? and town=? and village=? ";
	    	SQLiteDatabase database = BaseApplication.getDb();
	    	Cursor	cursor = database.rawQuery(sql, regionArgs);
	   	    // If more than one region row matches the four names, the last one read supplies the
	   	    // id and the counts.
	   	    while(cursor.moveToNext()){
	   	    	//初始化调查户数和总户数 "本组共6户，已采集1户"
	   	    	mRegionId = cursor.getString(cursor.getColumnIndex("regionId"));
	   	    	mPopulation = cursor.getInt(cursor.getColumnIndex("population"));//总户数
	   	    	mStatistic = cursor.getInt(cursor.getColumnIndex("statistics"));//调查户数
	   	    }
	   	    cursor.close();
	   	    mStatisticsText.setText(String.format("本组共%s户，已采集%s户", mPopulation,mStatistic));
	    	
	    	//把名字列表全都放入nameList里
	    	String whereClause = "select * from poorInfo where regionId = ? and status != ?";
	    	String[] whereArgs = {mRegionId,Integer.toString(3)};
	    	cursor = database.rawQuery(whereClause, whereArgs);
	    	List<String> nameList = new ArrayList<String>();
	    	while(cursor.moveToNext()){	    	
	    		String name  = cursor.getString(cursor.getColumnIndex("name"));
	    		nameList.add(name);	    		
	    	}
	    	cursor.close();
	    	initNameSelectorAndIDCardAutoTextview(nameList);	   	      
        }
	}
	/**
	 * Rebuilds the old/new house spinner for the currently bound person by calling addSpinnerItem,
	 * which also resets mHouseOrder. On the map, a person with an existing record is offered the
	 * other house: (order+1)%2, so an existing 0 gives only "new". A person without one is offered
	 * both. When a history record keeps its name and ID, marks at index 2 or 3 offer only the old
	 * house, one record offers both, and two records keep the current order. After a name or ID
	 * change, the person's existing order is flipped with abs(order-1), or a default is used.
	 */
	private void initHouseOrder(){
		// Raising this flag makes the mark's HouseChange listener ignore the next event it
		// receives, such as one caused by the mark being reset while the choices are rebuilt here.
		mIsHouseOrderInit = true;  	
		if(mCurrentRelocate == 0){
			addSpinnerItem(0);
		}else{	
				Cursor Collected = BaseApplication.getDb().rawQuery("select houseOrder from statisticsInfo where statisticsInfo.poorId = ?", new String[]{String.valueOf(mPoorId)});
				if(mTag.equals("MainMapView")){
					if(Collected.moveToNext())
						addSpinnerItem((Collected.getInt(0)+1)%2);
					else
						addSpinnerItem(2);
				}else{
					String name = mNameSelector.getText().toString();
					String idcard = mAutoTextView.getText().toString();
					if(name.equals(mOldName)&&idcard.equals(mOldIDCard)){//名字身份证都没修改
						if(mDemoSpinner.getIndex()==2 || mDemoSpinner.getIndex()==3){
							addSpinnerItem(0);
						}else{
							int recordcount = 0;
							while(Collected.moveToNext()){
								recordcount++;
							}
							if(recordcount<2)
								addSpinnerItem(2);
							else{//2条记录
								addSpinnerItem(mHouseOrder%2);
							}								 
						}
					}else{
						//名字有改
						if(mOldMarkPosition==2 || mOldMarkPosition==3){//名字有改为巳移的需特殊优先处理						
							if(Collected.moveToNext()){
								int existOrder = Collected.getInt(Collected.getColumnIndex("houseOrder"));
								// When the original mark was at position 2 or 3, that position is
								// restored before the spinner is rebuilt, so changing the name
								// keeps the earlier mark.
								mDemoSpinner.setPosition(mOldMarkPosition);//修改了名字不能自动跳出！
								addSpinnerItem(Math.abs(existOrder-1));
							}else{
								addSpinnerItem(0);//新加记录由于没有重复记录，这条为第一次采集，显示旧房子
							}							
						}else//名字有改 普通情况！
						{
							if(Collected.moveToNext()){
								int existOrder = Collected.getInt(Collected.getColumnIndex("houseOrder"));
								addSpinnerItem(Math.abs(existOrder-1));
							}else{
								addSpinnerItem(2);
							}
						}
					}
				}	
				Collected.close();
		}
	}
	/**
	 * Sorts the list in place and feeds it to the editable name selector. It then wires the
	 * listeners that link name, ID, mark and house order together, and these listeners call into
	 * one another.
	 */
	private void initNameSelectorAndIDCardAutoTextview(List<String> nameList){
        //下拉框使用ArrayAdapter
    	Collections.sort(nameList);
        mNameArrayAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, nameList);
        mNameArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
        mNameSelector.setDataSource(nameList);
        //设置可编辑Spinner名字				        
		mNameSelector.setOnTextListenter(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Clearing the ID first fires the ID watcher with an empty text, which it skips. A
				// stale ID is therefore never matched with the new name.
				mAutoTextView.setText("");
				String name = mNameSelector.getText().toString();
                Cursor cursor =  BaseApplication.getDb().rawQuery("select * from poorInfo where regionId=? and name=?", new String[]{mRegionId, name});
                idCards.clear();
                poorids.clear();
                relocate.clear();
                tips.clear();
                while(cursor.moveToNext()){
                	int status=cursor.getInt(cursor.getColumnIndex("status"));
                	String currentname= cursor.getString(cursor.getColumnIndex("name"));
                	//已采集记录管理 对采集人的信息进行修改
                	if(status==3&& mTag.equals("HistoryRecordManagement")&&currentname.equals(mOldName)){
                		idCards.add(cursor.getString(cursor.getColumnIndex("idcard")));
                		poorids.add(cursor.getInt(cursor.getColumnIndex("poorId")));
                		relocate.add(cursor.getInt(cursor.getColumnIndex("relocate")));
                		tips.add(cursor.getString(cursor.getColumnIndex("tip")));
                	}
                	else if(status != 3){
                		idCards.add(cursor.getString(cursor.getColumnIndex("idcard")));
                		poorids.add(cursor.getInt(cursor.getColumnIndex("poorId")));
                		relocate.add(cursor.getInt(cursor.getColumnIndex("relocate")));
                		tips.add(cursor.getString(cursor.getColumnIndex("tip")));
                	} 
                }
                cursor.close();
                // With no match, the ID stays empty and mPoorId keeps its earlier value. That is
                // why saving checks the name and ID separately.
                if(idCards.size()!=0){
                	// The first match fills the fields at once. With several people of the same
                	// name, the dropdown lets the user pick another one in onItemClick.
                	mPoorId = poorids.get(0);  
                	mCurrentRelocate = relocate.get(0);
                    mDemoSpinner.setType(relocate.get(0));//根据名字来改变备注用于控制新旧房子
                	mAutoTextView.setText(idCards.get(0));
                	mTip.setText(tips.get(0));
                	// The drop-down opens only when the name is shared, so the user can choose
                	// among, for example, two people of the same name with different ID cards.
                	if(idCards.size()>1){
                		 ArrayAdapter<String> idCardAdapter = new ArrayAdapter<String>(EditActivity.this,android.R.layout.simple_dropdown_item_1line, idCards); 
                		 idCardAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                         mAutoTextView.setAdapter(idCardAdapter);   
                         mAutoTextView.showDropDown();                	         
                	}
                }  
                	
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		    }) ;
        //自动补全框
        mAutoTextView.setOnItemClickListener(new OnItemClickListener()
        {
  
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id)
            {
            	// The position is in the drop-down, which typing in the field may have filtered, so
            	// the chosen ID card is looked up in the parallel lists filled when the name changed.
            	position = idCards.indexOf(mAutoTextView.getAdapter().getItem(position));
            	// A click can come from an adapter built for an earlier name. That ID card is not
            	// in the current lists, indexOf returns -1, and the click is ignored.
            	if(position < 0)//下拉列表还是上一个姓名的
            		return;
            	mPoorId = poorids.get(position);
            	mCurrentRelocate = relocate.get(position);
            	// Writing the chosen ID fires the ID watcher, which rebuilds the house choices and
            	// renames the photos for the newly bound person.
            	mAutoTextView.setText(idCards.get(position));  
                mDemoSpinner.setType(mCurrentRelocate);
                mTip.setText(tips.get(position)); 
            }
        });
        mAutoTextView.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{}
			@Override
			public void afterTextChanged(Editable s)
			{					
				// An empty ID is skipped, so the clear done by the name watcher triggers neither
				// the house rebuild nor any renaming.
				if(!mAutoTextView.getText().toString().equals("")){
					//用于今后名字发生改变或者身份证改变，重新初始化house order
					initHouseOrder();
					ChangePictureNames();
				}				
	        }
		});
        // After the mark is completed, the "collection finished" toast may show. Choosing
        // "无房或由他人采集" (no house, or collected by someone else) also removes any photos already
        // taken, together with their multimediaInfo rows: the pending "-1" rows on the map, or
        // this record's rows in history mode.
        mDemoSpinner.setDataComplishedListener(new ToastCallBack() { 
        	@Override
			public void isDataComplished() { 
        		 showToast() ;  
        		 if(mDemoSpinner.getText().equals("无房或由他人采集")){
        			 if(mImageFlowFragment.getPhotoCount()>0){
	        			deleteAllPhotos(mPath);	  
	        			if(mTag.equals("MainMapView")){
		        				if(mIsCamera){
		        					BaseApplication.getDb().delete("multimediaInfo", "statisticsId=?", new String[] { "-1" }); 
		        					mImageFlowFragment.refreshView(mPath);
		        				}
	        			}else{
	        					BaseApplication.getDb().delete("multimediaInfo", "statisticsId=?", new String[] { mStatisticsId }); 
	        					mImageFlowFragment.refreshView(mPath);
	        			}
        			 }	        			 
        		 }      	
			}  
        	 });
      
        // Each mark change after the first one following initHouseOrder is checked by
        // CheckMarkerCanChanged. If allowed, the house choices are rebuilt for the new type and
        // the new position is kept. If refused, a toast explains why and the mark goes back to its
        // previous position.
        mDemoSpinner.setOnHouseChangeListener(new EditSpinner.OnHouseChangeListener() {
            @Override
            public void HouseChange(int type, int preposition, int newposition) {
            	if(mIsHouseOrderInit)
            		mIsHouseOrderInit = false;
            	else{
            		if(CheckMarkerCanChanged(type)){
                		addSpinnerItem(type);
                		mDemoSpinner.setPosition(newposition);
                	}else{
                           if(mTag.equals("HistoryRecordManagement"))
                        		Toast.makeText(EditActivity.this, "存在两个信息，请先删除一个", Toast.LENGTH_SHORT).show();
                           else Toast.makeText(EditActivity.this, "请在已采集信息中修改", Toast.LENGTH_SHORT).show();
                           mDemoSpinner.setPosition(preposition);	
                	}
            	}
            }
          });
            mRelocate.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					int selectedOrder;
					// The selected label is mapped back to an order, "新房子" to 1 and anything else
					// to 0. The photos are renamed only when that order differs from mHouseOrder,
					// because the order is part of the file names.
					if(mRelocate.getSelectedItem().toString() == "新房子")
					{
						selectedOrder = 1;
					}
					else
						selectedOrder = 0;
					if(selectedOrder!=mHouseOrder){
						mHouseOrder = selectedOrder;
						//图片重命名
						ChangePictureNames();
					}
					
				}		
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
            });
            mNameSelector.setDataComplishedListener(new ToastCallBack() {
             	@Override
    			public void isDataComplished() {
    				 showToast();     		
    			}   	
             });
	}
	/**
	 * Only a change to type 0 is checked. It counts the saved records for the current name, ID and
	 * region. With none, the change is allowed. On the map, any existing record blocks it. In
	 * history mode it is allowed only when exactly one record exists and the name and ID are still
	 * the original ones, meaning the one record is this record. Two records, or a changed name,
	 * block it.
	 */
	private boolean CheckMarkerCanChanged(int type){
        //名字和身份证同时都不能于数据库重复！这是检测的规则	
		//只允许一种有一条相同情况
		boolean result = false;
		if(type == 0){
			String name = mNameSelector.getText().toString();
			String idcard = mAutoTextView.getText().toString();
			SQLiteDatabase db =   BaseApplication.getDb() ;		
			Cursor cursor = db.rawQuery("select * from statisticsInfo,poorInfo where name = ? and idcard = ? and regionId = ? and statisticsInfo.poorId = poorInfo.poorId" ,new String[]{name,idcard,mRegionId});
			int count = 0;
			while(cursor.moveToNext())
			{
				count++;
			}
			cursor.close();
			//有重复信息
			if(count > 0){
				//已采集页面修改 若只有一个信息，就是自己的情况，
				if(mTag.equals("MainMapView")||count != 1) //新记录 或者 多条记录都不能修改
					result = false;
				else if(name.equals(mOldName)&&idcard.equals(mOldIDCard))//自己
					result = true;//巳移用 ，如果只有一条信息，而且是指向自己的这条，允许改！
			}
			else //没有重复信息
				result = true;
		}else
			result =true;
		return result;
		
	}
	/**
	 * Gives the current photos the base name name+ID+"house"+order. It renames the files matched
	 * by the old mPath and points mPath at the new base .jpg. It then rewrites the path of every
	 * multimediaInfo row of this record, or of the pending "-1" rows, by swapping in the new base
	 * name. Nothing happens before a photo exists or while the ID is empty.
	 */
	private void ChangePictureNames() {
		if(mIsCamera&&!mAutoTextView.getText().toString().equals(""))
		{
			String name = mNameSelector.getText().toString();
			String idCard = mAutoTextView.getText().toString();
			String houseLabel = "house"+mHouseOrder;
			
			String picName = name + idCard +houseLabel;
			String curPointPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/MobileSTP/";
			curPointPath = curPointPath +mCity +"/" +mCounty +"/"+mTown+"/"+mVillage+"/"+mVillage+"照片/";
			//重命名原照片
			renameAllName(mPath, picName);
			mPath = curPointPath+picName+".jpg";
			//重命名数据库相关联的内容（路径）
			String statisticsId,oldPath,oldPicName,newPath;
			if(mStatisticsId==null)
				statisticsId = "-1";
			else statisticsId = mStatisticsId;
			
			Cursor cursor = BaseApplication.getDb().rawQuery("select * from multimediaInfo where statisticsId=?", new String[]{statisticsId});
			while(cursor.moveToNext()){
				oldPath = cursor.getString(cursor.getColumnIndex("path"));	
				// Each stored path is cut to its base name the same way as the file helpers do, so
				// a row for "Ann42house0-1.jpg" becomes "Bob7house0-1.jpg".
				int num = oldPath.lastIndexOf("-");
				if(num < oldPath.lastIndexOf("/"))
					num = oldPath.lastIndexOf(".");				
				oldPicName = oldPath.substring(oldPath.lastIndexOf("/")+1, num) ;
				newPath = oldPath.replace(oldPicName, picName);	
				ContentValues mediaValues = new ContentValues();
				mediaValues.put("path", newPath);
				BaseApplication.getDb().update("multimediaInfo", mediaValues, "path=?", new String[]{oldPath});
			}
			cursor.close();
			//重新加载照片
	        mImageFlowFragment.refreshView(mPath);
		}
	}
    /**
     * Type 0 offers only "旧房子" (old house), 1 only "新房子" (new house), and 2 both, with old first.
     * The first item is selected, so mHouseOrder becomes 1 only for type 1, and type 2 starts at
     * 0.
     */
    private void addSpinnerItem(int type)
    {
    	List<String> data_list = new ArrayList<String>();
        switch(type)
        {
        	case 0:
        		data_list.add(0, "旧房子");
        		break;
        	case 1:
        		data_list.add(0, "新房子");
        		break;
        	case 2:
        		data_list.add(0, "旧房子");
        		data_list.add(1, "新房子");
        		break;	
        }
        ArrayAdapter<String> arr_adapter= new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, data_list);
        arr_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
        mRelocate.setAdapter(arr_adapter);
        mRelocate.setSelection(0);
        if(mRelocate.getSelectedItem().toString().equals("新房子"))
        	mHouseOrder = 1;
        else
        	mHouseOrder = 0;
    }
	
	/**
	 * Only in map mode, returns true and shows a toast when the region is already fully collected.
	 * For example, 6 of 6 households gives true. Callers use true to block the camera and saving.
	 * In history mode it always returns false.
	 */
	private boolean showToast() {
		boolean result = false;
		if(mTag.equals("MainMapView"))
		{
	 		if(mStatistic>=mPopulation ){
				Toast.makeText(EditActivity.this, "本组已经采集完毕", Toast.LENGTH_SHORT).show();
				result = true;
			}
		}
		return result;
		
	}
	private void init() {
		mNameSelector = (EditableSpinner) findViewById(R.id.nameSelector);
		mAutoTextView = (AutoCompleteTextView) findViewById(R.id.idcardAutoText);
		mDemoSpinner = (EditSpinner) findViewById(R.id.demoSelector);
		mRelocate = (Spinner)  findViewById(R.id.relocate);
		
		mStatisticsText = (TextView)  findViewById(R.id.statistics);		
		mCameraBtn = (ImageButton) findViewById(R.id.cameraBtn);
		mSaveBtn =  (Button) findViewById(R.id.saveBtn);
	    
		mCityTextView = (TextView) findViewById(R.id.city);
	    mCountyTextView = (TextView) findViewById(R.id.county);
	    mTownTextView = (TextView) findViewById(R.id.town);
	    mVillageTextView = (TextView) findViewById(R.id.village);
	    
	    mCameraBtn.setOnClickListener(this);
	    mSaveBtn.setOnClickListener(this);	    
	    mPositionBtn = (Button) findViewById(R.id.positionBtn);
	    mPositionBtn.setOnClickListener(this);
	    // The image flow fragment is looked up once here. receiveHistoryManagement looks up the
	    // same container again, and both refer to the fragment in R.id.framelayout.
	    mImageFlowFragment = (ImageFlowFragment)getSupportFragmentManager().findFragmentById(R.id.framelayout);
	    mTip = (TextView) findViewById(R.id.tip);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true shows an options menu that has no items added.
		return true;
	}
	//返回键确认退出
	 public boolean onKeyDown(int keyCode, KeyEvent event) { 
		 if (keyCode == KeyEvent.KEYCODE_BACK) {
			 new AlertDialog.Builder(this)
		    .setTitle("退出？")
		    .setMessage("确定退出，数据不保存")
		    .setPositiveButton("确定", listener)
		    .setNegativeButton("取消", listener)
		    .show();
		  } 
	    return false;
	 }
	 /**
	  * Only the positive button acts. On the map, it removes any photos taken and their pending
	  * "-1" rows. In history mode, it deletes the current photos, renames the .temp backups back
	  * to .jpg and replaces this record's media rows with the snapshot taken on entry, then
	  * returns result 103. Either way the activity finishes, and the record itself is left as it
	  * was.
	  */
	 DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
				case AlertDialog.BUTTON_POSITIVE:// "确认"按钮退出
				{   
					if(mTag.equals("MainMapView")){
		        		if(mIsCamera){
		        			deleteAllPhotos(mPath);	        			
		        			BaseApplication.getDb().delete("multimediaInfo", "statisticsId=?", new String[] { "-1" });    
		        		}
					}else{//跳转到History manager
			        	deleteAllPhotos(mPath);	
			        	String dir = mPath.substring(0,mPath.lastIndexOf("/")+1);
			        	renameAllTempToJpg(dir);
			        	   BaseApplication.getDb().delete("multimediaInfo", "statisticsId=?", new String[] { mStatisticsId });   
					    for(ContentValues v : mMediaHistory )
					        	BaseApplication.getDb().insert("multimediaInfo", null, v);
					    Intent intent = new Intent();//原页面就不跳转了
					    setResult(103, intent);
					}					
		            finish();  break;		           
				}
				}
			}
		 };
	     @Override
	    public void onClick(View v) {
	        switch(v.getId()){
	        	case R.id.cameraBtn:
	        		if(!showToast()){
			        	if(mNameSelector.getText().toString().equals("")||mAutoTextView.getText().toString().equals(""))
			        	{
			        		Toast.makeText(EditActivity.this, "姓名、身份证号不能为空", Toast.LENGTH_SHORT).show();
				        	break;
			        	}
			        	if(mDemoSpinner.getText().toString().trim().equals("无房或由他人采集"))
			        	{
			        		Toast.makeText(EditActivity.this, "无房不需拍照" , Toast.LENGTH_SHORT).show();
			        		break;
			        	}	        		
			        	String name = mNameSelector.getText().toString();
			        	String idcard = mAutoTextView.getText().toString();
			        	// Before the first photo of a new record, any leftover photos with the
			        	// same base name are deleted, so numbering starts again from the plain
			        	// name.
			        	if(mTag.equals("MainMapView")&&!mIsCamera){//第一次拍照，避免相同名称的照片保存出现
				        	String curPointPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/MobileSTP/";
				        	curPointPath = curPointPath +mCity +"/" +mCounty +"/"+mTown+"/"+mVillage+"/"+mVillage+"照片/";
				        	curPointPath = curPointPath + name+idcard+"house"+mHouseOrder+".jpg";  
		        		    deleteAllPhotos(curPointPath);
				        }
		        		name = name + idcard + "house" + mHouseOrder;
			        	openCamera(name);
	        		}        	
	        		break;
	        	case R.id.positionBtn:
	        		// Takes the map's current position as the household's coordinates if it is
	        		// reported usable. Setting mIsCorrect lets a "buttonPress" record be saved.
	        		if(MainMapview.GetPosition().IsPositionUseful() == true){
	        		  locLat=String.valueOf(MainMapview.GetPosition().GetLat());
	        		  locLon=String.valueOf(MainMapview.GetPosition().GetLng());
	        		  mIsCorrect = true;
	        		  Toast.makeText(EditActivity.this, "点位坐标已经修改",Toast.LENGTH_LONG).show();
	        		}
	        		else
	        		  Toast.makeText(EditActivity.this, "当前定位信息失效",Toast.LENGTH_LONG).show();
	        		break;
	        	case R.id.saveBtn:
	        		//绑定数据库 地理信息，存照片路径，修改数据库采集户数
	        		
	        		//修改poor info 采集户数 以及relocate
	        		//修改数据库上传次数，能使采集信息上传 
	        		//维护表数据一致 ，状态以及 备注
	        		if(mType.equals("buttonPress")&&!mIsCorrect){
	        			Toast.makeText(EditActivity.this, "请先在房屋底下修正坐标信息", Toast.LENGTH_LONG).show();
	        			break;
	        		}
	        		if(mNameSelector.getText().toString().equals("")||mAutoTextView.getText().toString().equals(""))
		        	{//异常处理
		        		Toast.makeText(EditActivity.this, "姓名、身份证号不能为空", Toast.LENGTH_SHORT).show();
	        			break;
		        	}
	        		// A mark of type 0 at index 2 may not carry one of the relocation marks listed
	        		// below. Such a mark is refused with a toast before any write happens.
	        		if(mDemoSpinner.getType()==0&&mDemoSpinner.getIndex()==2){//无备注 且 选摆未搬迁
	        			 String tmp_mark = mDemoSpinner.getText();//去除易地扶贫已经搬迁等信息避免误删。
	        			 if(tmp_mark.equals("2016已搬迁")||tmp_mark.equals("2017已搬迁")||tmp_mark.equals("未搬迁")||tmp_mark.equals("非搬迁户")||tmp_mark.equals("无房或由他人采集")){
	        				 Toast.makeText(EditActivity.this, "精准扶贫数据备注应避免使用易地扶贫备注：" + tmp_mark, Toast.LENGTH_SHORT).show();
		        			 break;
	        			 }
	        		}	        		
		        	if(!showToast())//处理toast
		        	{//可以点击保存按钮的情况
		        		if(mTag.equals("MainMapView")){
		        			if(!mDemoSpinner.getText().toString().trim().equals("无房或由他人采集"))
			        		{//有房
			        			// A new record with a house needs a photo session and at least two
			        			// photos. A "no house" mark skips both checks.
			        			if(!mIsCamera||mImageFlowFragment.getPhotoCount()==0)
			        			{//0张
			        				Toast.makeText(EditActivity.this, "请拍照", Toast.LENGTH_SHORT).show();
				        			break;
			        			}
			        			if(mImageFlowFragment.getPhotoCount()<2)
			        			{//小于两张
			        				Toast.makeText(EditActivity.this, "必须拍摄两张照片", Toast.LENGTH_SHORT).show();
				        			break;
			        			}
			        		}
		        			//可以保存信息 且（无房 或者 有房有两张照片）
			        	   	saveDatabase();
		        		}else if(mTag.equals("HistoryRecordManagement")){//更新数据库语句不一样！最后跳转的目标对象不一样来MainActivity
		        			if(!mDemoSpinner.getText().toString().trim().equals("无房或由他人采集"))
			        		{//有房
			        			if(mImageFlowFragment.getPhotoCount()==0)
			        			{//0张
			        				Toast.makeText(EditActivity.this, "请拍照", Toast.LENGTH_SHORT).show();
				        			break;
			        			}
			        			if(mImageFlowFragment.getPhotoCount()<2)
			        			{//至少有两张不然不用保存
			        				Toast.makeText(EditActivity.this, "必须拍摄两张照片", Toast.LENGTH_SHORT).show();
				        			break;
			        			}
			        		}else if(mImageFlowFragment.getPhotoCount()>0)//从有房到无房，删除照片
			        		{
			        			deleteAllPhotos(mPath);
			        		}
		        			// Deleting the .temp files only after a successful update commits the
		        			// edit. If the update fails, the backups stay in place for a later
		        			// discard.
		        			if(updateDatabase()){
		        				//直接关闭，mediaHistory作废掉
		        				String dir = mPath.substring(0,mPath.lastIndexOf("/")+1);
		        				deleteAllTempPhotos(dir);

		        		    	Intent intent = new Intent();//原页面就不跳转了
		        				SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss"); 
		        				intent.putExtra("name", mNameSelector.getText()); 
		        				intent.putExtra("idcard", mAutoTextView.getText().toString());//修改是注意在History Record 重新给采集信息布排这个变量名字和身份证号
		        				// Result 102 carries the possibly changed name and ID back to the
		        				// caller.
		        				setResult(102, intent);
		        				Toast.makeText(EditActivity.this, "数据已修改",Toast.LENGTH_LONG).show();
		        				finish();
		        			}		        			
		        		}		        		
			    }
	        		break;
	        	case R.id.deleteBtn:
	        		SQLiteDatabase db =   BaseApplication.getDb() ;		
					int sid,poorId;
				     //名字和身份证重复检测
					Cursor cursor = db.rawQuery("select * from statisticsInfo,poorInfo where statisticsInfo.poorId = poorInfo.poorId and name = ? and idcard = ? and regionId = ? and statisticsId = ?" ,new String[]{mOldName,mOldIDCard,mRegionId,mStatisticsId});
					if(cursor.moveToNext())
					{
						sid = cursor.getInt(cursor.getColumnIndex("statisticsId"));
						poorId = cursor.getInt(cursor.getColumnIndex("statisticsInfo.poorId"));
						//删除数据库相关联信息
						BaseApplication.getDb().execSQL("delete from statisticsInfo where statisticsId = ?", new Object[]{sid});
						BaseApplication.getDb().execSQL("delete from multimediaInfo where statisticsId = ?", new Object[]{sid});						
						//删除这条记录的照片及进入修改时备份的 temp 照片
						deleteAllPhotos(mPath);
						deleteAllTempPhotos(mPath.substring(0,mPath.lastIndexOf("/")+1));
						//并且相对应更新PoorInfo 的status
						updatePoorinfoStatus(poorId);
						//更新regionStatus
						updateRegionStatus();
					}
					cursor.close();
					
	        		
	        	    Intent intent = new Intent();//原页面已经被删掉了
					setResult(109, intent);

					Toast.makeText(EditActivity.this, "数据已删除", Toast.LENGTH_LONG).show();
					finish();
					break;
	        	// Opens the add screen with this screen's place, location, region and mode, then
	        	// finishes, so going back does not return here.
	        	case R.id.addBtn:{
	        		Intent intent1 = new Intent(EditActivity.this, AddInfoActivity.class);  
	        		intent1.putExtra("username", mUsername);    
	        		intent1.putExtra("login_city", mCity);     
	        		intent1.putExtra("login_county", mCounty);   
	        		intent1.putExtra("login_town", mTown);   
	        		intent1.putExtra("login_village", mVillage);  
	        		intent1.putExtra("loc_latitude", locLat);   
	        		intent1.putExtra("loc_longitude", locLon);
	                intent1.putExtra("satellites", mSateLlite);
	                intent1.putExtra("regionId", mRegionId);
	                intent1.putExtra("flag", mTag);
	                intent1.putExtra("type", mType);
	                startActivity(intent1);  
	                finish();
	        		break;	
	        	}
	        }
	    }
	     /**
	      * Returns false as soon as any photo row of this record, or of the pending "-1" rows, has
	      * exactly the same longitude and latitude strings as locLon and locLat, and true
	      * otherwise.
	      */
	     private boolean positionCheck(){
	    	 SQLiteDatabase db =   BaseApplication.getDb() ;
				Cursor cursor = db.rawQuery("select longitude,latitude from multimediaInfo where statisticsId =?", new String[]{mStatisticsId==null?"-1":mStatisticsId});
				String lng,lat;
				boolean result=true;
				//只要一个匹配就不进行点位坐标修正
				while(cursor.moveToNext()){			
					lng=cursor.getString(cursor.getColumnIndex("longitude"));
					lat=cursor.getString(cursor.getColumnIndex("latitude"));
					if(locLon.equals(lng)&&locLat.equals(lat)){//无需修正
						result=false;
						break;
					}
				}
		        cursor.close();
		        return result;
	     }
		/**
		 * This updates the existing statistics row in place. oldPoorId is the person the record
		 * pointed to on entry, found by the original name, ID card and region. When the name or ID
		 * card changed, the row is re-pointed to the person matching the new name and ID card, and
		 * both people's status is recomputed. The region count is refreshed last.
		 */
		private boolean updateDatabase() {
			//更新数据库，维护数据一致
			ContentValues contentvalues = new ContentValues();
			// Each update stamps the record with the current local time in the same format that
			// saveDatabase uses.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss"); 
        	Date curDate =    new  Date(System.currentTimeMillis());//获取当前时间       	
        	mCollectTime = formatter.format(curDate); 	
        	String mark = mDemoSpinner.getText().toString();
        	contentvalues.put("collectionTime", mCollectTime);	
        	contentvalues.put("mark", mark);   
            contentvalues.put("dirpath",mPath);
            contentvalues.put("loc_latitude",locLat);
            contentvalues.put("loc_longitude",locLon);
            contentvalues.put("houseOrder", mHouseOrder);  
			//维护数据用词条信息
			int newPoorId = -1,oldPoorId = -1;
			SQLiteDatabase db = BaseApplication.getDb() ;  
			String whereClause = "select * from poorInfo where name=? and idcard=? and regionId=?";
			// The original person is found by the name, ID and region from when the record loaded.
			// If several rows match, the last one read is used, and if none does, oldPoorId stays
			// -1.
			Cursor cursor = db.rawQuery(whereClause, new String[]{mOldName,mOldIDCard,mRegionId});
			while(cursor.moveToNext()){
				oldPoorId = cursor.getInt(cursor.getColumnIndex("poorId"));
			}
			cursor.close();
			if(!mOldName.equals(mNameSelector.getText())||!mOldIDCard.equals(mAutoTextView.getText().toString())){//修改了姓名或身份证号
				cursor = db.rawQuery(whereClause, new String[]{mNameSelector.getText(),mAutoTextView.getText().toString(),mRegionId});
				while(cursor.moveToNext()){
					newPoorId = cursor.getInt(cursor.getColumnIndex("poorId"));
					mPoorId = newPoorId;
				}
				cursor.close();
				// Returning false before any write leaves the record and the photo backups
				// untouched, so the user can correct the name or discard the edit.
				if(newPoorId == -1){//组里没有这个姓名和身份证号的人
					Toast.makeText(EditActivity.this, "该组不存在该姓名和身份证", Toast.LENGTH_SHORT).show();
					return false;
				}
				contentvalues.put("poorId", newPoorId);
				db.update("statisticsInfo", contentvalues, "statisticsId=?", new String[]{mStatisticsId});
				//更新采集信息
				updatePoorinfoStatus(newPoorId);
			}else{//只改了备注或者 Relocate
				db.update("statisticsInfo", contentvalues, "statisticsId=?", new String[]{mStatisticsId});
			}
			//维护同mark
			ContentValues keepMarkSame = new ContentValues();
			keepMarkSame.put("mark", mark);
			// Every other record of the same person takes the new mark, so one person's rows never
			// disagree on it.
			db.update("statisticsInfo", keepMarkSame, "poorId = ? and mark != ?", new String[]{String.valueOf(mPoorId),mark});
			//更新采集信息
			updatePoorinfoStatus(oldPoorId);
			//更新采集户数
			updateRegionStatus();
			return true;
		}
		/**
		 * Returns true on the first poorInfo row in the region whose name equals recordName, and
		 * false when none does.
		 */
		private boolean isExistNameRecord(String recordName){
			boolean result = true;
			Cursor cursor = BaseApplication.getDb().rawQuery("select * from poorInfo where regionId=?", new String[]{mRegionId});
			while(cursor.moveToNext()){
				String name=cursor.getString(cursor.getColumnIndex("name"));
				if(name.equals(recordName)){cursor.close();return result;}
			}
			cursor.close();
			result =false;
			return result;
		}
		/**
		 * Inserts a new record for the bound person. The name must exist in the region, and
		 * mPoorId is taken as already set by the name and ID listeners.
		 */
		private void saveDatabase() {
			if(mNameSelector.getText() == null){
				Toast.makeText(EditActivity.this, "姓名为空", Toast.LENGTH_SHORT).show();
			}else if(!isExistNameRecord(mNameSelector.getText())){//名字存在于数据库中才能正常收集信息
				Toast.makeText(EditActivity.this, "不存在村民"+mNameSelector.getText(), Toast.LENGTH_SHORT).show();
			}else{
				String mark = mDemoSpinner.getText().toString();
				SQLiteDatabase db = BaseApplication.getDb() ;  
				ContentValues contentvalues = new ContentValues();
	            contentvalues.put("gatherers", mUsername);    
	            SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss"); 
	        	Date curDate =    new  Date(System.currentTimeMillis());//获取当前时间       	
	        	mCollectTime = formatter.format(curDate); 	
	        	contentvalues.put("collectionTime", mCollectTime);	
	        	contentvalues.put("mark", mark);         	        
	            String curPointPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/MobileSTP/";
	            curPointPath = curPointPath +mCity +"/" +mCounty +"/"+mTown+"/"+mVillage+"/"+mVillage+"照片/";
	            // The stored dirpath is the base name with no "-n" counter, for example
	            // ".../Ann42house0.jpg". That matches how the file helpers find every numbered
	            // photo of the record.
	            String name =  mNameSelector.getText() + mAutoTextView.getText().toString()+ "house"+mHouseOrder +".jpg";
	            mPath = curPointPath + name ;
	            contentvalues.put("dirpath",mPath);
	            contentvalues.put("loc_latitude",locLat);
	            contentvalues.put("loc_longitude",locLon);
	            contentvalues.put("houseOrder", mHouseOrder);  
	            contentvalues.put("poorId", mPoorId);	           
	            // SQLiteDatabase.insert returns the new row id, or -1 on failure. That is why the
	            // string "-1" is checked below.
	            mStatisticsId=String.valueOf(db.insert("statisticsInfo", null, contentvalues));
	            if(mStatisticsId.equals("-1"))
	            {
	            	Toast.makeText(EditActivity.this, "数据保存失败", Toast.LENGTH_LONG).show();
	            }
	            else {
					ContentValues mediaValues = new ContentValues();
					mediaValues.put("statisticsId", mStatisticsId);
					// The photos taken before saving were stored under "-1". Here they are handed
					// to the new record.
					db.update("multimediaInfo", mediaValues, "statisticsId=?", new String[] { "-1" }); 
					//维护同poor info mark相同
					ContentValues keepMarkSame = new ContentValues();
					keepMarkSame.put("mark", mark);
					db.update("statisticsInfo", keepMarkSame, "poorId = ? and mark != ?", new String[]{String.valueOf(mPoorId),mark});
					//更新采集信息
					updatePoorinfoStatus(mPoorId);
					//更新采集户数
					updateRegionStatus(); 
					Toast.makeText(EditActivity.this, "数据已保存", Toast.LENGTH_LONG).show();
					finish();
	            }
			}
		}
		
		/**
		 * Sets a person's status from their saved records. No records gives 0. A relocate value of
		 * 0, or a mark of type 1 at index 2 or 3, gives 3. Otherwise one record gives its
		 * houseOrder+1, so an old-house record gives 1 and a new-house record gives 2, and two or
		 * more records give 3. upload is reset to 0 at the same time.
		 */
		private void updatePoorinfoStatus(long pid){
			SQLiteDatabase db = BaseApplication.getDb();
			Cursor cursor = db.rawQuery("select houseOrder from statisticsInfo where poorId = ?", new String[]{String.valueOf(pid)});
			int status = 0;
			List<Integer> orderList =  new ArrayList<Integer>();
			while(cursor.moveToNext()){
				orderList.add(cursor.getInt(0));
			}
			cursor.close();
			if(orderList.size()==0) {
				status = 0;
			}else{
				if(mCurrentRelocate==0)
					status = 3;
				else if(mDemoSpinner.getType()==1&&(mDemoSpinner.getIndex()==2||mDemoSpinner.getIndex()==3))
					status = 3;
				else {
					if(orderList.size()==1)
						status = orderList.get(0)+1;
					else 
						//两次记录 作为巳移 
						status = 3;
				}
			}
			ContentValues values = new ContentValues();
			values.put("status", status);
			values.put("upload", 0);
			//传入的是poor  id
			db.update("poorInfo", values, "poorId = ?", new String[]{String.valueOf(pid)});
		}
		/**
		 * The region's "statistics" column is recounted as the number of its people with status 3,
		 * so it only ever counts fully collected households.
		 */
		private void updateRegionStatus(){
			//注意region status 只更新第三种状态！
			//region record会被修改，需要重新考虑更新！
			SQLiteDatabase db = BaseApplication.getDb();
			if(!mRegionId.equals(""))
			{
				Cursor cursor = db.rawQuery("select count(*) from poorInfo where regionId = ? and status = ?", new String[]{mRegionId,"3"});
				if(cursor.moveToNext())
				{
					ContentValues regionValues = new ContentValues();
					regionValues.put("statistics", cursor.getInt(0));
					db.update("region", regionValues, "regionId = ?", new String[]{mRegionId});
				}
				cursor.close();
			} 
		}
		//打开自定义相机拍照
	    private void openCamera(String picName){	 
	    	// Two photos is the limit, so a third attempt only shows a toast.
	    	if(mImageFlowFragment.getPhotoCount()>=2) {
	    		Toast.makeText(EditActivity.this, "必须拍摄两张照片", Toast.LENGTH_SHORT).show();
			}
	    	else {
	    		  	  Intent intent = new Intent(EditActivity.this, DIYCamera.class);
	    			    String curPointPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/MobileSTP/";
	    			    curPointPath = curPointPath +mCity +"/" +mCounty +"/"+mTown+"/"+mVillage+"/"+mVillage+"照片/";
	    			    String name =   picName + ".jpg";
	    			    File myCaptureFile =  new File(curPointPath);
	    			    if(!myCaptureFile.exists()) myCaptureFile.mkdirs();   
	    			    //避免重名
	    			    name = getNewNameWithSuffix(curPointPath, name);
	    			    String fileName = curPointPath + name;
	    			    mPath = fileName;
	    				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(fileName)));
	    				startActivityForResult(intent, 100);     
	    	}
	    }
	    
		/**
		 * Request 100 is the camera. On success, the photo at mPath is watermarked, shown in the
		 * image flow and recorded in multimediaInfo. A cancelled shot returns early, and
		 * super.onActivityResult is skipped. Request 104 is forwarded straight to the image flow
		 * fragment.
		 */
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			switch(requestCode){       	 
		        case 100: 
		        { 
		           if( resultCode == RESULT_OK) 
		           { 
		               Bundle bundle = data.getExtras();
		               mAzimuth = String.valueOf(bundle.getFloat("Angle"));
		               mSateLlite = bundle.getInt("Satellite");
		               double Lat = bundle.getDouble("Lat");
		               double Lng = bundle.getDouble("Lng"); 
		               
		               // A latitude or longitude of exactly 0 from the camera is replaced by the
		               // household's own coordinates when those are known.
		               if(Lat==0&&locLat!=null) Lat = Double.valueOf(locLat);
		               if(Lng==0&&locLon!=null) Lng  = Double.valueOf(locLon);
		               SimpleDateFormat formater = new  SimpleDateFormat("yyyy-MM-dd" , Locale.CHINA); 
		               Date curDate =    new  Date(System.currentTimeMillis());//获取当前时间   
		               String date = formater.format(curDate);
		               //照片添加时间水印
		               Bitmap bm = null;
		               try{
		            	   bm = getImage(mPath);
			        	    if(bm==null){
			        	    		Toast.makeText(this, "添加水印失败", Toast.LENGTH_SHORT).show();
			        	    }else{
			        	    	boolean sucess = addWatermarkBitmap(bm,date,bm.getWidth(),bm.getHeight());
			        	    	if(sucess)
			        	    		Toast.makeText(this, "时间水印生成成功 ", Toast.LENGTH_SHORT).show();
			        	    }
		               }catch(OutOfMemoryError e){
		            	   e.printStackTrace();
		            	   if (bm!=null) {
		            		   bm.recycle();
		            		 }  
		               }		        				
		               Intent intent = new Intent();
		               intent.putExtra("path", mPath);
		               mImageFlowFragment.onActivityResult(requestCode, resultCode, intent);
		               //保存到数据库中 
		               SQLiteDatabase db = BaseApplication.getDb();
		   	  		   ContentValues values = new ContentValues();
		   	  		// A null mStatisticsId is replaced by "-1" here, and the field keeps that
		   	  		// value until saveDatabase assigns the inserted id.
		   	  		mStatisticsId = mStatisticsId==null?"-1":mStatisticsId;
					   values.put("statisticsId", mStatisticsId);
					   values.put("path", mPath);
					   values.put("Azimuth", mAzimuth);
					   values.put("satellites", mSateLlite);
					   values.put("longitude", Lng);   
					   values.put("latitude", Lat);
				       values.put("type", 0);
		   	  		   db.insert("multimediaInfo", null, values);
		   	  		   mIsCamera = true;
		           } 
		           else
		        	   return;
		           break; 
		        } 
	        case 104:
	        	mImageFlowFragment.onActivityResult(requestCode, resultCode, data);
	        	 break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
		/**
		 * Draws the photo onto a new bitmap of the same size, then writes the date near the
		 * bottom-left corner and saves the result over mPath. The text size is the shorter side
		 * divided by 20, so a 3000x4000 photo gets 150 px text. With centre alignment, x=(width of
		 * text+20)/2 puts the text's left edge 10 px from the edge.
		 */
		private boolean  addWatermarkBitmap(Bitmap bitmap, String text,int w,int h){
			//生成带有水印的图片
			int width = w; 
			int height = h;
			Bitmap icon = Bitmap.createBitmap(width, height, Config.ARGB_8888); // 建立一个空的BItMap
	        Canvas canvas = new Canvas(icon);// 初始化画布绘制的图像到icon上

	        Paint photoPaint = new Paint(); // 建立画笔
	        photoPaint.setDither(true); // 获取跟清晰的图像采样
	        photoPaint.setFilterBitmap(true);// 过滤一些
	        Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());// 创建一个指定的新矩形的坐标
	        Rect dst = new Rect(0, 0, width, height);// 创建一个指定的新矩形的坐标
	        canvas.drawBitmap(bitmap, src, dst, photoPaint);// 将photo 缩放或则扩大到 dst使用的填充区photoPaint

	        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
	        if(width<height){
	        	textPaint.setTextSize(width / 20);
	        }else textPaint.setTextSize(height / 20);
	        textPaint.setTextAlign(Paint.Align.CENTER);
	        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
	        textPaint.setAntiAlias(true);
	        textPaint.setAlpha(15);// 15 is quite invisible and beautiful!
	        textPaint.setStyle(Style.FILL);
	        textPaint.setColor(Color.WHITE);
	        
	        canvas.drawText(text, (textPaint.measureText(text)+20)/2, height - textPaint.descent() - 10, textPaint);

	        canvas.save(Canvas.ALL_SAVE_FLAG);// 保存
	        canvas.restore();// 存储
	        // The source bitmap is recycled here, so callers must not use it after this returns.
	        bitmap.recycle();
	        return saveMyBitmap(icon, mPath);
	    }
	    /**
	     * Writes the bitmap to mPath as a JPEG at quality 100. It returns false only when the file
	     * cannot be opened for writing.
	     */
	    private boolean saveMyBitmap(Bitmap bmp, String bitName){ 
	        FileOutputStream fOut = null; 
	        File myCaptureFile = new File(mPath); 
	        try{ 
	                fOut = new FileOutputStream(myCaptureFile); 
	                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut); 
	        } catch (FileNotFoundException e){ 
	                 e.printStackTrace(); 
	                 return false; 
	        } finally
	        { 
	                if(fOut != null) 
	                { 
	                        try 
	                        { 
	                                fOut.flush(); 
	                                fOut.close(); 
	                        }catch (IOException e) 
	                        { 
	                        	e.printStackTrace(); 
	                        } 
	                } 
	        } 
	        return true;
	      }  

		 /**
		  * The first decode only fills in the bounds. With a sample size of 1, the second decode
		  * loads the photo at full resolution, which is where the caller's OutOfMemoryError can
		  * arise.
		  */
		 private Bitmap getImage(String path) {
		        BitmapFactory.Options newOpts = new BitmapFactory.Options();
		        newOpts.inJustDecodeBounds = true;
		        Bitmap bitmap = BitmapFactory.decodeFile(path, newOpts);
		        newOpts.inJustDecodeBounds = false;
		        //不压缩，按原分辨率解码
		        newOpts.inSampleSize = 1;
		        bitmap = BitmapFactory.decodeFile(path, newOpts);
		        return bitmap;
		    }
		/**
		 * Copies the file in 5 KB chunks. The finally block closes the raw streams even when a
		 * read or write throws, and the IOException still reaches the caller.
		 */
		public void copyFile(File sourceFile, File targetFile) throws IOException 
		{
			//新建文件输入流并对它进行缓冲  
			FileInputStream input = new FileInputStream(sourceFile);  
			BufferedInputStream inBuff=new BufferedInputStream(input);  
			FileOutputStream output = null;
			try {
				//新建文件输出流并对它进行缓冲  
				output = new FileOutputStream(targetFile);  
				BufferedOutputStream outBuff=new BufferedOutputStream(output);  
				// 缓冲数组  
				byte[] b = new byte[1024 * 5];  
				int len;  
				while ((len =inBuff.read(b)) != -1)
				{  
				    outBuff.write(b, 0, len);  
				}  
				// 刷新此缓冲的输出流  
				outBuff.flush();  
				// 关闭流  
				inBuff.close();  
				outBuff.close();  
				output.close();  
				input.close();  
			} finally {
				// 读写出错时也关闭两个文件流
				input.close();
				if(output != null) output.close();
			}
		} 
		/**
		 * Returns true when Integer.parseInt accepts the text. getNewNameWithSuffix uses it to
		 * recognise a "-n" counter.
		 */
		public boolean isInteger(String str) {  
			boolean bInteger = false;
			try{
			   Integer.parseInt(str);
			   bInteger = true;
			}
			catch(NumberFormatException e){
			   bInteger = false;
			}
			return bInteger;
	    }
		/**
		 * Creates the folder if it is missing, then reports whether newName exists in it.
		 */
		public boolean isExistFile(String dirPath, String newName){
			File destDir = new File(dirPath);
			if (!destDir.exists()) { 
				destDir.mkdirs(); 
				}
			File file = new File(dirPath, newName);
			if(file.exists()){
				return true;
			}else {
				return false;
			}			
		}
		/**
		 * Adds or advances a "-n" counter until the name is free. For example, if
		 * "Ann42house0.jpg" exists, the name becomes "Ann42house0-1.jpg". If that exists too, its
		 * trailing "-1" is stripped because it parses as an integer, and the next try is
		 * "Ann42house0-2.jpg". Tokens split on "." are joined without the dots, so only the last
		 * dot is kept, before the suffix.
		 */
		public  String getNewNameWithSuffix(String appendPath,String oldName){
			String newName = oldName;
			int i = 1;
			while(isExistFile(appendPath, newName)){
				int position = 0;
				String[] token = newName.split("\\.");
				int length = token.length;
				String filename = "";// 文件名
				String suffix = "";// 后缀
				//获取后缀名
				if (length != 1) {// 判断是否存在后缀名
					suffix = token[length - 1];
					//获取文件名
					for (int m = 0; m < length - 1; m++) {
						filename = filename + token[m];
					}
					//-1  这种不规范情况
					if(filename.contains("-")&&filename.length()!=1){//用于多个自定义名字情况
						position = filename.lastIndexOf("-");
						int end = filename.length();		
						String counter = filename.substring(position + 1, end);
						if (isInteger(counter)) {//判断是否为数字
							filename = filename.substring(0, position);// 文件名不加杠
						}else
						    filename = newName;
					} 
				} else {
					filename = newName;
				}	
				newName = filename + "-"+i+"." + suffix;
				i++;
			}
			return newName;
			
		}
		/**
		 * Returns the result of File.renameTo, which is false when the rename does not happen.
		 */
		public boolean rename(String oldName, String newName){
			File oldNameFile = new File(oldName);
			if(oldNameFile!=null) 
				return oldNameFile.renameTo(new File(newName));
			else
				return false;
		}
	
		/**
		 * Returns true when a regular file existed at the path and its deletion was requested. A
		 * missing path or a folder returns false.
		 */
		public boolean deletePhoto(String filepath)  
		{  
			boolean result = false;
		    File file = new File(filepath);   
		    if (file.exists() && !file.isDirectory()) 
		    {  
		    	file.delete(); //删除文件
		    	result = true;
		    }   
		    return result;
		} 
		/**
		 * The name selector and the mark selector call this back when their input is complete.
		 * This activity answers by showing the "collection finished" toast, and for the mark it
		 * may also remove the photos.
		 */
		public interface ToastCallBack 
		{ 
		 public void isDataComplished(); 
		} 
	
}
