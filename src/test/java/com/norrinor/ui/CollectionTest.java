/*
 * Drives the collection, add, photo view/delete and camera activities under Robolectric and checks
 * their database rows, photo files and result intents. Each test seeds a region through
 * AppTestBase. It builds activities from the same extras the map passes, and simulates a camera
 * result by writing a real JPEG to the requested output URI. The activity under test then fills
 * statisticsInfo, multimediaInfo, poorInfo and Region. JpegCamera replaces the camera shadow so
 * that the DIYCamera test gets real picture bytes. The @Before hook resets Constants.rootPath,
 * which every photo path in these assertions is built from.
 */
package com.norrinor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.norrinor.database.BaseApplication;
import com.norrinor.photo.DIYCamera;
import com.norrinor.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 采集(17)、新增(18)、照片查看删除(19)、相机(20)，以及它们的输入检查、备注/房屋顺序和状态规则、文件名计数 */
public class CollectionTest extends AppTestBase {
	/**
	 * Login coordinates passed as extras by editIntent; they differ from the 30.5/114.25 fix made
	 * by startFix, so each assertion shows which source a stored value came from.
	 */
	private static final String LAT = "30.59", LNG = "114.3";

	/** 照片路径按最后一个"-"拆分名字：Robolectric 的外部存储目录名带"-"，换一个不带的（设备上是 /storage/emulated/0） */
	@Before
	public void storageWithoutDash() throws Exception {
		// Runs before every test, so each test gets a fresh temporary storage root and a
		// recomputed Constants.rootPath.
		ShadowEnvironment.setExternalStorageDirectory(Files.createTempDirectory("sdcard"));
		Constants.rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MobileSTP";
		// If the temporary path ever held a dash, the test stops here instead of failing later on
		// mis-split photo names.
		assertFalse(Constants.rootPath.contains("-"));
	}

	@Test
	public void collectListedHousehold() throws Exception {
		seedRegions();
		// 同组还有一个王芳（非搬迁户）：先填第一个王芳的身份证，连同其搬迁户的备注
		BaseApplication.getDb().execSQL("insert into poorInfo (name, idcard, status, regionId, upload, relocate, tip) values ('王芳', '420102199001010021', 0, ?, 0, 0, '')", new Object[] { REGION });
		startFix();
		EditActivity edit = Robolectric.buildActivity(EditActivity.class, editIntent("buttonPress")).setup().get();
		// The seeded region has three households and none of them is collected yet; the row
		// inserted above is not counted, because it is part of the setup, not of the region's own
		// totals.
		assertEquals("本组共3户，已采集0户", text(edit, R.id.statistics));
		chooseName(edit, "王芳");
		// Choosing the shared name fills in the first person's ID card, not the one of the row
		// inserted above.
		assertEquals("42010219800415003X", text(edit, R.id.idcardAutoText));
		// Type 1 is the remark list the non-relocated household later does not get; that household
		// reports type 0 in statusAndHouseOrderRules.
		assertEquals(1, ((EditSpinner) edit.findViewById(R.id.demoSelector)).getType());
		// 复核组备注"未搬迁"：只能是旧房子
		select(remarks(edit), 2);
		assertEquals("未搬迁", ((EditSpinner) edit.findViewById(R.id.demoSelector)).getText());
		Spinner order = (Spinner) edit.findViewById(R.id.relocate);
		assertEquals(1, order.getCount());
		assertEquals("旧房子", order.getSelectedItem());
		takePhoto(edit, 45f, 30.591, 114.301);
		// A photo returned with 0,0 coordinates is stored with the login coordinates instead
		// (checked at the multimediaInfo rows below).
		takePhoto(edit, 50f, 0, 0);
		// Copies the current fix from startFix into the record's point; without it saving stops
		// with the coordinate toast (see collectionInputChecks).
		edit.findViewById(R.id.positionBtn).performClick();
		assertEquals("点位坐标已经修改", ShadowToast.getTextOfLatestToast());
		edit.findViewById(R.id.saveBtn).performClick();
		// Drains the looper so that the save and the finish() it triggers have run before the
		// database is read.
		idle();

		assertTrue(edit.isFinishing());
		Cursor c = query("select s.statisticsId, s.mark, s.houseOrder, s.loc_latitude, s.loc_longitude, s.dirpath, s.gatherers, p.status, p.upload"
				+ " from statisticsInfo s, poorInfo p where s.poorId = p.poorId and p.name = '王芳'");
		assertTrue(c.moveToNext());
		String sid = c.getString(0);
		assertEquals("未搬迁", c.getString(1));
		// House order 0 is the old house, the only option left by the remark chosen above.
		assertEquals(0, c.getInt(2));
		// The stored point is the startFix location (30.5, 114.25), not the login LAT/LNG.
		assertEquals(30.5, Double.parseDouble(c.getString(3)), 1e-9);
		assertEquals(114.25, Double.parseDouble(c.getString(4)), 1e-9);
		String dir = photoDir();
		// dirpath is the first photo's file: name, ID card, "house", house order and ".jpg".
		assertEquals(dir + "王芳42010219800415003Xhouse0.jpg", c.getString(5));
		assertEquals("测试员", c.getString(6));
		assertEquals(3, c.getInt(7));
		assertEquals(0, c.getInt(8));
		c.close();
		// Ordering by path puts "house0-1.jpg" first, because '-' sorts before '.'; that row is
		// the second photo (angle 50, no coordinates).
		c = query("select path, Azimuth, latitude, longitude from multimediaInfo where statisticsId = ? order by path", sid);
		assertTrue(c.moveToNext());
		assertEquals(dir + "王芳42010219800415003Xhouse0-1.jpg", c.getString(0));
		assertEquals(50f, c.getFloat(1), 0);
		assertEquals(30.59, c.getDouble(2), 1e-9); // 相机未给坐标时用进入时的坐标
		assertTrue(c.moveToNext());
		assertEquals(dir + "王芳42010219800415003Xhouse0.jpg", c.getString(0));
		assertEquals(114.301, c.getDouble(3), 1e-9);
		// The file at the stored path decodes as an image, so the photo the fake camera wrote was
		// kept under that name.
		assertTrue(BitmapFactory.decodeFile(c.getString(0)) != null);
		assertFalse(c.moveToNext());
		c.close();
		// Region.statistics goes from 0 to 1 once the household reaches status 3.
		assertEquals(1, count("select statistics from Region where regionId = ?", REGION));
	}

