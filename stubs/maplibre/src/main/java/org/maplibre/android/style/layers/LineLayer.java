// Stand-in for the MapLibre Android renderer (stubs/maplibre): keeps state, draws nothing.
package org.maplibre.android.style.layers;

public class LineLayer extends FeatureLayer {
    public LineLayer(String id, String sourceId) {
        super(id, sourceId);
    }

    public PropertyValue<String> getLineColor() {
        return get("line-color");
    }
}
