package net.ixlerel.dev28822.app708857;

import java.util.Locale;

/**
 * Time labels of the players: "m:ss", or "h:mm:ss" from one hour on.
 */
public final class TimeFormatter {
    private TimeFormatter() { }

    public static String format(int ms) {
        // Whole seconds, cut down, e.g. 3,725,999 ms gives 3725 s, shown as "1:02:05".
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        // Under an hour the minutes are not padded, e.g. 59,999 ms gives "0:59" and 600,000 ms
        // gives "10:00".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
