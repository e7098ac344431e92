/*
 * Robolectric tests that drive the Login activity through network sync against the test server,
 * the four cascading location spinners, login input checks, and the version-update prompt shown
 * both at startup and from the map's more menu. startLogin grants location, camera and storage
 * permissions before building the activity, so startup runs as if the user had already allowed
 * them. select moves down the cascade one level at a time and idles after each pick. Results are
 * checked through toasts, dialogs and started intents, and by reading the shared database
 * directly.
 */
package com.norrinor.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.norrinor.database.BaseApplication;
import com.norrinor.utils.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 登录界面：网络同步、选择地点登录、版本检查，以及登录的输入检查 */
public class LoginTest extends AppTestBase {

	static Login startLogin() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		// setup() takes the activity through create, start and resume; the idle afterwards lets
		// posted work, such as filling the spinners, finish before the caller looks at any view.
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		idle();
		return login;
	}

	private static Spinner spinner(Login login, int id) {
		return (Spinner) login.findViewById(id);
	}

	/** 选中一项，等级联的监听把下一级填好 */
	private static void select(Login login, int id, String item) {
		Spinner s = spinner(login, id);
		// Items are matched with equals against the adapter's items, so item must be the exact
		// display text; a missing item fails the test with its name instead of leaving the
		// previous selection in place.
		for (int i = 0; i < s.getCount(); i++) {
			if (s.getItemAtPosition(i).equals(item)) {
				s.setSelection(i);
				// Idling lets the selection listener fill the next spinner; without it the
				// following select would search an empty or stale list.
				idle();
				return;
			}
		}
		throw new AssertionError(item + " 不在下拉框中");
	}

	@Test
	public void networkSyncFillsRegionsAndSpinners() throws Exception {
		final Login login = startLogin();
		login.findViewById(R.id.login_web).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("网络同步", shadowOf(dialog).getTitle().toString());
		((EditText) dialog.findViewById(R.id.regioncode)).setText("420102001");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Sync finishes asynchronously, so the test polls until the city spinner is refilled with
		// two entries; the city checked below sits at position 1.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return spinner(login, R.id.login_spinner1).getCount() == 2;
			}
		});

		// 区划码开头的两个区域及其五户入库，户数与数据版本写回区域
		Cursor c = BaseApplication.getDb().rawQuery("select village, population, dataversion from Region order by regionId", null);
		assertEquals(2, c.getCount());
		c.moveToNext();
		// Rows come back in regionId order, each joined as "village population dataversion", e.g.
		// 3 households and data version 2 for the first region.
		assertEquals("三阳村 3 2", c.getString(0) + " " + c.getInt(1) + " " + c.getInt(2));
		c.moveToNext();
		assertEquals("一元村 2 1", c.getString(0) + " " + c.getInt(1) + " " + c.getInt(2));
		c.close();
		c = BaseApplication.getDb().rawQuery("select regionId, relocate, tip from poorInfo where name = '李华'", null);
		assertTrue(c.moveToNext());
		assertEquals(REGION + " 0 低保户", c.getString(0) + " " + c.getInt(1) + " " + c.getString(2));
		c.close();
		// Five households in all, which matches the per-region counts of 3 + 2.
		assertEquals(5, count("select count(*) from poorInfo"));
		// 进度环走满后收起，城市下拉框重新填充
		View ring = login.findViewById(R.id.tasks_view);
		// mProgress is read reflectively; 100 shows the ring reached full before it was hidden.
		assertEquals(100, (int) ReflectionHelpers.getField(ring, "mProgress"));
		assertEquals(View.GONE, ring.getVisibility());
		assertEquals("武汉市", spinner(login, R.id.login_spinner1).getItemAtPosition(1));

		// 服务器答复失败（区划码填成了名称）：说出来，进度环收起
		login.findViewById(R.id.login_web).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.regioncode)).setText("三阳村");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Both the failure toast and the hidden ring follow the asynchronous reply, so the test
		// waits for the two together.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "同步数据失败".equals(ShadowToast.getTextOfLatestToast()) && ring.getVisibility() == View.GONE;
			}
		});
	}

	@Test
	public void loginOpensMapAndChoiceComesBack() throws Exception {
		seedRegions();
		String photoDir = Constants.rootPath + "/武汉市/江岸区/大智街道/三阳村/三阳村照片/";
		// A .temp photo left in the village photo folder under Constants.rootPath stands for an
		// interrupted edit, which login has to rename to .jpg.
		new File(photoDir).mkdirs();
		new File(photoDir + "张明420102196503120014house0-1.temp").createNewFile();

		Login login = startLogin();
		select(login, R.id.login_spinner1, "武汉市");
		select(login, R.id.login_spinner2, "江岸区");
		select(login, R.id.login_spinner3, "大智街道");
		select(login, R.id.login_spinner4, "三阳村");
		((EditText) login.findViewById(R.id.login_name)).setText("测试员");
		login.findViewById(R.id.login_login).performClick();

		Intent i = shadowOf(login).getNextStartedActivity();
		assertEquals(MainMapview.class.getName(), i.getComponent().getClassName());
		assertEquals("LoginActivity", i.getStringExtra("flag"));
		assertEquals("测试员", i.getStringExtra("username"));
		// The four location extras are concatenated and compared as one string.
		assertEquals("武汉市江岸区大智街道三阳村", i.getStringExtra("login_city") + i.getStringExtra("login_county")
				+ i.getStringExtra("login_town") + i.getStringExtra("login_village"));
		assertEquals(REGION, i.getStringExtra("login_regionID"));
		// 编辑中断留下的 temp 照片改回 jpg
		assertTrue(new File(photoDir + "张明420102196503120014house0-1.jpg").exists());

		// 下次启动时恢复上次的选择与姓名
		Login again = startLogin();
		assertEquals("武汉市", spinner(again, R.id.login_spinner1).getSelectedItem());
		assertEquals("江岸区", spinner(again, R.id.login_spinner2).getSelectedItem());
		assertEquals("大智街道", spinner(again, R.id.login_spinner3).getSelectedItem());
		assertEquals("三阳村", spinner(again, R.id.login_spinner4).getSelectedItem());
		assertEquals("测试员", ((EditText) again.findViewById(R.id.login_name)).getText().toString());
		assertTrue(spinner(again, R.id.login_spinner4).isEnabled());
	}

	@Test
	public void loginInputChecks() throws Exception {
		seedRegions();
		Login login = startLogin();
		View ok = login.findViewById(R.id.login_login);
		EditText name = (EditText) login.findViewById(R.id.login_name);
		name.setText("测试员");
		select(login, R.id.login_spinner1, "武汉市");
		select(login, R.id.login_spinner2, "江岸区");
		select(login, R.id.login_spinner3, "大智街道");
		// Only three of the four levels are chosen, so login is refused.
		ok.performClick();
		assertEquals("请先选择扶贫地点！", ShadowToast.getTextOfLatestToast());

		// The village chosen here belongs to CLOSED_REGION, which the final check expects as the
		// login region.
		select(login, R.id.login_spinner4, "一元村");
		name.setText("");
		ok.performClick();
		assertEquals("请填入姓名！", ShadowToast.getTextOfLatestToast());
		for (String bad : new String[] { "测_试", "测@@试" }) {
			// The toast is reset on each pass so every bad name has to raise the message again.
			ShadowToast.reset();
			name.setText(bad);
			ok.performClick();
			assertEquals("姓名中不能存在'_'和'@@'字符", ShadowToast.getTextOfLatestToast());
		}
		// None of the rejected attempts may have started an activity.
		assertNull(shadowOf(login).getNextStartedActivity());
		// 单个 @ 可以
		name.setText("测@试");
		ok.performClick();
		assertEquals(CLOSED_REGION, shadowOf(login).getNextStartedActivity().getStringExtra("login_regionID"));
	}

	@Test
	public void updateCheckAtStartAndFromMoreMenu() throws Exception {
		final Login login = startLogin();
		// The version check runs asynchronously at startup, so the test waits for any dialog to
		// appear.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		final AlertDialog atStart = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("版本更新", shadowOf(atStart).getTitle().toString());
		assertEquals("发现新版本2.0(当前版本1.0)，是否下载？", shadowOf(atStart).getMessage().toString());
		// Accepting the update starts an ACTION_VIEW intent for the apk on the test server's port.
		atStart.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent view = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1:" + server.getPort() + "/FileManager/apk/MobileSTP-2.0.apk", view.getDataString());

		// 地图的“更多”里手动检查
		seedRegions();
		MainMapview map = Robolectric.buildActivity(MainMapview.class, mapIntent("三阳村", REGION)).setup().get();
		idle();
		clickWeb(map);
		// Only a dialog different from the startup one counts as the manual check's result.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != atStart;
			}
		});
		AlertDialog manual = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(atStart, manual);
		assertEquals("版本更新", shadowOf(manual).getTitle().toString());
		// Choosing the web item also dismisses the more popup.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

		// 手动检查时，服务器没有该应用的版本要说出来
		String kind = Constants.APP_KIND;
		// APP_KIND is a mutable static; "Other" is a kind the server has no version for, and the
		// finally block restores the value so later tests see the original.
		Constants.APP_KIND = "Other";
		try {
			ShadowToast.reset();
			clickWeb(map);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return ShadowToast.getTextOfLatestToast() != null;
				}
			});
			assertEquals("无法连接服务器", ShadowToast.getTextOfLatestToast());
		} finally {
			Constants.APP_KIND = kind;
		}
	}

	private static void clickWeb(MainMapview map) {
		map.findViewById(R.id.morebt).performClick();
		PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Asserting the popup is showing first makes a failure point at the menu rather than at
		// the check itself.
		assertTrue(more.isShowing());
		more.getContentView().findViewById(R.id.web).performClick();
	}
}
