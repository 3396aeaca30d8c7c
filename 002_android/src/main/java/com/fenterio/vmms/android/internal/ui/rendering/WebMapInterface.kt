/*
 * Shows a venue map inside a WebView by loading a bundled HTML page and driving it through
 * JavaScript calls on a `bridge` object, while the page calls back into this class through the
 * methods exposed under the name "App". Call initialize first to store the context, parent and
 * zoom limits and to create a main-looper handler, then onCreate to inflate the layout and load
 * the page, then setupMap to send the venue data, style, floors and load config in a single
 * script. Until the page reports OnMapViewLoaded, camera position, floors and background alpha are
 * only stored; they are applied once at load and sent at once after that. Callbacks from the page
 * arrive off the main thread and reach the delegate through the handler, and scripts started off
 * the main thread are posted the same way. Local asset and file paths are rewritten to the
 * app-assets host routes before the page sees them.
 */
package com.fenterio.vmms.android.internal.ui.rendering

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.fenterio.vmms.android.R
import com.fenterio.vmms.android.annotations.FloorAnnotation
import com.fenterio.vmms.android.annotations.MapAnnotation
import com.fenterio.vmms.android.annotations.Polyline
import com.fenterio.vmms.android.annotations.WaypointAnnotation
import com.fenterio.vmms.android.interfaces.MapViewDelegate
import com.fenterio.vmms.android.internal.util.DeviceUtils
import com.fenterio.vmms.android.model.Styling.VenueLayerStyle
import com.fenterio.vmms.android.model.Styling.VenueStyle
import com.fenterio.vmms.android.ui.MapView
import com.fenterio.vmms.android.ui.model.VMMapViewLoadConfig
import com.fenterio.vmms.android.ui.model.VMWayfindingLoadConfig
import com.fenterio.vmms.util.logging.BaseLogger
import com.fenterio.vmms.vmd.enums.GeojsonFile
import com.fenterio.vmms.vmd.enums.VMProcessingMode
import com.fenterio.vmms.vmd.model.BaseMapBuilding
import com.fenterio.vmms.vmd.model.BaseMapBuildingFloor
import com.fenterio.vmms.vmd.model.Map
import com.fenterio.vmms.vmd.model.MapBuildingFloor
import com.fenterio.vmms.vmd.model.MapOutdoorBuildingFloor
import com.fenterio.vmms.vmd.model.MapUnit
import com.fenterio.vmms.wayfinding.model.LatLng
import com.fenterio.vmms.wayfinding.model.LatLngBounds
import com.fenterio.vmms.wayfinding.model.MapDirectionStep
import com.fenterio.vmms.wayfinding.model.MapDirectionStepList
import com.fenterio.vmms.wayfinding.model.Waypoint
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.Locale
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Declared open, with mapLoaded protected, so subclasses can extend the bridge and read the load
 * state.
 */
open class WebMapInterface: MapRenderInterface {
    /**
     * Fixed to the simple name of WebMapInterface even in a subclass, unlike the BaseLogger
     * messages, which use the runtime class name.
     */
    private val TAG = WebMapInterface::class.java.simpleName
    /**
     * Set only by initialize; onCreate and getHTML read it, so calling them before initialize
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var parent: ViewGroup
    private var tiltEnabled = true
    /**
     * Set only by initialize; getContext, onCreate and getHTML throw
     * UninitializedPropertyAccessException if they run before it.
     */
    private lateinit var context: Context
    /**
     * Receives every page callback; while it is null, those callbacks are dropped with a warning.
     */
    var delegate: MapViewDelegate? = null
    /**
     * Public read, private write; written by setupMap or setVMD and read by the selection lookups
     * coming from the page.
     */
    var vmd: Map? = null
      private set
    /**
     * Null until setupWebView runs; every script is sent through a safe call, so scripts sent
     * while it is null do nothing.
     */
    var webView: WebView? = null
    /**
     * Created on the main looper in initialize, so each post runs on the UI thread whichever
     * thread posts it.
     */
    var handler: Handler? = null
    /**
     * These four camera values are recorded by setMapPosition before load, put into the setupMap
     * payload, and replayed by OnMapViewLoaded.
     */
    private var initialTarget: LatLng? = null
    private var initialBearing = 0f
    private var initialZoom = 0f
    private var initialPitch = 0f
    private var venueId: String? = null
    private var venueStyle: VenueStyle? = null
    private var vmMapView: MapView? = null
    /**
     * Set once by OnMapViewLoaded; the floor, alpha and camera setters check it to decide between
     * storing a value and sending it to the page.
     */
    protected var mapLoaded = false
    private var mapViewLoadConfig: VMMapViewLoadConfig? = null
    /**
     * Starts empty, so a load before setupMap shows no indoor floors.
     */
    private var indoorFloors: List<MapBuildingFloor> = ArrayList()
    private var outdoorFloors: List<MapOutdoorBuildingFloor> = ArrayList()
    private var minZoom = 0f
    private var maxZoom = 0f
    /**
     * Null means no alpha was ever set, and OnMapViewLoaded then sends none.
     */
    private var backgroundAlpha: Float? = null

    override fun isTiltEnabled() = tiltEnabled

    override fun setTiltEnabled(tiltEnabled: Boolean) {
        this.tiltEnabled = tiltEnabled
    }

    override fun getContext() = context

    override fun getMinZoom() = minZoom

    override fun setMinZoom(minZoom: Float) {
        this.minZoom = minZoom
    }

    override fun getMaxZoom() = maxZoom

    override fun setMaxZoom(maxZoom: Float) {
        this.maxZoom = maxZoom
    }

    /**
     * Must run before onCreate; it also takes the initial zoom limits from the parent view.
     */
    override fun initialize(
        context: Context,
        attrs: AttributeSet?,
        parent: ViewGroup
    ) {
        BaseLogger.logInfo(this::class.java.simpleName + ": Begin: initialize")
        this.context = context
        this.parent = parent
        // The parent must be a MapView; any other non-null ViewGroup makes this cast throw
        // ClassCastException.
        this.vmMapView = parent as MapView?
        // The view's zoom limits hold until MapView.setMinZoom/setMaxZoom pass on others.
        minZoom = vmMapView?.minZoom ?: minZoom
        maxZoom = vmMapView?.maxZoom ?: maxZoom
        // Posting to this handler moves page callbacks and off-thread scripts onto the UI thread,
        // where WebView calls belong.
        handler =Handler(Looper.getMainLooper())

        BaseLogger.logInfo(this::class.java.simpleName + ": End: initialize")
    }

