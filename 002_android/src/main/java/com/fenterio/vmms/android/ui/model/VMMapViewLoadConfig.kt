/*
 * Holds the settings for loading a map view, such as resource URLs, access token, control options
 * and zoom limits, and turns them into a JSON string. The tileset and glyph setters expand a bare
 * base URL into a full tile template unless it already ends with the expected extension.
 * setVenueBaseURL builds the venue base and fills each tileset template that is still empty from
 * it. Order matters: assigning vectorTilesetURLTemplate can also fill
 * buildingOutlinesTilesetURLTemplate, and useLegacyBuildingTileUrl only has an effect if it is set
 * before a bare base is assigned to buildingOutlinesTilesetURLTemplate.
 */
package com.fenterio.vmms.android.ui.model

import com.fenterio.vmms.vmd.enums.MapProvider
import org.json.JSONException
import org.json.JSONObject

class VMMapViewLoadConfig {
    var venueBaseURL: String? = null
        private set
    var legacyVenueBaseURL: String? = null
    var accessToken: String? = null
    var streetMapJSON: String? = null
    var streetMapURL: String? = null
    var mapGlyphsURL: String? = null
        set(value) {
            // For example, "base" becomes "base/{fontstack}/{range}.pbf". A null, an empty value
            // or a value already ending in ".pbf" is stored unchanged.
            field = if (!value.isNullOrEmpty() && !value.endsWith(".pbf")) {
                // Add the proper extension
                "$value/{fontstack}/{range}.pbf"
            } else {
                value
            }
        }
    var mapSpritesURL: String? = null
    var vectorTilesetURLTemplate: String? = null
        set(value) {
            // Add the proper extension
            val safeValue = if (!value.isNullOrEmpty() && !value.endsWith(MVT_FILE_EXTENSION)) {
                "$value/$LAYER_ID_PLACEHOLDER/{z}_{x}_{y}$MVT_FILE_EXTENSION"
            } else {
                value
            }
            // Building outlines are derived only when not yet set. For example,
            // "base/{FLOOR}/{z}_{x}_{y}.mvt" becomes "base/{BUILDING}/{z}_{x}_{y}.mvt". That
            // result already ends in ".mvt", so the building setter keeps it as is and the legacy
            // flag is not applied. A null value stores "", which still counts as empty, so a later
            // assignment derives it again.
            if (buildingOutlinesTilesetURLTemplate.isNullOrEmpty()) {
                buildingOutlinesTilesetURLTemplate =
                    safeValue?.replace(LAYER_ID_PLACEHOLDER, BUILDING_ID_PLACEHOLDER) ?: ""
            }
            field = safeValue
        }
    var vectorCommonTilesetURLTemplate: String? = null
        set(value) {
            field = if (!value.isNullOrEmpty() && !value.endsWith(MVT_FILE_EXTENSION)) {
                "$value/$LAYER_ID_PLACEHOLDER/{z}_{x}_{y}$MVT_FILE_EXTENSION"
            } else {
                value
            }
        }
    var showZoomControls: String? = null
    var showCompassControls: String? = null
    var isTiltEnabled: Boolean = true
    /**
     * Java callers see this getter as useLegacyBuildingTileUrl() instead of
     * getUseLegacyBuildingTileUrl().
     */
    @get:JvmName("useLegacyBuildingTileUrl")
    var useLegacyBuildingTileUrl: Boolean = false
    var controlsPosition: String? = null

    var minZoom: Float? = null
    var maxZoom: Float? = null

    var rasterTilesetURLTemplate: String? = null
        set(value) {
            // For example, "base" becomes "base/{FLOOR}/{z}_{x}_{y}_512{ratio}.png". The art
            // tileset setter below uses the same rule.
            field = if (!value.isNullOrEmpty() && !value.endsWith(PNG_FILE_EXTENSION)) {
                "$value/$LAYER_ID_PLACEHOLDER/{z}_{x}_{y}_512{ratio}$PNG_FILE_EXTENSION"
            } else {
                value
            }
        }

    var artTilesetURLTemplate: String? = null
        set(value) {
            field = if (!value.isNullOrEmpty() && !value.endsWith(PNG_FILE_EXTENSION)) {
                "$value/$LAYER_ID_PLACEHOLDER/{z}_{x}_{y}_512{ratio}$PNG_FILE_EXTENSION"
            } else {
                value
            }
        }

    var buildingOutlinesTilesetURLTemplate: String? = null
        set(value) {
            // The legacy flag is read at the moment of assignment, so changing it afterwards does
            // not rewrite a stored template. When it is set, the fixed folder building_outlines_1
            // replaces the {BUILDING} placeholder.
            field = if (!value.isNullOrEmpty() && !value.endsWith(MVT_FILE_EXTENSION)) {
                "$value${if (useLegacyBuildingTileUrl) "/building_outlines_1/{z}_{x}_{y}$MVT_FILE_EXTENSION" else "/$BUILDING_ID_PLACEHOLDER/{z}_{x}_{y}$MVT_FILE_EXTENSION"}"
            } else {
                value
            }
        }

