package com.norrinor.bean;

/**
 * One recorded route as it is sent to the server; route is the polyline JSON text.
 */
public class UploadRouteItem {
    private String mName;
    private String mRoute;
    private String mBeginDate;
    private String mStopDate;

    public UploadRouteItem(String mName, String mRoute, String mBeginDate, String mStopDate) {
        this.mName = mName;
        this.mRoute = mRoute;
        this.mBeginDate = mBeginDate;
        this.mStopDate = mStopDate;
    }

    public String getmName() {
        return mName;
    }

    public String getmRoute() {
        return mRoute;
    }

    public String getmBeginDate() {
        return mBeginDate;
    }

    public String getmStopDate() {
        return mStopDate;
    }

}
