/*
 * Parses a fixed set of hex color strings into int colors once, when the class loads, through
 * ColorUtil; VMVenueStyleConstants copies several of them.
 */
package com.fenterio.vmms.android.model.Styling;

import com.fenterio.vmms.android.internal.util.ColorUtil;

/**
 * Holds default brand/color constants
 */
public class VMBrandConstants {

    /**
     * These fields are public and non-final, so callers can reassign them, but copies already
     * taken by VMVenueStyleConstants keep the old values.
     */
    public static int kBrandRed = ColorUtil.parseColor("#fa3c3c");
    public static int kBrandDarkRed = ColorUtil.parseColor("#b11c1c");
    public static int kBrandGreen = ColorUtil.parseColor("#159e31");
    public static int kBrandDarkGray = ColorUtil.parseColor("#424e4f");
    public static int kBrandBlue = ColorUtil.parseColor("#4688f1");

    public static int kButtonBlue = ColorUtil.parseColor("#007aff");
    public static int kButtonDarkBlue = ColorUtil.parseColor("#0262cb");


    /**  Prevent instantiation */
    private VMBrandConstants(){}
}
