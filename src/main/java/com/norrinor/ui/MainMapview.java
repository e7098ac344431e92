/*
 * The main map screen for field collection. It shows a street base map or satellite imagery, a
 * graphics layer for a long-press marker and one for search results, and a status line with record
 * counts for the login region, read from the local SQLite database. init reads the login extras,
 * builds the layers and the positioning, route recording, route choice and point display helpers,
 * and restores the display mode and provider saved on the last back press. One click listener and
 * one long-press listener open the edit, upload, history and help screens and pass along the login
 * values. The lifecycle and key handlers save the route and settings and stop positioning.
 */
package com.norrinor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISDynamicMapServiceLayer;
import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.osm.OpenStreetMapLayer;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.norrinor.database.BaseApplication;
import com.norrinor.net.POIQueryTask;
import com.norrinor.position.ChooseRoute;
import com.norrinor.position.CoordTransform;
import com.norrinor.position.PositionBase;
import com.norrinor.position.RouteRecord;
import com.norrinor.upload.UploadActivity2;
import com.norrinor.utils.Backup;
import com.norrinor.utils.Constants;

import java.io.File;
import java.util.ArrayList;

/**
 * Widget and layer fields belong to each instance. The positioning, route and point helpers are
 * static so other screens can reach them through the getters below, and every onCreate replaces
 * them with new objects.
 */
public class MainMapview extends Activity {
    private MapView mMapView;
    private ImageView map_history, map_upload, map_type, map_route, map_edit, map_mylocation, map_morebt;
    private ImageButton map_search;
    private EditText searchContent;
    private ImageView map_delete;
    private ImageView position_choose, backup_choose;
    private ImageView clear_data;
    private ImageView help;
    private TextView map_location, data_status;
    private TextView satellites_status;
    private TextView route_statues;

    /**
     * Login values copied from the starting intent. They stay null when the screen opens without
     * matching extras, and they are passed unchanged to the edit and upload screens.
     */
    private String mUsername, mCity, mCounty, mTown, mVillage, regionID;
    /**
     * markerLayer holds at most the one marker from the latest long press. searchLayer holds the
     * results of the current search.
     */
    private GraphicsLayer markerLayer, searchLayer;
    public Layer vectorLayer, satelliteLayer;
    private static PositionBase mPosition;
    private static RouteRecord mRouteRecord;
    private static ChooseRoute mChooseRoute;
    private static ShowPoints mShowPoints;
    private MoreFounction mMoreFounction;
    private Backup backup;
    /**
     * Stays true until a saved map center has been applied on a layer load, so the restore happens
     * once per screen.
     */
    private boolean isFirstLoad;
    /**
     * Tracks which base layer is visible. The type button reads it to choose which way to switch,
     * and it starts true to match the hidden satellite layer.
     */
    private boolean isOSM;
    /**
     * Cached counts for the status line. Each Cal method updates one of them, and they start at 0
     * until their query has run.
     */
    private int totalNum, uploadedNum, collectedNum;

