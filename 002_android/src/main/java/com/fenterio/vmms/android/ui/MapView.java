/*
 * An abstract Android FrameLayout that passes nearly all map work to one MapRenderInterface,
 * chosen once while the view is constructed. When the default-provider flag is true, a subclass
 * supplies a native renderer; when it is false, a WebMapInterface is used. The flag comes from the
 * boolean constructor argument or from the useEmbeddedMap XML attribute, which defaults to true.
 * The host forwards its lifecycle calls, then calls onCreate to register the delegate, and then
 * setupMap. setupMap stores the venue data and style, gives everything to the renderer, sets the
 * active floors and, for non-web renderers, tells the delegate that loading has finished. Active
 * floors, the selected unit and the camera bearing are read back from the renderer; the view keeps
 * its own copies of the map, venue id, style, zoom limits and tilt flag.
 */
package com.fenterio.vmms.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.SizeF;
import android.widget.FrameLayout;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenterio.vmms.android.R;
import com.fenterio.vmms.android.annotations.FloorAnnotation;
import com.fenterio.vmms.android.annotations.MapAnnotation;
import com.fenterio.vmms.android.annotations.Polyline;
import com.fenterio.vmms.android.interfaces.MapViewDelegate;
import com.fenterio.vmms.android.internal.ui.rendering.MapRenderInterface;
import com.fenterio.vmms.android.internal.ui.rendering.NativeInterface;
import com.fenterio.vmms.android.internal.ui.rendering.WebMapInterface;
import com.fenterio.vmms.android.model.Styling.VenueLayerStyle;
import com.fenterio.vmms.android.model.Styling.VenueStyle;
import com.fenterio.vmms.android.ui.model.VMMapViewLoadConfig;
import com.fenterio.vmms.util.WalkingPathOverlayUtil;
import com.fenterio.vmms.util.logging.BaseLogger;
import com.fenterio.vmms.vmd.model.BaseMapBuilding;
import com.fenterio.vmms.vmd.model.BaseMapBuildingFloor;
import com.fenterio.vmms.vmd.model.Map;
import com.fenterio.vmms.vmd.model.MapBuilding;
import com.fenterio.vmms.vmd.model.MapBuildingFloor;
import com.fenterio.vmms.vmd.model.MapOutdoorBuilding;
import com.fenterio.vmms.vmd.model.MapOutdoorBuildingFloor;
import com.fenterio.vmms.vmd.model.MapUnit;
import com.fenterio.vmms.wayfinding.model.LatLng;
import com.fenterio.vmms.wayfinding.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.maplibre.android.style.layers.Layer;

public abstract class MapView extends FrameLayout {

    /**
     * Sub-paths that the three-argument setupMap appends to the venue base URL with a slash, so
     * base "venue/a" gives "venue/a/vector-tiles" and "venue/a/raster_tiles".
     */
    private static final String DEFAULT_VECTOR_TILE_PATH = "vector-tiles";
    private static final String DEFAULT_VECTOR_COMMON_PATH = "vector-common";
    private static final String DEFAULT_ART_TILE_PATH = "art-tiles";
    private static final String DEFAULT_RASTER_TILE_PATH = "raster_tiles";

    /**
     * Fixed ids that the three-argument setupMap looks up to choose the starting indoor and
     * outdoor floors; a venue without these ids starts with empty floor lists.
     */
    public static final String DEFAULT_BUILDING_ID = "building_1";
    public static final String DEFAULT_OUTDOOR_BUILDING_ID = "venue_outdoors";

    protected Context context;
    /**
     * Read in initialize to choose the renderer. Afterwards it also decides which addMarker
     * warnings are logged.
     */
    private boolean useDefaultMapProvider;
    private boolean isTiltEnabled = true;
    private MapViewDelegate delegate;
    private Map map;
    private String venueId;
    private VenueStyle style;
    private Integer currentBuilding;
    /**
     * Cached zoom limits returned by the getters; setMinZoom and setMaxZoom update both this copy
     * and the renderer.
     */
    private float minZoom = 1;
    private float maxZoom = 21;
    /**
     * Assigned once in initialize and never replaced; the lifecycle, drawing, styling and floor
     * methods all call through it.
     */
    private MapRenderInterface mapInterface;

