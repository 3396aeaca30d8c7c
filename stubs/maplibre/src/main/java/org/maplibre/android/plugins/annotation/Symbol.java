// Stand-in for the MapLibre Android renderer (stubs/maplibre): keeps state, draws nothing.
package org.maplibre.android.plugins.annotation;

import com.google.gson.JsonElement;

import org.maplibre.android.geometry.LatLng;

/**
 * Fixed once created, unlike MapLibre's Symbol, which has setters for its position, icon image and
 * data.
 */
public class Symbol {
    private final long id;
    private final LatLng latLng;
    private final JsonElement data;
    private final String iconImage;

    Symbol(long id, SymbolOptions options) {
        this.id = id;
        this.latLng = options.getLatLng();
        this.data = options.getData();
        this.iconImage = options.getIconImage();
    }

    public long getId() {
        return id;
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