    /**
     * These fields are bound again on every long press to a freshly inflated dialog view, so they
     * always point at the latest dialog.
     */
    private EditText lat1, lat2, lat3;
    private EditText lon1, lon2, lon3;
    /**
     * Shared across the app and emptied on every init.
     */
    public static ArrayList<String> zipPaths;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        Constants.CurrentContext = MainMapview.this;
        init();
    }

    private void init() {
        // 初始化，相关的
        backup = new Backup(MainMapview.this);
        zipPaths = new ArrayList<>();
        isFirstLoad = true;
        isOSM = true;
        // 控件
        map_location = (TextView) findViewById(R.id.map_location);
        satellites_status = (TextView) findViewById(R.id.satellitesStatue);
        route_statues = (TextView) findViewById(R.id.routeText);
        // 登录传递的参数
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The login values are read only when extras exist and the flag names the login screen.
        if (bundle != null) {
            if (bundle.getString("flag").equals("LoginActivity")) {
                mUsername = bundle.getString("username");
                mCity = bundle.getString("login_city");
                mCounty = bundle.getString("login_county");
                mTown = bundle.getString("login_town");
                mVillage = bundle.getString("login_village");
                regionID = bundle.getString("login_regionID");
                // The four region names are joined with no separator to make the location label.
                map_location.setText(mCity + mCounty + mTown + mVillage);
            }
        }
        // 控件相关的
        mMapView = (MapView) findViewById(R.id.map);
        map_type = (ImageView) findViewById(R.id.type);
        map_edit = (ImageView) findViewById(R.id.edit);
        map_history = (ImageView) findViewById(R.id.history);
        map_upload = (ImageView) findViewById(R.id.upload);
        map_route = (ImageView) findViewById(R.id.routerecord);
        map_mylocation = (ImageView) findViewById(R.id.mylocation);
        map_morebt = (ImageView) findViewById(R.id.morebt);
        map_search = (ImageButton) findViewById(R.id.searchBtn);
        searchContent = (EditText) findViewById(R.id.searchContentEt);
        data_status = (TextView) findViewById(R.id.datastatus);
        map_delete = (ImageView) findViewById(R.id.ivDeleteText);
        position_choose = (ImageView) findViewById(R.id.position_choose);
        backup_choose = (ImageView) findViewById(R.id.backup_choose);
        help = (ImageView) findViewById(R.id.help);
        clear_data = (ImageView) findViewById(R.id.clearData);

        searchContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is shown only while the search box holds text.
                if (!s.toString().equals("")) {
                    map_delete.setVisibility(View.VISIBLE);
                } else {
                    map_delete.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // 初始化
        satelliteLayer = new ArcGISDynamicMapServiceLayer(
                "http://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer");
        vectorLayer = new OpenStreetMapLayer();
        mMapView.addLayer(vectorLayer);
        mMapView.addLayer(satelliteLayer);
        satelliteLayer.setVisible(false);
        // The graphics layers are added last so they draw above both base maps. Search results sit
        // above the marker layer.
        markerLayer = new GraphicsLayer();
        mMapView.addLayer(markerLayer);
        searchLayer = new GraphicsLayer();
        mMapView.addLayer(searchLayer);

        // 针对地图进行配置
        mPosition = new PositionBase(this, mMapView);
        mRouteRecord = new RouteRecord(this, mPosition, map_route, mMapView, mUsername);
        mChooseRoute = new ChooseRoute(this, mMapView);
        mShowPoints = new ShowPoints(this, mMapView);
        mMoreFounction = new MoreFounction(this);

        // 监听
        ImageViewClick ivc = new ImageViewClick();
        map_history.setOnClickListener(ivc);
        map_edit.setOnClickListener(ivc);
        map_upload.setOnClickListener(ivc);
        map_type.setOnClickListener(ivc);
        map_route.setOnClickListener(ivc);
        map_mylocation.setOnClickListener(ivc);
        map_morebt.setOnClickListener(ivc);
        mMapView.setOnLongPressListener(new MapLongPress());
        map_search.setOnClickListener(ivc);
        map_delete.setOnClickListener(ivc);
        position_choose.setOnClickListener(ivc);
        backup_choose.setOnClickListener(ivc);
        help.setOnClickListener(ivc);
        clear_data.setOnClickListener(ivc);

        // Fills the status line once before the listeners are attached. onResume runs refresh
        // again each time the screen returns.
        refresh();
        mRouteRecord.setOnRouteStatueChangeListener(new RouteRecord.OnRouteStatueChange() {

            @Override
            public void RouteStatueChange(String msg) {
                route_statues.setText(msg);
            }
        });
        mPosition.setOnGpsStatusListener(new PositionBase.OnGpsStatusListener() {

            @Override
            public void GpsStatusListener(String statustext) {
                satellites_status.setText(statustext);
            }
        });
        // On the first LAYER_LOADED status, this restores the center and scale that onKeyDown
        // stored when back was pressed.
        mMapView.setOnStatusChangedListener(new OnStatusChangedListener() {

            @Override
            public void onStatusChanged(Object source, STATUS status) {
                if (status.equals(STATUS.LAYER_LOADED)) {
                    if (isFirstLoad) {
                        // If no center has been saved yet, isFirstLoad stays true, so a later
                        // layer load can still apply one.
                        if (Constants.CENTER_POINT != null) {
                            mMapView.centerAt(Constants.CENTER_POINT, true);
                            mMapView.setScale(Constants.MAP_SCALE);
                            isFirstLoad = false;
                        }
                    }
                }
            }
        });

        // The saved display mode is stored by onBackPressed. The default 2 applies when nothing
        // has been saved yet.
        mShowPoints.SwitchByStatus(BaseApplication.getSharedPreferences()
                .getInt("ShowPoints_Status", 2));
        // An empty or missing saved provider means automatic GPS selection. Otherwise positioning
        // starts on the saved provider name.
        if (BaseApplication.getSharedPreferences().getString("Provider", "").equals("")) {
            mPosition.AutoChooseGPS();
        } else {
            mPosition.PositionOnProvider(BaseApplication.getSharedPreferences().getString("Provider",
                    ""));
        }
        // Route recording is opened on every start, whether or not positioning has a fix.
        mRouteRecord.Open();
    }

    /**
     * Rewrites the whole status line from the three cached counts. Counts that have not been
     * recomputed yet show their previous value.
     */
    private void UpdateDataStatus() {
        data_status.setText("本组共：" + totalNum + "户，已采集：" + collectedNum + "户，已上传:"
                + uploadedNum + "户");
    }

    public void CalTotalN(String region) {
        SQLiteDatabase db = BaseApplication.getDb();
        // count(*) always returns exactly one row, so the loop assigns totalNum once. A null
        // region is bound as the text "null" through String.valueOf.
        String sql = "select count(*) from poorInfo where regionId = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(region)});
        while (cursor.moveToNext())
            totalNum = cursor.getInt(0);
        cursor.close();
        UpdateDataStatus();
    }

    public void CalCN(String region) {
        SQLiteDatabase db = BaseApplication.getDb();
        // A record counts as collected only when its status is 3.
        String sql = "select count(*) from poorInfo where regionId = ?"
                + " and status = 3";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(region)});
        while (cursor.moveToNext())
            collectedNum = cursor.getInt(0);
        cursor.close();
        UpdateDataStatus();
    }

    public void CalUN(String region) {
        SQLiteDatabase db = BaseApplication.getDb();
        // Uploaded means the upload flag is 1. This does not depend on status, so one row can
        // count as both collected and uploaded.
        String sql = "select count(*) from poorInfo where upload = 1 and regionId = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(region)});
        while (cursor.moveToNext())
            uploadedNum = cursor.getInt(0);
        cursor.close();
        UpdateDataStatus();
    }

    @Override
    public void onBackPressed() {
        // The display mode and provider are saved only on a back press. init reads them on the
        // next start.
        SharedPreferences.Editor editor = BaseApplication.getSharedPreferences().edit();
        editor.putInt("ShowPoints_Status", mShowPoints.GetStatus());
        editor.putString("Provider", mPosition.GetProvider());
        editor.commit();
        // Positioning is stopped only if it is running.
        if (mPosition.GetStatus())
            mPosition.StopPosition();
        super.onBackPressed();
    }

    /**
     * @Title: GetPosition
     * @Description: 向外部提供定位对象引用
     */
    public static PositionBase GetPosition() {
        // Null until the first init runs. After that it returns the helper from the most recently
        // created screen.
        return mPosition;
    }

    /**
     * @Title: GetRouteRecord
     * @Description: 向外部提供路径记录对象引用
     */

    public static RouteRecord GetRouteRecord() {
        return mRouteRecord;
    }

    /**
     * @Title: GetChooseRoute
     * @Description: 向外部提供路径选取对象引用
     */

    public static ChooseRoute GetChooseRoute() {
        return mChooseRoute;
    }

    /**
     * Like the getters above, this returns the static ShowPoints built by the latest init.
     */
    public static ShowPoints GetShowAll() {
        return mShowPoints;
    }

    /**
     * Status 0 shows the satellite imagery with white text for contrast, and 1 shows the street
     * map with blue text. Any other value changes nothing.
     */
    private void mapChange(int status) {
        switch (status) {
            case 0:
                isOSM = false;
                map_type.setImageResource(R.drawable.weixing);
                satelliteLayer.setVisible(true);
                vectorLayer.setVisible(false);
                map_location.setTextColor(Color.WHITE);
                data_status.setTextColor(Color.WHITE);
                satellites_status.setTextColor(Color.WHITE);
                route_statues.setTextColor(Color.WHITE);
                break;
            case 1:
                isOSM = true;
                map_type.setImageResource(R.drawable.map);
                satelliteLayer.setVisible(false);
                vectorLayer.setVisible(true);
                map_location.setTextColor(Color.parseColor("#177cb0"));
                data_status.setTextColor(Color.parseColor("#177cb0"));
                satellites_status.setTextColor(Color.parseColor("#177cb0"));
                route_statues.setTextColor(Color.parseColor("#177cb0"));
                break;
        }
    }
    // 监听器

    /**
     * Onclick监听器
     */
    private class ImageViewClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Every button shares this listener and is told apart by view id. Ids that are not
            // listed fall through to default and do nothing.
            switch (v.getId()) {
                case R.id.history:
                    Intent intent_history = new Intent(MainMapview.this, HistoryRecordChoice.class);
                    startActivity(intent_history);
                    break;
                case R.id.routerecord:
                    // The route button toggles recording based on the recorder's own status.
                    if (mRouteRecord.GetStatus()) {
                        // 如果开启状态，关闭路径记录
                        mRouteRecord.Close();
                    } else {
                        // When positioning is off, the toast warns the user but recording is still
                        // opened.
                        if (!mPosition.GetStatus()) {
                            Toast.makeText(MainMapview.this, "路径记录开启，但是需要开启GPS", Toast.LENGTH_LONG).show();
                        }
                        mRouteRecord.Open();
                    }
                    break;
                case R.id.upload:
                    Intent intent_upload = new Intent(MainMapview.this, UploadActivity2.class);
                    // The upload screen gets the region id and login values under its own keys
                    // (regionid, user, city and so on), which differ from the keys used for the
                    // edit screen.
                    intent_upload.putExtra("regionid", regionID);
                    intent_upload.putExtra("user", mUsername);
                    intent_upload.putExtra("city", mCity);
                    intent_upload.putExtra("county", mCounty);
                    intent_upload.putExtra("town", mTown);
                    intent_upload.putExtra("village", mVillage);
                    startActivity(intent_upload);
                    break;
                case R.id.type:
                    // Switches to the other base map, and mapChange updates isOSM to match.
                    if (isOSM) {
                        mapChange(0);
                    } else {
                        mapChange(1);
                    }
                    break;
                case R.id.edit:
                    if (!mPosition.GetStatus()) {
                        Toast.makeText(MainMapview.this, "未开启定位", Toast.LENGTH_SHORT).show();
                    } else if (mPosition != null) {
                        // Before opening the edit screen, positioning must be running, one of the
                        // two static location fields must hold a fix, and IsPositionUseful must
                        // return true. The type extra buttonPress, compared with longPress below,
                        // tells the edit screen where the coordinates came from.
                        if (PositionBase.location != null || PositionBase.mbdLocation != null) {
                            if (!mPosition.IsPositionUseful()) {
                                Toast.makeText(MainMapview.this, "定位信息失效，请重新定位", Toast.LENGTH_SHORT)
                                        .show();

                            } else {
                                Intent intent_edit = new Intent(MainMapview.this, EditActivity.class);
                                intent_edit.putExtra("flag", "MainMapView");
                                intent_edit.putExtra("type", "buttonPress");
                                intent_edit.putExtra("username", mUsername);
                                intent_edit.putExtra("login_city", mCity);
                                intent_edit.putExtra("login_county", mCounty);
                                intent_edit.putExtra("login_town", mTown);
                                intent_edit.putExtra("login_village", mVillage);
                                intent_edit.putExtra("login_longitude", String.valueOf(mPosition
                                        .GetLng()));
                                intent_edit.putExtra("login_latitude", String.valueOf(mPosition
                                        .GetLat()));
                                intent_edit.putExtra("satellites", mPosition.GetSatelliteCount());
                                startActivity(intent_edit);
                            }
                        } else {
                            Toast.makeText(MainMapview.this, "定位失败，重新定位", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case R.id.mylocation:
                    // Only zooms when the position is usable. Otherwise a toast tells the user GPS
                    // is not on yet.
                    if (mPosition.IsPositionUseful()) {
                        // The lon/lat position is converted to the map's Mercator coordinates
                        // before zooming. The factor 2^11 is 2048.
                        mMapView.zoomTo(
                                CoordTransform.LonLat2Mercator(new Point(mPosition.GetLng(),
                                        mPosition.GetLat())), (float) Math.pow(2, 11));
                    } else
                        Toast.makeText(MainMapview.this, "GPS尚未打开", Toast.LENGTH_SHORT).show();
                    break;
                case R.id.morebt:
                    try {
                        // Any exception thrown while showing the popup is swallowed, so the click
                        // has no effect.
                        mMoreFounction.show(v);
                        mMoreFounction.setAnimStyle(MoreFounction.ANIM_GROW_FROM_RIGHT);
                    } catch (Exception e) {
                    }
                    break;
                case R.id.searchBtn:
                    // 查询
                    if (!searchContent.getText().toString().equals("")) {
                        // Old results are cleared before a new query runs on the box text.
                        // Pressing search with an empty box does nothing.
                        searchLayer.removeAll();
                        POIQueryTask queryTask = new POIQueryTask(MainMapview.this, mMapView,
                                searchLayer);
                        queryTask.execute(searchContent.getText().toString());
                    }
                    break;
                case R.id.ivDeleteText:
                    // 删除按钮
                    searchLayer.removeAll();
                    searchContent.setText("");
                    break;
                case R.id.position_choose:
                    // This toggles positioning. When stopping, an open route is saved first so its
                    // points are kept. When starting, recording is opened if it is closed.
                    if (mPosition.GetStatus()) {
                        if (mRouteRecord.GetStatus()) {
                            mRouteRecord.Save();
                        }
                        mPosition.StopPosition();
                    } else {
                        mPosition.StartPosition();
                        if (!mRouteRecord.GetStatus()) {
                            mRouteRecord.Open();
                        }
                    }
                    break;
                case R.id.backup_choose:
                    backup.show();
                    break;
                case R.id.help:
                    Intent intent = new Intent(MainMapview.this, IntroductionActivity.class);
                    startActivity(intent);
                    break;
                case R.id.clearData:
                    // Removes the statistics and media of uploaded records in the login region.
                    // The poorInfo rows stay, so the status counts do not change.
                    SQLiteDatabase db = BaseApplication.getDb();
                    Cursor cursor = db.rawQuery(
                            "select statisticsId from statisticsInfo a,poorInfo b where a.poorId = b.poorId and b.regionId = ? and b.upload=?",
                            new String[]{String.valueOf(regionID), "1"});
                    while (cursor.moveToNext()) {
                        int id = cursor.getInt(cursor.getColumnIndex("statisticsId"));
                        Cursor meCursor = db.rawQuery(
                                "select * from multimediaInfo where statisticsId = ?",
                                new String[]{String.valueOf(id)});
                        while (meCursor.moveToNext()) {
                            // Each stored media file is deleted from disk before its rows are
                            // removed. Paths whose file no longer exists are skipped.
                            String path = meCursor.getString(meCursor.getColumnIndex("path"));
                            File file = new File(path);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                        meCursor.close();
                        // Media rows are deleted before their statistics row, one statistics id at
                        // a time, while the outer cursor is still open.
                        db.execSQL("delete from multimediaInfo where statisticsId = ?",
                                new Object[]{id});
                        db.execSQL("delete from statisticsInfo where statisticsId = ?",
                                new Object[]{id});
                    }
                    cursor.close();
                    // The success toast appears even when no rows matched.
                    Toast.makeText(MainMapview.this, "清空已上传数据成功", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * MapView长按监听器
     */
    private class MapLongPress implements OnLongPressListener {

        @Override
        public boolean onLongPress(float x, float y) {
            LayoutInflater layoutInflater = LayoutInflater.from(MainMapview.this);
            // The view is inflated fresh for each press, and the six coordinate fields are bound
            // to it.
            final View textEntryView = layoutInflater.inflate(R.layout.poilocation_input, null);
            lat1 = (EditText) textEntryView.findViewById(R.id.lat_text1);
            lat2 = (EditText) textEntryView.findViewById(R.id.lat_text2);
            lat3 = (EditText) textEntryView.findViewById(R.id.lat_text3);
            lon1 = (EditText) textEntryView.findViewById(R.id.lon_text1);
            lon2 = (EditText) textEntryView.findViewById(R.id.lon_text2);
            lon3 = (EditText) textEntryView.findViewById(R.id.lon_text3);
            // When the screen point cannot be mapped, false is returned, so the press is not
            // consumed and no dialog appears.
            Point pt = mMapView.toMapPoint(x, y);
            if (pt == null)
                return false;
            // The Mercator map point is converted back to lon/lat. The decimal values are kept as
            // strings for the edit screen.
            Point lonLatPt = CoordTransform.Mercator2LonLat(pt);
            final String lon = String.valueOf(lonLatPt.getX());
            final String lat = String.valueOf(lonLatPt.getY());
            String lat_str = Constants.digitalToDegrees(lonLatPt.getY());
            String lon_str = Constants.digitalToDegrees(lonLatPt.getX());
            // The degree, minute and second marks are used as separators. A string such as
            // 30°15′20.5″ would split into 30, 15 and 20.5.
            String[] splitlat = lat_str.split("°|′|″|\"");
            String[] splitlon = lon_str.split("°|′|″|\"");
            // 生成图标
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.marker_old);

            Drawable drawable = new BitmapDrawable(bitmap);
            PictureMarkerSymbol symbolP = new PictureMarkerSymbol(drawable);
            symbolP.setOffsetY(symbolP.getHeight() / 2); // 使图标尖端指向定位点
            Graphic graphic = new Graphic(pt, symbolP);
            // The previous marker is removed so only the latest press is shown.
            markerLayer.removeAll();
            markerLayer.addGraphic(graphic);

            // Indexes 0 to 2 assume the formatted text splits into at least three parts.
            lat1.setText(splitlat[0]);
            lat2.setText(splitlat[1]);
            lat3.setText(splitlat[2]);
            lon1.setText(splitlon[0]);
            lon2.setText(splitlon[1]);
            lon3.setText(splitlon[2]);

            // The dialog cannot be cancelled, so it closes only through its buttons, and both
            // buttons remove the marker.
            new AlertDialog.Builder(MainMapview.this)
                    .setTitle("经纬度坐标")
                    .setView(textEntryView)
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            markerLayer.removeAll();
                        }
                    })
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 跳转
                            Intent intent_edit = new Intent(MainMapview.this, EditActivity.class);
                            intent_edit.putExtra("flag", "MainMapView");
                            intent_edit.putExtra("type", "longPress");
                            intent_edit.putExtra("username", mUsername);
                            intent_edit.putExtra("login_city", mCity);
                            intent_edit.putExtra("login_county", mCounty);
                            intent_edit.putExtra("login_town", mTown);
                            intent_edit.putExtra("login_village", mVillage);

                            // The decimal coordinates captured when the press happened are sent.
                            // The text in the six fields is not read back.
                            intent_edit.putExtra("login_latitude", lat);
                            intent_edit.putExtra("login_longitude", lon);
                            intent_edit.putExtra("satellites", mPosition.GetSatelliteCount());
                            markerLayer.removeAll();
                            startActivity(intent_edit);
                        }
                    }).setCancelable(false).create().show();
            return true;
        }

    }

    public void refresh() {
        // Each Cal call rewrites the status line, so after the third call it shows all three fresh
        // counts for regionID.
        CalTotalN(regionID);
        CalCN(regionID);
        CalUN(regionID);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the display mode and recounts, so values changed on the edit or upload screens
        // appear when this screen returns.
        mShowPoints.SwitchByStatus(mShowPoints.GetStatus());
        refresh();
    }

    @Override
    protected void onDestroy() {
        // An open route is saved before the activity goes away, and positioning still running
        // (the screen was not left by back) is stopped; the next init starts a new one.
        if (mRouteRecord.GetStatus())
            mRouteRecord.Save();
        if (mPosition.GetStatus())
            mPosition.StopPosition();
        super.onDestroy();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event, not a repeat, stores the center and scale in Constants for
        // the next first layer load, and saves an open route.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Constants.CENTER_POINT = mMapView.getCenter();
            Constants.MAP_SCALE = mMapView.getScale();
            if (mRouteRecord.GetStatus())
                mRouteRecord.Save();
        }
        // A Home key event that reaches this method also saves an open route.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            // 如果开启了路径记录，保存
            if (mRouteRecord.GetStatus())
                mRouteRecord.Save();
        }
        return super.onKeyDown(keyCode, event);

    }
}
