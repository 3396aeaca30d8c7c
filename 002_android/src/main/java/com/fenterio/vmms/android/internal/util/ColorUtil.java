package com.fenterio.vmms.android.internal.util;

import android.graphics.Color;

import java.util.Locale;

public class ColorUtil {
    public static String hexValue(Integer colorValue) {
        String hexString = null;
        if (colorValue != null) {
            // "%8s" plus the replace left-pads to eight hex digits with zeros, so the alpha is
            // always written: 0x05112233 gives "#05112233" and 0xFF gives "#000000ff".
            hexString = "#" + String.format(Locale.ENGLISH, "%8s", Integer.toHexString(colorValue)).replace(" ", "0");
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
