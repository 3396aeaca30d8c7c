// Stand-in for the MapLibre Android renderer (stubs/maplibre): keeps state, draws nothing.
package org.maplibre.android.plugins.annotation;

import android.util.LongSparseArray;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the symbols made on one map, by id, and the listeners for clicks on them. Like the real
 * one it hears the map's clicks: a click on a symbol (nothing is drawn, so on its own point, the
 * last made first) goes to the listeners until one consumes it.
 */
public class SymbolManager {
    private final LongSparseArray<Symbol> annotations = new LongSparseArray<>();
    private final List<OnSymbolClickListener> clickListeners = new ArrayList<>();
    private long nextId;

    public SymbolManager(MapView mapView, MapLibreMap map, Style style) {
        if (style == null) {
            throw new IllegalStateException("The style has not loaded");
        }
        map.addOnMapClickListener(this::onMapClick);
    }

    private boolean onMapClick(LatLng point) {
        for (int i = annotations.size() - 1; i >= 0; i--) {
            Symbol symbol = annotations.valueAt(i);
            if (symbol.getLatLng().getLatitude() == point.getLatitude()
                    && symbol.getLatLng().getLongitude() == point.getLongitude()) {
                for (OnSymbolClickListener listener : new ArrayList<>(clickListeners)) {
                    if (listener.onAnnotationClick(symbol)) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    public void addClickListener(OnSymbolClickListener listener) {
        clickListeners.add(listener);
    }

    public Symbol create(SymbolOptions options) {
        Symbol symbol = new Symbol(nextId++, options);
        annotations.put(symbol.getId(), symbol);
        return symbol;
    }

    public void delete(Symbol symbol) {
        annotations.remove(symbol.getId());
    }

    public LongSparseArray<Symbol> getAnnotations() {
        return annotations;
    }
}
