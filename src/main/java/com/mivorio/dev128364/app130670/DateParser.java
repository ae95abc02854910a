package com.mivorio.dev128364.app130670;

import android.text.format.DateUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates of feeds and of the app's own stamps. now() and format() give fixed-width UTC text
 * (yyyy-MM-dd'T'HH:mm:ss.SSS'Z') that sorts as text in time order; parse() reads that, RFC 822/1123
 * and ISO 8601 / RFC 3339 dates.
 */
public class DateParser {
    private static final String STAMP = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String[] PATTERNS = {
            STAMP,
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
            // "yy" reads a two-digit year as one from 80 years ago to 20 years ahead, a four-digit one as is
            "EEE, d MMM yy HH:mm:ss Z",
            "EEE, d MMM yy HH:mm:ss zzz",
            "EEE, d MMM yy HH:mm Z",
            "EEE, d MMM yy HH:mm zzz",
            "d MMM yy HH:mm:ss Z",
            "d MMM yy HH:mm:ss zzz",
            "d MMM yy HH:mm Z",
            "d MMM yy HH:mm zzz",
    };

    /** The current time as sortable text. */
    public static String now() {
        return format(new Date());
    }

    /** The date as sortable text, in now()'s format. */
    public static String format(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(STAMP, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** The date the text names, or null when it names none. Dates without a zone count as UTC. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String value = text.trim();
        // RFC 822 allows "UT" and "Z" as zones, and ISO 8601 a "Z" suffix
        value = value.replaceAll(" (UT|Z)$", " +0000").replaceAll("(\\d)Z$", "$1+00:00");
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value, position);
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        return null;
    }

    /** The date relative to now, e.g. "5 min. ago" or "Yesterday". */
    public static String formatRelative(Date date, Date now) {
        return DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
    }
}
