/*
 * Draws each row of statisticsInfo joined to poorInfo as a picture marker on a graphics layer of a
 * MapView. In one mode it also lets the user drag a marker and, after a confirm dialog, writes the
 * new position back to statisticsInfo. A three-value Status drives this: Start rebuilds the layer
 * from the database and picks the touch listener, and Stop removes the layer. The inner touch
 * listener shares the selection fields (selectedGraphicID, selectedGraphic, oldLocation, tapPoint,
 * IsMove) with the outer class. A tap selects a marker and opens a callout, a drag past 20 pixels
 * moves it, and releasing asks whether to keep the move.
 */
package com.norrinor.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.android.map.Callout;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapOnTouchListener;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.Symbol;
import com.norrinor.database.BaseApplication;
import com.norrinor.position.CoordTransform;

import java.util.HashMap;
import java.util.Map;

public class ShowPoints {
	/**
	 * Holds the id of the graphics layer now on the map, or -1 when none is. InitLayer uses it to
	 * choose between adding and reusing a layer, and Stop uses it to know whether there is a layer
	 * to remove.
	 */
	private long mLayerId = -1;
	private Context mContext;
	private MapView mMapview;
	private GraphicsLayer mLayer;
	private View content;
	private Callout callout;
	private Point oldLocation;
	private Point tapPoint;
	/**
	 * A value of -1 means no marker is selected.
	 */
	private int selectedGraphicID = -1;
	private Graphic selectedGraphic;
	/**
	 * Becomes true once a drag from a marker goes past 20 pixels, and is cleared on pointer up.
	 */
	private boolean IsMove = false;
	private int Status = 0;// 0 hidden, 1 points (draggable), 2 points with names
	SQLiteDatabase db = BaseApplication.getDb();
	public OnStatueChangeListener statueChangeListener;

	/**
	 * The callout view is inflated once and reused; UpdateContent only rewrites its text fields.
	 */
	public ShowPoints(Context context, MapView mapView) {
		mContext = context;
		mMapview = mapView;
		callout = mMapview.getCallout();
		callout.setStyle(R.xml.calloutstyle);
		content = LayoutInflater.from(mContext).inflate(R.layout.calloutlayout,
				null);

	}

	public interface OnStatueChangeListener {
		public void Staute(boolean Isvisible);
	}

	public void SetOnStatueChangeListener(OnStatueChangeListener listener) {
		this.statueChangeListener = listener;
	}

	public int GetStatus() {
		return Status;
	}

	/**
	 * Cycles 0, 1, 2, 0: from 2, (2 + 1) % 3 = 0, so the listener hears false and the layer is
	 * removed. statueChangeListener is called with no null check, so it must be set first.
	 */
	public void SwitchStatus() {
		Status = (Status + 1) % 3;
		switch (Status) {
		case 0:
			statueChangeListener.Staute(false);
			Stop();
			break;
		default:
			statueChangeListener.Staute(true);
			Start();
			break;
		}
	}

	/**
	 * A status of 0 only stores the value and leaves the layer and touch listener as they are. Any
	 * other value notifies the listener and starts.
	 */
	public void SwitchByStatus(int status) {
		Status = status;
		switch (Status) {
		case 0:
			break;
		default:
			statueChangeListener.Staute(true);
			Start();
			break;
		}
	}

	/**
	 * Going from status 1 to 2 calls this again, and cancleListener then replaces the drag
	 * listener, so markers can only be dragged in status 1.
	 */
	public void Start() {
		showPoints();
		if (Status == 1)
			mMapview.setOnTouchListener(new myTouchListener(mContext, mMapview));
		else
			cancleListener();
	}

	/**
	 * Does nothing when no layer is present, so repeated calls have no further effect.
	 */
	public void Stop() {
		if (mLayerId != -1) {
			mMapview.removeLayer(mLayer);
			mLayerId = -1;
			callout.hide();
			cancleListener();
		}
	}

	/**
	 * Each override only calls super, so the map falls back to default pan and tap handling in
	 * place of myTouchListener.
	 */
	private void cancleListener() {
		mMapview.setOnTouchListener(new MapOnTouchListener(mContext, mMapview) {
			@Override
			public boolean onDragPointerMove(MotionEvent from, MotionEvent to) {
				return super.onDragPointerMove(from, to);
			}

			@Override
			public boolean onDragPointerUp(MotionEvent from, MotionEvent to) {
				return super.onDragPointerUp(from, to);
			}

			@Override
			public boolean onSingleTap(MotionEvent point) {
				return super.onSingleTap(point);
			}
		});
	}

