// Stand-in for the MapLibre Android renderer (stubs/maplibre): keeps state, draws nothing.
package org.maplibre.android.style.sources;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import org.maplibre.android.style.expressions.Expression;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** A source holding GeoJSON features in memory. */
public class GeoJsonSource extends Source {
    private final GeoJsonOptions options;
    private FeatureCollection features;

    public GeoJsonSource(String id, Feature feature) {
        this(id, FeatureCollection.fromFeature(feature));
    }

    public GeoJsonSource(String id, FeatureCollection features) {
        this(id, features, new GeoJsonOptions());
    }

    public GeoJsonSource(String id, FeatureCollection features, GeoJsonOptions options) {
        super(id);
        this.features = features;
        this.options = options;
    }

    public void setGeoJson(FeatureCollection features) {
        this.features = features;
    }

    public GeoJsonOptions getOptions() {
        return options;
    }

    /**
     * The features the filter keeps, all of them for a null filter. Filters built from all, any,
     * == and get are evaluated; any other operator throws.
     */
    public List<Feature> querySourceFeatures(Expression filter) {
        List<Feature> result = new ArrayList<>();
        // Unlike MapLibre, which returns features from the tiles it has loaded, possibly split or
        // repeated across tile boundaries, this stub scans the whole stored collection and returns
        // each original feature once, in its stored order.
        for (Feature feature : features.features()) {
            if (filter == null || Boolean.TRUE.equals(evaluate(filter.toArray(), feature))) {
                result.add(feature);
            }
        }
        return result;
    }

    private static Object evaluate(Object expression, Feature feature) {
        if (!(expression instanceof Object[])) {
            return expression instanceof Number ? (Object) ((Number) expression).doubleValue() : expression;
        }
        Object[] array = (Object[]) expression;
        switch ((String) array[0]) {
            case "get":
                JsonElement value = feature.getProperty((String) array[1]);
                if (value == null || !value.isJsonPrimitive()) {
                    return null;
                }
                JsonPrimitive primitive = value.getAsJsonPrimitive();
                return primitive.isNumber() ? (Object) primitive.getAsDouble()
                        : primitive.isBoolean() ? (Object) primitive.getAsBoolean() : primitive.getAsString();
            case "==":
                return Objects.equals(evaluate(array[1], feature), evaluate(array[2], feature));
            case "all":
            case "any":
                boolean all = array[0].equals("all");
                for (int i = 1; i < array.length; i++) {
                    if (Boolean.TRUE.equals(evaluate(array[i], feature)) != all) {
                        return !all;
                    }
                }
                return all;
            default:
                throw new UnsupportedOperationException("Filter operator not supported: " + array[0]);
        }
    }
}