    public MapView(@NonNull Context context, boolean useDefaultMapProvider) {
        super(context, null, 0);
        this.useDefaultMapProvider = true;
        BaseLogger.logInfo(this.getClass().getSimpleName() + ": Begin: ctor");
        // The argument takes effect because initialize receives no attributes here and so does not
        // overwrite the flag from XML.
        this.useDefaultMapProvider = useDefaultMapProvider;
        initialize(context, null);
        BaseLogger.logInfo(this.getClass().getSimpleName() + ": End: ctor");
    }

    public MapView(@NonNull Context context) {
        this(context, (AttributeSet) null);
    }

    public MapView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Keeps the default provider on unless attrs is non-null, in which case initialize reads
     * useEmbeddedMap, and a missing attribute still means true.
     */
    public MapView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.useDefaultMapProvider = true;
        BaseLogger.logInfo(this.getClass().getSimpleName() + ": Begin: ctor");
        initialize(context, attrs);
        BaseLogger.logInfo(this.getClass().getSimpleName() + ": End: ctor");
    }

    /**
     * Only logs its start and end; it sets no state.
     */
    public static void init(Context context) {
        BaseLogger.logInfo(MapView.class.getSimpleName() + ": Begin: init");
        // currently nothing to init

        BaseLogger.logInfo(MapView.class.getSimpleName() + ": End: init");
    }

    /**
     * Called from initialize, which runs inside the MapView constructor before the subclass's own
     * field initializers, so an implementation cannot rely on state that those initializers set.
     */
    protected abstract MapRenderInterface createNativeMapInterface();

    private void initialize(@NonNull Context context, AttributeSet attrs) {
        BaseLogger.logInfo(this.getClass().getSimpleName() + ": Begin: initialize");
        this.context = context;

        if (attrs != null) {
            // The TypedArray is recycled right after the one boolean is read, as the Android API
            // requires for obtained attribute arrays.
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.MapView);
            useDefaultMapProvider = attributes.getBoolean(R.styleable.MapView_useEmbeddedMap, true);
            attributes.recycle();
        }

        BaseLogger.logInfo("Initializing MapView, default map provider = " + this.isUsingDefaultMapProvider());

        // The renderer depends on the flag as it is at this moment; later calls to
        // setUsingDefaultMapProvider do not swap it.
        mapInterface = isUsingDefaultMapProvider() ? createNativeMapInterface() : new WebMapInterface();
        // Passes this view to the renderer as its host, together with the same context and
        // attributes.
        mapInterface.initialize(context, attrs, this);
        BaseLogger.logInfo(this.getClass().getSimpleName() + ": End: initialize");
    }

    /**
     * This and the following lifecycle methods forward directly to the renderer and add no checks
     * or state of their own.
     */
    public void onResume() {
        mapInterface.onResume();
    }

    public void onStart() {
        mapInterface.onStart();
    }

    public void onStop() {
        mapInterface.onStop();
    }

    public void onPause() {
        mapInterface.onPause();
    }

    public void onLowMemory() {
        mapInterface.onLowMemory();
    }

    public void onDestroy() {
        mapInterface.onDestroy();
    }

    public void onSaveInstanceState(Bundle outState) {
        mapInterface.onSaveInstanceState(outState);
    }

    /**
     * Stores the delegate before forwarding it, so that setupMap can later call
     * didFinishLoadingMapView on it.
     */
    public void onCreate(@Nullable Bundle savedInstanceState, MapViewDelegate delegate, String mapboxStyleUrl) {
        BaseLogger.logInfo(this.getClass().getSimpleName() + ": Begin: onCreate");
        this.delegate = delegate;
        mapInterface.onCreate(savedInstanceState, mapboxStyleUrl, delegate);
        BaseLogger.logInfo(this.getClass().getSimpleName() + ": End: onCreate");
    }

    public void onCreate(@Nullable Bundle savedInstanceState, MapViewDelegate delegate, String mapboxStyleUrl, Map vmd) {
        BaseLogger.logInfo(this.getClass().getSimpleName() + ": Begin: onCreate");
        this.delegate = delegate;
        // Only a NativeInterface renderer receives the VMD at this point; a web renderer gets no
        // map data until setupMap.
        if (mapInterface instanceof NativeInterface) {
            mapInterface.setVMD(vmd);
        }
        mapInterface.onCreate(savedInstanceState, mapboxStyleUrl, delegate);
        BaseLogger.logInfo(this.getClass().getSimpleName() + ": End: onCreate");
    }

    public void onCreate(@Nullable Bundle savedInstanceState, MapViewDelegate delegate) {
        // Passes an empty style URL, whereas the VMD overload below passes null.
        onCreate(savedInstanceState, delegate, "");
    }

    public void onCreate(@Nullable Bundle savedInstanceState, MapViewDelegate delegate, Map vmd) {
        onCreate(savedInstanceState, delegate, null, vmd);
    }

    /**
     * Convenience method of setupMap(Map, VenueStyle, String, List, List, VMMapViewLoadConfig)
     * @param vmd - (Required) The vmd for your venue.
     * @param venueId - (Required) The id of your venue.
     * @param venueBaseURL - (Required) The base URL under which the venue's tile sets are located.
     */
    public void setupMap(@NonNull Map vmd, @NonNull String venueId, @NonNull String venueBaseURL) {
        // Formatting with Locale.ENGLISH keeps the joined URLs free of locale-specific formatting.
        // A base that ends in a slash produces a double slash, for example "v/" gives
        // "v//vector-tiles".
        String tileBaseURL = String.format(Locale.ENGLISH, "%s/%s", venueBaseURL, DEFAULT_VECTOR_TILE_PATH);
        String vectorCommonBaseURL = String.format(Locale.ENGLISH, "%s/%s", venueBaseURL, DEFAULT_VECTOR_COMMON_PATH);
        String rasterBaseURL = String.format(Locale.ENGLISH, "%s/%s", venueBaseURL, DEFAULT_RASTER_TILE_PATH);
        String artBaseURL = String.format(Locale.ENGLISH, "%s/%s", venueBaseURL, DEFAULT_ART_TILE_PATH);

        // Each list ends up holding no floor or exactly one: it stays empty if the building lookup
        // returns null, the building has no floor map, or that map is empty.
        List<MapBuildingFloor> initialIndoorFloors = new ArrayList<>(1);
        List<MapOutdoorBuildingFloor> initialOutdoorFloors = new ArrayList<>(1);

        // Both lookups use the fixed default ids. A null result skips the matching floor search
        // below.
        MapBuilding defaultBuilding = vmd.getBuildingWithId(DEFAULT_BUILDING_ID);
        MapOutdoorBuilding defaultOutdoors = vmd.getOutdoorBuildingWithId(DEFAULT_OUTDOOR_BUILDING_ID);

        MapBuildingFloor defaultFloor = null;
        MapOutdoorBuildingFloor defaultOutdoorFloor = null;

        if (defaultBuilding != null && defaultBuilding.getFloors() != null) {
            // Picks the floor with the lowest non-negative ordinal, and ties keep the first one
            // seen. The first floor visited is taken until a non-negative one replaces it, so
            // ordinals 2, 0, 1 give 0 and -1, 0 gives 0; only a building with no non-negative
            // floor starts on the first floor seen. The cast assumes every floor of this building
            // is a MapBuildingFloor.
            for (BaseMapBuildingFloor floor : defaultBuilding.getFloors().values()) {
                if (defaultFloor != null && (floor.getOrdinal() < 0 ||
                        (defaultFloor.getOrdinal() >= 0 && floor.getOrdinal() >= defaultFloor.getOrdinal()))) {
                    continue;
                }
                defaultFloor = (MapBuildingFloor) floor;
            }

            if (defaultFloor != null) {
                initialIndoorFloors.add(defaultFloor);
            }
        }

        if (defaultOutdoors != null && defaultOutdoors.getFloors() != null) {
            // Uses the same rule as the indoor loop: the lowest non-negative ordinal wins, and the
            // first floor visited is kept on a tie. Which floor counts as first depends on the
            // iteration order of getFloors().
            for (BaseMapBuildingFloor floor : defaultOutdoors.getFloors().values()) {
                if (defaultOutdoorFloor != null && (floor.getOrdinal() < 0 ||
                        (defaultOutdoorFloor.getOrdinal() >= 0 && floor.getOrdinal() >= defaultOutdoorFloor.getOrdinal()))) {
                    continue;
                }
                defaultOutdoorFloor = (MapOutdoorBuildingFloor)floor;
            }

            if (defaultOutdoorFloor != null) {
                initialOutdoorFloors.add(defaultOutdoorFloor);
            }
        }

        // This path fills in the four tileset templates only; it sets no sprite or glyph URL.
        VMMapViewLoadConfig config = new VMMapViewLoadConfig();
        config.setVectorTilesetURLTemplate(tileBaseURL);
        config.setVectorCommonTilesetURLTemplate(vectorCommonBaseURL);
        config.setRasterTilesetURLTemplate(rasterBaseURL);
        config.setArtTilesetURLTemplate(artBaseURL);

        // Passes a null style, so the renderer is set up without a VenueStyle unless setStyle is
        // called later.
        setupMap(vmd, null, venueId, initialIndoorFloors, initialOutdoorFloors, config);
    }

    /**
     * <h1>DEPRECATED</h1>
     * Utilize setupMap(Map, VenueStyle, String, List, List, VMMapViewLoadConfig) instead.
     */
    @Deprecated
    public void setupMap(
            Map vmd,
            VenueStyle style,
            String venueId,
            Integer currentBuilding,
            List<MapBuildingFloor> activeIndoorFloors,
            List<MapOutdoorBuildingFloor> activeOutdoorFloors,
            String iconBaseURL,
            String fontBaseURL,
            String tileBaseURL,
            String vectorCommonBaseURL) {
        // Moves the older URL arguments into a load config: the vector and vector-common
        // templates, plus the sprite URL from iconBaseURL and the glyph URL from fontBaseURL. No
        // raster or art template is set.
        VMMapViewLoadConfig config = new VMMapViewLoadConfig();
        config.setVectorTilesetURLTemplate(tileBaseURL);
        config.setVectorCommonTilesetURLTemplate(vectorCommonBaseURL);
        config.setMapSpritesURL(iconBaseURL);
        config.setMapGlyphsURL(fontBaseURL);

        setupMap(
                vmd,
                style,
                venueId,
                activeIndoorFloors,
                activeOutdoorFloors,
                config);
    }



    /**
     * Order matters here. The fields are stored first, then the renderer is set up with the same
     * floor lists. Next the active floors are set through the renderer again, and only after that
     * is the delegate notified.
     */
    public void setupMap(
            Map vmd,
            VenueStyle style,
            String venueId,
            List<MapBuildingFloor> activeIndoorFloors,
            List<MapOutdoorBuildingFloor> activeOutdoorFloors,
            VMMapViewLoadConfig config) {
        BaseLogger.logInfo(this.getClass().getSimpleName() + ": Begin: setupMap");
        this.map = vmd;
        this.venueId = venueId;
        this.style = style;
        mapInterface.setupMap(vmd, style, venueId, activeIndoorFloors, activeOutdoorFloors, config);
        this.setActiveIndoorFloors(activeIndoorFloors);
        this.setActiveOutdoorFloors(activeOutdoorFloors);

        // For non-web renderers the delegate is dereferenced immediately, so it must already be
        // set through onCreate or setDelegate; a null delegate throws a NullPointerException here.
        if (!(mapInterface instanceof WebMapInterface)) {
            this.delegate.didFinishLoadingMapView(this);
        }

        BaseLogger.logInfo(this.getClass().getSimpleName() + ": End: setupMap");
    }

    public void setupMap(
            Map vmd,
            VenueStyle style,
            String venueId,
            Integer currentBuilding,
            MapBuildingFloor currentFloor,
            MapOutdoorBuildingFloor currentOutdoorFloor,
            String iconBaseURL,
            String fontBaseURL,
            String tileBaseURL,
            String vectorCommonBaseURL) {

        // Each floor becomes a one-element list even when it is null, giving a list that holds
        // null rather than an empty list. The anonymous ArrayList subclasses keep a reference to
        // this view.
        List<MapBuildingFloor> indoorFloors = new ArrayList<MapBuildingFloor>() {{
            add(currentFloor);
        }};
        List<MapOutdoorBuildingFloor> outdoorFloors = new ArrayList<MapOutdoorBuildingFloor>() {{
            add(currentOutdoorFloor);
        }};

        // Routes through the deprecated overload, which builds the load config from the URL
        // arguments.
        setupMap(vmd, style, venueId, currentBuilding, indoorFloors, outdoorFloors, iconBaseURL, fontBaseURL, tileBaseURL, vectorCommonBaseURL);
    }

    protected abstract void applyStyle();

    public void setMapPosition(LatLng target, double bearing, double zoom) {
        mapInterface.setMapPosition(target, bearing, zoom, 0.0);
    }

    /**
     * Returns null in the base class. RasterMapView overrides it to ask its raster renderer.
     */
    protected Layer getCustomLayerInsertionPointForFloor(BaseMapBuildingFloor floor) { return null; }

    public void clearTileCache() {
        BaseLogger.logInfo("MapView clearTileCache called.");
        // Clears the cache by calling the renderer's clearStyles with false.
        mapInterface.clearStyles(false);
    }

    public void addPolyline(Polyline path) {
        mapInterface.addPolyline(path);
    }

    public void removePolyline(Polyline path) {
        mapInterface.removePolyline(path);
    }

    /**
     * Only a null position stops the annotation. Every other check only logs a warning, and the
     * annotation is still passed to the renderer.
     */
    public void addMarker(MapAnnotation annotation) {
        if (annotation instanceof FloorAnnotation && ((FloorAnnotation)annotation).getFloorId() == null) {
            BaseLogger.logWarn(String.format(Locale.ENGLISH, "MapAnnotation.floorId is required for floor-specific annotations. MapAnnotation will not be displayed correctly for annotation with title: %s", annotation.getId() != null ? annotation.getId() : "(NULL)"));
        }

        if (annotation.getPosition() == null) {
            BaseLogger.logWarn("MapAnnotation.position is required, but not currently set. Ignoring this annotation.");
            return;
        }

        // The warnings depend on the flag's current value, so after setUsingDefaultMapProvider
        // they can describe a different renderer from the one actually in use.
        if (this.isUsingDefaultMapProvider()) {
            if (annotation.getHtml() != null && !annotation.getHtml().isEmpty()) {
                BaseLogger.logWarn("MapAnnotation.HTML property is not supported when using MapView.useDefaultMapProvider is set to true. This value will be ignored.");
            }
        } else {
            if (annotation.getIcon() != null) {
                BaseLogger.logWarn("MapAnnotation.icon property is not supported when using MapView.useDefaultMapProvider is set to false. This value will be ignored.");
            }

            if (annotation.getHtml() == null || annotation.getHtml().isEmpty()) {
                BaseLogger.logWarn("MapAnnotation.HTML property is required when using MapView.useDefaultMapProvider is set to false. Ignoring this annotation.");
            }
        }

        mapInterface.addMarker(annotation);
    }

    public void removeMarker(MapAnnotation annotation) {
        mapInterface.removeMarker(annotation);
    }

    public void fixCameraToFloor(BaseMapBuildingFloor floor, SizeF constraintedToSize, float zoomOffset, boolean skipRotation) {
        LatLngBounds bounds = WalkingPathOverlayUtil.boundsForFloor(floor);
        // The camera centre is the plain midpoint of the floor bounds; for example, northeast (10,
        // 20) and southwest (8, 16) give (9, 18).
        double lat = (bounds.northeast.latitude + bounds.southwest.latitude) / 2.0;
        double lng = (bounds.northeast.longitude + bounds.southwest.longitude) / 2.0;
        LatLng mapCenter = new LatLng(lat, lng);

        Double currentMapBearing = mapInterface.getCurrentMapBearing();
        // With skipRotation the current renderer bearing is kept, and the map's initial bearing is
        // used if the renderer reports none. Without skipRotation the initial bearing is always
        // used. Either path can read map, so setupMap or setMap must have set it first.
        double bearing = skipRotation ? (currentMapBearing != null ? currentMapBearing : map.getInitialBearing()) : map.getInitialBearing();
        LatLngBounds rotatedBounds = new LatLngBounds(
                WalkingPathOverlayUtil.rotateCoordinate(bounds.northeast, mapCenter, bearing),
                WalkingPathOverlayUtil.rotateCoordinate(bounds.southwest, mapCenter, bearing)
        );

        // The rotated corners are used to fit the zoom only when skipRotation is set; otherwise
        // the unrotated bounds are fitted. The size is truncated to whole pixels, so a width of
        // 320.9 is treated as 320.
        double zoom = WalkingPathOverlayUtil.getBoundsZoomLevel(skipRotation ? rotatedBounds : bounds, (int)constraintedToSize.getWidth(), (int)constraintedToSize.getHeight());

        BaseLogger.logInfo("Calculated new zoom to be: " + zoom + ", constrained to size: " + constraintedToSize);
        // zoomOffset is added after fitting, so a fitted zoom of 17.2 with an offset of -0.5 moves
        // the camera to 16.7.
        mapInterface.fixCamera(mapCenter, (float) (zoom + zoomOffset), (float) bearing, true);
    }

    public void selectUnit(MapUnit unit) {
        mapInterface.selectUnit(unit);
    }

    public void selectBuilding(BaseMapBuilding building) {
        mapInterface.selectBuilding(building);
    }

    public void setBackgroundAlpha(float alpha) {
        mapInterface.setBackgroundAlpha(alpha);
    }

    public void setImageForKey(Bitmap image, String key) {
        mapInterface.setImageForKey(image, key);
    }

    public void setImageForKey(String imageURL, String key) {
        mapInterface.setImageForKey(imageURL, key);
    }

    public void setStyleForMapUnit(VenueLayerStyle style, MapUnit unit) {
        mapInterface.setStyleForMapUnit(style, unit);
    }

    public void removeStyleForMapUnit(MapUnit unit) {
        mapInterface.removeStyleForMapUnit(unit);
    }

    public void setStyleForBuilding(VenueLayerStyle style, BaseMapBuilding building) {
        mapInterface.setStyleForBuilding(style, building);
    }

    public void removeStyleForBuilding(BaseMapBuilding building) {
        mapInterface.removeStyleForBuilding(building);
    }

    public MapRenderInterface getMapInterface() {
        return mapInterface;
    }

    /**
     * Alias for the default-provider flag; both names read and write the same field.
     */
    public boolean isUsingEmbeddedMap() {
        return isUsingDefaultMapProvider();
    }

    public void setUsingEmbeddedMap(boolean isUsingEmbeddedMap) {
        setUsingDefaultMapProvider(isUsingEmbeddedMap);
    }

    public boolean isUsingDefaultMapProvider() {
        return useDefaultMapProvider;
    }

    /**
     * Only changes the stored flag. The renderer created during construction stays in place.
     */
    public void setUsingDefaultMapProvider(boolean useDefaultMapProvider) {
        this.useDefaultMapProvider = useDefaultMapProvider;
    }

    public Map getMap() {
        return map;
    }

    public void setMap(Map map) {
        this.map = map;
    }

    public String getVenueId() {
        return venueId;
    }

    public void setVenueId(String venueId) {
        this.venueId = venueId;
    }

    public MapBuildingFloor getCurrentFloor() {
        // The current floor is whatever the renderer lists first among its active indoor floors.
        // It is null when that list is null or empty.
        return this.getActiveIndoorFloors() == null || this.getActiveIndoorFloors().isEmpty() ? null : this.getActiveIndoorFloors().get(0);
    }

    /**
     * Makes the given floor the only active indoor floor.
     * @param currentFloor - A @see MapBuildingFloor
     */
    public void setCurrentFloor(MapBuildingFloor currentFloor) {
        // Arrays.asList gives a fixed-size one-element list, and a null argument produces a list
        // that holds null. The view keeps no copy of the floor; it is read back through
        // getActiveIndoorFloors.
        mapInterface.setActiveIndoorFloors(Arrays.asList(new MapBuildingFloor[]{currentFloor}));
    }

    public Integer getCurrentBuilding() {
        return currentBuilding;
    }

    public void setCurrentBuilding(Integer currentBuilding) {
        this.currentBuilding = currentBuilding;
    }

    public VenueStyle getStyle() {
        return style;
    }

    public void setStyle(VenueStyle style) {
        // The field is updated before the renderer, so getStyle returns the new style even while
        // the renderer is applying it.
        this.style = style;
        mapInterface.setStyle(style);
    }

    public MapOutdoorBuildingFloor getCurrentOutdoorFloor() {
        // Mirrors getCurrentFloor for outdoor floors: the first active outdoor floor from the
        // renderer, or null when there is none.
        return this.getActiveOutdoorFloors() == null || this.getActiveOutdoorFloors().isEmpty() ? null : this.getActiveOutdoorFloors().get(0);
    }

    /**
     * Makes the given floor the only active outdoor floor.
     * @param currentOutdoorFloor - A @see MapOutdoorBuildingFloor
     */
    public void setCurrentOutdoorFloor(MapOutdoorBuildingFloor currentOutdoorFloor) {
        // Replaces the whole active outdoor list with one fixed-size element, in the same way as
        // setCurrentFloor.
        mapInterface.setActiveOutdoorFloors(Arrays.asList(new MapOutdoorBuildingFloor[]{currentOutdoorFloor}));
    }

    public float getMinZoom() {
        return minZoom;
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
        mapInterface.setMinZoom(minZoom);
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
        mapInterface.setMaxZoom(maxZoom);
    }

    public boolean isTiltEnabled() {
        return isTiltEnabled;
    }

    /**
     * The flag is stored here and pushed to the renderer. The default of true is not sent to the
     * renderer until this setter runs.
     */
    public void setTiltEnabled(boolean tiltEnabled) {
        this.isTiltEnabled = tiltEnabled;
        mapInterface.setTiltEnabled(tiltEnabled);
    }

    public MapViewDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(MapViewDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * The selected unit lives only in the renderer; this view keeps no copy.
     */
    public MapUnit getSelectedUnit() {
        return mapInterface.getSelectedUnit();
    }

    public void setSelectedUnit(MapUnit selectedUnit) {
        mapInterface.setSelectedUnit(selectedUnit);
    }

    /**
     * Returns the renderer's list directly and makes no copy here.
     */
    public List<MapBuildingFloor> getActiveIndoorFloors() {
        return mapInterface.getActiveIndoorFloors();
    }

    public void setActiveIndoorFloors(List<MapBuildingFloor> activeIndoorFloors) {
        mapInterface.setActiveIndoorFloors(activeIndoorFloors);
    }

    public List<MapOutdoorBuildingFloor> getActiveOutdoorFloors() {
        return mapInterface.getActiveOutdoorFloors();
    }

    public void setActiveOutdoorFloors(List<MapOutdoorBuildingFloor> activeOutdoorFloors) {
        mapInterface.setActiveOutdoorFloors(activeOutdoorFloors);
    }
}
