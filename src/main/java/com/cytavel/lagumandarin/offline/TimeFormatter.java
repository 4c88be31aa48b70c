/*
 * Truncates to whole seconds, so 3,725,000 ms gives 1:02:05 and 59,999 ms gives 0:59; Locale.US
 * keeps the digits ASCII.
 */
package com.cytavel.lagumandarin.offline;

import java.util.Locale;

/** Writes a position or duration for the player: m:ss, or h:mm:ss from an hour on. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600, minutes = seconds / 60 % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
