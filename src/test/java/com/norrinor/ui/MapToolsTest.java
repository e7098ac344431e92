/*
 * Robolectric tests drive the map screen's tool buttons through its real views and dialogs, then
 * check the map's graphics, the toasts and the SQLite rows behind them. Each test seeds data with
 * the AppTestBase helpers (seedRegions, seedCollected), opens the screen with startMap and clicks
 * views by id. It calls idle after each click so that posted work has run before any assertion.
 * The private helpers chain: more opens the popup menu, routeDialog goes through that menu to the
 * route dialog and ticks rows, and press clicks a dialog button. Work that runs in the background,
 * such as search and backup, is awaited with waitFor on something visible, like a hidden progress
 * dialog or a new toast.
 */
package com.norrinor.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.esri.android.map.MapView;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.TextSymbol;
import com.norrinor.database.BaseApplication;
import com.norrinor.position.CoordTransform;
import com.norrinor.utils.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 地图界面的工具：路线管理、采集点显示、搜索、清空已上传、备份还原、帮助 (任务 9–11, 14–16) */
public class MapToolsTest extends AppTestBase {
	/** seedCollected 第 0 户的位置 */
	private static final double LON = 114.3, LAT = 30.6;

	/**
	 * Identity numbers handed to seedCollected; the SQL below finds the seeded households by the
	 * names that helper stores with them.
	 */
	private static final String ZHANG = "420102196503120014", LI = "420102197108230027", ZHAO = "420102195911020041";

	/**
	 * Returns the number of rows the query yields and closes the cursor, so callers pass "select
	 * *" queries; a count(*) query would always give 1 here.
	 */
	private static int rows(String sql, String... args) {
		Cursor c = BaseApplication.getDb().rawQuery(sql, args);
		int n = c.getCount();
		c.close();
		return n;
	}

	/**
	 * Collects the photo files recorded in multimediaInfo for one statistics row, so a test can
	 * still check them on disk after the app has deleted the rows.
	 */
	private static List<File> photos(long statisticsId) {
		List<File> files = new ArrayList<File>();
		Cursor c = BaseApplication.getDb().rawQuery("select path from multimediaInfo where statisticsId = ?", new String[] { String.valueOf(statisticsId) });
		while (c.moveToNext()) {
			files.add(new File(c.getString(0)));
		}
		c.close();
		return files;
	}

	/**
	 * Clicks the view with the given id inside v, then runs idle so that click handlers and
	 * anything they post finish before the caller asserts.
	 */
	private static void click(View v, int id) {
		v.findViewById(id).performClick();
		idle();
	}

	/** 更多菜单：开在屏幕底部的“更多”按钮之上 */
	private static View more(MainMapview map) {
		click(map.getWindow().getDecorView(), R.id.morebt);
		// The popup is not part of the activity's view tree, so it is fetched from the shadow
		// application's latest popup window.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		int[] anchor = new int[2];
		map.findViewById(R.id.morebt).getLocationOnScreen(anchor);
		// Compares the window y of the popup's root with the button's screen y: the popup must
		// start above the "more" button.
		assertTrue(((WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams()).y < anchor[1]);
		return popup.getContentView();
	}

	/**
	 * Keeps only polyline graphics, so collected-household points or labels on the map do not
	 * count as routes.
	 */
	private static List<Polyline> routesShown(MapView mapView) {
		List<Polyline> lines = new ArrayList<Polyline>();
		for (Graphic g : graphics(mapView)) {
			if (g.getGeometry() instanceof Polyline) {
				lines.add((Polyline) g.getGeometry());
			}
		}
		return lines;
	}

	/** 打开路线管理，勾选第 rows 行 */
	private static AlertDialog routeDialog(MainMapview map, int... rows) {
		click(more(map), R.id.routemanege);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog's custom view is a LinearLayout whose first child is the route list;
		// populateItems makes Robolectric build the row views so that getChildAt(row) returns
		// them.
		ListView list = (ListView) ((LinearLayout) shadowOf(d).getView()).getChildAt(0);
		shadowOf(list).populateItems();
		for (int row : rows) {
			// Rows are picked by their position in the list, and the click goes to the row's
			// checkbox rather than the row itself.
			list.getChildAt(row).findViewById(R.id.chb).performClick();
		}
		return d;
	}

	/**
	 * Clicks one of the dialog's buttons (BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL),
	 * then runs idle.
	 */
	private static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		idle();
	}