    var isUseDefaultMapProvider: Boolean = false

    fun toJSONString(): String {
        return toJSONObject().toString()
    }

    private fun toJSONObject(): JSONObject {
        val json = JSONObject()
        // With org.json, putting a null value removes the key, so null properties are left out of
        // the output. A non-finite minZoom or maxZoom throws JSONException. In that case the keys
        // already put stay in the object that is returned.
        try {
            json.put("venueBaseURL", venueBaseURL)
            json.put("legacyVenueBaseURL", legacyVenueBaseURL)

            json.put("accessToken", accessToken)

            json.put("streetMapJSON", streetMapJSON)
            json.put("streetMapURL", streetMapURL)
            json.put("mapGlyphsURL", mapGlyphsURL)
            json.put("mapSpritesURL", mapSpritesURL)

            json.put("vectorTilesetURLTemplate", vectorTilesetURLTemplate)
            json.put("vectorCommonTilesetURLTemplate", vectorCommonTilesetURLTemplate)
            json.put("buildingOutlinesTilesetURLTemplate", buildingOutlinesTilesetURLTemplate)
            json.put("rasterTilesetURLTemplate", rasterTilesetURLTemplate)
            json.put("artTilesetURLTemplate", artTilesetURLTemplate)

            json.put("showZoomControls", showZoomControls)
            json.put("showCompassControls", showCompassControls)
            json.put("controlsPosition", controlsPosition)
            // The key is "tiltEnabled", not the property name.
            json.put("tiltEnabled", isTiltEnabled)
            json.put("useLegacyBuildingTileUrl", useLegacyBuildingTileUrl)
            json.put("minZoom", minZoom)
            json.put("maxZoom", maxZoom)

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return json
    }

    @Suppress("UNUSED")
    @JvmOverloads
    fun setVenueBaseURL(
        venueBaseURL: String, version: Double = DEFAULT_VMD_VERSION,
        mapProvider: MapProvider = DEFAULT_MAP_PROVIDER
    ) {
        // With the default version 2.0 the base is kept as given. With version 2.1 or higher, the
        // provider's resources folder is appended, for example "base/" followed by
        // resourcesFolder().
        this.venueBaseURL = if (version >= 2.1) {
            // >= 2.1 has provider-based venue
            "$venueBaseURL/${mapProvider.resourcesFolder()}"
        } else {
            // Default and < 2.1 has no provider-based venue
            venueBaseURL
        }

        // An empty base would otherwise produce templates that start with "/".
        if (this.venueBaseURL.isNullOrEmpty()) return

        // Templates that were set earlier are kept. Defaults already end with their extension, so
        // the setters store them unchanged. The vector assignment can also fill the building
        // outlines template.
        if (vectorTilesetURLTemplate.isNullOrEmpty()) {
            vectorTilesetURLTemplate = "${this.venueBaseURL}/$DEFAULT_VECTOR_TILE_PATH"
        }

        if (vectorCommonTilesetURLTemplate.isNullOrEmpty()) {
            vectorCommonTilesetURLTemplate = "${this.venueBaseURL}/$DEFAULT_VECTOR_COMMON_PATH"
        }

        if (rasterTilesetURLTemplate.isNullOrEmpty()) {
            rasterTilesetURLTemplate = "${this.venueBaseURL}/$DEFAULT_RASTER_TILE_PATH"
        }

        if (artTilesetURLTemplate.isNullOrEmpty()) {
            artTilesetURLTemplate = "${this.venueBaseURL}/$DEFAULT_ART_TILE_PATH"
        }
    }

    companion object {
        const val LAYER_ID_PLACEHOLDER = "{FLOOR}"
        const val BUILDING_ID_PLACEHOLDER = "{BUILDING}"
        private const val MVT_FILE_EXTENSION = ".mvt"
        private const val PNG_FILE_EXTENSION = ".png"

        private const val DEFAULT_VECTOR_TILE_PATH = "vector-tiles/$LAYER_ID_PLACEHOLDER/{z}_{x}_{y}$MVT_FILE_EXTENSION"
        private const val DEFAULT_VECTOR_COMMON_PATH = "vector-common/$LAYER_ID_PLACEHOLDER/{z}_{x}_{y}$MVT_FILE_EXTENSION"

        private const val DEFAULT_ART_TILE_PATH =
            "art-tiles/style_default/$LAYER_ID_PLACEHOLDER/{z}_{x}_{y}_512{ratio}.png"
        private const val DEFAULT_RASTER_TILE_PATH =
            "raster-tiles/style_default/$LAYER_ID_PLACEHOLDER/{z}_{x}_{y}_512{ratio}.png"

        const val DEFAULT_BUILDING_ID = "building_1"
        const val DEFAULT_OUTDOOR_BUILDING_ID = "venue_outdoors"
        const val LABELS_SOURCE_ID = "geojson_common_labels"
        const val AMENITIES_SOURCE_ID = "geojson_common_amenities"

        private val DEFAULT_MAP_PROVIDER = MapProvider.GOOGLE_MAPS
        private const val DEFAULT_VMD_VERSION = 2.0
    }
}
