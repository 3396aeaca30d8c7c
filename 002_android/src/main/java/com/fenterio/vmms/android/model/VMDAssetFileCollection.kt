package com.fenterio.vmms.android.model

import android.content.res.AssetManager

import com.fenterio.vmms.vmd.enums.MapProvider
import com.fenterio.vmms.vmd.model.VMDFileCollection

import java.io.InputStream

class VMDAssetFileCollection : VMDFileCollection {
    /**
     * AssetManager used to access the asset files
     */
    var assetManager: AssetManager? = null

    /**
     * Public constructor, assets might be under several custom folder, the best folder to search
     * for map asset files is passed in.
     *
     *
     * @param assetManager  [AssetManager] used to access the asset files
     * @param baseDirectory must be transitted to the structure class
     *
     */
    @JvmOverloads
    constructor(assetManager: AssetManager, venueId: String, baseDirectory: String = String.format("venue_map_%s/", venueId), mapProvider: MapProvider?, destinationDirectory: String) {
        // Assigned before load runs; listFiles and openFile return null while it is unset.
        this.assetManager = assetManager
        // By default baseDirectory comes from the venue, e.g. venueId "12" gives "venue_map_12/".
        load(venueId,baseDirectory, mapProvider, destinationDirectory)
    }

    @Deprecated("Deprecated since 2.0. Use {@link #VMDAssetFileCollection(AssetManager, String, MapProvider, String) VMDAssetFileCollection(AssetManager, String, MapProvider, String)} instead.")
    constructor(assetManager: AssetManager?, baseDirectory: String) {
        var baseDirectory = baseDirectory
        // Without the slash the names would be glued on, e.g. "maps" and "map.xml" giving
        // "mapsmap.xml".
        if (!baseDirectory.endsWith("/")) {
            baseDirectory += "/"
        }
        mapXmlFile = VMDAssetFile(baseDirectory + "map.xml", assetManager)
        setMapGeojsonFile(VMDAssetFile(baseDirectory + "map.geojson", assetManager))
        customMapInfoJsonFile = VMDAssetFile(baseDirectory + FILE_FORMAT_CUSTOM_INFO, assetManager)
    }

    override fun listFiles(baseDirectory: String): Array<String>? {
        var files: Array<String>? = assetManager?.list(baseDirectory)
        // Retry without the trailing slash when nothing was listed
        if (files.isNullOrEmpty()) {
            // Only a single trailing slash is dropped, e.g. "venue_map_12/" becomes
            // "venue_map_12".
            return assetManager?.list(if (baseDirectory.endsWith("/")) baseDirectory.substring(0, baseDirectory.length - 1) else baseDirectory)
        }
        return files
    }

    override fun openFile(fileName: String): InputStream? {
        // Null comes only from an unset manager; a missing asset makes AssetManager.open throw
        // IOException.
        return assetManager?.open(fileName)
    }
}