	@Test
	public void routeManagementShowsClearsAndDeletes() {
		SQLiteDatabase db = BaseApplication.getDb();
		// Two routes as JSON path arrays of lon/lat pairs, with three points and two points.
		String[] routes = { "{\"paths\":[[[114.29,30.59],[114.30,30.60],[114.31,30.60]]]}", "{\"paths\":[[[114.32,30.62],[114.33,30.63]]]}" };
		for (String r : routes) {
			// RouteLine is stored as the JSON's bytes and read back with getBlob, as at the end of
			// this test.
			db.execSQL("insert into routeline (userName, RouteLine, beginDate, stopDate, upload) values ('测试员', ?, '2026年12月18日 08:00:00', '2026年12月18日 09:00:00', 0)",
					new Object[] { r.getBytes() });
		}
		MainMapview map = startMap();
		MapView mapView = (MapView) map.findViewById(R.id.map);
		// The negative button with no route ticked only shows a toast.
		press(routeDialog(map), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("未选中任何路线", ShadowToast.getTextOfLatestToast());

		// Ticking row 0 and pressing negative draws one route of three points. Its third point
		// equals (114.31, 30.60) passed through LonLat2Mercator, so stored lon/lat are projected
		// before drawing.
		press(routeDialog(map, 0), AlertDialog.BUTTON_NEGATIVE);
		List<Polyline> shown = routesShown(mapView);
		assertEquals(1, shown.size());
		assertEquals(3, shown.get(0).getPointCount());
		assertEquals(CoordTransform.LonLat2Mercator(new Point(114.31, 30.60)), shown.get(0).getPoint(2));

		// The positive button clears every drawn route even when no row is ticked.
		press(routeDialog(map), AlertDialog.BUTTON_POSITIVE);
		assertTrue(routesShown(mapView).isEmpty());

		// The neutral button deletes the ticked row 1, so only the first route is left in the
		// table, byte for byte.
		press(routeDialog(map, 1), AlertDialog.BUTTON_NEUTRAL);
		Cursor c = db.rawQuery("select RouteLine from routeline", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(routes[0], new String(c.getBlob(0)));
		c.close();
	}

	@Test
	public void collectedPointsShownTappedAndDragged() throws IOException {
		seedRegions();
		seedCollected(ZHANG, 0, 3);
		seedCollected(LI, 1, 3);
		MainMapview map = startMap();
		MapView mapView = (MapView) map.findViewById(R.id.map);
		// Centres the map on the first household at scale 16384, so the middle of the view falls
		// on its point for the tap and the drags below.
		mapView.zoomTo(CoordTransform.LonLat2Mercator(new Point(LON, LAT)), 16384);
		View more = more(map);
		ImageView showAll = (ImageView) more.findViewById(R.id.showall);

		// The first click of showall draws both households and swaps the icon to ic_show2.
		click(more, R.id.showall);
		assertEquals(2, graphics(mapView).size());
		assertEquals(R.drawable.ic_show2, shadowOf(showAll.getDrawable()).getCreatedFromResId());

		// 点在张明上：信息窗
		float cx = mapView.getWidth() / 2f, cy = mapView.getHeight() / 2f;
		// A down and an up at the same spot count as a tap and open the callout with the household
		// name.
		touch(mapView, MotionEvent.ACTION_DOWN, cx, cy);
		touch(mapView, MotionEvent.ACTION_UP, cx, cy);
		assertEquals("户主名：张明", ((TextView) mapView.findViewById(R.id.calloutname)).getText().toString());

		// 拖走后选"否"：位置不变；选"是"：存下新位置
		drag(mapView, cx, cy, cx + 60, cy + 40);
		press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
		// After "no", the first graphic is still at the projected seed position.
		assertEquals(CoordTransform.LonLat2Mercator(new Point(LON, LAT)), graphics(mapView).get(0).getGeometry());
		// The expected new position is the map point under the drag's end, converted back to
		// lon/lat. It is computed before the second drag, and the saved row must match it to 1e-9.
		Point target = CoordTransform.Mercator2LonLat(mapView.toMapPoint(cx + 60, cy + 40));
		drag(mapView, cx, cy, cx + 60, cy + 40);
		press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		// "order by name = '张明' desc" sorts the row where that comparison is 1 first, so the
		// dragged household is read first and the other one second.
		Cursor c = BaseApplication.getDb().rawQuery("select loc_longitude, loc_latitude, name from statisticsInfo s, poorInfo p where s.poorId = p.poorId order by name = '张明' desc", null);
		c.moveToFirst();
		assertEquals(target.getX(), c.getDouble(0), 1e-9);
		assertEquals(target.getY(), c.getDouble(1), 1e-9);
		c.moveToNext();
		// The household that was not dragged keeps its seeded longitude.
		assertEquals(114.31, c.getDouble(0), 1e-9);
		c.close();

		// A second click of showall must leave exactly two graphics that have no "name" attribute.
		click(more, R.id.showall);
		int names = 0;
		for (Graphic g : graphics(mapView)) {
			names += g.getAttributeValue("name") == null ? 1 : 0;
		}
		assertEquals(2, names);
		// A third click removes every graphic and restores ic_show1, so the button cycles through
		// three states.
		click(more, R.id.showall);
		assertTrue(graphics(mapView).isEmpty());
		assertEquals(R.drawable.ic_show1, shadowOf(showAll.getDrawable()).getCreatedFromResId());
	}

	/**
	 * A drag is a down at the start, one move to the end and an up at the end.
	 */
	private static void drag(MapView mapView, float x, float y, float toX, float toY) {
		touch(mapView, MotionEvent.ACTION_DOWN, x, y);
		touch(mapView, MotionEvent.ACTION_MOVE, toX, toY);
		touch(mapView, MotionEvent.ACTION_UP, toX, toY);
	}

	/**
	 * Search runs behind a progress dialog, so the dialog is captured right after the click and
	 * the helper waits until it is hidden.
	 */
	private static void search(MainMapview map, String text) throws Exception {
		((EditText) map.findViewById(R.id.searchContentEt)).setText(text);
		click(map.getWindow().getDecorView(), R.id.searchBtn);
		final Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
	}

	/**
	 * Filters the map's graphics by symbol class, for example TextSymbol for the name labels.
	 */
	private static List<Graphic> marks(MapView mapView, Class<?> symbol) {
		List<Graphic> list = new ArrayList<Graphic>();
		for (Graphic g : graphics(mapView)) {
			if (symbol.isInstance(g.getSymbol())) {
				list.add(g);
			}
		}
		return list;
	}

	@Test
	public void searchFindsMapServerPointsAndCollectedHouseholds() throws Exception {
		seedRegions();
		seedCollected(ZHANG, 0, 3);
		MainMapview map = startMap();
		MapView mapView = (MapView) map.findViewById(R.id.map);
		Point zhang = CoordTransform.LonLat2Mercator(new Point(LON, LAT));

		// A term with no match in the map service or in the collected data shows only a toast.
		search(map, "没有的地方");
		assertEquals("没有结果", ShadowToast.getTextOfLatestToast());

		// A collected household's name gives one text label at its projected position and centres
		// the map there.
		search(map, "张明");
		List<Graphic> labels = marks(mapView, TextSymbol.class);
		assertEquals(1, labels.size());
		assertEquals(zhang, labels.get(0).getGeometry());
		assertEquals(zhang, mapView.getCenter());

		// 两个地图服务点：列表，"在地图上显示"标出全部
		search(map, "三阳");
		AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
		// The result dialog's adapter holds four rows for the two matches; row 2 is built through
		// the adapter directly to read its name and type.
		assertEquals(4, list.getListView().getAdapter().getCount());
		View row = list.getListView().getAdapter().getView(2, null, list.getListView());
		assertEquals("三阳小学", ((TextView) row.findViewById(R.id.search_name)).getText().toString());
		assertEquals("学校", ((TextView) row.findViewById(R.id.search_type)).getText().toString());
		// Item 1 labels every match, in the order the two expected points are checked.
		shadowOf(list).clickOnItem(1);
		idle();
		labels = marks(mapView, TextSymbol.class);
		assertEquals(2, labels.size());
		assertEquals(CoordTransform.LonLat2Mercator(new Point(114.2985, 30.5952)), labels.get(0).getGeometry());
		assertEquals(CoordTransform.LonLat2Mercator(new Point(114.3002, 30.5968)), labels.get(1).getGeometry());

		// The clear button removes all graphics and empties the search field.
		click(map.getWindow().getDecorView(), R.id.ivDeleteText);
		assertTrue(graphics(mapView).isEmpty());
		assertEquals("", ((EditText) map.findViewById(R.id.searchContentEt)).getText().toString());
	}

	@Test
	public void clearDataRemovesOnlyUploadedRecordsOfTheRegion() throws IOException {
		seedRegions();
		// Three households with photos; the third is expected to belong to another region, as the
		// variable name in the next line records.
		List<File> uploaded = photos(seedCollected(ZHANG, 0, 3));
		List<File> notUploaded = photos(seedCollected(LI, 0, 3));
		List<File> otherRegion = photos(seedCollected(ZHAO, 0, 3));
		// Marks one household of the logged-in region and the household of the other region as
		// uploaded; the second household stays not uploaded.
		BaseApplication.getDb().execSQL("update poorInfo set upload = 1 where name in ('张明', '赵强')");
		// 不经登录打开的地图界面没有区域：什么也不清
		click(Robolectric.buildActivity(MainMapview.class).setup().get().getWindow().getDecorView(), R.id.clearData);
		assertEquals(3, rows("select * from statisticsInfo"));
		MainMapview map = startMap();
		// After startMap there is a region, and only its uploaded records are removed.
		click(map.getWindow().getDecorView(), R.id.clearData);
		assertEquals("清空已上传数据成功", ShadowToast.getTextOfLatestToast());
		// That household's photo files are deleted from disk, while the files of the not-uploaded
		// household and of the other region stay.
		assertFalse(uploaded.get(0).exists() || uploaded.get(1).exists());
		assertTrue(notUploaded.get(0).exists() && otherRegion.get(1).exists());
		assertEquals(0, rows("select * from statisticsInfo s, poorInfo p where s.poorId = p.poorId and name = '张明'"));
		assertEquals(2, rows("select * from statisticsInfo"));
		// Its statisticsInfo and multimediaInfo rows go, but all four poorInfo rows stay: only
		// collection records are cleared, not households.
		assertEquals(4, rows("select * from multimediaInfo"));
		assertEquals(0, rows("select * from multimediaInfo where path = ?", uploaded.get(0).getPath()));
		assertEquals(4, rows("select * from poorInfo"));
	}

	@Test
	public void backupAndRestoreTheDatabase() throws Exception {
		seedRegions();
		seedCollected(ZHANG, 0, 3);
		MainMapview map = startMap();
		// Backups are written to a Backup folder under Constants.rootPath.
		final File folder = new File(Constants.rootPath, "Backup");
		click(map.getWindow().getDecorView(), R.id.backup_choose);
		// The positive button backs up in the background; the first toast marks the end.
		press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		String[] files = folder.list();
		// Exactly one backup file exists, and the toast names it.
		assertEquals(1, files.length);
		assertTrue(files[0].endsWith(".db"));
		assertEquals("数据库已备份为" + files[0], ShadowToast.getTextOfLatestToast());

		SQLiteDatabase db = BaseApplication.getDb();
		// Removes the data the backup holds, so that the restore must bring it back.
		db.delete("statisticsInfo", null, null);
		db.delete("poorInfo", "name = '张明'", null);
		click(map.getWindow().getDecorView(), R.id.backup_choose);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// Selecting item 0 and then pressing negative restores from that backup; a second toast
		// marks the end.
		shadowOf(d).clickOnItem(0);
		press(d, AlertDialog.BUTTON_NEGATIVE);
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("数据库已从" + files[0] + "还原", ShadowToast.getTextOfLatestToast());
		// The deleted household and its record, with the seeded longitude, are back.
		assertEquals(4, rows("select * from poorInfo"));
		Cursor c = db.rawQuery("select name, loc_longitude from statisticsInfo s, poorInfo p where s.poorId = p.poorId", null);
		assertTrue(c.moveToFirst());
		assertEquals("张明", c.getString(0));
		assertEquals(LON, c.getDouble(1), 1e-9);
		c.close();

		// 再打开时没有选中的一项：“还原数据库”什么也不做（随后的备份排在它之后）
		db.delete("statisticsInfo", null, null);
		click(map.getWindow().getDecorView(), R.id.backup_choose);
		press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
		click(map.getWindow().getDecorView(), R.id.backup_choose);
		press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("数据库已备份为"));
		// Three toasts in all: the two backups and the first restore. The press with nothing
		// selected showed none, and statisticsInfo is still empty, so nothing was restored.
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals(0, rows("select * from statisticsInfo"));
	}

	@Test
	public void helpShowsTheIntroduction() {
		MainMapview map = startMap();
		// The help button starts IntroductionActivity, which is then built from that same intent.
		click(map.getWindow().getDecorView(), R.id.help);
		Intent intent = shadowOf(map).getNextStartedActivity();
		assertEquals(IntroductionActivity.class.getName(), intent.getComponent().getClassName());
		IntroductionActivity help = Robolectric.buildActivity(IntroductionActivity.class, intent).setup().get();
		String text = help.getString(R.string.introduction_text);
		assertTrue(text.startsWith("使用说明"));
		// The text view is the first child of the content root's first child; it must show the
		// whole introduction_text and be visible.
		View content = ((android.view.ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(text, ((TextView) ((android.view.ViewGroup) content).getChildAt(0)).getText().toString());
		assertTrue(content.isShown());
	}
}
