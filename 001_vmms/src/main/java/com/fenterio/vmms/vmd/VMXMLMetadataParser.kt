/*
 * Reads an RDF/XML metadata stream with SAX and writes what it finds into the given Map: center
 * point and bounds, initial bearing and zoom, buildings with their floors, and hotspot units per
 * floor. parse() registers this object as the content, error and lexical handler, then runs the
 * reader, so the callbacks fire in document order. startElement turns on in* flags from a
 * Description's dc:type, geo:Point elements act on whichever flags are on, and endElement consumes
 * the text gathered by characters() and clears flags. Failures and results are kept on the
 * instance, such as parseError, the corner points and the validity flags, for reading after
 * parse() returns.
 */
package com.fenterio.vmms.vmd

import com.fenterio.vmms.util.MapUtil
import com.fenterio.vmms.util.logging.BaseLogger
import com.fenterio.vmms.vmd.model.BaseMapBuildingFloor
import com.fenterio.vmms.vmd.model.Map
import com.fenterio.vmms.vmd.model.MapBuilding
import com.fenterio.vmms.vmd.model.MapBuildingFloor
import com.fenterio.vmms.vmd.model.MapOutdoorBuilding
import com.fenterio.vmms.vmd.model.MapOutdoorBuildingFloor
import com.fenterio.vmms.vmd.model.MapUnit
import com.fenterio.vmms.wayfinding.model.LatLng
import com.fenterio.vmms.wayfinding.model.LatLngBounds

import java.io.InputStream

import java.util.regex.Pattern

import javax.xml.parsers.SAXParserFactory

import org.json.JSONException
import org.json.JSONObject
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.SAXParseException
import org.xml.sax.XMLReader
import org.xml.sax.ext.DefaultHandler2

/**
 * Parses metadata for venue maps
 */
open class VMXMLMetadataParser(private val inputStream: InputStream?, protected val vmd: Map) : DefaultHandler2() {

    /**
     * Qualified element and attribute names, plus the dc:type values that a Description's type
     * attribute is matched against.
     */
    companion object {
        const val ABOUT = "rdf:about"
        const val DESCRIPTION = "rdf:Description"
        const val LOK_BOUNDING_BOX = "lokfp:boundingBox"
        const val LOK_ZOOM_LEVEL = "lokfp:zoomLevel"
        const val GOOGLE_COORDS = "Google Coordinates"
        const val GOOGLE_BOUNDING_BOX_COORDS = "Google Bounding Box Coordinates"
        const val APPLE_BOUNDING_BOX_COORDS = "Apple Bounding Box Coordinates"
        const val GOOGLE_BUILDING_BOUNDING_BOX = "Google Building Bounding Box"
        const val GOOGLE_PLACEMENT_ZOOM_LEVEL = "Google Placement Zoom Level"
        const val GOOGLE_SVG_TRANSFORM = "Google SVG Transform"
        const val GOOGLE_HOTSPOTS = "Google Hotspot Coordinates"
        const val TRANSFORM_KEY = "lokfp:transform"
        const val TRANSFORM_ROTATION = "rotate"
        const val TRANSFORM_SCALE = "scale"
        const val GEO_POINT = "geo:Point"
        const val GEO_LAT = "geo:lat"
        const val GEO_LONG = "geo:long"
        const val GEO_POINT_TYPE = "dc:type"
        const val JSON_FLOOR_LIST = "lokfp:jsonfloorList"
        const val HOTSPOT_ID = "lokfp:hotspotId"
        const val VENUE_OUTDOOR_KEY = "venue_outdoors"
    }

    /**
     * Holds the last failure seen, either an exception from setting up or running the reader or a
     * SAX error passed to error(); parse() returns false whenever it is set.
     */
    var parseError: Exception? = null

    /**
     * Corners of the bounding box read most recently; endElement needs both before it sets the
     * map's center and bounds.
     */
    var neBounds: LatLng? = null
    var swBounds: LatLng? = null

    /**
     * Floor that hotspot points are attached to, looked up from the Description's rdf:about; when
     * no floor matches it is null, and points are still built but not added anywhere.
     */
    protected var currentHotspotFloor: BaseMapBuildingFloor? = null

    /**
     * Each flag is set in startElement when a Description of the matching type opens, read while
     * later elements are handled, and cleared in endElement.
     */
    private var inBoundingBox = false
    private var inGoogleCoordinates = false
    private var inBuildingBoundingBox = false
    private var inSvgTransform = false
    private var inZoomLevel = false
    private var inHotspots = false

