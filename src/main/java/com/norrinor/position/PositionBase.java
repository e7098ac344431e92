/*
 * Starts, stops and reports device positioning from one of three sources: the platform GPS
 * provider, the platform network provider, or the Baidu LocationClient. Each fix is drawn on an
 * ArcGIS MapView as a translucent accuracy circle with a dot. A source is picked through
 * AutoChooseGPS, PositionOnProvider or the StartPosition dialog; GPS and network both run through
 * ChooseType, which registers LocationManager listeners, while Baidu runs through BDStart. The
 * static type, location and mbdLocation fields, together with IsPosition, nowProvider and
 * LocatedLayerID, form the shared state that the getters and IsPositionUseful read and that
 * StopPosition tears down and resets. Status text and fixes are pushed out through the two
 * replaceable callback interfaces declared at the end.
 */
package com.norrinor.position;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;

import java.util.Iterator;
import java.util.List;

/**
 * 
 * 定位模块的基类
 * 
 * 集成了GPS，网络，和百度定位与一身
 *
 */
public class PositionBase {
    /**
     * Static, so all instances share one current source code; GetLng, GetLat, GetAlt, StopPosition
     * and IsPositionUseful all branch on it, and 3 makes them read mbdLocation instead of
     * location.
     */
    public static int type = 0;// 0未启动 1gps 2network 3baidu

    /**
     * Written by the platform LocationListener and by the last-known lookup in ChooseType;
     * StopPosition sets it back to null.
     */
    public static Location location = null;//GPS,NETWORK
    /**
     * Replaced on every Baidu callback and read by the getters and IsPositionUseful; StopPosition
     * sets it back to null.
     */
    public static BDLocation mbdLocation = null;//BAIDU


    /**
     * Created by ChooseType for GPS or network mode; StopPosition removes it from LocationManager
     * whenever the mode is not Baidu.
     */
    private LocationListener listener;
    private GpsStatus.Listener GPSlistener;
    /**
     * Forwards GNSS events into GPSlistener, so GPSlistener must already be assigned whenever this
     * callback is registered.
     */
    private GnssStatus.Callback GnssCallback;
    private LocationManager locationManager;
    private ProgressDialog progressDialog;
    private MapView mMapView;
    private Context context;
    /**
     * Layer holding the position marker, with -1 meaning no layer exists; UpdateView creates a
     * layer on -1 and returns its ID, and StopPosition removes the layer and restores -1.
     */
    private long LocatedLayerID = -1;
    /**
     * The on/off flag that SwitchStatus tests; GetLng, GetLat and GetAlt return 0 while it is
     * false.
     */
    private boolean IsPosition = false;
    /**
     * Holds a LocationManager provider name, "baidu", or empty once stopped; the GPS value decides
     * whether satellite-status listeners are registered and later unregistered.
     */
    private String nowProvider = "";// 实时记录定位模式


    /**
     * 记录当前搜索到的星数
     */
    private int SatelliteCount = 0;

    // Baidu定位
    public LocationClient mLocationClient = null;
    /**
     * StopPosition sets this back to true, so each new session zooms once more on its first fix.
     */
    private boolean IsFirstPosition = true;//记录是否是第一次定位，第一次到位后，地图会缩放到指定比例zoom=11

    // 侦听器 update ui
    private OnLocationChangeListener mOnLocationChangeListener = new OnLocationChangeListener() {
        // Both default listeners do nothing, so the Baidu and platform callbacks can call them
        // without null checks until setOnLocationChageListener or setOnGpsStatusListener replaces
        // them.
        @Override
        public void LocationChageListener(Location loc) {
        }
        @Override
        public void BDlocationChangeListener(BDLocation bdloc) {
        }
    };
    private OnGpsStatusListener mOnGpsStatusListener = new OnGpsStatusListener() {
        @Override
        public void GpsStatusListener(String statustext) {
        }
    };