	@Test
	public void collectionInputChecks() throws Exception {
		seedRegions();
		startFix();
		EditActivity edit = Robolectric.buildActivity(EditActivity.class, editIntent("buttonPress")).setup().get();
		// The camera button checks name and ID card first, so nothing is started while they are
		// empty.
		edit.findViewById(R.id.cameraBtn).performClick();
		assertEquals("姓名、身份证号不能为空", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(edit).getNextStartedActivity());
		chooseName(edit, "张明");
		edit.findViewById(R.id.saveBtn).performClick();
		// With the button-press intent, the coordinate check comes before the photo checks.
		assertEquals("请先在房屋底下修正坐标信息", ShadowToast.getTextOfLatestToast());
		edit.findViewById(R.id.positionBtn).performClick();
		edit.findViewById(R.id.saveBtn).performClick();
		assertEquals("请拍照", ShadowToast.getTextOfLatestToast());
		takePhoto(edit, 45f, 30.5, 114.3);
		edit.findViewById(R.id.saveBtn).performClick();
		assertEquals("必须拍摄两张照片", ShadowToast.getTextOfLatestToast());
		takePhoto(edit, 45f, 30.5, 114.3);
		// With two photos already taken, the camera button refuses a third, shows the same toast
		// and starts nothing.
		edit.findViewById(R.id.cameraBtn).performClick();
		assertEquals("必须拍摄两张照片", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(edit).getNextStartedActivity());
		// None of the refused saves wrote a statistics row.
		assertEquals(0, count("select count(*) from statisticsInfo"));

		// 已采集满的组不能再拍照和保存
		BaseApplication.getDb().execSQL("update Region set statistics = 3 where regionId = ?", new Object[] { REGION });
		// Region.statistics now equals the three households, so the group counts as full even for
		// a household not yet collected.
		EditActivity full = Robolectric.buildActivity(EditActivity.class, editIntent("longPress")).setup().get();
		chooseName(full, "李华");
		full.findViewById(R.id.cameraBtn).performClick();
		assertEquals("本组已经采集完毕", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(full).getNextStartedActivity());
	}