    /**
     * Character data collected since the last end tag. It is emptied after every endElement, so an
     * element's text can carry whitespace left over from earlier siblings; this is why readers
     * trim or filter it.
     */
    private val textBuffer = StringBuilder()

    /**
     * Set when a bounding box of that kind yields a center point that MapUtil.isValidCoordinate
     * accepts.
     */
    var hasValidAppleCoordinates = false
    var hasValidGoogleCoordinates = false

    /**
     * Tells which kind of bounding box is open; startElement sets one flag and clears the other
     * together.
     */
    private var isAppleBounds = false
    private var isGoogleBounds = false

    /**
     * Returns true only when parseError is still null afterwards. Handlers are attached before
     * parsing starts because every result comes from the callbacks.
     */
    fun parse(): Boolean {
        val factory = SAXParserFactory.newInstance()
        try {
            val xmlReader: XMLReader = factory.newSAXParser().xmlReader
            // Keep external entities from being resolved while parsing
            for (feature in listOf(
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities"
            )) {
                // A reader that does not know a feature throws SAXException; that is only logged,
                // and parsing goes on with the reader's default.
                try {
                    xmlReader.setFeature(feature, false)
                } catch (e: SAXException) {
                    BaseLogger.logWarn("XML feature not supported: $feature")
                }
            }
            xmlReader.contentHandler = this
            xmlReader.errorHandler = this
            // DefaultHandler2 implements LexicalHandler, so this object can also take the lexical
            // callbacks.
            xmlReader.setProperty(
                "http://xml.org/sax/properties/lexical-handler",
                this
            )

            xmlReader.parse(InputSource(inputStream))
        } catch (e: Exception) {
            // Catches any exception the reader lets through, including one thrown from a callback,
            // for example a NumberFormatException from a coordinate that is not a number.
            parseError = e
        }

        return parseError == null
    }

    /**
     * Recoverable errors are recorded without being thrown, so parsing continues but parse() still
     * returns false; a later error replaces an earlier one.
     */
    override fun error(e: SAXParseException?) {
        BaseLogger.logError("Parse error occurred: ${e?.localizedMessage.orEmpty()}")
        parseError = e
    }

    override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
        super.startElement(uri, localName, qName, attributes)
        BaseLogger.logVerbose("Did start element: $localName")

