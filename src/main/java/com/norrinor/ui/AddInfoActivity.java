/*
 * Collects a person's name, ID number and remark for the region passed in the launching intent,
 * and attaches up to two house photos taken through DIYCamera. Each photo is watermarked with the
 * date and rewritten in place. It is then recorded in multimediaInfo under the pending
 * statisticsId -1. If the name or ID changes after a photo is taken, the watchers rename the photo
 * files and the pending rows to match. Saving inserts poorInfo and statisticsInfo rows, moves the
 * pending media rows to the new statistics id and recounts the region. Confirming exit with the
 * back key deletes the pending photos and rows instead.
 */
package com.norrinor.ui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norrinor.database.BaseApplication;
import com.norrinor.photo.DIYCamera;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Activity for adding a person's information and house photos
 */

public class AddInfoActivity extends AppCompatActivity implements View.OnClickListener{
    //user info
    private String mUsername;
    /**
     * Shown in the header views and also used to build the photo directory: external storage +
     * /MobileSTP/city/county/town/village/village照片/.
     */
    private String mCity, mCounty, mTown, mVillage;
    private TextView mCityTextView, mCountyTextView, mTownTextView, mVillageTextView;

    //widget for show photos
    private ImageFlowFragment mImageFlowFragment;

    private EditText mNameEditText;
    private EditText mIDCardEditText;
    private EditSpinner mRemarkSpinner;
    private ImageButton mCameraBtn;
    private Button mPositionBtn, mSaveBtn;

