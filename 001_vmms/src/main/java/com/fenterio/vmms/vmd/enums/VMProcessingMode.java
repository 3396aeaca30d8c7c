package com.fenterio.vmms.vmd.enums;

/**
 * How a venue was loaded: from its map XML and geojson files, or through the legacy sitemap loader.
 */
public enum VMProcessingMode {
    DEFAULT,
    LEGACY
}
