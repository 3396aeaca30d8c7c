/*
 * Maps GeoJSON geometry type names to enum values; matching is exact and case-sensitive, so
 * "polygon" or "MultiLineString" yields OTHER.
 */
package com.fenterio.vmms.geometry;

public enum GeometryType {
    POINT,
    LINE_STRING,
    POLYGON,
    MULTI_POLYGON,
    OTHER;

    public static GeometryType fromString(String geometry) {
        if (geometry.equals("Point")) {
            return POINT;
        } else if (geometry.equals("LineString")) {
            return LINE_STRING;
        } else if (geometry.equals("Polygon")) {
            return POLYGON;
        } else if (geometry.equals("MultiPolygon")) {
            return MULTI_POLYGON;
        }

        return OTHER;
    }
}
