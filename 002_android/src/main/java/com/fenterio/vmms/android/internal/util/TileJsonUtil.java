/*
 * Builds MapLibre TileSet descriptions for a vector tile source from a config id, one tile URL
 * template, a zoom range and a data version. The shorter overload supplies a default version.
 * Bounds, when given, are read and written to a warning log but are not applied to the TileSet.
 */
package com.fenterio.vmms.android.internal.util;

import com.fenterio.vmms.util.logging.BaseLogger;
import com.fenterio.vmms.wayfinding.model.LatLngBounds;

import java.util.Locale;

import org.maplibre.android.style.sources.TileSet;

public class TileJsonUtil {
    private static final String TILE_JSON_VERSION = "2.2.0";
    private static final String DEFAULT_VMD_VERSION = "1.0.0";
    private static final String DEFAULT_JSON_FILENAME = "tilejson";

    public static TileSet createConfigURLWithBounds(String cfgId, String tileURL, LatLngBounds bounds, Float minZoom, float maxZoom) {
        return createConfigURLWithBounds(cfgId, tileURL, bounds, minZoom, maxZoom, DEFAULT_VMD_VERSION);
    }

    public static TileSet createConfigURLWithBounds(String cfgId, String tileURL, LatLngBounds bounds, Float minZoom, Float maxZoom, String vmdVersion) {
        // The TileJSON spec version is fixed, and the single URL is wrapped as a one-element tiles
        // array.
        TileSet ts = new TileSet(TILE_JSON_VERSION, new String[] {tileURL});
        ts.setMinZoom(minZoom);
        ts.setMaxZoom(maxZoom);
        // This is the data version passed in by the caller, separate from the spec version given
        // to the constructor.
        ts.setVersion(vmdVersion);
        ts.setName(cfgId);
        if (bounds != null) {
            float west = (float) bounds.southwest.longitude;
            float south = (float) bounds.southwest.latitude;
            float east = (float) bounds.northeast.longitude;
            float north = (float) bounds.northeast.latitude;
            BaseLogger.logWarn(String.format(Locale.ENGLISH, "Skipping TileSet.setBounds() for %s due to MapLibre 11.6.1 bug (bounds: west=%f, south=%f, east=%f, north=%f)", cfgId, west, south, east, north));
        }
        return ts;
    }

    private static String convertBoundsToString(LatLngBounds bounds) {
        return String.format(Locale.ENGLISH, "%f, %f, %f, %f", bounds.southwest.longitude, bounds.southwest.latitude, bounds.northeast.longitude, bounds.northeast.latitude);
    }
}
