package com.fenterio.vmms.android.model.Styling;

import com.fenterio.vmms.android.model.enums.VenueStyleMatcherType;

/**
 * Describes one map layer: the features whose key property holds one of the match list's values.
 * The name is the layer id part ("floor_<name>_<floorId>"), the type picks a fill, line or symbol
 * layer, and the default style, when given, is applied when the layer is made.
 */
public class VenueStyleMatcher
{
    private String name;
    private String key;
    private String[] matchList;
    private VenueStyleMatcherType type;
    private VenueLayerStyle defaultStyle;

    public VenueStyleMatcher(String name, String key, String[] matchList, VenueStyleMatcherType type, VenueLayerStyle defaultStyle) {
        this.name = name;
        this.key = key;
        this.matchList = matchList;
        this.type = type;
        this.defaultStyle = defaultStyle;
    }

    public VenueStyleMatcher(String name, String key, String[] matchList, VenueStyleMatcherType type) {
        this(name, key, matchList, type, null);
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public String[] getMatchList() {
        return matchList;
    }

    public VenueStyleMatcherType getType() {
        return type;
    }

    public VenueLayerStyle getDefaultStyle() {
        return defaultStyle;
    }
}
