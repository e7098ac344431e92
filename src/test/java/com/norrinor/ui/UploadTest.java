/*
 * Tests the upload screens end to end against the fake server. Each test seeds rows in the app
 * database, then opens a tab of the upload activity through the map's upload button. It clicks
 * rows or "upload all" and pumps the main looper. It then checks three things: the statuses the
 * expandable list holds in its three groups, the upload columns in the database, and what the
 * server received. Household records go through UploadDetails on "tab1", and routes through
 * UploadRoute on "tab2".
 */
package com.norrinor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.norrinor.ProgressButton.DetailsItem;
import com.norrinor.ProgressButton.MyExpandableListView;
import com.norrinor.ProgressButton.ProgressObject;
import com.norrinor.ProgressButton.RouteItem;
import com.norrinor.database.BaseApplication;
import com.norrinor.upload.UploadActivity2;
import com.norrinor.upload.UploadDetails;
import com.norrinor.upload.UploadRoute;
import com.norrinor.utils.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 上传：采集记录连同照片，一条与全部，及已关闭区域的回答（24）；路径，一条与全部（25）；ProgressAdapter 的分组与排队 */
public class UploadTest extends AppTestBase {
	/**
	 * ID-card numbers that key the seeded households; poorId turns one into the list row id.
	 */
	private static final String ZHANG = "420102196503120014", LI = "420102197108230027", WANG = "42010219800415003X", ZHAO = "420102195911020041";

	/** 地图“上传”按钮启动的上传界面；village/regionId 不为 null 时换成该区域 */
	private <T extends Activity> T openTab(Class<T> tabClass, String tag, String village, String regionId) {
		MainMapview map = startMap();
		map.findViewById(R.id.upload).performClick();
		// Picks up the intent the map's upload button started, so the test drives the same launch
		// the user would.
		Intent intent = shadowOf(map).getNextStartedActivity();
		// Both extras are added only when regionId is non-null; village is then put as given, even
		// if null.
		if (regionId != null) {
			intent.putExtra("village", village);
			intent.putExtra("regionid", regionId);
		}
		UploadActivity2 upload = Robolectric.buildActivity(UploadActivity2.class, intent).setup().get();
		// Reads the intent of the tab spec registered under tag, then checks it targets the
		// expected activity before building that activity on its own.
		Intent tab = shadowOf(shadowOf(upload.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		assertEquals(tabClass.getName(), tab.getComponent().getClassName());
		T a = Robolectric.buildActivity(tabClass, tab).setup().get();
		idle();
		return a;
	}

	/** 各组（正在上传、上传成功、未上传）中各行的状态 */
	private static List<List<Integer>> groups(MyExpandableListView elv) {
		// Always reads exactly three groups. For example, [[1, 0], [101], []] is one row
		// uploading, one queued behind it and one already succeeded.
		List<List<Integer>> all = new ArrayList<List<Integer>>();
		for (int g = 0; g < 3; g++) {
			List<Integer> list = new ArrayList<Integer>();
			for (int i = 0; i < elv.getExpandableListAdapter().getChildrenCount(g); i++) {
				list.add(((ProgressObject) elv.getExpandableListAdapter().getChild(g, i)).getStatue());
			}
			all.add(list);
		}
		return all;
	}

	private static ProgressObject row(MyExpandableListView elv, int id) {
		for (int g = 0; g < 3; g++) {
			for (int i = 0; i < elv.getExpandableListAdapter().getChildrenCount(g); i++) {
				ProgressObject o = (ProgressObject) elv.getExpandableListAdapter().getChild(g, i);
				// Household rows match on getID and any other row on RouteItem.getmID; a
				// ProgressObject of a third type would fail the cast.
				if ((o instanceof DetailsItem ? ((DetailsItem) o).getID() : ((RouteItem) o).getmID()) == id) {
					return o;
				}
			}
		}
		// An AssertionError, so a missing row fails the test rather than returning null.
		throw new AssertionError("没有第 " + id + " 行");
	}

	private static int poorId(String idcard) {
		return Integer.parseInt(value("select poorId from poorInfo where idcard = ?", idcard));
	}

	/** 点“全部上传”并确认；主线程只执行到确认为止，返回时第一条已开始上传而回答尚未处理 */
	private static void uploadAll(Activity a, MyExpandableListView elv) {
		a.findViewById(R.id.uploadall).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs at most ten main-looper tasks, stopping as soon as the uploading group has a row.
		// Stopping there lets the caller observe the queue before any server answer is handled; if
		// ten tasks pass with the group still empty, it simply returns.
		for (int i = 0; i < 10 && groups(elv).get(0).isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	/**
	 * Passed to waitFor to wait until the uploading group (group 0) is empty again.
	 */
	private static Callable<Boolean> noneUploading(final MyExpandableListView elv) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return groups(elv).get(0).isEmpty();
			}
		};
	}

	@Test
	public void householdRecordsUploadedOneAndAll() throws Exception {
		seedRegions();
		long zhang = seedCollected(ZHANG, 0, 3);
		// Six-decimal coordinates, so the assertion on the uploaded house can catch lost digits.
		BaseApplication.getDb().execSQL("update statisticsInfo set loc_longitude = ?, loc_latitude = ? where statisticsId = ?", new Object[] { "112.137145", "32.063421", zhang });
		seedCollected(LI, 0, 3);
		seedCollected(WANG, 0, 3);
		// A second record for the same household, asserted later as the third upload's two house
		// items; it still makes one list row.
		seedCollected(WANG, 1, 3);
		Activity details = openTab(UploadDetails.class, "tab1", null, null);
		MyExpandableListView elv = (MyExpandableListView) details.findViewById(R.id.elv);
		assertEquals(Arrays.asList(Arrays.asList(), Arrays.asList(), Arrays.asList(-1, -1, -1)), groups(elv));

		// 一条：张明的记录与两张照片
		row(elv, poorId(ZHANG)).findViewById(R.id.pb).performClick();
		// The clicked row moves to the uploading group with status 1, and the other two stay at
		// -1.
		assertEquals(Arrays.asList(Arrays.asList(1), Arrays.asList(), Arrays.asList(-1, -1)), groups(elv));
		waitFor(noneUploading(elv));
		assertEquals(Arrays.asList(Arrays.asList(), Arrays.asList(101), Arrays.asList(-1, -1)), groups(elv));
		assertEquals("1", value("select upload from poorInfo where idcard = ?", ZHANG));
		JSONObject detail = server.getDetails(REGION).get(0);
		assertEquals("张明", detail.getString("mName"));
		assertEquals(ZHANG, detail.getString("mIDCard"));
		JSONArray houses = detail.getJSONArray("mHouseItems");
		assertEquals(1, houses.size());
		assertEquals("空", houses.getJSONObject(0).getString("mMark"));
		// 房屋与照片的经纬度，位数不少
		assertEquals("112.137145 32.063421", houses.getJSONObject(0).getString("mLongitude") + " " + houses.getJSONObject(0).getString("mLatitude"));
		JSONObject photo = houses.getJSONObject(0).getJSONArray("mMediaItems").getJSONObject(0);
		assertEquals("114.301245 30.612345", photo.getString("mLongitude") + " " + photo.getString("mLatitude"));
		List<String> names = new ArrayList<String>();
		for (Object m : houses.getJSONObject(0).getJSONArray("mMediaItems")) {
			names.add(((JSONObject) m).getString("mFileName"));
		}
		// Each media file name joins the region, the name, the ID card and the house index, with
		// "-1" for the second photo.
		assertEquals(Arrays.asList(REGION + "张明" + ZHANG + "house0.jpg", REGION + "张明" + ZHANG + "house0-1.jpg"), names);
		List<String> entries = new ArrayList<String>();
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(server.getZip(REGION, ZHANG)));
		for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
			entries.add(e.getName());
		}
		zip.close();
		// The zip for that household must hold exactly the two named photos.
		assertTrue(entries.containsAll(names) && entries.size() == 2);

