/*
 * Drives the history screens under Robolectric: the region-filtered list of collected households,
 * one household's record screen, and the edit screen opened from it. Tests seed records with
 * seedCollected, open the list through the map's history button, then click rows, spinners and
 * buttons. Results between the screens are passed back by hand with receiveResult, so that each
 * screen's result handling runs. Request codes 106 and 101 and result codes 102, 103, 107 and 109
 * are asserted along that path. Database checks go through column, which sorts its values so that
 * row order never matters.
 */
package com.norrinor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.norrinor.database.BaseApplication;
import com.norrinor.utils.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** 历史记录：按区域列出已采集户（21），一户的记录（22），修改、放弃修改与删除（23） */
public class HistoryTest extends AppTestBase {
	/**
	 * ID card numbers used both to seed records and to pick rows in the list.
	 */
	private static final String ZHANG = "420102196503120014", WANG = "42010219800415003X", ZHAO = "420102195911020041";

	/** 登录时选了三阳村，从地图的“历史记录”按钮进入 */
	private HistoryRecordChoice openHistory() {
		// Set before the map starts, so the history list opens on this region, as the
		// collectionInfo text shows.
		Login.city = "武汉市";
		Login.county = "江岸区";
		Login.town = "大智街道";
		Login.village = "三阳村";
		MainMapview map = startMap();
		map.findViewById(R.id.history).performClick();
		return Robolectric.buildActivity(HistoryRecordChoice.class, shadowOf(map).getNextStartedActivity()).setup().get();
	}

	/** 点列表中姓名或身份证号为 name 的一行，返回它启动记录界面的 intent（请求码 106） */
	private Intent clickRow(HistoryRecordChoice choice, String name) {
		ListView table = (ListView) choice.findViewById(R.id.nameTable);
		// Starts at 1 because position 0 is the header row, which the adapter count includes.
		for (int p = 1; p < table.getAdapter().getCount(); p++) {
			View row = table.getAdapter().getView(p, null, table);
			if (((TextView) row.findViewById(R.id.nameText)).getText().toString().equals(name)
					|| ((TextView) row.findViewById(R.id.idcardText)).getText().toString().equals(name)) {
				// A row matches on either the name or the ID card; this lets two people with the
				// same name be told apart.
				table.performItemClick(row, p, p);
				ShadowActivity.IntentForResult started = shadowOf(choice).getNextStartedActivityForResult();
				// The list opens the record screen for a result with request code 106.
				assertEquals(106, started.requestCode);
				return started.intent;
			}
		}
		fail("没有 " + name);
		// Never reached after fail(); the return keeps the method valid Java.
		return null;
	}

	private HistoryRecordManagement openRecord(HistoryRecordChoice choice, String name) {
		HistoryRecordManagement m = Robolectric.buildActivity(HistoryRecordManagement.class, clickRow(choice, name)).setup().get();
		// Lets the record screen finish loading its records before the caller reads its views.
		idle();
		return m;
	}