    /**
     * The delegate is assigned before the emulator check, so the failure reported there can reach
     * it.
     */
    override fun onCreate(
        savedInstanceState: Bundle?,
        mapboxStyleURL: String?,
        delegate: MapViewDelegate
    ) {
        this.delegate = delegate

        // On emulators at API 28 or lower, the failure is reported and inflation is skipped, so
        // webView stays null and every later script is dropped.
        if (DeviceUtils.isEmulator() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            OnMapFailedToLoad("MapLibre is not supported in this version of the Android Emulator. Use a real device instead.")
            return
        }

        BaseLogger.logInfo(this::class.java.simpleName + ": Begin: onCreate")
        val inflater = LayoutInflater.from(context)
        // A root is given, so the layout is attached to parent, and the WebView can then be found
        // through parent.
        inflater.inflate(R.layout.hybrid_map_view_internal, parent)
        val webView = parent.findViewById<View>(R.id.hybrid_map_internal_webview) as WebView
        setupWebView(context, webView, getHTML())
        BaseLogger.logInfo(this::class.java.simpleName + ": End: onCreate")
    }

    /**
     * Stores the WebView, configures it, wires up the bridge and console logging, then loads the
     * given HTML.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun setupWebView(context: Context?, webView: WebView?, html: String) {
        this.webView = webView
        // A null context gives flags of 0, which turns remote content debugging off; the setting
        // is static and applies to every WebView in the process.
        val appFlags = context?.applicationInfo?.flags ?: 0
        WebView.setWebContentsDebuggingEnabled((appFlags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        webView?.setBackgroundColor(Color.TRANSPARENT)
        // JavaScript must be on for the bridge; file access is allowed, but file-scheme pages may
        // not read file or universal origins.
        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.allowFileAccess = true
        webView?.settings?.allowUniversalAccessFromFileURLs = false
        webView?.settings?.allowFileAccessFromFileURLs = false
        webView?.settings?.allowContentAccess = true
        webView?.settings?.domStorageEnabled = true
        // The page reaches this object as window.App; only @JavascriptInterface methods can be
        // called, and they run on a WebView background thread, not the main thread.
        webView?.addJavascriptInterface(this, "App")
        webView?.webViewClient = WebMapViewClient(context)
        webView?.webChromeClient = object : WebChromeClient() {
            // Errors and warnings keep their level, while every other console level is logged as
            // DEBUG, both to Android Log and to BaseLogger.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                val level = consoleMessage.messageLevel()
                val levelStr = when (level) {
                    ConsoleMessage.MessageLevel.ERROR -> "ERROR"
                    ConsoleMessage.MessageLevel.WARNING -> "WARNING"
                    else -> "DEBUG"
                }
                val logMsg = "[JS][$levelStr] ${consoleMessage.message()} (${consoleMessage.sourceId()}:${consoleMessage.lineNumber()})"
                when (level) {
                    ConsoleMessage.MessageLevel.ERROR -> Log.e(TAG, logMsg)
                    ConsoleMessage.MessageLevel.WARNING -> Log.w(TAG, logMsg)
                    else -> Log.d(TAG, logMsg)
                }
                BaseLogger.logDebug("[$levelStr] Console message: ${consoleMessage.message()} (${consoleMessage.sourceId()}:${consoleMessage.lineNumber()})")
                // Returning the superclass result leaves the WebView's default console handling in
                // place.
                return super.onConsoleMessage(consoleMessage)
            }
        }
        // The app-assets base URL gives the page an https origin, and relative URLs in index.html
        // resolve under the assets route.
        webView?.loadDataWithBaseURL(
            APPASSETS_BASE_URL,
            html,
            "text/html",
            "UTF8",
            ""
        )
    }

    /**
     * A null payload from generateJavaScriptStringForSetupMap is only logged, and nothing reaches
     * the page; the floors stored here are the ones OnMapViewLoaded replays.
     */
    override fun setupMap(
        vmd: Map,
        style: VenueStyle?,
        venueId: String,
        activeIndoorFloors: List<MapBuildingFloor>,
        activeOutdoorFloors: List<MapOutdoorBuildingFloor>,
        mapViewConfig: VMMapViewLoadConfig
    ) {
        BaseLogger.logInfo(this::class.java.simpleName + ": Begin: setupMap")
        this.vmd = vmd
        this.venueId = venueId
        this.venueStyle = style
        this.indoorFloors = activeIndoorFloors
        this.outdoorFloors = activeOutdoorFloors
        // setupMapConfig changes the caller's config object in place; the changed object is kept
        // for the payload.
        mapViewLoadConfig = setupMapConfig(mapViewConfig)
        val jsSetupString = generateJavaScriptStringForSetupMap(vmd, this.indoorFloors, this.outdoorFloors, mapViewLoadConfig)
        if (jsSetupString != null) {
            Log.i(TAG, "setupMap: evaluating bridge.setupMap JS (${jsSetupString.length} chars)")
            callJavascriptCode(jsSetupString, webView)
        } else {
            Log.e(TAG, "setupMap: generateJavaScriptStringForSetupMap returned null")
        }
        BaseLogger.logInfo(this::class.java.simpleName + ": End: setupMap")
    }

