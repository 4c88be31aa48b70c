package com.cytavel.lagumandarin.offline;

/** The time format under the name Audio545273 uses. */
public final class AndromoUtils {
    private AndromoUtils() {
    }

    public static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }
}
