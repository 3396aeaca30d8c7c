/*
 * Holds the route line styling for a venue in a plain and a highlighted variant, each with stroke
 * width and its min and max, color, alpha, and arrow size and colors. VenueStyle fills it through
 * the setters while parsing a style file and reads the widths back from it to derive the min and
 * max values. toJSONObject writes it out under the same keys the parser reads. Every field is a
 * boxed type and stays null when the file does not set it.
 */
package com.fenterio.vmms.android.model.Styling;

import com.fenterio.vmms.android.internal.util.ColorUtil;
import com.fenterio.vmms.util.logging.BaseLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class VenueWayfindingStyle {

    /**
     * The single width from 1.0 files; in 1.1 and later it serves only as the fallback for the min
     * and max widths.
     */
    private Float pathStrokeWidth;
    /**
     * Set to pathStrokeWidth by the 1.0 parse and, for 1.1 files and later, replaced by
     * path-stroke-min-width when that key is given.
     */
    private Float pathStrokeMinWidth = null;
    private Float pathStrokeMaxWidth = null;

    /**
     * Packed color as produced by ColorUtil.parseColor, turned back into hex text by
     * ColorUtil.hexValue on output.
     */
    private Integer pathStrokeColor;
    private Float pathStrokeAlpha;

    private Integer pathArrowFillColor;
    private Integer pathArrowStrokeColor;
    private Float pathArrowSize;

    /**
     * Same roles as the plain path fields above, for the highlighted route.
     */
    private Float highlightedPathStrokeWidth;
    private Float highlightedPathStrokeMinWidth = null;
    private Float highlightedPathStrokeMaxWidth = null;

    private Integer highlightedPathStrokeColor;
    private Float highlightedPathStrokeAlpha;

    private Integer highlightedPathArrowFillColor;
    private Integer highlightedPathArrowStrokeColor;
    private Float highlightedPathArrowSize;

    /**
     * org.json's put with a null value removes the key, so number fields the style file never set
     * are left out of the result instead of being written as null. A JSONException is logged and
     * the object built so far is returned.
     */
    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("path-stroke-width", pathStrokeWidth);
            obj.put("path-stroke-min-width", pathStrokeMinWidth);
            obj.put("path-stroke-max-width", pathStrokeMaxWidth);
            obj.put("path-stroke-color", ColorUtil.hexValue(pathStrokeColor));
            obj.put("path-stroke-alpha", pathStrokeAlpha);

            obj.put("path-arrow-size", pathArrowSize);
            obj.put("path-arrow-fill-color", ColorUtil.hexValue(pathArrowFillColor));
            obj.put("path-arrow-stroke-color", ColorUtil.hexValue(pathArrowStrokeColor));

            obj.put("highlighted-path-stroke-width", highlightedPathStrokeWidth);
            obj.put("highlighted-path-stroke-min-width", highlightedPathStrokeMinWidth);
            obj.put("highlighted-path-stroke-max-width", highlightedPathStrokeMaxWidth);
            obj.put("highlighted-path-stroke-color", ColorUtil.hexValue(highlightedPathStrokeColor));
            obj.put("highlighted-path-stroke-alpha", highlightedPathStrokeAlpha);

            obj.put("highlighted-path-arrow-size", highlightedPathArrowSize);
            obj.put("highlighted-path-arrow-fill-color", ColorUtil.hexValue(highlightedPathArrowFillColor));
            obj.put("highlighted-path-arrow-stroke-color", ColorUtil.hexValue(highlightedPathArrowStrokeColor));

        } catch (JSONException e) {
            BaseLogger.logError("Error creating json object for VenueWayfindingStyle, error: '" + e.getMessage() + "'");
        }

        return obj;
    }

    public Float getPathStrokeWidth() {
        return pathStrokeWidth;
    }

    public void setPathStrokeWidth(Float pathStrokeWidth) {
        this.pathStrokeWidth = pathStrokeWidth;
    }

    public Float getPathStrokeAlpha() {
        return pathStrokeAlpha;
    }

    public void setPathStrokeAlpha(Float pathStrokeAlpha) {
        this.pathStrokeAlpha = pathStrokeAlpha;
    }

    public Float getHighlightedPathStrokeWidth() {
        return highlightedPathStrokeWidth;
    }

    public void setHighlightedPathStrokeWidth(Float highlightedPathStrokeWidth) {
        this.highlightedPathStrokeWidth = highlightedPathStrokeWidth;
    }

    public Float getHighlightedPathStrokeAlpha() {
        return highlightedPathStrokeAlpha;
    }

    public void setHighlightedPathStrokeAlpha(Float highlightedPathStrokeAlpha) {
        this.highlightedPathStrokeAlpha = highlightedPathStrokeAlpha;
    }

    public Integer getPathStrokeColor() {
        return pathStrokeColor;
    }

    public void setPathStrokeColor(Integer pathStrokeColor) {
        this.pathStrokeColor = pathStrokeColor;
    }

    public Integer getHighlightedPathStrokeColor() {
        return highlightedPathStrokeColor;
    }

    public void setHighlightedPathStrokeColor(Integer highlightedPathStrokeColor) {
        this.highlightedPathStrokeColor = highlightedPathStrokeColor;
    }

    public void setPathArrowFillColor(Integer pathArrowFillColor) {
        this.pathArrowFillColor = pathArrowFillColor;
    }

    public Float getPathStrokeMinWidth() {
        return pathStrokeMinWidth;
    }

    /**
     * VenueStyle may call this twice for one file: first with the plain width, then with the
     * parsed min width or that same plain width.
     */
    public void setPathStrokeMinWidth(Float pathStrokeMinWidth) {
        this.pathStrokeMinWidth = pathStrokeMinWidth;
    }

    public Float getPathStrokeMaxWidth() {
        return pathStrokeMaxWidth;
    }

    public void setPathStrokeMaxWidth(Float pathStrokeMaxWidth) {
        this.pathStrokeMaxWidth = pathStrokeMaxWidth;
    }

    public Integer getPathArrowFillColor() {
        return pathArrowFillColor;
    }

    public Integer getPathArrowStrokeColor() {
        return pathArrowStrokeColor;
    }

    public void setPathArrowStrokeColor(Integer pathArrowStrokeColor) {
        this.pathArrowStrokeColor = pathArrowStrokeColor;
    }

    public Float getPathArrowSize() {
        return pathArrowSize;
    }

    /**
     * Set only when a 1.1 or newer file is parsed, so it stays null for 1.0 styles.
     */
    public void setPathArrowSize(Float pathArrowSize) {
        this.pathArrowSize = pathArrowSize;
    }

    public Float getHighlightedPathStrokeMinWidth() {
        return highlightedPathStrokeMinWidth;
    }

    public void setHighlightedPathStrokeMinWidth(Float highlightedPathStrokeMinWidth) {
        this.highlightedPathStrokeMinWidth = highlightedPathStrokeMinWidth;
    }

    public Float getHighlightedPathStrokeMaxWidth() {
        return highlightedPathStrokeMaxWidth;
    }

    public void setHighlightedPathStrokeMaxWidth(Float highlightedPathStrokeMaxWidth) {
        this.highlightedPathStrokeMaxWidth = highlightedPathStrokeMaxWidth;
    }

    public Integer getHighlightedPathArrowFillColor() {
        return highlightedPathArrowFillColor;
    }

    public void setHighlightedPathArrowFillColor(Integer highlightedPathArrowFillColor) {
        this.highlightedPathArrowFillColor = highlightedPathArrowFillColor;
    }

    public Integer getHighlightedPathArrowStrokeColor() {
        return highlightedPathArrowStrokeColor;
    }

    public void setHighlightedPathArrowStrokeColor(Integer highlightedPathArrowStrokeColor) {
        this.highlightedPathArrowStrokeColor = highlightedPathArrowStrokeColor;
    }

    public Float getHighlightedPathArrowSize() {
        return highlightedPathArrowSize;
    }

    /**
     * Like pathArrowSize, set only for 1.1 and newer styles, from highlighted-path-arrow-size.
     */
    public void setHighlightedPathArrowSize(Float highlightedPathArrowSize) {
        this.highlightedPathArrowSize = highlightedPathArrowSize;
    }
}