    fun setupMapConfig(mapViewConfig: VMMapViewLoadConfig): VMMapViewLoadConfig {
        val fontURL = if (mapViewConfig.mapGlyphsURL.isNullOrEmpty()) getDefaultFontURL() else mapViewConfig.mapGlyphsURL
        val iconURL = if (mapViewConfig.mapSpritesURL.isNullOrEmpty()) getDefaultIconURL() else mapViewConfig.mapSpritesURL
        mapViewConfig.setVenueBaseURL(convertLocalAssetPathToWebAssetpath(mapViewConfig.venueBaseURL))
        mapViewConfig.mapGlyphsURL = convertLocalAssetPathToWebAssetpath(fontURL)
        mapViewConfig.mapSpritesURL = convertLocalAssetPathToWebAssetpath(iconURL)
        mapViewConfig.vectorTilesetURLTemplate = convertLocalAssetPathToWebAssetpath(mapViewConfig.vectorTilesetURLTemplate)
        mapViewConfig.vectorCommonTilesetURLTemplate = convertLocalAssetPathToWebAssetpath(mapViewConfig.vectorCommonTilesetURLTemplate)
        // A null raster or art template stays null, while the vector and outline templates always
        // go through the converter.
        mapViewConfig.rasterTilesetURLTemplate?.let { rasterURL ->
            mapViewConfig.rasterTilesetURLTemplate = convertLocalAssetPathToWebAssetpath(rasterURL.replace("{ratio}", "@2x"))
        }
        // Here {ratio} is replaced after conversion rather than before, as in the raster branch;
        // the converter only touches the scheme prefix, so both end with @2x.
        mapViewConfig.artTilesetURLTemplate?.let { artURL ->
            mapViewConfig.artTilesetURLTemplate = convertLocalAssetPathToWebAssetpath(artURL).replace("{ratio}", "@2x")
        }
        mapViewConfig.buildingOutlinesTilesetURLTemplate = convertLocalAssetPathToWebAssetpath(mapViewConfig.buildingOutlinesTilesetURLTemplate)
        return mapViewConfig
    }

    /**
     * Builds one script from the venue data, the stored camera values and style, the floor ids and
     * the config. Any exception inside is logged and gives null.
     */
    fun generateJavaScriptStringForSetupMap(
        vmd: Map,
        activeIndoorFloors: List<MapBuildingFloor>,
        activeOutdoorFloors: List<MapOutdoorBuildingFloor>,
        mapViewConfig: VMMapViewLoadConfig?
    ): String? {
        try {
            val initialIndoorFloors = getFloorIdsAsJSONArray(activeIndoorFloors)
            val initialOutdoorFloors = getFloorIdsAsJSONArray(activeOutdoorFloors)
            val js = StringBuilder()
            val vmdObj = JSONObject()
            // Venues with GeoJSON files send four feature collections; the others send only their
            // legacy XML source.
            if (vmd.mapGeojsonFiles != null && vmd.mapGeojsonFiles.isNotEmpty()) {
                val emptyFc = "{\"type\":\"FeatureCollection\",\"features\":[]}"
                // A missing collection becomes an empty FeatureCollection; malformed GeoJSON
                // throws JSONException, which the catch below turns into a null payload.
                vmdObj.put("amenities", JSONObject(vmd.getGeoJsonString(GeojsonFile.AMENITIES) ?: emptyFc))
                vmdObj.put("labels", JSONObject(vmd.getGeoJsonString(GeojsonFile.LABELS) ?: emptyFc))
                vmdObj.put("wayFinding", JSONObject(vmd.getGeoJsonString(GeojsonFile.WAYFINDING) ?: emptyFc))
                vmdObj.put("mainMap", JSONObject(vmd.getGeoJsonString(GeojsonFile.MAIN_MAP) ?: emptyFc))
            } else {
                vmdObj.put("xmlSource", vmd.legacyMapXmlFile)
            }
            val buildings = vmd.buildings?.values ?: emptyList()
            vmdObj.put("buildings", buildingListToJSONArray(buildings))
            val outdoorBuildings = vmd.outdoorBuildings?.values ?: emptyList()
            vmdObj.put("outdoorBuildings", buildingListToJSONArray(outdoorBuildings))
            vmdObj.put("center", vmd.centerPoint?.toJSONObject())
            vmdObj.put("initialZoom", initialZoom)
            vmdObj.put("initialBearing", initialBearing)
            vmdObj.put("initialPitch", initialPitch)
            // The center point is used when setMapPosition was not called before this payload was
            // built.
            vmdObj.put("initialTarget", (initialTarget?.toJSONObject() ?: vmd.centerPoint?.toJSONObject()))
            vmdObj.put("bounds", vmd.venueBounds?.toJSONObject())
            // LEGACY maps to legacy processing with raster rendering; any other mode maps to
            // default with vector rendering.
            vmdObj.put("processingMode", if (vmd.processingMode === VMProcessingMode.LEGACY) "legacy" else "default")
            vmdObj.put("renderMode", if (vmd.processingMode === VMProcessingMode.LEGACY) "raster" else "vector")

            val styleObj = venueStyle?.toJSONObject()
            // DEFAULT mode calls setupMap with six arguments, including style and floors; any
            // other mode calls setupLegacyMap with only the venue data, venueId and config.
            if (vmd.processingMode === VMProcessingMode.DEFAULT) {
                // With %s a null style or config prints as the JS literal null; venueId goes
                // inside single quotes as it is, and Locale.ENGLISH keeps number formatting the
                // same on every device.
                js.append(String.format(Locale.ENGLISH, "bridge.setupMap(%s,%s,'%s',%s,%s,%s)", vmdObj, styleObj, venueId, initialIndoorFloors, initialOutdoorFloors, mapViewConfig?.toJSONString()))
            } else {
                js.append(String.format(Locale.ENGLISH, "bridge.setupLegacyMap(%s,'%s',%s)", vmdObj, venueId, mapViewConfig?.toJSONString()))
            }
            BaseLogger.logInfo("Generated setupMap JS payload (${js.length} chars)")
            return js.toString()
        } catch (ex: Exception) {
            BaseLogger.logError("Error setting up map - $ex")
            return null
        }
    }

    /**
     * Builds a load config from separate base URLs, taking zoom limits from the MapView and
     * falling back to 15 and 22 when it is absent, then calls the config-based setupMap.
     */
    override fun setupMap(
        vmd: Map,
        style: VenueStyle,
        venueId: String,
        currentBuilding: Int,
        activeIndoorFloors: List<MapBuildingFloor>,
        activeOutdoorFloors: List<MapOutdoorBuildingFloor>,
        iconBaseURL: String,
        fontBaseURL: String,
        tileBaseURL: String,
        vectorCommonBaseURL: String
    ) {
        val config = VMMapViewLoadConfig()
        config.vectorTilesetURLTemplate = tileBaseURL
        config.vectorCommonTilesetURLTemplate = vectorCommonBaseURL
        config.mapGlyphsURL = fontBaseURL
        config.mapSpritesURL = iconBaseURL
        config.minZoom = vmMapView?.minZoom ?: 15f
        config.maxZoom = vmMapView?.maxZoom ?: 22f
        setupMap(vmd, style, venueId, activeIndoorFloors, activeOutdoorFloors, config)
    }

