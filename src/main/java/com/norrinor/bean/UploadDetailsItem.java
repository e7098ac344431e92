/*
 * Top of a nested upload record: one person's name, region ID, ID card and relocate value, holding
 * a list of HouseItem entries that in turn hold MediaItem entries. Houses are added one at a time
 * with addmHouseItems or supplied as a whole list.
 */
package com.norrinor.bean;

import java.util.ArrayList;
import java.util.List;

public class UploadDetailsItem {
    private String mName;
    private String mRegionID;
    private String mIDCard;
    private int mRelocate;

    public List<HouseItem> getmHouseItems() {
        return mHouseItems;
    }

    public void setmHouseItems(List<HouseItem> mHouseItems) {
        this.mHouseItems = mHouseItems;
    }

    /**
     * Declared after its accessors but set by every constructor: the first two give a fresh empty
     * list, the five-argument one stores the given reference, possibly null.
     */
    private List<HouseItem> mHouseItems;

    public UploadDetailsItem() {
        mHouseItems = new ArrayList<HouseItem>();
    }

    public UploadDetailsItem(String mName, String mRegionID, String mIDCard, int mRelocate) {
        this.mName = mName;
        this.mRegionID = mRegionID;
        this.mIDCard = mIDCard;
        this.mRelocate = mRelocate;
        this.mHouseItems = new ArrayList<HouseItem>();
    }

    public UploadDetailsItem(String mName, String mRegionID, String mIDCard, int mRelocate, List<HouseItem> mHouseItems) {
        this.mName = mName;
        this.mRegionID = mRegionID;
        this.mIDCard = mIDCard;
        this.mRelocate = mRelocate;
        this.mHouseItems = mHouseItems;
    }

    public String getmName() {
        return mName;
    }

    public void setmName(String name) {
        this.mName = name;
    }

    public String getmRegionID() {
        return mRegionID;
    }

    public void setmRegionID(String mRegionID) {
        this.mRegionID = mRegionID;
    }

    public String getmIDCard() {
        return mIDCard;
    }

    public void setmIDCard(String mIDCard) {
        this.mIDCard = mIDCard;
    }

    public int getmRelocate() {
        return mRelocate;
    }

    public void setmRelocate(int mRelocate) {
        this.mRelocate = mRelocate;
    }

    /**
     * Appends to the current list, so that list must be non-null and modifiable.
     */
    public void addmHouseItems(HouseItem mHouseItem) {
        this.mHouseItems.add(mHouseItem);
    }

}
