package com.calnelin.peipei.model;

/**
 * The IP location service's reply: status "1" when found; rectangle is "lng,lat;lng,lat".
 */
public class AMapIPLocation {
    public String status;
    public String info;
    public String province;
    public String city;
    public String adcode;
    public String rectangle;
}
