/*
 * Runs a portrait camera screen that is started with a MediaStore.EXTRA_OUTPUT Uri and finishes
 * after writing one JPEG to that Uri, with heading and position extras on the result intent. The
 * surface callbacks drive the camera: creation opens the camera and the orientation sensor and
 * starts preview, size changes choose picture and preview sizes close to the screen aspect, and
 * destruction releases the camera. A Handler loop every 20 ms eases the compass pointer toward the
 * sensor direction, while taps on the preview set focus and metering areas mapped into camera
 * coordinates. The capture button takes a picture: the shutter callback stores heading, latitude,
 * longitude and satellite count on the launching intent, and the JPEG callback asks whether to
 * save, returning RESULT_OK only after a file write with a positive heading.
 */
package com.norrinor.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norrinor.position.OritationSensor;
import com.norrinor.position.PositionBase;
import com.norrinor.ui.MainMapview;
import com.norrinor.ui.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * 功能说明：  定制化相机，继承自基类Activity。
 * 主要作用是：
 *   1.setContentView 指定页面布局
 *   2.initResources()初始化各种控件
 *   3.capture()拍照，记录方位角和位置信息
 */

public class DIYCamera extends Activity {
    /**
     * True while the preview runs; initCamera skips opening and starting when it is set, and the
     * JPEG callback, onPause and onBackPressed clear it.
     */
    private boolean isPreview = false;
    private Camera mCamera;
    private SurfaceHolder surfaceHolder;
    private SurfaceView sView;
    private ImageButton mCature;
    private RelativeLayout layout;
    private View view_focus;
    private Context context;
    private Uri uri;
    private Intent intent;
    private int screenWidth;
    private int screenHeight;
    /**
     * Last degree delivered by the sensor listener; the listener and updateParameters both apply
     * it as the JPEG rotation.
     */
    private int picRotation = 0;
    private OritationSensor mSensor;
    /**
     * Time in ms of the last capture the button let through; it starts at 0, so the first tap
     * always passes the 800 ms check.
     */
    private long firstTime;
    protected final Handler mHandler = new Handler();
    CompassView mPointer;
    /**
     * Direction the pointer shows now, kept in 0..360 by normalizeDegree; mTargetDirection is
     * where it is heading, and the shutter callback overwrites it with the heading saved with the
     * photo.
     */
    private float mDirection = 0;
    private float mTargetDirection;
    private AccelerateInterpolator mInterpolator;
    private final float MAX_ROATE_DEGREE = 1.0f;
    /**
     * Last usable position fix; these stay 0 until a fix is usable and keep the older values when
     * a later fix is not.
     */
    private double lat = 0;
    private double lng = 0;
    private int satellite = 0;

    /**
     * Each run reads the sensor direction and moves mDirection a fraction of the way toward it, so
     * the pointer turns smoothly instead of jumping; it reposts itself, forming a loop that
     * onPause removes.
     */
    protected Runnable mCompassViewUpdater = new Runnable() {
        @Override
        public void run() {
            if (mPointer != null) {
                mTargetDirection = mSensor.GetTargerDirection();
                if (mDirection != mTargetDirection) {
                    float to = mTargetDirection;
                    // Takes the short way round the circle: with mDirection 350 and target 10, to
                    // - mDirection is -340, so to becomes 370 and the pointer turns +20 through
                    // 360 instead of -340.
                    if (to - mDirection > 180) {
                        to -= 360;
                    } else if (to - mDirection < -180) {
                        to += 360;
                    }
                    float distance = to - mDirection;
                    if (Math.abs(distance) > MAX_ROATE_DEGREE) {
                        distance = distance > 0 ? MAX_ROATE_DEGREE : (-1.0f * MAX_ROATE_DEGREE);
                    }
                    // The step is the remaining gap scaled by the AccelerateInterpolator value,
                    // then wrapped back into 0..360, so 350 plus a step of 20 gives 370 and is
                    // stored as 10.
                    mDirection = normalizeDegree(mDirection
                            + ((to - mDirection) * mInterpolator.getInterpolation(Math
                            .abs(distance) > MAX_ROATE_DEGREE ? 0.4f : 0.3f)));
                    mPointer.updateDirection(mDirection);
                }
                // Reposts only while mPointer exists; if it is null the loop ends here.
                mHandler.postDelayed(mCompassViewUpdater, 20);
            }
        }
    };

