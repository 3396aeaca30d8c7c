// Stand-in for the MapLibre Android renderer (stubs/maplibre): keeps state, draws nothing.
package org.maplibre.android.annotations;

import org.maplibre.android.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Polyline {
    /**
     * Fixed once built, unlike MapLibre's Polyline, whose points, color and width have setters.
     */
    private final List<LatLng> points;
    private final int color;
    private final float alpha;
    private final float width;

    Polyline(PolylineOptions options) {
        points = new ArrayList<>(options.points);
        color = options.color;
        alpha = options.alpha;
        width = options.width;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public float getAlpha() {
        return alpha;
    }

    public float getWidth() {
        return width;
    }
}
