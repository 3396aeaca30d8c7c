// Stand-in for the MapLibre Android renderer (stubs/maplibre): keeps state, draws nothing.
package org.maplibre.android.style.layers;

public class FillLayer extends FeatureLayer {
    public FillLayer(String id, String sourceId) {
        super(id, sourceId);
    }

    public PropertyValue<String> getFillColor() {
        return get("fill-color");
    }

    public int getFillColorAsInt() {
        PropertyValue<String> fillColor = getFillColor();
        // MapLibre returns the style default, opaque black, for an unset fill-color rather than
        // throwing.
        if (fillColor.isNull()) {
            throw new IllegalStateException("fill-color is not set on " + getId());
        }
        return PropertyFactory.toColor(fillColor.value);
    }
}