	/**
	 * Later calls find the existing layer by its stored id and clear it, so repeated Start calls
	 * never stack layers on the map.
	 */
	private void InitLayer() {
		if (mLayerId == -1) {
			mLayer = new GraphicsLayer();
			mMapview.addLayer(mLayer);
			mLayerId = mLayer.getID();
		} else {
			mLayer = (GraphicsLayer) mMapview.getLayerByID(mLayerId);
			mLayer.removeAll();
		}

	}

	/**
	 * Adds one graphic per joined row. If an exception occurs it is printed, and any graphics
	 * added before the failure stay on the layer.
	 */
	private void showPoints() {
		InitLayer();
		try {
			String sql = "select statisticsId,name,idcard,loc_longitude,loc_latitude,houseOrder from statisticsInfo,poorInfo "
					+ "where statisticsInfo.poorId = poorInfo.poorId";
			Cursor cursor = db.rawQuery(sql, null);
			double lat;
			double lon;
			int id;
			String idcard;
			String name;
			int houseOrder;
			while (cursor.moveToNext()) {
				lat = cursor.getDouble(cursor.getColumnIndex("loc_latitude"));
				lon = cursor.getDouble(cursor.getColumnIndex("loc_longitude"));
				id = cursor.getInt(cursor.getColumnIndex("statisticsId"));
				idcard = cursor.getString(cursor.getColumnIndex("idcard"));
				name = cursor.getString(cursor.getColumnIndex("name"));
				houseOrder = cursor.getInt(cursor.getColumnIndex("houseOrder"));
				addPoint(lat, lon, id, idcard, name, houseOrder);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The lon/lat pair is passed through CoordTransform.LonLat2Mercator, and the result is the
	 * geometry that gets drawn. A houseOrder of 0 picks marker_old; any other value picks
	 * marker_new.
	 */
	private void addPoint(double lat, double lon, int id, String idcard,
			String name, int houseOrder) {
		Geometry p = CoordTransform.LonLat2Mercator(new Point(lon, lat));
		Bitmap bitmap;
		if (houseOrder == 0)
			bitmap = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.marker_old);
		else
			bitmap = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.marker_new);
		Drawable drawable = new BitmapDrawable(bitmap);
		PictureMarkerSymbol symbol = new PictureMarkerSymbol(drawable);
		// Shifts the marker by half its height so the bottom of the image, not its centre, sits on
		// the point.
		symbol.setOffsetY(symbol.getHeight() / 2.0F);
		// The touch listener reads back id, idcard and name from these attributes for the callout
		// and the database update.
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("id", id);
		attributes.put("idcard", idcard);
		attributes.put("name", name);
		Graphic graphic = new Graphic(p, symbol, attributes);
		mLayer.addGraphic(graphic);
		// In status 2 a label graphic with no attributes is added at the same point.
		if (Status == 2) {

			Symbol textSymbol = getTextSymbol(name);
			Graphic tGraphic = new Graphic(p, textSymbol);
			mLayer.addGraphic(tGraphic);
		}
	}

	/**
	 * Bitmap width is the measured text plus 10 px. For example, text measuring 48 px gives a 58 x
	 * 40 bitmap, with the text centred at x = 29 and its baseline at y = 20.
	 */
	public PictureMarkerSymbol getTextSymbol(String text) {

		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextSize(16);
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);

		float textLength = paint.measureText(text);

		int width = (int) textLength + 10;
		int height = 40;
		Bitmap newb = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(newb);
		cv.drawColor(Color.TRANSPARENT);
		cv.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		cv.drawText(text, width / 2, 20, paint);
		cv.save();
		cv.restore();
		PictureMarkerSymbol symbol = new PictureMarkerSymbol(
				new BitmapDrawable(Resources.getSystem(), newb));
		// Shifts the label by -10 vertically, the opposite sign to the marker's offset, so the
		// label and the marker image do not sit on the same spot.
		symbol.setOffsetY(-10);
		return symbol;
	}

	private void UpdateContent(int id, String idcard, String name) {
		((TextView) content.findViewById(R.id.calloutid)).setText("信息ID：" + id);
		((TextView) content.findViewById(R.id.calloutname))
				.setText("户主名：" + name);
		((TextView) content.findViewById(R.id.calloutidcard)).setText("身份证号："
				+ idcard);
	}

	private class myTouchListener extends MapOnTouchListener {

		public myTouchListener(Context context, MapView view) {
			super(context, view);
		}

