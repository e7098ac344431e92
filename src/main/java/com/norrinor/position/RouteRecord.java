/*
 * Records a travel route from location updates, draws it on the map and stores it in the database.
 * The constructor registers a listener on PositionBase. While recording is on, each fix is
 * appended to two parallel polylines: one in WGS84 longitude/latitude for storage and one in
 * Mercator for display. Draw renders the display copy on a graphics layer it creates on first use.
 * Save writes the storage copy as JSON into the routeline table and resets both lines, and Close
 * saves before removing the layer.
 */
package com.norrinor.position;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.widget.ImageView;

import com.baidu.location.BDLocation;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleLineSymbol;
import com.norrinor.database.BaseApplication;
import com.norrinor.ui.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 用于记录路径，绘制，保存
 */
public class  RouteRecord {
	
	private PositionBase mPositionBase; 							//PositionBase类
	private boolean mRecordStatus=false;							//记录路线的状态（true开，false为关）
	private MapView mMapview;		
	/**
	 * -1 means no layer has been added yet; Close sets it back to -1, so the next Draw builds a
	 * fresh layer.
	 */
	private long layerID=-1;										//绘制的Graphic图层的ID
	/**
	 * Holds WGS84 lon/lat points for Save, while showpolyline holds the same points projected for
	 * Draw, so the two are always extended and reset together.
	 */
	private Polyline polyline=new Polyline();						//记录路径
	private Polyline showpolyline=new Polyline();					//记录路径
	private String mUserName;
	private Date beginDate;
	public OnRouteStatueChange mRouteStatueChange;
	/**
	 * Number of points appended since construction or the last Save; 0 makes the next fix open a
	 * new path instead of drawing a line to it.
	 */
	private int count=0;
	private ImageView map_route;
	private Context mContext;
	
	public interface OnRouteStatueChange {
		public void RouteStatueChange(String msg);
	}

	/**
	 * 构造函数
	 * @param context
	 * @param posbase
	 * @param routebtn
	 * @param mv
	 * @param username
	 */
	public RouteRecord(Context context, PositionBase posbase, ImageView routebtn, MapView mv,String username){		
		mPositionBase = posbase;
		mMapview = mv;
		mUserName=username;
		mContext = context;
		polyline=new Polyline();
		showpolyline=new Polyline();
		map_route = routebtn;
		count = 0;	//点数目
		
		mPositionBase.setOnLocationChageListener(new PositionBase.OnLocationChangeListener() {

			@Override
			public void LocationChageListener(Location loc) {
				
				Point center=new Point(loc.getLongitude(),loc.getLatitude());
				Point showcenter=CoordTransform.LonLat2Mercator(center);//新定位点(显示)
				// Fixes that arrive while recording is off are converted but then dropped.
				if(mRecordStatus){
					if(count==0){
						polyline.startPath(center);
						showpolyline.startPath(showcenter);
						beginDate=new Date();
					}
					else{
						polyline.lineTo(center);
						showpolyline.lineTo(showcenter);
						// Example: when the 1000th point is added, Save stores the segment and
						// resets both lines and count to 0. The same point then starts the new
						// segment, and count++ makes count 1, so the next fix continues with
						// lineTo and consecutive segments share an end point.
						if(polyline.getPointCount()>=1000){
							Save();//如果点数超过1000，进行一次保存，下一段从这一点接着记录
							polyline.startPath(center);
							showpolyline.startPath(showcenter);
							beginDate=new Date();
						}
						Draw();//绘制路径
					}
					count++;
				}
			}
		
			@Override
			public void BDlocationChangeListener(BDLocation loc) {
				
				Point center=CoordTransform.gcj2wgs(new Point(loc.getLongitude(),loc.getLatitude()));//百度结果为GCJ-02，与GPS路线一样存WGS84
				Point showcenter=CoordTransform.LonLat2Mercator(center);//新定位点(显示)
				// Same appending and 1000-point split as the GPS branch, applied to the converted
				// point.
				if(mRecordStatus){
					if(count==0){
						polyline.startPath(center);
						showpolyline.startPath(showcenter);
						beginDate=new Date();
					}
					else{
						polyline.lineTo(center);
						showpolyline.lineTo(showcenter);
						if(polyline.getPointCount()>=1000){
							Save();//如果点数超过1000，进行一次保存，下一段从这一点接着记录
							polyline.startPath(center);
							showpolyline.startPath(showcenter);
							beginDate=new Date();
						}
						Draw();//绘制路径
					}
					count++;
				}
			}
		});
	}