    /**
     * Shares a lock with OnMapViewLoaded, so a position set during load is either stored before
     * the load replay reads it or sent as a camera move.
     */
    @Synchronized
    override fun setMapPosition(target: LatLng, bearing: Double, zoom: Double, pitch: Double) {
        BaseLogger.logVerbose("(" + javaClass.simpleName + "): Setting map position to (" + target.latitude + ", " + target.longitude + ") with bearing (" + bearing + "), zoom (" + zoom + "), and pitch (" + pitch + ")")
        // Before load, the values are stored and the delegate is told of the new position at once,
        // on the caller's thread.
        if (!mapLoaded) {
            initialTarget = target
            initialBearing = bearing.toFloat()
            initialZoom = zoom.toFloat()
            initialPitch = pitch.toFloat()
            delegate?.didChangeCameraPosition(initialTarget, initialZoom, initialBearing.toDouble(), initialPitch.toDouble())
        } else {
            // fixCamera takes no pitch, so after load the pitch argument goes no further than the
            // log line.
            fixCamera(target, zoom.toFloat(), bearing.toFloat(), false)
        }
    }

    override fun fixCamera(center: LatLng, zoom: Float, bearing: Float, animated: Boolean) {
        // %f prints six decimals with a dot, so zoom 17.5 becomes 17.500000, and animated prints
        // as the JS literal true or false.
        val js = String.format(Locale.ENGLISH, "bridge.fixCameraToLocation(%s, %f, %f, %s);", center.toJSONObject(), zoom, bearing, animated)
        callJavascriptCode(js, webView)
    }

    override fun addPolyline(path: Polyline) {}
    override fun removePolyline(path: Polyline) {}

    /**
     * Only FloorAnnotation is removed, identified by its JSON string; every other type is only
     * logged as a warning.
     */
    override fun removeMarker(annotation: MapAnnotation) {
        if (annotation is WaypointAnnotation) {
            BaseLogger.logWarn("WebMapInterface.addMarker does not currently support annotations of type: ${annotation.javaClass.simpleName}")
        } else if (annotation is FloorAnnotation) {
            val js = String.format(
                Locale.ENGLISH,
                "bridge.removeAnnotation(%s);",
                annotation.toJSONString()
            )
            callJavascriptCode(js, webView)
        } else {
            BaseLogger.logWarn("WebMapInterface.addMarker does not currently support annotations of type: ${annotation.javaClass.simpleName}")
        }
    }

    /**
     * Only FloorAnnotation is drawn; waypoint and other annotation types are logged and skipped.
     */
    override fun addMarker(annotation: MapAnnotation) {
        if (annotation is WaypointAnnotation) {
            BaseLogger.logWarn("WebMapInterface.addMarker does not currently support annotations of type: ${annotation.javaClass.simpleName}")
        } else if (annotation is FloorAnnotation) {
            annotation.html = convertLocalAssetPathToWebAssetpath(annotation.html)
            val js = String.format(
                Locale.ENGLISH,
                "bridge.addAnnotation(%s);",
                annotation.toJSONObject()
            )
            callJavascriptCode(js, webView)
        } else {
            BaseLogger.logWarn("WebMapInterface.addMarker does not currently support annotations of type: ${annotation.javaClass.simpleName}")
        }
    }

    /**
     * The waypoint becomes a start marker when isStarting is true and an end marker otherwise,
     * placed at the annotation's position.
     */
    override fun addMarkerForWaypoint(
        annotation: MapAnnotation,
        wp: Waypoint,
        isStarting: Boolean
    ) {
        val position = annotation.position
        addMarkerAtLocation(position, wp, isStarting, !isStarting)
    }

    /**
     * The copy carries only id and floor, so the page receives just those fields of the unit.
     */
    override fun setStyleForMapUnit(style: VenueLayerStyle, unit: MapUnit) {
        val proxyUnit = MapUnit()
        proxyUnit.id = unit.id
        proxyUnit.floor = unit.floor
        val js = String.format("bridge.setStyleForUnit(%s,%s);", style.toJSONObject(), proxyUnit.toJSONObject())
        callJavascriptCode(js, webView)
    }

    override fun removeStyleForMapUnit(unit: MapUnit) {
        val proxyUnit = MapUnit()
        proxyUnit.id = unit.id
        proxyUnit.floor = unit.floor
        val js = String.format("bridge.removeStyleForUnit(%s);", proxyUnit.toJSONObject())
        callJavascriptCode(js, webView)
    }

    /**
     * A null building still sends a building object, one whose id is null.
     */
    override fun setStyleForBuilding(style: VenueLayerStyle?, building: BaseMapBuilding?) {
        val proxyBuilding = BaseMapBuilding(building?.id)
        val js = String.format(
            "bridge.setStyleForBuilding(%s,%s);",
            style?.toJSONObject(),
            proxyBuilding.toJSONObject()
        )
        callJavascriptCode(js, webView)
    }

    override fun removeStyleForBuilding(building: BaseMapBuilding?) {
        val proxyBuilding = BaseMapBuilding(building?.id)
        val js = String.format("bridge.removeStyleForBuilding(%s);", proxyBuilding.toJSONObject())
        callJavascriptCode(js, webView)
    }

    /**
     * Always null; the bearing is not read back from the page.
     */
    override fun getCurrentMapBearing(): Double? {
        return null
    }

    /**
     * Returns 0 before the WebView exists or has been laid out, and likewise for the height.
     */
    override fun getMapWidth(): Int = webView?.width ?: 0

    override fun getMapHeight(): Int = webView?.height ?: 0

    override fun clearStyles(keepCurrentFloor: Boolean) {}
    /**
     * Of the lifecycle calls, only resume and pause reach the WebView.
     */
    override fun onResume() {
        webView?.onResume()
    }

    override fun onStart() {}
    override fun onStop() {}
    override fun onPause() {
        webView?.onPause()
    }

    override fun onLowMemory() {}
    override fun onDestroy() {}
    override fun onSaveInstanceState(outState: Bundle) {}

    /**
     * Null until setupMap or the setter has supplied a style; setupMap may be given none.
     */
    override fun getStyle(): VenueStyle? = venueStyle

    override fun setStyle(value: VenueStyle) {
        venueStyle = value
    }

