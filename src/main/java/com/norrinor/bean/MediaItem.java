/*
 * Records one media file by name together with the azimuth, satellite count, longitude and
 * latitude stored with it; a HouseItem holds a list of these, and values are stored as given with
 * no checks.
 */
package com.norrinor.bean;

public class MediaItem {
    private String mFileName;
    private double mAzimuth;
    private int mSatellites;
    private double mLongitude;
    private double mLatitude;

    /**
     * Leaves the file name null and every number zero until the setters are called.
     */
    public MediaItem() {

    }

    /**
     * Arguments come in the order name, azimuth, satellites, longitude, latitude.
     */
    public MediaItem(String mFileName, double mAzimuth, int mSatellites, double mLongitude, double mLatitude) {
        this.mFileName = mFileName;
        this.mAzimuth = mAzimuth;
        this.mSatellites = mSatellites;
        this.mLongitude = mLongitude;
        this.mLatitude = mLatitude;
    }

    public String getmFileName() {
        return mFileName;
    }

    public void setmFileName(String mFileName) {
        this.mFileName = mFileName;
    }

    public double getmAzimuth() {
        return mAzimuth;
    }

    public void setmAzimuth(double mAzimuth) {
        this.mAzimuth = mAzimuth;
    }

    public int getmSatellites() {
        return mSatellites;
    }

    public void setmSatellites(int mSatellites) {
        this.mSatellites = mSatellites;
    }

    public double getmLongitude() {
        return mLongitude;
    }

    public void setmLongitude(double mLongitude) {
        this.mLongitude = mLongitude;
    }

    public double getmLatitude() {
        return mLatitude;
    }

    public void setmLatitude(double mLatitude) {
        this.mLatitude = mLatitude;
    }
}