    //parameters required by DB
    private String mAzimuth = "0";
    /**
     * Starts as the "satellites" extra and is overwritten by the "Satellite" extra of each camera
     * result.
     */
    private int mSatellite;
    /**
     * Defaults to "" so updateRegionStatus can skip the recount when no region id was passed.
     */
    private String mRegionId = "";
    private String mCollectTime = "";
    /**
     * Stays -1 until saveDatabase inserts statisticsInfo, so every photo row inserted before
     * saving carries -1 as its pending marker.
     */
    private long mStatisticsId = -1;
    /**
     * Start as the intent's coordinates and are replaced by the position button; they fill in zero
     * camera coordinates and are stored in statisticsInfo.
     */
    private String locLat, locLon;
    /**
     * Becomes true after the first successful camera result; it enables the renaming watchers,
     * lets save proceed and triggers photo cleanup on exit.
     */
    private boolean mIsCamera = false;
    /**
     * Set only by a usable position fix; saving requires it when mType is "buttonPress".
     */
    private boolean mIsCorrect = false;
    /**
     * Path of the latest photo: set before launching the camera, moved to the base name by the
     * watchers, and overwritten by saveDatabase.
     */
    private String mPath;
    private String mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_info);
        // Must run right after setContentView and before the extras are handled, because the lines
        // below use the widgets it looks up.
        init();
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        mUsername = bundle.getString("username");

        mCity = bundle.getString("login_city");
        mCounty = bundle.getString("login_county");
        mTown = bundle.getString("login_town");
        mVillage = bundle.getString("login_village");
        mSatellite = bundle.getInt("satellites");
        mRegionId = bundle.getString("regionId");

        mType = bundle.getString("type");

        //get current location from parent activity
        locLat = bundle.getString("loc_latitude");
        locLon = bundle.getString("loc_longitude");

        //hide the position button when long press on map
        if(mType.equals("longPress")) {
            // Only "longPress" entries hide this button; the save check demands a corrected
            // position only for "buttonPress".
            mPositionBtn.setVisibility(View.INVISIBLE);
        }

        mCityTextView.setText(mCity);
        mCountyTextView.setText(mCounty);
        mTownTextView.setText(mTown);
        mVillageTextView.setText(mVillage);

        mNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String name = editable.toString();
                // Renaming only matters once a photo file exists, so nothing happens before the
                // first camera result or while the name is empty.
                if (!name.equals("") && mIsCamera) {
                    String idcard = mIDCardEditText.getText().toString();
                    // Only IDs of at most 20 characters trigger renaming here; the ID watcher
                    // below has no length check.
                    if (idcard.length() <= 20) {
                        // For example, name "AB" and ID "1" give the base name "AB1house0".
                        String picName = name + idcard + "house0";
                        String curPointPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MobileSTP/";
                        curPointPath = curPointPath + mCity + "/" + mCounty + "/" + mTown + "/" + mVillage + "/" + mVillage + "照片/";
                        // Must run before mPath is reassigned, because the old base name is taken
                        // from the current mPath. For example, ".../AB1house0-1.jpg" renamed to
                        // "ABC1house0" moves both AB1house0.jpg and AB1house0-1.jpg on disk.
                        renameAllName(mPath, picName);
                        // Points at the unsuffixed base photo even if the latest shot was a "-N"
                        // copy.
                        mPath = curPointPath + picName + ".jpg";
                        Cursor mediaCursor = BaseApplication.getDb().rawQuery("select * from multimediaInfo where statisticsId=?", new String[]{"-1"});
                        while (mediaCursor.moveToNext()) {
                            String oldPath = mediaCursor.getString(mediaCursor.getColumnIndex("path"));
                            // The base name ends at the last "-" of the file name, which marks
                            // numbered copies from getNewNameWithSuffix, or else at the extension.
                            int num = oldPath.lastIndexOf("-");
                            if(num < oldPath.lastIndexOf("/")) {
                                num = oldPath.lastIndexOf(".");
                            }
                            // For ".../AB1house0-1.jpg" this yields "AB1house0", and the replace
                            // gives ".../ABC1house0-1.jpg", so each pending row follows its
                            // renamed file.
                            String oldPicName = oldPath.substring(oldPath.lastIndexOf("/")+1, num);
                            String newPicPath = oldPath.replace(oldPicName, picName);
                            ContentValues mediaValues = new ContentValues();
                            mediaValues.put("path", newPicPath);
                            BaseApplication.getDb().update("multimediaInfo", mediaValues, "path=?", new String[]{oldPath});
                        }
                        mediaCursor.close();
                        // Lets the photo strip reload from the new path.
                        mImageFlowFragment.refreshView(mPath);
                    }
                }
            }
        });

        // This watcher does the same renaming as the name watcher when the ID changes after a
        // photo is taken.
        mIDCardEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String idcard = editable.toString();
                // Same preconditions as the name watcher: a photo has been taken and both fields
                // are non-empty.
                if (idcard.length() > 0 && mIsCamera) {
                    String name = mNameEditText.getText().toString();
                    if (!name.equals("")) {
                        String picName = name + idcard + "house0";
                        String curPointPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MobileSTP/";
                        curPointPath = curPointPath + mCity + "/" + mCounty + "/" + mTown + "/" + mVillage + "/" + mVillage + "照片/";
                        // As in the name watcher, this renames from the old mPath before mPath
                        // moves to the new base name.
                        renameAllName(mPath, picName);
                        mPath = curPointPath + picName + ".jpg";
                        Cursor mediaCursor = BaseApplication.getDb().rawQuery("select * from multimediaInfo where statisticsId=?", new String[]{"-1"});
                        while (mediaCursor.moveToNext()) {
                            String oldPath = mediaCursor.getString(mediaCursor.getColumnIndex("path"));
                            int num = oldPath.lastIndexOf("-");
                            if(num < oldPath.lastIndexOf("/")) {
                                num = oldPath.lastIndexOf(".");
                            }
                            String oldPicName = oldPath.substring(oldPath.lastIndexOf("/")+1, num);
                            String newPicPath = oldPath.replace(oldPicName, picName);
                            ContentValues mediaValues = new ContentValues();
                            mediaValues.put("path", newPicPath);
                            BaseApplication.getDb().update("multimediaInfo", mediaValues, "path=?", new String[]{oldPath});
                        }
                        mediaCursor.close();
                        mImageFlowFragment.refreshView(mPath);
                    }
                }
            }
        });
    }

    /**
     * Deletes every .jpg of the photo's base name in its directory. For example, for
     * ".../AB1house0-1.jpg" it removes both AB1house0.jpg and AB1house0-1.jpg, but not
     * XAB1house0.jpg.
     */
    public void deleteAllPhotos(String tempPath) {
        // When the last "-" is in the directory part, or absent (-1), the base name ends at the
        // extension instead.
        int num = tempPath.lastIndexOf("-");
        if(num < tempPath.lastIndexOf("/")) {
            num = tempPath.lastIndexOf(".");
        }
        String name = tempPath.substring(tempPath.lastIndexOf("/")+1, num);
        String dirPath = tempPath.substring(0, tempPath.lastIndexOf("/")+1);
        // Gets bare file names, so each one is joined back onto dirPath before deleting.
        String[] filenames = filterFileBySuffix(new File(dirPath), ".jpg");
        for (String filename : filenames) {
            // Matches the base photo and every "-" suffixed copy; names that only contain the base
            // elsewhere are left alone.
            if (filename.equals(name + ".jpg") || filename.startsWith(name + "-")) {
                String filePath = dirPath + filename;
                deletePhoto(filePath);
            }
        }
    }

    /**
     * Renames every .jpg in the directory named by the base name of path, with or without a "-N"
     * counter. String.replace swaps every occurrence of the base name in the full path, directory
     * parts included.
     */
    public void renameAllName(String path, String newName) {
        // Uses the same base name rule as deleteAllPhotos, so both act on the same set of files.
        int num = path.lastIndexOf("-");
        if(num < path.lastIndexOf("/")) {
            num = path.lastIndexOf(".");
        }
        String name = path.substring(path.lastIndexOf("/")+1, num);
        String dirPath = path.substring(0, path.lastIndexOf("/")+1);
        String[] filenames = filterFileBySuffix(new File(dirPath), ".jpg");
        for (String filename : filenames) {
            if (filename.equals(name + ".jpg") || filename.startsWith(name + "-")) {
                String oldPath = dirPath + filename;
                // Builds the new path from the full old path, so the base name is swapped wherever
                // it occurs in that path.
                String newPath = oldPath.replace(name, newName);
                // The rename result is not checked, so a failed rename leaves that file under its
                // old name.
                rename(oldPath, newPath);
            }
        }
    }

    /*
       According to Suffix get all photo file string array
     */
    public static String[] filterFileBySuffix(File file, final String suffix) {
        // Returns names relative to the directory, keeping only those ending with the suffix.
        String[] filenames = file.list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String filename) {
                return filename.endsWith(suffix);
            }
        });
        return filenames;
    }

    /*
        initial all widgets
     */
    private void init() {
        // Looks up the widgets from the layout set in onCreate; this activity handles all three
        // button clicks itself in onClick.
        mNameEditText = (EditText) findViewById(R.id.nameEditText);
        mIDCardEditText = (EditText) findViewById(R.id.idcardEditText);
        mRemarkSpinner = (EditSpinner) findViewById(R.id.remarkSpinner);
        mCameraBtn = (ImageButton) findViewById(R.id.cameraBtn);
        mPositionBtn = (Button) findViewById(R.id.positionBtn);
        mSaveBtn = (Button) findViewById(R.id.saveBtn);
        mCityTextView = (TextView) findViewById(R.id.city);
        mCountyTextView = (TextView) findViewById(R.id.county);
        mTownTextView = (TextView) findViewById(R.id.town);
        mVillageTextView = (TextView) findViewById(R.id.village);
        mCameraBtn.setOnClickListener(this);
        mSaveBtn.setOnClickListener(this);
        mPositionBtn.setOnClickListener(this);

        // The photo strip is the fragment placed in the framelayout_add container of the layout.
        mImageFlowFragment = (ImageFlowFragment)getSupportFragmentManager()
                .findFragmentById(R.id.framelayout_add);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reports the menu as shown without adding any items.
        return true;
    }

    /*
        Method for press back button
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key only opens the confirm dialog; leaving happens in the dialog listener.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog isExit = new AlertDialog.Builder(this).create();
            isExit.setTitle("退出？");
            isExit.setMessage("确定退出，数据不保存");
            isExit.setButton("确定", listener);
            isExit.setButton2("取消", listener);
            isExit.show();
        }
        // Returns false for every key without calling super.
        return false;
    }

    /**
     * Shared by both dialog buttons and told apart by the button constant.
     */
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case AlertDialog.BUTTON_POSITIVE:
                    // "确定"按钮退出程序
                    if (mIsCamera) {
                        // Removes the photo files sharing mPath's base name and every pending row,
                        // so an abandoned entry leaves nothing behind.
                        deleteAllPhotos(mPath);
                        BaseApplication.getDb().delete("multimediaInfo", "statisticsId=?", new String[]{"-1"});
                    }
                    finish();
                    break;
                case AlertDialog.BUTTON_NEGATIVE:
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Both fields are read up front because the camera and save branches each check them.
        String name = mNameEditText.getText().toString();
        String idcard = mIDCardEditText.getText().toString();

        switch(v.getId()) {
            case R.id.cameraBtn:
                if (name.equals("") || idcard.equals(""))
                    Toast.makeText(this, "姓名、身份证号不能为空", Toast.LENGTH_SHORT).show();
                else {
                    if (idcard.length() > 0) {
                        String picName = name + idcard + "house0";
                        if(picName == null) {
                            Toast.makeText(this, "姓名、身份证号不能为空", Toast.LENGTH_SHORT).show();
                        }
                        else
                            openCamera(picName);
                    }
                    else {
                        Toast.makeText(this, "身份证号不正确!", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.positionBtn:
                // Copies the map's current fix only when it reports itself usable; otherwise the
                // old coordinates and mIsCorrect stay as they were.
                if (MainMapview.GetPosition().IsPositionUseful()) {
                    locLat = String.valueOf(MainMapview.GetPosition().GetLat());
                    locLon = String.valueOf(MainMapview.GetPosition().GetLng());
                    mIsCorrect = true;
                    Toast.makeText(this, "点位坐标已经修改", Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, "当前定位信息失效", Toast.LENGTH_LONG).show();
                break;
            case R.id.saveBtn:
                // Save checks run in order: position corrected (buttonPress only), name and ID
                // present, a photo taken, and at least one shown photo when the remark is "无房".
                if(mType.equals("buttonPress") && !mIsCorrect) {
                    Toast.makeText(this, "请先在房屋底下修正坐标信息", Toast.LENGTH_LONG).show();
                } else {
                    if(name.equals("") || idcard.equals(""))
                        Toast.makeText(this, "姓名、身份证号不能为空", Toast.LENGTH_SHORT).show();
                    else {
                        if(!mIsCamera) {
                            Toast.makeText(this, "请拍照", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        if(mRemarkSpinner.getText().equals("无房") && mImageFlowFragment.getPhotoCount() == 0) {
                            Toast.makeText(this, "请拍照", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        // Reached only after every check above has passed.
                        saveDatabase();
                    }
                }
                break;
        }
    }

    /*
        Method for saving data into DB
     */
    private void saveDatabase() {
        SQLiteDatabase db = BaseApplication.getDb();

        if (mNameEditText.getText() == null)
            Toast.makeText(this, "姓名为空", Toast.LENGTH_SHORT).show();
        else if (mIDCardEditText.getText() == null)
            Toast.makeText(this, "身份证为空", Toast.LENGTH_SHORT).show();
        else {
            String name = mNameEditText.getText().toString();
            String idcard = mIDCardEditText.getText().toString();

            // Name and ID must be unique within the region. On a match nothing is inserted and the
            // photos stay pending, so the user can edit and save again.
            Cursor cursor = db.rawQuery("select * from poorInfo where name = ? and idcard = ? and regionid = ?",
                    new String[]{name, idcard, mRegionId});
            if (cursor.moveToNext()) {
                cursor.close();
                Toast.makeText(this, "该组已存在该姓名和身份证", Toast.LENGTH_SHORT).show();
            } else {
                cursor.close();
                ContentValues poorinfoInsert = new ContentValues();
                poorinfoInsert.put("name", name);
                poorinfoInsert.put("idcard", idcard);
                // Status 3 is the value updateRegionStatus counts into the region's statistics
                // column.
                poorinfoInsert.put("status", 3);
                poorinfoInsert.put("regionId", mRegionId);
                poorinfoInsert.put("upload", 0);
                poorinfoInsert.put("relocate", 0);
                poorinfoInsert.put("tip", "");
                // SQLiteDatabase.insert returns the new row id, or -1 on error; the value is
                // stored as poorId either way.
                long poorId = db.insert("poorInfo", null, poorinfoInsert);

                String mark = mRemarkSpinner.getText();
                ContentValues contentvalues = new ContentValues();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
                Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                // Full date and time in the default locale; the watermark uses a shorter date-only
                // format.
                mCollectTime = formatter.format(curDate);

                contentvalues.put("poorId", poorId);
                contentvalues.put("gatherers", mUsername);
                contentvalues.put("collectionTime", mCollectTime);
                contentvalues.put("mark", mark);
                String curPointPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MobileSTP/";
                curPointPath = curPointPath + mCity + "/" + mCounty + "/" + mTown + "/" + mVillage + "/" + mVillage + "照片/";
                String picname = name + idcard + "house0.jpg";
                // dirpath holds the base photo path, for example ".../AB1house0.jpg", even when
                // "-N" copies also exist.
                mPath = curPointPath + picname;
                contentvalues.put("dirpath", mPath);
                contentvalues.put("loc_latitude", locLat);
                contentvalues.put("loc_longitude", locLon);
                contentvalues.put("houseOrder", 0);

                // If this fails, a toast is shown and the activity stays open with its photo rows
                // still pending.
                mStatisticsId = db.insert("statisticsInfo", null, contentvalues);
                if (mStatisticsId == -1)
                    Toast.makeText(this, "数据保存失败", Toast.LENGTH_LONG).show();
                else {
                    ContentValues mediaValues = new ContentValues();
                    mediaValues.put("statisticsId", mStatisticsId);
                    // Moves every pending -1 row onto the new record; this must happen before
                    // finish, since the back-key cleanup would otherwise delete them.
                    db.update("multimediaInfo", mediaValues, "statisticsId=?", new String[]{"-1"});
                    // Runs after the poorInfo insert so the new row is included in the counts.
                    updateRegionStatus();
                    Toast.makeText(this, "数据已保存", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
    }

    /*
        update region population and statistics counts in DB
     */
    private void updateRegionStatus() {
        SQLiteDatabase db = BaseApplication.getDb();

        if(!mRegionId.equals("")) {
            // Cross-joining two single-row count subqueries gives one row. For example, 5 region
            // rows, 3 of them with status 3, give population 5 and statistics 3.
            Cursor cursor = db.rawQuery("select * from (select count(*) as total from poorInfo where regionId = ?) a, " +
                            "(select count(*) as statistics from poorInfo where regionId = ? and status = ?) b",
                    new String[]{mRegionId, mRegionId, "3"});
            if(cursor.moveToNext()) {
                ContentValues regionValues = new ContentValues();
                regionValues.put("population", cursor.getInt(cursor.getColumnIndex("total")));
                regionValues.put("statistics", cursor.getInt(cursor.getColumnIndex("statistics")));
                db.update("region", regionValues, "regionId = ?", new String[]{mRegionId});
            }
            cursor.close();
        }
    }

    /*
        Method for opening the camera to shoot photos
     */
    private void openCamera(String picName) {
        //judge whether need to shot photos
        if(mImageFlowFragment.getPhotoCount() >= 2) {
            // With two photos already shown, the camera is not opened and only the toast appears.
            Toast.makeText(this, "必须拍摄两张照片", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(this, DIYCamera.class);

            String curPointPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MobileSTP/";
            curPointPath = curPointPath + mCity + "/" + mCounty + "/" + mTown + "/" + mVillage + "/" + mVillage + "照片/";

            String name = picName + ".jpg";//不能为空 返回的图片命名

            // Creates the whole region directory chain on the first photo.
            File file = new File(curPointPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            // Picks the first free name: AB1house0.jpg, then AB1house0-1.jpg, then
            // AB1house0-2.jpg.
            name = getNewNameWithSuffix(curPointPath, name);
            String fileName = curPointPath + name;
            // Recorded before launching because onActivityResult reads the photo back from mPath.
            mPath = fileName;
            Uri uri = Uri.fromFile(new File(fileName));
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // Request code 100 is matched in onActivityResult; 104 results are passed to the
            // fragment.
            startActivityForResult(intent, 100);
        }
    }

    /**
     * When result comes back from the camera rotine,
     * get all the picture informations and save them into DB
     *
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 100:
                if(resultCode == RESULT_OK) {
                    double dLng,dLat;

                    Bundle bundle = data.getExtras();
                    // Reads the camera's extras: Angle as float, Satellite as int, Lat and Lng as
                    // doubles.
                    mAzimuth = String.valueOf(bundle.getFloat("Angle"));
                    mSatellite = bundle.getInt("Satellite");

                    String photoTime;
                    dLat = bundle.getDouble("Lat");
                    dLng = bundle.getDouble("Lng");

                    // A zero coordinate, which is also what Bundle.getDouble gives for a missing
                    // key, is replaced by the activity's stored location when one exists.
                    if(dLat == 0&&locLat!=null)
                        dLat = Double.valueOf(locLat);
                    if(dLng == 0&&locLon!=null)
                        dLng = Double.valueOf(locLon);

                    // Date-only text such as "2020-01-31" becomes the watermark.
                    SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                    photoTime = formater.format(curDate);

                    Bitmap bm = null;
                    try {
                        // Decodes the photo at full size; an OutOfMemoryError skips the watermark
                        // but the photo is still recorded below.
                        bm = getImage(mPath);
                        if(bm == null){
                            Toast.makeText(this, "添加水印失败", Toast.LENGTH_SHORT).show();
                        }
                        else{
                            // Also recycles bm and rewrites the file at mPath with the watermarked
                            // image.
                            if(addWatermarkBitmap(bm, photoTime, bm.getWidth(), bm.getHeight())){
                                Toast.makeText(AddInfoActivity.this, "时间水印生成成功 ", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        if(bm != null){
                            bm.recycle();
                        }
                    }

                    // Hands the photo path to the fragment in the shape of an activity result so
                    // it can add the photo to the strip.
                    Intent intent = new Intent();
                    intent.putExtra("path", mPath);
                    mImageFlowFragment.onActivityResult(requestCode, resultCode, intent);

                    SQLiteDatabase db = BaseApplication.getDb();
                    // Inserted with mStatisticsId, which is -1 until save, so the row counts as
                    // pending.
                    ContentValues values = new ContentValues();
                    values.put("statisticsId", mStatisticsId);
                    values.put("path", mPath);
                    values.put("Azimuth", mAzimuth);
                    values.put("satellites", mSatellite);
                    values.put("longitude", dLng);
                    values.put("latitude", dLat);
                    values.put("type", 0);
                    db.insert("multimediaInfo", null, values);
                    // Set only after a successful shot, so a cancelled first shot leaves the
                    // watchers and save blocked.
                    mIsCamera = true;
                } else {
                    // A cancelled or failed shot returns early, so no row is added and super is
                    // not called.
                    return;
                }
                break;
            case 104:
                mImageFlowFragment.onActivityResult(requestCode, resultCode, data);
                break;
            default:
                break;
        }
        // Reached for every request code except a cancelled shot with code 100.
        super.onActivityResult(requestCode, resultCode, data);
    }


    //添加水印文字
    private boolean addWatermarkBitmap(Bitmap src, String time, int w, int h) {

        // The target has the source's size, so drawBitmap copies the photo one to one before the
        // text is drawn on it.
        int destWidth = w;
        int destHeight = h;
        Bitmap bitmap = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_8888);

        Canvas cv = new Canvas(bitmap);

        //Bitmap.Config.ARGB_8888 
        //这种模式（所有颜色均为32位（ARGB四通道各用8位表示）存储，每个像素占用4字节的存储空间）

        // draw src into
        Paint photoPaint = new Paint(); // 建立画笔
        photoPaint.setDither(true);     //获取跟清晰的图像采样  
        photoPaint.setFilterBitmap(true);   //过滤一些
        Rect srcRect = new Rect(0, 0, src.getWidth(), src.getHeight());//创建一个指定的新矩形的坐标
        Rect dst = new Rect(0, 0, destWidth, destHeight);//创建一个指定的新矩形的坐标
        cv.drawBitmap(src, srcRect, dst, photoPaint);//将源图片绘入到cv中，这里按照cv的大小，即按照加上文字后的图片的大小绘入

        // draw text into 
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        // Text height is one twentieth of the shorter side; a 3000x4000 photo gets 150 px text.
        if (destWidth < destHeight)
            textPaint.setTextSize(destWidth / 20);
        else
            textPaint.setTextSize(destHeight / 20);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setAntiAlias(true);
        textPaint.setAlpha(15);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);

        // With centered alignment, x = (textWidth + 20) / 2 makes the text start 10 px from the
        // left edge. For example, width 400 gives x = 210, spanning 10 to 410. The baseline sits
        // so descenders end 10 px above the bottom.
        cv.drawText(time, (textPaint.measureText(time) + 20) / 2, destHeight - textPaint.descent() - 10, textPaint);

        // save all clip
        cv.save(Canvas.ALL_SAVE_FLAG);// 保存
        // restore
        cv.restore();

        // Frees the source here, so callers must not use their bitmap after this call.
        src.recycle();

        // The boolean reflects only whether the output file could be opened.
        return saveMyBitmap(bitmap, mPath);
    }

    /**
     * Writes JPEG at quality 100 to the file at mPath. Flush and close errors are only logged and
     * still return true.
     */
    private boolean saveMyBitmap(Bitmap bmp, String path){
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(mPath));
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } finally {
            if(fos != null){
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * @param path
     *            图片的绝对路径
     * @return 根据路径得到图片，返回bitmap用于显示
     */
    private Bitmap getImage(String path) {
        // Two decodes: the first, with inJustDecodeBounds, reads only the size and returns null;
        // the second, with sample size 1, decodes at full resolution.
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        //开始读入图片，此时把options.inJustDecodeBounds 设回true 
        newOpts.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(path, newOpts);

        newOpts.inJustDecodeBounds = false;

        //设置图片的显示压缩比例
        newOpts.inSampleSize = 1;

        //重新读入图片 
        bitmap = BitmapFactory.decodeFile(path, newOpts);


        return bitmap;
    }



    /**
     * Used by getNewNameWithSuffix to tell a numeric "-N" counter apart: "12" gives true, while
     * "x" or "" give false.
     */
    public boolean isInteger(String item) {
        boolean result;
        try {
            Integer.parseInt(item);
            result = true;
        } catch (NumberFormatException e) {
            result = false;
        }
        return result;
    }

    /**
     * 判断该路径下是否有该文件
     *
     * @param path
     * @param name
     */
    public boolean isExistFile(String path, String name) {
        // Checking for a file also creates the directory as a side effect.
        File file = new File(path);
        if (!file.exists()) {// 判断路径是否存在
            file.mkdirs();
        }
        File config = new File(path, name);// 在该路径下搜寻该文件
        return config.exists();
    }

    /**
     * 依据已有名字，获得一个新名字 如photo.jpg 已存在的话 变为photo-1.jpg假设有
     * photo-1.jpg存在的话 变为photo-2.jpg,以此类推
     *
     * @param path 文件所在目录
     * @param name 该方法获得名称 有后缀，如photo.jpg
     */
    public String getNewNameWithSuffix(String path, String name) {

        // The counter grows on each clash, and any numeric "-N" is stripped before it is appended,
        // so the tries run base-1, base-2 and so on.
        int i = 1;
        while (isExistFile(path, name)) {// 假设存在相同名字的文件
            String[] token = name.split("\\.");// 截取名字名字和后缀名
            String rename = "";// 名字
            String suffixes = "";// 后缀名
            int len = token.length;
            if (len == 1) {// 判断是否有后缀名
                rename = name;// 不存在后缀名,名字为不加-1的名字,后缀名为空
                suffixes = "";
            } else {
                suffixes = token[len - 1];// 有后缀名
                for (int j = 0; j < len - 1; j++) {
                    rename += token[j];// 其他情况下名字为不加-1的名字
                }

                if (rename.contains("-") && rename.length() != 1) {// 名字不是为-等特殊字符，且包含-，则把-截取把-后面的数据如果为数字则去掉-1


                    int startIndex = rename.lastIndexOf("-");
                    int endIndext = rename.length();
                    String s = rename.substring(startIndex + 1, endIndext);
                    // For "AB1house0-1", s is "1", so rename returns to "AB1house0" and the next
                    // try becomes AB1house0-2.jpg.
                    if (isInteger(s)) {
                        rename = rename.substring(0, startIndex);
                    } else {
                        rename = name;
                    }
                }
            }
            name = rename + "-" + i + "." + suffixes;// 设置新的名字
            i++;
        }

        return name;
    }

    /**
     * @param oldname
     *            原文件的绝对路径
     * @param newname
     *            重新命名后的名
     */
    public boolean rename(String oldname, String newname) {

        // Returns File.renameTo's result, which is false when the move fails.
        File file = new File(oldname);
        // 将文件重命名
        return file != null ? file.renameTo(new File(newname)) : false;
    }

    public boolean deletePhoto(String filePath) {


        // Returns true when a non-directory file was found at the path and deleted; a missing path
        // or a directory gives false.
        File file = new File(filePath);
        // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
        if (file != null && file.exists() && !file.isDirectory()) {
            file.delete();
            return true;
        }
        return false;
    }

}
