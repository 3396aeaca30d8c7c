// Stand-in for the MapLibre Android renderer (stubs/maplibre): keeps state, draws nothing.
package org.maplibre.android.style.sources;

import java.util.HashMap;

/** GeoJSON source options by their style-specification names. */
public class GeoJsonOptions extends HashMap<String, Object> {
    public GeoJsonOptions withTolerance(float tolerance) {
        put("tolerance", tolerance);
        return this;
    }
}
