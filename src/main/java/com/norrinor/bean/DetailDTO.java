/*
 * Holds one person's record together with the details of one collected house and its media, as a
 * mutable bean with a getter and setter for each field. Person fields (name, idCard, regionId,
 * relocate) sit beside house fields (gathers, collectionTime, mark, longitude, latitude,
 * houseOrder), plus id, unqualified and a list of MediaDTO entries. Nothing is validated, and
 * values are stored exactly as passed.
 */
package com.norrinor.bean;

import java.util.ArrayList;
import java.util.List;

public class DetailDTO {
    private long id;

    private String name;

    private String idCard;

    private String regionId;

    private String gathers;

    private String collectionTime;

    private String mark;

    /**
     * Coordinates are kept as given with no range check, and are 0.0 when the no-argument
     * constructor is used.
     */
    private double longitude;

    private double latitude;

    private int relocate;

    private int unqualified;

    private int houseOrder;

    /**
     * Starts as an empty ArrayList, so the no-argument and twelve-argument constructors leave a
     * usable list; only the thirteen-argument constructor and setMedias replace it, and either may
     * store null.
     */
    private List<MediaDTO> medias = new ArrayList<MediaDTO>();

    public DetailDTO() {
    }

    /**
     * Leaves medias as the empty default list.
     */
    public DetailDTO(long id, String name, String idCard, String regionId, String gathers, String collectionTime, String mark, double longitude, double latitude, int relocate, int unqualified, int houseOrder) {
        this.id = id;
        this.name = name;
        this.idCard = idCard;
        this.regionId = regionId;
        this.gathers = gathers;
        this.collectionTime = collectionTime;
        this.mark = mark;
        this.longitude = longitude;
        this.latitude = latitude;
        this.relocate = relocate;
        this.unqualified = unqualified;
        this.houseOrder = houseOrder;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show up in
     * this object.
     */
    public DetailDTO(long id, String name, String idCard, String regionId, String gathers, String collectionTime, String mark, double longitude, double latitude, int relocate, int unqualified, int houseOrder, List<MediaDTO> medias) {
        this.id = id;
        this.name = name;
        this.idCard = idCard;
        this.regionId = regionId;
        this.gathers = gathers;
        this.collectionTime = collectionTime;
        this.mark = mark;
        this.longitude = longitude;
        this.latitude = latitude;
        this.relocate = relocate;
        this.unqualified = unqualified;
        this.houseOrder = houseOrder;
        this.medias = medias;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdCard() {
        return idCard;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public String getGathers() {
        return gathers;
    }

    public void setGathers(String gathers) {
        this.gathers = gathers;
    }

    public String getCollectionTime() {
        return collectionTime;
    }

    public void setCollectionTime(String collectionTime) {
        this.collectionTime = collectionTime;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public int getRelocate() {
        return relocate;
    }

    public void setRelocate(int relocate) {
        this.relocate = relocate;
    }
    public int getUnqualified() {
        return unqualified;
    }

    public void setUnqualified(int unqualified) {
        this.unqualified = unqualified;
    }

    public int getHouseOrder() { return houseOrder; }

    public void setHouseOrder(int houseOrder) { this.houseOrder = houseOrder; }

    /**
     * Returns the live list, so adding or removing entries here changes this object's media.
     */
    public List<MediaDTO> getMedias() {
        return medias;
    }

    public void setMedias(List<MediaDTO> medias) {
        this.medias = medias;
    }
}
