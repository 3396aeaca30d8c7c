// Stand-in for the MapLibre Android renderer (stubs/maplibre): keeps state, draws nothing.
package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;

import java.util.Locale;

/**
 * Builds layer property values under their style-specification names. A colour int is kept as its
 * "rgba(r, g, b, a)" text, the alpha from 0 to 1.
 */
public final class PropertyFactory {
    private PropertyFactory() {
    }

    /**
     * Writes alpha with Float.toString, giving 1.0 for 0xFF and 0.5019608 for 0x80, where MapLibre
     * formats it to at most three decimals, 1 and 0.502, so the strings differ.
     */
    static String toRgba(int color) {
        return String.format(Locale.US, "rgba(%d, %d, %d, %s)", (color >> 16) & 0xFF, (color >> 8) & 0xFF,
                color & 0xFF, Float.toString(((color >>> 24) & 0xFF) / 255f));
    }

    static int toColor(String rgba) {
        String[] parts = rgba.substring(rgba.indexOf('(') + 1, rgba.indexOf(')')).split(",");
        int alpha = Math.round(Float.parseFloat(parts[3].trim()) * 255);
        return (alpha << 24) | (Integer.parseInt(parts[0].trim()) << 16)
                | (Integer.parseInt(parts[1].trim()) << 8) | Integer.parseInt(parts[2].trim());
    }

    public static PropertyValue<String> backgroundColor(int color) {
        return new PropertyValue<>("background-color", toRgba(color));
    }

    public static PropertyValue<String> circleColor(int color) {
        return new PropertyValue<>("circle-color", toRgba(color));
    }

    public static PropertyValue<String> fillColor(int color) {
        return new PropertyValue<>("fill-color", toRgba(color));
    }

    public static PropertyValue<String> lineColor(int color) {
        return new PropertyValue<>("line-color", toRgba(color));
    }

    public static PropertyValue<String> textColor(int color) {
        return new PropertyValue<>("text-color", toRgba(color));
    }

    public static PropertyValue<String> textHaloColor(int color) {
        return new PropertyValue<>("text-halo-color", toRgba(color));
    }

    public static PropertyValue<Float> backgroundOpacity(Float value) {
        return new PropertyValue<>("background-opacity", value);
    }

    public static PropertyValue<Float> circleOpacity(Float value) {
        return new PropertyValue<>("circle-opacity", value);
    }

    public static PropertyValue<Float> fillOpacity(Float value) {
        return new PropertyValue<>("fill-opacity", value);
    }

    public static PropertyValue<Float> iconOpacity(Float value) {
        return new PropertyValue<>("icon-opacity", value);
    }

    public static PropertyValue<Float> lineOpacity(Float value) {
        return new PropertyValue<>("line-opacity", value);
    }

    public static PropertyValue<Float> rasterOpacity(Float value) {
        return new PropertyValue<>("raster-opacity", value);
    }

    public static PropertyValue<Float> textOpacity(Float value) {
        return new PropertyValue<>("text-opacity", value);
    }

    public static PropertyValue<Float> circleRadius(Float value) {
        return new PropertyValue<>("circle-radius", value);
    }

    public static PropertyValue<String> fillPattern(String value) {
        return new PropertyValue<>("fill-pattern", value);
    }

    public static PropertyValue<String> iconImage(String value) {
        return new PropertyValue<>("icon-image", value);
    }

    public static PropertyValue<String> lineCap(String value) {
        return new PropertyValue<>("line-cap", value);
    }

    public static PropertyValue<String> lineJoin(String value) {
        return new PropertyValue<>("line-join", value);
    }

    public static PropertyValue<Expression> lineWidth(Expression expression) {
        return new PropertyValue<>("line-width", expression);
    }

    public static PropertyValue<String> textField(String value) {
        return new PropertyValue<>("text-field", value);
    }

    public static PropertyValue<String[]> textFont(String[] value) {
        return new PropertyValue<>("text-font", value);
    }

    public static PropertyValue<Float> textHaloWidth(Float value) {
        return new PropertyValue<>("text-halo-width", value);
    }

    public static PropertyValue<Float> textMaxWidth(Float value) {
        return new PropertyValue<>("text-max-width", value);
    }

    public static PropertyValue<Float> textSize(Float value) {
        return new PropertyValue<>("text-size", value);
    }

    public static PropertyValue<String> visibility(String value) {
        return new PropertyValue<>("visibility", value);
    }
}