	/** 记录界面的修改按钮：EditActivity（请求码 101） */
	private EditActivity edit(HistoryRecordManagement m) {
		m.findViewById(R.id.editBtn).performClick();
		ShadowActivity.IntentForResult started = shadowOf(m).getNextStartedActivityForResult();
		// The record screen opens the edit screen for a result with request code 101.
		assertEquals(101, started.requestCode);
		EditActivity e = Robolectric.buildActivity(EditActivity.class, started.intent).setup().get();
		idle();
		return e;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static List<String> column(String sql, String... args) {
		List<String> list = new ArrayList<String>();
		Cursor c = BaseApplication.getDb().rawQuery(sql, args);
		while (c.moveToNext()) {
			list.add(c.getString(0));
		}
		c.close();
		// Sorted, so that comparisons do not depend on the order the database returns rows in.
		Collections.sort(list);
		return list;
	}

	private static void select(Spinner spinner, String item) {
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).toString().equals(item)) {
				spinner.setSelection(i);
				idle();
				return;
			}
		}
		// Only reached when no item has that text.
		fail("没有 " + item);
	}

	@Test
	public void collectedHouseholdsByRegion() throws Exception {
		seedRegions();
		// A record at status 1 (one house of two) is already listed as collected.
		seedCollected(ZHANG, 0, 1);
		seedCollected(WANG, 0, 3);
		seedCollected(ZHAO, 0, 3);
		HistoryRecordChoice choice = openHistory();
		ListView table = (ListView) choice.findViewById(R.id.nameTable);
		// 三阳村：张明、王芳（李华未采集），外加表头一行
		assertEquals("武汉市江岸区大智街道三阳村已采集2人", text(choice, R.id.collectionInfo));
		// Two collected households in this village plus the header row.
		assertEquals(3, table.getAdapter().getCount());

		// 村选“所有”：整个大智街道，加上一元村的赵强
		select((Spinner) choice.findViewById(R.id.villageSpinner), "所有");
		assertEquals("武汉市江岸区大智街道所有村已采集3人", text(choice, R.id.collectionInfo));
		// Choosing every village widens the list to the whole town, which adds the household from
		// the other village.
		assertEquals(4, table.getAdapter().getCount());
		// 市选“所有”：不再按区域筛选，下级三个选框停用
		select((Spinner) choice.findViewById(R.id.citySpinner), "所有");
		assertEquals("所有市已采集3人", text(choice, R.id.collectionInfo));
		// With every city chosen the lower spinners are disabled, and the count is the same three.
		assertFalse(choice.findViewById(R.id.countySpinner).isEnabled());

		// The row is still clickable after the filter changes, and its intent carries the name and
		// the ID card.
		Intent record = clickRow(choice, "赵强");
		assertEquals(HistoryRecordManagement.class.getName(), record.getComponent().getClassName());
		assertEquals("赵强", record.getStringExtra("name"));
		assertEquals(ZHAO, record.getStringExtra("idcard"));
	}

	@Test
	public void oneRecordHouseSwitchAndPhotoFields() throws Exception {
		seedRegions();
		long old = seedCollected(WANG, 0, 3);
		seedCollected(WANG, 1, 3);
		// 照片栏先显示目录中先列出的一张：让它的 multimediaInfo 行排在另一张之后
		String dir = new File(value("select dirpath from statisticsInfo where statisticsId = ?", String.valueOf(old))).getParent() + "/";
		for (String f : new File(dir).list()) {
			if (f.endsWith(".jpg") && f.contains("house0")) {
				// Raising this photo's multimediaId puts its row after the other photo's, so row
				// order and shown order differ.
				BaseApplication.getDb().execSQL("update multimediaInfo set multimediaId = multimediaId + 100 where path = ?", new Object[] { dir + f });
				break;
			}
		}
		HistoryRecordManagement m = openRecord(openHistory(), "王芳");
		Spinner house = (Spinner) m.findViewById(R.id.houseType);
		// Two records give two house options, and the old house is chosen first.
		assertEquals(2, house.getCount());
		assertEquals("旧房子", house.getSelectedItem());
		assertEquals("三阳村", text(m, R.id.village));
		assertEquals("30.6", text(m, R.id.loclat));
		assertEquals("2024年05月06日 10:00:00", text(m, R.id.timeText));

		// 照片栏左滑到第二张，再滑一次回到第一张：照片的经纬度、卫星数、方位角跟着所示照片走
		ViewFlow flow = (ViewFlow) m.findViewById(R.id.viewflow);
		// The flow must be laid out, or the swipe coordinates below would be zero.
		assertTrue(flow.getWidth() > 0);
		photoFields(m, flow, "1/2");
		String first = swipeLeft(m, flow, "2/2");
		// A second left swipe wraps from page 2 back to page 1, and the two pages show different
		// longitudes.
		String second = swipeLeft(m, flow, "1/2");
		assertFalse(first.equals(second));

		// 切到新房子：另一条记录及其照片
		select(house, "新房子");
		// The new house's record has its own point and its own photos, named with house1.
		assertEquals("30.61", text(m, R.id.loclat));
		assertEquals("2024年05月06日 10:01:00", text(m, R.id.timeText));
		assertTrue(((ImageItem) flow.getAdapter().getItem(0)).getPathString().contains("王芳" + WANG + "house1"));
		assertTrue(photoFields(m, flow, "1/2").startsWith("114.31"));
	}

	/** 左滑照片栏，翻到 page 页，返回所示照片的经度 */
	private String swipeLeft(HistoryRecordManagement m, ViewFlow flow, String page) {
		// Drags from 80% to 20% of the width at half the height, enough to turn one page to the
		// left.
		float w = flow.getWidth(), y = flow.getHeight() / 2f;
		touch(flow, MotionEvent.ACTION_DOWN, w * 0.8f, y);
		touch(flow, MotionEvent.ACTION_MOVE, w * 0.5f, y);
		touch(flow, MotionEvent.ACTION_MOVE, w * 0.2f, y);
		touch(flow, MotionEvent.ACTION_UP, w * 0.2f, y);
		return photoFields(m, flow, page);
	}

	/** 显示第 page 页；照片字段须是所示照片的 multimediaInfo 行，返回其经度 */
	private String photoFields(HistoryRecordManagement m, ViewFlow flow, String page) {
		assertEquals(page, text(m, R.id.pageNum));
		// The first character of the page text is the 1-based page number, so "2/2" reads adapter
		// item 1.
		String path = ((ImageItem) flow.getAdapter().getItem(Integer.parseInt(page.substring(0, 1)) - 1)).getPathString();
		Cursor c = BaseApplication.getDb().rawQuery("select longitude, latitude, satellites, Azimuth from multimediaInfo where path = ?", new String[] { path });
		assertTrue(c.moveToNext());
		assertEquals(c.getString(0), text(m, R.id.longitudeText));
		assertEquals(c.getString(1), text(m, R.id.latitudeText));
		assertEquals(c.getString(2), text(m, R.id.satellitesText));
		assertEquals(c.getString(3), text(m, R.id.azimuthText));
		c.close();
		return text(m, R.id.longitudeText);
	}

	@Test
	public void editSavedWithHouseSwitchAndCorrectedPosition() throws Exception {
		// 外部存储路径里带 "-"（如 SD 卡 /storage/1A2B-3C4D）：照片序号仍按文件名里的 "-" 分
		ShadowEnvironment.setExternalStorageDirectory(new File(Environment.getExternalStorageDirectory(), "1A2B-3C4D").toPath());
		// The storage root now has a dash in its path, and the photo numbers must still be split
		// at the dash in the file name only.
		Constants.rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MobileSTP";
		seedRegions();
		long sid = seedCollected(ZHANG, 0, 1);
		HistoryRecordChoice choice = openHistory();
		// A GPS fix is made before the record opens; the position button later copies it into the
		// record.
		fixPosition(114.35, 30.65);
		HistoryRecordManagement m = openRecord(choice, "张明");
		EditActivity e = edit(m);
		select((Spinner) e.findViewById(R.id.relocate), "新房子");
		e.findViewById(R.id.positionBtn).performClick();
		assertEquals("点位坐标已经修改", ShadowToast.getTextOfLatestToast());
		e.findViewById(R.id.saveBtn).performClick();

		assertTrue(e.isFinishing());
		// A saved edit returns 102.
		assertEquals(102, shadowOf(e).getResultCode());
		Cursor c = BaseApplication.getDb().rawQuery("select houseOrder, dirpath, loc_latitude, loc_longitude from statisticsInfo where statisticsId = ?", new String[] { String.valueOf(sid) });
		assertTrue(c.moveToNext());
		assertEquals(1, c.getInt(0));
		// Changing to the new house renames the record's file to house1 and stores the corrected
		// point.
		assertTrue(c.getString(1).endsWith("张明" + ZHANG + "house1.jpg"));
		assertEquals("30.65", c.getString(2));
		assertEquals("114.35", c.getString(3));
		String dir = new File(c.getString(1)).getParent() + "/";
		c.close();
		// 照片和其路径改为新房子，备份已删
		List<String> photos = Arrays.asList(dir + "张明" + ZHANG + "house1-1.jpg", dir + "张明" + ZHANG + "house1.jpg");
		// Both photo rows now point at the renamed files; sorted, "house1-1.jpg" comes before
		// "house1.jpg".
		assertEquals(photos, column("select path from multimediaInfo where statisticsId = ?", String.valueOf(sid)));
		// Only the two renamed files are left in the folder, so no backup copies remain.
		assertEquals(Arrays.asList("张明" + ZHANG + "house1-1.jpg", "张明" + ZHANG + "house1.jpg"), sorted(new File(dir).list()));
		// 一条新房子记录：status 2，待重新上传
		assertEquals(Arrays.asList("2 0"), column("select status || ' ' || upload from poorInfo where idcard = ?", ZHANG));

		// Returning 102 makes the record screen reload: one record, now on the new house, with the
		// new point.
		shadowOf(m).receiveResult(e.getIntent(), 102, shadowOf(e).getResultIntent());
		idle();
		Spinner house = (Spinner) m.findViewById(R.id.houseType);
		assertEquals(1, house.getCount());
		assertEquals("新房子", house.getSelectedItem());
		assertEquals("30.65", text(m, R.id.loclat));
		// 再次修改：修改界面显示这条记录的新房子；放弃这次修改，返回列表时仍告知有改动
		EditActivity again = edit(m);
		// The edit screen opens on the house the record now has.
		assertEquals("新房子", ((Spinner) again.findViewById(R.id.relocate)).getSelectedItem());
		again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The discarded edit returns 103.
		shadowOf(m).receiveResult(again.getIntent(), 103, shadowOf(again).getResultIntent());
		m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Leaving the record screen returns 107 with IsChange true, because of the earlier saved
		// edit, although the last edit was discarded.
		assertEquals(107, shadowOf(m).getResultCode());
		assertTrue(shadowOf(m).getResultIntent().getBooleanExtra("IsChange", false));
	}

	@Test
	public void editKeepsTheSavedMarkAndMovesTheRecordToAnotherOfTheSameName() throws Exception {
		seedRegions();
		String other = "420102199001010021";
		// A second person with the same name in the same group, marked as relocated.
		BaseApplication.getDb().execSQL("insert into poorInfo (name, idcard, status, regionId, upload, relocate, tip) values ('王芳', ?, 0, ?, 0, 1, '')", new Object[] { other, REGION });
		long sid = seedCollected(WANG, 0, 3);
		// Only one statistics row exists at this point, so this sets that record's remark.
		BaseApplication.getDb().execSQL("update statisticsInfo set mark = '未搬迁'");
		HistoryRecordChoice choice = openHistory();
		fixPosition(114.35, 30.65);
		EditActivity e = edit(openRecord(choice, "王芳"));
		// 存的备注“未搬迁”只有旧房子；改成“2016已搬迁”，新旧房子都可选
		Spinner order = (Spinner) e.findViewById(R.id.relocate);
		// The saved remark allows only the old house; the chosen new remark allows both.
		assertEquals(1, order.getCount());
		select((Spinner) e.findViewById(R.id.remarksSpinner), "2016已搬迁");
		assertEquals(2, order.getCount());

		// 姓名不变，换成另一个王芳的身份证号：记录改挂到她名下
		((AutoCompleteTextView) e.findViewById(R.id.autoTextview)).setText("王芳");
		// Setting the name again fills in the first matching ID card, which is the record's
		// current owner.
		idle();
		AutoCompleteTextView idcard = (AutoCompleteTextView) e.findViewById(R.id.idcardAutoText);
		assertEquals(WANG, idcard.getText().toString());
		// 组里没有这个姓名和身份证号：不保存，记录仍是原来的王芳的
		idcard.setText("420102199901010000");
		// Corrects the point first, so that the save reaches the name and ID card check.
		e.findViewById(R.id.positionBtn).performClick();
		e.findViewById(R.id.saveBtn).performClick();
		assertEquals("该组不存在该姓名和身份证", ShadowToast.getTextOfLatestToast());
		// The refused save leaves the record with its original owner.
		assertEquals(Arrays.asList(WANG), column("select idcard from statisticsInfo s, poorInfo p where s.poorId = p.poorId and statisticsId = ?", String.valueOf(sid)));
		// 输入身份证号开头筛选下拉列表，选筛出的唯一一项
		idcard.setText("4201021990");
		// The suggestion filter runs off the main thread, so the test waits until exactly one
		// entry is left.
		waitFor(() -> idcard.getAdapter().getCount() == 1);
		// Calls the item listener directly with position 0, the single filtered entry.
		idcard.getOnItemClickListener().onItemClick(null, null, 0, 0);
		idle();
		assertEquals(other, idcard.getText().toString());
		e.findViewById(R.id.saveBtn).performClick();
		assertEquals(102, shadowOf(e).getResultCode());
		assertEquals(Arrays.asList(other), column("select idcard from statisticsInfo s, poorInfo p where s.poorId = p.poorId and statisticsId = ?", String.valueOf(sid)));
		// The record moves: the former owner drops to status 0, and the new one, being relocated
		// with one house recorded, gets status 1.
		assertEquals(Arrays.asList("0"), column("select status from poorInfo where idcard = ?", WANG));
		assertEquals(Arrays.asList("1"), column("select status from poorInfo where idcard = ?", other));

		// 同名的第二个王芳不搬迁、已采集：修改她的记录只动她自己，第一个王芳记录的备注不变
		long first = seedCollected(WANG, 0, 1);
		// A new record for the first person with its own remark; it must not change when the other
		// person's record is edited.
		BaseApplication.getDb().execSQL("update statisticsInfo set mark = '2016已搬迁' where statisticsId = ?", new Object[] { first });
		BaseApplication.getDb().execSQL("update statisticsInfo set mark = '已拆未复垦' where statisticsId = ?", new Object[] { sid });
		// The second person is now non-relocated and collected, so her edit screen offers only the
		// old house.
		BaseApplication.getDb().execSQL("update poorInfo set relocate = 0, status = 3 where idcard = ?", new Object[] { other });
		choice = openHistory();
		fixPosition(114.35, 30.65);
		// Opened by ID card, because both people have the same name.
		EditActivity second = edit(openRecord(choice, other));
		assertEquals(1, ((Spinner) second.findViewById(R.id.relocate)).getCount());
		select((Spinner) second.findViewById(R.id.remarksSpinner), "已复垦");
		second.findViewById(R.id.positionBtn).performClick();
		second.findViewById(R.id.saveBtn).performClick();
		assertEquals("数据已修改", ShadowToast.getTextOfLatestToast());
		// Her status stays 3, and the first person's record keeps its own remark.
		assertEquals(Arrays.asList("3"), column("select status from poorInfo where idcard = ?", other));
		assertEquals("2016已搬迁", value("select mark from statisticsInfo where statisticsId = ?", String.valueOf(first)));
	}

	private static List<String> sorted(String[] names) {
		// File.list gives no fixed order, so names are sorted before they are compared.
		List<String> list = new ArrayList<String>(Arrays.asList(names));
		Collections.sort(list);
		return list;
	}

	/** 地图上的可用 GPS 定位：5颗卫星参与定位，一个定位点 */
	private static void fixPosition(double lon, double lat) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		GnssStatus.Builder b = new GnssStatus.Builder();
		for (int i = 1; i <= 5; i++) {
			// Five GPS satellites, all marked as used in the fix, so the map can treat the fix as
			// usable.
			b.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 40, 45, 90, true, true, true, false, 0, false, 0);
		}
		shadowOf(lm).simulateGnssStatus(b.build());
		// Uses the provider the map is listening on, so the location reaches it.
		Location loc = new Location(MainMapview.GetPosition().GetProvider());
		loc.setLongitude(lon);
		loc.setLatitude(lat);
		loc.setAccuracy(5);
		loc.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(loc);
		idle();
		assertTrue(MainMapview.GetPosition().IsPositionUseful());
	}

	@Test
	public void editCancelRestoresPhotosAndDeleteRemovesTheShownRecord() throws Exception {
		seedRegions();
		long zhang = seedCollected(ZHANG, 0, 1);
		long wangOld = seedCollected(WANG, 0, 3);
		seedCollected(WANG, 1, 3);
		HistoryRecordChoice choice = openHistory();
		HistoryRecordManagement m = openRecord(choice, "张明");
		// Snapshot of each photo's path, azimuth and position, compared after the discarded edit.
		List<String> media = column("select path || Azimuth || longitude || latitude from multimediaInfo where statisticsId = ?", String.valueOf(zhang));
		String dir = new File(column("select dirpath from statisticsInfo where statisticsId = ?", String.valueOf(zhang)).get(0)).getParent();
		List<String> files = sorted(new File(dir).list());

		// 改为新房子（照片随之改名），再返回并确认放弃：照片和照片记录复原
		EditActivity e = edit(m);
		select((Spinner) e.findViewById(R.id.relocate), "新房子");
		// Choosing the new house renames the files at once, before any save.
		assertFalse(files.equals(sorted(new File(dir).list())));
		e.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// A discarded edit returns 103 and restores the files, the photo rows and house order 0.
		assertEquals(103, shadowOf(e).getResultCode());
		assertEquals(files, sorted(new File(dir).list()));
		assertEquals(media, column("select path || Azimuth || longitude || latitude from multimediaInfo where statisticsId = ?", String.valueOf(zhang)));
		assertEquals(Arrays.asList("0"), column("select houseOrder from statisticsInfo where statisticsId = ?", String.valueOf(zhang)));

		// 删除张明唯一的记录：记录界面关闭并告知列表有变，列表只剩王芳
		e = edit(m);
		e.findViewById(R.id.deleteBtn).performClick();
		// Deleting from the edit screen returns 109 and removes the record, its photo rows and its
		// files, leaving no ".temp" files; the status drops to 0.
		assertEquals(109, shadowOf(e).getResultCode());
		assertEquals(0, column("select statisticsId from statisticsInfo where statisticsId = ?", String.valueOf(zhang)).size());
		assertEquals(0, column("select path from multimediaInfo where statisticsId = ?", String.valueOf(zhang)).size());
		assertEquals(Arrays.asList("0"), column("select status from poorInfo where idcard = ?", ZHANG));
		for (String f : new File(dir).list()) {
			assertFalse(f, f.contains("张明") || f.endsWith(".temp"));
		}
		shadowOf(m).receiveResult(e.getIntent(), 109, shadowOf(e).getResultIntent());
		// Receiving 109 closes the record screen with 107, and delivering that to the list reloads
		// its count.
		assertTrue(m.isFinishing());
		assertEquals(107, shadowOf(m).getResultCode());
		shadowOf(choice).receiveResult(m.getIntent(), 107, shadowOf(m).getResultIntent());
		assertEquals("武汉市江岸区大智街道三阳村已采集1人", text(choice, R.id.collectionInfo));
		// 列表刷新后区域选框照常筛选
		select((Spinner) choice.findViewById(R.id.villageSpinner), "所有");
		// The village filter still works on the reloaded list.
		assertEquals("武汉市江岸区大智街道所有村已采集1人", text(choice, R.id.collectionInfo));

		// 王芳有新旧两条：在新房子上删除，删掉的是新房子那条
		m = openRecord(choice, "王芳");
		// Deleting while the new house is shown removes that record, and the old house's record
		// stays.
		select((Spinner) m.findViewById(R.id.houseType), "新房子");
		edit(m).findViewById(R.id.deleteBtn).performClick();
		assertEquals(Arrays.asList(String.valueOf(wangOld)), column("select statisticsId from statisticsInfo, poorInfo where statisticsInfo.poorId = poorInfo.poorId and idcard = ?", WANG));
	}
}
