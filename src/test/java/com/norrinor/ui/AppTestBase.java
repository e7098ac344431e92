package com.norrinor.ui;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;

import com.norrinor.database.BaseApplication;
import com.norrinor.stub.OfficeServer;
import com.norrinor.utils.Constants;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the tests: one server stand-in for the whole run (started before any class that
 * builds a URL loads), a clean database and the current external-storage folder for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final String REGION = "420102001001";
	protected static final String CLOSED_REGION = "420102001002";
	protected static OfficeServer server;

	static {
		try {
			server = new OfficeServer();
			server.start(0);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		Constants.UPLOAD_IP = "127.0.0.1";
		Constants.UPLOAD_PORT = String.valueOf(server.getPort());
		Constants.MAP_SERVICE_URL = server.getMapServiceUrl();
	}

	@Before
	public void cleanState() {
		Constants.rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MobileSTP";
		SQLiteDatabase db = BaseApplication.getDb();
		for (String table : new String[] { "Region", "poorInfo", "statisticsInfo", "multimediaInfo", "routeline" }) {
			db.delete(table, null, null);
		}
		server.clearUploads();
	}

	/** 本地区划与贫困户：三阳村 (REGION) 张明、李华、王芳，一元村 (CLOSED_REGION) 赵强 */
	protected void seedRegions() {
		SQLiteDatabase db = BaseApplication.getDb();
		db.execSQL("insert into Region (regionId, city, county, town, village, population, statistics, dataversion) values (?, '武汉市', '江岸区', '大智街道', '三阳村', 3, 0, 2)", new Object[] { REGION });
		db.execSQL("insert into Region (regionId, city, county, town, village, population, statistics, dataversion) values (?, '武汉市', '江岸区', '大智街道', '一元村', 1, 0, 1)", new Object[] { CLOSED_REGION });
		String[][] people = { { "张明", "420102196503120014", REGION, "1" }, { "李华", "420102197108230027", REGION, "0" },
				{ "王芳", "42010219800415003X", REGION, "1" }, { "赵强", "420102195911020041", CLOSED_REGION, "1" } };
		for (String[] p : people) {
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

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (background threads post to it), at most 10 s. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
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
}