	/** updatePoorinfoStatus、房屋顺序与备注检查 */
	@Test
	public void statusAndHouseOrderRules() throws Exception {
		seedRegions();
		// 第一次采集张明(搬迁户)：新旧房子都可选，旧房子 -> 状态1，未计入已采集
		EditActivity edit = Robolectric.buildActivity(EditActivity.class, editIntent("longPress")).setup().get();
		chooseName(edit, "张明");
		// A relocated household starts with both the old and the new house to choose from.
		assertEquals(2, ((Spinner) edit.findViewById(R.id.relocate)).getCount());
		select(remarks(edit), 4); // 无房或由他人采集，无需照片
		edit.findViewById(R.id.saveBtn).performClick();
		// Only one of its two houses is recorded, so the household is at status 1 and
		// Region.statistics is not raised.
		assertEquals(1, count("select status from poorInfo where name = '张明'"));
		assertEquals(0, count("select statistics from Region where regionId = ?", REGION));

		// 第二次：只剩新房子；与已有记录重复，不能选"未搬迁"
		edit = Robolectric.buildActivity(EditActivity.class, editIntent("longPress")).setup().get();
		chooseName(edit, "张明");
		Spinner order = (Spinner) edit.findViewById(R.id.relocate);
		assertEquals(1, order.getCount());
		assertEquals("新房子", order.getSelectedItem());
		select(remarks(edit), 2);
		// The remark is refused because it would clash with the record already saved, and the
		// spinner falls back to position 0.
		assertEquals("请在已采集信息中修改", ShadowToast.getTextOfLatestToast());
		assertEquals(0, remarks(edit).getSelectedItemPosition());
		select(remarks(edit), 4);
		edit.findViewById(R.id.saveBtn).performClick();
		// Both houses are now recorded: status moves from 1 to 3, and the new record has house
		// order 1.
		assertEquals(3, count("select status from poorInfo where name = '张明'"));
		assertEquals(1, count("select count(*) from statisticsInfo where houseOrder = 1"));
		// 两条记录的备注保持一致
		assertEquals(2, count("select count(*) from statisticsInfo where mark = '无房或由他人采集'"));

		// 非搬迁户李华：原始组备注，只有旧房子，一次采集即为状态3
		edit = Robolectric.buildActivity(EditActivity.class, editIntent("longPress")).setup().get();
		chooseName(edit, "李华");
		// The non-relocated household gets the type 0 remark list and only the old house, so one
		// save with two photos takes it straight to status 3.
		assertEquals(0, ((EditSpinner) edit.findViewById(R.id.demoSelector)).getType());
		assertEquals(1, ((Spinner) edit.findViewById(R.id.relocate)).getCount());
		select(remarks(edit), 1);
		takePhoto(edit, 10f, 30.5, 114.3);
		takePhoto(edit, 20f, 30.5, 114.3);
		edit.findViewById(R.id.saveBtn).performClick();
		assertEquals("已拆未复垦", value("select mark from statisticsInfo s, poorInfo p where s.poorId = p.poorId and p.name = '李华'"));
		assertEquals(3, count("select status from poorInfo where name = '李华'"));
		// Region.statistics is 2 here; the relocated household's move to status 3 above left it at
		// 0, so this rise comes from saving the non-relocated one.
		assertEquals(2, count("select statistics from Region where regionId = ?", REGION));

		// 已采集(状态3)的人不再出现在名字列表里
		edit = Robolectric.buildActivity(EditActivity.class, editIntent("longPress")).setup().get();
		assertEquals("本组共3户，已采集2户", text(edit, R.id.statistics));
		AutoCompleteTextView names = (AutoCompleteTextView) edit.findViewById(R.id.autoTextview);
		// Households at status 3 are left out of the name suggestions, which leaves only the third
		// household.
		assertEquals(1, names.getAdapter().getCount());
		assertEquals("王芳", names.getAdapter().getItem(0));
	}

