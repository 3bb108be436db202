/*
 * Plain data holder for one point record: a date string, float coordinates, speed and angle, and
 * two flags, with toString printing every field on one line for logging.
 */
package com.quarero.app.common.medialist.poi;

public class PoiInfo {

    public String  date;
    public float   latitude;
    public float   longitude;
    public boolean active;
    public float   speed;
    public float   angle;
    public boolean event;

    @Override
    public String toString() {
        return "Poi{"
                + "date='" + date + '\''
                + ", latitude=" + latitude
                + ", longitude=" + longitude
                + ", active=" + active
                + ", speed=" + speed
                + ", angle=" + angle
                + ", event=" + event
                + '}';
    }
}
