// Stand-in for the MapLibre Android renderer (stubs/maplibre): keeps state, draws nothing.
package org.maplibre.android.style.layers;

import java.util.HashMap;
import java.util.Map;

/** A style layer: its id, the source it reads and the properties set on it, by name. */
public abstract class Layer {
    private final String id;
    private final String sourceId;
    private final Map<String, PropertyValue<?>> properties = new HashMap<>();

    protected Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public String getId() {
        return id;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setProperties(PropertyValue<?>... properties) {
        for (PropertyValue<?> property : properties) {
            this.properties.put(property.name, property);
        }
    }

    /** Visible until set otherwise. */
    public PropertyValue<String> getVisibility() {
        PropertyValue<String> visibility = get("visibility");
        return visibility.isNull() ? new PropertyValue<>("visibility", Property.VISIBLE) : visibility;
    }

    /** The property set under this name; one whose value is null when none is. */
    @SuppressWarnings("unchecked")
    <T> PropertyValue<T> get(String name) {
        PropertyValue<?> property = properties.get(name);
        return property != null ? (PropertyValue<T>) property : new PropertyValue<>(name, null);
    }
}
