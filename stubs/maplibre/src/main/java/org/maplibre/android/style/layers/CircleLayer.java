// Stand-in for the MapLibre Android renderer (stubs/maplibre): keeps state, draws nothing.
package org.maplibre.android.style.layers;

public class CircleLayer extends FeatureLayer {
    public CircleLayer(String id, String sourceId) {
        super(id, sourceId);
    }
}
