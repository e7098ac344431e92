package com.norrinor.bean;

import java.util.List;

/**
 * What the server answers to a pull: one region and the details of the houses collected in it.
 */
public class PullItem {
    private Region region;

    private List<DetailDTO> details;

    public Region getRegion() {
        return region;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    public List<DetailDTO> getDetails() {
        return details;
    }

    public void setDetails(List<DetailDTO> details) {
        this.details = details;
    }
}