    /**
     * Adding 720 keeps inputs down to -720 non-negative before %, since Java % keeps the sign of
     * the dividend: -10 gives 710 % 360 = 350.
     */
    private float normalizeDegree(float degree) {
        return (degree + 720) % 360;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diycamera);
        // Sets mPointer, which the compass loop started from initCamera reads on every run.
        initResources();
        intent = getIntent();
        layout = (RelativeLayout) findViewById(R.id.cameralayout);
        view_focus = findViewById(R.id.view_focus);
        context = this;
        mSensor = new OritationSensor(context);
        // The launching intent must carry EXTRA_OUTPUT; this Uri's path is the file the saved JPEG
        // is written to.
        uri = (Uri) intent.getExtras().get(MediaStore.EXTRA_OUTPUT);
        WindowManager wm = this.getWindowManager();
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metric = new DisplayMetrics();
        display.getMetrics(metric);
        screenHeight = metric.heightPixels;
        screenWidth = metric.widthPixels;
        sView = (SurfaceView) findViewById(R.id.sView);
        sView.setOnTouchListener(onTouchListener);
        sView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder = sView.getHolder();
        // surfaceCreated opens the camera and starts preview, surfaceChanged re-fits sizes, and
        // surfaceDestroyed stops and releases it, so the camera lives only while the surface
        // exists.
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                initCamera();
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                updateParameters();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // mCamera may already be null if onPause released it first.
                if (mCamera != null) {
                    if (isPreview)
                        mCamera.stopPreview();
                    mCamera.release();
                    mCamera = null;
                }
            }
        });
        mCature = (ImageButton) findViewById(R.id.capturebt);
        mCature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps less than 800 ms after the last accepted one are dropped, so a fast double
                // tap takes one picture.
                if (System.currentTimeMillis() - firstTime >= 800) {
                    firstTime = System.currentTimeMillis();
                    capture();
                }
            }
        });
    }

    private void initResources() {
        mDirection = 0.0f;
        mInterpolator = new AccelerateInterpolator();
        mPointer = (CompassView) findViewById(R.id.compass_pointer);
        mPointer.setImageResource(R.mipmap.compass_cn);
    }

    View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Press shows the focusing frame centred on the finger; release runs the actual focus
            // at that point.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                int width = view_focus.getWidth();
                int height = view_focus.getHeight();
                view_focus.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_focus_focusing));
                view_focus.setX(event.getX() - width / 2);
                view_focus.setY(event.getY() - height / 2);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                focusOnTouch(event);
            }
            // Consuming ACTION_DOWN is what makes the view receive the matching ACTION_UP.
            return true;
        }
    };

    public void focusOnTouch(MotionEvent event) {
        int[] location = new int[2];
        // Screen position of the preview layout; with raw tap coordinates it lets calculateTapArea
        // measure the tap against the preview's own bounds.
        layout.getLocationOnScreen(location);


        //第三个参数是区域相对于对焦框大小的倍数
        //后面的参数是预览区域在屏幕上的位置
        int width = view_focus.getWidth();
        int height = view_focus.getHeight();
        // Focus uses the frame size as is, metering 1.5 times larger: a 100 px frame gives a 100
        // px focus area and a 150 px metering area.
        Rect focusRect = calculateTapArea(width, height, 1f, event.getRawX(), event.getRawY(),
                location[0], location[0] + layout.getWidth(), location[1], location[1] + layout.getHeight());

        width = view_focus.getWidth();
        height = view_focus.getHeight();
        Rect meteringRect = calculateTapArea(width, height, 1.5f, event.getRawX(), event.getRawY(),
                location[0], location[0] + layout.getWidth(), location[1], location[1] + layout.getHeight());

        Camera.Parameters params = mCamera.getParameters();
        //要根据自己定义好的模式来设置
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        // Areas are set only when the camera supports them; 1000 is the top of the Camera.Area
        // weight range.
        if (params.getMaxNumFocusAreas() > 0) {
            List<Camera.Area> focusAreas = new ArrayList<>();
            focusAreas.add(new Camera.Area(focusRect, 1000));
            params.setFocusAreas(focusAreas);
        }
        if (params.getMaxNumMeteringAreas() > 0) {
            List<Camera.Area> meteringAreas = new ArrayList<>();
            meteringAreas.add(new Camera.Area(meteringRect, 1000));
            params.setMeteringAreas(meteringAreas);
        }
        // A rejected parameter set is ignored, and autoFocus below still runs with the camera's
        // current settings.
        try {
            mCamera.setParameters(params);
        } catch (Exception ignored) {
        }

        mCamera.autoFocus(autoFocusCallback);
    }

    public Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // The result image stays up until setFocusView clears it.
            if (success) {//聚焦成功与失败显示不同的图片
                view_focus.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_focus_focused));
            } else {
                view_focus.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_focus_failed));
            }
            setFocusView();
        }

    };


    /**
     * Clears the focus frame image 1000 ms later, so each focus result shows for one second.
     */
    private void setFocusView() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view_focus.setBackgroundDrawable(null);
            }
        }, 1000);
    }



    /**
     * Maps a tap from screen pixels into the camera area space, where the preview spans
     * -1000..1000 on each axis. Example: a preview 1080 wide at left 0 gives unitx 0.54 and
     * centerX 540; a tap at x 540 with a 100 px area gives left (540-50-540)/0.54 = -92 and right
     * -92 + 185 = 93 on the screen. The preview is shown turned 90 degrees (setDisplayOrientation),
     * so the area is turned back into the sensor's axes: sensor x is screen y and sensor y is
     * minus screen x, and the example's -92..93 becomes top -93 and bottom 92.
     */
    public Rect calculateTapArea(int vWidth, int vHeight, float focusAreaSize, float x, float y,
                                 int previewleft, int previewRight,
                                 int previewTop, int previewBottom) {
        int areaWidth = (int) (vWidth * focusAreaSize);
        int areaHeight = (int) (vHeight * focusAreaSize);
        int centerX = (previewleft + previewRight) / 2;
        int centerY = (previewTop + previewBottom) / 2;
        double unitx = ((double) previewRight - previewleft) / 2000;
        double unity = ((double) previewBottom - previewTop) / 2000;
        // Clamping left before right is derived keeps the area at full width near an edge: a raw
        // left of -1100 becomes -1000 and right -1000 + 185 = -815.
        int left = clamp((int) (((x - areaWidth / 2 - centerX) / unitx)), -1000, 1000);
        int top = clamp((int) (((y - areaHeight / 2 - centerY) / unity)), -1000, 1000);
        int right = clamp((int) (left + areaWidth / unitx), -1000, 1000);
        int bottom = clamp((int) (top + areaHeight / unity), -1000, 1000);
        return new Rect(top, -right, bottom, -left);
    }

    /**
     * Bounds are inclusive: 1000 with range -1000..1000 is returned unchanged.
     */
    public int clamp(int x, int min, int max) {
        if (x > max)
            return max;
        if (x < min)
            return min;
        return x;
    }

    private void initCamera() {
        // Opening happens only when no preview runs, so a second surfaceCreated while previewing
        // does not open the camera again.
        if (!isPreview) {
            mCamera = Camera.open();
            mSensor.Open();
            // Each new degree from the sensor becomes the JPEG rotation and turns the capture
            // button to stay upright.
            mSensor.setOnPicChangeListener(new OritationSensor.OnPicChangeListener() {
                @Override
                public void PicChangeListener(int degree) {
                    picRotation = degree;
                    Camera.Parameters parameters = mCamera.getParameters();
                    mCamera.setDisplayOrientation(90);
                    parameters.setRotation(picRotation);
                    mCamera.setParameters(parameters);
                    // 810 is 720 + 90, keeping the value positive before %: degree 0 gives 90,
                    // degree 90 gives 720 % 360 = 0, degree 270 gives 180.
                    mCature.setRotation((810 - picRotation) % 360);
                }
            });
            // Starts the compass loop; onPause removes it and the next initCamera starts it again.
            mHandler.postDelayed(mCompassViewUpdater, 20);
        }
        // Sizes must be set before the preview starts.
        if (mCamera != null && !isPreview) {
            try {
                updateParameters();
                mCamera.setPreviewDisplay(surfaceHolder);
                mCamera.startPreview();
            } catch (IOException e) {
                e.printStackTrace();
            }
            isPreview = true;
        }
    }
    private void updateParameters() {
     //设置相机：摆正方向(setDisplayOrientation），设置照片大小(setPictureSize)和预览大小(setPreviewSize)，此处更新了mFramelayout
        if (mCamera != null) {
            // Sets picture size first, sizes the frame from it, then sets preview size and resizes
            // the SurfaceView to match.
            Camera.Parameters parameters = mCamera.getParameters();
            mCamera.setDisplayOrientation(90);
            parameters.setRotation(picRotation);
            Camera.Size pictureSize = findBestPictureSize(parameters);
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
            pictureSize = parameters.getPictureSize();
            PreviewFrameLayout mFramelayout = (PreviewFrameLayout) findViewById(R.id.frame_layout);
            // Camera sizes are landscape while the screen is portrait, so height over width gives
            // the frame's width-to-height ratio: 1920x1080 yields 0.5625.
            mFramelayout.setAspectRatio(1.0 * pictureSize.height / pictureSize.width);
            Camera.Size previewSize = findBestPreviewSize(parameters);
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            mCamera.setParameters(parameters);
            int supportPreviewWidth = previewSize.width;
            int supportPreviewHeight = previewSize.height;
            int srcWidth = getScreenWH().widthPixels;
            int srcHeight = getScreenWH().heightPixels;
            // The view takes the screen's shorter side as width and scales height by the preview's
            // long over short side: width 1080 with preview 1920x1080 gives height 1080 * 1920 /
            // 1080 = 1920.
            int width = Math.min(srcWidth, srcHeight);
            int height = width * supportPreviewWidth / supportPreviewHeight;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            sView.setLayoutParams(params);
        }
    }

    /**
     * Reads the raw list of supported sizes, falling back to the single-value key and then to the
     * screen size; it returns null when a list exists but none of its entries parses.
     */
    private Camera.Size findBestPictureSize(Camera.Parameters param) {
        String pictureSizeValueString = param.get("picture-size-values");  // 获取值
        if (pictureSizeValueString == null)
            pictureSizeValueString = param.get("picture-size-value");

        Camera.Size size = null;
        if (pictureSizeValueString == null)//如果照片格式为null
            size = mCamera.new Size(getScreenWH().widthPixels, getScreenWH().heightPixels);
        else //寻找合适的尺寸
        {
            int bestX = 0;
            int bestY = 0;
            float ratioDiff = 0;  // 中间变量
            float minDiff = Integer.MAX_VALUE;
            String[] pictureSizeValueStrings = pictureSizeValueString.split(",");
            // 每次获取后都是由","拼接数字的字符串，例如"1024x768,800x600,352x288"
            for (String str : pictureSizeValueStrings) {
                str = str.trim();
                int posi = str.indexOf('x');
                if (posi == -1)
                    continue;
                int newX = 0;
                int newY = 0;
                try {
                    newX = Integer.parseInt(str.substring(0, posi));
                    newY = Integer.parseInt(str.substring(posi + 1));
                } catch (NumberFormatException e) {
                    continue;
                }

                Point screenSize = new Point(getScreenWH().widthPixels, getScreenWH().heightPixels);
                // Camera width over height is compared with screen height over width: on a
                // 1080x2340 screen the target is about 2.167, so 2340x1080 scores 0 and 1920x1080
                // scores about 0.389.
                ratioDiff = Math.abs(((float) newX / newY) - ((float) screenSize.y / screenSize.x));   //误差
                int diff = Math.abs(newX - screenSize.x) + Math.abs(newY - screenSize.y);
                // On an equal ratio difference the wider size wins; otherwise only a strictly
                // smaller difference replaces the best.
                if (ratioDiff == minDiff && (newX > bestX)) {
                    bestX = newX;
                    bestY = newY;
                    minDiff = ratioDiff;
                } else if (ratioDiff < minDiff) {
                    bestX = newX;
                    bestY = newY;
                    minDiff = ratioDiff;
                }
            }

            // Entries without 'x' or with non-numeric parts were skipped, so zeros here mean
            // nothing usable was found.
            if (bestX > 0 && bestY > 0) {   // 成功
                size = mCamera.new Size(bestX, bestY);
            }
        }
        return size;
    }

    /**
     * Same search as findBestPictureSize over the preview size list; tempX holds the best width so
     * ties go to the wider size.
     */
    private Camera.Size findBestPreviewSize(Camera.Parameters parameters) {
        String previewSizeValueString = parameters.get("preview-size-values");
        // 获取值
        if (previewSizeValueString == null)
            previewSizeValueString = parameters.get("preview-size-value");

        Camera.Size size = null;
        if (previewSizeValueString == null)//如果照片格式为null
            size = mCamera.new Size(getScreenWH().widthPixels, getScreenWH().heightPixels);
        else// 寻找合适的尺寸
        {
            int bestX = 0;
            int bestY = 0;
            float ratioDiff = 0;  // 中间变量
            float minDiff = Float.MAX_VALUE;
            int tempX = 0; // 中间扩大值

            String[] previewSizeValueStrings = previewSizeValueString.split(",");
            // 每次获取后都是由","拼接数字的字符串，例如"1024x768,800x600,352x288"

            for (int i = 0; i < previewSizeValueStrings.length; i++) {
                String str = previewSizeValueStrings[i].trim();
                int posi = str.indexOf('x');
                if (posi == -1)
                    continue;
                int newX = 0;
                int newY = 0;
                try {
                    newX = Integer.parseInt(str.substring(0, posi));
                    newY = Integer.parseInt(str.substring(posi + 1));
                } catch (NumberFormatException e) {
                    continue;
                }

                Point screenSize = new Point(getScreenWH().widthPixels, getScreenWH().heightPixels);
                ratioDiff = Math.abs(((float) newX / newY) - ((float) screenSize.y / screenSize.x));   // 取出与屏幕比例差距最小的尺寸
                if (ratioDiff == minDiff && (tempX < newX)) {
                    bestX = newX;
                    bestY = newY;
                    minDiff = ratioDiff;
                    tempX = newX;
                } else if (ratioDiff < minDiff) {
                    bestX = newX;
                    bestY = newY;
                    minDiff = ratioDiff;
                    tempX = newX;
                }
            }

            if (bestX > 0 && bestY > 0) {   // 比例差最小的几组尺寸中取最大的
                size = mCamera.new Size(bestX, bestY);
            }
        }
        return size;
    }

    // 获取屏幕分辨率
    protected DisplayMetrics getScreenWH() {
        // Metrics are read from the resources on every call, so callers get the current screen
        // width and height.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Resources resources = getResources();
        displayMetrics = resources.getDisplayMetrics();
        return displayMetrics;
    }

    /**
     * 拍照，按下快门时记录方位角和位置信息
     * Jpeg格式的照片交给myJpegCallback处理
     */
    public void capture() {

        // Does nothing when the camera is not open.
        if (null != mCamera) {
            mCamera.takePicture(new Camera.ShutterCallback() {
                @Override
                public void onShutter() {
                    // Runs at the shutter, so heading and position describe the moment the picture
                    // is taken; both are put on the intent returned to the caller.
                    mTargetDirection = mSensor.GetAngle();
                    PositionBase mLocationData = MainMapview.GetPosition();
                    // A fix that is off or not usable leaves the previous lat, lng and satellite
                    // values in place, which are 0 until a usable fix arrives.
                    if (mLocationData.GetStatus() && mLocationData.IsPositionUseful()) {
                        lat = mLocationData.GetLat();
                        lng = mLocationData.GetLng();
                        satellite = mLocationData.GetSatelliteCount();
                    }
                    intent.putExtra("Satellite", satellite);
                    intent.putExtra("Angle", mTargetDirection);
                    intent.putExtra("Lat", lat);
                    intent.putExtra("Lng", lng);
                }
            }, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                }
            }, myJpegCallback);
        }
    }

    /**
     * myJpegCallback:jpeg照片的回调函数
     * 数据：byte[] data
     * 询问是否保存，方位角正常时将照片写入uri指定的文件
     */
    Camera.PictureCallback myJpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // The dialog cannot be cancelled, so only Save or Cancel leaves it.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            builder.setTitle("提示");
            builder.setMessage("是否保存图片");
            builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // A heading that is NaN or not above 0 blocks saving: preview and sensor
                    // restart and the user may shoot again.
                    if (new Float(mTargetDirection).isNaN() || mTargetDirection <= 0) {
                        mCamera.startPreview();
                        mSensor.Open();
                        isPreview = true;
                        Toast.makeText(context, "方位角异常,不允许保存", Toast.LENGTH_SHORT).show();
                    } else {
                        // Writes the raw JPEG bytes to the path of the EXTRA_OUTPUT uri. RESULT_OK,
                        // with the intent carrying the shutter extras, is returned only when the
                        // file is written; write errors are printed and the camera closes cancelled.
                        File photoFile = new File(uri.getPath());
                        try {
                            FileOutputStream outputStream = new FileOutputStream(photoFile);
                            try {
                                outputStream.write(data);
                            } finally {
                                outputStream.close();
                            }
                            setResult(RESULT_OK, intent);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        DIYCamera.this.finish();
                    }
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel drops the picture and restarts preview and sensor, undoing the stop
                    // below.
                    mCamera.startPreview();
                    mSensor.Open();
                    isPreview = true;
                }
            });
            // show does not wait for a choice, so the sensor closes and the preview stops while
            // the dialog is on screen.
            builder.show();
            mSensor.Close();
            if (null != mCamera) {
                camera.stopPreview();
            }
            isPreview = false;
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // The compass loop stops with the camera; initCamera starts it again.
        mHandler.removeCallbacks(mCompassViewUpdater);
        // Releasing here frees the camera whenever the screen leaves the foreground; with
        // isPreview cleared, the next surfaceCreated reopens it through initCamera.
        if (null != mCamera) {
            mCamera.release();
            mCamera = null;
            mSensor.Close();
            isPreview = false;
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes the activity; the sensor is closed and the preview
        // stopped, and onPause then releases the camera.
        super.onBackPressed();
        mSensor.Close();
        if (null != mCamera) {
            mCamera.stopPreview();
        }
        isPreview = false;
    }



}
