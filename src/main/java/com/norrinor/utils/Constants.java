/*
 * Holds app-wide static settings and request codes, plus helpers for the four-level region pickers
 * on the Login screen, zip packing and unpacking, file listing, ID masking and version lookup.
 * initAdapter must run before initSpinner, because updateAdapter notifies the adapters it creates
 * and the selection listener refills them. initSpinner loads cities from the Region table, blanks
 * the lower levels and selects the saved city. Each selection then makes SpinnerItemSelectedClick
 * fill the next level, restoring saved indexes from shared preferences while Login.isFirstLogin is
 * true. The adapters wrap Login's own lists, so the pickers, Login and this class share that
 * state.
 */
package com.norrinor.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.esri.core.geometry.Point;
import com.norrinor.database.BaseApplication;
import com.norrinor.ui.Login;
import com.norrinor.ui.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class Constants {
	
	public static Context CurrentContext;
	
	/** 地图显示中心点 */
	public static Point CENTER_POINT;
	/** 地图当前比例尺 */
	public static double MAP_SCALE;
	
	public static String DB_NAME = "fas.db";
	
	public static String PACKAGE_NAME = "com.norrinor.ui";
	
	/**
	 * Built once when the class loads, so later changes to the external storage path are not
	 * reflected here.
	 */
	public static String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MobileSTP";
	
	public static String UPLOAD_IP = "203.0.113.10";
	public static String UPLOAD_PORT = "8081";
	/** 地图服务的URL */
	public static String MAP_SERVICE_URL = "http://203.0.113.13:6080/arcgis/rest/services/SLZJ_HB0_7_17_2016/MapServer";
	
	public static String VERSION_ID = "EMPTY";
	public static String  DOWNLOAD_URL = "EMPTY";
	/**
	 * Request and result codes run from 100 to 109 and must stay distinct, since result handlers
	 * tell the cases apart by these values.
	 */
	public static final int CAMERA_REQUESET = 100;
	public static final int MANAGMENT_REQUEST = 101;
	public static final int MANAGMENT_SAVE_RESULT = 102;
	public static final int MANAGMENT_UNSAVE_RESULT = 103;
	public static final int DELETEPHOTO_REQUEST  = 104;
	public static final int DELETEPHOTO_RESULT = 105;
	public static final int HISTORYRECORDCOICE_REQUEST = 106;
	public static final int HISTORYRECORDCOICE_RESULT = 107; 
	public static final int REQUEST_PERMISSION = 108;
	public static final int MANAGMENT_DELETE_RESULT = 109;
	
	public static String APP_KIND = "NoData";

	/**
	 * Shared by initAdapter, initSpinner and the listener; they stay null until initAdapter runs.
	 */
	static ArrayAdapter<String> adapterCity;
	static ArrayAdapter<String> adapterCounty;
	static ArrayAdapter<String> adapterTown;
	static ArrayAdapter<String> adapterVillage;
	
	/**
	 * Splits decimal degrees into whole degrees, minutes and seconds by truncating. For example,
	 * 30.5125 gives 30°, 0.5125*60 = 30.75 gives 30′, and 0.75*60 gives about 45.0″. Seconds are
	 * printed unrounded, and a negative input makes every part negative because the int cast
	 * truncates toward zero.
	 */
	public static String digitalToDegrees(double digitalDegree){
		int degrees = (int)digitalDegree;
		double tmp = (digitalDegree - degrees) * 60;
		int minutes = (int)tmp;
		double second = (tmp - minutes) * 60;
		return degrees + "°"+minutes +"′"+ second +"″";
	}

	/**
	 * Each adapter wraps Login's list object itself, so updateAdapter can change that list in
	 * place and notify the adapter to refresh the spinner.
	 */
	public static void initAdapter(Context mContext) {
		adapterCity = new ArrayAdapter<String>(mContext,
				android.R.layout.simple_spinner_item, Login.cityList);
		adapterCity
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Login.login_spinner1.setAdapter(adapterCity);

		adapterCounty = new ArrayAdapter<String>(mContext,
				android.R.layout.simple_spinner_item, Login.countyList);
		adapterCounty
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Login.login_spinner2.setAdapter(adapterCounty);

		adapterTown = new ArrayAdapter<String>(mContext,
				android.R.layout.simple_spinner_item, Login.townList);
		adapterTown
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Login.login_spinner3.setAdapter(adapterTown);

		adapterVillage = new ArrayAdapter<String>(mContext,
				android.R.layout.simple_spinner_item, Login.villageList);
		adapterVillage
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Login.login_spinner4.setAdapter(adapterVillage);
	}

	/**
	 * Sets up the cascade. The city level is filled from the database, the three lower levels are
	 * reduced to a single blank and disabled, and one shared listener type is attached to all four
	 * spinners. Finally the saved city index is selected, and the listener carries the restore
	 * down through the lower levels.
	 */
	public static void initSpinner() {
		ArrayList<String> infos = new ArrayList<String>();
		Cursor cursor = BaseApplication.getDb().rawQuery(
				"select distinct city from Region", null);
		infos.clear();
		// The blank entry gives the spinner a "nothing chosen" row; the empty string sorts before
		// any other string, so it stays at index 0 after sorting.
		infos.add("");
		while (cursor.moveToNext()) {
			if (!infos.contains(cursor.getString(cursor
					.getColumnIndex("city")))) {
				infos.add(cursor.getString(cursor
						.getColumnIndex("city")));
			}
		}

		Collections.sort(infos);
		updateAdapter(Login.cityList, adapterCity, infos);
		Login.login_spinner1.setSelection(0, true);
		Login.login_spinner1.setOnItemSelectedListener(new SpinnerItemSelectedClick());
		cursor.close();

		infos.clear();
		infos.add("");
		updateAdapter(Login.countyList, adapterCounty, infos);
		Login.login_spinner2.setSelection(0, true);
		Login.login_spinner2.setOnItemSelectedListener(new SpinnerItemSelectedClick());

		infos.clear();
		infos.add("");
		updateAdapter(Login.townList, adapterTown, infos);
		Login.login_spinner3.setSelection(0, true);
		Login.login_spinner3.setOnItemSelectedListener(new SpinnerItemSelectedClick());

		infos.clear();
		infos.add("");
		updateAdapter(Login.villageList, adapterVillage, infos);
		Login.login_spinner4.setSelection(0, true);
		Login.login_spinner4.setOnItemSelectedListener(new SpinnerItemSelectedClick());

		Login.login_spinner1.setEnabled(true);
		Login.login_spinner2.setEnabled(false);
		Login.login_spinner3.setEnabled(false);
		Login.login_spinner4.setEnabled(false);

		// A saved city index of 0 means no city was stored, so first-login restoring is turned off
		// and the lower levels start blank.
		if (BaseApplication.getSharedPreferences()
				.getInt("city", 0) == 0) {
			Login.isFirstLogin = false;
		}
		Login.login_spinner1.setSelection(BaseApplication
				.getSharedPreferences().getInt("city", 0), true);
	}
	
	/**
	 * One listener serves all four spinners and switches on the view id. Changing one level resets
	 * every lower level to a single blank and disables it. If the new choice is not blank, the
	 * next level is queried using all the higher choices as filters, then sorted with a blank at
	 * index 0, and enabled.
	 */
	public static class SpinnerItemSelectedClick implements AdapterView.OnItemSelectedListener{
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view,
				int position, long id) {

			ArrayList<String> infos1 = new ArrayList<String>();
			ArrayList<String> infos2 = new ArrayList<String>();
			ArrayList<String> infos3 = new ArrayList<String>();

			switch (adapterView.getId()) {
			case R.id.login_spinner1:

				infos1.clear();
				infos1.add("");
				updateAdapter(Login.countyList, adapterCounty, infos1);

				infos1.clear();
				infos1.add("");
				updateAdapter(Login.townList, adapterTown, infos1);

				infos1.clear();
				infos1.add("");
				updateAdapter(Login.villageList, adapterVillage, infos1);

				Login.login_spinner2.setEnabled(false);
				Login.login_spinner3.setEnabled(false);
				Login.login_spinner4.setEnabled(false);

				if (Login.login_spinner1.getSelectedItem() != null) {
					if (!Login.login_spinner1.getSelectedItem().toString()
							.equals("")) {
						// Higher selections are passed as bound arguments instead of being joined
						// into the SQL text.
						Cursor cursorCounty = BaseApplication.getDb().rawQuery(
								"select distinct county from Region where city=?",
								new String[] { Login.login_spinner1.getSelectedItem().toString() });
						infos1.clear();
						while (cursorCounty.moveToNext()) {
							if (!infos1.contains(cursorCounty
									.getString(cursorCounty
											.getColumnIndex("county")))) {
								infos1.add(cursorCounty.getString(cursorCounty
										.getColumnIndex("county")));
							}
						}

						cursorCounty.close();
						Collections.sort(infos1);
						// The blank is added after sorting here, while the city list adds it
						// before; both end with "" at index 0.
						infos1.add(0, "");
						updateAdapter(Login.countyList, adapterCounty,
								infos1);
						// Saved indexes are positions, not names, so they only pick the same
						// county if the sorted list is unchanged since it was saved.
						if (Login.isFirstLogin == true) {
							Login.login_spinner2.setSelection(
									BaseApplication.getSharedPreferences()
											.getInt("county", 0), true);
						} else {
							Login.login_spinner2.setSelection(0, true);
						}
						Login.login_spinner2.setEnabled(true);
					}
				}
				break;
			case R.id.login_spinner2:

				infos1.clear();
				infos1.add("");
				updateAdapter(Login.townList, adapterTown, infos1);

				infos1.clear();
				infos1.add("");
				updateAdapter(Login.villageList, adapterVillage, infos1);

				Login.login_spinner3.setEnabled(false);
				Login.login_spinner4.setEnabled(false);

				if (Login.login_spinner2.getSelectedItem() != null) {
					if (!Login.login_spinner2.getSelectedItem().toString()
							.equals("")) {
						Cursor cursorTown = BaseApplication
								.getDb()
								.rawQuery(
										"select distinct town from Region where city=? and county=?",
										new String[] {
												Login.login_spinner1
														.getSelectedItem()
														.toString(),
												Login.login_spinner2
														.getSelectedItem()
														.toString() });
						infos2.clear();
						while (cursorTown.moveToNext()) {
							if (!infos2.contains(cursorTown
									.getString(cursorTown
											.getColumnIndex("town")))) {
								infos2.add(cursorTown.getString(cursorTown
										.getColumnIndex("town")));
							}
						}

						cursorTown.close();
						Collections.sort(infos2);
						infos2.add(0, "");
						updateAdapter(Login.townList, adapterTown,
								infos2);
						if (Login.isFirstLogin == true) {
							Login.login_spinner3.setSelection(
									BaseApplication.getSharedPreferences()
											.getInt("town", 0), true);
						} else {
							Login.login_spinner3.setSelection(0, true);
						}
						Login.login_spinner3.setEnabled(true);
					}
				}
				break;
			case R.id.login_spinner3:

				infos1.clear();
				infos1.add("");
				updateAdapter(Login.villageList, adapterVillage, infos1);

				Login.login_spinner4.setEnabled(false);

				if (Login.login_spinner3.getSelectedItem() != null) {
					if (!Login.login_spinner3.getSelectedItem().toString()
							.equals("")) {
						Cursor cursorVillage = BaseApplication
								.getDb()
								.rawQuery(
										"select distinct village from Region where city=? and county=? and town=?",
										new String[] {
												Login.login_spinner1
														.getSelectedItem()
														.toString(),
												Login.login_spinner2
														.getSelectedItem()
														.toString(),
												Login.login_spinner3
														.getSelectedItem()
														.toString() });
						infos3.clear();
						// No contains check is made here, unlike the county and town levels; the
						// DISTINCT in the query is what keeps villages unique.
						while (cursorVillage.moveToNext()) {
							infos3.add(cursorVillage.getString(cursorVillage
									.getColumnIndex("village")));
						}

						cursorVillage.close();
						Collections.sort(infos3);
						infos3.add(0, "");
						updateAdapter(Login.villageList, adapterVillage,
								infos3);
						if (Login.isFirstLogin == true) {
							Login.login_spinner4.setSelection(
									BaseApplication.getSharedPreferences()
											.getInt("village", 0), true);
						} else {
							Login.login_spinner4.setSelection(0, true);
						}
						Login.login_spinner4.setEnabled(true);
					}
				}
				break;
			case R.id.login_spinner4:
				// The last level ends the first-login restore: the saved username is filled in
				// once, and the flag is cleared so later manual changes select index 0 instead of
				// saved positions.
				if (Login.isFirstLogin == true) {
					Login.login_name
							.setText(BaseApplication.getSharedPreferences()
									.getString("username", ""));
					Login.isFirstLogin = false;
				}
				break;
			default:
				break;
			}			
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}		
	}
	
	/**
	 * Replaces the contents in place rather than assigning a new list, because the adapter holds
	 * this list object. infoList is copied by addAll, so callers can clear and reuse it
	 * afterwards.
	 */
	private static void updateAdapter(ArrayList<String> list,
			ArrayAdapter adapter, ArrayList<String> infoList) {
		list.clear();
		list.addAll(infoList);
		adapter.notifyDataSetChanged();
	}
	
	
	/**
	 * 获取软件版本号
	 */
	public static String getVersion() {
		// Stays empty when the package lookup throws; otherwise it holds the manifest versionName.
		String strVersion = "";
		try {
			PackageManager pm = BaseApplication.getmInstance()
					.getPackageManager();
			PackageInfo info = pm.getPackageInfo(BaseApplication
					.getmInstance().getPackageName(), 0);
			strVersion = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strVersion;
	}
	
	/**
	 * 将文件列表打包为zip，条目名为regionID加文件名
	 * 
	 */
	@SuppressWarnings({ "resource" })
	public static boolean zip(String zipFile, String srcPath,
			List<String> fileList, String regionID, String poorName, String IDCard) {
		// Writes the archive at srcPath/zipFile. Paths that do not exist are skipped. Each
		// existing file is stored flat under regionID plus its base name, so "R1" and "/a/b/p.jpg"
		// give the entry "R1p.jpg". Two files with the same base name cause a duplicate-entry
		// ZipException, which is an IOException, so the method returns false. poorName and IDCard
		// are not read.
		boolean result = false;
		zipFile = srcPath + "/" + zipFile;
		byte[] buf = new byte[1024];
		try {
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(
					zipFile));
			
			for (int i = 0; i < fileList.size(); i++) {
				File file = new File(fileList.get(i));
				if (file.exists()) {// 文件不存在则跳过
					FileInputStream in = new FileInputStream(file);
					String filePath = fileList.get(i);
					// If there is no "/", lastIndexOf returns -1, so the whole path is used as the
					// base name.
					String name = regionID + filePath.substring(filePath.lastIndexOf("/") + 1);
					out.putNextEntry(new ZipEntry(name));
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					out.closeEntry();
					in.close();
				}
			}
			out.close();
			// Reached only when every entry was written and the stream closed without an
			// IOException.
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Extracts every entry under descDir, creating the folder if needed. Before anything is
	 * written, each target path is checked to lie inside descDir, so an entry such as "../x" stops
	 * the extraction with an IOException. Files are copied in 1024-byte chunks.
	 */
	public static void unZipFiles(File zipFile, String descDir) throws IOException {
		File pathFile = new File(descDir);
		if (!pathFile.exists()) {
			pathFile.mkdirs();
		}
		String canonicalDir = pathFile.getCanonicalPath();
		ZipFile zip = new ZipFile(zipFile);
		for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries
				.hasMoreElements();) {
			ZipEntry entry = entries.nextElement();
			String zipEntryName = entry.getName();
			String outPath = descDir + "/" + zipEntryName;
			File outFile = new File(outPath);
			String canonicalOut = outFile.getCanonicalPath();
			// Both paths are canonical, so ".." and links are resolved. Appending the separator
			// stops a sibling such as "/data/out2" from passing the prefix test for "/data/out".
			if (!canonicalOut.equals(canonicalDir)
					&& !canonicalOut.startsWith(canonicalDir + File.separator)) {
				zip.close();
				throw new IOException("Zip entry is outside of the target directory: " + zipEntryName);
			}
			// 条目或目标路径为文件夹时建好文件夹后跳过；文件的上级文件夹先建好
			if (entry.isDirectory() || outFile.isDirectory()) {
				outFile.mkdirs();
				continue;
			}
			outFile.getParentFile().mkdirs();
			InputStream in = zip.getInputStream(entry);
			OutputStream out = new FileOutputStream(outPath);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
		zip.close();
	}
	
	/**
	 * Returns bare file names, not paths, of the entries directly in file that end with suffix;
	 * the match is case-sensitive. File.list returns null when file is not a readable directory,
	 * and that case gives an empty list.
	 */
	public static ArrayList<String> filterFileBySuffix(File file, final String suffix){
		ArrayList<String> results = new ArrayList<String>();
		String[] filenames=file.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(suffix);
			}
		});
		if(filenames!=null&&filenames.length!=0){
			for(String _filename:filenames){
				results.add(_filename);
			}
		}
		return results;
	}
	
	/**
	 * Unless the record is exempt, every occurrence of the ID number inside name is replaced by
	 * the same ID with its last four characters changed to "$$$$". For example, "ABCDEFGH12"
	 * becomes "ABCDEF$$$$". Exemption depends on poorname's suffix and the two listed ID patterns,
	 * and an ID shorter than four characters makes substring throw.
	 */
	public static String EncodeName(String name, String idcardnum, String poorname){
		if(poorname.endsWith("村委会") || idcardnum.equals("12345678") || idcardnum.startsWith("X000000")){
			return name;
		}else{
			String maskedIdCard = idcardnum.substring(0, idcardnum.length()-4) + "$$$$";
			return name.replace(idcardnum, maskedIdCard);
		}
	}
	
	/**
	 * Uses the same exemptions as EncodeName, but the suffix test is on the name argument.
	 * Otherwise it returns the ID with its last four characters replaced by "$$$$".
	 */
	public static String EncodeIDCard(String name,String idcard){
		if(name.endsWith("村委会") || idcard.equals("12345678") || idcard.startsWith("X000000")){
			return idcard;
		}else{
			return idcard.substring(0, idcard.length() - 4) + "$$$$";
		}
	}
}
