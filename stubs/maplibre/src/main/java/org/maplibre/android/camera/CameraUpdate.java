// Stand-in for the MapLibre Android renderer (stubs/maplibre): keeps state, draws nothing.
package org.maplibre.android.camera;

import org.maplibre.android.maps.MapLibreMap;

public final class CameraUpdate {
    private final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }

    /** The camera the map moves to: the fields this update sets, the map's own for the rest. */
    public CameraPosition getCameraPosition(MapLibreMap map) {
        CameraPosition now = map.getCameraPosition();
        return new CameraPosition(
                position.target != null ? position.target : now.target,
                Double.isNaN(position.zoom) ? now.zoom : position.zoom,
                Double.isNaN(position.tilt) ? now.tilt : position.tilt,
                Double.isNaN(position.bearing) ? now.bearing : position.bearing);
    }
}