	@Test
	public void addUnlistedPerson() throws Exception {
		seedRegions();
		startFix();
		EditActivity edit = Robolectric.buildActivity(EditActivity.class, editIntent("buttonPress")).setup().get();
		edit.findViewById(R.id.addBtn).performClick();
		Intent intent = shadowOf(edit).getNextStartedActivity();
		assertEquals(AddInfoActivity.class.getName(), intent.getComponent().getClassName());
		// The add screen is built from the exact intent that the edit screen started, so it takes
		// over that screen's region extras.
		AddInfoActivity add = Robolectric.buildActivity(AddInfoActivity.class, intent).setup().get();
		assertEquals("三阳村", text(add, R.id.village));
		((EditText) add.findViewById(R.id.nameEditText)).setText("陈刚");
		((EditText) add.findViewById(R.id.idcardEditText)).setText("42010219900101001");
		// The photo is taken while the ID card has only 17 digits, so its file is first named with
		// the short number.
		takePhoto(add, 30f, 30.6, 114.2);
		// 拍照后补全身份证号：照片随之改名
		((EditText) add.findViewById(R.id.idcardEditText)).append("1");
		// Corrects the point before saving; the stored latitude below comes from this fix, and the
		// photo row keeps the camera's own 30.6.
		add.findViewById(R.id.positionBtn).performClick();
		add.findViewById(R.id.saveBtn).performClick();
		idle();

		assertTrue(add.isFinishing());
		Cursor c = query("select p.status, p.relocate, s.dirpath, s.statisticsId, s.houseOrder, s.loc_latitude from poorInfo p, statisticsInfo s"
				+ " where s.poorId = p.poorId and p.name = '陈刚' and p.idcard = '420102199001010011' and p.regionId = ?", REGION);
		assertTrue(c.moveToNext());
		// An added person is saved straight at status 3 with relocate 0, and a single photo is
		// enough here, unlike on the edit screen.
		assertEquals(3, c.getInt(0));
		assertEquals(0, c.getInt(1));
		String dirpath = c.getString(2);
		// The file name now carries the full 18-digit ID card, so the rename followed the appended
		// digit.
		assertEquals(photoDir() + "陈刚420102199001010011house0.jpg", dirpath);
		String sid = c.getString(3);
		assertEquals(0, c.getInt(4));
		assertEquals(30.5, Double.parseDouble(c.getString(5)), 1e-9);
		c.close();
		c = query("select path, latitude from multimediaInfo where statisticsId = ?", sid);
		assertTrue(c.moveToNext());
		assertEquals(dirpath, c.getString(0));
		assertEquals(30.6, c.getDouble(1), 1e-9);
		assertFalse(c.moveToNext());
		c.close();
		assertTrue(new File(dirpath).isFile());
		// Adding the person raises Region.population from 3 to 4 and Region.statistics from 0 to
		// 1.
		assertEquals(4, count("select population from Region where regionId = ?", REGION));
		assertEquals(1, count("select statistics from Region where regionId = ?", REGION));
	}

