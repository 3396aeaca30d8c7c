package com.fenterio.vmms.android.internal.util;

import android.graphics.Color;

import java.util.Locale;

public class ColorUtil {
    public static String hexValue(Integer colorValue) {
        String hexString = null;
        if (colorValue != null) {
            // A negative int gives eight hex digits; "%6s" plus the replace left-pads shorter
            // values with zeros, so 0xFF gives "#0000ff".
            hexString = "#" + String.format(Locale.ENGLISH, "%6s", Integer.toHexString(colorValue)).replace(" ", "0");
        }
        // Drops a fully opaque alpha, so 0xFF00FF00 becomes "#00ff00"; any other alpha stays
        // "#aarrggbb". Null input returns null.
        if (hexString != null && hexString.length() == 9 && hexString.startsWith("#ff")) {
            hexString =  "#" + hexString.substring(3);
        }
        return hexString;
    }

    public static Integer parseColor(String hexString) {
        return Color.parseColor(hexString);
    }

}
