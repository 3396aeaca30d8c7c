/*
 * Stand-in for the optional legacy VMD loader jar, which cannot be had here. Map.load in 001_vmms
 * looks this class up by name for a venue whose folder holds a map_*.xml sitemap and calls
 * legacyLoadFromCollection with the collection and the map it fills. This stand-in parses
 * nothing: the legacy branch of Map.load runs to its end with the legacy mode and sitemap that
 * load itself sets, and the map keeps no buildings.
 */
package com.fenterio.legacy.vmd.model;

import com.fenterio.vmms.util.logging.BaseLogger;
import com.fenterio.vmms.vmd.model.VMDFileCollection;

public final class Map {

    private Map() {
    }

    public static void legacyLoadFromCollection(VMDFileCollection fileCollection, com.fenterio.vmms.vmd.model.Map map) {
        BaseLogger.logInfo(String.format("Legacy sitemap left unparsed: %s", fileCollection.getSitemapXmlFile()));
    }
}