	@Test
	public void addInputChecks() throws Exception {
		seedRegions();
		startFix();
		// addIntent builds the add screen from the intent the edit screen's add button starts, as
		// in the real flow.
		AddInfoActivity add = Robolectric.buildActivity(AddInfoActivity.class, addIntent("buttonPress")).setup().get();
		add.findViewById(R.id.cameraBtn).performClick();
		assertEquals("姓名、身份证号不能为空", ShadowToast.getTextOfLatestToast());
		// Save checks the position fix first, then name and ID card, then the photo, and then
		// whether the person already exists in the group.
		add.findViewById(R.id.saveBtn).performClick();
		assertEquals("请先在房屋底下修正坐标信息", ShadowToast.getTextOfLatestToast());
		add.findViewById(R.id.positionBtn).performClick();
		add.findViewById(R.id.saveBtn).performClick();
		assertEquals("姓名、身份证号不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.nameEditText)).setText("张明");
		((EditText) add.findViewById(R.id.idcardEditText)).setText("420102196503120014");
		add.findViewById(R.id.saveBtn).performClick();
		assertEquals("请拍照", ShadowToast.getTextOfLatestToast());
		takePhoto(add, 30f, 30.6, 114.2);
		add.findViewById(R.id.saveBtn).performClick();
		// The name and ID card match a seeded household, so the save is refused even with a photo.
		assertEquals("该组已存在该姓名和身份证", ShadowToast.getTextOfLatestToast());
		assertEquals(0, count("select count(*) from statisticsInfo"));
		assertEquals(3, count("select count(*) from poorInfo where regionId = ?", REGION));
		// The refused save leaves the screen open and writes no statistics or poorInfo rows.
		assertFalse(add.isFinishing());

		// 已采集的王芳的照片名含“芳”加她的身份证号：这里录成“芳”，只显示、改名、放弃自己的照片
		seedCollected("42010219800415003X", 0, 3);
		File wang = new File(photoDir(), "王芳42010219800415003Xhouse0.jpg"), wang1 = new File(photoDir(), "王芳42010219800415003Xhouse0-1.jpg");
		((EditText) add.findViewById(R.id.nameEditText)).setText("芳");
		((EditText) add.findViewById(R.id.idcardEditText)).setText("42010219800415003X");
		// Only this screen's own photo is listed, although the collected person's files also
		// contain the typed name and ID card.
		assertEquals("1/1", text(add, R.id.pageNum));
		((EditText) add.findViewById(R.id.idcardEditText)).append("1");
		assertTrue(wang.exists() && wang1.exists());
		((EditText) add.findViewById(R.id.idcardEditText)).setText("42010219800415003X");
		// Back with a null key event brings up the discard dialog; confirming it deletes only the
		// photo taken on this screen.
		add.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(add.isFinishing());
		assertTrue(wang.exists() && wang1.exists());
		// The discarded photo was named from the typed name and ID card, and that file no longer
		// exists.
		assertFalse(new File(photoDir(), "芳42010219800415003Xhouse0.jpg").exists());
	}

	@Test
	public void viewAndDeletePhoto() throws Exception {
		seedRegions();
		EditActivity edit = Robolectric.buildActivity(EditActivity.class, editIntent("longPress")).setup().get();
		chooseName(edit, "张明");
		takePhoto(edit, 10f, 30.5, 114.3);
		takePhoto(edit, 20f, 30.5, 114.3);
		ViewFlow flow = (ViewFlow) edit.findViewById(R.id.viewflow);
		assertEquals("1/2", text(edit, R.id.pageNum));
		// Tapping the photo shown in the flow opens the detail screen with that photo's path as
		// the "path" extra.
		flow.getSelectedView().performClick();
		Intent started = shadowOf(edit).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), started.getComponent().getClassName());
		String path = started.getStringExtra("path");
		assertTrue(new File(path).exists());

