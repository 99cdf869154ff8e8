/*
 * Formats and parses the one pattern "yyyy-MM-dd HH:mm:ss" through a single shared formatter,
 * reading times in the JVM default zone.
 */
package kr.soltadex.common.util;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Conversions between "yyyy-MM-dd HH:mm:ss" strings, LocalDateTime and Date.
 */
public class DateSwitchUtil {
    /**
     * DateTimeFormatter is immutable and thread-safe, so one static instance can serve every call.
     */
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static String getCurrentDate() {
        return toString(LocalDateTime.now());
    }

    public static String toString(LocalDateTime t) {
        return t.format(FORMAT);
    }

    /**
     * Text not in the exact pattern, for example without its seconds part, throws
     * DateTimeParseException.
     */
    public static Date parseDate(String s) {
        return Date.from(LocalDateTime.parse(s, FORMAT).atZone(ZoneId.systemDefault()).toInstant());
    }
}
