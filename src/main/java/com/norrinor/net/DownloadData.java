/*
 * Synchronizes the households of one region code from a server into the local SQLite database. It
 * shows a blocking dialog during the first request and a ring progress view while regions are
 * stored. execute enqueues an asynchronous GET for the region list. On the OkHttp callback thread,
 * each returned region is matched to a local row, or inserted with version -1 if absent; a
 * blocking GET then fetches its households from that version and inserts any not already stored.
 * UI changes from that thread go through mHandler, which advances the ring by 100/length per
 * region and finally refreshes the spinner.
 */
package com.norrinor.net;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.norrinor.database.BaseApplication;
import com.norrinor.ui.TasksCompletedView;
import com.norrinor.utils.Constants;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadData {
	
	 /**
	  * Message codes understood by mHandler; the callback thread posts them so that toast, ring
	  * and spinner updates run on the handler's thread.
	  */
	 public static final int TOAST = 0;
	    public static final int COMPLETEDVIEWSHOW = 1;
	    public static final int COMPLETEDVIEWDO = 2;
	    public static final int COMPLETEDVIEWDONE = 3;
	    public static final int INITSPINNER = 4;
	    // 圆环进度条
	    private TasksCompletedView tasksCompletedView;
	    private Handler mHandler;
	    private final Context mContext;
	    private ProgressDialog progressDialog;//进度条对话框
	    /**
	     * Regions handled so far, including ones whose details failed to parse; reset before each
	     * run and compared with the region count to decide whether INITSPINNER is sent.
	     */
	    private int finishCount = 0;
	    /**
	     * Running sum of COMPLETEDVIEWDO increments, zeroed by COMPLETEDVIEWSHOW; a Double so the
	     * fractional shares add up before being truncated for display.
	     */
	    private Double totalProgress = 0.0;
	    private String mRegionCode;
	    /**
	     * The region-list request of the latest execute call, kept so the cancel button can cancel
	     * it and onFailure can tell a cancel from a network error.
	     */
	    private Call mCall;
	    
	    // constructor
	    public DownloadData(Context context, TasksCompletedView tasksCompletedView,String regioncode) {
	        mContext = context;
	        this.tasksCompletedView = tasksCompletedView;
	        this.mRegionCode = regioncode;
	        
	        // The no-argument Handler attaches to the looper of the thread running this
	        // constructor, so the object must be built on the UI thread for the view updates below
	        // to run there.
	        mHandler = new Handler() {
	            @Override
	            public void handleMessage(Message msg) {
	                switch (msg.what) {
	                    case TOAST:
	                        Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_LONG).show();
	                        break;
	                    case COMPLETEDVIEWSHOW:
	                        tasksCompletedView.setVisibility(View.VISIBLE);
	                        tasksCompletedView.setProgress(0);
	                        totalProgress = 0.0;
	                        break;
	                    case COMPLETEDVIEWDO:
	                        synchronized (DownloadData.this) {
	                            double progress = Double.parseDouble(msg.obj.toString());
	                            totalProgress += progress;
	                            Log.i("LBZ", "handleMessage: " + totalProgress);
	                            // intValue truncates the sum: three regions each add 33.333…,
	                            // giving 99.999… and a displayed 99.
	                            tasksCompletedView.setProgress(totalProgress.intValue());
	                        }
	                        break;
	                    case COMPLETEDVIEWDONE:
	                        tasksCompletedView.setVisibility(View.GONE);
	                        break;
	                    // Sent after the last region is counted, or when no region matched; hides
	                    // the ring and then calls Constants.initSpinner.
	                    case INITSPINNER:
	                        tasksCompletedView.setVisibility(View.GONE);
	                        Constants.initSpinner();
	                        break;
	                }
	            }
	        };

	    }
	    
		public void execute(){
			
			//初始化进度条
			progressDialog = new ProgressDialog(mContext);
			progressDialog.setCancelable(false);
			progressDialog.setTitle("数据网络同步");
			progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
			progressDialog.setMessage("正在同步数据，请等待...");
			//点击取消按钮后取消一系列动作
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// 取消进度条，并取消同步请求
							dialog.dismiss();
							// Cancelling makes mCall.isCanceled() true, so onFailure returns
							// without adding a second toast.
							mCall.cancel();
							Toast.makeText(mContext, "同步数据失败", Toast.LENGTH_LONG).show();
						}
					});
			progressDialog.show();
			
			OkHttpClient mOkHttpClient = new OkHttpClient();
			com.squareup.okhttp.Request.Builder request = new com.squareup.okhttp.Request.Builder().url("http://" + Constants.UPLOAD_IP + ":" + Constants.UPLOAD_PORT + "/FileManager/mobiledata/regions/" + mRegionCode).method("GET", null);
			mCall = mOkHttpClient.newCall(request.build());
			// Both callbacks run on an OkHttp worker thread, so all database writes and the
			// per-region detail requests below stay off the UI thread and report through mHandler.
			mCall.enqueue(new com.squareup.okhttp.Callback() {
				
				@Override
				public void onFailure(com.squareup.okhttp.Request request, IOException e) {
					if (mCall.isCanceled()) return;// 用户已取消，取消键已提示过
					Message message = new Message();
					message.what = TOAST;
					message.obj = "网络异常";
					mHandler.sendMessage(message);
					progressDialog.dismiss();
				}
				
				@Override
				public void onResponse(Response response) throws IOException {
					try {
						// A body that is not valid JSON, or a missing success field, jumps to the
						// outer catch, which only prints the stack trace.
						JSONObject mRegion = new JSONObject(response.body().string());
						
						progressDialog.dismiss();
						// Reset here so that a second execute on the same object counts from zero.
						finishCount = 0;
						mHandler.sendEmptyMessage(COMPLETEDVIEWSHOW);//进度条
						
						if(mRegion.getBoolean("success")){
							JSONArray regions = mRegion.getJSONArray("data");//找到一个区划信息
							//网上同一个区划ID的所有返贫户在本地只存一个信息，用一个一个循环遍历网上查到的多个区划，将信息入库
							int length = regions.length();
							for(int i=0;i<length;i++){
								JSONObject singleRegion = regions.getJSONObject(i);
								
								final String city = singleRegion.get("city").toString();
								final String county = singleRegion.get("county").toString();
								final String town = singleRegion.get("town").toString();
								final String village = singleRegion.get("village").toString();
								
								//向本地数据库查该区域是否已有对应区域记录，目的是为了获得当前区域的数据版本
								SQLiteDatabase db = BaseApplication.getDb();
								// Regions are matched by their four name fields, not by the server
								// id, so an existing row keeps its stored regionId and
								// dataversion.
								Cursor cursor = db.rawQuery("select regionId,dataversion from region where city = ? and county = ? and town = ? and village = ?", new String[]{city,county,town,village});
								// -1 marks a region with no local data; it goes into the detail
								// URL as the version, e.g. .../details/<id>/-1 for a region seen
								// for the first time.
								long dataversion = -1;
								String regionid = singleRegion.get("id").toString();
								
								if(cursor.moveToNext()){
									
									//获取当前区域的数据版本
									dataversion = cursor.getInt(cursor.getColumnIndex("dataversion"));
								}else{
									
									//如果没有查到本区域，就将这个区域加入到本地区划表
									ContentValues values = new ContentValues();
									values.put("regionId",regionid);
									values.put("city", city);
									values.put("county", county);
									values.put("town", town);
									values.put("village", village);
									values.put("population", 0);
									values.put("statistics", 0);
									// Stored as -1 so the region is requested from scratch until
									// the update below records a real version.
									values.put("dataversion", -1);
									db.insert("region", null, values);
								}
								cursor.close();
								

								// 将这个区域所有的贫困户  入库
								OkHttpClient mOkHttpClient = new OkHttpClient();
								// execute() blocks this worker thread, so regions are fetched one
								// after another in array order.
								Response rp = mOkHttpClient.newCall(new Request.Builder().url("http://" + Constants.UPLOAD_IP +":"+Constants.UPLOAD_PORT+"/FileManager/mobiledata/regions/details/"+regionid+"/"+dataversion).method("GET", null).build()).execute();
								try{
									JSONObject mDetails = new JSONObject(rp.body().string());
									if(mDetails.getBoolean("success")){
										JSONArray jsonArray = mDetails.getJSONArray("data");
										// Tracks the highest dataVersion in the reply: versions 3,
										// 7, 5 leave 7, which the update below stores as the
										// region's new version.
										int maxversion = -1;
										for(int j=0;j<jsonArray.length();j++){
											JSONObject jsonObject = (JSONObject)jsonArray.get(j);
											//获取贫困户姓名、身份证号、数据版本
											String name = jsonObject.getString("name");
											String idcard = jsonObject.getString("idCard");
											int version = jsonObject.getInt("dataVersion");
											//计算当前贫困户数据版本
					                		if(version > maxversion) maxversion = version; 
											
											Cursor mCursor = db.rawQuery("select * from poorInfo where name = ? and idcard = ?", new String[]{name,idcard});
											// Households are deduplicated by name plus idcard; a
											// match is left as it is and none of its columns are
											// updated.
											if(!mCursor.moveToNext()){
												//写入数据库
												ContentValues values = new ContentValues();
												values.put("name", name);
												values.put("idcard", idcard);
												// New rows start with status 0 and upload 0; status
												// 3 is what the count below treats as completed.
												values.put("status", 0);
												values.put("regionId", regionid);
												values.put("upload", 0);
												values.put("relocate", jsonObject.getString("relocate"));
												
												String tip = "";
												// tip is optional in the reply and stored as an
												// empty string when missing.
												if(jsonObject.has("tip")){
													tip = jsonObject.getString("tip");
												}
												values.put("tip", tip);
												db.insert("poorInfo", null, values);
											}
											mCursor.close();
										}
										
										// With an empty data array the counts and dataversion stay
										// unchanged, so the next sync asks from the same version
										// again.
										if(jsonArray.length()>0){
											//计算贫困户总数和完成采集的贫困户数
											int population = 0,statistics = 0;
											Cursor mCursor = db.rawQuery("select count(*) from poorInfo where regionId = ?", new String[]{regionid});
											mCursor.moveToNext();
											population = mCursor.getInt(0);
											mCursor.close();
											// Counts rows with status 3 for this region; stored as
											// statistics next to the total stored as population.
											mCursor = db.rawQuery("select count(poorId) from poorInfo where status = 3  and regionId = ? ", new String[]{regionid});
											mCursor.moveToNext();
											statistics = mCursor.getInt(0);
											mCursor.close();
											//将区划的贫困户总数、完成采集的贫困户数量、区划的数据版本写入数据库
					                		db.execSQL("update region set population = ?,statistics = ?,dataversion = ? where regionId = ?", new Object[]{population,statistics,maxversion,regionid});
										}
									}else{
										mHandler.obtainMessage(TOAST, "同步数据失败").sendToTarget();
									}
									Message message = new Message();
									message.what = COMPLETEDVIEWDO;
									// Each region adds an equal share whatever its outcome: with 4
									// regions jindu is 25.0, and four messages take the ring to
									// 100.
									double jindu = 100/(double)length;
									message.obj = jindu;
									mHandler.sendMessage(message);
									finishCount++;
								}catch(JSONException e){
									e.printStackTrace();
									mHandler.obtainMessage(TOAST, "同步数据失败").sendToTarget();
									// Counted even on failure so that finishCount can still reach
									// length and the spinner refresh fires.
									finishCount++;
								}
							}
							if(length==0){
								Message message = new Message();
								message.what = TOAST;
								message.obj = "没有找到区域码对应的区域";
								mHandler.sendMessage(message);
							}
							// finishCount equals length once the loop finishes without leaving
							// onResponse; an empty list also triggers the refresh after its toast.
							if(length==0||finishCount==length) mHandler.sendEmptyMessage(INITSPINNER);
						}else{
							mHandler.obtainMessage(TOAST, "同步数据失败").sendToTarget();
							// With success false no region was processed, so the ring shown above
							// is hidden again.
							mHandler.sendEmptyMessage(COMPLETEDVIEWDONE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			
		}

}
