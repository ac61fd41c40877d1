package com.almetix.commons;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Stand-in for the maker's date helpers.
 */
public class KGDateUtils {
    public static String dateTime(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    public static String format2GMTTime(Date date, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    public static Date parse2Date(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** GeneralizedTime text such as 20261210193100Z or 20261210193100.123Z, read as GMT. */
    public static Date parseZ2Date(String text) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(text.substring(0, 14));
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static Date parseGMT2Date(String text) {
        return parseZ2Date(text);
    }

    public static int compareDate(Date date1, Date date2) {
        return date1.compareTo(date2);
    }
}