		// 删除后取消，再返回：照片和它的记录都在
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, started).setup().get();
		detail.findViewById(R.id.deleteBtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		detail.findViewById(R.id.backBtn).performClick();
		// Results are handed back to the edit screen by hand, so its result handling runs as it
		// would on a device.
		shadowOf(edit).receiveResult(started, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		idle();
		assertTrue(new File(path).exists());
		// The photo row exists before any save, so rows are written as soon as the camera result
		// arrives.
		assertEquals(1, count("select count(*) from multimediaInfo where path = ?", path));

		detail = Robolectric.buildActivity(DetailActivity.class, started).setup().get();
		// The detail screen shows the photo's place among the record's photos, here the first of
		// two.
		assertEquals("1/2", text(detail, R.id.percentageNum));
		detail.findViewById(R.id.deleteBtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(detail.isFinishing());
		assertFalse(new File(path).exists());
		// After a confirmed delete the detail screen finishes, and the edit screen's page count
		// drops from 2 to 1.
		shadowOf(edit).receiveResult(started, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		idle();
		assertEquals("1/1", text(edit, R.id.pageNum));
		assertEquals(0, count("select count(*) from multimediaInfo where path = ?", path));
		assertEquals(1, count("select count(*) from multimediaInfo"));
	}

	@Test
	public void fileNameCounter() throws Exception {
		File dir = new File(photoDir());
		String d = dir.getPath() + "/";
		// The name is returned unchanged while no file has it; with "a.jpg" present the next is
		// "a-1.jpg", and with "a-1.jpg" too it is "a-2.jpg".
		assertEquals("a.jpg", new EditActivity().getNewNameWithSuffix(d, "a.jpg"));
		assertTrue(new File(d, "a.jpg").createNewFile());
		assertEquals("a-1.jpg", new EditActivity().getNewNameWithSuffix(d, "a.jpg"));
		assertTrue(new File(d, "a-1.jpg").createNewFile());
		assertEquals("a-2.jpg", new EditActivity().getNewNameWithSuffix(d, "a.jpg"));
		// The add screen follows the same numbering rule for the same directory.
		assertEquals("a-2.jpg", new AddInfoActivity().getNewNameWithSuffix(d, "a.jpg"));
	}

	@Test
	@Config(shadows = JpegCamera.class)
	public void cameraSavesShotWithDirectionAndPosition() throws Exception {
		// Gives the camera a usable fix, which comes back as the Lat/Lng extras checked below.
		startFix();
		Bitmap scene = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		scene.eraseColor(0xff228844);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		scene.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// JpegCamera hands these bytes to the picture callback, so the saved file can be compared
		// byte for byte.
		JpegCamera.shot = jpeg.toByteArray();
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		// Both sensors are registered, but only the orientation sensor is sent events; its first
		// value is taken as the azimuth.
		shadowOf(sm).addSensor(orientation);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		File out = new File(photoDir(), "张明420102196503120014house0.jpg");
		// The output directory must exist for this save; the last part of the test uses a missing
		// directory to make the write fail.
		out.getParentFile().mkdirs();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DIYCamera.class);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
		ActivityController<DIYCamera> controller = Robolectric.buildActivity(DIYCamera.class, intent).setup();
		DIYCamera camera = controller.get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) camera.findViewById(R.id.sView)).getFakeSurfaceHolder();
		// The fake holder only keeps the callbacks, so surfaceCreated is called by hand to start
		// the preview.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		idle();
		// 竖屏预览转了 90°：点在预览上方正中，对焦区在传感器坐标的左边正中
		assertEquals(new android.graphics.Rect(-947, -93, -842, 92), camera.calculateTapArea(100, 100, 1f, 540, 100, 0, 1080, 0, 1920));

		// 还没有方位角：不允许保存
		camera.findViewById(R.id.capturebt).performClick();
		// The capture button asks for confirmation; pressing the positive button starts the save.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("方位角异常,不允许保存", ShadowToast.getTextOfLatestToast());
		assertFalse(out.exists());
		// The refused save leaves no file and keeps the camera open for another try.
		assertFalse(camera.isFinishing());

		// 手机朝东北 (方位角 30°) 竖直拿着
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
				.setValues(new float[] { 30f, 0f, 0f }).build());
		idle();
		Thread.sleep(800); // 快门按钮 800ms 内的第二次按下不算
		camera.findViewById(R.id.capturebt).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// A saved shot finishes the camera with RESULT_OK and returns the azimuth, position and
		// satellite count as extras.
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		Bundle extras = shadowOf(camera).getResultIntent().getExtras();
		assertEquals(30f, extras.getFloat("Angle"), 1e-4);
		assertEquals(30.5, extras.getDouble("Lat"), 1e-9);
		assertEquals(114.25, extras.getDouble("Lng"), 1e-9);
		assertEquals(0, extras.getInt("Satellite"));
		// The file holds exactly the JPEG bytes that the shadow handed to the callback.
		assertTrue(Arrays.equals(JpegCamera.shot, Files.readAllBytes(out.toPath())));
		// 关闭后罗盘不再每 20ms 刷新
		controller.pause().stop().destroy();
		idle();
		// Nothing is left scheduled on the paused main looper, so destroying the camera stopped
		// the repeated compass update.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

		// 照片写不进去 (目录不存在)：不报拍照成功
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoDir(), "无此目录/x.jpg")));
		// The same intent now points into a directory that does not exist.
		camera = Robolectric.buildActivity(DIYCamera.class, intent).setup().get();
		holder = shadowOf((SurfaceView) camera.findViewById(R.id.sView)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
				.setValues(new float[] { 30f, 0f, 0f }).build());
		idle();
		camera.findViewById(R.id.capturebt).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(camera.isFinishing());
		// The failed write still finishes the camera, but with RESULT_CANCELED, so no photo is
		// reported.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
	}

	/** 相机拍下的 jpeg 数据：Robolectric 的相机给空数据，这里给一张真的 */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * Static because Robolectric creates the shadow itself; the test sets it before building
		 * the camera activity.
		 */
		static byte[] shot;
		@RealObject
		private Camera real;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// Runs the shutter, raw and JPEG callbacks in the order a device does; the raw
			// callback gets null data.
			shutter.onShutter();
			raw.onPictureTaken(null, real);
			jpeg.onPictureTaken(shot, real);
		}
	}

	// ---------- helpers ----------

	/** 地图界面开启网络定位并得到一个定位点 (30.5, 114.25) */
	private void startFix() {
		startMap();
		// Uses the network provider so that the simulated Location below is accepted as the map's
		// fix.
		MainMapview.GetPosition().PositionOnProvider(LocationManager.NETWORK_PROVIDER);
		Location loc = new Location(LocationManager.NETWORK_PROVIDER);
		loc.setLatitude(30.5);
		loc.setLongitude(114.25);
		loc.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(loc);
		idle();
		// The fix must count as usable, or the edit screens reject the position button.
		assertTrue(MainMapview.GetPosition().IsPositionUseful());
	}

	/** 地图的编辑按钮/长按交给采集界面的 intent */
	private Intent editIntent(String type) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class);
		// Mirrors the extras the map puts on the edit intent; type selects the button-press or
		// long-press path, and the two are checked differently.
		i.putExtra("flag", "MainMapView");
		i.putExtra("type", type);
		i.putExtra("username", "测试员");
		i.putExtra("login_city", "武汉市");
		i.putExtra("login_county", "江岸区");
		i.putExtra("login_town", "大智街道");
		i.putExtra("login_village", "三阳村");
		// Passed as strings, as the map passes them; parsing them is left to the activity.
		i.putExtra("login_latitude", LAT);
		i.putExtra("login_longitude", LNG);
		i.putExtra("satellites", 0);
		return i;
	}

	/** 采集界面新增按钮交给新增界面的 intent */
	private Intent addIntent(String type) {
		// A throwaway edit screen is built only to capture the intent its add button starts.
		EditActivity edit = Robolectric.buildActivity(EditActivity.class, editIntent(type)).setup().get();
		edit.findViewById(R.id.addBtn).performClick();
		return shadowOf(edit).getNextStartedActivity();
	}

	private void chooseName(EditActivity edit, String name) {
		((AutoCompleteTextView) edit.findViewById(R.id.autoTextview)).setText(name);
		// Runs the text watchers, so that the ID card, the remark list and the house options are
		// filled in before the test reads them.
		idle();
	}

	private Spinner remarks(EditActivity edit) {
		return (Spinner) edit.findViewById(R.id.remarksSpinner);
	}

	private void select(Spinner spinner, int position) {
		spinner.setSelection(position);
		// A Spinner tells its listener about a new selection only after a layout pass, so the root
		// view is measured and laid out at 480x800 before the looper is drained.
		spinner.getRootView().measure(0, 0);
		spinner.getRootView().layout(0, 0, 480, 800);
		idle();
	}

	/** 按拍照按钮，相机把照片写到要求的文件并带回方位角和位置 */
	private void takePhoto(Activity activity, float angle, double lat, double lng) throws Exception {
		activity.findViewById(R.id.cameraBtn).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(DIYCamera.class.getName(), started.getComponent().getClassName());
		Uri out = started.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertNotNull(out);
		Bitmap shot = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		shot.eraseColor(0xff3366aa);
		// The camera activity is not run here, so a real JPEG is written to the output URI it was
		// asked to fill.
		FileOutputStream fos = new FileOutputStream(out.getPath());
		shot.compress(Bitmap.CompressFormat.JPEG, 90, fos);
		fos.close();
		// The result copies the started intent, so extras such as the output URI come back with
		// the camera values.
		Intent result = new Intent(started);
		result.putExtra("Satellite", 6);
		result.putExtra("Angle", angle);
		result.putExtra("Lat", lat);
		result.putExtra("Lng", lng);
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result);
		idle();
	}

	private String photoDir() {
		// Built from the city, county, town and village extras in editIntent, plus the village
		// photo folder.
		return Constants.rootPath + "/武汉市/江岸区/大智街道/三阳村/三阳村照片/";
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * The caller closes the returned cursor.
	 */
	private static Cursor query(String sql, String... args) {
		return BaseApplication.getDb().rawQuery(sql, args);
	}
}
