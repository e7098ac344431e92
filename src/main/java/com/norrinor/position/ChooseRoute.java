/*
 * Lets the user pick stored routes from a dialog and draw, clear or delete them on a map. The
 * constructor attaches one GraphicsLayer to the MapView, and every drawing and clearing goes
 * through that layer. Show reads every row of the routeline table into RouteLine objects. The same
 * list backs the MultiSelectAdapter, so checkbox clicks mark the objects that the dialog buttons
 * later scan. Drawing parses each route's stored JSON geometry, converts its vertices with
 * CoordTransform.LonLat2Mercator and adds one red polyline graphic.
 */
package com.norrinor.position;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleLineSymbol;
import com.norrinor.database.BaseApplication;
import com.norrinor.ui.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;

public class ChooseRoute {
	AlertDialog dialog;
	/**
	 * Rebuilt on each Show and shared with the list adapter, which writes the checked state into
	 * these items.
	 */
	List<RouteLine> lines;
	GraphicsLayer layer;
	long layerID = -1;
	MapView mMapview;
	Context context;
	public ChooseRoute(Context context,MapView mMapView) {
		this.context = context;
		this.mMapview = mMapView;
		// The layer is created once per instance, so repeated Show calls reuse it instead of
		// adding more layers to the map.
		layer = new GraphicsLayer();
		mMapview.addLayer(layer);
		layerID = layer.getID();
	}
	public void Show()
	{
		// A new list is built on each call, so rows deleted earlier drop out and newly saved rows
		// are picked up.
		lines = new ArrayList<RouteLine>();
		Cursor cursor = BaseApplication.getDb().rawQuery("select * from routeline", null);
		while(cursor.moveToNext())
		{
			long ID = cursor.getInt(cursor.getColumnIndex("ID"));
			String name = cursor.getString(cursor.getColumnIndex("userName"));
			// The RouteLine column is a blob holding the geometry JSON as bytes, decoded here with
			// the platform default charset.
			String line = new String(cursor.getBlob(cursor.getColumnIndex("RouteLine")));
			String begindate = cursor.getString(cursor.getColumnIndex("beginDate"));
			String stopdate = cursor.getString(cursor.getColumnIndex("stopDate"));
			lines.add(new RouteLine(ID, name, begindate, stopdate, line));
		}
		cursor.close();
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		ListView listView = GetView();
		linearLayout.addView(listView);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("路线管理");
		builder.setView(linearLayout);
		// "Load data" clears the layer first so only the routes checked now are drawn, and it
		// shows "no route selected" when none is checked.
		builder.setNegativeButton("加载数据", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				layer.removeAll();
				int count = 0;
				for (int i = 0; i < lines.size(); i++) {
					RouteLine line = lines.get(i);
					if (line.GetChecked()) {
						ShowRouteOnMap(line);
						count++;
					}
				}
				if (count == 0)
					Toast.makeText(context, "未选中任何路线", Toast.LENGTH_LONG).show();
				dialog.dismiss();
			}
		});
		// "Clear display" only empties the layer; the stored rows and the check marks are left as
		// they are.
		builder.setPositiveButton("清除显示", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				layer.removeAll();
			}
		});
		// "Delete records" removes each checked row from the database by ID and leaves the
		// in-memory list unchanged, so the next Show reloads from the table.
		builder.setNeutralButton("删除记录", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				layer.removeAll();
				int count = 0;
				for (int i = 0; i < lines.size(); i++) {
					RouteLine line = lines.get(i);
					if (line.GetChecked()) {
						BaseApplication.getDb().execSQL("delete from routeline where ID = ?", new String[]{String.valueOf(line.getId())});
						count++;
					}
				}
				if (count == 0)
					Toast.makeText(context, "未选中任何路线", Toast.LENGTH_LONG).show();
				dialog.dismiss();
			}
		});
		// 得到对话框
		dialog = builder.create();
		// 点击框外可取消对话框
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	private ListView GetView() {
		ListView view = new ListView(context);
		MultiSelectAdapter adapter = new MultiSelectAdapter(context, lines, R.layout.view_listview,
				new int[] { R.id.name, R.id.begindate, R.id.stopdate, R.id.chb });
		view.setAdapter(adapter);
		return view;
	}
	/**
	 * A route is skipped if the parser cannot be created. Vertices are copied into one new path:
	 * with three points, p0 starts the path and p1 and p2 are joined with lineTo, each first
	 * passed through LonLat2Mercator.
	 */
	private void ShowRouteOnMap(RouteLine rLine) {// 显示标绘
		JsonFactory jsonFactory = new JsonFactory();
		JsonParser jsonParser = null;
		try {
			jsonParser = jsonFactory.createJsonParser(rLine.getPolyline());
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (jsonParser != null) {
			MapGeometry mGeometry = GeometryEngine.jsonToGeometry(jsonParser);
			Polyline polyline = (Polyline) mGeometry.getGeometry();
			SimpleLineSymbol linesymbol = new SimpleLineSymbol(Color.RED, 5);
			Polyline geo = new Polyline();
			for (int i = 0; i < polyline.getPointCount(); i++) {
				if (i == 0) {
					geo.startPath(CoordTransform.LonLat2Mercator(polyline.getPoint(i)));
				}
				else {
					geo.lineTo(CoordTransform.LonLat2Mercator(polyline.getPoint(i)));
				}
			}
			 Graphic graphic = new Graphic(geo, linesymbol);
			 layer.addGraphic(graphic);
		}
	}
}
