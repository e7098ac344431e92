/*
 * Gives every UI test the same fixture. A static initializer starts one OfficeServer on port 0 and
 * stores its actual port and map URL in Constants before any test runs. Each test then gets a new
 * temporary external-storage folder with rootPath under it, five emptied tables and cleared server
 * uploads, and the folder is deleted afterwards. Helpers seed regions, people and collected
 * houses, build the map intent, read single query values, drive the main looper, gather map
 * graphics and dispatch touches.
 */
package com.norrinor.ui;

import android.Manifest;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.core.map.Graphic;

import com.norrinor.database.BaseApplication;
import com.norrinor.position.PositionBase;
import com.norrinor.stub.OfficeServer;
import com.norrinor.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the tests: one server stand-in for the whole run (started before any class that
 * builds a URL loads), a clean database and the current external-storage folder for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * REGION is the village that startMap opens; both ids match the rows seedRegions inserts.
	 */
	protected static final String REGION = "420102001001";
	protected static final String CLOSED_REGION = "420102001002";
	protected static OfficeServer server;

	static {
		try {
			server = new OfficeServer();
			server.start(0);
		} catch (Exception e) {
			// A static initializer cannot throw checked exceptions; a failed start makes class
			// initialisation fail, so every test in the run errors.
			throw new RuntimeException(e);
		}
		Constants.UPLOAD_IP = "127.0.0.1";
		Constants.UPLOAD_PORT = String.valueOf(server.getPort());
		Constants.MAP_SERVICE_URL = server.getMapServiceUrl();
	}

	private Path sdcard;

	@Before
	public void cleanState() throws IOException {
		// 照片名以最后一个 "-" 分出序号，设备上的外部存储路径里没有 "-"，Robolectric 的临时目录名里有：换成没有的
		sdcard = Files.createTempDirectory("sdcard");
		ShadowEnvironment.setExternalStorageDirectory(sdcard);
		Constants.rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MobileSTP";
		SQLiteDatabase db = BaseApplication.getDb();
		// Only rows are removed; tables not listed here keep their contents between tests.
		for (String table : new String[] { "Region", "poorInfo", "statisticsInfo", "multimediaInfo", "routeline" }) {
			db.delete(table, null, null);
		}
		server.clearUploads();
	}

	@After
	public void dropStorage() throws IOException {
		// Reverse order deletes files before their folders, since File.delete cannot remove a
		// non-empty directory.
		Files.walk(sdcard).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
	}

	/** 本地区划与贫困户：三阳村 (REGION) 张明、李华、王芳，一元村 (CLOSED_REGION) 赵强 */
	protected void seedRegions() {
		SQLiteDatabase db = BaseApplication.getDb();
		// Population matches the people below: three in REGION and one in CLOSED_REGION.
		db.execSQL("insert into Region (regionId, city, county, town, village, population, statistics, dataversion) values (?, '武汉市', '江岸区', '大智街道', '三阳村', 3, 0, 2)", new Object[] { REGION });
		db.execSQL("insert into Region (regionId, city, county, town, village, population, statistics, dataversion) values (?, '武汉市', '江岸区', '大智街道', '一元村', 1, 0, 1)", new Object[] { CLOSED_REGION });
		String[][] people = { { "张明", "420102196503120014", REGION, "1" }, { "李华", "420102197108230027", REGION, "0" },
				{ "王芳", "42010219800415003X", REGION, "1" }, { "赵强", "420102195911020041", CLOSED_REGION, "1" } };
		for (String[] p : people) {
			// The fourth entry of each row fills relocate; status and upload start at 0 and tip
			// starts empty.
			db.execSQL("insert into poorInfo (name, idcard, status, regionId, upload, relocate, tip) values (?, ?, 0, ?, 0, ?, '')", new Object[] { p[0], p[1], p[2], p[3] });
		}
	}

	/** 登录界面交给地图界面的 intent */
	protected Intent mapIntent(String village, String regionId) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MainMapview.class);
		i.putExtra("flag", "LoginActivity");
		i.putExtra("username", "测试员");
		i.putExtra("login_city", "武汉市");
		i.putExtra("login_county", "江岸区");
		i.putExtra("login_town", "大智街道");
		i.putExtra("login_village", village);
		i.putExtra("login_regionID", regionId);
		return i;
	}

	/** 查询结果第一行第一列 */
	protected static String value(String sql, String... args) {
		Cursor c = BaseApplication.getDb().rawQuery(sql, args);
		// The move is not checked: an empty result makes getString throw.
		c.moveToNext();
		String v = c.getString(0);
		c.close();
		return v;
	}

	protected static int count(String sql, String... args) {
		// The first column must parse as an int, as it does with select count(*).
		return Integer.parseInt(value(sql, args));
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (background threads post to it), at most 10 s. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Wall-clock limit of 10000 ms; each round idles the looper and then sleeps 20 ms, so
		// there are at most about 500 rounds.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** 地图界面（三阳村），定位权限已给、GPS与网络定位已开；上次的显示与定位设置清空，应用启动时建的 rootPath 已在 */
	protected MainMapview startMap() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Clears every preference, then sets ShowPoints_Status to 0; commit writes synchronously,
		// before the activity starts.
		BaseApplication.getSharedPreferences().edit().clear().putInt("ShowPoints_Status", 0).commit();
		// Cleared so that no location, location type or centre point set earlier carries into this
		// test.
		PositionBase.location = null;
		PositionBase.mbdLocation = null;
		PositionBase.type = 0;
		Constants.CENTER_POINT = null;
		// The storage folder is new for each test, so rootPath is recreated here.
		new File(Constants.rootPath).mkdirs();
		// setup runs the activity through create, start and resume; idle then runs the work it
		// posted.
		MainMapview map = Robolectric.buildActivity(MainMapview.class, mapIntent("三阳村", REGION)).setup().get();
		idle();
		return map;
	}

	/** 地图各图层上的全部图形，按图层加入的先后 */
	protected static List<Graphic> graphics(MapView map) {
		List<Graphic> all = new ArrayList<Graphic>();
		// A freshly made layer's id serves as the upper bound; each id from 1 below it is looked
		// up, and layers that are not graphics layers are skipped.
		long next = new GraphicsLayer().getID();
		for (long id = 1; id < next; id++) {
			Layer layer = map.getLayerByID(id);
			if (layer instanceof GraphicsLayer) {
				// A tolerance of Integer.MAX_VALUE around (0, 0) reaches every graphic on the
				// layer.
				for (int g : ((GraphicsLayer) layer).getGraphicIDs(0, 0, Integer.MAX_VALUE)) {
					all.add(((GraphicsLayer) layer).getGraphic(g));
				}
			}
		}
		return all;
	}

	protected static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same instant; idle afterwards lets posted reactions
		// run.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		idle();
	}

	/**
	 * 一户的一次采集：statisticsInfo 一行（备注为空），照片目录下两张照片 X.jpg、X-1.jpg（X = 姓名身份证号house序号）及其
	 * multimediaInfo 行（经度 "114.3" + 序号 + 第几张 + "245"，纬度 "30.612345"，位数多于 6 位），poorInfo.status 置为 status。返回 statisticsId
	 */
	protected long seedCollected(String idcard, int houseOrder, int status) throws IOException {
		SQLiteDatabase db = BaseApplication.getDb();
		// The idcard must exist in poorInfo with a matching Region; otherwise moveToNext finds no
		// row and getString throws.
		Cursor c = db.rawQuery("select poorId, name, city, county, town, village from poorInfo p, Region r where p.regionId = r.regionId and idcard = ?", new String[] { idcard });
		c.moveToNext();
		// Example: rootPath/武汉市/江岸区/大智街道/三阳村/三阳村照片/, with the village name used twice.
		String dir = Constants.rootPath + "/" + c.getString(2) + "/" + c.getString(3) + "/" + c.getString(4) + "/" + c.getString(5) + "/" + c.getString(5) + "照片/";
		// So houseOrder 1 gives the files <name><idcard>house1.jpg and <name><idcard>house1-1.jpg.
		String base = dir + c.getString(1) + idcard + "house" + houseOrder;
		ContentValues s = new ContentValues();
		s.put("poorId", c.getInt(0));
		s.put("gatherers", "测试员");
		// The minute is '0' plus houseOrder, so only single-digit orders give a two-digit minute
		// such as 10:03:00.
		s.put("collectionTime", "2024年05月06日 10:0" + houseOrder + ":00");
		s.put("mark", "");
		s.put("dirpath", base + ".jpg");
		// houseOrder 2 gives latitude 30.62 and longitude 114.32.
		s.put("loc_latitude", 30.6 + houseOrder / 100.0);
		s.put("loc_longitude", 114.3 + houseOrder / 100.0);
		s.put("houseOrder", houseOrder);
		long sid = db.insert("statisticsInfo", null, s);
		db.execSQL("update poorInfo set status = ? where poorId = ?", new Object[] { status, c.getInt(0) });
		c.close();
		new File(dir).mkdirs();
		String[] paths = { base + ".jpg", base + "-1.jpg" };
		for (int i = 0; i < 2; i++) {
			FileOutputStream out = new FileOutputStream(paths[i]);
			// A real 40x30 JPEG, so code that decodes the photo gets a bitmap.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			ContentValues m = new ContentValues();
			m.put("statisticsId", sid);
			m.put("path", paths[i]);
			m.put("Azimuth", 90 + i);
			m.put("satellites", 8 + i);
			// houseOrder 2 gives 114.321245 for the first photo and 114.322245 for the second.
			m.put("longitude", "114.3" + houseOrder + (i + 1) + "245");
			m.put("latitude", "30.612345");
			db.insert("multimediaInfo", null, m);
		}
		return sid;
	}
}
