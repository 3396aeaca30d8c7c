/*
 * Loads a venue's map style from a JSON style file and answers which layer style applies to a
 * given map layer. The file constructors first create an empty style with id style_default, then
 * loadConfig reads id, name and version and dispatches on the version. Every version parser builds
 * on parse_v1_0, so all versions share one layer and wayfinding reader in which each key's minimum
 * version decides whether it counts. The parse helpers read this.version, so version must be set
 * before any of them run. After loading, lookups match layer ids, optionally after substituting
 * building and floor ids, and toJSONObject writes the state back out.
 */
package com.fenterio.vmms.android.model.Styling;

import com.fenterio.vmms.android.internal.factories.JSONFactory;
import com.fenterio.vmms.android.internal.util.ColorUtil;
import com.fenterio.vmms.util.JSONFileLoader;
import com.fenterio.vmms.util.logging.BaseLogger;
import com.fenterio.vmms.vmd.interfaces.VMDFile;
import com.fenterio.vmms.vmd.model.BaseMapBuilding;
import com.fenterio.vmms.vmd.model.BaseMapBuildingFloor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VenueStyle {

    /**
     * Stays 0.0f until loadConfig assigns it; the parse helpers compare it against each key's
     * minimum version, and for a style built from ids alone it is never set.
     */
    private float version;
    private String id;
    private String venueId;
    private String name;
    /**
     * Kept in file order; both find methods return the first match, so an earlier entry shadows a
     * later one that matches the same id.
     */
    private List<VenueLayerStyle> layerStyles;
    /**
     * Starts as an empty style and is only ever replaced by a new object when the file has a
     * wayfinding object, so it is never null here.
     */
    private VenueWayfindingStyle wayfindingStyle;
    /**
     * Supplies the JSONObject that loadConfig parses the file into and the one that toJSONObject
     * fills.
     */
    private JSONFactory jsonFactory;

    public static final String DEFAULT_STYLE_ID = "style_default";

    public static float VERSION_1_0 = 1.0f;
    public static float VERSION_1_1 = 1.1f;
    public static float VERSION_1_2 = 1.2f;

    public static float CURRENT_STYLE_SPEC_VERSION = VERSION_1_2;

    /**
     * Only read for the unsupported-version log message; loadConfig's dispatch compares against
     * the three version constants itself.
     */
    public static float[] SUPPORTED_STYLE_SPEC_VERSIONS = new float[] { VenueStyle.VERSION_1_0, VenueStyle.VERSION_1_1, VenueStyle.VERSION_1_2};

    /**
     * Placeholders that may appear in a layer style's id; findStyleLayerForBuildingAndFloor
     * replaces them with the actual ids before comparing.
     */
    private static final String FLOOR_ID_TOKEN = "[FLOOR]";
    private static final String BUILDING_ID_TOKEN = "[BUILDING]";

    public VenueStyle(String id, String venueId) {
        this(id, venueId, new JSONFactory());
    }

    /**
     * Name defaults to the id; the layer list starts empty and the wayfinding style starts with
     * every field unset.
     */
    public VenueStyle(String id, String venueId, JSONFactory jsonFactory) {
        this.id = id;
        this.venueId = venueId;
        this.name = id;
        wayfindingStyle = new VenueWayfindingStyle();
        this.jsonFactory = jsonFactory;
        this.layerStyles = new ArrayList<VenueLayerStyle>();
        BaseLogger.logDebug(String.format(Locale.ENGLISH, "Created venue style: %s for venue: %s", this.id, this.venueId));
    }

    public VenueStyle(VMDFile styleFile, String venueId) {
        this(styleFile, venueId, new JSONFactory());
    }

    /**
     * Delegating first installs the default id and empty collections before loadConfig overwrites
     * them, so a load that fails before any layer is parsed leaves a style with id style_default
     * and no layer styles. The delegated constructor's log line shows style_default; this one
     * shows the id read from the file.
     */
    public VenueStyle(VMDFile styleFile, String venueId, JSONFactory jsonFactory) {
        this(DEFAULT_STYLE_ID, venueId, jsonFactory);
        this.loadConfig(styleFile);
        BaseLogger.logDebug(String.format(Locale.ENGLISH, "Created venue style: %s for venue: %s", this.id, this.venueId));
    }

    /**
     * Venue id is the empty string.
     */
    public VenueStyle(VMDFile styleFile) {
        this(styleFile, "");
    }

    /**
     * Compares the stored id as written, with no placeholder substitution, so a templated id such
     * as [BUILDING]-rooms matches only that literal text. Returns null when nothing matches.
     */
    public VenueLayerStyle findStyleLayerWithId(String id) {
        for (VenueLayerStyle layerStyle: layerStyles) {
            if (layerStyle.getLayerId().equals(id)) {
                BaseLogger.logDebug(String.format(Locale.ENGLISH, "Found layer style matching: %s", id));
                return layerStyle;
            }
        }
        BaseLogger.logDebug(String.format(Locale.ENGLISH, "Did not find layer style matching: %s", id));
        return null;
    }

    /**
     * The building is taken from the floor itself; a null floor looks up with both tokens empty.
     */
    public VenueLayerStyle findStyleLayerForFloor(BaseMapBuildingFloor floor, String mapLayerId) {
        return findStyleLayerForBuildingAndFloor(floor != null ? floor.getMapBuilding() : null, floor, mapLayerId);
    }

    /**
     * The floor token becomes empty, so a template like [BUILDING]-[FLOOR]-walls matches b1--walls
     * for building b1.
     */
    public VenueLayerStyle findStyleLayerForBuilding(BaseMapBuilding building, String mapLayerId) {
        return findStyleLayerForBuildingAndFloor(building, null, mapLayerId);
    }

    /**
     * Builds the token values once, then rewrites each layer id and compares it to mapLayerId; a
     * missing building or floor contributes an empty string. Example: layer id
     * [BUILDING]-[FLOOR]-rooms with building b1 and floor f2 becomes b1-f2-rooms, which matches
     * mapLayerId b1-f2-rooms; the first match is returned, or null.
     */
    public VenueLayerStyle findStyleLayerForBuildingAndFloor(BaseMapBuilding building, BaseMapBuildingFloor floor, String mapLayerId) {
        Map<String,Object> placeHolders = new HashMap<String,Object>();
        placeHolders.put(FLOOR_ID_TOKEN, floor != null && !floor.getId().isEmpty() ? floor.getId() : "");
        placeHolders.put(BUILDING_ID_TOKEN, building != null && !building.getId().isEmpty() ? building.getId() : "");

        for (VenueLayerStyle layerStyle: layerStyles) {
            String idWithReplacements = layerStyle.getLayerId();
            for (Map.Entry<String, Object> entry : placeHolders.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // Ids without tokens pass through unchanged, so plain ids still match exactly.
                idWithReplacements = idWithReplacements.replace(key, value.toString());
            }
            if (idWithReplacements.equals(mapLayerId)) {
                BaseLogger.logDebug(String.format(Locale.ENGLISH, "Found layer style matching: %s", mapLayerId));
                return layerStyle;
            }
        }
        BaseLogger.logDebug(String.format(Locale.ENGLISH, "Did not find layer style matching: %s", mapLayerId));
        return null;
    }

    @Override
    public String toString() {
        return this.id != null ? this.id : "(null)";
    }

    /**
     * Any exception, such as a missing id key, a number that fails to parse or unreadable JSON, is
     * caught and logged below, keeping whatever was assigned before the failure; a layer list
     * filled halfway stays half filled.
     */
    private void loadConfig(VMDFile styleFile) {
        String jsonString = JSONFileLoader.loadJSONFromVMDFile(styleFile);
        try {
            JSONObject json = jsonFactory.createJSONObject(jsonString);
            // Thrown so that the catch below logs the file path instead of the parse continuing
            // with a null object.
            if (json == null) {
                throw new NullPointerException("Error deserializing style json from " + styleFile.getFilePath());
            }

            // getString throws when id is missing, which ends the load with the default id still
            // in place.
            this.id = json.getString("id");
            // optString gives an empty string for a missing key, so the fallback to id covers both
            // absent and blank names.
            this.name = json.optString("name");
            if (this.name == null || this.name.isEmpty()) {
                this.name = this.id;
            }

            // Passes null as the minimum version because this.version is still 0 here, so any
            // non-null gate would reject the version key itself. A JSON number 1.1 reads as the
            // text 1.1 and parses to the same float as VERSION_1_1.
            Float v = parseFloatFromString(json, "version", null);
            if (v != null) {
                this.version = v;
            } else {
                BaseLogger.logWarn(String.format(Locale.ENGLISH, "Missing or invalid 'version' key from style definition. Defaulting to version '%.1f'.", VenueStyle.VERSION_1_0));
                this.version = VenueStyle.VERSION_1_0;
            }

            // Exact float comparison works because both sides come from the same decimal text; a
            // value such as 1.15 or 2 falls to the last branch, which keeps id and name but reads
            // no layer or wayfinding styles.
            if (this.version == VenueStyle.VERSION_1_0) {
                parse_v1_0(json);
            } else if (this.version == VenueStyle.VERSION_1_1) {
                parse_v1_1(json);
            } else if (this.version == VenueStyle.VERSION_1_2) {
                parse_v1_2(json);
            } else {
                BaseLogger.logWarn(String.format(Locale.ENGLISH, "Unsupported version %f for style. Supported versions are: %s", this.version, Arrays.toString(SUPPORTED_STYLE_SPEC_VERSIONS)));
            }

        } catch (Exception e) {
            BaseLogger.logError(String.format(Locale.ENGLISH, "Could not deserialize style data for map style: %s - %s", styleFile.getFilePath(), e.toString()));
        }
    }

    /**
     * Reads each entry of the styles array and the wayfinding object. Each key passes its minimum
     * spec version to a parse helper, which returns null when the file's version is lower, so a
     * 1.0 file gets no outline color, width or zoom while a 1.2 file gets every key from this same
     * code.
     */
    private void parse_v1_0(JSONObject json) {
        JSONArray styles = json.optJSONArray("styles");
        if (styles != null) {
            for (int i=0; i<styles.length(); i++) {
                // Entries that are not objects are skipped with a warning rather than ending the
                // load.
                JSONObject layerStyleCfg = styles.optJSONObject(i);
                String layerId = layerStyleCfg != null ? layerStyleCfg.optString("layer-id") : null;

                if (layerStyleCfg == null || layerId == null) {
                    BaseLogger.logWarn("Found layer style with invalid layer id.");
                    continue;
                }
                VenueLayerStyle layerStyle = new VenueLayerStyle(layerId);

                layerStyle.setFillColor(parseColorFromHexString(layerStyleCfg, "fill-color", VERSION_1_0));
                layerStyle.setFillPattern(parseString(layerStyleCfg, "fill-pattern", VERSION_1_0));

                layerStyle.setOutlineColor(parseColorFromHexString(layerStyleCfg, "outline-color", VERSION_1_1));
                layerStyle.setLineColor(parseColorFromHexString(layerStyleCfg, "line-color", VERSION_1_0));

                layerStyle.setTextValue(parseString(layerStyleCfg, "text-value", VERSION_1_0));
                layerStyle.setFontName(parseString(layerStyleCfg, "font-name", VERSION_1_0));
                layerStyle.setFontSize(parseFloatFromString(layerStyleCfg, "font-size", VERSION_1_0));

                layerStyle.setFontColor(parseColorFromHexString(layerStyleCfg, "font-color", VERSION_1_0));
                layerStyle.setFontStrokeColor(parseColorFromHexString(layerStyleCfg, "font-stroke-color", VERSION_1_0));
                layerStyle.setFontStrokeWidth(parseFloatFromString(layerStyleCfg, "font-stroke-width", VERSION_1_0));
                layerStyle.setMaxTextWidth(parseFloatFromString(layerStyleCfg, "max-text-width", VERSION_1_0));

                layerStyle.setIconName(parseString(layerStyleCfg, "icon-name", VERSION_1_0));

                layerStyle.setOutlineMinWidth(parseFloatFromString(layerStyleCfg, "outline-min-width", VERSION_1_2));
                layerStyle.setOutlineMaxWidth(parseFloatFromString(layerStyleCfg, "outline-max-width", VERSION_1_2));

                layerStyle.setOutlineMinZoom(parseFloatFromString(layerStyleCfg, "outline-min-zoom", VERSION_1_2));
                layerStyle.setOutlineMaxZoom(parseFloatFromString(layerStyleCfg, "outline-max-zoom", VERSION_1_2));

                Boolean hidden = parseBool(layerStyleCfg, "hidden", VERSION_1_0);
                // hidden is null only below VERSION_1_0, which the dispatch never sends here. A
                // missing or empty "hidden" yields false, so the layer is not hidden.
                layerStyle.setHidden(hidden != null ? hidden : true);

                layerStyles.add(layerStyle);
            }
        }

        // For 1.0 the min and max stroke widths are set equal to the single width; parse_v1_1
        // later overrides them when the file gives the newer keys.
        JSONObject wfStyle = json.optJSONObject("wayfinding");
        if (wfStyle != null) {
            VenueWayfindingStyle style = new VenueWayfindingStyle();
            style.setPathStrokeWidth(parseFloatFromString(wfStyle, "path-stroke-width", VERSION_1_0));
            style.setPathStrokeColor(parseColorFromHexString(wfStyle, "path-stroke-color", VERSION_1_0));
            style.setPathStrokeAlpha(parseFloatFromString(wfStyle, "path-stroke-alpha", VERSION_1_0));

            style.setHighlightedPathStrokeWidth(parseFloatFromString(wfStyle, "highlighted-path-stroke-width", VERSION_1_0));
            style.setHighlightedPathStrokeColor(parseColorFromHexString(wfStyle, "highlighted-path-stroke-color", VERSION_1_0));
            style.setHighlightedPathStrokeAlpha(parseFloatFromString(wfStyle, "highlighted-path-stroke-alpha", VERSION_1_0));

            // Must come after the width setters because it copies the widths just read; a missing
            // width leaves min and max null too.
            style.setPathStrokeMinWidth(style.getPathStrokeWidth());
            style.setPathStrokeMaxWidth(style.getPathStrokeWidth());

            style.setHighlightedPathStrokeMinWidth(style.getHighlightedPathStrokeWidth());
            style.setHighlightedPathStrokeMaxWidth(style.getHighlightedPathStrokeWidth());

            wayfindingStyle = style;
        }
    }

    /**
     * Runs the full 1.0 parse first, then reads the wayfinding keys added in 1.1 on top of the
     * object built there.
     */
    private void parse_v1_1(JSONObject json) {
        parse_v1_0(json);

        // Backward compatibility
        JSONObject wfStyle = json.optJSONObject("wayfinding");
        // A non-null wfStyle means parse_v1_0 just replaced wayfindingStyle from this same object,
        // so the widths passed as old values come from this file.
        if (wfStyle != null && wayfindingStyle != null) {
            Map<String,Float> defaultPairs = parseCombinedToMinMax(wfStyle, "path-stroke-width", wayfindingStyle.getPathStrokeWidth(),
                    "path-stroke-min-width", "path-stroke-max-width", VERSION_1_1);
            wayfindingStyle.setPathStrokeMinWidth(defaultPairs.get("path-stroke-min-width"));
            wayfindingStyle.setPathStrokeMaxWidth(defaultPairs.get("path-stroke-max-width"));

            Map<String,Float> highlightedPairs = parseCombinedToMinMax(wfStyle, "highlighted-path-stroke-width", wayfindingStyle.getHighlightedPathStrokeWidth(),
                    "highlighted-path-stroke-min-width", "highlighted-path-stroke-max-width", VERSION_1_1);
            wayfindingStyle.setHighlightedPathStrokeMinWidth(highlightedPairs.get("highlighted-path-stroke-min-width"));
            wayfindingStyle.setHighlightedPathStrokeMaxWidth(highlightedPairs.get("highlighted-path-stroke-max-width"));

            // Arrow keys are gated at 1.1 and read for 1.1 and 1.2 files alike.
            wayfindingStyle.setPathArrowSize(parseFloatFromString(wfStyle, "path-arrow-size", VERSION_1_1));
            wayfindingStyle.setPathArrowFillColor(parseColorFromHexString(wfStyle, "path-arrow-fill-color", VERSION_1_1));
            wayfindingStyle.setPathArrowStrokeColor(parseColorFromHexString(wfStyle, "path-arrow-stroke-color", VERSION_1_1));

            wayfindingStyle.setHighlightedPathArrowSize(parseFloatFromString(wfStyle, "highlighted-path-arrow-size", VERSION_1_1));
            wayfindingStyle.setHighlightedPathArrowFillColor(parseColorFromHexString(wfStyle, "highlighted-path-arrow-fill-color", VERSION_1_1));
            wayfindingStyle.setHighlightedPathArrowStrokeColor(parseColorFromHexString(wfStyle, "highlighted-path-arrow-stroke-color", VERSION_1_1));
        }
    }

    /**
     * 1.2 adds only layer keys, which parse_v1_0 already reads through its version gates, so
     * nothing more is parsed here.
     */
    private void parse_v1_2(JSONObject json) {
        parse_v1_1(json);
    }

    /**
     * Any text other than a case-insensitive true, including an empty or missing value, yields
     * false; null comes back only when the version is too low.
     */
    private Boolean parseBool(JSONObject config, String key, float minSupportedVersion) {
        if (this.version < minSupportedVersion) {
            return null;
        }

        String boolValue = config.optString(key);
        return (boolValue != null && !boolValue.isEmpty()) && Boolean.parseBoolean(boolValue);
    }

    /**
     * Empty or missing values become null rather than an empty string.
     */
    private String parseString(JSONObject config, String key, float minSupportedVersion) {
        if (this.version < minSupportedVersion) {
            return null;
        }

        String strValue = config.optString(key);
        return (strValue != null && !strValue.isEmpty()) ? strValue : null;
    }

    /**
     * Converts through ColorUtil.parseColor to an Integer color; an empty or missing value yields
     * null.
     */
    private Integer parseColorFromHexString(JSONObject config, String key, float minSupportedVersion) {
        if (this.version < minSupportedVersion) {
            return null;
        }

        String colorValue = config.optString(key);
        return (colorValue != null && !colorValue.isEmpty()) ? ColorUtil.parseColor(colorValue) : null;
    }

    private Double parseDoubleFromString(JSONObject config, String key, float minSupportedVersion) {
        if (this.version < minSupportedVersion) {
            return null;
        }

        String doubleValue = config.optString(key);
        return (doubleValue != null && !doubleValue.isEmpty()) ? Double.parseDouble(doubleValue) : null;
    }

    /**
     * The gate is skipped when minSupportedVersion is null. Text that is not a number makes
     * Float.parseFloat throw, which ends loadConfig through its catch.
     */
    private Float parseFloatFromString(JSONObject config, String key, Float minSupportedVersion) {
        if (minSupportedVersion != null && this.version < minSupportedVersion) {
            return null;
        }

        String floatValue = config.optString(key);
        return (floatValue != null && !floatValue.isEmpty()) ? Float.parseFloat(floatValue) : null;
    }

    /**
     * Takes min and max each from its own new key, falling back to the old combined value.
     * Example: path-stroke-width 4 with path-stroke-max-width 8 gives min 4 and max 8 and logs a
     * deprecation warning; with neither new key both become 4; with no old width and no new keys
     * both are null. deprecatedVersion only appears in the warning and gates nothing.
     */
    private Map<String,Float> parseCombinedToMinMax(JSONObject config, String oldKey, Float oldValue, String newMinKey, String newMaxKey, Float deprecatedVersion) {
        Float newMin = null;
        Float newMax = null;
        String newMinValue = config.optString(newMinKey);
        String newMaxValue = config.optString(newMaxKey);

        if (oldValue != null) {
            BaseLogger.logWarn(String.format(Locale.ENGLISH, "'%s' is depcreated in version %f. Use '%s' and '%s' instead.", oldKey, deprecatedVersion, newMinKey, newMaxKey));
        }

        if (newMinValue != null && !newMinValue.isEmpty()) {
            newMin = Float.parseFloat(newMinValue);
        } else {
            newMin = oldValue;
        }

        if (newMaxValue != null && !newMaxValue.isEmpty()) {
            newMax = Float.parseFloat(newMaxValue);
        } else {
            newMax = oldValue;
        }

        // Keyed by the new key names, which the caller uses to read the two values back.
        HashMap<String,Float> pairs = new HashMap<String,Float>(2);
        pairs.put(newMinKey, newMin);
        pairs.put(newMaxKey, newMax);

        return pairs;
    }

    public String getName() {
        return name;
    }

    public VenueWayfindingStyle getWayfindingStyle() {
        return wayfindingStyle;
    }

    public float getVersion() {
        return version;
    }

    public String getId(){ return id; }
    public String getVenueId(){ return venueId; }

    /**
     * Writes id, name, version, each layer style and the wayfinding style under the same top-level
     * keys the parsers read. A JSONException is logged and the partly filled object is still
     * returned.
     */
    public JSONObject toJSONObject() {
        JSONObject obj = jsonFactory.createJSONObject();

        try {
            obj.put("id", id);
            obj.put("name", name);
            obj.put("version", version);
            JSONArray layerStyles = new JSONArray();
            for (VenueLayerStyle layerStyle : this.layerStyles) {
                layerStyles.put(layerStyle.toJSONObject());
            }
            obj.put("styles", layerStyles);
            obj.put("wayfinding", wayfindingStyle.toJSONObject());
        } catch (JSONException e) {
            BaseLogger.logError("Error creating json object for VenueStyle with id: '" + id + "', error: '" + e.getMessage() + "'");
        }

        return obj;
    }
}
