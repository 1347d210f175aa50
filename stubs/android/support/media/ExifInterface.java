/*
 * Stand-in for the support library's android.support.media.ExifInterface (not served by Maven
 * Central). It builds on the platform android.media.ExifInterface and adds the two members the app
 * calls that the platform class lacks: setGpsInfo and setAltitude.
 */
package android.support.media;

import android.location.Location;

import java.io.IOException;
import java.io.InputStream;

public class ExifInterface extends android.media.ExifInterface {

    /**
     * The platform class knows this tag (0x8827) by its older name.
     */
    public static final String TAG_PHOTOGRAPHIC_SENSITIVITY = TAG_ISO_SPEED_RATINGS;

    public ExifInterface(String filename) throws IOException {
        super(filename);
    }

    public ExifInterface(InputStream inputStream) throws IOException {
        super(inputStream);
    }

    /**
     * Writes latitude, longitude and the fix time of the location as EXIF GPS tags. A null
     * location leaves the tags as they are.
     */
    public void setGpsInfo(Location location) {
        if (location == null) {
            return;
        }
        // Unlike the support library, which also writes the location's altitude and speed, this
        // writes position, provider and fix time only.
        setAttribute(TAG_GPS_LATITUDE, toRational(location.getLatitude()));
        setAttribute(TAG_GPS_LATITUDE_REF, location.getLatitude() >= 0 ? "N" : "S");
        setAttribute(TAG_GPS_LONGITUDE, toRational(location.getLongitude()));
        setAttribute(TAG_GPS_LONGITUDE_REF, location.getLongitude() >= 0 ? "E" : "W");
        setAttribute(TAG_GPS_PROCESSING_METHOD, location.getProvider());
        java.text.SimpleDateFormat date = new java.text.SimpleDateFormat("yyyy:MM:dd", java.util.Locale.US);
        java.text.SimpleDateFormat time = new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US);
        date.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        time.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        setAttribute(TAG_GPS_DATESTAMP, date.format(location.getTime()));
        setAttribute(TAG_GPS_TIMESTAMP, time.format(location.getTime()));
    }

    /**
     * Writes the altitude in metres; below sea level sets the altitude reference to 1.
     */
    public void setAltitude(double altitude) {
        setAttribute(TAG_GPS_ALTITUDE, Math.round(Math.abs(altitude) * 100) + "/100");
        setAttribute(TAG_GPS_ALTITUDE_REF, altitude >= 0 ? "0" : "1");
    }

    /**
     * Degrees as the "d/1,m/1,s/1000" rational triple EXIF uses.
     */
    private static String toRational(double coordinate) {
        double value = Math.abs(coordinate);
        int degrees = (int) value;
        value = (value - degrees) * 60;
        int minutes = (int) value;
        long millis = Math.round((value - minutes) * 60000);
        return degrees + "/1," + minutes + "/1," + millis + "/1000";
    }
}
