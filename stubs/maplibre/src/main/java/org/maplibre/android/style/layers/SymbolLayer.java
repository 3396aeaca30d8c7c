// Stand-in for the MapLibre Android renderer (stubs/maplibre): keeps state, draws nothing.
package org.maplibre.android.style.layers;

/**
 * Reads the text and icon properties set on the layer; unset ones give null here, where MapLibre
 * gives the style default.
 */
public class SymbolLayer extends FeatureLayer {
    public SymbolLayer(String id, String sourceId) {
        super(id, sourceId);
    }

    public PropertyValue<String> getTextField() {
        return get("text-field");
    }

    public PropertyValue<String> getTextColor() {
        return get("text-color");
    }

    public PropertyValue<String> getTextHaloColor() {
        return get("text-halo-color");
    }

    public PropertyValue<String> getIconImage() {
        return get("icon-image");
    }

    public PropertyValue<String[]> getTextFont() {
        return get("text-font");
    }

    public PropertyValue<Float> getTextSize() {
        return get("text-size");
    }

    public PropertyValue<Float> getTextHaloWidth() {
        return get("text-halo-width");
    }

    public PropertyValue<Float> getTextMaxWidth() {
        return get("text-max-width");
    }
}
