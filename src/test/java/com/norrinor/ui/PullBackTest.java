/*
 * Robolectric tests pull a region's uploaded collection records back from the test server (the
 * inherited server field) into the local database and photo folder through PullData. Records reach
 * the server either through the app's own UploadDetails screen or through post, which sends a
 * multipart form holding only the detail JSON. pullIntent fetches the region's collections list
 * and wraps the raw answer as the "result" extra for PullData. PullData shows one PullbackItem per
 * house in an expandable list; the tests click a row's button or "pull back all" and poll each
 * item's status with waitFor. Afterwards they check poorInfo, statisticsInfo, multimediaInfo, the
 * Region counters and the photo files.
 */
package com.norrinor.ui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.norrinor.ProgressButton.PullbackItem;
import com.norrinor.database.BaseApplication;
import com.norrinor.upload.UploadDetails;
import com.norrinor.utils.Constants;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 拉回某区域已上传的采集记录：列表、下载一条、一键下载，以及 checkDetail 与下载后的状态规则 */
public class PullBackTest extends AppTestBase {
	/**
	 * Identity numbers of seeded households, used in the post payloads and in the SQL checks.
	 */
	private static final String ZHANG = "420102196503120014", LI = "420102197108230027", WANG = "42010219800415003X";

	@Before
	public void appFolder() {
		// BaseApplication 启动时建的根目录：它启动时 rootPath 还指向上一个测试的存储
		new File(Constants.rootPath).mkdirs();
	}

	/**
	 * The village photo folder that seeding writes to and that downloads write back into.
	 */
	private String photoDir() {
		return Constants.rootPath + "/武汉市/江岸区/大智街道/三阳村/三阳村照片/";
	}

