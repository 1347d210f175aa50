/*
 * Shared date pattern giving timestamps with hyphen-separated date and time fields.
 */
package com.aldero.tellofpv;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class TimestampFormats {
    public static final DateFormat FILE_TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
}
