// Stand-in for the MapLibre Android renderer (stubs/maplibre): keeps state, draws nothing.
package org.maplibre.android.maps;

import android.graphics.Bitmap;

import com.google.gson.JsonParser;

import org.maplibre.android.style.layers.CannotAddLayerException;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.CannotAddSourceException;
import org.maplibre.android.style.sources.Source;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A loaded style: its layers bottom to top, its sources and its images. Like the real one it
 * refuses a second source or layer with the same id, a layer placed next to an unknown one, and
 * the removal of a source that a layer still reads.
 */
public class Style {
    private final String uri;
    private final List<Layer> layers = new ArrayList<>();
    private final List<Source> sources = new ArrayList<>();
    private final Map<String, Bitmap> images = new HashMap<>();

    /**
     * Stays usable after setStyle has replaced it, unlike MapLibre, whose Style methods throw
     * IllegalStateException once a newer style is loading or loaded.
     */
    Style(String uri) {
        this.uri = uri;
    }

    /** Why a style URI cannot load, or null when it can. */
    static String check(String uri) {
        if (uri == null || uri.isEmpty()) {
            return "No style URI given";
        }
        if (!uri.startsWith("file:")) {
            return null;
        }
        try {
            String json = new String(Files.readAllBytes(Paths.get(URI.create(uri))), StandardCharsets.UTF_8);
            JsonParser.parseString(json).getAsJsonObject();
            return null;
        } catch (Exception e) {
            return "Failed to load style " + uri + ": " + e;
        }
    }

    public String getUri() {
        return uri;
    }

    public void addImage(String name, Bitmap image) {
        images.put(name, image);
    }

    public void removeImage(String name) {
        images.remove(name);
    }

    public Bitmap getImage(String name) {
        return images.get(name);
    }

    public void addLayer(Layer layer) {
        addLayerAt(layer, layers.size());
    }

    public void addLayerAt(Layer layer, int index) {
        if (getLayer(layer.getId()) != null) {
            throw new CannotAddLayerException("Layer " + layer.getId() + " already exists");
        }
        if (index < 0 || index > layers.size()) {
            throw new CannotAddLayerException("Cannot add layer " + layer.getId() + " at index " + index);
        }
        layers.add(index, layer);
    }

    public void addLayerAbove(Layer layer, String above) {
        addLayerAt(layer, indexOf(above, layer) + 1);
    }

    public void addLayerBelow(Layer layer, String below) {
        addLayerAt(layer, indexOf(below, layer));
    }

    private int indexOf(String sibling, Layer layer) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getId().equals(sibling)) {
                return i;
            }
        }
        throw new CannotAddLayerException("Could not find layer " + sibling + " to place layer " + layer.getId() + " next to");
    }

    public Layer getLayer(String id) {
        for (Layer layer : layers) {
            if (layer.getId().equals(id)) {
                return layer;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Layer> T getLayerAs(String id) {
        return (T) getLayer(id);
    }

    public List<Layer> getLayers() {
        return new ArrayList<>(layers);
    }

    public boolean removeLayer(String id) {
        Layer layer = getLayer(id);
        return layer != null && layers.remove(layer);
    }

    public boolean removeLayer(Layer layer) {
        return layers.remove(layer);
    }

    public void addSource(Source source) {
        if (getSource(source.getId()) != null) {
            throw new CannotAddSourceException("Source " + source.getId() + " already exists");
        }
        sources.add(source);
    }

    public Source getSource(String id) {
        for (Source source : sources) {
            if (source.getId().equals(id)) {
                return source;
            }
        }
        return null;
    }

    public List<Source> getSources() {
        return new ArrayList<>(sources);
    }

    public boolean removeSource(Source source) {
        for (Layer layer : layers) {
            if (source.getId().equals(layer.getSourceId())) {
                return false;
            }
        }
        return sources.remove(source);
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }
}
