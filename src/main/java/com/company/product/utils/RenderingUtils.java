package com.company.product.utils;

import java.util.Locale;

public class RenderingUtils {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};

    /**
     * @return the size with a binary unit, as "512 B" or "1.5 MB"
     */
    public static String prettyBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " " + UNITS[0];
        }
        int unit = (63 - Long.numberOfLeadingZeros(bytes)) / 10;
        return String.format(Locale.ROOT, "%.1f %s", bytes / (double) (1L << (unit * 10)), UNITS[unit]);
    }
}
