/*
 * Holds default venue style values, each computed once when the class loads: fill and outline
 * colors parsed from hex strings, label font settings, wayfinding path alpha, widths and zoom
 * bounds, and outline zoom and width ranges. Many entries copy another constant instead of parsing
 * their own value. Floor label settings feed the generic font defaults, and the plain path values
 * feed the highlighted path. VenueLayerStyle reads the font name and stroke width from here when
 * it builds text styles.
 */
package com.fenterio.vmms.android.model.Styling;

import com.fenterio.vmms.android.internal.util.ColorUtil;

/**
 * Holds constants so that colors can be used consistantly across all styling.
 */
public class VMVenueStyleConstants {

    /**
     * Every field is static and non-final, so the initializers below that copy another field take
     * a snapshot; reassigning the source later does not change the copy.
     */
    public static int kDefaultStyleBackgroundColor = ColorUtil.parseColor("#c9c9c9");
    public static int kDefaultStyleUnitFillColor = ColorUtil.parseColor("#efefef");
    public static int kDefaultStyleWalkwayFillColor = ColorUtil.parseColor("#ffffff");
    public static int kDefaultStyleOpenToBelowFillColor = ColorUtil.parseColor("#b3bcbc");
    public static int kDefaultStyleWaterFillColor = ColorUtil.parseColor("#51b9ea");
    public static int kDefaultStyleOutlineFillColor = ColorUtil.parseColor("#424e4f");
    public static int kDefaultStyleStairwellElevatorDefaultFillColor = ColorUtil.parseColor("#dcf4dd");
    public static int kDefaultStyleVenueFillColor = ColorUtil.parseColor("#d3e0d9");
    public static int kDefaultStyleOutlineColor = ColorUtil.parseColor("#15446b");
    public static int kDefaultStyleSelectedUnitFillColor = ColorUtil.parseColor("#b0ccf8");

    /**
     * This name is put on every style that VenueLayerStyle.createWithTextPropertiesValue builds.
     */
    public static String kDefaultStyleFontName = "Open Sans Regular";

    public static float kDefaultStyleFloorLabelFontSize = 16.0f;
    public static float kDefaultStyleFloorLabelMaxTextWidth = 4.0f;
    /**
     * Reading a VMBrandConstants value here makes that class initialize first, so its parsed color
     * is ready.
     */
    public static int kDefaultStyleFloorLabelFontColor = VMBrandConstants.kBrandDarkGray;
    public static int kDefaultStyleFloorLabelStrokeColor = ColorUtil.parseColor("#ffffff");

    public static float kDefaultStyleBuildingLabelFontSize = 21.0f;
    public static float kDefaultStyleBuildingLabelMaxTextWidth = 10.0f;
    public static int kDefaultStyleBuildingLabelFontColor = ColorUtil.parseColor("#ffffff");
    public static int kDefaultStyleBuildingLabelStrokeColor = VMBrandConstants.kBrandDarkGray;


    /**
     * The generic font defaults repeat the floor label settings, e.g. kDefaultStyleFontSize starts
     * at 16.0f and kDefaultStyleMaxTextWidth at 4.0f. Static initializers run top to bottom, so
     * these lines must stay below the fields they copy.
     */
    public static float kDefaultStyleFontSize = kDefaultStyleFloorLabelFontSize;
    public static int kDefaultStyleFontColor = VMVenueStyleConstants.kDefaultStyleFloorLabelFontColor;
    public static int kDefaultStyleFontStrokeColor = VMVenueStyleConstants.kDefaultStyleFloorLabelStrokeColor;
    /**
     * VenueLayerStyle.createWithTextPropertiesValue puts this stroke width on every text style it
     * creates.
     */
    public static float kDefaultStyleFontStrokeWidth = 1.5f;
    public static float kDefaultStyleMaxTextWidth = kDefaultStyleFloorLabelMaxTextWidth;

    public static float kDefaultStyleWayfindingPathAlpha = 0.3f;
    /**
     * Min and max values come in pairs, each pair forming a range. For example, the path stroke
     * goes from 2.0f to 40.0f and the arrow outline from 1.0f to 10.0f, both over zoom 18.0f to
     * 25.0f.
     */
    public static float kDefaultStyleWayfindingPathMinStrokeWidth = 2.0f;
    public static float kDefaultStyleWayfindingPathMaxStrokeWidth = 40.0f;
    public static float kDefaultStyleWayfindingPathArrowOutlineMinStrokeWidth = 1.0f;
    public static float kDefaultStyleWayfindingPathArrowOutlineMaxStrokeWidth = 10.0f;
    public static float kDefaultStyleWayfindingPathMinZoom = 18.0f;
    public static float kDefaultStyleWayfindingPathMaxZoom = 25.0f;
    public static int kDefaultStyleWayfindingPathStrokeColor = VMBrandConstants.kBrandBlue;
    public static int kDefaultStyleWayfindingPathArrowFillColor = VMBrandConstants.kBrandBlue;
    public static int kDefaultStyleWayfindingPathArrowOutlineColor = ColorUtil.parseColor("#ffffff");
    public static float kDefaultStyleWayfindingPathArrowOutlineMinZoom = 18.0f;
    public static float kDefaultStyleWayfindingPathArrowOutlineMaxZoom = 25.0f;

    /**
     * The highlighted path differs from the plain path only in alpha, 1.0f against 0.3f. Every
     * width and color below is copied from the plain path values at class load.
     */
    public static float kDefaultStyleWayfindingHighlightedPathAlpha = 1.0f;
    public static float kDefaultStyleWayfindingHighlightedPathMinStrokeWidth = kDefaultStyleWayfindingPathMinStrokeWidth;
    public static float kDefaultStyleWayfindingHighlightedPathMaxStrokeWidth = kDefaultStyleWayfindingPathMaxStrokeWidth;
    public static float kDefaultStyleWayfindingHighlightedPathArrowOutlineMinStrokeWidth = kDefaultStyleWayfindingPathArrowOutlineMinStrokeWidth;
    public static float kDefaultStyleWayfindingHighlightedPathArrowOutlineMaxStrokeWidth = kDefaultStyleWayfindingPathArrowOutlineMaxStrokeWidth;
    public static int kDefaultStyleWayfindingHighlightedPathStrokeColor = kDefaultStyleWayfindingPathStrokeColor;
    public static int kDefaultStyleWayfindingHighlightedPathArrowFillColor = kDefaultStyleWayfindingPathArrowFillColor;
    public static int kDefaultStyleWayfindingHighlightedPathArrowOutlineColor = kDefaultStyleWayfindingPathArrowOutlineColor;

    /**
     * The outline width range is 0.1f to 2.0f across zoom 15.0f to 22.0f. VenueLayerStyle has
     * matching outline fields, which start out null.
     */
    public static float kDefaultOutlineMinZoom = 15.0f;
    public static float kDefaultOutlineMaxZoom = 22.0f;
    public static float kDefaultOutlineMinWidth = 0.1f;
    public static float kDefaultOutlineMaxWidth = 2.0f;


}
