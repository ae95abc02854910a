package com.mivorio.dev128364.app130670;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Player times ("m:ss", "h:mm:ss") and byte sizes as shown on the audio screens. */
public final class TimeFormat {
    private TimeFormat() {
    }

    /** A position or duration in milliseconds; negative counts as 0. */
    public static String format(int millis) {
        return formatSeconds(Math.max(millis, 0) / 1000);
    }

    public static String formatSeconds(int seconds) {
        seconds = Math.max(seconds, 0);
        int h = seconds / 3600;
        int m = (seconds / 60) % 60;
        int s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
    }

    /** A byte count put into a format with one %s, e.g. "Downloading %s". */
    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /** Done and total byte counts put into a format with two %s, e.g. "%1$s of %2$s". */
    public static String formatProgress(Context context, long done, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, done), Formatter.formatShortFileSize(context, total));
    }

    /** A byte count scaled to KiB so that it fits a ProgressBar's int. */
    public static int scaleBytes(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, bytes / 1024);
    }
}
