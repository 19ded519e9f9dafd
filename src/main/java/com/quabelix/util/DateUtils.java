/*
 * Turns epoch milliseconds into a local date and time in the JVM's default time zone, so the same
 * value reads differently in each zone.
 */
package com.quabelix.util;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

public final class DateUtils {

    private DateUtils() {
    }

    public static LocalDateTime toDateTime(long millis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
    }
}
