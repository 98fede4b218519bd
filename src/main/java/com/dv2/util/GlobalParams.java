package com.dv2.util;

import java.util.Locale;

public class GlobalParams {
    // The display's shorter side in px, and the file grid's cell and cell content widths (3 columns)
    public static int WIDTH_PORTRAIT = 0;
    public static int ALBUM_ITEM_WIDTH = 0;
    public static int ALBUM_ITEM_CONTENT_WIDTH = 0;

    /**
     * One decimal in the largest unit the size reaches, e.g. 1.5G, 300.0M, 12.0K; below 1K, 512B.
     */
    public static String fileSizeLongToString(long bytes) {
        String[] units = {"G", "M", "K"};
        for (int i = 0; i < units.length; i++) {
            double unit = Math.pow(1024, units.length - i);
            if (bytes >= unit) {
                return String.format(Locale.US, "%.1f%s", bytes / unit, units[i]);
            }
        }
        return bytes + "B";
    }

    // 3725 -> "01:02:05"
    public static String secToTime(int sec) {
        return String.format(Locale.US, "%02d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60);
    }
}
