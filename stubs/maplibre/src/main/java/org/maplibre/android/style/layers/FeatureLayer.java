// Stand-in for the MapLibre Android renderer (stubs/maplibre): keeps state, draws nothing.
package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;

/** What the fill, line, symbol and circle layers share: a source layer and a filter. */
abstract class FeatureLayer extends Layer {
    private String sourceLayer;
    private Expression filter;

    FeatureLayer(String id, String sourceId) {
        super(id, sourceId);
    }

    public void setSourceLayer(String sourceLayer) {
        this.sourceLayer = sourceLayer;
    }

    public String getSourceLayer() {
        return sourceLayer;
    }

    public void setFilter(Expression filter) {
        this.filter = filter;
    }

    public Expression getFilter() {
        return filter;
    }
}