		// 全部：未上传的两条排队，一次只传一条
		uploadAll(details, elv);
		// Only one row is sent at a time: the first shows 1 while the second waits at 0.
		assertEquals(Arrays.asList(Arrays.asList(1, 0), Arrays.asList(101), Arrays.asList()), groups(elv));
		waitFor(noneUploading(elv));
		assertEquals(Arrays.asList(Arrays.asList(), Arrays.asList(101, 101, 101), Arrays.asList()), groups(elv));
		assertEquals(3, server.getDetails(REGION).size());
		assertEquals(2, server.getDetails(REGION).get(2).getJSONArray("mHouseItems").size());
		// A minimum of "1" means every household in the region is marked uploaded.
		assertEquals("1", value("select min(upload) from poorInfo where regionId = ?", REGION));

		// 已上传的一条确认重传：回到未上传，记录待传
		row(elv, poorId(ZHANG)).findViewById(R.id.pb).performClick();
		// A row that already succeeded asks for confirmation before it is sent again; confirming
		// returns it to the not-uploaded group.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Arrays.asList(Arrays.asList(), Arrays.asList(101, 101), Arrays.asList(-1)), groups(elv));
		assertEquals("0", value("select upload from poorInfo where idcard = ?", ZHANG));
	}

	@Test
	public void closedRegionStopsTheQueue() throws Exception {
		seedRegions();
		// Adds a second household in the closed region with upload 0, so the queue there has two
		// rows.
		BaseApplication.getDb().execSQL("insert into poorInfo (name, idcard, status, regionId, upload, relocate, tip) values ('钱伟', '420102196607070052', 0, ?, 0, 1, '')", new Object[] { CLOSED_REGION });
		seedCollected(ZHAO, 0, 3);
		seedCollected("420102196607070052", 0, 3);
		// Opens the tab scoped to the closed region through the village and regionid extras.
		Activity details = openTab(UploadDetails.class, "tab1", "一元村", CLOSED_REGION);
		MyExpandableListView elv = (MyExpandableListView) details.findViewById(R.id.elv);
		uploadAll(details, elv);
		assertEquals(Arrays.asList(Arrays.asList(1, 0), Arrays.asList(), Arrays.asList()), groups(elv));
		// 第一条的回答一到，排队的一条就取消：不再打包
		while (!groups(elv).get(0).isEmpty()) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// An empty zip folder shows the cancelled row was never packed.
		assertEquals(0, new File(Constants.rootPath + "/武汉市/江岸区/大智街道/一元村/一元村zip").list().length);
		waitFor(noneUploading(elv));
		// “该区域已关闭”：这一条失败，排队的一条取消，不再发送
		assertEquals(Arrays.asList(Arrays.asList(), Arrays.asList(), Arrays.asList(102, 102)), groups(elv));
		assertEquals("数据库已关闭", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.getDetails(CLOSED_REGION).size());
		// A maximum of "0" means neither household was marked uploaded.
		assertEquals("0", value("select max(upload) from poorInfo where regionId = ?", CLOSED_REGION));
	}

	@Test
	public void routesUploadedOneAndAll() throws Exception {
		// Three polylines in Web Mercator (wkid 102100); the server must receive each string
		// unchanged.
		String[] lines = { "{\"paths\":[[[12724000.5,3575000.25],[12724100.5,3575080.75]]],\"spatialReference\":{\"wkid\":102100}}",
				"{\"paths\":[[[12725000,3576000],[12725050,3576020],[12725090,3576100]]],\"spatialReference\":{\"wkid\":102100}}",
				"{\"paths\":[[[12726000,3577000],[12726010,3577010]]],\"spatialReference\":{\"wkid\":102100}}" };
		long[] ids = new long[3];
		for (int i = 0; i < 3; i++) {
			ContentValues v = new ContentValues();
			v.put("userName", "测试员");
			v.put("RouteLine", lines[i].getBytes("UTF-8"));
			v.put("beginDate", "2024年05月0" + (i + 1) + "日 09:00:00");
			v.put("stopDate", "2024年05月0" + (i + 1) + "日 10:30:00");
			// The third route starts as uploaded, giving the opening layout [[], [101], [-1, -1]].
			v.put("upload", i == 2 ? 1 : 0);
			// insert returns the row id, which is cast to int to find the list row.
			ids[i] = BaseApplication.getDb().insert("routeline", null, v);
		}
		Activity routes = openTab(UploadRoute.class, "tab2", null, null);
		MyExpandableListView elv = (MyExpandableListView) routes.findViewById(R.id.elv);
		assertEquals(Arrays.asList(Arrays.asList(), Arrays.asList(101), Arrays.asList(-1, -1)), groups(elv));

		row(elv, (int) ids[0]).findViewById(R.id.pb).performClick();
		waitFor(noneUploading(elv));
		// One route was sent, the first, and its upload column becomes "1".
		assertEquals(1, server.getRoutes().size());
		JSONObject route = server.getRoutes().get(0);
		assertEquals("测试员", route.getString("mName"));
		assertEquals(lines[0], route.getString("mRoute"));
		assertEquals("2024年05月01日 09:00:00", route.getString("mBeginDate"));
		assertEquals("2024年05月01日 10:30:00", route.getString("mStopDate"));
		assertEquals("1", value("select upload from routeline where ID = ?", String.valueOf(ids[0])));

		uploadAll(routes, elv);
		waitFor(noneUploading(elv));
		// "Upload all" sends only the one remaining unsent route, so the server holds 2.
		assertEquals(Arrays.asList(Arrays.asList(), Arrays.asList(101, 101, 101), Arrays.asList()), groups(elv));
		assertEquals(2, server.getRoutes().size());
		assertEquals(lines[1], server.getRoutes().get(1).getString("mRoute"));
		// Takes the minimum over every routeline row, so it is "1" only if all three are marked
		// uploaded.
		assertEquals("1", value("select min(upload) from routeline", new String[0]));

		// 载入时已在等待的一行随即上传
		MyExpandableListView list = new MyExpandableListView(routes);
		// A row that arrives already waiting starts uploading when added; this one is a resend,
		// making the server count 3.
		list.addData(new ArrayList<ProgressObject>(Arrays.asList(new RouteItem(routes, (int) ids[0], "测试员", lines[0].getBytes("UTF-8"), "b", "s", DetailsItem.WAITE_UPLOAD))));
		waitFor(noneUploading(list));
		assertEquals(Arrays.asList(Arrays.asList(), Arrays.asList(101), Arrays.asList()), groups(list));
		// 两条同时在传：各自的回答落在各自的行上
		final RouteItem one = new RouteItem(routes, (int) ids[1], "测试员", lines[1].getBytes("UTF-8"), "b", "s", -1);
		final RouteItem two = new RouteItem(routes, (int) ids[2], "测试员", lines[2].getBytes("UTF-8"), "b", "s", -1);
		one.upload();
		two.upload();
		// Each route must reach 101 on its own row, which shows answers are not crossed between
		// concurrent uploads.
		waitFor(() -> one.getStatue() == 101 && two.getStatue() == 101);
		// The total is 5: 1 single, 1 more from "upload all", 1 resend and these 2.
		assertEquals(5, server.getRoutes().size());
	}
}