        when (qName) {
            DESCRIPTION -> {
                // dc:type chooses which flag to turn on. Flags set by earlier Descriptions are
                // left alone here, except that an unrecognised type turns off hotspot handling.
                when (attributes?.getValue(GEO_POINT_TYPE)) {
                    null -> {
                        // No type given: the current state stays as it is
                    }
                    GOOGLE_COORDS -> {
                        inGoogleCoordinates = true
                    }
                    GOOGLE_BUILDING_BOUNDING_BOX -> {
                        inBuildingBoundingBox = true
                    }
                    GOOGLE_HOTSPOTS -> {
                        inHotspots = true
                        val hotSpotFloorId = attributes.getValue(ABOUT)
                        // rdf:about is taken as the floor id, so hotspot points attach to the
                        // floor that this Description names.
                        currentHotspotFloor = vmd.findFloorWithId(hotSpotFloorId)
                        currentHotspotFloor?.let { floor ->
                            BaseLogger.logInfo("[START] Processing hotspots for floor: ${floor.id}")
                        }
                    }
                    APPLE_BOUNDING_BOX_COORDS -> {
                        inBoundingBox = true
                        isAppleBounds = true
                        isGoogleBounds = false
                    }
                    GOOGLE_BOUNDING_BOX_COORDS -> {
                        inBoundingBox = true
                        isGoogleBounds = true
                        isAppleBounds = false
                    }
                    GOOGLE_PLACEMENT_ZOOM_LEVEL -> {
                        inZoomLevel = true
                    }
                    GOOGLE_SVG_TRANSFORM -> {
                        inSvgTransform = true
                    }
                    else -> {
                        inHotspots = false
                    }
                }
                return
            }

            GEO_POINT -> {
                val geoPointType = attributes?.getValue(GEO_POINT_TYPE)
                val coord = LatLng(
                    attributes?.getValue(GEO_LAT)?.toDouble() ?: 0.0,
                    attributes?.getValue(GEO_LONG)?.toDouble() ?: 0.0
                )
                // Inside a bounding box, only points typed "NE Corner" or "SW Corner" are kept; a
                // repeated corner replaces the earlier one.
                if (inBoundingBox) {
                    if (geoPointType == "NE Corner") {
                        neBounds = coord
                    } else if (geoPointType == "SW Corner") {
                        swBounds = coord
                    }
                }

                // Every point inside a hotspot Description becomes a MapUnit, and this check runs
                // whether or not a bounding box is also open.
                if(inHotspots){
                    val hotspotId = attributes?.getValue(HOTSPOT_ID) ?: ""
                    // For example, "rh_101" gives the id "r_101" and the name "101". A missing
                    // attribute gives an empty id and an empty name.
                    val strippedHotSpotId = hotspotId.replace("rh_", "r_")
                    val hotspot = MapUnit(strippedHotSpotId)
                    hotspot.name = strippedHotSpotId.replace("r_", "")
                    hotspot.hotSpotLocation = coord
                    hotspot.coordinates = null
                    hotspot.floor = currentHotspotFloor
                    currentHotspotFloor?.addMapUnit(hotspot)
                }
            }

        }

    }

    override fun endElement(uri: String?, localName: String?, qName: String?) {
        super.endElement(uri, localName, qName)

        when (qName) {
            DESCRIPTION -> {
                // Only the first flag that is on in this chain gets cleared at a given end tag, so
                // the order of the checks decides which state ends.
                if (inGoogleCoordinates) {
                    inGoogleCoordinates = false
                } else if (inBoundingBox) {
                    val ne = neBounds
                    val sw = swBounds
                    if (ne != null && sw != null) {
                        // The center is the plain average of the corners: NE (40.0, -73.0) and SW
                        // (39.0, -75.0) give (39.5, -74.0).
                        val centerLat = (ne.latitude + sw.latitude) / 2
                        val centerLng = (ne.longitude + sw.longitude) / 2

                        vmd.centerPoint = LatLng(centerLat, centerLng)
                        vmd.bounds = LatLngBounds(neBounds, swBounds)

                        // Validity is recorded only for the kind of box that is open; both kind
                        // flags are then reset for the next box.
                        if(isAppleBounds){
                            hasValidAppleCoordinates = MapUtil.isValidCoordinate(vmd.centerPoint)
                        }else if(isGoogleBounds){
                            hasValidGoogleCoordinates = MapUtil.isValidCoordinate(vmd.centerPoint)
                        }

                        isAppleBounds = false
                        isGoogleBounds = false

                    } else {
                        BaseLogger.logWarn("Error parsing center point for venue, check NE & SW Corners.")
                    }
                    inBoundingBox = false
                } else if (inHotspots) {
                    val id = currentHotspotFloor?.id
                    val total = currentHotspotFloor?.mapUnits?.size
                    BaseLogger.logInfo("[END] Processing hotspots for floor: ${id}, total: $total")
                    inHotspots = false
                    currentHotspotFloor = null
                }
            }

            TRANSFORM_KEY -> {
                if (inSvgTransform) {
                    inSvgTransform = false
                    // Trims every character up to and including the space, control characters
                    // among them.
                    val transformString = textBuffer.toString().trim { it <= ' ' }

                    try {
                        // Each rotate(...) match is applied in turn, so the last one wins:
                        // "rotate(10) rotate(12.5) scale(2)" leaves 12.5. A value that is not a
                        // number jumps to the catch, and the bearing becomes 0.
                        val rotationMatcher = Pattern.compile("$TRANSFORM_ROTATION\\((.*?)\\)").matcher(transformString)
                        while (rotationMatcher.find()) {
                            val bearing = rotationMatcher.group(1)
                            vmd.initialBearing = bearing.toFloat()
                        }
                    } catch (e: Exception) {
                        BaseLogger.logWarn(String.format("Invalid transform rotation: %s, defaulting to 0.", e))
                        vmd.initialBearing = 0.0f
                    }

                }
            }

            LOK_BOUNDING_BOX -> {
                // Only the flag is cleared; the text of this element is not used here.
                if (inBuildingBoundingBox) {
                    inBuildingBoundingBox = false
                }
            }

            JSON_FLOOR_LIST -> {
                // The whole text of the floor list element, collected across however many
                // characters() calls it took.
                val escapedJson = textBuffer.toString()
                // SAX hands over character data with entities already resolved. These replacements
                // therefore only touch text that still holds them afterwards, such as "&amp;quot;"
                // in the source.
                val json = unescapeXml(escapedJson)

                try {

                    val jsonObject = JSONObject(json)
                    val venue = jsonObject.getJSONObject("venue")
                    val buildingList = venue.getJSONObject("buildings")

                    // Each key under venue.buildings is an id. The outdoor key, compared without
                    // case, creates outdoor building and floor types, and every other key creates
                    // regular ones.
                    for (buildingKey in buildingList.keys()) {

                        if (buildingKey.equals(VENUE_OUTDOOR_KEY, ignoreCase = true)) {

                            // Entries whose value is not a JSON object are skipped.
                            if (buildingList.get(buildingKey) is JSONObject) {
                                val buildingObj = buildingList.get(buildingKey) as JSONObject
                                val buildingName = buildingObj.getString("name")

                                // An existing building with this id is reused, so a repeated floor
                                // list merges into it instead of adding a second one.
                                var outdoorBuilding = vmd.getOutdoorBuildingWithId(buildingKey)
                                if (outdoorBuilding == null) {
                                    outdoorBuilding =
                                        MapOutdoorBuilding(buildingKey, buildingName)
                                    vmd.addOutdoorBuilding(outdoorBuilding)
                                }

                                val floorList = buildingObj.getJSONObject("floors")
                                for (floorKey in floorList.keys()) {
                                    if (floorList.get(floorKey) is JSONObject) {
                                        val floorObj = floorList.get(floorKey) as JSONObject
                                        val floorName = floorObj.getString("name")

                                        // A floor is added only when the building has no floor
                                        // with that id yet.
                                        if (outdoorBuilding.getFloorWithId(floorKey) == null) {
                                            val floor = MapOutdoorBuildingFloor(floorKey, floorName)
                                            outdoorBuilding.addFloor(floor)
                                        }
                                    }
                                }
                            }

                        } else {

                            // Same steps as the outdoor branch, using MapBuilding and
                            // MapBuildingFloor.
                            if (buildingList.get(buildingKey) is JSONObject) {
                                val buildingObj = buildingList.get(buildingKey) as JSONObject
                                val buildingName = buildingObj.getString("name")

                                var building = vmd.getBuildingWithId(buildingKey)
                                if (building == null) {
                                    building = MapBuilding(buildingKey, buildingName)
                                    vmd.addBuilding(building)
                                }

                                val floorList = buildingObj.getJSONObject("floors")
                                for (floorKey in floorList.keys()) {
                                    if (floorList.get(floorKey) is JSONObject) {
                                        val floorObj = floorList.get(floorKey) as JSONObject
                                        val floorName = floorObj.getString("name")

                                        // Avoid duplicating floor entries
                                        if (building.getFloorWithId(floorKey) == null) {
                                            val floor = MapBuildingFloor(floorKey, floorName)
                                            building.addFloor(floor)
                                        }
                                    }
                                }

                            }
                        }

                    }

                } catch (e: JSONException) {
                    // A missing "venue", "buildings", "floors" or "name" throws JSONException and
                    // ends the loop; buildings and floors added before that point stay on the map.
                    BaseLogger.logError(e.message)
                }
            }

            LOK_ZOOM_LEVEL -> {
                // The zoom value is read only when a zoom-level Description is open.
                if (inZoomLevel) {
                    try {
                        val zoomString = textBuffer.toString()
                        // Everything but digits and the decimal point is removed before parsing:
                        // " 17 " becomes 17.0f and "16.5" 16.5f. An empty result makes toFloat()
                        // throw, and the fallback applies.
                        val zoom = unescapeXml(zoomString).replace(Regex("[^\\d.]"), "")

                        vmd.initialZoom = zoom.toFloat()

                    } catch (e: Exception) {
                        BaseLogger.logWarn(String.format("Unable to get initial zoom level, defaulting to 17.0: %s", e))
                        vmd.initialZoom = 17.0f
                    }

                    // The flag is cleared whether or not the value could be parsed.
                    inZoomLevel = false
                }
            }
        }

        // Runs after every end tag, whichever branch matched, so text never carries over into the
        // next element's value.
        textBuffer.setLength(0)

    }

    override fun characters(ch: CharArray, start: Int, length: Int) {
        super.characters(ch, start, length)
        // SAX can split one element's text across several calls, so the chunks are appended and
        // not replaced.
        textBuffer.append(ch, start, length)
    }

    /**
     * Unescape XML escape sequences from all XML string elements.
     */
    private fun unescapeXml(string: String): String {
        // "&amp;" is replaced first, so "&amp;quot;" becomes "\"" in a single call.
        val unescaped = string
            .replace("&amp;", "&")
            .replace("&quot;", "\"")
        unescaped.trim { it <= ' ' }
        // Callers get the text with only these two entities replaced; JSONObject and the zoom
        // filter handle any surrounding whitespace themselves.
        return unescaped
    }

}