    /**
     * The path is rewritten to a web route and placed, together with the key, inside single-quoted
     * JS strings.
     */
    override fun setImageForKey(imagePath: String, key: String) {
        val webImagePath = convertLocalAssetPathToWebAssetpath(imagePath)
        val js = String.format("bridge.setImageForKey('%s','%s');", webImagePath, key)
        callJavascriptCode(js, webView)
    }

    /**
     * Bitmaps are not passed to the page; the call only prints a stack trace.
     */
    override fun setImageForKey(image: Bitmap, key: String) {
        try {
            throw Exception("This is not supported in Web version")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The building and floor ids go into double-quoted JS strings.
     */
    fun changeFloor(newFloor: MapBuildingFloor) {
        val js = StringBuilder()
        js.append(
            String.format(
                Locale.ENGLISH,
                "bridge.changeFloor(\"%s\", \"%s\");",
                newFloor.mapBuilding.id,
                newFloor.id
            )
        )
        callJavascriptCode(js.toString(), webView)
    }

    /**
     * The global directions variable is assigned before populateWaypoints is called, in the same
     * script.
     */
    fun setDirections(turnByTurnDirections: List<MapDirectionStep>?) {
        val stepList = MapDirectionStepList(turnByTurnDirections)
        val directions = stepList.toJSONString()
        val js = StringBuilder()
        js.append("directions = $directions;")
        js.append("bridge.populateWaypoints();")
        callJavascriptCode(js.toString(), webView)
    }

    /**
     * Calls removePins on the page; no stored state here changes.
     */
    fun clearMap() {
        val js = StringBuilder()
        js.append("bridge.removePins();")
        callJavascriptCode(js.toString(), webView)
    }

    /**
     * Targets fenterio.wf rather than bridge, passing the unit and the tap location as JSON.
     */
    fun didSelectUnitAtLocation(unit: MapUnit, location: LatLng) {
        val js = String.format("fenterio.wf.didTapUnitAtLocation(%s, %s)", unit.toJSONObject(), location.toJSONObject())
        callJavascriptCode(js, webView)
    }

    /**
     * Runs on the bridge thread and posts willStartLoadingMapView to the main thread; it is
     * dropped when the handler or delegate is missing.
     */
    @JavascriptInterface
    fun onPageInitialized() {
        BaseLogger.logDebug("Webview page initialized")
        Log.d(TAG, "Webview page initialized")
        val mapView = vmMapView
        val h = handler
        if (h == null) {
            BaseLogger.logWarn("$TAG: handler is null")
            return
        }
        val d = delegate
        if (d == null) {
            BaseLogger.logWarn("$TAG: delegate is null")
            return
        }
        h.post { d.willStartLoadingMapView(mapView) }
    }

    /**
     * Runs synchronously on the bridge thread, because JS needs the answer, so the delegate is
     * called off the main thread; without a delegate the answer is false.
     */
    @JavascriptInterface
    fun canSelectMapUnit(id: String) :Boolean {
        val unit = findMapUnitById(id)
        return delegate?.canSelectUnit(unit) ?: false
    }

    /**
     * A building id that is not found reaches the delegate as null.
     */
    @JavascriptInterface
    fun canSelectBuilding(buildingId :String): Boolean {
        val building = vmd?.getBuildingWithId(buildingId)
        return delegate?.canSelectBuilding(building) ?: false
    }

    /**
     * The lookup runs on the bridge thread and only the delegate call is posted; an id that does
     * not match the expected pattern throws in the lookup and is logged here.
     */
    @JavascriptInterface
    fun didSelectMapUnit(id: String) {
        try {
            val unit = findMapUnitById(id)
            val h = handler
            if (h == null) {
                BaseLogger.logWarn("$TAG: handler is null")
                return
            }
            val d = delegate
            if (d == null) {
                BaseLogger.logWarn("$TAG: delegate is null")
                return
            }
            h.post { d.didSelectUnit(unit) }
        } catch (ex: Exception) {
            BaseLogger.logError("Error selecting map unit: " + ex.localizedMessage)
        }
    }

    @JavascriptInterface
    fun didSelectBuilding(id: String) {
        try {
            val building = vmd?.getBuildingWithId(id)
            val h = handler
            if (h == null) {
                BaseLogger.logWarn("$TAG: handler is null")
                return
            }
            val d = delegate
            if (d == null) {
                BaseLogger.logWarn("$TAG: delegate is null")
                return
            }
            h.post { d.didSelectBuilding(building) }
        } catch (ex: Exception) {
            BaseLogger.logError("Error selecting building: " + ex.localizedMessage)
        }
    }

    /**
     * Only the ids cross the bridge; the annotation object is built on the main thread in
     * notifyAnnotationSelected.
     */
    @JavascriptInterface
    fun didSelectAnnotation(id: String?, floorId: String?) {
        try {
            val h = handler
            if (h == null) {
                BaseLogger.logWarn("$TAG: handler is null")
                return
            }
            val d = delegate
            if (d == null) {
                BaseLogger.logWarn("$TAG: delegate is null")
                return
            }
            h.post { notifyAnnotationSelected(id, floorId, d) }
        } catch (ex: Exception) {
            BaseLogger.logError("Error selecting map annotation: " + ex.localizedMessage)
        }
    }

    @JavascriptInterface
    fun didOpenAnnotationPopup(id: String?, floorId: String?) {
        try {
            val h = handler
            if (h == null) {
                BaseLogger.logWarn("$TAG: handler is null")
                return
            }
            val d = delegate
            if (d == null) {
                BaseLogger.logWarn("$TAG: delegate is null")
                return
            }
            h.post { notifyAnnotationPopupOpened(id, floorId, d) }
        } catch (ex: Exception) {
            BaseLogger.logError("Error opening map annotation: " + ex.localizedMessage)
        }
    }

    /**
     * Booleans print as the JS literals true and false, so a start marker sends true, false.
     */
    fun addMarkerAtLocation(location: LatLng, wp: Waypoint, isStart: Boolean, isEnd: Boolean) {
        val js = StringBuilder()
        js.append(
            String.format(
                Locale.ENGLISH,
                "bridge.addAnnotationForWaypoint(%s, %s, %s, %s);",
                location.toJSONObject(),
                wp.toJSONObject(),
                isStart,
                isEnd
            )
        )
        callJavascriptCode(js.toString(), webView)
    }

    /**
     * The page may report load more than once. Only the first call initialises wayfinding, applies
     * the stored camera, floors and background alpha, and notifies the delegate. It runs on the
     * page's bridge thread and shares a lock with the setters of those values, so a value set on
     * the main thread meanwhile is either applied here or sent to the page at once.
     */
    @Synchronized
    @JavascriptInterface
    fun OnMapViewLoaded() {
        // Duplicate load reports end here, so the replay below runs only once.
        if (mapLoaded) {
            Log.i(TAG, "OnMapViewLoaded: already loaded, ignoring duplicate call")
            return
        }
        // Set before the replay, so setActiveIndoorFloors and setBackgroundAlpha below send to the
        // page instead of only storing.
        mapLoaded = true
        val mapView = vmMapView
        // Wayfinding pins are set up only for DEFAULT processing, with the default start and end
        // images rewritten to web routes.
        if (vmd?.processingMode === VMProcessingMode.DEFAULT) {
            val wfConfig = VMWayfindingLoadConfig()
            wfConfig.startPin = convertLocalAssetPathToWebAssetpath(getDefaultWayfindingStartImageURL())
            wfConfig.endPin = convertLocalAssetPathToWebAssetpath(getDefaultWayfindingEndImageURL())
            val js = String.format("bridge.initWayfinding(%s)", wfConfig.toJSONObject())
            callJavascriptCode(js, webView)
        }
        // The camera is moved only if a target was stored and its zoom is above 0, so a position
        // set with zoom 0 is not applied.
        if (initialTarget != null) {
            if (initialZoom > 0) {
                fixCamera(initialTarget!!, initialZoom, initialBearing, false)
            }
        }
        // Through the setter this sends showFloors with the stored indoor floors plus the outdoor
        // floors.
        setActiveIndoorFloors(indoorFloors)
        backgroundAlpha?.let { setBackgroundAlpha(it) }
        // This runs off the main thread, so each script above was already posted to the same main
        // handler; they run before the delegate hears of the load.
        handler?.post {
            delegate?.didFinishLoadingMapView(mapView)
        }
    }

    /**
     * Zoom is narrowed to Float for the delegate, while bearing and pitch stay Double.
     */
    @JavascriptInterface
    fun OnMapMoved(lat: Double, lng: Double, zoom: Double, bearing: Double, pitch: Double) {
        val h = handler
        if (h == null) {
            BaseLogger.logWarn("$TAG: handler is null")
            return
        }
        val d = delegate
        if (d == null) {
            BaseLogger.logWarn("$TAG: delegate is null")
            return
        }
        h.post { d.didChangeCameraPosition(LatLng(lat, lng), zoom.toFloat(), bearing, pitch) }
    }

    /**
     * Called by the page and also directly by onCreate on the emulator path; the message is
     * wrapped in an Exception for the delegate.
     */
    @JavascriptInterface
    fun OnMapFailedToLoad(error: String?) {
        BaseLogger.logError("Map failed to load with error: $error")
        val mapView = vmMapView
        val h = handler
        if (h == null) {
            BaseLogger.logWarn("$TAG: handler is null")
            return
        }
        val d = delegate
        if (d == null) {
            BaseLogger.logWarn("$TAG: delegate is null")
            return
        }
        h.post { d.didFailToLoadMapView(mapView, Exception(error)) }
    }

    /**
     * The tap coordinates are wrapped in a LatLng and handed to the delegate on the main thread.
     */
    @JavascriptInterface
    fun DidTapAtCoordinate(lat: Double, lng: Double) {
        val h = handler
        if (h == null) {
            BaseLogger.logWarn("$TAG: handler is null")
            return
        }
        val d = delegate
        if (d == null) {
            BaseLogger.logWarn("$TAG: delegate is null")
            return
        }
        h.post { d.didTapAtCoordinate(LatLng(lat, lng)) }
    }

    /**
     * Selection is not tracked here: the getter always returns null and the setter ignores its
     * value.
     */
    override fun getSelectedUnit(): MapUnit? {
        return null
    }

    override fun setSelectedUnit(value: MapUnit?) {}

    override fun getActiveIndoorFloors(): List<MapBuildingFloor> = indoorFloors

    @Synchronized
    override fun setActiveIndoorFloors(value: List<MapBuildingFloor>) {
        BaseLogger.logInfo("WebMapInterface: Begin: setActiveIndoorFloors")
        getFloorIdsAsJSONArray(indoorFloors)
        indoorFloors = value
        // Before load, the floors are only stored; OnMapViewLoaded sends them. After load, the
        // page receives the ids of indoor and outdoor floors together, because showFloors
        // replaces the whole visible set.
        if (mapLoaded) {
            // For example, indoor floors f1 and f2 with outdoor floor o1 send
            // showFloors(["f1","f2","o1"]).
            val allVisibleFloors: MutableList<BaseMapBuildingFloor> = ArrayList()
            allVisibleFloors.addAll(value)
            allVisibleFloors.addAll(outdoorFloors)
            val visibleFloors = getFloorIdsAsJSONArray(allVisibleFloors)
            val js = StringBuilder()
            js.append(String.format(Locale.ENGLISH, "bridge.showFloors(%s);", visibleFloors))
            BaseLogger.logInfo("Calling javascript: $js")
            callJavascriptCode(js.toString(), webView)
        }
        BaseLogger.logInfo("WebMapInterface: End: setActiveIndoorFloors")
    }

    override fun getActiveOutdoorFloors(): List<MapOutdoorBuildingFloor> = outdoorFloors

    /**
     * Same as the indoor setter, except that the outdoor ids come first in the list sent to the
     * page.
     */
    @Synchronized
    override fun setActiveOutdoorFloors(value: List<MapOutdoorBuildingFloor>) {
        BaseLogger.logInfo("WebMapInterface: Begin: setActiveOutdoorFloors")
        getFloorIdsAsJSONArray(outdoorFloors)
        outdoorFloors = value
        if (mapLoaded) {
            val allVisibleFloors: MutableList<BaseMapBuildingFloor> = ArrayList()
            allVisibleFloors.addAll(value)
            allVisibleFloors.addAll(indoorFloors)
            val visibleFloors = getFloorIdsAsJSONArray(allVisibleFloors)
            val js = StringBuilder()
            js.append(String.format(Locale.ENGLISH, "bridge.showFloors(%s);", visibleFloors))
            BaseLogger.logInfo("Calling javascript: $js")
            callJavascriptCode(js.toString(), webView)
        }
        BaseLogger.logInfo("WebMapInterface: End: setActiveOutdoorFloors")
    }

    /**
     * Throws IllegalStateException until setupMap or setVMD has supplied the venue data.
     */
    override fun getVMD(): Map = vmd ?: throw IllegalStateException("vmd not set, call setupMap first")

    override fun setVMD(value: Map) {
        vmd = value
    }

    /**
     * JSONObject.quote escapes the id into a valid JS string literal, so quotes in an id cannot
     * break the script.
     */
    override fun selectUnit(unit: MapUnit) {
        callJavascriptCode("bridge.selectUnit(${JSONObject.quote(unit.id)});", webView)
    }

    override fun selectBuilding(building: BaseMapBuilding?) {
        callJavascriptCode("bridge.selectBuilding(${JSONObject.quote(building?.id)});", webView)
    }

    @Synchronized
    override fun setBackgroundAlpha(alpha: Float) {
        // Calls made before load are stored and sent by OnMapViewLoaded. Kotlin prints the float
        // with a dot, so 0.5 becomes "0.5".
        backgroundAlpha = alpha
        // Before load the value is only stored, and OnMapViewLoaded sends it later.
        if (mapLoaded) {
            val js = "bridge.setBackgroundAlpha($alpha);"
            callJavascriptCode(js, webView)
        }
    }

    /**
     * The steps are passed as an array argument, whereas setDirections assigns a global variable.
     */
    override fun setWayfindingDirections(directions: List<MapDirectionStep>) {
        val js = String.format(Locale.ENGLISH, "bridge.setWayfindingDirections(%s)", MapDirectionStepList(directions).toJSONArray())
        callJavascriptCode(js, webView)
    }

    /**
     * Clears wayfinding markers and paths on the page; no stored state here changes.
     */
    fun removeWayfindingMarkersAndPaths() {
        val js = "bridge.removeWayfindingMarkersAndPaths();"
        callJavascriptCode(js, webView)
    }

    /**
     * A null location sends nothing.
     */
    override fun handleSingleTapAt(location: LatLng?) {
        location?.let { callJavascriptCode("bridge.handleSingleTapAt(${it.toJSONObject()});", webView) }
    }

    private fun convertLocalAssetPathToWebAssetpath(assetPath: String?): String {
        if (assetPath == null) return ""
        // file:///<absolute path> -> the /abs/ route.
        return if (assetPath.startsWith(FILE_ABS_URL_PREFIX)) {
            assetPath.replaceFirst(FILE_ABS_URL_PREFIX, APPASSETS_ABS_BASE_URL)
        } else {
            // asset:// (bundled assets) -> the /assets/ route.
            assetPath.replace("asset://", APPASSETS_BASE_URL)
        }
    }

    /**
     * Lists floors from outdoor buildings first, then indoor ones, each with empty bounds, units
     * and coordinates; returns null when there is no venue data or a JSONException occurs.
     */
    private fun getFloors(): JSONArray? {
        try {
            val floorsList = JSONArray()
            val vmd = vmd ?: return null
            val outdoorBuildings = vmd.outdoorBuildings?.values ?: emptyList()
            for (building in outdoorBuildings) {
                for (floor in building.floors.values) {
                    val floorObj = JSONObject()
                    floorObj.put("id", floor.id)
                    floorObj.put("buildingId", building.id)
                    floorObj.put("name", floor.name)
                    floorObj.put("ordinal", floor.ordinal)
                    floorObj.put("bounds", "")
                    floorObj.put("units", JSONArray())
                    floorObj.put("coordinates", JSONArray())
                    floorsList.put(floorObj)
                }
            }

            val buildings = vmd.buildings?.values ?: emptyList()
            for (building in buildings) {
                for (floor in building.floors.values) {
                    val floorObj = JSONObject()
                    floorObj.put("id", floor.id)
                    floorObj.put("buildingId", building.id)
                    floorObj.put("name", floor.name)
                    floorObj.put("ordinal", floor.ordinal)
                    floorObj.put("bounds", "")
                    floorObj.put("units", JSONArray())
                    floorObj.put("coordinates", JSONArray())
                    floorsList.put(floorObj)
                }
            }

            return floorsList
        } catch (e: JSONException) {
            BaseLogger.logError("Error getting floor list. $e")
        }
        return null
    }

    /**
     * Flattens the venue bounds into four numbers for the northeast and southwest corners; returns
     * null without venue data.
     */
    private fun getMapBounds(): JSONObject? {
        try {
            val boundsObj = JSONObject()
            val vmd = vmd ?: return null
            val vmdBounds = vmd.venueBounds
            boundsObj.put("neLong", vmdBounds.northeast.longitude)
            boundsObj.put("neLat", vmdBounds.northeast.latitude)
            boundsObj.put("swLong", vmdBounds.southwest.longitude)
            boundsObj.put("swLat", vmdBounds.southwest.latitude)
            return boundsObj
        } catch (e: JSONException) {
            BaseLogger.logError("Error getting map bounds.$e")
        }
        return null
    }

    /**
     * Nests floors, units and polygon rings under each building; a JSONException stops the loop,
     * and the buildings added before it are still returned.
     */
    private fun buildingListToJSONArray(buildings: Iterable<BaseMapBuilding>): JSONArray {
        val buildingsList = JSONArray()
        try {
            for (building in buildings) {
                val buildingObj = JSONObject()
                buildingObj.put("id", building.id)
                buildingObj.put("name", building.name)
                val buildingBounds  = building.buildingBounds
                buildingObj.put("bounds", buildingBounds?.toJSONObject())
                buildingObj.put("geojsonCoordinates", building.geojsonCoordinates)
                buildingObj.put("geometryType", building.geometryType)
                val buildingCoordinates = JSONArray()
                buildingObj.put("coordinates", buildingCoordinates)
                val coordinates = building.coordinates ?: emptyList()
                for (coords in coordinates)
                {
                    val polyCoords = JSONArray()
                    for (coord in coords)
                    {
                        polyCoords.put(coord.toJSONObject())
                    }
                    buildingCoordinates.put(polyCoords)
                }
                val floors = JSONArray()
                for (floor in building.floors.values) {
                    val floorObj = JSONObject()
                    floorObj.put("id", floor.id)
                    floorObj.put("buildingId", building.id)
                    floorObj.put("name", floor.name)
                    floorObj.put("ordinal", floor.ordinal)
                    val coordinates = floor.coordinates
                    // Floor bounds are computed from the floor's own polygons, and a floor without
                    // coordinates gets null.
                    floorObj.put("bounds", coordinates?.let { LatLngBounds(it).toJSONObject() })
                    floorObj.put("units", unitListToJSONArray(floor.mapUnits))
                    floorObj.put("geojsonCoordinates", floor.geojsonCoordinates)
                    floorObj.put("geometryType", floor.geometryType)
                    val floorCoordinates = JSONArray()
                    floorObj.put("coordinates", floorCoordinates)
                    val coords = floor.coordinates ?: emptyList()
                    for (polygon in coords)
                    {
                        val poly = JSONArray()
                        for (point in polygon)
                        {
                            poly.put(point.toJSONObject())
                        }
                        floorCoordinates.put(poly)
                    }
                    floors.put(floorObj)
                }
                buildingObj.put("floors", floors)
                buildingsList.put(buildingObj)
            }
        } catch (e: JSONException) {
            BaseLogger.logError("Error getting building list. $e")
        }
        return buildingsList
    }

    /**
     * An empty iterable gives an empty array.
     */
    private fun unitListToJSONArray(units: Iterable<MapUnit>): JSONArray {
        val unitList = JSONArray()
        for (unit in units) {
            unitList.put(unit.toJSONObject())
        }
        return unitList
    }

    /**
     * Ids must match the pattern, or Matcher.group throws IllegalStateException. For example,
     * x_b3_f2_y looks up building_3, then floor_b3_2, then the unit by the full id; a missing
     * venue, building, floor or unit gives null.
     */
    private fun findMapUnitById(id: String): MapUnit? {
        val regex = "^.*_b(\\d+)_f(\\d+)_.*$"
        val pattern = Pattern.compile(regex)
        val matcher = pattern.matcher(id)
        matcher.find()
        val buildingNumber = matcher.group(1)
        val floorNumber = matcher.group(2)
        vmd?.let { venue ->
            venue.getBuildingWithId(
                    String.format(Locale.ENGLISH, "building_%s", buildingNumber)
                )?.let { building ->
                    building.getFloorWithId(String.format(Locale.ENGLISH, "floor_b%s_%s", buildingNumber, floorNumber))
                        ?.let { floor ->
                            return floor.getMapUnit(id)
                        }
                }
        }
        return null
    }

    /**
     * On the main thread the script is evaluated at once; from any other thread it is posted to
     * the main handler, and without one it is dropped.
     */
    private fun callJavascriptCode(js: String, webView: WebView?) {
        BaseLogger.logInfo("Calling JS code: $js")
        if (Looper.getMainLooper() == Looper.myLooper()) {
            webView?.evaluateJavascript(js, null)
            return
        }
        val h = handler
        if (h == null) {
            BaseLogger.logWarn("$TAG: handler is null, cannot post JS call")
            return
        }
        // The posted call uses the WebView passed in, which is captured now and not read again
        // when the call runs.
        h.post { evaluateOn(webView, js) }
    }

    /**
     * Reads index.html from the assets; readLine drops line endings, so the lines are joined with
     * no newline between them.
     */
    private fun getHTML(): String {
        val html = StringBuilder()
        var reader: BufferedReader? = null
        try {
            reader = BufferedReader(
                InputStreamReader(
                    context.assets?.open("hybrid_assets/index.html"),
                    "UTF-8"
                )
            )
            var line: String?
            while (true) {
                line = reader.readLine()
                if (line == null) {
                    break
                }
                html.append(line)
            }
        } catch (e: IOException) {
            // On a read error, whatever was read so far is returned, possibly nothing.
            BaseLogger.logError("Could not load webview index.html - $e")
        } finally {
            if (reader != null) {
                try {
                    reader.close()
                } catch (e: IOException) {
                }
            }
        }
        return html.toString()
    }

    private fun getDefaultFontURL(): String {
        return "asset://fonts"
    }

    private fun getDefaultIconURL(): String {
        return "asset://icons/icons"
    }

    private fun getDefaultWayfindingStartImageURL(): String {
        return "asset://hybrid_assets/images/icon_wayfinding_start.png"
    }

    private fun getDefaultWayfindingEndImageURL(): String {
        return "asset://hybrid_assets/images/icon_wayfinding_end.png"
    }

    /**
     * Keeps list order; an empty list gives an empty array.
     */
    private fun getFloorIdsAsJSONArray(floors: List<BaseMapBuildingFloor>): JSONArray {
        val floorsArray = JSONArray()
        for (floor in floors) {
            floorsArray.put(floor.id)
        }
        return floorsArray
    }

    companion object {
        private const val FILE_SCHEME_PREFIX = "file"
        private const val HTTPS_SCHEME_PREFIX = "https"
        private const val ASSET_BASE_URL ="file://android_asset/"
        private const val APPASSETS_BASE_URL ="https://appassets.androidplatform.net/assets/"

        /**
         * WebView local-asset host route for absolute filesystem paths.
         * `file:///<abs path>` -> `https://appassets.androidplatform.net/abs/<abs path>`.
         */
        private const val FILE_ABS_URL_PREFIX = "file:///"
        private const val APPASSETS_ABS_BASE_URL = "https://appassets.androidplatform.net/abs/"
        const val WEB_RASTER_FORMAT = "{z}_{x}_{y}_512@2x.png"

        /**
         * Runs on the main thread from a post; the annotation carries only the id and floor id
         * from the page.
         */
        private fun notifyAnnotationSelected(id: String?, floorId: String?, d: MapViewDelegate) {
            val annotation = FloorAnnotation()
            annotation.id = id
            annotation.floorId = floorId
            d.didSelectAnnotation(annotation)
        }

        /**
         * Builds the same minimal annotation as notifyAnnotationSelected, but reports that its
         * callout opened.
         */
        private fun notifyAnnotationPopupOpened(id: String?, floorId: String?, d: MapViewDelegate) {
            val annotation = FloorAnnotation()
            annotation.id = id
            annotation.floorId = floorId
            d.didOpenCalloutViewForAnnotation(annotation)
        }

        /**
         * Runs later on the main thread; a null WebView at that point means the script is skipped.
         */
        private fun evaluateOn(webView: WebView?, js: String) {
            webView?.evaluateJavascript(js, null)
        }
    }
}
