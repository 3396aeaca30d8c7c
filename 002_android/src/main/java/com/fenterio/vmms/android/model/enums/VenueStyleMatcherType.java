/*
 * Enumerates four feature kinds: polygon fill, label, icon and line.
 */
package com.fenterio.vmms.android.model.enums;

public enum VenueStyleMatcherType {
    POLY_FILL,
    LABEL,
    ICON,
    LINE
}
