/*
 * Holds an annotation's position, id, HTML element and popup HTML, along with optional MapLibre
 * handles and a bitmap icon, and turns them into a JSONObject with the keys id, location,
 * htmlElement and popupHtml. The HTML element can come from setHtml, from setIconPath, or from a
 * bitmap icon that toJSONObject turns into an inline PNG img tag. When a bitmap is present, that
 * last source replaces the other two each time serialisation runs. Subclasses extend the JSON by
 * starting from super.toJSONObject.
 */
package com.fenterio.vmms.android.annotations;

import android.graphics.Bitmap;
import android.util.Base64;

import com.fenterio.vmms.util.logging.BaseLogger;
import com.fenterio.vmms.wayfinding.model.LatLng;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.annotations.Icon;
import org.maplibre.android.annotations.Marker;
import org.maplibre.android.plugins.annotation.Symbol;

public class MapAnnotation {

    @Deprecated
    private Marker marker;
    @Deprecated
    private Icon icon;
    private LatLng position;
    private String id;
    private String html;
    private String popupHtml;
    private Symbol symbol;
    private Bitmap bitmapIcon;


    /**
     * Divisor applied to the bitmap's pixel size to get the img tag's width and height; 1.0 keeps
     * the pixel size.
     */
    private float iconScale = 1.0f;

    @Deprecated
    public Marker getMarker() {
        return marker;
    }

    @Deprecated
    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    @Deprecated
    public Icon getIcon() { return icon; }

    @Deprecated
    public void setIcon(Icon icon) { this.icon = icon; }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    /**
     * Builds a new MapLibre LatLng on each call; position must be set first, because its fields
     * are read directly.
     */
    public org.maplibre.android.geometry.LatLng getMapboxPosition() {
        return new org.maplibre.android.geometry.LatLng(position.latitude, position.longitude);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getPopupHtml() {
        return popupHtml;
    }

    public void setPopupHtml(String popupHtml) {
        this.popupHtml = popupHtml;
    }

    /**
     * Wraps the path in an img tag and replaces any html set earlier.
     */
    public void setIconPath(String iconPath) {
        String iconHtml = "<img src=\"" + iconPath + "\"/>";
        setHtml(iconHtml);
    }

    public Symbol getSymbol() { return symbol; }

    public void setSymbol(Symbol symbol) { this.symbol = symbol; }

    public Bitmap getBitmapIcon() { return bitmapIcon; }

    public void setBitmapIcon(Bitmap bitmapIcon) { this.bitmapIcon = bitmapIcon; }

    public float getIconScale() { return iconScale; }

    /**
     * Values at or below 0.01, including zero and negatives, are ignored and the previous scale is
     * kept, which keeps the divisor in toJSONObject above zero.
     */
    public void setIconScale(float iconScale) {
        if (iconScale > 0.01f) {
            this.iconScale = iconScale;
        }
    }

    /**
     * Builds a new JSONObject each time. The id falls back to "(NULL)", htmlElement and popupHtml
     * fall back to "", and a null position leaves location out, because org.json removes a key
     * that is put with null. A JSONException is logged and the partly filled object is still
     * returned.
     */
    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            // With a bitmap set, every call overwrites html, so anything set earlier with setHtml
            // or setIconPath is lost.
            if (bitmapIcon != null) {
                BaseLogger.logInfo("Setting bitmap icon for annotation with id: '" + getId() + "' to size: " + bitmapIcon.getWidth() + "x" + bitmapIcon.getHeight() + ", scale = " + getIconScale());
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 has no effect; the whole image is
                // re-encoded on each call.
                bitmapIcon.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                // Get base64 representation
                String base64String = Base64.encodeToString(byteArray, android.util.Base64.DEFAULT);
                // Get data base64
                String imageDataHTML = "data:image/png;base64," + base64String;
                // Float division sets the displayed size. For example, a 96x96 bitmap at scale 2.0
                // gives width="48.0" and height="48.0".
                String iconHtml = "<img src=\"" + imageDataHTML + "\" width=\"" + (bitmapIcon.getWidth() / getIconScale()) + "\" height=\"" + (bitmapIcon.getHeight() / getIconScale()) + "\"/>";
                setHtml(iconHtml);
            }
            // id
            obj.put("id", getId() != null ? getId() : "(NULL)");
            // location
            obj.put("location", (getPosition() != null ? getPosition().toJSONObject() : null));
            // htmlElement
            obj.put("htmlElement", getHtml() != null ? getHtml() : "");
            // popupHtml
            obj.put("popupHtml", getPopupHtml() != null ? getPopupHtml() : "");
        } catch (JSONException e) {
            BaseLogger.logError("Error creating json object for MapAnnotation with id: '" + getId() + "', error: '" + e.getMessage() + "'");
        }
        return obj;
    }
}
