/*
 * Describes one collected house: its coordinates, who gathered it, when, a mark, its order number
 * and the MediaItem entries recorded for it. Instances sit in an UploadDetailsItem's house list,
 * and media are attached one at a time with addmMediaItem or given as a whole list.
 */
package com.norrinor.bean;

import java.util.ArrayList;
import java.util.List;

public class HouseItem {
    private double mLongitude;
    private double mLatitude;
    private String mGatherer;
    private String mCollectionTime;
    private String mMark;
    private int mHouseOrder;
    /**
     * Never null after the first two constructors, which create a fresh empty list; the
     * seven-argument constructor and setmMediaItems store whatever reference they get, including
     * null.
     */
    private List<MediaItem> mMediaItems;

    public HouseItem() {
        mMediaItems = new ArrayList<MediaItem>();
    }

    public HouseItem(double mLongitude, double mLatitude, String mGatherer, String mCollectionTime, String mMark, int mHouseOrder) {
        this.mLongitude = mLongitude;
        this.mLatitude = mLatitude;
        this.mGatherer = mGatherer;
        this.mCollectionTime = mCollectionTime;
        this.mMark = mMark;
        this.mHouseOrder = mHouseOrder;
        this.mMediaItems = new ArrayList<MediaItem>();
    }

    /**
     * Keeps the caller's list itself, so items added later through addmMediaItem also appear in
     * the caller's list.
     */
    public HouseItem(double mLongitude, double mLatitude, String mGatherer, String mCollectionTime, String mMark, int mHouseOrder, List<MediaItem> mMediaItems) {
        this.mLongitude = mLongitude;
        this.mLatitude = mLatitude;
        this.mGatherer = mGatherer;
        this.mCollectionTime = mCollectionTime;
        this.mMark = mMark;
        this.mHouseOrder = mHouseOrder;
        this.mMediaItems = mMediaItems;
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

    public String getmGatherer() {
        return mGatherer;
    }

    public void setmGatherer(String mGatherer) {
        this.mGatherer = mGatherer;
    }

    public String getmCollectionTime() {
        return mCollectionTime;
    }

    public void setmCollectionTime(String mCollectionTime) {
        this.mCollectionTime = mCollectionTime;
    }

    public String getmMark() {
        return mMark;
    }

    public void setmMark(String mMark) {
        this.mMark = mMark;
    }

    public int getmHouseOrder() { return mHouseOrder; }

    public void setmHouseOrder(int mHouseOrder) { this.mHouseOrder = mHouseOrder; }

    public List<MediaItem> getmMediaItems() {
        return mMediaItems;
    }

    public void setmMediaItems(List<MediaItem> mMediaItems) {
        this.mMediaItems = mMediaItems;
    }

    /**
     * Appends to the current list, so that list must be non-null and modifiable; a fixed-size or
     * unmodifiable list passed in earlier would make add throw.
     */
    public void addmMediaItem(MediaItem mMediaItem) {
        this.mMediaItems.add(mMediaItem);
    }
}