	@Test
	public void pullBackOneRowThenAll() throws Exception {
		seedRegions();
		seedCollected(ZHANG, 0, 3);
		// Runs before the second household is seeded, so only the first household's records carry
		// this mark.
		BaseApplication.getDb().execSQL("update statisticsInfo set mark = '未搬迁'");
		seedCollected(LI, 0, 3);
		// Local photo names are name + identity number + house file name; downloaded copies get
		// REGION in front of them.
		String z1 = "张明" + ZHANG + "house0.jpg", z2 = "张明" + ZHANG + "house0-1.jpg", l1 = "李华" + LI + "house0.jpg";
		// Keeps the original bytes, so the downloaded copy can be compared with them.
		byte[] photo = Files.readAllBytes(new File(photoDir() + z1).toPath());
		// 先用应用自己的一键上传把两户送到服务器
		Intent up = new Intent(RuntimeEnvironment.getApplication(), UploadDetails.class);
		up.putExtra("regionid", REGION);
		up.putExtra("user", "测试员");
		up.putExtra("city", "武汉市");
		up.putExtra("county", "江岸区");
		up.putExtra("town", "大智街道");
		up.putExtra("village", "三阳村");
		// Uploads both households through the app's own "upload all" path; the region extras tell
		// the screen what to send.
		Robolectric.buildActivity(UploadDetails.class, up).setup().get().findViewById(R.id.uploadall).performClick();
		clickPositive();
		// Upload runs in the background; both poorInfo rows flipping to upload = 1 marks the end.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return count("select count(*) from poorInfo where upload = 1") == 2;
			}
		});
		// 换一台手机：本地只有同步来的区域与户，没有采集记录和照片
		SQLiteDatabase db = BaseApplication.getDb();
		// Wipes records, photo rows and files, and resets status and upload, so local data looks
		// like a fresh device that only synced regions and households.
		db.delete("statisticsInfo", null, null);
		db.delete("multimediaInfo", null, null);
		db.execSQL("update poorInfo set status = 0, upload = 0");
		for (File f : new File(photoDir()).listFiles()) {
			f.delete();
		}

		// Logging in by region code through the web dialog fetches the uploaded list and starts
		// PullData; the test waits until that start is recorded.
		Login login = LoginTest.startLogin();
		login.findViewById(R.id.login_web).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.regioncode)).setText(REGION);
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		final Login l = login;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(l).peekNextStartedActivity() != null;
			}
		});
		Intent pullIntent = shadowOf(login).getNextStartedActivity();
		assertEquals(PullData.class.getName(), pullIntent.getComponent().getClassName());
		PullData pull = Robolectric.buildActivity(PullData.class, pullIntent).setup().get();
		// Both uploaded households start as two rows in group 2.
		assertEquals(2, adapter(pull).getChildrenCount(2));

		// 下载一条
		final PullbackItem zhang = row(pull, "张明旧房子"), li = row(pull, "李华旧房子");
		// Downloads one row and waits for its item to report SUCCESS_UPLOAD; the other row stays
		// NOT_UPLOAD.
		zhang.findViewById(R.id.pb).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return zhang.getStatue() == PullbackItem.SUCCESS_UPLOAD;
			}
		});
		assertEquals(PullbackItem.NOT_UPLOAD, li.getStatue());
		assertEquals("下载成功", ((TextView) zhang.findViewById(R.id.progress_date)).getText().toString());
		// The photo comes back byte for byte under the region-prefixed name, and the temporary
		// PullBackZip folder is left empty.
		assertArrayEquals(photo, Files.readAllBytes(new File(photoDir() + REGION + z1).toPath()));
		assertTrue(new File(photoDir() + REGION + z2).exists());
		assertEquals(0, new File(Constants.rootPath + "/PullBackZip").list().length);
		Cursor c = db.rawQuery("select mark, houseOrder, loc_longitude, loc_latitude, gatherers, dirpath, status, upload from poorInfo A, statisticsInfo B where A.poorId = B.poorId and idcard = ?", new String[] { ZHANG });
		assertTrue(c.moveToNext());
		// The restored record keeps the uploaded mark, house order, position and gatherer. Its
		// dirpath points at the unprefixed local name, and status and upload are both 1.
		assertEquals("未搬迁 0 114.3 30.6 测试员 " + photoDir() + "张明" + ZHANG + "house0.jpg 1 1", c.getString(0) + " " + c.getInt(1) + " "
				+ c.getDouble(2) + " " + c.getDouble(3) + " " + c.getString(4) + " " + c.getString(5) + " " + c.getInt(6) + " " + c.getInt(7));
		c.close();
		// Both of that household's photo rows are restored with region-prefixed paths.
		assertEquals(2, count("select count(*) from multimediaInfo where path like '" + photoDir() + REGION + "张明%' and Azimuth + satellites in (98, 100)"));

		// 一键下载其余的
		pull.findViewById(R.id.pullbackall).performClick();
		clickPositive();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return li.getStatue() == PullbackItem.SUCCESS_UPLOAD;
			}
		});
		assertTrue(new File(photoDir() + REGION + l1).exists());
		// count returns the query's single integer value: the fully downloaded household ends with
		// status 3, and the region's statistics counter is 1.
		assertEquals(3, count("select status from poorInfo where idcard = '" + LI + "'"));
		assertEquals(1, count("select statistics from Region where regionId = '" + REGION + "'"));
		// After both downloads, group 1 holds the two rows.
		assertEquals(2, adapter(pull).getChildrenCount(1));
	}

	@Test
	public void statusAfterDownload() throws Exception {
		seedRegions();
		// 搬迁户只有新房 -> 2；搬迁户新旧两栋 -> 3；房屋不在本地 -> 3；备注不是五种之一的搬迁户记为非搬迁户 -> 3
		post("张明", ZHANG, 1, house(1, "2017已搬迁", ""));
		post("王芳", WANG, 1, house(0, "未搬迁", "") + "," + house(1, "未搬迁", ""));
		post("李华", LI, 1, house(0, "房屋不在本地", ""));
		post("孙丽", "420102198807210081", 1, house(0, "空", ""));
		final PullData pull = Robolectric.buildActivity(PullData.class, pullIntent()).setup().get();
		pull.findViewById(R.id.pullbackall).performClick();
		clickPositive();
		// Five houses are posted in all (1 + 2 + 1 + 1), so five rows in group 1 means every
		// download has finished.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return adapter(pull).getChildrenCount(1) == 5;
			}
		});
		assertEquals(2, count("select status from poorInfo where idcard = '" + ZHANG + "'"));
		assertEquals(3, count("select status from poorInfo where idcard = '" + WANG + "'"));
		assertEquals(3, count("select status from poorInfo where idcard = '" + LI + "'"));
		assertEquals(3, count("select status from poorInfo where name = '孙丽' and regionId = '" + REGION + "'"));
		// The mark outside the five recognised values is stored as 非搬迁户.
		assertEquals(1, count("select count(*) from poorInfo A, statisticsInfo B where A.poorId = B.poorId and name = '孙丽' and mark = '非搬迁户'"));
		assertEquals(4, count("select population from Region where regionId = '" + REGION + "'"));
		assertEquals(3, count("select statistics from Region where regionId = '" + REGION + "'"));
	}

	@Test
	public void checkDetailMarksWhatIsAlreadyHere() throws Exception {
		seedRegions();
		// Every posted house carries one photo with the same region-prefixed name; the local
		// copies below differ only where the comment says.
		String photo = REGION + "p-1.jpg", m = media(photo);
		post("张明", ZHANG, 1, house(0, "未搬迁", m));
		post("李华", LI, 0, house(0, "空", m));
		post("王芳", WANG, 1, house(0, "未搬迁", m));
		post("赵强", "420102195911020041", 1, house(0, "空", m));
		// 本机：张明相同；李华一张照片方位角不同；王芳备注不同；赵强备注按规则改写为非搬迁户后相同
		local(ZHANG, "未搬迁", photo, 90.5);
		local(LI, "空", photo, 91.5);
		local(WANG, "2016已搬迁", photo, 90.5);
		local("420102195911020041", "非搬迁户", photo, 90.5);
		PullData pull = Robolectric.buildActivity(PullData.class, pullIntent()).setup().get();
		// Rows whose local record matches the server record open as SUCCESS_UPLOAD; a different
		// azimuth or mark leaves NOT_UPLOAD.
		assertEquals(PullbackItem.SUCCESS_UPLOAD, row(pull, "张明旧房子").getStatue());
		assertEquals(PullbackItem.NOT_UPLOAD, row(pull, "李华旧房子").getStatue());
		assertEquals(PullbackItem.NOT_UPLOAD, row(pull, "王芳旧房子").getStatue());
		assertEquals(PullbackItem.SUCCESS_UPLOAD, row(pull, "赵强旧房子").getStatue());
		// 服务器已没有这户（回答里没有 Content-Disposition）：下载失败，不再停在下载中
		server.clearUploads();
		final PullbackItem li = row(pull, "李华旧房子");
		li.findViewById(R.id.pb).performClick();
		// Once the server's uploads are cleared, clicking the row must end in FAILED_UPLOAD rather
		// than hang; waitFor would otherwise time out.
		waitFor(() -> li.getStatue() == PullbackItem.FAILED_UPLOAD);
	}

	/**
	 * Inserts a local record for house 0 and one photo row for it. The position and satellite
	 * count match media(), so only the mark and azimuth can differ from the server; count reads
	 * the household's poorId.
	 */
	private void local(String idCard, String mark, String photo, double azimuth) {
		SQLiteDatabase db = BaseApplication.getDb();
		ContentValues st = new ContentValues();
		st.put("poorId", count("select poorId from poorInfo where idcard = '" + idCard + "'"));
		st.put("mark", mark);
		st.put("houseOrder", 0);
		ContentValues m = new ContentValues();
		m.put("statisticsId", db.insert("statisticsInfo", null, st));
		m.put("path", photoDir() + photo);
		m.put("Azimuth", azimuth);
		m.put("satellites", 6);
		m.put("longitude", 114.25);
		m.put("latitude", 30.5);
		db.insert("multimediaInfo", null, m);
	}

	/**
	 * JSON for one media item, with the fields the server record and local() are compared on.
	 */
	private static String media(String fileName) {
		return "{\"mFileName\":\"" + fileName + "\",\"mAzimuth\":90.5,\"mSatellites\":6,\"mLongitude\":114.25,\"mLatitude\":30.5}";
	}

	/**
	 * JSON for one house at a fixed position; medias is the already comma-joined list of media
	 * items, or empty.
	 */
	private static String house(int order, String mark, String medias) {
		return "{\"mLongitude\":114.25,\"mLatitude\":30.5,\"mGatherer\":\"测试员\",\"mCollectionTime\":\"2017-05-01 10:00:00\",\"mMark\":\""
				+ mark + "\",\"mHouseOrder\":" + order + ",\"mMediaItems\":[" + medias + "]}";
	}

	/** 像 UploadDetailsTask 那样提交一人的采集记录(只有 detail 部分，没有照片包) */
	private static void post(String name, String idCard, int relocate, String houses) throws IOException {
		// The person JSON: mRelocate is 1 or 0, and the houses are comma-joined house() strings.
		String detail = "{\"mName\":\"" + name + "\",\"mIDCard\":\"" + idCard + "\",\"mRegionID\":\"" + REGION + "\",\"mRelocate\":"
				+ relocate + ",\"mHouseItems\":[" + houses + "]}";
		// A single form part named "detail" holding the JSON; no photo archive is sent.
		RequestBody body = new MultipartBuilder().type(MultipartBuilder.FORM).addPart(Headers.of("Content-Disposition", "form-data; name=\"detail\""),
				RequestBody.create(MediaType.parse("application/json; charset=utf-8"), detail)).build();
		String url = "http://127.0.0.1:" + server.getPort() + "/FileManager/mobiledata/regions/" + REGION + "/%25E6%25B1%259F/collections";
		// The server answers in text; a failed post shows its answer as the assertion message.
		String answer = new OkHttpClient().newCall(new Request.Builder().url(url).post(body).build()).execute().body().string();
		assertTrue(answer, answer.contains("上传成功"));
	}

	/** Login 拉取成功后交给 PullData 的 intent；PullData 开在登录界面之上，下载成功后刷新它的下拉框 */
	private static Intent pullIntent() throws IOException {
		LoginTest.startLogin();
		String url = "http://127.0.0.1:" + server.getPort() + "/FileManager/mobiledata/regions/" + REGION + "/collections";
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PullData.class);
		// The raw answer of the collections request becomes the "result" extra, as Login passes it
		// on.
		i.putExtra("result", new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string());
		return i;
	}

	/**
	 * Confirms the latest alert dialog, such as the "upload all" or "pull back all" confirmation,
	 * then runs idle.
	 */
	private static void clickPositive() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static ExpandableListAdapter adapter(PullData pull) {
		return ((ExpandableListView) pull.findViewById(R.id.elv)).getExpandableListAdapter();
	}

	/**
	 * Searches groups 0 to 2 for the row whose title equals title. If none matches, it fails with
	 * every title seen, so a wrong grouping or name is readable in the failure.
	 */
	private static PullbackItem row(PullData pull, String title) {
		ExpandableListAdapter a = adapter(pull);
		List<String> seen = new ArrayList<>();
		for (int g = 0; g < 3; g++) {
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				PullbackItem item = (PullbackItem) a.getChild(g, c);
				String name = ((TextView) item.findViewById(R.id.progress_name)).getText().toString();
				if (name.equals(title)) {
					return item;
				}
				seen.add(name);
			}
		}
		throw new AssertionError(title + " 不在 " + seen);
	}
}