	public void setOnRouteStatueChangeListener(  
            final OnRouteStatueChange onRouteStatueChange) {  
        mRouteStatueChange = onRouteStatueChange;   
    }
		
	/**
	 * 绘制路径
	 */
	private void Draw(){
		GraphicsLayer routelayer;
		// The first draw adds a new layer and remembers its ID; later draws clear that layer and
		// redraw the whole display line.
		if(layerID==-1){
			routelayer =new GraphicsLayer();
			mMapview.addLayer(routelayer);
			layerID=routelayer.getID();
		}
		else{
			routelayer=(GraphicsLayer) mMapview.getLayerByID(layerID);
			routelayer.removeAll();
		}
		// A single point cannot form a line, so nothing is drawn until a second fix arrives.
		if(showpolyline.getPointCount()>1){
			SimpleLineSymbol linesymbol=new SimpleLineSymbol(Color.RED, 3.0f);
			Graphic graphic=new Graphic(showpolyline, linesymbol);
			routelayer.addGraphic(graphic);
		}
	}
	
	public boolean GetStatus(){
		return mRecordStatus;
	}
	
	/**
	 * 打开
	 */
	public void Open(){
		mRecordStatus=true;
		// Requires a listener set through setOnRouteStatueChangeListener, because Open, Close and
		// Save call it directly.
		mRouteStatueChange.RouteStatueChange("路径记录：开启");
		map_route.setImageResource(R.drawable.record_2);
		Draw();
	}
	
	/**
	 * 关闭
	 */
	public void Close(){
		// Pending points are stored before recording stops, and then the layer is removed so the
		// route leaves the map.
		Save();
		mRecordStatus=false;
		mRouteStatueChange.RouteStatueChange("路径记录：关闭");
		map_route.setImageResource(R.drawable.record_1);
		if(layerID!=-1){
			mMapview.removeLayer(mMapview.getLayerByID(layerID));
			layerID=-1;
		}
	}
	
		
	/**
	 * 保存
	 */
	public void Save(){
		
		mRouteStatueChange.RouteStatueChange("路径记录：存储");
		// Segments with fewer than two points are not stored, but both lines are still reset
		// below.
		if(polyline.getPointCount()>1){
			String json=GeometryEngine.geometryToJson(SpatialReference.create(4326), polyline);//存的是WGS84经纬度，不是地图的墨卡托
			Date stopDate=new Date();
			ContentValues values=new ContentValues();
			values.put("userName", mUserName);
			// The geometry is stored as the bytes of its JSON text, and upload starts at 0 for
			// each new row.
			values.put("RouteLine", json.getBytes());
			values.put("beginDate", DateToString(beginDate));
			values.put("stopDate", DateToString(stopDate));
			values.put("upload", 0);
			BaseApplication.getDb().insert("routeline", null, values);
		}
		polyline=new Polyline();
		showpolyline=new Polyline();
		// With count back at 0, the next recorded fix starts a new path.
		count=0;
		mRouteStatueChange.RouteStatueChange("路径记录：开启");
	}

	protected String DateToString(Date date)
	{
	   // Produces the year, month and day, each followed by its Chinese unit character, then
	   // 24-hour time; a new formatter is built on each call.
	   SimpleDateFormat formatter   =   new   SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
	   return   formatter.format(date);
	}
}