    public BDLocationListener myListener = new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // 将百度定位GCJ-02 坐标转为WGS84坐标
            String locationdescribe = "正在定位";
            // Only a GPS-type result updates SatelliteCount; other result types keep the previous
            // count, which IsPositionUseful reads. A type not listed here keeps the initial "正在定位"
            // text.
            if (location.getLocType() == BDLocation.TypeGpsLocation) {
                locationdescribe = "GPS定位成功。卫星数为" + location.getSatelliteNumber();
                SatelliteCount = location.getSatelliteNumber();
            } else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
                locationdescribe = "网络定位成功";
            } else if (location.getLocType() == BDLocation.TypeOffLineLocation) {
                locationdescribe = "离线定位成功";
            } else if (location.getLocType() == BDLocation.TypeCriteriaException) {
                locationdescribe = "非有效定位信息";
            }
            // The UI listeners receive the raw Baidu result before it is stored or converted.
            mOnGpsStatusListener.GpsStatusListener("定位模式：Baidu定位 当前状态：" + locationdescribe);// 更新ui
            mOnLocationChangeListener.BDlocationChangeListener(location);// 更新ui
            mbdLocation = location;
            // The BDLocation overload of UpdateView is used; keeping the returned ID lets later
            // fixes redraw into the same layer instead of adding new ones.
            LocatedLayerID = UpdateView(location, mMapView, LocatedLayerID);
            if (IsFirstPosition) {
                // On the first fix the GCJ-02 pair goes through gcj2wgs and then LonLat2Mercator,
                // and the zoom factor is 2^11 = 2048.
                Point center = CoordTransform.gcj2wgs(new Point(location.getLongitude(), location.getLatitude()));
                mMapView.zoomTo(CoordTransform.LonLat2Mercator(new Point(center.getX(), center.getY())), (float) Math.pow(2, 11));
                IsFirstPosition = false;
            }
        }
    };

    // 构造函数
    public PositionBase(Context mContext, MapView mapView) {
        context = mContext;
        mMapView = mapView;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The Baidu client is only created here; it receives no options or listener until BDStart
        // runs initBDLocation.
        mLocationClient = new LocationClient(mContext);// baidu
    }

    // 自动选择最佳定位源并启动定位
    public void AutoChooseGPS() {
        // With enabledOnly false, getBestProvider may name a provider that is switched off. Any
        // returned name other than gps, network or baidu falls to the default branch and leaves
        // positioning off.
        nowProvider = locationManager.getBestProvider(getCriteria(), false);
        PositionOnProvider(nowProvider);
    }

    // 切换当前定位状态
    public void SwitchStatus() {
        // Starting always goes through the choice dialog, so a toggle from off never reuses the
        // previous source automatically.
        if (IsPosition) {
            StopPosition();
        } else {
            StartPosition();
        }
    }

    // 获得当前定位源
    public String GetProvider() {
        return nowProvider;
    }

    // 指定以当前PROVIDER 启动定位
    public void PositionOnProvider(String providername) {
        // GPS and network set type and IsPosition before ChooseType, which can clear IsPosition
        // again when location services are off; "baidu" leaves all state changes to BDStart.
        switch (providername) {
        case LocationManager.GPS_PROVIDER:
            type = 1;
            IsPosition = true;
            ChooseType(1);
            break;
        case LocationManager.NETWORK_PROVIDER:
            type = 2;
            IsPosition = true;
            ChooseType(2);
            break;
        case "baidu":
            BDStart();
            break;
        default:
            type = 0;
            IsPosition = false;
            break;
        }
    }

    private void BDStart() {
        // Options and the listener have to be set before start(), or the client would run without
        // the scan interval and callback.
        initBDLocation();// 初始化
        mLocationClient.start();// 开始定位
        // Setting nowProvider to "baidu" keeps StopPosition from touching the GPS status
        // listeners, which are never registered in this mode.
        nowProvider = "baidu";
        type = 3;
        IsPosition = true;
    }

    private void initBDLocation() { // baidu
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 高精度定位模式
        // Because results come back as gcj02, every consumer of mbdLocation here runs the
        // coordinates through gcj2wgs before using or drawing them.
        option.setCoorType("gcj02");// 可选，默认gcj02，设置返回的定位结果坐标系 百度定位==》gcj02 硬件定位==>wgs84
        option.setOpenGps(true);
        // A 10000 ms span means one Baidu result roughly every 10 seconds while the client runs.
        option.setScanSpan(10000);// 可选，默认0，即仅定位一次，设置发起定位请求的间隔需要大于等于1000ms才是有效的
        option.SetIgnoreCacheException(false);// 可选，默认false，设置是否收集CRASH信息，默认收集
        mLocationClient.setLocOption(option);
        mLocationClient.registerLocationListener(myListener);// 注册监听函数
        mOnGpsStatusListener.GpsStatusListener("定位模式：Baidu定位 当前状态：正在定位");// 更新ui
    }

    // 弹出定位方式选择
    public void StartPosition() {
        // The negative button starts network mode, the neutral one GPS and the positive one Baidu;
        // cancelling the dialog resets IsPosition and type.
        AlertDialog.Builder choose = new AlertDialog.Builder(context);
        choose.setTitle("定位选择");
        choose.setMessage("选择定位方式!");
        choose.setNegativeButton("网络定位", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Network mode starts only if Wi-Fi or mobile data is connected or connecting; a
                // null NetworkInfo counts as not connected.
                ConnectivityManager con = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifi_Info = con.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile_Info = con.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                boolean wifi = false;
                boolean mobile = false;
                if (wifi_Info != null) {
                    wifi = wifi_Info.isConnectedOrConnecting();
                }
                if (mobile_Info != null) {
                    mobile = mobile_Info.isConnectedOrConnecting();
                }
                if (!wifi && !mobile) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setTitle("定位选择");
                    builder.setMessage("网络未连接!");
                    builder.setNegativeButton("连接网络", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opening the wireless settings does not start positioning; the user
                            // has to choose again, as the toast says, and IsPosition is left as it
                            // was.
                            Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                            context.startActivity(intent);
                            Toast.makeText(context, "连接网络后，请重试", Toast.LENGTH_LONG).show();
                        }
                    });
                    builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only IsPosition is cleared here; type keeps its previous value.
                            IsPosition = false;
                        }
                    });
                    builder.show();
                } else {
                    type = 2;
                    IsPosition = true;
                    ChooseType(2);
                }
            }
        });
        choose.setNeutralButton("GPS定位", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                type = 1;
                IsPosition = true;
                ChooseType(1);
            }
        });
        choose.setPositiveButton("Baidu定位", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                BDStart();
            }
        });
        choose.setCancelable(true);
        choose.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                Toast.makeText(context, "定位取消", Toast.LENGTH_SHORT).show();
                IsPosition = false;
                type = 0;
            }
        });
        choose.show();
    }

    // 停止定位
    public void StopPosition() {
        // The marker layer is removed before the permission check, so it disappears even when the
        // rest of the teardown is skipped.
        if (LocatedLayerID != -1) {// 清除MAPMARK层
            mMapView.removeLayer(mMapView.getLayerByID(LocatedLayerID));
            LocatedLayerID = -1;
        }

        // With neither location permission granted, only a toast is shown; IsPosition, type and
        // the listeners stay as they were, so positioning still counts as on.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                 Toast.makeText(context, "请开启GPS权限", Toast.LENGTH_SHORT).show();
        } else {
            IsPosition = false;
            // Baidu mode stops the client and unregisters myListener; any other mode removes the
            // platform LocationListener if one was created.
            if (type == 3) {
                mLocationClient.stop();
                mLocationClient.unRegisterLocationListener(myListener);
            } else {
                if (listener != null) {
                    locationManager.removeUpdates(listener);
                }
            }
            type = 0;
            mOnGpsStatusListener.GpsStatusListener("定位模式：未开启");// 更新ui
            // Status listeners are registered only for GPS in ChooseType, so only GPS unregisters
            // them; the API-level test picks the same variant that was registered.
            if (nowProvider == LocationManager.GPS_PROVIDER) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    locationManager.unregisterGnssStatusCallback(GnssCallback);
                else
                    locationManager.removeGpsStatusListener(GPSlistener);
            }
            // Clearing these makes the getters return 0 and lets the next session zoom again;
            // SatelliteCount is not reset here.
            nowProvider = "";
            location = null;
            mbdLocation = null;
            IsFirstPosition = true;
        }
    }

    // UI外部事件响应
    public void setOnLocationChageListener(OnLocationChangeListener OnLocationChageListener) {
        // Later Baidu and platform fixes go to the new listener in place of the no-op default.
        mOnLocationChangeListener = OnLocationChageListener;
    }
    public void setOnGpsStatusListener(OnGpsStatusListener OnGpsStatusListener) {
        mOnGpsStatusListener = OnGpsStatusListener;
    }

    // 获得当前定位经度
    public double GetLng() {
        // Returns 0 when positioning is off or no fix exists yet; in Baidu mode the stored pair
        // goes through gcj2wgs, the same conversion used when drawing.
        double lng = 0;
        if (IsPosition) {
            if (type == 3) {
                if (mbdLocation != null) {
                    Point Point_center = CoordTransform.gcj2wgs(new Point(mbdLocation.getLongitude(), mbdLocation.getLatitude()));
                    lng = Point_center.getX();
                }
            } else {
                if (location != null)
                    lng = location.getLongitude();
            }
        }
        return lng;
    }

    // 获得当前定位纬度
    public double GetLat() {
        // Follows the same selection as GetLng but takes the Y of the converted point.
        double lat = 0;
        if (IsPosition) {
            if (type == 3) {
                if (mbdLocation != null) {
                    Point Point_center = CoordTransform.gcj2wgs(new Point(mbdLocation.getLongitude(), mbdLocation.getLatitude()));
                    lat = Point_center.getY();
                }
            } else {
                if (location != null)
                    lat = location.getLatitude();
            }
        }
        return lat;
    }

    // 获得当前定位高度
    public double GetAlt() {
        // Altitude needs no conversion, so Baidu and platform values are returned as stored; 0
        // when off or without a fix.
        double alt = 0;
        if (IsPosition) {
            if (type == 3) {
                if (mbdLocation != null)
                    alt = mbdLocation.getAltitude();
            } else {
                if (location != null)
                    alt = location.getAltitude();
            }
        }
        return alt;
    }

    // 获得当前搜索到的卫星数
    public int GetSatelliteCount() {
        // Last value set by UpdateSatellites or the Baidu GPS callback, or 0 after a GPS start or
        // stop event.
        return SatelliteCount;
    }

    // 选择定位类型
    private void ChooseType(int Index) {
        // Goes on only if the network or GPS provider is enabled; otherwise the location settings
        // are opened and IsPosition is cleared. Index 1 selects GPS, 2 network, and other values
        // leave nowProvider unchanged.
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {// 定位服务已开启
            switch (Index) {
            case 1:
                nowProvider = LocationManager.GPS_PROVIDER;
                break;
            case 2:
                nowProvider = LocationManager.NETWORK_PROVIDER;
                mOnGpsStatusListener.GpsStatusListener("定位模式：NETWORK");// 更新ui
                break;
            default:
                break;
            }
            // The provider must exist on the device, enabled or not; a missing one is reported and
            // the method ends with IsPosition still true.
            List<String> providerlist = locationManager.getAllProviders();
            if (!providerlist.contains(nowProvider)) {
                Toast.makeText(context, "不存在" + nowProvider.toUpperCase() + "模块", Toast.LENGTH_SHORT).show();
                mOnGpsStatusListener.GpsStatusListener("定位模式：未开启");// 更新ui
            } else if (nowProvider != "") {
                // The dialog cannot be dismissed by back or outside taps, so it closes only
                // through its cancel button, which calls StopPosition, or when a fix arrives.
                progressDialog = new ProgressDialog(context);
                progressDialog.setCancelable(false);
                progressDialog.setTitle(nowProvider.toUpperCase() + "模式定位");
                progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
                progressDialog.setMessage("正在定位，请等待...");
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                progressDialog.dismiss();
                                StopPosition();
                                Toast.makeText(context, "定位失败", Toast.LENGTH_LONG).show();
                            }
                        });
                progressDialog.show();
                // Event handler shared by both APIs: start and stop reset SatelliteCount to 0, and
                // satellite-status events count satellites used in the fix and pass that number to
                // UpdateSatellites.
                GPSlistener = new GpsStatus.Listener() {
                    @Override
                    public void onGpsStatusChanged(int event) {
                        switch (event) {
                        case GpsStatus.GPS_EVENT_FIRST_FIX:
                            mOnGpsStatusListener.GpsStatusListener("定位模式：GPS。当前状态：第一次定位");// 更新ui
                            break;
                        case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                            // Without fine location permission, satellite events are ignored and
                            // the count is left unchanged.
                            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                            GpsStatus gpsStatus = locationManager.getGpsStatus(null);
                            int maxSatellites = gpsStatus.getMaxSatellites();
                            Iterator<GpsSatellite> iters = gpsStatus.getSatellites().iterator();
                            int count = 0;
                            // Counts satellites flagged usedInFix, and stops early once the count
                            // passes the reported maximum.
                            while (iters.hasNext() && count <= maxSatellites) {
                                GpsSatellite s = iters.next();
                                if (s.usedInFix()) {
                                    count++;
                                }
                            }
                            UpdateSatellites(count);
                            break;
                        case GpsStatus.GPS_EVENT_STARTED:
                            mOnGpsStatusListener.GpsStatusListener("定位模式：GPS。当前状态：定位启动");// 更新ui
                            SatelliteCount = 0;
                            break;
                        case GpsStatus.GPS_EVENT_STOPPED:
                            mOnGpsStatusListener.GpsStatusListener("定位模式：未开启");// 更新ui
                            SatelliteCount = 0;
                            break;
                        }
                    }
                };
                // Android 7.0起卫星状态由GnssStatus给出，Android 12起GpsStatus接口不再可用，事件转交GPSlistener
                GnssCallback = new GnssStatus.Callback() {
                    @Override
                    public void onStarted() {
                        GPSlistener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
                    }

                    @Override
                    public void onStopped() {
                        GPSlistener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
                    }

                    @Override
                    public void onFirstFix(int ttffMillis) {
                        GPSlistener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
                    }

                    @Override
                    public void onSatelliteStatusChanged(GnssStatus status) {
                        // Counts the indices from 0 to getSatelliteCount()-1 that are used in the
                        // fix; for example, 9 tracked with 5 used gives UpdateSatellites(5) and
                        // the success text.
                        int count = 0;
                        for (int i = 0; i < status.getSatelliteCount(); i++) {
                            if (status.usedInFix(i)) {
                                count++;
                            }
                        }
                        UpdateSatellites(count);
                    }
                };
                // The satellite listener is registered only for GPS, and only with fine location
                // permission, which it needs. Network mode never updates SatelliteCount here.
                if (nowProvider == LocationManager.GPS_PROVIDER
                        && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        locationManager.registerGnssStatusCallback(GnssCallback);
                    else
                        locationManager.addGpsStatusListener(GPSlistener);
                }
                // 定位监听函数
                listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {// 定位成功
                        // The static field is assigned before the null check, so a null update
                        // clears the stored fix without redrawing anything.
                        PositionBase.location = location;
                        if (location != null) {
                            LocatedLayerID = UpdateView(location, mMapView, LocatedLayerID);
                            mOnLocationChangeListener.LocationChageListener(location);// 更新ui
                            // The first live fix closes the waiting dialog; nulling it means later
                            // fixes skip this step.
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            // 第一次到位
                            if (IsFirstPosition) {
                                mMapView.zoomTo(CoordTransform.LonLat2Mercator(new Point(location.getLongitude(), location.getLatitude())),
                                        (float) Math.pow(2, 11));
                                IsFirstPosition = false;
                            }
                        }
                    }

                    // Provider state changes are ignored, so turning the provider off mid-session
                    // leaves the status text unchanged.
                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {}
                    @Override
                    public void onProviderEnabled(String provider) {}
                    @Override
                    public void onProviderDisabled(String provider) {}
                };

                if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, "请开启GPS权限", Toast.LENGTH_SHORT).show();
                } else {
                    // The last known fix is shown at once so the map need not wait for the first
                    // update; updates are then requested at most every 3000 ms and after at least
                    // 1 m of movement.
                    location = locationManager.getLastKnownLocation(nowProvider);
                    locationManager.requestLocationUpdates(nowProvider, 3000, 1, listener);// 参数：(provider,更新时间min,更新距离min,监听器)
                    if (location != null) {// 上次定位在这有了，那么就直接显示出来了
                        LocatedLayerID = UpdateView(location, mMapView, LocatedLayerID);
                        // This zoom does not clear IsFirstPosition, so the first live update zooms
                        // to the new fix once more.
                        mMapView.zoomTo(CoordTransform.LonLat2Mercator(new Point(location.getLongitude(), location.getLatitude())), (float) Math.pow(2, 11));
                        // 加载完地图后已经显示出来了,那就dismiss吧
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }

            }
        } else {
            // Reached when neither the network nor the GPS provider is enabled.
            Toast.makeText(context, "请开启信息服务...", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            context.startActivity(intent);
            IsPosition = false;
        }
    }

    // 更新卫星数及状态
    private void UpdateSatellites(int count) {
        // Four satellites is the threshold: a count of 3 shows the waiting text, while 4 shows
        // success with "4颗卫星". IsPositionUseful uses the same threshold.
        SatelliteCount = count;
        if (count < 4) {
            mOnGpsStatusListener.GpsStatusListener("定位模式：GPS。当前状态：定位中 请稍等");// 更新ui
        } else {
            mOnGpsStatusListener.GpsStatusListener("定位模式：GPS。当前状态：定位成功 搜索到："
                    + count + "颗卫星");// 更新ui
        }
    }

    // 获得定位状态
    public boolean GetStatus() {
        return IsPosition;
    }

    // 刷新MapMarker
    private long UpdateView(Location location, MapView mapview, long LayerID) {
        // With no map, -1 is returned, so the caller keeps no layer ID and the next call tries to
        // create one again.
        if (mapview == null) {
            return -1;
        }
        GraphicsLayer locationlayer;
        // The first call adds a new layer; later calls clear and reuse that same layer, so only
        // one marker is shown at a time.
        if (LayerID == -1) {
            locationlayer = new GraphicsLayer();
            mapview.addLayer(locationlayer);
            LayerID = locationlayer.getID();
        } else {
            locationlayer = (GraphicsLayer) mapview.getLayerByID(LayerID);
            locationlayer.removeAll();
        }
        // Longitude and latitude are projected through LonLat2Mercator, and getAccuracy() is
        // passed unchanged as the circle radius in those projected units.
        Point Point_center = CoordTransform.LonLat2Mercator(new Point(location.getLongitude(), location.getLatitude()));
        SimpleFillSymbol cirsyb = new SimpleFillSymbol(Color.BLUE);
        cirsyb.setAlpha(100);
        Polygon circle = getCircle(Point_center, location.getAccuracy());
        Graphic gcir = new Graphic(circle, cirsyb);
        locationlayer.addGraphic(gcir);
        // A size-15 blue dot is added after the alpha-100 fill circle, marking the exact centre.
        SimpleMarkerSymbol symbol1 = new SimpleMarkerSymbol(Color.BLUE, 15, SimpleMarkerSymbol.STYLE.CIRCLE);
        Graphic point1 = new Graphic(Point_center, symbol1);
        locationlayer.addGraphic(point1);
        return LayerID;
    }

    /**
     * Same drawing as the platform overload, but the pair goes through gcj2wgs before projection,
     * getRadius() gives the circle size, and the layer is explicitly made visible.
     */
    private long UpdateView(BDLocation location, MapView mapview, long LayerID) {
        if (mapview == null) {
            return -1;
        }
        GraphicsLayer locationlayer;
        if (LayerID == -1) {
            locationlayer = new GraphicsLayer();
            mapview.addLayer(locationlayer);
            LayerID = locationlayer.getID();
        } else {
            locationlayer = (GraphicsLayer) mapview.getLayerByID(LayerID);
            locationlayer.removeAll();
        }
        Point Point_center = CoordTransform.LonLat2Mercator(CoordTransform.gcj2wgs(new Point(location.getLongitude(), location
                        .getLatitude())));
        SimpleFillSymbol cirsyb = new SimpleFillSymbol(Color.BLUE);
        cirsyb.setAlpha(100);
        Polygon circle = getCircle(Point_center, location.getRadius());
        Graphic gcir = new Graphic(circle, cirsyb);
        locationlayer.addGraphic(gcir);
        SimpleMarkerSymbol symbol1 = new SimpleMarkerSymbol(Color.BLUE, 15, SimpleMarkerSymbol.STYLE.CIRCLE);
        Graphic point1 = new Graphic(Point_center, symbol1);
        locationlayer.addGraphic(point1);

        locationlayer.setVisible(true);
        return LayerID;
    }

    // 根据中心点和半径返回绘图的多边型
    private static Polygon getCircle(Point center, double radius) {
        // Builds a 50-vertex polygon by starting the path at the first point and drawing lines
        // through the rest.
        Polygon polygon = new Polygon();
        polygon.setEmpty();
        Point[] points = getPoints(center, radius);
        polygon.startPath(points[0]);
        for (int index = 1; index < points.length; index++) {
            polygon.lineTo(points[index]);
        }
        return polygon;
    }

    // 根据中心点和半径计算圆上的点并返回点集合
    private static Point[] getPoints(Point center, double radius) {
        // The angle step is 2π/50 = 7.2°. With sin on x and cos on y, i=0 gives (cx, cy+r) at the
        // top and i=25 gives (cx, cy−r) at the bottom, going clockwise; the double index is cast
        // to int for the array.
        Point[] points = new Point[50];
        double sin;
        double cos;
        double x;
        double y;
        for (double i = 0; i < 50; i++) {
            sin = Math.sin(Math.PI * 2 * i / 50);
            cos = Math.cos(Math.PI * 2 * i / 50);
            x = center.getX() + radius * sin;
            y = center.getY() + radius * cos;
            points[(int) i] = new Point(x, y);
        }
        return points;
    }

    /**
     * Used only by AutoChooseGPS, which passes these requirements to getBestProvider.
     */
    private Criteria getCriteria() {// 创建定位条件
        Criteria c = new Criteria();
        c.setAccuracy(Criteria.ACCURACY_FINE);// 高精度定位 可有可无
        c.setSpeedRequired(true);// 是否要求速度
        c.setCostAllowed(true);// 允许付费
        c.setBearingRequired(true);// 是否方向返回设置为真
        c.setAltitudeRequired(true);// 是否需要高度方向 设置为真
        c.setPowerRequirement(Criteria.POWER_LOW);// 低功耗
        return c;
    }

    // 如果当前定位信息有用则返回TRUE
    public boolean IsPositionUseful() {
        // GPS mode, or a Baidu GPS-type fix, needs at least 4 satellites. Network mode, or a Baidu
        // network fix, needs Wi-Fi or mobile data connected or connecting. A Baidu offline or
        // criteria-exception result returns true. Because the tests are chained with else, type 1
        // with SatelliteCount 3 returns false without reaching the network test.
        if (type != 0) {
            //gps
            if (type == 1
                    || (mbdLocation != null && type == 3
                            && mbdLocation.getLocType() == BDLocation.TypeGpsLocation)) {
                if (SatelliteCount >= 4)
                    return true;
            }
            else
            //network
            if (type == 2
                    || (mbdLocation != null && type == 3
                            && mbdLocation.getLocType() == BDLocation.TypeNetWorkLocation)) {
                ConnectivityManager con = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifi_Info = con.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile_Info = con.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                boolean wifi = false;
                boolean mobile = false;
                if (wifi_Info != null) {
                    wifi = wifi_Info.isConnectedOrConnecting();
                }
                if (mobile_Info != null) {
                    mobile = mobile_Info.isConnectedOrConnecting();
                }
                if (wifi || mobile) {
                    return true;
                }
            }
            else
            //baidu other
            if (mbdLocation != null
                    && type == 3
                    && (mbdLocation.getLocType() == BDLocation.TypeOffLineLocation || mbdLocation
                            .getLocType() == BDLocation.TypeCriteriaException)) {
                return true;
            }
        }

        return false;
    }

    // 定义监听定位状态的接口
    public interface OnLocationChangeListener {
        /**
         * LocationChageListener receives platform fixes from the LocationManager listener;
         * BDlocationChangeListener receives each Baidu result unconverted, as GCJ-02.
         */
        public void LocationChageListener(Location Location);
        public void BDlocationChangeListener(BDLocation Location);
    }

    /**
     * Receives the status strings built in this class, for example the satellite count text from
     * UpdateSatellites.
     */
    public interface OnGpsStatusListener {
        public void GpsStatusListener(String status);
    }
}
