/*
 * Lists collected people, by name and ID card number, whose poorInfo status is not 0, filtered
 * through four cascading region spinners: city, county, town and village. Static lists shared by
 * the whole class hold each spinner's options and the current result rows, and the table adapter
 * reads the name and ID lists directly when it draws. QueryInitial rebuilds everything from the
 * Login region with the handlers detached, and the caller attaches them again afterwards. Choosing
 * a spinner item clears the rows, queries at that level and rebuilds the next level's options;
 * position 0, "所有", means every entry at that level. Tapping a row opens the record screen, and a
 * reply marked as changed reloads everything.
 */
package com.norrinor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.norrinor.database.BaseApplication;

import java.util.ArrayList;
import java.util.List;

public class HistoryRecordChoice extends Activity{
	/**
	 * Top to bottom the levels are city, county, town and village; each handler reads only its own
	 * spinner's selected text.
	 */
	private Spinner countySpinner,citySpinner,townSpinner,villageSpinner;
	private ListView tableView;
	private TextView collectionInfoTv;
	/**
	 * Listener instances are kept in fields so that the same objects can be detached in
	 * QueryInitial and attached again later.
	 */
	public tableViewItemClickListener tableViewListener=new tableViewItemClickListener();
	public  cityOnSelectedItemListener       cityItemListener    =new cityOnSelectedItemListener();
    public  countyOnSelectedItemListener     countyItemListener  =new countyOnSelectedItemListener();
    public  townOnSelectedItemListener       townItemListener    =new townOnSelectedItemListener();
    public  villageOnSelectedItemListener    villageItemListener =new villageOnSelectedItemListener();
	/**
	 * Current text for each region level, used as bind arguments by every level's query, so a
	 * child query sees whatever its parents last set.
	 */
	public static String cityType,countyType,townType,villageType;
	/**
	 * Name and ID card of the row most recently tapped, sent as extras to the record screen.
	 */
	public static String nameType,idcardType;
	/**
	 * Each spinner option list holds "所有" at index 0, followed by the distinct values from Region.
	 */
	public static List<String> citySelection=new ArrayList<String>();
	public static List<String> countySelection=new ArrayList<String>();
	public static List<String> townSelection=new ArrayList<String>();
	public static List<String> villageSelection=new ArrayList<String>();
	/**
	 * nameSelection and idcardSelection are parallel: index i of both comes from the same poorInfo
	 * row, and the table shows it at row i + 1 because of the header row.
	 */
	public static List<String> nameSelection=new ArrayList<String>();
	public static List<String> idcardSelection=new ArrayList<String>();
	/**
	 * Positions most recently chosen; each handler compares its own position with defaultPos to
	 * detect the "所有" entry.
	 */
	public int cityPos,countyPos,townPos,villagePos;
	/**
	 * Index of the "所有" entry that begins every spinner list.
	 */
	private static final int defaultPos=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_record_search_new);
		countySpinner=(Spinner)findViewById(R.id.countySpinner);
        citySpinner=(Spinner)findViewById(R.id.citySpinner);
        townSpinner=(Spinner)findViewById(R.id.townSpinner);
        villageSpinner=(Spinner)findViewById(R.id.villageSpinner);
        tableView=(ListView)findViewById(R.id.nameTable);
        collectionInfoTv=(TextView)findViewById(R.id.collectionInfo);

        // The spinners must have adapters and selections before the handlers are attached below.
        QueryInitial();        
        citySpinner.setOnItemSelectedListener(cityItemListener);
        countySpinner.setOnItemSelectedListener(countyItemListener);
        townSpinner.setOnItemSelectedListener(townItemListener);
        villageSpinner.setOnItemSelectedListener(villageItemListener);        
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 106 is the request code used when opening a record. With result 107, the returned
        // intent must carry extras, since getExtras() is used without a check.
        if(requestCode==106 && resultCode==107){
        	// When "IsChange" is false the current filter and rows are kept as they are.
        	if(data.getExtras().getBoolean("IsChange")){
        		QueryInitial();
        		// QueryInitial leaves the spinners without listeners; attach them again, as onCreate does.
        		citySpinner.setOnItemSelectedListener(cityItemListener);
        		countySpinner.setOnItemSelectedListener(countyItemListener);
        		townSpinner.setOnItemSelectedListener(townItemListener);
        		villageSpinner.setOnItemSelectedListener(villageItemListener);
        	}
        }
        // Every request and result code is passed on to the superclass, including the ones handled
        // above.
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Resets the screen to the logged-in user's region, then loads the records of that single
	 * village.
	 */
	public void QueryInitial(){
		// The handlers below clear the shared lists and rerun queries, so they are detached while
		// adapters and selections are rebuilt here. The caller attaches them again afterwards.
		citySpinner.setOnItemSelectedListener(null);
        countySpinner.setOnItemSelectedListener(null);
        townSpinner.setOnItemSelectedListener(null);
        villageSpinner.setOnItemSelectedListener(null);
        // The adapter reads these lists, so they are emptied before any query adds to them.
        nameSelection.clear();          
        idcardSelection.clear();  
        
        // The types are set before any spinner is filled, because each child spinner's query binds
        // the parent types.
        cityType=Login.city;
        countyType=Login.county;
        townType=Login.town;
        villageType=Login.village;
        // The order city, county, town, village matters: each step filters Region by the levels
        // already set.
        citySpinnerData();    
		setSpinnerItemSelectedByValue(citySpinner, Login.city);
		countySpinnerData();
		setSpinnerItemSelectedByValue(countySpinner, Login.county);
		townSpinnerData();
		setSpinnerItemSelectedByValue(townSpinner, Login.town);
		villageSpinnerData();
		setSpinnerItemSelectedByValue(villageSpinner, Login.village);
		
		// Filters on all four levels at once, so only records of exactly the Login village are
		// counted.
		Cursor cursorVillageName= BaseApplication.getDb().rawQuery("select * from poorInfo where poorInfo.status != 0 and regionId in (select regionId from Region where city = ? and county = ? and town = ? and village = ?)",new String[]{cityType,countyType,townType,villageType});
		while(cursorVillageName.moveToNext()){
            nameSelection.add(cursorVillageName.getString(cursorVillageName.getColumnIndex("name")));
            idcardSelection.add(cursorVillageName.getString(cursorVillageName.getColumnIndex("idcard")));
        }        
		// The label joins the four region names with the count; for example, 12 returned rows end
		// the text with "已采集12人".
		collectionInfoTv.setText(""+cityType+countyType+townType+villageType+"已采集"+nameSelection.size()+"人");
        // A new adapter is set so that the list redraws from the refilled shared lists.
        TableShowAdapter tableShowAdapter=new TableShowAdapter(this);
        tableView.setAdapter(tableShowAdapter);
        tableView.setOnItemClickListener(tableViewListener);     
        // The rows have already been copied into the lists, so the cursor can be closed after the
        // adapter is set.
        cursorVillageName.close();
	}
	
	public void tableViewUpdate(String sqlString){
		// Passes null arguments, so the SQL must contain no ? placeholders; the all-cities query
		// is the only caller here.
		tableViewUpdate(sqlString,null);
	}
	
	// 带参数绑定的查询，避免区域名拼接进SQL
	public void tableViewUpdate(String sqlString,String[] args){
		// Rows are appended, not replaced, so callers clear nameSelection and idcardSelection
		// first, or old rows would remain.
		Cursor cursorVillage= BaseApplication.getDb().rawQuery(sqlString,args);
		while (cursorVillage.moveToNext()) {                       
            nameSelection.add(cursorVillage.getString(cursorVillage.getColumnIndex("name")));   
            idcardSelection.add(cursorVillage.getString(cursorVillage.getColumnIndex("idcard")));   
        }    	        	    
		cursorVillage.close();
		// Setting a new adapter on every update makes the list redraw with the new row count.
		TableShowAdapter tableShowAdapter=new TableShowAdapter(this);
        tableView.setAdapter(tableShowAdapter);
        tableView.setOnItemClickListener(tableViewListener); 
	}
	
	// 根据值， 自动选中Spinner中的item  
	public static void setSpinnerItemSelectedByValue(Spinner spinner,String value){  
	     SpinnerAdapter apsAdapter= spinner.getAdapter();
         int  k= apsAdapter.getCount();
         // Linear scan over the adapter items that compares each item's toString; the first match
         // wins.
         for(int i=0;i<k;i++){
             if(value.equals(apsAdapter.getItem(i).toString())){  
                 spinner.setSelection(i,true);// 默认选中项  
                 break;
             }
         }
	}
	/**
	 * Replaces the city options with "所有" plus every distinct city; the new adapter wraps the
	 * static list directly.
	 */
	public void citySpinnerData(){
		citySelection.clear();
		citySelection.add("所有");
		Cursor cursorCity= BaseApplication.getDb().rawQuery("select distinct city from Region",null);
		while (cursorCity.moveToNext()) {                    
			citySelection.add(cursorCity.getString(cursorCity.getColumnIndex("city")));
        }  	
	    ArrayAdapter<String> cityAdapter=new ArrayAdapter<String>(this, R.layout.simple_spinner_item, citySelection);
	    cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
	    citySpinner.setAdapter(cityAdapter);
	    cursorCity.close();
	}
	public void countySpinnerData(){
        countySelection.clear();
	    countySelection.add("所有");
	    // Binds cityType, so cityType must be set before this runs; a city with no Region rows
	    // leaves only "所有".
	    Cursor cursorCounty= BaseApplication.getDb().rawQuery("select distinct county from Region where city = ?",new String[]{cityType});
        while (cursorCounty.moveToNext()) {                    
            countySelection.add(cursorCounty.getString(cursorCounty.getColumnIndex("county")));
        }  	
	    ArrayAdapter<String> countyAdapter=new ArrayAdapter<String>(this, R.layout.simple_spinner_item, countySelection);
	    countyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
	    countySpinner.setAdapter(countyAdapter);
	    cursorCounty.close();
	}
	public void townSpinnerData(){
        townSelection.clear();
       	townSelection.add("所有");
        // Binds both city and county, so both types must already hold the parent selections.
        Cursor cursorTown= BaseApplication.getDb().rawQuery("select distinct town from Region where city = ? and county = ?",new String[]{cityType,countyType});
        while (cursorTown.moveToNext()) {                    
            townSelection.add(cursorTown.getString(cursorTown.getColumnIndex("town")));
        }    		    
	    ArrayAdapter<String> townAdapter=new ArrayAdapter<String>(this, R.layout.simple_spinner_item, townSelection);
	    townAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
	    townSpinner.setAdapter(townAdapter); 
	    cursorTown.close();
	}
	public void villageSpinnerData(){
        villageSelection.clear();
        villageSelection.add("所有");
        // Binds city, county and town; the village options are therefore limited to the chosen
        // town.
        Cursor cursorVillage= BaseApplication.getDb().rawQuery("select distinct village from Region where city = ? and county = ? and town = ?",new String[]{cityType,countyType,townType});
        while (cursorVillage.moveToNext()) {                    
            villageSelection.add(cursorVillage.getString(cursorVillage.getColumnIndex("village")));
        }	
	    ArrayAdapter<String> villageAdapter=new ArrayAdapter<String>(this, R.layout.simple_spinner_item, villageSelection);
	    villageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
	    villageSpinner.setAdapter(villageAdapter);
	    cursorVillage.close();
	}

	/**
	 * Handles a city choice: resets the rows, queries at city scope and rebuilds the county
	 * options.
	 */
	class cityOnSelectedItemListener implements AdapterView.OnItemSelectedListener{
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            // Cleared first because tableViewUpdate only appends to the lists.
            nameSelection.clear();          
            idcardSelection.clear();  
            // When position 0 is chosen, cityType becomes the "所有" text itself; only queries that
            // ignore cityType run in that branch.
            cityType=citySpinner.getSelectedItem().toString();
            cityPos=arg2;
            // "所有" city: the lower spinners are turned off and every record with a status other
            // than 0 is shown, whatever its region.
            if(cityPos == defaultPos){
            	townSpinner.setClickable(false);
                countySpinner.setClickable(false);
                villageSpinner.setClickable(false);
                townSpinner.setEnabled(false);
                countySpinner.setEnabled(false);
                villageSpinner.setEnabled(false);
            	
            	String sqlString="select * from poorInfo where poorInfo.status != 0";
            	tableViewUpdate(sqlString);
            	String textString=""+"所有市已采集"+nameSelection.size()+"人";
            	collectionInfoTv.setText(textString);
            }
            else {        
                nameSelection.clear();          
                idcardSelection.clear();  
                // County goes back to "所有", so the displayed scope matches the city-wide rows
                // queried below.
                countySpinner.setSelection(defaultPos);
                countySpinner.setClickable(true);
                countySpinner.setEnabled(true);
                String sqlString="select * from poorInfo where poorInfo.status != 0 and regionId in (select regionId from Region where city = ?)";
            	tableViewUpdate(sqlString,new String[]{cityType});
            	
            	// Runs after cityType is updated, so the county list holds only the counties of
            	// the new city; for example, choosing a city at position 2 lists "所有" followed by
            	// that city's counties.
            	countySpinnerData();
            	String textString=""+cityType+"所有县已采集"+nameSelection.size()+"人";
            	collectionInfoTv.setText(textString);
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
	}
	
	/**
	 * Handles a county choice one level down: "所有" falls back to city scope, any other value
	 * narrows to the county and rebuilds the town options.
	 */
	class countyOnSelectedItemListener implements AdapterView.OnItemSelectedListener{
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			nameSelection.clear();          
            idcardSelection.clear();  
			countyType =countySpinner.getSelectedItem().toString();
			countyPos=arg2;
			// Town and village are turned off because no single county is chosen to filter them
			// by.
			if(countyPos == defaultPos){ 
				townSpinner.setClickable(false);
				villageSpinner.setClickable(false);
				townSpinner.setEnabled(false);
				villageSpinner.setEnabled(false);
				String sqlString="select * from poorInfo where poorInfo.status != 0 and regionId in (select regionId from Region where city = ?)";
            	tableViewUpdate(sqlString,new String[]{cityType});
            	String textString=""+cityType+"所有县已采集"+nameSelection.size()+"人";
            	collectionInfoTv.setText(textString);
            }
			else{        
				nameSelection.clear();          
				idcardSelection.clear();  
				// Town goes back to "所有" before its options are rebuilt for the new county.
				townSpinner.setSelection(defaultPos);
				townSpinner.setClickable(true);
				townSpinner.setEnabled(true);
				String sqlString="select * from poorInfo where poorInfo.status != 0 and regionId in (select regionId from Region where city = ? and county = ?)";
            	tableViewUpdate(sqlString,new String[]{cityType,countyType});
            	
            	townSpinnerData();
            	String textString=""+cityType+countyType+"所有乡已采集"+nameSelection.size()+"人";
            	collectionInfoTv.setText(textString);
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
	}
	
	/**
	 * Handles a town choice: "所有" falls back to county scope, any other value narrows to the town
	 * and rebuilds the village options.
	 */
	class townOnSelectedItemListener implements AdapterView.OnItemSelectedListener{
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			nameSelection.clear();          
            idcardSelection.clear();  
			townType=townSpinner.getSelectedItem().toString();
			townPos=arg2;
			// Only the village spinner is turned off here; the town spinner stays usable so
			// another town can be chosen.
			if(townPos == defaultPos){
				villageSpinner.setEnabled(false);
				villageSpinner.setClickable(false);
				String sqlString="select * from poorInfo where poorInfo.status != 0 and regionId in (select regionId from Region where city = ? and county = ?)";
            	tableViewUpdate(sqlString,new String[]{cityType,countyType});
            	
            	String textString=""+cityType+countyType+"所有乡已采集"+nameSelection.size()+"人";
            	collectionInfoTv.setText(textString);
            }
			else{ 
				nameSelection.clear();          
                idcardSelection.clear();  
				villageSpinner.setSelection(defaultPos);
				villageSpinner.setEnabled(true);
				villageSpinner.setClickable(true);
				String sqlString="select * from poorInfo where poorInfo.status != 0 and regionId in (select regionId from Region where city = ? and county = ? and town = ?)";
            	tableViewUpdate(sqlString,new String[]{cityType,countyType,townType});
            	
            	villageSpinnerData();
            	String textString=""+cityType+countyType+townType+"所有村已采集"+nameSelection.size()+"人";
            	collectionInfoTv.setText(textString);
            }
		}
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
            }
	}
	
	/**
	 * Handles a village choice; it has no lower spinner, so it only requeries and relabels.
	 */
	class villageOnSelectedItemListener implements AdapterView.OnItemSelectedListener{
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			nameSelection.clear();          
            idcardSelection.clear();  
			villageType=villageSpinner.getSelectedItem().toString();
			villagePos=arg2;
			// "所有" village falls back to the town-scope query with three bind arguments.
			if(villagePos == defaultPos){ 
				String sqlString="select * from poorInfo where poorInfo.status != 0 and regionId in (select regionId from Region where city = ? and county = ? and town = ?)";
            	tableViewUpdate(sqlString,new String[]{cityType,countyType,townType});
            	String textString=""+cityType+countyType+townType+"所有村已采集"+nameSelection.size()+"人";
            	collectionInfoTv.setText(textString);
            }
			else{  			
				String sqlString="select * from poorInfo where poorInfo.status != 0 and regionId in (select regionId from Region where city = ? and county = ? and town = ? and village = ?)";
            	tableViewUpdate(sqlString,new String[]{cityType,countyType,townType,villageType});
            	String textString=""+cityType+countyType+townType+villageType+"已采集"+nameSelection.size()+"人";
            	collectionInfoTv.setText(textString);
            }
		}
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}
	
	/**
	 * Opens the record screen for the tapped person and waits for its result.
	 */
	class tableViewItemClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// Position 0 is the header row, so taps on it are ignored; position n maps to list
			// index n - 1, so a tap on position 3 reads index 2.
			if(arg2 > 0 ){
				nameType=nameSelection.get(arg2-1);
				idcardType=idcardSelection.get(arg2-1);
				Intent intent = new Intent(HistoryRecordChoice.this,HistoryRecordManagement.class);                
				intent.putExtra("name", nameType);
				intent.putExtra("idcard", idcardType);
				// Request code 106 is the value onActivityResult checks before it reloads.
				startActivityForResult(intent, 106);
			}
		}
	}
	
	/**
	 * Draws one header row followed by one row per entry in the shared lists.
	 */
	private class TableShowAdapter extends BaseAdapter{
		private Context mContext = null;
		private int index;
		public TableShowAdapter(Context context){
			this.mContext=context;
		}
        @Override
        public int getCount() {
            // One more than the record count for the header; for example, 5 records give 6 rows,
            // and 0 records still show the header.
            return nameSelection.size()+1;
        }
	    @Override
	    public Object getItem(int position) {
		    // Returns the position itself rather than the record; the click handler reads the
		    // shared lists instead.
		    return position;
	    }
	    @Override
	    public long getItemId(int position) {
		    return position;
	    }
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
		    ViewHolder holder;
		    // Recycled views keep their ViewHolder in the tag, so findViewById runs only when a
		    // row view is first inflated.
		    if(convertView == null)
		    {	
		        holder = new ViewHolder();
		        convertView = LayoutInflater.from(mContext).inflate(R.layout.name_table_item, null);
				holder.nameTv=(TextView)convertView.findViewById(R.id.nameText);
				holder.idcardTv=(TextView)convertView.findViewById(R.id.idcardText);
				holder.nameTv.setGravity(Gravity.CENTER);
				holder.idcardTv.setGravity(Gravity.CENTER);	    
				convertView.setTag(holder);
		    }else{
			    holder = (ViewHolder) convertView.getTag();
		    }
		    // The header row gets a fixed tinted background and the column titles instead of data.
		    if(position==0){
		    	convertView.setBackgroundColor(Color.argb(90, 7, 79, 38));
		    	holder.nameTv.setText("姓        名");
			    holder.idcardTv.setText("身份证号");
		    }else{
		    	// Data rows alternate: position 1 is transparent, position 2 is tinted, and so on,
		    	// because a recycled view needs its background reset each time.
		    	if(position%2 == 0)
			    	convertView.setBackgroundColor(Color.argb(25, 150, 150, 150));
			    else
			    	convertView.setBackgroundColor(Color.TRANSPARENT);
			    // Reads the shared lists at draw time, offset by one for the header, so these
			    // lists and the count given above must stay in step.
			    holder.nameTv.setText(nameSelection.get(position-1));
			    holder.idcardTv.setText(idcardSelection.get(position-1));
		    }        
		    return convertView;
	    }
	}
	
	/**
	 * Caches a row's two text views so that recycled rows skip the lookups.
	 */
	final class ViewHolder{
		TextView nameTv;
		TextView idcardTv;
    }
	
    /**
     * Opens the record screen with no name or ID extras and uses startActivity, so no result
     * returns to onActivityResult.
     */
    public final class QueryButtonClickListener implements View.OnClickListener{
    	@Override
	    public void onClick(View view){
    		Intent intent = new Intent(HistoryRecordChoice.this,HistoryRecordManagement.class);
    		startActivity(intent);
	    }	
    }	
}