		@Override
		public boolean onSingleTap(MotionEvent point) {
			// Taps are ignored while a drag is in progress.
			if (!IsMove) {
				selectedGraphicID = -1;
				// Hit test with a 25 pixel tolerance; only the first id returned is used.
				int[] selectedGraphicIDs = mLayer.getGraphicIDs(point.getX(),
						point.getY(), 25);
				// oldLocation keeps the selected graphic's original geometry, used to put it back if a
				// move is refused. tapPoint keeps the tap position in screen pixels.
				Point previousSelection = oldLocation;
				oldLocation = null;
				tapPoint = null;
				if (selectedGraphicIDs != null && selectedGraphicIDs.length > 0) {
					tapPoint = new Point(point.getX(), point.getY());
					selectedGraphicID = selectedGraphicIDs[0];
					selectedGraphic = mLayer.getGraphic(selectedGraphicIDs[0]);
					oldLocation = (Point) selectedGraphic.getGeometry();
					// If the callout is already open for a marker at the same geometry, it is left
					// untouched rather than rebuilt.
					if (callout.isShowing() && previousSelection != null
							&& previousSelection.equals(oldLocation)) {

					} else {
						UpdateContent(
								Integer.parseInt(selectedGraphic
										.getAttributeValue("id").toString()),
								selectedGraphic.getAttributeValue("idcard")
										.toString(),
								selectedGraphic.getAttributeValue("name")
										.toString());
						callout.setOffset(0, 45);
						callout.show(oldLocation, content);
					}
				} else
					callout.hide();
			}
			return true;
		}

		// 1，先点 2，点了以后移动 3，直接移动
		@Override
		public boolean onDragPointerMove(MotionEvent from, MotionEvent to) {
			// Until a move starts, each event re-runs onSingleTap on the start position to select
			// a marker, and dis measures how far the finger has gone. For example, a tap at
			// (100,100) with the finger at (112,116) gives sqrt(144 + 256) = 20, which is not over
			// 20, so the map pans. At (115,116), dis ≈ 21.9 and IsMove turns on.
			boolean result = true;
			double dis = 0;
			if (!IsMove) {
				onSingleTap(from);
				if (tapPoint != null) {
					dis = Math.sqrt(Math.pow(
							tapPoint.getX() - to.getX(), 2)
							+ Math.pow(tapPoint.getY() - to.getY(), 2));
				}
			}
			// Without a marker under the start point, the gesture is an ordinary map pan.
			if (tapPoint == null)
				result = super.onDragPointerMove(from, to);
			else {
				if (dis > 20)
					IsMove = true;
				// After IsMove is set, dis stays 0 on later events, but the selected graphic keeps
				// following the finger.
				if (selectedGraphicID != -1 && IsMove) {
					callout.hide();
					Point loc = mMapview.toMapPoint(to.getX(), to.getY());
					mLayer.updateGraphic(selectedGraphicID, loc);
				} else
					result = super.onDragPointerMove(from, to);
			}
			return result;
		}

		@Override
		public boolean onDragPointerUp(MotionEvent from, MotionEvent to) {
			boolean result = true;
			// Releasing without a move falls through to default handling.
			if (IsMove) {
				// Cleared before the dialog opens, so the next gesture starts fresh.
				IsMove = false;
				final Point toloc = mMapview.toMapPoint(to.getX(),
						to.getY());

				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("位置更改提示窗");
				builder.setMessage("是否更改位置");
				// Both "no" and cancelling the dialog put the graphic back at oldLocation.
				builder.setNegativeButton("否",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,
									int which) {
								mLayer.updateGraphic(selectedGraphicID,
										oldLocation);
							}
						});
				builder.setPositiveButton("是",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialogInterface, int which) {
								// Converts the new geometry back with Mercator2LonLat and stores
								// it in the row whose statisticsId equals the graphic's id
								// attribute, then clears the selection.
								mLayer.updateGraphic(selectedGraphicID, toloc);
								selectedGraphic = mLayer
										.getGraphic(selectedGraphicID);
								Point p = CoordTransform
										.Mercator2LonLat((Point) selectedGraphic
												.getGeometry());
								String sql = "update statisticsInfo set loc_longitude = "
										+ p.getX()
										+ ", loc_latitude = "
										+ p.getY()
										+ " where statisticsId ="
										+ selectedGraphic
												.getAttributeValue("id");
								db.execSQL(sql);
								Toast.makeText(mContext, "更新成功",
										Toast.LENGTH_SHORT).show();
								selectedGraphicID = -1;
							}
						});
				builder.setCancelable(true);
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialogInterface) {
						mLayer.updateGraphic(selectedGraphicID, oldLocation);

					}
				});
				builder.show();

			} else
				result = super.onDragPointerUp(from, to);
			return result;
		}
	}
}
