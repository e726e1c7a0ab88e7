/*
 * Returns the current date and time from Joda-Time in the default time zone.
 */
package com.company.product.utils;

import org.joda.time.DateTime;

public class DatetimeUtils {

    public static DateTime getCurrentDatetime() {
        return DateTime.now();
    }
}
