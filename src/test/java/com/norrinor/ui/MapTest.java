/*
 * Robolectric tests of MainMapview: household counts, base-map switching, positioning modes, route
 * recording, long-press collection and the edit button. Positions come in through the shadow
 * LocationManager. fix sends a Location whose time moves forward 20 s on each call, and satellites
 * sends a GNSS status with a chosen number of satellites used in the fix. Each helper idles so
 * that listeners have run before the assertions. Map positions are compared in Web Mercator
 * through CoordTransform, while saved routes are read back as WGS84 longitude and latitude from
 * the JSON in the routeline table.
 */
package com.norrinor.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.norrinor.database.BaseApplication;
import com.norrinor.position.CoordTransform;
import com.norrinor.utils.Constants;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 地图界面：户数统计、底图切换、定位、路径记录、长按采集、采集按钮 (任务 5–8, 12, 13) */
public class MapTest extends AppTestBase {
	private static final double LON = 114.2985, LAT = 30.5952;
	/**
	 * Milliseconds; JUnit builds a fresh test instance per test method, so each test starts again
	 * from this value.
	 */
	private long fixTime = 1000000;

	private LocationManager lm() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** 一个定位点，时间每次后移 20 s (定位请求最短间隔 3 s，百度 10 s) */
	private void fix(String provider, double lon, double lat, int satellites) {
		Location loc = new Location(provider);
		loc.setLongitude(lon);
		loc.setLatitude(lat);
		loc.setAccuracy(5);
		// Pre-increment: the first fix is at 1,020,000 ms and the next at 1,040,000 ms; elapsed
		// realtime is the same instant scaled by 10^6 to nanoseconds.
		loc.setTime(fixTime += 20000);
		loc.setElapsedRealtimeNanos(fixTime * 1000000L);
		Bundle extras = new Bundle();
		// The satellite count also travels in the location extras under "satellites".
		extras.putInt("satellites", satellites);
		loc.setExtras(extras);
		shadowOf(lm()).simulateLocation(loc);
		idle();
	}

