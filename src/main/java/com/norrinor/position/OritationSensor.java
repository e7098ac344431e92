/*
 * Tracks the device heading and the screen orientation from the orientation and accelerometer
 * sensors. Open registers one listener for both sensors and Close unregisters it, and Status keeps
 * either call from repeating. Orientation events update the heading and a display angle that also
 * folds in pitch and roll. Accelerometer events pick a picture rotation of 0, 90, 180 or 270 and
 * report changes through OnPicChangeListener, which must be set before Open because it is called
 * without a check.
 */
package com.norrinor.position;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class OritationSensor {
	private SensorManager sensorManager;
	float[] accelerometerValues = new float[3];// 存储加速度传感器的值
	private boolean Status = false;//传感器的开启状态
	private float mTargetDirection;//记录地磁角度
	private float mAngle;//坐标在屏幕上显示的角度
	/**
	 * Starts outside the four possible values, so the first decisive accelerometer reading always
	 * fires the callback.
	 */
	private int mPicRotation = -90;//图片旋转角度

	Context context;

	public OritationSensor(Context context) {
		this.context = context;
		sensorManager = (SensorManager) this.context
				.getSystemService(Context.SENSOR_SERVICE);
	}
	OnPicChangeListener mOnPicChangeListener;
	public void setOnPicChangeListener(OnPicChangeListener mOnPicChangeListener) {
		this.mOnPicChangeListener = mOnPicChangeListener;
	}
	public void Open() {
		if (!Status) {
			sensorManager.registerListener(listener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
					SensorManager.SENSOR_DELAY_GAME);
			sensorManager.registerListener(listener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_GAME);
			Status = true;
		}
	}
	public void Close() {
		if (Status) {
			sensorManager.unregisterListener(listener);
			Status = false;
		}
	}
	public float GetTargerDirection() {
		return mTargetDirection;
	}
	public float GetAngle() {
		return mAngle;
	}
	public String GetAngleToString() {
		return GetOritation(mTargetDirection);
	}
	public boolean GetStatus() {
		return Status;
	}
	final SensorEventListener listener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
				accelerometerValues = event.values;
				CalculatePicRotation();
			}
			if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
				// The azimuth is negated and normalized: an azimuth of 90 becomes -90, then (720 -
				// 90) % 360 = 270.
				float direction = event.values[0] * -1.0f;
				mTargetDirection = normalizeDegree(direction);
				mAngle = (720.0f - mTargetDirection - gettempangel(event.values[1], event.values[2])) % 360;
			}
		}
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {//传感器精度变化时
		}
	};
	private float gettempangel(double x, double y) {
		double sx = Math.sin(Math.abs(Math.toRadians(x)));
		double sy = Math.sin(Math.abs(Math.toRadians(y)));
		double sq = Math.sqrt(Math.pow(sx, 2) + Math.pow(sy, 2));
		double temp;
		// When the device lies flat, sx = sy = 0, so sq is 0 and 0/0 gives NaN; that case falls
		// back to 0.
		if (Double.isNaN(Math.toDegrees(Math.acos(sx / sq)))) {
			temp = 0;
		}
		else {
			temp = Math.toDegrees(Math.acos(sx / sq));
		}
		// Quadrant adjustment, for example: x = y = 30 gives sx = sy = 0.5, acos(0.5 / 0.707) is
		// 45, and with both positive the result is 225.
		if ((x > 0) && (y > 0)) {
			temp += 180;
		} else if (x > 0 && y <= 0) {
			temp = 180 - temp;
		} else if (x <= 0 && y > 0) {
			temp = 360 - temp;
		}
		return (float)temp;
	}
	private float normalizeDegree(float degree) {
		return (720 + degree) % 360;
	}
	private void CalculatePicRotation(){
		float x,y;
		x = accelerometerValues[0];
		y = accelerometerValues[1];
		int rotation;
		// Skips readings where gravity is split almost evenly between x and y, such as x = 6.9, y
		// = 7.0, and keeps the last rotation.
		if(Math.abs(Math.abs(x) - Math.abs(y)) < 1)
			return;
		// The dominant axis decides: x = 9.8, y = 0.2 gives 0, and x = -9.8 gives 180.
		if(Math.abs(x) >= Math.abs(y)){
			if(x>0)
				rotation = 0;
			else
				rotation = 180;
		}
		else{
			if(y > 0)
				rotation = 90;
			else
				rotation = 270;
		}
		if(rotation != mPicRotation){
			mPicRotation = rotation;
			mOnPicChangeListener.PicChangeListener(mPicRotation);
		}
	}
	/**
	 * 根据角度返回方位名称
	 * 
	 */
	private String GetOritation(float val) {
		// Maps the heading to one of eight compass names in 45-degree sectors centred on north
		// (正北); "出错了" is returned if no sector matches.
		if (val >= 337.5 && val < 360 || val >= 0 && val < 22.5)
			return "正北";
		else if (val >= 22.5 && val < 67.5)
			return "东北";
		else if (val >= 67.5 && val < 112.5)
			return "正东";
		else if (val >= 112.5 && val < 157.5)
			return "东南";
		else if (val >= 157.5 && val < 202.5)
			return "正南";
		else if (val >= -202.5 && val < 247.5)
			return "西南";
		else if (val >= 247.5 && val < 292.5)
			return "正西";
		else if (val >= 292.5 && val < 337.5)
			return "西北";
		return "出错了";
	}
	
	public interface OnPicChangeListener{
		void PicChangeListener(int rotation);//rotation可为0, 90, 180, 270
	}
}
