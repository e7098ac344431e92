/*
 * Tests the rules that the screens build on: DBManager upgrading a version-1 database,
 * Constants.zip and Constants.unZipFiles for photo archives, and Constants.digitalToDegrees. The
 * upgrade test writes an old-schema file where DBManager looks, opens it through DBManager and
 * reads the rows back. The zip tests build archives under Constants.rootPath and unpack them into
 * an "out" folder there.
 */
package com.norrinor.ui;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norrinor.database.DBManager;
import com.norrinor.utils.Constants;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Rules the jobs rest on: the database upgrade, the photo archives, the degree text of the long-press dialog. */
public class RulesTest extends AppTestBase {

	@Test
	public void upgradeFromVersionOneAddsTipAndKeepsRows() {
		File file = new File(DBManager.DB_PATH, DBManager.DB_NAME);
		// Removes any existing database, so the old schema below is created from scratch.
		file.delete();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		// Version-1 poorInfo has no tip column.
		old.execSQL("CREATE TABLE poorInfo (poorId INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, idcard TEXT NOT NULL,"
				+ " status INTEGER NOT NULL DEFAULT 0, regionId TEXT NOT NULL, upload INTEGER NOT NULL, relocate INTEGER NOT NULL DEFAULT 0)");
		old.execSQL("insert into poorInfo (name, idcard, status, regionId, upload, relocate) values (?, ?, 3, ?, 1, 1)",
				new Object[] { "张明", "420102196503120014", REGION });
		// Version 1 makes DBManager run its upgrade when it opens the file, ending at version 2.
		old.setVersion(1);
		old.close();
		try {
			DBManager manager = new DBManager(RuntimeEnvironment.getApplication());
			manager.openDatabase();
			SQLiteDatabase db = manager.getDatabase();
			assertEquals(2, db.getVersion());
			Cursor c = db.rawQuery("select name, status, upload, relocate, tip from poorInfo", null);
			assertTrue(c.moveToNext());
			assertEquals("张明", c.getString(0));
			assertEquals(3, c.getInt(1));
			assertEquals(1, c.getInt(2));
			assertEquals(1, c.getInt(3));
			// The existing values survive, and the added tip column is null for old rows.
			assertTrue(c.isNull(4));
			c.close();
			manager.closeDatabase();
		} finally {
			// the next start copies the bundled database again
			file.delete();
		}
	}

	@Test
	public void zipNamesEntriesByRegionAndSkipsMissingFiles() throws IOException {
		File dir = new File(Constants.rootPath, "zip");
		dir.mkdirs();
		File photo = write(new File(dir, "张明_1.jpg"), "photo");
		// Archives an existing photo together with a path that does not exist; the archive must
		// hold only the existing file, named with REGION in front.
		assertTrue(Constants.zip("p.zip", dir.getPath(),
				Arrays.asList(photo.getPath(), new File(dir, "gone.jpg").getPath()), REGION, "张明", "420102196503120014"));
		ZipFile zip = new ZipFile(new File(dir, "p.zip"));
		List<String> names = new ArrayList<String>();
		for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
			names.add(e.nextElement().getName());
		}
		zip.close();
		assertEquals(Collections.singletonList(REGION + "张明_1.jpg"), names);

		File out = new File(Constants.rootPath, "out");
		Constants.unZipFiles(new File(dir, "p.zip"), out.getPath());
		// Unpacking restores the entry under its prefixed name with the original content.
		assertEquals("photo", new String(java.nio.file.Files.readAllBytes(new File(out, REGION + "张明_1.jpg").toPath()), "UTF-8"));

		// 子文件夹中的条目与文件夹条目：文件夹先建好
		File nested = new File(dir, "nested.zip");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(nested));
		// A folder entry, then a file in a subfolder that has no folder entry of its own, so unzip
		// must create the parent folders itself.
		zos.putNextEntry(new ZipEntry("d/"));
		zos.putNextEntry(new ZipEntry("sub/a.jpg"));
		zos.write("photo".getBytes("UTF-8"));
		zos.close();
		Constants.unZipFiles(nested, out.getPath());
		assertTrue(new File(out, "d").isDirectory());
		// 5 bytes is the length of "photo" in UTF-8.
		assertEquals(5, new File(out, "sub/a.jpg").length());
	}

	@Test
	public void unzipRefusesEntriesOutsideTheFolder() throws IOException {
		File archive = new File(Constants.rootPath, "evil.zip");
		archive.getParentFile().mkdirs();
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(archive));
		// The "../" prefix makes this entry resolve outside the target folder.
		zos.putNextEntry(new ZipEntry("../outX/evil.jpg"));
		zos.write(1);
		zos.closeEntry();
		zos.close();
		File out = new File(Constants.rootPath, "out");
		try {
			// unZipFiles must throw IOException for such an entry and write nothing outside the
			// folder.
			Constants.unZipFiles(archive, out.getPath());
			fail("entry outside the target folder was accepted");
		} catch (IOException expected) {
		}
		assertFalse(new File(Constants.rootPath, "outX/evil.jpg").exists());
	}

	@Test
	public void degreesTruncateTowardZero() {
		// For 114.25: degrees 114, then 0.25 × 60 = 15 minutes, with 0.0 seconds left.
		assertEquals("114°15′0.0″", Constants.digitalToDegrees(114.25));
		String[] parts = Constants.digitalToDegrees(-30.5).split("°|′|″|\"");
		// For -30.5 the sign carries into the minutes: -30° and -0.5 × 60 = -30′, truncated toward
		// zero rather than floored to -31°30′.
		assertEquals(Arrays.asList("-30", "-30", "0.0"), Arrays.asList(parts));
	}

	/**
	 * Writes text as UTF-8 to file and returns the same file, for use inline.
	 */
	private static File write(File file, String text) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}
}
