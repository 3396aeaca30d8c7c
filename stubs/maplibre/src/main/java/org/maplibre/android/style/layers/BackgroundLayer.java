// Stand-in for the MapLibre Android renderer (stubs/maplibre): keeps state, draws nothing.
package org.maplibre.android.style.layers;

public class BackgroundLayer extends Layer {
    public BackgroundLayer(String id) {
        super(id, null);
    }

    public PropertyValue<String> getBackgroundColor() {
        return get("background-color");
    }

    public PropertyValue<Float> getBackgroundOpacity() {
        return get("background-opacity");
    }
}
