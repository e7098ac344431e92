/*
 * Holds one region's identifier and its place names from city through county and town to village
 * as a plain bean. A JSON library can fill it through the setters, the getters read the values
 * back, and each value is null until set.
 */
package com.norrinor.bean;

/**
 * One region (village) as the server sends it; fastjson fills it through the setters.
 */
public class Region {
    private String id;

    private String city;

    private String county;

    private String town;

    private String village;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCounty() {
        return county;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public String getTown() {
        return town;
    }

    public void setTown(String town) {
        this.town = town;
    }

    public String getVillage() {
        return village;
    }

    public void setVillage(String village) {
        this.village = village;
    }
}