	private void satellites(int used) {
		GnssStatus.Builder b = new GnssStatus.Builder();
		for (int i = 0; i < 8; i++) {
			// Eight GPS satellites with svid 1 to 8; only the first `used` are flagged as used in
			// the fix, so satellites(5) reports 5 of 8.
			b.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30, 45, 90, true, true, i < used, false, 0, false, 0);
		}
		shadowOf(lm()).simulateGnssStatus(b.build());
		idle();
	}

	private static void click(MainMapview map, int id) {
		map.findViewById(id).performClick();
		idle();
	}

	private static String text(MainMapview map, int id) {
		return ((TextView) map.findViewById(id)).getText().toString();
	}

	/** 定位标记（蓝色圆点）的位置，没有时为 null */
	private static Point mark(MainMapview map) {
		// The first graphic with a SimpleMarkerSymbol is taken as the location mark.
		for (Graphic g : graphics((MapView) map.findViewById(R.id.map))) {
			if (g.getSymbol() instanceof SimpleMarkerSymbol) {
				return (Point) g.getGeometry();
			}
		}
		return null;
	}

	private static void assertNear(Point expected, Point actual, double tolerance) {
		assertEquals(expected.getX(), actual.getX(), tolerance);
		assertEquals(expected.getY(), actual.getY(), tolerance);
	}

	private static int drawable(ImageView v) {
		// Returns the resource id the drawable was created from, which shows which icon the button
		// currently shows.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void householdCountsOfTheRegion() {
		seedRegions();
		BaseApplication.getDb().execSQL("update poorInfo set status = 3, upload = 1 where name = '张明'");
		BaseApplication.getDb().execSQL("update poorInfo set status = 3 where name in ('李华', '赵强')");
		// The expected text is 3 households in the region, 2 collected and 1 uploaded.
		MainMapview map = startMap();
		assertEquals("本组共：3户，已采集：2户，已上传:1户", text(map, R.id.datastatus));

		// 从别的界面回来时重新统计
		BaseApplication.getDb().execSQL("update poorInfo set status = 3, upload = 1 where regionId = ?", new Object[] { REGION });
		// Pausing and resuming through instrumentation runs onResume, which recounts from the
		// database.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(map);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(map);
		assertEquals("本组共：3户，已采集：3户，已上传:3户", text(map, R.id.datastatus));
	}

	@Test
	public void switchingBaseMaps() {
		MainMapview map = startMap();
		assertTrue(map.vectorLayer.isVisible());
		assertFalse(map.satelliteLayer.isVisible());
		click(map, R.id.type);
		assertTrue(map.satelliteLayer.isVisible());
		assertFalse(map.vectorLayer.isVisible());
		assertEquals(R.drawable.weixing, drawable((ImageView) map.findViewById(R.id.type)));
		click(map, R.id.type);
		assertTrue(map.vectorLayer.isVisible());
		assertFalse(map.satelliteLayer.isVisible());
		assertEquals(R.drawable.map, drawable((ImageView) map.findViewById(R.id.type)));
	}

	@Test
	public void positioningWithGpsBaiduAndNetwork() {
		MainMapview map = startMap();
		MapView mapView = (MapView) map.findViewById(R.id.map);
		Point mercator = CoordTransform.LonLat2Mercator(new Point(LON, LAT));
		// 启动时自动选 GPS
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		satellites(5);
		assertEquals("定位模式：GPS。当前状态：定位成功 搜索到：5颗卫星", text(map, R.id.satellitesStatue));
		fix(LocationManager.GPS_PROVIDER, LON, LAT, 5);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNear(mercator, mark(map), 1e-6);
		// The centre is moved away first, so the mylocation click has to recentre the map on the
		// fix.
		mapView.centerAt(new Point(0, 0), false);
		click(map, R.id.mylocation);
		assertNear(mercator, mapView.getCenter(), 1e-6);

		// While positioning is on, this click turns it off and removes the mark; while it is off,
		// the click opens the mode chooser.
		click(map, R.id.position_choose);
		assertEquals("定位模式：未开启", text(map, R.id.satellitesStatue));
		assertNull(mark(map));
		click(map, R.id.mylocation);
		assertEquals("GPS尚未打开", ShadowToast.getTextOfLatestToast());

		// 百度定位：GCJ-02 结果转回 WGS84 后标在地图上
		click(map, R.id.position_choose);
		chooser().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("定位模式：Baidu定位 当前状态：正在定位", text(map, R.id.satellitesStatue));
		fix(LocationManager.GPS_PROVIDER, LON, LAT, 6);
		assertEquals("定位模式：Baidu定位 当前状态：GPS定位成功。卫星数为6", text(map, R.id.satellitesStatue));
		// The tolerance is 5 Mercator units because the coordinate round trip is not exact.
		assertNear(mercator, mark(map), 5);
		click(map, R.id.position_choose);
		assertNull(mark(map));

		click(map, R.id.position_choose);
		chooser().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("定位模式：NETWORK", text(map, R.id.satellitesStatue));
		// The network fix is 0.01° east of the GPS point, so the new mark has to follow this
		// provider; its position must match within 1e-6.
		fix(LocationManager.NETWORK_PROVIDER, LON + 0.01, LAT, 0);
		assertNear(CoordTransform.LonLat2Mercator(new Point(LON + 0.01, LAT)), mark(map), 1e-6);
	}

	private static AlertDialog chooser() {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("选择定位方式!", shadowOf(d).getMessage().toString());
		return d;
	}

	@Test
	public void routeRecordingSavesTheWalkedRoute() {
		MainMapview map = startMap();
		// Recording starts on; the first click turns it off and the second turns it on again, each
		// click swapping the icon.
		assertEquals("路径记录：开启", text(map, R.id.routeText));
		click(map, R.id.routerecord);
		assertEquals("路径记录：关闭", text(map, R.id.routeText));
		assertEquals(R.drawable.record_1, drawable((ImageView) map.findViewById(R.id.routerecord)));
		click(map, R.id.routerecord);
		assertEquals(R.drawable.record_2, drawable((ImageView) map.findViewById(R.id.routerecord)));

		fix(LocationManager.GPS_PROVIDER, LON, LAT, 5);
		fix(LocationManager.GPS_PROVIDER, LON + 0.001, LAT, 5);
		fix(LocationManager.GPS_PROVIDER, LON + 0.001, LAT + 0.001, 5);
		Polyline drawn = null;
		// The last Polyline among the graphics is taken as the drawn route.
		for (Graphic g : graphics((MapView) map.findViewById(R.id.map))) {
			if (g.getGeometry() instanceof Polyline) {
				drawn = (Polyline) g.getGeometry();
			}
		}
		assertEquals(3, drawn.getPointCount());
		assertNear(CoordTransform.LonLat2Mercator(new Point(LON + 0.001, LAT + 0.001)), drawn.getPoint(2), 1e-6);

		click(map, R.id.routerecord);
		assertEquals("路径记录：关闭", text(map, R.id.routeText));
		Cursor c = BaseApplication.getDb().rawQuery("select userName, RouteLine from routeline", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("测试员", c.getString(0));
		// paths[0] holds the route as [lon, lat] pairs.
		JSONArray path = JSON.parseObject(new String(c.getBlob(1))).getJSONArray("paths").getJSONArray(0);
		// 存的是 WGS84 经纬度，标的空间参考也是 WGS84
		assertEquals(4326, JSON.parseObject(new String(c.getBlob(1))).getJSONObject("spatialReference").getIntValue("wkid"));
		c.close();
		assertEquals(3, path.size());
		assertEquals(LON, path.getJSONArray(0).getDoubleValue(0), 1e-9);
		assertEquals(LAT + 0.001, path.getJSONArray(2).getDoubleValue(1), 1e-9);

		// 1000 点时自动存下一段，下一段从这一点接着记录：走过的 1005 点全都存下
		click(map, R.id.routerecord);
		for (int i = 0; i < 1005; i++) {
			fix(LocationManager.GPS_PROVIDER, LON + i / 10000.0, LAT, 5);
		}
		click(map, R.id.routerecord);
		// The earliest row, the 3-point route, is skipped, which leaves the two new segments in ID
		// order.
		c = BaseApplication.getDb().rawQuery("select RouteLine from routeline where ID > (select min(ID) from routeline) order by ID", null);
		assertEquals(2, c.getCount());
		List<Double> walked = new ArrayList<Double>();
		while (c.moveToNext()) {
			for (Object p : JSON.parseObject(new String(c.getBlob(0))).getJSONArray("paths").getJSONArray(0)) {
				walked.add(((JSONArray) p).getDoubleValue(0));
			}
		}
		c.close();
		assertEquals(1006, walked.size());
		for (int i = 0; i < walked.size(); i++) {
			// 第 1000 点既是前一段的终点，也是后一段的起点
			assertEquals(LON + (i < 1000 ? i : i - 1) / 10000.0, walked.get(i), 1e-9);
		}

		// 关定位时先存下正在记录的路线
		click(map, R.id.routerecord);
		fix(LocationManager.GPS_PROVIDER, LON, LAT, 5);
		fix(LocationManager.GPS_PROVIDER, LON - 0.001, LAT, 5);
		click(map, R.id.position_choose);
		c = BaseApplication.getDb().rawQuery("select * from routeline", null);
		// One earlier route plus two segments plus the route saved when positioning is turned off
		// makes 4 rows.
		assertEquals(4, c.getCount());
		c.close();

		// 百度定位走的路线同样存 WGS84 经纬度
		click(map, R.id.position_choose);
		chooser().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		fix(LocationManager.GPS_PROVIDER, LON, LAT, 6);
		fix(LocationManager.GPS_PROVIDER, LON + 0.001, LAT, 6);
		click(map, R.id.routerecord);
		c = BaseApplication.getDb().rawQuery("select RouteLine from routeline order by ID desc", null);
		c.moveToFirst();
		path = JSON.parseObject(new String(c.getBlob(0))).getJSONArray("paths").getJSONArray(0);
		c.close();
		// 5e-5° allows for the conversion round trip; the first saved point must still be close to
		// the raw fix.
		assertEquals(LON, path.getJSONArray(0).getDoubleValue(0), 5e-5);
		assertEquals(LAT, path.getJSONArray(0).getDoubleValue(1), 5e-5);
	}

	@Test
	public void longPressOpensCollectionWithThePressedPoint() {
		MainMapview map = startMap();
		MapView mapView = (MapView) map.findViewById(R.id.map);
		// At scale 2048 the press is 40 px right of and 30 px above the centre; pressed is
		// converted to lon/lat before the touch.
		mapView.zoomTo(CoordTransform.LonLat2Mercator(new Point(LON, LAT)), 2048);
		float x = mapView.getWidth() / 2f + 40, y = mapView.getHeight() / 2f - 30;
		Point pressed = CoordTransform.Mercator2LonLat(mapView.toMapPoint(x, y));

		touch(mapView, MotionEvent.ACTION_DOWN, x, y);
		// The main looper runs 10 ms past the long-press timeout, so the long press fires before
		// the finger lifts.
		shadowOf(map.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 10));
		touch(mapView, MotionEvent.ACTION_UP, x, y);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The degree-minute-second text is split on its three symbols, which gives degrees,
		// minutes and seconds; degrees are checked against fixed values.
		String[] lat = Constants.digitalToDegrees(pressed.getY()).split("°|′|″");
		String[] lon = Constants.digitalToDegrees(pressed.getX()).split("°|′|″");
		assertEquals("30", field(dialog, R.id.lat_text1));
		assertEquals(lat[1], field(dialog, R.id.lat_text2));
		assertEquals(lat[2], field(dialog, R.id.lat_text3));
		assertEquals("114", field(dialog, R.id.lon_text1));
		assertEquals(lon[1], field(dialog, R.id.lon_text2));
		assertEquals(lon[2], field(dialog, R.id.lon_text3));
		// A temporary graphic marks the pressed point, and it is removed once the edit screen
		// opens.
		assertEquals(1, graphics(mapView).size());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent edit = shadowOf(map).getNextStartedActivity();
		assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("longPress", edit.getStringExtra("type"));
		assertEquals(pressed.getY(), Double.parseDouble(edit.getStringExtra("login_latitude")), 1e-9);
		assertEquals(pressed.getX(), Double.parseDouble(edit.getStringExtra("login_longitude")), 1e-9);
		assertEquals("三阳村", edit.getStringExtra("login_village"));
		assertEquals(0, graphics(mapView).size());
	}

	private static String field(Dialog dialog, int id) {
		return ((EditText) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void editButtonNeedsAUsablePosition() {
		MainMapview map = startMap();
		click(map, R.id.position_choose);
		// Positioning is off here, so edit is refused.
		click(map, R.id.edit);
		assertEquals("未开启定位", ShadowToast.getTextOfLatestToast());

		click(map, R.id.position_choose);
		chooser().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		// The neutral mode has no fix yet, so edit reports a positioning failure.
		click(map, R.id.edit);
		assertEquals("定位失败，重新定位", ShadowToast.getTextOfLatestToast());
		fix(LocationManager.GPS_PROVIDER, LON, LAT, 3);
		satellites(3);
		// A status with 3 satellites in use is rejected as stale or invalid, and no activity
		// starts.
		click(map, R.id.edit);
		assertEquals("定位信息失效，请重新定位", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(map).getNextStartedActivity());

		// With 5 satellites in use the same fix is accepted.
		satellites(5);
		click(map, R.id.edit);
		Intent edit = shadowOf(map).getNextStartedActivity();
		assertNotNull(edit);
		assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("buttonPress", edit.getStringExtra("type"));
		// The extras are String.valueOf of the raw doubles, so they match exactly.
		assertEquals(String.valueOf(LON), edit.getStringExtra("login_longitude"));
		assertEquals(String.valueOf(LAT), edit.getStringExtra("login_latitude"));
		assertEquals(5, edit.getIntExtra("satellites", 0));
	}
}
