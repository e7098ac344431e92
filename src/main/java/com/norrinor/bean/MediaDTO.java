/*
 * Carries one photo's record as a plain bean: its file name, azimuth and satellites text, and its
 * latitude and longitude. The getters and setters only read and write the fields, so strings start
 * null and coordinates start at 0 until set.
 */
package com.norrinor.bean;

/**
 * One photo of a house: its file name and where and how it was taken.
 */
public class MediaDTO {
    private String fileName;

    private String azimuth;

    private String satellites;

    /**
     * A float keeps about seven significant digits, so a coordinate such as 114.312245 may come
     * back slightly rounded.
     */
    private float latitude;

    private float longitude;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getAzimuth() {
        return azimuth;
    }

    public void setAzimuth(String azimuth) {
        this.azimuth = azimuth;
    }

    public String getSatellites() {
        return satellites;
    }

    public void setSatellites(String satellites) {
        this.satellites = satellites;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }
}
