// Stand-in for the MapLibre Android renderer (stubs/maplibre): keeps state, draws nothing.
package org.maplibre.android.plugins.annotation;

import com.google.gson.JsonElement;

import org.maplibre.android.geometry.LatLng;

/**
 * Keeps only position, data and icon; MapLibre's SymbolOptions also sets text, sizes and more.
 */
public class SymbolOptions {
    private LatLng latLng;
    private JsonElement data;
    private String iconImage;

    public SymbolOptions withLatLng(LatLng latLng) {
        this.latLng = latLng;
        return this;
    }

    public SymbolOptions withData(JsonElement data) {
        this.data = data;
        return this;
    }

    public SymbolOptions withIconImage(String iconImage) {
        this.iconImage = iconImage;
        return this;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public JsonElement getData() {
        return data;
    }

    public String getIconImage() {
        return iconImage;
    }
}
