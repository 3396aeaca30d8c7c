/*
 * Drives a MapLibre map view for an indoor venue. initialize inflates and wires the native view,
 * and onCreate loads a supplied style or writes a minimal one. setupMap then prepares the style so
 * floor and building layers, markers, polylines and per-unit or per-building custom styles can be
 * added to it. Layers and sources follow naming rules such as 'floor_<matcher>_<floorId>',
 * 'floor_common_<floorId>' and 'building_<matcher>_<buildingId>', and most lookups, visibility
 * changes and removals match those ids by prefix or suffix. Changing the active floors hides the
 * old floors' layers and markers, then shows or first builds the new ones. Styles asked for before
 * their layers exist are queued per floor or building and replayed once those layers are built.
 */
package com.fenterio.vmms.android.internal.ui.rendering;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.fenterio.vmms.android.R;
import com.fenterio.vmms.android.annotations.FloorAnnotation;
import com.fenterio.vmms.android.annotations.FloorChangePointAnnotation;
import com.fenterio.vmms.android.annotations.MapAnnotation;
import com.fenterio.vmms.android.annotations.Polyline;
import com.fenterio.vmms.android.annotations.WaypointAnnotation;
import com.fenterio.vmms.android.interfaces.MapViewDelegate;
import com.fenterio.vmms.android.internal.util.ColorUtil;
import com.fenterio.vmms.android.internal.util.MapboxUtil;
import com.fenterio.vmms.android.model.Styling.VMVenueStyleConstants;
import com.fenterio.vmms.android.model.Styling.VenueLayerStyle;
import com.fenterio.vmms.android.model.Styling.VenueStyle;
import com.fenterio.vmms.android.model.Styling.VenueStyleMatcher;
import com.fenterio.vmms.android.model.Styling.VenueWayfindingStyle;
import com.fenterio.vmms.android.model.enums.VenueStyleMatcherType;
import com.fenterio.vmms.android.ui.model.VMMapViewLoadConfig;
import com.fenterio.vmms.util.VMDUtil;
import com.fenterio.vmms.util.logging.BaseLogger;
import com.fenterio.vmms.vmd.interfaces.VMDFile;
import com.fenterio.vmms.vmd.model.BaseMapBuilding;
import com.fenterio.vmms.vmd.model.BaseMapBuildingFloor;
import com.fenterio.vmms.vmd.model.MapBuilding;
import com.fenterio.vmms.vmd.model.MapBuildingFloor;
import com.fenterio.vmms.vmd.model.MapOutdoorBuildingFloor;
import com.fenterio.vmms.vmd.model.MapUnit;
import com.fenterio.vmms.wayfinding.enums.MapUnitType;
import com.fenterio.vmms.wayfinding.model.MapDirectionStep;
import com.fenterio.vmms.wayfinding.model.Waypoint;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.maplibre.android.MapLibre;
import org.maplibre.android.annotations.IconFactory;
import org.maplibre.android.annotations.PolylineOptions;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.OnMapReadyCallback;
import org.maplibre.android.maps.Style;
import org.maplibre.android.plugins.annotation.OnSymbolClickListener;
import org.maplibre.android.plugins.annotation.Symbol;
import org.maplibre.android.plugins.annotation.SymbolManager;
import org.maplibre.android.plugins.annotation.SymbolOptions;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.BackgroundLayer;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.Property;
import org.maplibre.android.style.layers.PropertyValue;
import org.maplibre.android.style.layers.RasterLayer;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.Source;
import org.maplibre.android.style.sources.TileSet;
import org.maplibre.android.style.sources.VectorSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.MultiPoint;
import org.maplibre.geojson.Point;

import static com.fenterio.vmms.android.model.Styling.VMVenueStyleConstants.kDefaultStyleWayfindingHighlightedPathAlpha;
import static com.fenterio.vmms.android.model.Styling.VMVenueStyleConstants.kDefaultStyleWayfindingHighlightedPathStrokeColor;
import static com.fenterio.vmms.android.model.Styling.VMVenueStyleConstants.kDefaultStyleWayfindingPathAlpha;
import static com.fenterio.vmms.android.model.Styling.VMVenueStyleConstants.kDefaultStyleWayfindingPathMinStrokeWidth;
import static com.fenterio.vmms.android.model.Styling.VMVenueStyleConstants.kDefaultStyleWayfindingPathStrokeColor;
import static org.maplibre.android.style.layers.PropertyFactory.backgroundColor;
import static org.maplibre.android.style.layers.PropertyFactory.backgroundOpacity;
import static org.maplibre.android.style.layers.PropertyFactory.circleColor;
import static org.maplibre.android.style.layers.PropertyFactory.circleOpacity;
import static org.maplibre.android.style.layers.PropertyFactory.circleRadius;
import static org.maplibre.android.style.layers.PropertyFactory.fillColor;
import static org.maplibre.android.style.layers.PropertyFactory.fillOpacity;
import static org.maplibre.android.style.layers.PropertyFactory.fillPattern;
import static org.maplibre.android.style.layers.PropertyFactory.iconImage;
import static org.maplibre.android.style.layers.PropertyFactory.iconOpacity;
import static org.maplibre.android.style.layers.PropertyFactory.lineColor;
import static org.maplibre.android.style.layers.PropertyFactory.lineOpacity;
import static org.maplibre.android.style.layers.PropertyFactory.rasterOpacity;
import static org.maplibre.android.style.layers.PropertyFactory.textColor;
import static org.maplibre.android.style.layers.PropertyFactory.textField;
import static org.maplibre.android.style.layers.PropertyFactory.textFont;
import static org.maplibre.android.style.layers.PropertyFactory.textHaloColor;
import static org.maplibre.android.style.layers.PropertyFactory.textHaloWidth;
import static org.maplibre.android.style.layers.PropertyFactory.textMaxWidth;
import static org.maplibre.android.style.layers.PropertyFactory.textOpacity;
import static org.maplibre.android.style.layers.PropertyFactory.textSize;
import static org.maplibre.android.style.layers.PropertyFactory.visibility;

/**
 * Abstracts map view rendering
 */
public abstract class NativeInterface implements MapRenderInterface {
    /**
     * Placeholders the tile client fills for each request. For example zoom 18, x 1 and y 2 give
     * '18_1_2', and VECTOR_FORMAT then names that tile '18_1_2.mvt'.
     */
    public static final String TILE_NAME_FORMAT = "{z}_{x}_{y}";
    public static final String VECTOR_EXT = ".mvt";
    public static final String VECTOR_FORMAT = TILE_NAME_FORMAT + VECTOR_EXT;
    public static final String RASTER_EXT = ".png";
    /**
     * Raster tile names add the literal '_512' and a '{ratio}' placeholder before the extension,
     * giving the template '{z}_{x}_{y}_512{ratio}.png'.
     */
    public static final String RASTER_FORMAT = TILE_NAME_FORMAT + "_512{ratio}" + RASTER_EXT;
    public static final String FONT_PBF_EXT = ".pbf";
    /**
     * Glyph path template that createBaseStyle appends to the font base URL, so the style's glyphs
     * entry reads '<fontBase>/{fontstack}/{range}.pbf'.
     */
    public static final String FONT_GLYPH_FORMAT = "{fontstack}/{range}" + FONT_PBF_EXT;

    /**
     * Feature property names used in layer filters and in the generated building label features.
     * Floor filters also test the upper-cased form of FLOOR_ID_KEY, so data that spells the
     * property either way still matches.
     */
    protected static final String CLASS_KEY = "class";
    protected static final String CATEGORY_KEY = "category";
    protected static final String FEATURE_ID_KEY = "feature_id";
    protected static final String BUILDING_ID_KEY = "building_id";
    protected static final String NAME_KEY = "name";
    protected static final String FLOOR_ID_KEY = "floor_id";
    protected static final String UNIT_ID_KEY = "unit_id";

    protected static final String DEFAULT_OUTDOOR_FLOOR_ID = "floor_vo_1";
    /**
     * Id of the background layer that setupMap creates when no base style is given. It is also the
     * initial reference layer id, and the key used to look up the background colour in the venue
     * style.
     */
    protected static final String DEFAULT_BACKGROUND_ID = "background";
    /**
     * Outline line layers are named '<prefix>_<fillLayerId>'. refreshStyleForFloors skips them in
     * its outer loop and styles each one together with its fill layer.
     */
    protected static final String OUTLINE_LAYER_PREFIX = "outlines";
    protected static final float DEFAULT_MIN_ZOOM = 17.0f;
    protected static final float DEFAULT_MAX_ZOOM = 22.0f;
    /**
     * Opacity for an active outdoor floor's layers. The floor is fully opaque when no indoor floor
     * is active or an active indoor floor shares its ordinal, and half opaque otherwise (see
     * refreshStyleForFloors).
     */
    protected static final float DEFAULT_OUTDOOR_VISIBLE_OPACITY = 1.0f;
    protected static final float DEFAULT_OUTDOOR_HIDDEN_OPACITY = 0.5f;
    /**
     * Prefixes of the per-unit and per-building custom layers. Unit layers are
     * '<prefix>_<unitId>_<floorId>' and building layers are '<prefix>_<buildingId>'. A unit layer
     * id therefore ends with its floor id, so suffix matching hides and shows it together with
     * that floor.
     */
    protected static final String CUSTOM_FILL_STYLE_PREFIX = "custom_shape_style";
    protected static final String CUSTOM_LABEL_STYLE_PREFIX = "custom_label_style";
    protected static final String CUSTOM_ICON_STYLE_PREFIX = "custom_icon_style";

    /**
     * Inner MapLibre view found after inflation in initialize. Each lifecycle call is forwarded to
     * it.
     */
    protected MapView mapView;
    /**
     * Live map handed over in onMapReady. It is null until then, and most methods here dereference
     * it directly.
     */
    protected MapLibreMap mapboxMap;
    /**
     * Set to true in onMapReady as soon as mapboxMap is assigned, before the style has finished
     * loading. It guards the style and floor operations, and it decides whether setMapPosition
     * stores the camera or applies it.
     */
    protected boolean mapLoaded = false;
    /**
     * Assigned in this class only when setupMap runs without a base style. setBackgroundAlpha does
     * nothing while it is null.
     */
    protected BackgroundLayer backgroundLayer;
    /**
     * A full clearStyles drops this layer together with every floor's layers.
     */
    protected FillLayer venueLayer;
    /**
     * Layer after which findLowestSymbolLayer starts its search. It is 'background' by default, or
     * the top-most layer of a supplied base style that is not the annotation points layer.
     */
    protected String initialReferenceLayerId;
    /**
     * Records, per floor id, whether that floor's layers are built. showFloor only toggles
     * visibility for floors marked true and loads the others. loadCommonStylesForFloor builds
     * common layers only for floors marked true. A full clearStyles empties it.
     */
    protected Map<String, Boolean> styleLayers = new HashMap<>();
    /**
     * Created by initializeSymbolManager. addMarker, addMarkerForWaypoint, removeMarker, showFloor
     * and hideFloor all use it, so that method must run before any marker work.
     */
    protected SymbolManager symbolManager;

    /**
     * Set when {@link #setStyle(VenueStyle)} is called before the map has loaded, so that
     * {@link #applyStyle()} is called once the map has been set up.
     */
    protected boolean applyStyleAfterLoad = false;

    /**
     * Matchers for the symbol layers that loadCommonStylesForFloor builds on every floor, in list
     * order, each stacked above the previous one: icons, then labels, then amenities. The icon
     * style's '{class}' token makes each icon image the feature's class value, so the class names
     * in the match list double as image names. setStyleForMapUnit reuses the 'labels' and 'icons'
     * entries, looked up by name, to build per-unit layers. Floor labels read the upper-case
     * 'NAME' property.
     */
    protected static final List<VenueStyleMatcher> commonFloorLayers = new ArrayList<VenueStyleMatcher>() {{
        // icon layer -- icons on floors common for all maps (elevators, stairwells, restrooms, etc.)
        add(new VenueStyleMatcher(
                "icons",
                CLASS_KEY,
                new String[] {"icon-elevator", "elevator-icon", "icon-stairwell", "stairwell-icon", "icon-restroommen", "restroommen-icon", "icon-restroomwomen", "restroomwomen-icon", "icon-restroom", "restroom-icon"},
                VenueStyleMatcherType.ICON,
                VenueLayerStyle.createWithIconNameValue("{class}")
        ));

        // label layer -- labels on floors common for all maps (rooms, elevators, stairwells)
        add(new VenueStyleMatcher(
                "labels",
                CLASS_KEY,
                new String[] {"other-room-label", "room-label", "open-to-below-unit-label"},
                VenueStyleMatcherType.LABEL,
                VenueLayerStyle.createWithTextPropertiesValue(
                        "{NAME}",
                        VMVenueStyleConstants.kDefaultStyleFloorLabelFontSize,
                        VMVenueStyleConstants.kDefaultStyleFloorLabelFontColor,
                        VMVenueStyleConstants.kDefaultStyleFloorLabelStrokeColor,
                        VMVenueStyleConstants.kDefaultStyleFloorLabelMaxTextWidth
                )
        ));

        // amenities labels
        add(new VenueStyleMatcher(
                "amenities",
                CLASS_KEY,
                new String[] {"floor-amenity"},
                VenueStyleMatcherType.LABEL,
                VenueLayerStyle.createWithTextPropertiesValue(
                        "{NAME}",
                        VMVenueStyleConstants.kDefaultStyleFloorLabelFontSize,
                        VMVenueStyleConstants.kDefaultStyleFloorLabelFontColor,
                        VMVenueStyleConstants.kDefaultStyleFloorLabelStrokeColor,
                        VMVenueStyleConstants.kDefaultStyleFloorLabelMaxTextWidth
                )
        ));
    }};

    /**
     * Matchers for building-level layers. The only entry is a label layer for features whose class
     * is 'building-label'. Its text reads the lower-case 'name' property, which
     * loadCommonStylesForBuildings writes under NAME_KEY.
     */
    protected static final List<VenueStyleMatcher> commonBuildingLayers = new ArrayList<VenueStyleMatcher>() {{
        // shapes - None

        // labels layers -- label for building common for all maps
        add(new VenueStyleMatcher(
                "labels",
                CLASS_KEY,
                new String[] {"building-label"},
                VenueStyleMatcherType.LABEL,
                VenueLayerStyle.createWithTextPropertiesValue(
                        "{name}",
                        VMVenueStyleConstants.kDefaultStyleBuildingLabelFontSize,
                        VMVenueStyleConstants.kDefaultStyleBuildingLabelFontColor,
                        VMVenueStyleConstants.kDefaultStyleBuildingLabelStrokeColor,
                        VMVenueStyleConstants.kDefaultStyleBuildingLabelMaxTextWidth
                )
        ));
        // icon - None
    }};

    // always non-null
    private Map<String, List<FloorAnnotation>> markerAnnotations = new HashMap<>();
    /**
     * Holds the caller's list object itself. A null argument to the setters or setupMap becomes an
     * empty list, so the loops here never meet null.
     */
    private List<MapBuildingFloor> activeIndoorFloors = new ArrayList<>();
    private List<MapOutdoorBuildingFloor> activeOutdoorFloors = new ArrayList<>();
    /**
     * Venue style last passed to setupMap or setStyle. It may be null, so each lookup through
     * getStyle() checks it first.
     */
    private VenueStyle style;

    /**
     * Base URLs are stored without a trailing slash because the setters strip one. The vector
     * common URL is a template, and loadCommonStylesForFloor replaces its '{FLOOR}' with a floor
     * id.
     */
    private String tileBaseURL;
    private String rasterTileBaseURL;
    private String vectorCommonBaseURL;
    private String artTileBaseURL;
    private String fontBaseURL;
    private String iconBaseURL;
    /**
     * Style the map loads: the caller's URL, or the file URI written by createBaseStyle when no
     * URL was given. It is null if writing that file failed.
     */
    private String styleUrl;
    /**
     * True when onCreate got a non-empty style URL. It decides whether setupMap picks a reference
     * layer from that style or creates the background layer itself.
     */
    private boolean hasBaseMapStyle;
    private MapUnit selectedUnit;
    /**
     * Venue data. Building maps, the version and raw GeoJSON sources are read from it, and
     * initializeSymbolManager, clearStyles and handleSingleTapAt dereference it without a null
     * check.
     */
    private com.fenterio.vmms.vmd.model.Map vmd;
    protected Context context;
    /**
     * The parent passed to initialize, cast to the SDK's own map view type. It is handed back to
     * the delegate in the load callbacks.
     */
    private com.fenterio.vmms.android.ui.MapView vmMapView;
    private boolean useLegacyBuildingTileUrl;
    /**
     * Camera stored by setMapPosition before the map is ready. onMapReady applies it when
     * initialTarget is non-null.
     */
    private com.fenterio.vmms.wayfinding.model.LatLng initialTarget;
    private float initialBearing;
    private float initialZoom;
    private float initialPitch;
    /**
     * Fill layer named 'floor_selected_unit_<floorId>' that highlights the selected unit.
     * setSelectedUnit removes and rebuilds it on each call, and every tap hides it.
     */
    private FillLayer selectedUnitLayer;
    /**
     * Created in initialize. createMarkerSymbolOptions uses it to load the default waypoint
     * drawable.
     */
    protected IconFactory iconFactory;
    /**
     * maps floor IDs to map unit IDs to map unit styles
     */
    private Map<String, Map<String, VenueLayerStyle>> pendingUnitStyles = new HashMap<>();
    /**
     * building IDs to custom styles
     */
    private Map<String, VenueLayerStyle> pendingBuildingStyles = new HashMap<>();
    /*
     * Mapping of map building IDs to custom styles
     */
    protected Map<String, VenueLayerStyle> customBuildingStyles = new HashMap<>();
    private VMDFile[] mapGeojsonFiles;
    /**
     * Set in onCreate. setMapPosition before load, the style callback and handleSingleTapAt call
     * it without a null check, so it must be set before those run.
     */
    public com.fenterio.vmms.android.interfaces.MapViewDelegate delegate;

    /**
     * Handles taps on marker symbols. The symbol's JSON data carries the annotation id under
     * 'title' (written by createMarkerSymbolOptions), and that id is matched case-insensitively
     * against annotations recorded on the active floors. Annotations added without a floor are
     * never recorded, so taps on them return false. Returning true marks the click as handled.
     */
    private final OnSymbolClickListener symbolClickListener = new OnSymbolClickListener() {
        @Override
        public boolean onAnnotationClick(Symbol symbol) {
            if (symbol.getData() != null) {
                String title = symbol.getData().getAsJsonObject().get("title").getAsString();
                BaseLogger.logDebug(String.format(Locale.ENGLISH, "Did select annotation: %s", title));

                // Indoor floors are searched before outdoor floors. The first recorded annotation
                // that has a symbol and a matching id wins.
                List<BaseMapBuildingFloor> floors = new ArrayList<>(getActiveIndoorFloors());
                floors.addAll(getActiveOutdoorFloors());

                for (BaseMapBuildingFloor floor : floors) {
                    if (markerAnnotations.containsKey(floor.getId())) {
                        for (FloorAnnotation fa : markerAnnotations.get(floor.getId())) {
                            if ((fa.getSymbol() != null) && fa.getId().equalsIgnoreCase(title)) {
                                // Floor change points get their own delegate callback; every other
                                // floor annotation goes to didSelectAnnotation.
                                if (fa instanceof FloorChangePointAnnotation) {
                                    delegate.didSelectFloorChangeAnnotation((FloorChangePointAnnotation) fa);
                                } else {
                                    delegate.didSelectAnnotation(fa);
                                }
                                return true;
                            }
                        }
                    }
                }
            }

            return false;
        }
    };

    /**
     * Converts the tapped MapLibre LatLng into the wayfinding LatLng and runs hit-testing through
     * handleSingleTapAt, then always reports the click as handled. It is registered in onMapReady
     * for legacy VMD data, or in initializeSymbolManager otherwise.
     */
    protected MapLibreMap.OnMapClickListener mapClickListener = new MapLibreMap.OnMapClickListener() {
        @Override
        public boolean onMapClick(@NonNull LatLng point) {
            BaseLogger.logDebug(String.format(Locale.ENGLISH, "Tapped at %f, %f", point.getLatitude(), point.getLongitude()));
            com.fenterio.vmms.wayfinding.model.LatLng location = new com.fenterio.vmms.wayfinding.model.LatLng(point.getLatitude(), point.getLongitude());
            handleSingleTapAt(location);

            return true;
        }
    };

    //region Lifecycle
    @Override
    public void initialize(@NonNull Context context, AttributeSet attrs, ViewGroup parent) {
        // Must run before onCreate, because it sets the context, the icon factory and the inner
        // map view that every later call uses.
        BaseLogger.logInfo(getClass().getSimpleName() + ": Begin: initialize");

        //Need this for the map view.
        this.context = context;

        // The parent must be the SDK's own map view type, otherwise this cast throws
        // ClassCastException.
        vmMapView = (com.fenterio.vmms.android.ui.MapView) parent;

        // Create an icon factory object
        iconFactory = createIconFactory();

        // MapLibre must be initialised with a context before its map view is inflated.
        MapLibre.getInstance(this.context);
        // Inflates the internal layout into the parent. The inner MapLibre view is then found by
        // id inside that parent.
        LayoutInflater.from(context).inflate(R.layout.map_view_internal, parent);

        mapView = parent.findViewById(R.id.map_view_internal);
        // setup mapview delegates
        mapView.addOnDidFinishLoadingMapListener(new MapView.OnDidFinishLoadingMapListener() {
            @Override
            public void onDidFinishLoadingMap() {
                BaseLogger.logInfo("Finished loading internal mapview");
            }
        });

        // Logs the style URL that failed, plus a hint chosen by substring checks on the message,
        // then reports the failure to the delegate. The checks run in order: a message containing
        // '403' takes the first branch whatever else it contains, and the last branch matches any
        // message that has the digit 4 anywhere.
        mapView.addOnDidFailLoadingMapListener(new MapView.OnDidFailLoadingMapListener() {
            @Override
            public void onDidFailLoadingMap(String errorMessage) {
                BaseLogger.logError("MapLibre failed to load map. Error: " + errorMessage);
                BaseLogger.logError("Style URL attempted: " + styleUrl);

                // Log specific HTTP errors
                if (errorMessage != null) {
                    if (errorMessage.contains("403") || errorMessage.contains("Forbidden")) {
                        BaseLogger.logError("HTTP 403 Forbidden detected - likely Cloudflare blocking MapLibre requests");
                        BaseLogger.logError("This typically occurs when compression headers trigger bot protection");
                    } else if (errorMessage.contains("401") || errorMessage.contains("Unauthorized")) {
                        BaseLogger.logError("HTTP 401 Unauthorized - check API key validity");
                    } else if (errorMessage.contains("404")) {
                        BaseLogger.logError("HTTP 404 Not Found - check style URL is correct");
                    } else if (errorMessage.contains("4")) {
                        BaseLogger.logError("HTTP 4xx client error detected");
                    }
                }

                // Without a delegate the failure is only logged.
                if (delegate != null) {
                    delegate.didFailToLoadMapView(vmMapView, new Exception("Failed to load map: " + errorMessage));
                } else {
                    BaseLogger.logWarn("Mapview failed loading, but no delegate set to receive callbacks.");
                }
            }
        });

        mapView.addOnDidFinishLoadingStyleListener(new MapView.OnDidFinishLoadingStyleListener() {
            @Override
            public void onDidFinishLoadingStyle() {
                BaseLogger.logInfo("Finished loading map style");
            }
        });

        BaseLogger.logInfo(getClass().getSimpleName() + ": End: initialize");
    }

    @Override
    public void onCreate(Bundle savedInstanceState, String styleUrl, com.fenterio.vmms.android.interfaces.MapViewDelegate delegate) {
        // Chooses the style URL, then starts the asynchronous map setup. Everything in onMapReady
        // runs later on the map's callback, so mapboxMap and mapLoaded are still unset when this
        // method returns.
        BaseLogger.logInfo(getClass().getSimpleName() + ": Begin: onCreate");

        // An empty string counts as no style, so both null and "" lead to the generated base
        // style.
        hasBaseMapStyle = styleUrl != null && !styleUrl.isEmpty();
        if (hasBaseMapStyle) {
            this.styleUrl = styleUrl;
        } else {
            // if we do not have styleUrl, create a default one
            // create fonts and icons as necessary
            iconBaseURL = getDefaultIconURL();
            // Both URLs must be set before createBaseStyle, which writes them into the style JSON.
            // Getting each default unpacks the bundled assets into the cache dir if needed.
            fontBaseURL = getDefaultFontURL();
            // create the style
            this.styleUrl = createBaseStyle();
        }
        // Stored before any map callback can run; onMapReady and its listeners read it through
        // NativeInterface.this.
        this.delegate = delegate;

        // Log which style URL mapbox will use
        BaseLogger.logInfo("MapLibre will attempt to load style from: " + this.styleUrl);

        // The inner view needs onCreate before getMapAsync. The callback below fires once the
        // native map exists.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(@NonNull MapLibreMap mbMap) {
                // mapLoaded turns true here, before the style has loaded. setupMap reads the
                // style, so it belongs after the willStartLoadingMapView callback sent below.
                mapboxMap = mbMap;
                mapLoaded = true;

                BaseLogger.logInfo("MapLibre is now loading style: " + NativeInterface.this.styleUrl);
                mapboxMap.setStyle(NativeInterface.this.styleUrl, style -> {
                    BaseLogger.logInfo("MapLibre successfully loaded style");
                    // The delegate hears that loading can start only once the style is ready, so
                    // layers and sources can then be added to it.
                    NativeInterface.this.delegate.willStartLoadingMapView(vmMapView);
                });

                // Legacy VMD data gets the tap listener here, and newer data gets it in
                // initializeSymbolManager, so the listener is registered in just one of the two
                // places. The VMD must already be set for the legacy case.
                if (vmd != null && vmd.isIsLegacyVMD()) {
                    mapboxMap.addOnMapClickListener(mapClickListener);
                }

                // Forwards every camera move to the delegate as target, zoom, bearing and tilt.
                // The zoom is narrowed from double to float.
                mapboxMap.addOnCameraMoveListener(() -> {
                    if (NativeInterface.this.delegate == null || mapboxMap == null) { return; }
                    CameraPosition pos = mapboxMap.getCameraPosition();
                    if (pos == null || pos.target == null) { return; }
                    com.fenterio.vmms.wayfinding.model.LatLng target =
                            new com.fenterio.vmms.wayfinding.model.LatLng(pos.target.getLatitude(), pos.target.getLongitude());

                    NativeInterface.this.delegate.didChangeCameraPosition(target, (float)pos.zoom, pos.bearing, pos.tilt);
                });

                // A position set before the map was ready is applied now.
                if (initialTarget != null) {
                    setMapPosition(initialTarget, initialBearing, initialZoom, initialPitch);
                }

                BaseLogger.logInfo("Map will start loading mapview");
            }
        });

        BaseLogger.logInfo(getClass().getSimpleName() + ": End: onCreate");
    }

    /**
     * Walks the style's layers in order from the bottom and ignores everything up to and including
     * the reference layer. For example, layers [background, fill_a, sym_b] with reference
     * 'background' return sym_b. Returns null when the reference id is absent or no qualifying
     * symbol layer follows it.
     */
    public Layer findLowestSymbolLayer() {
        boolean foundStartingPoint = false;
        for (Layer l : getMapboxMap().getStyle().getLayers()) {
            if (l.getId().equals(initialReferenceLayerId)) {
                foundStartingPoint = true;
                continue;
            }

            // return the first symbol layer above the initial reference layer
            // that is not a Mapbox internal layer
            if (foundStartingPoint && l instanceof SymbolLayer && !l.getId().startsWith("com.mapbox")) {
                return l;
            }
        }

        return null;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public com.fenterio.vmms.vmd.model.Map getVMD() {
        return vmd;
    }

    @Override
    public void setVMD(com.fenterio.vmms.vmd.model.Map vmd) {
        this.vmd = vmd;
    }

    public MapLibreMap getMapboxMap() {
        return mapboxMap;
    }

    /**
     * Each lifecycle callback is passed straight to the inner MapLibre view, which needs them to
     * manage its rendering surface and resources.
     */
    @Override
    public void onResume() {
        mapView.onResume();
    }

    @Override
    public void onStart() {
        mapView.onStart();
    }

    @Override
    public void onStop() {
        mapView.onStop();
    }

    @Override
    public void onPause() {
        mapView.onPause();
    }

    @Override
    public void onLowMemory() {
        mapView.onLowMemory();
    }

    @Override
    public void onDestroy() {
        mapView.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        mapView.onSaveInstanceState(outState);
    }
    //endregion Lifecycle

    //region Getter/Setters

    public String getVectorCommonBaseURL() {
        return vectorCommonBaseURL;
    }

    /**
     * Each setter strips one trailing slash before storing, for example 'a/tiles/' becomes
     * 'a/tiles'. A null value passes through unchanged.
     */
    public void setVectorCommonBaseURL(String vectorCommonBaseURL) {
        this.vectorCommonBaseURL = stripEndSlashFromURL(vectorCommonBaseURL);
    }

    public String getTileBaseURL() {
        return tileBaseURL;
    }

    public void setTileBaseURL(String tileBaseURL) {
        this.tileBaseURL = stripEndSlashFromURL(tileBaseURL);
    }

    public void setArtTileBaseURL(String artTileBaseURL) {
        this.artTileBaseURL = stripEndSlashFromURL(artTileBaseURL);
    }

    public String getArtTileBaseURL() {
        return this.artTileBaseURL;
    }

    public String getFontBaseURL() {
        return fontBaseURL;
    }

    public void setFontBaseURL(String fontBaseURL) {
        this.fontBaseURL = stripEndSlashFromURL(fontBaseURL);
    }

    public String getIconBaseURL() {
        return iconBaseURL;
    }

    public void setIconBaseURL(String iconBaseURL) {
        this.iconBaseURL = stripEndSlashFromURL(iconBaseURL);
    }

    public String getRasterTileBaseURL() {
        return rasterTileBaseURL;
    }

    public void setRasterTileBaseURL(String rasterTileBaseURL) {
        this.rasterTileBaseURL = stripEndSlashFromURL(rasterTileBaseURL);
    }

    public boolean useLegacyBuildingTileUrl() {
        return useLegacyBuildingTileUrl;
    }

    public void setUseLegacyBuildingTileUrl(boolean useLegacyBuildingTileUrl) {
        this.useLegacyBuildingTileUrl = useLegacyBuildingTileUrl;
    }
    //endregion Getter/Setters

    //region Public Methods (Interface)

    @Override
    public void setupMap(com.fenterio.vmms.vmd.model.Map vmd, VenueStyle style, String venueId,
                         List<MapBuildingFloor> activeIndoorFloors,
                         List<MapOutdoorBuildingFloor> activeOutdoorFloors,
                         VMMapViewLoadConfig mapViewConfig) {
        // Must run after the map and its style are ready, because it reads mapboxMap.getStyle()
        // directly. URLs from the config replace the current ones, and a null value clears them.
        // Empty font and icon URLs then fall back to the unpacked bundled defaults.
        BaseLogger.logInfo(getClass().getSimpleName() + ": Begin: setupMap");
        this.setFontBaseURL(mapViewConfig.getMapGlyphsURL());
        this.setIconBaseURL(mapViewConfig.getMapSpritesURL());
        this.setTileBaseURL(mapViewConfig.getVectorTilesetURLTemplate());
        this.setVectorCommonBaseURL(mapViewConfig.getVectorCommonTilesetURLTemplate());
        this.setArtTileBaseURL(mapViewConfig.getArtTilesetURLTemplate());
        this.setRasterTileBaseURL(mapViewConfig.getRasterTilesetURLTemplate());

        this.vmd = vmd;
        this.style = style;
        // Null floor lists become empty lists, so later loops need no null checks.
        this.activeIndoorFloors = activeIndoorFloors != null ? activeIndoorFloors : new ArrayList<>();
        this.activeOutdoorFloors = activeOutdoorFloors != null ? activeOutdoorFloors : new ArrayList<>();

        fontBaseURL = (fontBaseURL != null && !fontBaseURL.isEmpty()) ? fontBaseURL : getDefaultFontURL();
        iconBaseURL = (iconBaseURL != null && !iconBaseURL.isEmpty()) ? iconBaseURL : getDefaultIconURL();

        // Reset to the background id on every call. It is overridden below when a base style is
        // present.
        initialReferenceLayerId = DEFAULT_BACKGROUND_ID;

        useLegacyBuildingTileUrl = mapViewConfig.useLegacyBuildingTileUrl();

        // When the style URL contains this substring, the bundled elevator, stairwell and restroom
        // bitmaps are registered under the class names the common icon layer uses as image names.
        boolean isUsingMaptiler = (styleUrl != null && styleUrl.contains("maptiler"));

        // For Maptiler base style use this to set icons
        if (isUsingMaptiler) {
            setStyleIcons(createDefaultStyleIcons());
        }

        // set default reference layer id (background if user didn't specify style)
        if (hasBaseMapStyle) {
            // selecting the style topmost layer name as initial reference layer name
            for (int i = mapboxMap.getStyle().getLayers().size() - 1; i >= 0; i--) {
                // Scanning from the top, the first layer that is not the annotation points layer
                // becomes the reference. For example [water, roads, labels, annotation points]
                // picks 'labels', so findLowestSymbolLayer only finds symbol layers added above
                // the base style.
                Layer mbLayer = mapboxMap.getStyle().getLayers().get(i);
                if (!mbLayer.getId().equalsIgnoreCase("com.mapbox.annotations.points")) {
                    initialReferenceLayerId = mbLayer.getId();
                    break;
                }
            }
        }

        BaseLogger.logInfo("Setting initial reference layer id: " + initialReferenceLayerId);

        // The generated style has no layers, so a background layer is created unless one with that
        // id already exists. Its colour comes from the venue style's 'background' entry, or the
        // default constant when that entry has none.
        if (!hasBaseMapStyle) {
            VenueLayerStyle backgroundLayerStyle = style != null ? style.findStyleLayerWithId(DEFAULT_BACKGROUND_ID) : null;
            // getLayer returns null when the id is absent. The cast assumes any existing layer
            // with this id is a BackgroundLayer.
            backgroundLayer = (BackgroundLayer) getMapboxMap().getStyle().getLayer(DEFAULT_BACKGROUND_ID);
            if (backgroundLayer == null) {
                backgroundLayer = createBackgroundLayer(DEFAULT_BACKGROUND_ID);
                Integer bgColor = (backgroundLayerStyle != null && backgroundLayerStyle.getFillColor() != null) ? backgroundLayerStyle.getFillColor() : VMVenueStyleConstants.kDefaultStyleBackgroundColor;
                backgroundLayer.setProperties(
                        backgroundColor(bgColor)
                );
                // Index 0 places it under every other layer.
                mapboxMap.getStyle().addLayerAt(backgroundLayer, 0);
            }
        }

        // Tilt gestures follow the load config each time setupMap runs.
        mapboxMap.getUiSettings().setTiltGesturesEnabled(mapViewConfig.isTiltEnabled());

        // At this point, just in case the style was set before the map was loaded
        // (e.g. by the integrating client), call applyStyle now that we have a
        // map object and basic setup is performed.
        if(applyStyleAfterLoad) {
            applyStyle();
        }

        BaseLogger.logInfo(getClass().getSimpleName() + ": End: setupMap");
    }

    // Legacy method
    @Override
    @Deprecated
    public void setupMap(com.fenterio.vmms.vmd.model.Map vmd, VenueStyle style, String venueId, Integer currentBuilding,
                         List<MapBuildingFloor> activeIndoorFloors,
                         List<MapOutdoorBuildingFloor> activeOutdoorFloors,
                         String iconBaseURL, String fontBaseURL, String tileBaseURL,
                         String vectorCommonBaseURL){
        // Wraps the old arguments into a load config. currentBuilding is dropped, and the raster
        // and art templates stay at the config's defaults.
        VMMapViewLoadConfig config = new VMMapViewLoadConfig();
        config.setVectorTilesetURLTemplate(tileBaseURL);
        config.setMapGlyphsURL(fontBaseURL);
        config.setMapSpritesURL(iconBaseURL);
        config.setVectorCommonTilesetURLTemplate(vectorCommonBaseURL);

        setupMap(vmd, style, venueId, activeIndoorFloors, activeOutdoorFloors, config);
    }

    @Override
    public void setMapPosition(com.fenterio.vmms.wayfinding.model.LatLng target, double bearing, double zoom, double pitch) {
        // Logged at verbose level with all five values before branching.
        BaseLogger.logVerbose(String.format(Locale.ENGLISH, "NativeInterface: Setting map position to (%f,%f), with bearing (%f), zoom (%f), and pitch (%f)", target.latitude, target.longitude, bearing, zoom, pitch));
        // Before the map is ready, the position is stored, reported to the delegate (which must be
        // set) and applied once the map is ready.
        if (!mapLoaded) {
            initialTarget = target;
            initialBearing = (float)bearing;
            initialZoom = (float)zoom;
            initialPitch = (float)pitch;

            // Let the delegate know about the camera position.
            delegate.didChangeCameraPosition(initialTarget, initialZoom, initialBearing, initialPitch);
        } else {
            // Once the map is loaded, the camera jumps there without animation. fixCamera offers
            // an animated move but takes no pitch.
            CameraPosition position = new CameraPosition.Builder()
                .target(new LatLng(target.latitude, target.longitude))
                .zoom(zoom)
                .bearing(bearing)
                .tilt(pitch)
                .build();
            mapboxMap.setCameraPosition(position);
        }
    }

    @Override
    public void addPolyline(Polyline path) {
        // Does nothing before onMapReady. Colour, alpha and width each fall back on their own: a
        // wayfinding style that sets only a colour still gets the default alpha and width.
        // Highlighted and normal paths both fall back to the same minimum width constant.
        if (mapboxMap != null) {
            PolylineOptions opts = new PolylineOptions().addAll(path.getMaplibreCoordinates());

            // Extract styling information

            VenueWayfindingStyle wfStyle =
                    this.getStyle() != null ?
                           this.getStyle().getWayfindingStyle() :
                           null;

            // A highlighted path reads the highlighted-stroke fields of the wayfinding style; any
            // other path reads the plain path fields.
            if (path.getHighlighted()) {
                if (wfStyle != null) {
                    opts
                        .color(wfStyle.getHighlightedPathStrokeColor() != null ? wfStyle.getHighlightedPathStrokeColor() : kDefaultStyleWayfindingHighlightedPathStrokeColor)
                        .alpha(wfStyle.getHighlightedPathStrokeAlpha() != null ? wfStyle.getHighlightedPathStrokeAlpha() : kDefaultStyleWayfindingHighlightedPathAlpha)
                        .width(wfStyle.getHighlightedPathStrokeWidth() != null ? wfStyle.getHighlightedPathStrokeWidth() : kDefaultStyleWayfindingPathMinStrokeWidth);
                } else {
                    opts
                        .color(kDefaultStyleWayfindingHighlightedPathStrokeColor)
                        .alpha(kDefaultStyleWayfindingHighlightedPathAlpha)
                        .width(kDefaultStyleWayfindingPathMinStrokeWidth);
                }

            } else {
                if (wfStyle != null) {
                    opts
                        .color(wfStyle.getPathStrokeColor() != null ? wfStyle.getPathStrokeColor() : kDefaultStyleWayfindingPathStrokeColor)
                        .alpha(wfStyle.getPathStrokeAlpha() != null ? wfStyle.getPathStrokeAlpha() : kDefaultStyleWayfindingPathAlpha)
                        .width(wfStyle.getPathStrokeWidth() != null ? wfStyle.getPathStrokeWidth() : kDefaultStyleWayfindingPathMinStrokeWidth);
                } else {
                    opts
                        .color(kDefaultStyleWayfindingPathStrokeColor)
                        .alpha(kDefaultStyleWayfindingPathAlpha)
                        .width(kDefaultStyleWayfindingPathMinStrokeWidth);
                }
            }

            // Add to mapbox map.

            org.maplibre.android.annotations.Polyline line = mapboxMap.addPolyline(opts);
            // The MapLibre polyline is stored on the path so that removePolyline can delete it
            // later.
            path.setPolyline(line);
        }
    }

    @Override
    public void removePolyline(Polyline path) {
        // A path that was never added, and so has no stored polyline, is ignored.
        if ((mapboxMap != null) && (path.getPolyline() != null)) {
            mapboxMap.removePolyline(path.getPolyline());
        }
    }

    @Override
    public void addMarker(MapAnnotation annotation) {
        // Building the options also registers the marker image under the annotation id, so it must
        // happen before the symbol is created.
        SymbolOptions opts = createMarkerSymbolOptions(annotation);

        // A floor annotation is drawn only if its floor is active, but it is recorded under its
        // floor id either way, so showFloor can draw it when that floor appears. Adding the same
        // annotation twice records it twice.
        if (annotation instanceof FloorAnnotation) {
            FloorAnnotation floorAnnotation = (FloorAnnotation) annotation;

            List<BaseMapBuildingFloor> floors = new ArrayList<>(getActiveIndoorFloors());
            floors.addAll(getActiveOutdoorFloors());

            for (BaseMapBuildingFloor floor : floors) {
                if (floor.getId().equals(floorAnnotation.getFloorId())) {
                    // symbolManager must already exist (see initializeSymbolManager); otherwise
                    // this dereference fails.
                    Symbol symbol = symbolManager.create(opts);
                    annotation.setSymbol(symbol);
                    BaseLogger.logInfo(String.format("Creating floor annotation symbol at %s with title %s", opts.getLatLng().toString(), annotation.getId()));
                    break;
                }
            }

            if (!markerAnnotations.containsKey(floorAnnotation.getFloorId())) {
                markerAnnotations.put(floorAnnotation.getFloorId(), new ArrayList<FloorAnnotation>());
            }
            markerAnnotations.get(floorAnnotation.getFloorId()).add(floorAnnotation);
        } else {
            // Annotations without a floor are drawn at once and not recorded, so floor changes
            // never hide them and symbol clicks never match them.
            Symbol symbol = symbolManager.create(opts);
            annotation.setSymbol(symbol);

            BaseLogger.logInfo(String.format("Creating map annotation symbol at %s with title %s", opts.getLatLng().toString(), annotation.getId()));
        }
    }

    /**
     * Draws the marker immediately, whatever the active floors are. The waypoint and isStarting
     * arguments are not read here, and the annotation is not recorded.
     */
    @Override
    public void addMarkerForWaypoint(com.fenterio.vmms.android.annotations.MapAnnotation annotation, com.fenterio.vmms.wayfinding.model.Waypoint wp, boolean isStarting) {
        SymbolOptions opts = createMarkerSymbolOptions(annotation);

        Symbol symbol = symbolManager.create(opts);
        annotation.setSymbol(symbol);

        BaseLogger.logInfo(String.format("Creating map annotation symbol at %s with title %s", opts.getLatLng().toString(), annotation.getId()));
    }

    @Override
    public void removeMarker(MapAnnotation annotation) {
        // Acts only after the map is ready and only on an annotation that has a symbol. The image
        // registered under the annotation id is removed too, so other annotations sharing that id
        // lose their image.
        if ((mapboxMap != null) && (annotation.getSymbol() != null)) {
            symbolManager.delete(annotation.getSymbol());

            Style style = getMapboxMap().getStyle();
            if (style != null) {
                style.removeImage(annotation.getId());
            }

            if (annotation instanceof FloorAnnotation) {
                FloorAnnotation floorAnnotation = (FloorAnnotation) annotation;
                List<FloorAnnotation> annotationsOnFloor = markerAnnotations.get(floorAnnotation.getFloorId());
                if (annotationsOnFloor != null) {
                    // Searches from the end and removes only the last recorded entry with the same
                    // id (compared case-insensitively), then returns. An earlier duplicate stays
                    // recorded.
                    for (int i = annotationsOnFloor.size()-1; i >= 0; i--) {
                        FloorAnnotation recordedAnnotation = annotationsOnFloor.get(i);
                        if ((recordedAnnotation.getSymbol() != null) && (recordedAnnotation.getId() != null) && recordedAnnotation.getId().equalsIgnoreCase(annotation.getId())) {
                            annotationsOnFloor.remove(i);
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void setImageForKey(Bitmap image, String key) {
        // Registers the image under key in the current style, replacing any image with that name.
        // The map and its style must be ready.
        this.getMapboxMap().getStyle().addImage(key, image);
    }

    /**
     * Loads the image from a file path, a "file://" URI or an "asset://" path in the app's assets,
     * and registers it as the bitmap overload does.
     */
    @Override
    public void setImageForKey(String imagePath, String key) {
        Uri uri = Uri.parse(imagePath);
        try (InputStream in = "asset".equals(uri.getScheme()) ? context.getAssets().open(imagePath.substring("asset://".length()))
                : new FileInputStream("file".equals(uri.getScheme()) ? uri.getPath() : imagePath)) {
            Bitmap image = BitmapFactory.decodeStream(in);
            // decodeStream returns null for data it cannot decode. That case is logged instead of
            // registering a missing image.
            if (image != null) {
                setImageForKey(image, key);
            } else {
                BaseLogger.logError("Could not decode image for key " + key + ": " + imagePath);
            }
        } catch (IOException e) {
            BaseLogger.logError("Could not load image for key " + key + ": " + e);
        }
    }

    @Override
    public void setStyleForMapUnit(@NonNull VenueLayerStyle style, @NonNull MapUnit unit) {
        // Creates or reuses a per-unit symbol layer that copies the floor's common label or icon
        // matcher, narrows it to the unit's features, and applies the style to it. Text settings
        // win: a style with both text and icon settings only gets a label layer, and one with
        // neither does nothing. If the floor's common source or a reference layer is missing, the
        // style is queued for updatePendingStylesForFloor. Before load the call is only logged.
        if (mapLoaded) {
            if (style.hasTextStyle()) {
                // For example unit 'u7' on floor 'f2' gives 'custom_label_style_u7_f2'. The id
                // ends with the floor id, so hideFloor and showFloor toggle it along with that
                // floor.
                String individualStyleLayerId = String.format("%s_%s_%s", CUSTOM_LABEL_STYLE_PREFIX, unit.getId(), unit.getFloor().getId());
                Layer styleLayer = getMapboxMap().getStyle().getLayer(individualStyleLayerId);

                VenueStyleMatcher labelMatcher = null;
                // The static floor matcher list defines a 'labels' entry, so the lookup finds one.
                for (VenueStyleMatcher matcher : commonFloorLayers) {
                    if (matcher.getName().equals("labels")) {
                        labelMatcher = matcher;
                        break;
                    }
                }

                String fKey = unit.getFloor().getId();
                if (styleLayer == null) {
                    // loadCommonStylesForFloor names the floor's common vector source
                    // 'floor_common_<floorId>'. Without that source there is no data to filter, so
                    // the style is queued.
                    String commonTileSourceId = String.format(Locale.ENGLISH, "floor_common_%s", fKey);
                    Source tileSource = getMapboxMap().getStyle().getSource(commonTileSourceId);
                    if (tileSource != null) {
                        // The new layer starts with the matcher's default label style, then gets
                        // the unit filter and the floor's source layer below.
                        SymbolLayer layer = (SymbolLayer) createStyleLayerForMatcher(labelMatcher, individualStyleLayerId, tileSource);
                        if (layer != null) {
                            BaseLogger.logVerbose(String.format(Locale.ENGLISH, "Creating custom layer %s for map element %s", layer.getId(), unit.getId()));

                            // Keeps only features that pass the matcher's class test and whose
                            // unit_id equals this unit's id.
                            Expression layerFilter = Expression.all(MapboxUtil.in(labelMatcher.getKey(), labelMatcher.getMatchList()),
                                    Expression.eq(Expression.get(UNIT_ID_KEY), Expression.literal(unit.getId())));

                            // Within the common source, each floor's features sit in a source
                            // layer named after the floor id.
                            layer.setSourceLayer(fKey);
                            layer.setFilter(layerFilter);

                            // The layer goes directly above the floor's common labels layer, so it
                            // renders over the default label. The subclass insertion point is the
                            // fallback anchor.
                            Layer aboveLayer = getMapboxMap().getStyle().getLayer(String.format("floor_labels_%s", fKey));

                            // no floor layers visible, but we may have an outdoor building layer visible that we can attach this layer to...
                            if (aboveLayer == null) {
                                aboveLayer = getCustomLayerInsertionPointForFloor(unit.getFloor());
                            }

                            if (aboveLayer != null) {
                                getMapboxMap().getStyle().addLayerAbove(layer, aboveLayer.getId());
                                styleLayer = layer;
                            } else {
                                BaseLogger.logInfo(String.format(Locale.ENGLISH, "Cannot apply styles for (layer id: %s) to map element %s, missing reference layer...will re-attempt to apply style when teh associated floor is visible. If you see t his error after loading the floor,there may be an error.", individualStyleLayerId, unit.getId()));
                            }
                        }
                    } else {
                        BaseLogger.logDebug(String.format(Locale.ENGLISH, "Cannot apply styles (layerId: %s) to map element %s, missing tile source %s...will re-attempt to apply style when the associated floor is visible, and therefore tile sources should have been created. If you see this error after loading the floor, there may be an error.", individualStyleLayerId, unit.getId(), commonTileSourceId));
                    }
                }

                // When a layer exists, the style is applied with the floor labels layer supplying
                // values the style leaves unset; otherwise the style is queued.
                if (styleLayer != null) {
                    applyStyleToLayer(style, styleLayer, String.format("floor_labels_%s", fKey));
                } else {
                    addPendingStyleForMapUnit(style, unit);
                }
            } else if (style.hasIconStyle()) {
                // Same flow as the label branch, but with the 'icons' matcher, the icon prefix and
                // the floor icons layer as both anchor and default.
                String individualStyleLayerId = String.format("%s_%s_%s", CUSTOM_ICON_STYLE_PREFIX, unit.getId(), unit.getFloor().getId());
                Layer styleLayer = getMapboxMap().getStyle().getLayer(individualStyleLayerId);

                VenueStyleMatcher iconMatcher = null;
                for (VenueStyleMatcher matcher : commonFloorLayers) {
                    if (matcher.getName().equals("icons")) {
                        iconMatcher = matcher;
                        break;
                    }
                }

                String fKey = unit.getFloor().getId();
                if (styleLayer == null) {
                    String commonTileSourceId = String.format(Locale.ENGLISH, "floor_common_%s", fKey);
                    Source tileSource = getMapboxMap().getStyle().getSource(commonTileSourceId);
                    if (tileSource != null) {
                        SymbolLayer layer = (SymbolLayer) createStyleLayerForMatcher(iconMatcher, individualStyleLayerId, tileSource);
                        if (layer != null) {
                            BaseLogger.logVerbose(String.format(Locale.ENGLISH, "Creating custom layer %s for map element %s", layer.getId(), unit.getId()));

                            Expression layerFilter = Expression.all(MapboxUtil.in(iconMatcher.getKey(), iconMatcher.getMatchList()),
                                    Expression.eq(Expression.get(UNIT_ID_KEY), Expression.literal(unit.getId())));

                            layer.setSourceLayer(fKey);
                            layer.setFilter(layerFilter);

                            Layer aboveLayer = getMapboxMap().getStyle().getLayer(String.format("floor_icons_%s", fKey));

                            // no floor layers visible, but we may have an outdoor building layer visible that we can attach this layer to...
                            if (aboveLayer == null) {
                                aboveLayer = getCustomLayerInsertionPointForFloor(unit.getFloor());
                            }

                            if (aboveLayer != null) {
                                getMapboxMap().getStyle().addLayerAbove(layer, aboveLayer.getId());
                                styleLayer = layer;
                            } else {
                                BaseLogger.logInfo(String.format(Locale.ENGLISH, "Cannot apply styles for (layer id: %s) to map element %s, missing reference layer...will re-attempt to apply style when teh associated floor is visible. If you see t his error after loading the floor,there may be an error.", individualStyleLayerId, unit.getId()));
                            }
                        }
                    } else {
                        BaseLogger.logDebug(String.format(Locale.ENGLISH, "Cannot apply styles (layerId: %s) to map element %s, missing tile source %s...will re-attempt to apply style when the associated floor is visible, and therefore tile sources should have been created. If you see this error after loading the floor, there may be an error.", individualStyleLayerId, unit.getId(), commonTileSourceId));
                    }
                }

                if (styleLayer != null) {
                    applyStyleToLayer(style, styleLayer, String.format("floor_icons_%s", fKey));
                } else {
                    addPendingStyleForMapUnit(style, unit);
                }
            }
        } else {
            BaseLogger.logWarn(String.format(Locale.ENGLISH, "Cannot apply styles to map element %s until map is finished loading.", unit.getId()));
        }
    }

    @Override
    public void removeStyleForMapUnit(MapUnit unit) {
        // Removes all four custom layers the unit can have (fill, its outline, label and icon),
        // skipping ids not in the style. For example the outline id for unit 'u7' on 'f2' is
        // 'outlines_custom_shape_style_u7_f2'. Entries in pendingUnitStyles are left in place.
        if (mapLoaded) {
            String[] customLayers = new String[] {
                    String.format(Locale.ENGLISH, "%s_%s_%s", CUSTOM_FILL_STYLE_PREFIX, unit.getId(), unit.getFloor().getId()),
                    String.format(Locale.ENGLISH, "%s_%s_%s_%s", OUTLINE_LAYER_PREFIX, CUSTOM_FILL_STYLE_PREFIX, unit.getId(), unit.getFloor().getId()),
                    String.format(Locale.ENGLISH, "%s_%s_%s", CUSTOM_LABEL_STYLE_PREFIX, unit.getId(), unit.getFloor().getId()),
                    String.format(Locale.ENGLISH, "%s_%s_%s", CUSTOM_ICON_STYLE_PREFIX, unit.getId(), unit.getFloor().getId())
            };

            for (String id : customLayers) {
                Layer styleLayer = this.getMapboxMap().getStyle().getLayer(id);

                if (styleLayer != null) {
                    BaseLogger.logDebug(String.format(Locale.ENGLISH, "Removing custom style for map element %s.", unit.getId()));
                    this.getMapboxMap().getStyle().removeLayer(styleLayer);
                }
            }
        } else {
            BaseLogger.logWarn(String.format(Locale.ENGLISH, "Cannot remove styles for map element %s until map is finished loading.", unit.getId()));
        }
    }

    @Override
    public void setStyleForBuilding(@NonNull VenueLayerStyle style, @NonNull BaseMapBuilding building) {
        // Before load, the call is only logged. Icon styles are rejected with a warning, and a
        // style with no text settings does nothing.
        if (!mapLoaded) {
            BaseLogger.logWarn(String.format(Locale.ENGLISH, "Cannot apply styles to map element %s until map is finished loading.", building.getId()));
            return;
        }

        if (style.hasIconStyle()) {
            BaseLogger.logWarn("Setting custom building icons is not supported");
            return;
        }

        if (!style.hasTextStyle()) {
            // nothing to do
            return;
        }

        // Recorded before any layer work, so refreshStyleForBuildings applies it even while the
        // custom layer is still missing.
        customBuildingStyles.put(building.getId(), style);
        // For example building 'b1' gives 'custom_label_style_b1'.
        String individualStyleLayerId = String.format("%s_%s", CUSTOM_LABEL_STYLE_PREFIX, building.getId());
        Layer styleLayer = getMapboxMap().getStyle().getLayer(individualStyleLayerId);

        String bKey = building.getId();
        if (styleLayer == null) {
            // loadCommonStylesForBuildings creates this one-point GeoJSON source. Until it exists,
            // the style is queued.
            String commonTileSourceId = String.format(Locale.ENGLISH, "building_common_%s", bKey);
            Source tileSource = getMapboxMap().getStyle().getSource(commonTileSourceId);
            if (tileSource != null) {

                VenueStyleMatcher labelMatcher = null;
                for (VenueStyleMatcher matcher : commonBuildingLayers) {
                    if (matcher.getName().equals("labels")) {
                        labelMatcher = matcher;
                        break;
                    }
                }

                SymbolLayer layer = (SymbolLayer) createStyleLayerForMatcher(labelMatcher, individualStyleLayerId, tileSource);
                if (layer != null) {
                    BaseLogger.logVerbose(String.format(Locale.ENGLISH, "Creating custom layer %s for map element %s", layer.getId(), building.getId()));

                    // Keeps label features whose building_id equals this building's id.
                    Expression layerFilter = Expression.all(MapboxUtil.in(labelMatcher.getKey(), labelMatcher.getMatchList()),
                            Expression.eq(Expression.get(BUILDING_ID_KEY), Expression.literal(building.getId())));

                    layer.setSourceLayer(bKey);
                    layer.setFilter(layerFilter);

                    // Anchored above the building's common label layer, with the subclass
                    // insertion point as the fallback.
                    Layer aboveLayer = getMapboxMap().getStyle().getLayer(String.format("building_labels_%s", bKey));

                    // no building label layer yet, fall back to the subclass's insertion point
                    if (aboveLayer == null) {
                        aboveLayer = getCustomLayerInsertionPointForBuilding(building);
                    }

                    if (aboveLayer != null) {
                        getMapboxMap().getStyle().addLayerAbove(layer, aboveLayer.getId());
                        styleLayer = layer;
                    } else {
                        BaseLogger.logInfo(String.format(Locale.ENGLISH, "Cannot apply styles for (layer id: %s) to map element %s, missing reference layer...will re-attempt to apply style when teh associated floor is visible. If you see t his error after loading the floor,there may be an error.", individualStyleLayerId, building.getId()));
                    }
                }
            } else {
                BaseLogger.logDebug(String.format(Locale.ENGLISH, "Cannot apply styles (layerId: %s) to map element %s, missing tile source %s...will re-attempt to apply style when the associated floor is visible, and therefore tile sources should have been created. If you see this error after loading the floor, there may be an error.", individualStyleLayerId, building.getId(), commonTileSourceId));
            }
        }

        // Either applies the style, with the common label layer supplying unset values, or queues
        // it for updatePendingStylesForBuildings.
        if (styleLayer != null) {
            applyStyleToLayer(style, styleLayer, String.format("building_labels_%s", bKey));
        } else {
            addPendingStyleForBuilding(style, building);
        }
    }

    @Override
    public void removeStyleForBuilding(BaseMapBuilding building) {
        // a pending style is dropped; with the map not loaded yet there is nothing else to remove
        pendingBuildingStyles.remove(building.getId());
        if (!mapLoaded) {
            return;
        }

        // Without a custom entry, refreshStyleForBuildings falls back to the venue style's entry
        // or the matcher default.
        customBuildingStyles.remove(building.getId());

        // These ids match the unit ones without a floor suffix, for example
        // 'custom_label_style_b1'. Ids not in the style are skipped.
        final String[] customLayers = {
                String.format(Locale.ENGLISH, "%s_%s", CUSTOM_FILL_STYLE_PREFIX, building.getId()),
                String.format(Locale.ENGLISH, "%s_%s_%s", OUTLINE_LAYER_PREFIX, CUSTOM_FILL_STYLE_PREFIX, building.getId()),
                String.format(Locale.ENGLISH, "%s_%s", CUSTOM_LABEL_STYLE_PREFIX, building.getId()),
                String.format(Locale.ENGLISH, "%s_%s", CUSTOM_ICON_STYLE_PREFIX, building.getId()),
        };

        for (String id : customLayers) {
            Layer styleLayer = this.getMapboxMap().getStyle().getLayer(id);

            if (styleLayer != null) {
                BaseLogger.logDebug(String.format(Locale.ENGLISH, "Removing custom style for map element %s.", building.getId()));
                this.getMapboxMap().getStyle().removeLayer(styleLayer);
            }
        }
    }

    @Override
    public Double getCurrentMapBearing() {
        // Returns null when the camera position is unavailable. The map must be ready.
        return mapboxMap.getCameraPosition() != null ? mapboxMap.getCameraPosition().bearing : null;
    }

    @Override
    public Integer getMapHeight() {
        // Truncates the map's float pixel height to an int, then converts it with toDP.
        return toDP((int)mapboxMap.getHeight());
    }

    @Override
    public Integer getMapWidth() {
        return toDP((int)mapboxMap.getWidth());
    }

    public Layer addDebugPoints(List<com.fenterio.vmms.wayfinding.model.Waypoint> waypoints, String sourceLayerId) {
        // Draws the waypoints as one MultiPoint feature in a GeoJSON source 'point-source-<id>'
        // and a circle layer 'circle-layer-<id>' on top of the style. Each is created only once
        // per id, so a second call with new waypoints keeps the first points and returns null.
        List<Point> debugCoordinates = new ArrayList<>();
        for (com.fenterio.vmms.wayfinding.model.Waypoint waypoint : waypoints) {
            // fromLngLat takes longitude first, the reverse of the waypoint's latitude, longitude
            // order.
            debugCoordinates.add(Point.fromLngLat(waypoint.getLocation().longitude, waypoint.getLocation().latitude));
        }

        String pointLayerId = String.format(Locale.ENGLISH, "point-source-%s", sourceLayerId);
        if (mapboxMap.getStyle().getSource(pointLayerId) == null) {
            MultiPoint points = MultiPoint.fromLngLats(debugCoordinates);
            FeatureCollection featureCollection = FeatureCollection.fromFeatures(new Feature[]{ Feature.fromGeometry(points) });
            Source geojsonSource = createGeojsonSource(pointLayerId, featureCollection);

            mapboxMap.getStyle().addSource(geojsonSource);
        }

        String circleLayerId = String.format(Locale.ENGLISH, "circle-layer-%s", sourceLayerId);
        if (mapboxMap.getStyle().getLayer(circleLayerId) == null) {
            CircleLayer circleLayer = new CircleLayer(circleLayerId, pointLayerId);
            circleLayer.setProperties(
                    circleRadius(4f),
                    circleColor(0xFF0000FF),
                    circleOpacity(0.4f)
            );
            mapboxMap.getStyle().addLayer(circleLayer);

            return circleLayer;
        }

        return null;
    }

    @Override
    public void setActiveIndoorFloors(List<MapBuildingFloor> activeIndoorFloors) {
        // Before load the new list is only stored. After load, the old and new lists are compared
        // and the floor layers swapped by updateFloorsIfNeeded. Indoor and outdoor lists are
        // compared separately.
        List<MapBuildingFloor> oldValue = this.activeIndoorFloors;
        this.activeIndoorFloors = activeIndoorFloors != null ? activeIndoorFloors : new ArrayList<>();

        if (mapLoaded) {
            updateFloorsIfNeeded(oldValue, this.activeIndoorFloors);
        }
    }

    @Override
    public List<MapBuildingFloor> getActiveIndoorFloors() {
        return activeIndoorFloors;
    }

    @Override
    public void setActiveOutdoorFloors(List<MapOutdoorBuildingFloor> activeOutdoorFloors) {
        List<MapOutdoorBuildingFloor> oldValue = this.activeOutdoorFloors;
        this.activeOutdoorFloors = activeOutdoorFloors != null ? activeOutdoorFloors : new ArrayList<>();

        if (mapLoaded) {
            updateFloorsIfNeeded(oldValue, this.activeOutdoorFloors);
        }
    }

    @Override
    public List<MapOutdoorBuildingFloor> getActiveOutdoorFloors() {
        return activeOutdoorFloors;
    }

    @Override
    public MapUnit getSelectedUnit() {
        return selectedUnit;
    }

    @Override
    public void setSelectedUnit(MapUnit selectedUnit) {
        // reset the filter of the room layer matching the selected unit's type
        if (selectedUnit != null) {
            // Units of type OTHER use the 'other_rooms' matcher and all other types use 'rooms'.
            // The layer id is 'floor_<matcher>_<floorId>', for example 'floor_rooms_f2', and its
            // filter is reset to the plain matcher filter.
            String matcherName = (selectedUnit.getType() == MapUnitType.OTHER) ? "other_rooms" : "rooms";
            VenueStyleMatcher matcher = findStyleMatcher(matcherName);
            if (matcher != null) {
                // apply filter if necessary
                String fKey = selectedUnit.getFloor() != null ? selectedUnit.getFloor().getId() : "";
                String identifier = String.format(Locale.ENGLISH, "floor_%s_%s", matcher.getName(), fKey);

                // When the matcher is found, a layer with this id must exist and be a FillLayer.
                FillLayer layer = (FillLayer) mapboxMap.getStyle().getLayer(identifier);
                layer.setFilter(MapboxUtil.in(matcher.getKey(), matcher.getMatchList()));
            }
        }

        this.selectedUnit = selectedUnit;

        // apply styles to the selected unit
        boolean found = false;
        // The previous highlight is removed on every call, even when selecting null, which just
        // clears the selection.
        if (selectedUnitLayer != null) {
            this.getMapboxMap().getStyle().removeLayer(selectedUnitLayer.getId());
            selectedUnitLayer = null;
        }

        if (this.selectedUnit != null) {
            String fKey = this.selectedUnit.getFloor() != null ? this.selectedUnit.getFloor().getId() : "";
            // The floor's vector source is found by an id equal to the floor id itself, not
            // 'floor_common_<floorId>'.
            for (Source source : this.getMapboxMap().getStyle().getSources()) {
                if (source.getId().equals(fKey) && source instanceof VectorSource) {
                    BaseLogger.logDebug(String.format(Locale.ENGLISH, "Found tile source with id '%s'", fKey));

                    // The highlight id ends with the floor id, so hideFloor and showFloor toggle
                    // it with the floor.
                    selectedUnitLayer = createFillLayer(String.format(Locale.ENGLISH, "floor_selected_unit_%s", fKey), source.getId());
                    selectedUnitLayer.setSourceLayer(source.getId());

                    // A fill colour from the venue style wins over a fill pattern. With neither,
                    // the default selected-unit colour is used.
                    VenueLayerStyle styleLayer = getStyle() != null ? getStyle().findStyleLayerForFloor(this.selectedUnit.getFloor(), selectedUnitLayer.getId()) : null;
                    Integer fillColor = (styleLayer != null) ? styleLayer.getFillColor() : null;
                    String fillPattern = (styleLayer != null) ? styleLayer.getFillPattern() : null;

                    // set style for the fill or pattern
                    if (fillColor != null) {
                        selectedUnitLayer.setProperties(
                           fillColor(fillColor)
                        );
                    } else if ((fillPattern != null) && (!fillPattern.isEmpty())) {
                        selectedUnitLayer.setProperties(
                           fillPattern(fillPattern)
                        );
                    } else {
                        selectedUnitLayer.setProperties(
                           fillColor(VMVenueStyleConstants.kDefaultStyleSelectedUnitFillColor)
                        );
                    }

                    // filter layer
                    selectedUnitLayer.setFilter(
                        Expression.all(
                            Expression.eq(Expression.get(FLOOR_ID_KEY), Expression.literal(fKey)),
                            Expression.eq(Expression.get(FEATURE_ID_KEY), Expression.literal(this.selectedUnit.getId()))
                        )
                    );

                    // place the layer below the floor art layer, or else just above the floor's
                    // top-most layer (so below its symbols, above its fills), or else below the
                    // lowest symbol layer
                    Layer floorArtLayer = this.getMapboxMap().getStyle().getLayer(String.format(Locale.ENGLISH, "floor_art_%s", fKey));
                    Layer floorTopLayer = getCustomLayerInsertionPointForFloor(this.selectedUnit.getFloor());

                    // add layer
                    if (floorArtLayer != null) {
                        this.getMapboxMap().getStyle().addLayerBelow(selectedUnitLayer, floorArtLayer.getId());
                    } else if (floorTopLayer != null) {
                        this.getMapboxMap().getStyle().addLayerAbove(selectedUnitLayer, floorTopLayer.getId());
                    } else {
                        // Last resort: below the first symbol layer above the reference layer,
                        // which findLowestSymbolLayer must find for this call to succeed.
                        this.getMapboxMap().getStyle().addLayerBelow(selectedUnitLayer, findLowestSymbolLayer().getId());
                    }

                    found = true;
                    break;
                }
            }

            // The selection is still stored even when no highlight could be built.
            if (!found) {
                BaseLogger.logWarn(String.format(Locale.ENGLISH, "Could not find tile source with id '%s'", fKey));
            }

        }
    }

    /**
     * Reapplies style to layers on a given set of floors, matching layers by floor ID
     *
     * @param floors - The floors to refresh styles for
     */
    public void refreshStyleForFloors(List<? extends BaseMapBuildingFloor> floors) {
        if (floors == null) {
            BaseLogger.logWarn("refreshStyleForFloors: floors parameter is null, skipping");
            return;
        }

        // Ordinals of the active indoor floors decide outdoor opacity. Indoor ordinals [2] make an
        // outdoor floor with ordinal 2 opaque and one with ordinal 0 half transparent. With no
        // active indoor floors, every outdoor floor is opaque.
        List<Integer> visibleIndoorFloorOrdinals = new ArrayList<>();
        List<MapBuildingFloor> currentIndoorFloors = this.getActiveIndoorFloors();
        if (currentIndoorFloors == null) {
            BaseLogger.logError("refreshStyleForFloors: getActiveIndoorFloors() returned null");
        } else {
            BaseLogger.logInfo("refreshStyleForFloors: activeIndoorFloors count=" + currentIndoorFloors.size());
            for (MapBuildingFloor floor : currentIndoorFloors) {
                visibleIndoorFloorOrdinals.add(floor.getOrdinal());
            }
        }

        // Every style layer is visited, and a layer belongs to a floor when its id ends with the
        // floor id, for example 'floor_labels_f2' for floor 'f2'.
        for (Layer mapLayer : mapboxMap.getStyle().getLayers()) {
            // Outline layers are skipped here; each one is styled together with its fill layer
            // below.
            if (mapLayer.getId().startsWith(OUTLINE_LAYER_PREFIX)) {
                continue;
            }

            // first, apply style to necessary outdoor visible layers
            if (activeOutdoorFloors == null) {
                break;
            }
            for (BaseMapBuildingFloor activeOutdoorFloor : activeOutdoorFloors) {
                // Outdoor layers change opacity only. Their colours and visibility are left alone.
                float outdoorOpacity = (visibleIndoorFloorOrdinals.isEmpty() || visibleIndoorFloorOrdinals.contains(activeOutdoorFloor.getOrdinal())) ? DEFAULT_OUTDOOR_VISIBLE_OPACITY : DEFAULT_OUTDOOR_HIDDEN_OPACITY;

                if (mapLayer.getId().endsWith(activeOutdoorFloor.getId())) {
                    if (mapLayer instanceof FillLayer) {
                        FillLayer layer = (FillLayer) mapLayer;
                        layer.setProperties(
                            fillOpacity(outdoorOpacity)
                        );
                    } else if (mapLayer instanceof SymbolLayer) {
                        SymbolLayer layer = (SymbolLayer) mapLayer;
                        layer.setProperties(
                            textOpacity(outdoorOpacity),
                            iconOpacity(outdoorOpacity)
                        );
                    } else if (mapLayer instanceof LineLayer) {
                        LineLayer layer = (LineLayer) mapLayer;
                        layer.setProperties(
                            lineOpacity(outdoorOpacity)
                        );
                    } else if (mapLayer instanceof RasterLayer) {
                        RasterLayer layer = (RasterLayer) mapLayer;
                        layer.setProperties(
                            rasterOpacity(outdoorOpacity)
                        );
                    }
                }
            }

            // otherwise, apply styles to the associated indoor map layers
            for (BaseMapBuildingFloor floor : floors) {
                // Indoor layers are styled from the venue style entry found for the floor and this
                // layer id. Layers with no entry fall to the final branch.
                if (mapLayer.getId().endsWith(floor.getId())) {
                    VenueLayerStyle layerStyle = getStyle() != null ? getStyle().findStyleLayerForFloor(floor, mapLayer.getId()) : null;

                    if (mapLayer instanceof FillLayer && layerStyle != null) {
                        BaseLogger.logDebug(String.format(Locale.ENGLISH, "Setting fill layer for %s to %s with visibilitiy %s", mapLayer.getId(), ColorUtil.hexValue(layerStyle.getFillColor()), layerStyle.getVisibility()));

                        FillLayer layer = (FillLayer) mapLayer;
                        if (layerStyle.getFillColor() != null) {
                            layer.setProperties(
                               fillColor(layerStyle.getFillColor())
                            );
                        }
                        if (layerStyle.getFillPattern() != null) {
                            layer.setProperties(
                                    fillPattern(layerStyle.getFillPattern())
                            );
                        }

                        // Outline colour comes from the style's outline colour, else the fill
                        // layer's own colour if set, else the default outline colour. The outline
                        // also follows the fill's visibility.
                        String outlineLayerId = String.format(Locale.ENGLISH, "%s_%s", OUTLINE_LAYER_PREFIX, layer.getId());
                        LineLayer outlineLayer = (LineLayer) mapboxMap.getStyle().getLayerAs(outlineLayerId);
                        if (outlineLayer != null) {
                            outlineLayer.setProperties(
                                    (layerStyle.getOutlineColor() != null ? lineColor(layerStyle.getOutlineColor()) : (layer.getFillColor().isNull() ? lineColor(VMVenueStyleConstants.kDefaultStyleOutlineColor) : lineColor(layer.getFillColorAsInt()))),
                                    visibility(layerStyle.getVisibility())
                            );
                        }

                        layer.setProperties(
                                visibility(layerStyle.getVisibility())
                        );
                    } else if (mapLayer instanceof LineLayer && layerStyle != null) {
                        LineLayer layer = (LineLayer) mapLayer;
                        if (layerStyle.getLineColor() != null) {
                            layer.setProperties(
                                lineColor(layerStyle.getLineColor())
                            );
                        }
                        layer.setProperties(
                                visibility(layerStyle.getVisibility())
                        );

                    } else if (mapLayer instanceof BackgroundLayer && layerStyle != null) {
                        BackgroundLayer layer = (BackgroundLayer) mapLayer;
                        if (layerStyle.getFillColor() != null) {
                            layer.setProperties(
                               backgroundColor(layerStyle.getFillColor())
                            );
                        }
                    } else if (mapLayer instanceof SymbolLayer && layerStyle != null) {
                        SymbolLayer layer = (SymbolLayer) mapLayer;
                        // Text and icon settings are exclusive. A style with text sets only text
                        // properties, and any other style sets only the icon image.
                        if (layerStyle.hasTextStyle()) {
                            if (layerStyle.getFontColor() != null) {
                                layer.setProperties(
                                    textColor(layerStyle.getFontColor())
                                );
                            }
                            if (layerStyle.getFontSize() != null) {
                                layer.setProperties(
                                   textSize(layerStyle.getFontSize())
                                );
                            }
                            if (layerStyle.getFontStrokeColor() != null) {
                                layer.setProperties(
                                   textHaloColor(layerStyle.getFontStrokeColor())
                                );
                            }
                            if (layerStyle.getMaxTextWidth() != null) {
                                layer.setProperties(
                                   textMaxWidth(layerStyle.getMaxTextWidth())
                                );
                            }
                            if (layerStyle.getFontStrokeWidth() != null) {
                                layer.setProperties(
                                   textHaloWidth(layerStyle.getFontStrokeWidth())
                                );
                            }
                            if (layerStyle.getTextValue() != null) {
                                layer.setProperties(
                                   textField(layerStyle.getTextValue())
                                );
                            }
                            if (layerStyle.getFontName() != null) {
                                layer.setProperties(
                                   textFont(new String[] { layerStyle.getFontName() })
                                );
                            }
                        } else {
                            if (layerStyle.getIconName() != null) {
                                layer.setProperties(
                                   iconImage(layerStyle.getIconName())
                                );
                            }
                        }
                        layer.setProperties(
                            visibility(layerStyle.getVisibility())
                        );
                    } else {
                        // Layers without a style keep their properties. Only ids that also start
                        // with the floor id are logged.
                        if (mapLayer.getId().startsWith(floor.getId())) {
                            BaseLogger.logDebug(String.format(Locale.ENGLISH, "No venue style defined for map layer: '%s'", mapLayer.getId()));
                        }
                        continue;
                    }
                }
            }

        }
    }

    @Override
    public void clearStyles(boolean keepCurrentFloor) {
        BaseLogger.logDebug("Clearing current map style");

        // The floor kept is the first active indoor floor. With none, fKey is empty and every id
        // ends with it, so keepCurrentFloor then keeps all layers and sources.
        String fKey = activeIndoorFloors != null && !activeIndoorFloors.isEmpty() ? activeIndoorFloors.get(0).getId() : "";
        String mapboxInternalKey = "com.mapbox";
        List<String> keepLayers = new ArrayList<>();

        // With keepCurrentFloor, building outline layers are kept too. Their ids come from both
        // the map keys and the building ids, and an empty one is replaced by 'building_1'. The VMD
        // must be set.
        Map<String, MapBuilding> buildings = getVMD().getBuildings();
        if (buildings != null) {
            for (String building : buildings.keySet()) {
                keepLayers.add(String.format(Locale.ENGLISH, "building_outlines_%s", !building.isEmpty() ? building : "building_1"));
            }

            for (Map.Entry<String, MapBuilding> building : buildings.entrySet()) {
                keepLayers.add(String.format(Locale.ENGLISH, "building_outlines_%s", (building.getValue() != null && !building.getValue().getId().isEmpty() ? building.getValue().getId() : "building_1")));
            }
        }

        // clear layers in reverse order
        List<Layer> layers = mapboxMap.getStyle().getLayers();
        // Layers are removed from the top down. Layers with the internal prefix and background
        // layers are never removed.
        for (int i = layers.size()-1; i >= 0; i--) {
            Layer styleLayer = layers.get(i);

            if (styleLayer.getId().startsWith(mapboxInternalKey) || styleLayer instanceof BackgroundLayer) continue;

            // With keepCurrentFloor false, every other layer goes. With it true, only layers that
            // neither end with the current floor id nor appear in the keep list are removed.
            if (!keepCurrentFloor || (!styleLayer.getId().endsWith(fKey) && !keepLayers.contains(styleLayer.getId()))) {
                BaseLogger.logDebug(String.format(Locale.ENGLISH, "Removing style layer from map '%s'", styleLayer.getId()));
                mapboxMap.getStyle().removeLayer(styleLayer);
            }
        }

        List<Source> sources = mapboxMap.getStyle().getSources();
        // Sources follow the same rule, and the keep list of layer ids is checked against source
        // ids as well.
        for (int i = sources.size()-1; i >= 0; i--) {
            Source source = sources.get(i);

            if (source.getId().startsWith(mapboxInternalKey)) continue;

            if (!keepCurrentFloor || (!source.getId().endsWith(fKey) && !keepLayers.contains(source.getId()))) {
                BaseLogger.logDebug(String.format(Locale.ENGLISH, "Removing style source '%s'", source.getId()));
                mapboxMap.getStyle().removeSource(source);
            }
        }

        // Every floor's layers are gone, so every floor is marked unloaded, and the venue layer is
        // dropped with them (the background layer stays).
        if (!keepCurrentFloor) {
            BaseLogger.logDebug("Removing style layers for all floors");
            styleLayers.clear();
            venueLayer = null;
        }
    }

    @Override
    public void setStyle(VenueStyle style) {
        // After load the subclass applies the style at once. Before load, the flag makes setupMap
        // apply it.
        this.style = style;
        if(mapLoaded) {
            applyStyle();
        } else {
            applyStyleAfterLoad = true;
        }
    }

    public void setStyleIcons(Map<String, Bitmap> icons) {
        // Icons passed before the map and style exist are dropped, not queued. Each entry adds or
        // replaces the image with that name.
        if (mapLoaded && mapboxMap != null && mapboxMap.getStyle() != null) {
            for (Map.Entry<String, Bitmap> entry : icons.entrySet()) {
                mapboxMap.getStyle().addImage(entry.getKey(), entry.getValue());
            }
        }
    }

    public IconFactory createIconFactory() {
        return IconFactory.getInstance(context);
    }

    /**
     * Creation hooks that subclasses can override. Layer and source creation here goes through
     * them, except the GeoJSON sources in loadStylesForVenue and the circle layer in
     * addDebugPoints.
     */
    public BackgroundLayer createBackgroundLayer(String layerId) {
        return new BackgroundLayer(layerId);
    }

    public FillLayer createFillLayer(String layerId, String sourceId) {
        return new FillLayer(layerId, sourceId);
    }

    public LineLayer createLineLayer(String layerId, String sourceId) {
        return new LineLayer(layerId, sourceId);
    }

    public SymbolLayer createSymbolLayer(String layerId, String sourceId) {
        return new SymbolLayer(layerId, sourceId);
    }

    public RasterLayer createRasterLayer(String layerId, String sourceId) {
        return new RasterLayer(layerId, sourceId);
    }

    public VectorSource createVectorSource(String sourceId, TileSet tileSet) {
        return new VectorSource(sourceId, tileSet);
    }

    public GeoJsonSource createGeojsonSource(String sourceId, FeatureCollection features) {
        return new GeoJsonSource(sourceId, features);
    }

    public GeoJsonSource createGeojsonSource(String sourceId, Feature feature) {
        return new GeoJsonSource(sourceId, feature);
    }

    @Override
    public VenueStyle getStyle() {
        return style;
    }

    @Override
    public float getMinZoom() {
        // Zoom limits are read from and written to the live map, so these need the map to be
        // ready.
        return (float) getMapboxMap().getMinZoomLevel();
    }

    @Override
    public void setMinZoom(float zoom) {
        getMapboxMap().setMinZoomPreference(zoom);
    }

    @Override
    public float getMaxZoom() {
        return (float) getMapboxMap().getMaxZoomLevel();
    }

    @Override
    public void setMaxZoom(float zoom) {
        getMapboxMap().setMaxZoomPreference(zoom);
    }

    @Override
    public void selectUnit(MapUnit unit){
        // Selection goes ahead only when the unit's floor is an active indoor or outdoor floor and
        // a delegate is set. The delegate can still refuse it in canSelectUnit.
        boolean found = false;
        for(MapBuildingFloor floor: activeIndoorFloors){
            if(floor.getId().equals(unit.getFloor().getId())){
                found = true;
                break;
            }
        }
        if(!found){
            for(MapOutdoorBuildingFloor floor: activeOutdoorFloors){
                if(floor.getId().equals(unit.getFloor().getId())){
                    found = true;
                    break;
                }
            }
        }

        if(found &&
                delegate != null){
            triggerSelectUnitDelegateMethodsForUnit(unit);
        } else {
            BaseLogger.logWarn("Cannot Select this unit. Unit is not on a current selected Floor");
        }
    }

    @Override
    public void selectBuilding(BaseMapBuilding building) {
        // The delegate decides through canSelectBuilding. Without a delegate the call is only
        // logged.
        if (delegate != null && delegate.canSelectBuilding(building)) {
            delegate.didSelectBuilding(building);
        } else {
            BaseLogger.logWarn(String.format("Cannot select the specified building: %s", building.getId()));
        }
    }

    @Override
    public void setBackgroundAlpha(float alpha) {
        // Alpha 0 also sets visibility to none, and any positive alpha makes the layer visible;
        // for example 0.3 shows it at 30% opacity. Nothing happens while backgroundLayer is null.
        if (backgroundLayer != null) {
            backgroundLayer.setProperties(
                    backgroundOpacity(alpha)
            );
            backgroundLayer.setProperties(
                    visibility(alpha > 0 ? Property.VISIBLE : Property.NONE)
            );
        }
    }

    @Override
    public void fixCamera(com.fenterio.vmms.wayfinding.model.LatLng center, float zoom, float bearing, boolean animate) {
        // Builds a camera from centre, zoom and bearing, then animates to it or moves at once. The
        // map must be ready.
        LatLng target = new LatLng(center.latitude, center.longitude);

        CameraUpdate update = CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder()
                        .bearing(bearing)
                        .target(target)
                        .zoom(zoom)
                        .build()
        );

        if (animate) {
            getMapboxMap().animateCamera(update);
        } else {
            getMapboxMap().moveCamera(update);
        }
    }

    @Override
    public void setWayfindingDirections(List<MapDirectionStep> directions) {
        // Implement in subclass if/when necessary
    }

    public String getDefaultFontURL() {
        // Unpacks the bundled fonts into '<cache>/fonts' on first use and returns that directory
        // as a file URI. createBaseStyle appends the glyph template to it.
        if (!hasUnpackedDefaultFonts()) {
            // need to unpack the fonts
            unpackDefaultFonts();
        }

        return Uri.fromFile(new File(getContext().getCacheDir().getAbsolutePath() + File.separator + "fonts")).toString();
    }

    public String getDefaultIconURL() {
        // Unpacks the bundled icons into '<cache>/icons' if that directory is absent. The URI
        // returned points at 'icons/icons' inside it, which the style uses as its sprite base.
        if (!hasUnpackedDefaultIcons()) {
            unpackDefaultIcons();
        }

        return Uri.fromFile(new File(getContext().getCacheDir().getAbsolutePath() + File.separator + "icons/icons")).toString();
    }

    /**
     * Writes a minimal base style using the icon and font base URLs to a temp file in the cache
     * directory and returns its URI, or null if it could not be written.
     */
    private String createBaseStyle() {
        // Empty URLs only log a warning, and the style is still written with them.
        if (iconBaseURL.isEmpty()) {
            BaseLogger.logWarn("Icon base url has not been initialized");
        }

        if (fontBaseURL.isEmpty()) {
            BaseLogger.logWarn("Font base url has not been initialized");
        }

        // base style json
        String styleStr = String.format(Locale.ENGLISH,
                "{" +
                        "\"version\": 8," +
                        "\"name\": \"Fenterio Base Style\"," +
                        "\"sources\": { }," +
                        "\"sprite\": \"%s\"," +
                        "\"glyphs\": \"%s/%s\"," +
                        "\"layers\": [ ]" +
                        "}"
                , iconBaseURL, fontBaseURL, FONT_GLYPH_FORMAT);
        BaseLogger.logInfo("Map Style: " + styleStr);

        // create temp file and grab the path and URI
        String stylePath = null;
        FileOutputStream outStream = null;

        try {
            File outputDir = context.getCacheDir();
            // Each call creates a new, uniquely named temp file in the cache dir.
            File outputFile = File.createTempFile("style", ".json", outputDir);

            outStream = new FileOutputStream(outputFile);
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            outStream.write(styleStr.getBytes());
            stylePath = Uri.fromFile(outputFile).toString();

            BaseLogger.logInfo("Saved map style to path:" + stylePath);
        }
        catch (Exception ex) {
            // On any failure stylePath stays null, and onCreate then passes that null to the map
            // as the style URL.
            BaseLogger.logError("Could not create map style: " + ex.getLocalizedMessage());
        }
        finally {
            if (outStream != null) {
                try {
                    outStream.close();
                }
                catch (IOException e) {
                    BaseLogger.logError("Could not close map style file: " + e.getLocalizedMessage());
                }
            }
        }

        return stylePath;
    }

    @Override
    public void setTiltEnabled(boolean enabled) {
        // Before onMapReady the request is logged and dropped, not stored.
        if (getMapboxMap() != null) {
            getMapboxMap().getUiSettings().setTiltGesturesEnabled(enabled);
        } else {
            BaseLogger.logWarn(String.format("Ignoring setTiltEnabled(%b) because mapbox map is not initialized yet.", enabled));
        }
    }

    @Override
    public boolean isTiltEnabled() {
        if (getMapboxMap() != null) {
            return getMapboxMap().getUiSettings().isTiltGesturesEnabled();
        }
        return false;
    }
    //endregion Public Methods (Interface)

    //region Public Methods (Abstract)
    @Override
    public void handleSingleTapAt(com.fenterio.vmms.wayfinding.model.LatLng location) {
        // The delegate hears about every tap first. The selection is then cleared and the
        // highlight hidden before hit-testing, so a tap outside any unit leaves nothing selected.
        // Lookup order: active indoor floor outlines, then building outlines, then active outdoor
        // floors.
        delegate.didTapOnMap(location);

        // determine which unit this tap is in, if any, and select it

        selectedUnit = null;
        BaseMapBuildingFloor checkFloor = null;

        if (selectedUnitLayer != null) {
            selectedUnitLayer.setProperties(
                    visibility(Property.NONE)
            );
        }

        // check the active indoor floors for the location first,
        // otherwise, check buildings for containment,
        // otherwise, check the active outdoor floors

        for (BaseMapBuildingFloor floor : activeIndoorFloors) {
            boolean hitTest = VMDUtil.pointIsIn(location, floor.getCoordinates());
            if (hitTest) {
                checkFloor = floor;
                break;
            }
        }

        // Buildings are tested only when no indoor floor contains the point. The first containing
        // building that the delegate accepts is selected, and the tap ends there without a unit
        // lookup.
        if ((checkFloor == null) && (vmd.getBuildings() != null)) {
            for (BaseMapBuilding building : vmd.getBuildings().values()) {
                boolean hitTest = VMDUtil.pointIsIn(location, building.getCoordinates());

                if (hitTest && delegate != null && delegate.canSelectBuilding(building)) {
                    delegate.didSelectBuilding(building);
                    return;
                }
            }
        }

        if (checkFloor==null) {
            for (BaseMapBuildingFloor floor : activeOutdoorFloors) {
                boolean hitTest = VMDUtil.pointIsIn(location, floor.getCoordinates());
                if (hitTest) {
                    checkFloor = floor;
                    break;
                }
            }
        }

        MapUnit possibleSelectedUnit;
        // With no containing floor, units on every active floor are searched; otherwise only the
        // hit floor's units are searched.
        if (checkFloor == null) {
            List<BaseMapBuildingFloor> floors = new ArrayList<>(this.activeIndoorFloors.size() + this.activeOutdoorFloors.size());
            floors.addAll(this.activeIndoorFloors);
            floors.addAll(this.activeOutdoorFloors);
            possibleSelectedUnit = VMDUtil.findMapUnitContainingLocation(location, floors);
        } else {
            final BaseMapBuildingFloor finalCheckFloor = checkFloor;
            possibleSelectedUnit = VMDUtil.findMapUnitContainingLocation(location, new ArrayList<BaseMapBuildingFloor>() {{
                add(finalCheckFloor);
            }});
        }

        // A found unit still goes through the delegate's canSelectUnit before it is selected.
        if (possibleSelectedUnit!=null && delegate != null) {
            triggerSelectUnitDelegateMethodsForUnit(possibleSelectedUnit);
        }
    }
    //endregion Public Methods (Abstract)

    //region Protected Methods (Abstract)
    protected abstract void applyStyle();
    /**
     * Returns the subclass's matcher with that name, or null. setSelectedUnit skips its filter
     * reset when it gets null.
     */
    protected abstract VenueStyleMatcher findStyleMatcher(String matcherName);
    //endregion Protected Methods (Abstract)

    //region Protected Methods
    protected Layer getCustomLayerInsertionPointForFloor(BaseMapBuildingFloor floor) {
        // Subclass hooks that give a layer to insert custom unit, building and selected-unit
        // layers above when the usual anchor is missing. The base returns null, so those callers
        // queue the style or fall back further.
        return null;
    }

    protected Layer getCustomLayerInsertionPointForBuilding(BaseMapBuilding building) {
        return null;
    }

    protected void loadStylesForFloors(List<? extends BaseMapBuildingFloor> floors) {
        // The base version only replays the queued unit styles for each floor, in list order.
        if (floors == null) {
            BaseLogger.logError("loadStylesForFloors (base): floors parameter is null");
            return;
        }
        BaseLogger.logInfo("loadStylesForFloors (base): floors count=" + floors.size());
        for (BaseMapBuildingFloor floor : floors) {
            updatePendingStylesForFloor(floor);
        }
    }

    protected void loadStylesForVenue() {
        // For VMD version 2.0 or later, adds the raw 'labels' and 'amenities' GeoJSON as the
        // sources 'geojson_common_labels' and 'geojson_common_amenities'. loadCommonStylesForFloor
        // then uses them for the matching layers instead of the floor's tiles.
        String labelsRawSource = getVMD().getGeoJsonRawSource("labels");
        String amenitiesRawSource = getVMD().getGeoJsonRawSource("amenities");
        // For example, version 1.9 skips both sources even when the raw data exists.
        if (getVMD().getVersion() >= 2.0 && labelsRawSource != null) {
            FeatureCollection featureCollection = FeatureCollection.fromJson(labelsRawSource);
            GeoJsonSource labelsSource = new GeoJsonSource("geojson_common_labels", featureCollection);
            mapboxMap.getStyle().addSource(labelsSource);
        }

        if (getVMD().getVersion() >= 2.0 && amenitiesRawSource != null) {
            GeoJsonSource amenitiesSource = new GeoJsonSource("geojson_common_amenities", FeatureCollection.fromJson(amenitiesRawSource));
            mapboxMap.getStyle().addSource(amenitiesSource);
        }
    }

    protected void loadCommonStylesForBuildings() {
        // For each building with a centre, adds a one-point GeoJSON source 'building_common_<key>'
        // with class 'building-label', the name and the building id, then a label layer for each
        // building matcher. Buildings without a centre get no layers. Afterwards the queued
        // building styles are replayed, since their sources and anchors may now exist.
        Map<String, MapBuilding> buildings = getVMD().getBuildings();
        if (buildings == null) {
            BaseLogger.logWarn("loadCommonStylesForBuildings: getBuildings() returned null, skipping");
            return;
        }

        for (Map.Entry<String, MapBuilding> entry : buildings.entrySet()) {
            // A null key becomes an empty string, so the ids end in an underscore, for example
            // 'building_common_'.
            String bKey = (entry.getKey() != null && !entry.getKey().isEmpty()) ? entry.getKey() : "";

            MapBuilding mapBuilding = entry.getValue();
            if (mapBuilding != null && mapBuilding.getCenterLocation() != null) {
                BaseLogger.logDebug(String.format(Locale.ENGLISH, "Creating common style layers for building: %s", bKey));

                String tileSourceId = String.format(Locale.ENGLISH, "building_common_%s", bKey);

                com.fenterio.vmms.wayfinding.model.LatLng center = mapBuilding.getCenterLocation();
                Feature buildingLabelFeature = Feature.fromGeometry(Point.fromLngLat(center.longitude, center.latitude));
                buildingLabelFeature.addStringProperty(CLASS_KEY, "building-label");
                buildingLabelFeature.addStringProperty(NAME_KEY, mapBuilding.getName());
                buildingLabelFeature.addStringProperty(BUILDING_ID_KEY, bKey);
                GeoJsonSource tileSource = createGeojsonSource(tileSourceId, buildingLabelFeature);

                // log feature json
                BaseLogger.logInfo("Tile source feature for " + bKey + " is " + buildingLabelFeature.toJson());

                // add the source to the style
                getMapboxMap().getStyle().addSource(tileSource);

                // reference layer to insert the building layers above
                Layer aboveLayer = findLowestSymbolLayer();

                // The fallback anchor is the building's outline layer,
                // 'outlines_building_outlines_<buildingId>'. With neither anchor, the layers go on
                // top of the style.
                if (aboveLayer == null) {
                    aboveLayer = getMapboxMap().getStyle().getLayer(String.format("%s_building_outlines_%s", OUTLINE_LAYER_PREFIX, mapBuilding.getId()));
                }

                // create the different style layers for the matcher -- only labels are available for building
                for (VenueStyleMatcher matcher : commonBuildingLayers) {
                    String identifier = String.format(Locale.ENGLISH, "building_%s_%s", matcher.getName(), bKey);
                    VenueLayerStyle styleLayer = getStyle() != null ? getStyle().findStyleLayerForBuilding(mapBuilding, identifier) : null;

                    // A style entry marked hidden skips creating the layer, instead of creating it
                    // invisible.
                    if (styleLayer != null && styleLayer.isHidden()) continue;

                    Layer layer = createStyleLayerForMatcher(matcher, identifier, tileSource);
                    if (layer != null) {
                        BaseLogger.logVerbose("Creating layer " + layer.getId());

                        if (layer instanceof SymbolLayer) { // only supported layer
                            final SymbolLayer sl = (SymbolLayer) layer;

                            sl.setSourceLayer(bKey);
                            sl.setFilter(MapboxUtil.in(matcher.getKey(), matcher.getMatchList()));
                            sl.setProperties(
                                    visibility(Property.VISIBLE)
                            );

                            // add above the reference layer if there is one, otherwise on top
                            if (aboveLayer == null) {
                                getMapboxMap().getStyle().addLayer(sl);
                            } else {
                                getMapboxMap().getStyle().addLayerAbove(sl, aboveLayer.getId());
                            }

                            // Each new layer becomes the anchor for the next one, so the layers
                            // stack in list order from the bottom up.
                            aboveLayer = sl;
                        }
                    }
                }
            } else {
                BaseLogger.logWarn("Cannot add building layers for " + bKey + " because center location is invalid.");
            }
        }

        updatePendingStylesForBuildings();
    }

    protected void loadCommonStylesForFloor(BaseMapBuildingFloor floor, Layer above) {
        // An empty floor id stays empty, so its source would be 'floor_common_'. Layers are built
        // only for floors marked true in styleLayers, and 'above' must then be a layer already in
        // the style.
        String fKey = !floor.getId().isEmpty() ? floor.getId() : "";
        if (styleLayers.get(fKey) != null && styleLayers.get(fKey)) {
            BaseLogger.logDebug(String.format(Locale.ENGLISH, "Creating common style layers for floor: %s", fKey));

            String tileSourceId = String.format(Locale.ENGLISH, "floor_common_%s", fKey);

            // For example a template 'base/{FLOOR}/tiles' and floor 'f2' give 'base/f2/tiles'. The
            // template must be set, or this fails.
            String tilePath = vectorCommonBaseURL.replace("{FLOOR}", fKey);
            BaseLogger.logInfo(String.format(Locale.ENGLISH, "floor common url: %s", tilePath));

            final TileSet tileSet = new TileSet("tileset-labels", tilePath);
            VectorSource tileSource = createVectorSource(tileSourceId, tileSet);
            // If loadStylesForVenue added the venue-wide GeoJSON sources, they replace the tile
            // source for the labels and amenities matchers.
            GeoJsonSource labelsSource = (GeoJsonSource) mapboxMap.getStyle().getSource("geojson_common_labels");
            GeoJsonSource amenitiesSource = (GeoJsonSource) mapboxMap.getStyle().getSource("geojson_common_amenities");

            // add tileset from path to layer
            mapboxMap.getStyle().addSource(tileSource);

            // each new layer is placed above the previous one, starting above the given layer
            Layer aboveLayer = above;

            // create the different style layers
            for (VenueStyleMatcher matcher : commonFloorLayers) {
                String identifier = String.format(Locale.ENGLISH, "floor_%s_%s", matcher.getName(), fKey);
                VenueLayerStyle layerStyle = getStyle() != null ? getStyle().findStyleLayerForFloor(floor, identifier) : null;

                // Hidden entries skip layer creation entirely.
                if (layerStyle != null && layerStyle.isHidden()) { continue; }

                Source source = tileSource;
                if (matcher.getName().equals("labels") && labelsSource != null) {
                    source = labelsSource;
                } else if (matcher.getName().equals("amenities") && amenitiesSource != null) {
                    source = amenitiesSource;
                }

                // The cast relies on every common floor matcher being an icon or label type, which
                // holds for the static list.
                SymbolLayer symbolLayer = (SymbolLayer) createStyleLayerForMatcher(matcher, identifier, source);

                BaseLogger.logVerbose(String.format(Locale.ENGLISH, "Creating layer %s for matcher %s: %s",
                                symbolLayer.getId(), matcher.getKey(), TextUtils.join(",", matcher.getMatchList()))
                );

                symbolLayer.setSourceLayer(fKey);

                // A feature matches when either 'floor_id' or 'FLOOR_ID' equals the floor id,
                // covering both spellings of the property in the data.
                Expression lowercasedFloorIdKey = Expression.eq(Expression.get(FLOOR_ID_KEY), Expression.literal(fKey));
                Expression uppercasedFloorIdKey = Expression.eq(Expression.get(FLOOR_ID_KEY.toUpperCase()), Expression.literal(fKey));

                symbolLayer.setFilter(Expression.all(
                        MapboxUtil.in(matcher.getKey(), matcher.getMatchList()),
                        Expression.any(lowercasedFloorIdKey, uppercasedFloorIdKey)
                ));
                // The layers stack in list order above the given layer: icons, then labels, then
                // amenities on top.
                mapboxMap.getStyle().addLayerAbove(symbolLayer, aboveLayer.getId());

                aboveLayer = symbolLayer;
            }
        } else {
            BaseLogger.logDebug(String.format(Locale.ENGLISH, "Missing style layers for floor, %s", fKey));
        }
    }

    protected void refreshStyleForBuildings() {
        // Hides each building's label layers while any active indoor floor belongs to that
        // building, and shows them otherwise.
        HashMap<String, Boolean> buildingsWithActiveFloors = new HashMap<>();
        List<MapBuildingFloor> currentIndoorFloors = this.getActiveIndoorFloors();

        if (currentIndoorFloors == null) {
            BaseLogger.logError("refreshStyleForBuildings: getActiveIndoorFloors() returned null");
        } else {
            BaseLogger.logInfo("refreshStyleForBuildings: activeIndoorFloors count=" + currentIndoorFloors.size());
            for (MapBuildingFloor flr : currentIndoorFloors) {
                // Each active indoor floor must have its building set.
                String buildingId = flr.getMapBuilding().getId();
                if (!buildingsWithActiveFloors.containsKey(buildingId)) {
                    buildingsWithActiveFloors.put(buildingId, true);
                }
            }
        }

        Map<String, MapBuilding> buildings = getVMD().getBuildings();
        if (buildings == null) {
            BaseLogger.logWarn("refreshStyleForBuildings: getBuildings() returned null, skipping");
            return;
        }

        for (Map.Entry<String, MapBuilding> entry : buildings.entrySet()) {
            String buildingId = entry.getKey();
            // The keys of the building map are compared with building ids taken from the floors,
            // so both must use the same ids.
            boolean hasActiveIndoorFloor = buildingsWithActiveFloors.containsKey(buildingId);

            for (VenueStyleMatcher matcher : commonBuildingLayers) {
                String identifier = String.format(Locale.ENGLISH, "building_%s_%s", matcher.getName(), buildingId);
                Layer layer = getMapboxMap().getStyle().getLayer(identifier);

                if (layer != null) {
                    VenueLayerStyle customStyle = customBuildingStyles.get(buildingId);
                    // Precedence: a custom building style, else the venue style's entry, else the
                    // matcher default. The default is used only when there is no venue style at
                    // all; a venue style without an entry applies nothing.
                    VenueLayerStyle styleLayer = customStyle != null ? customStyle : getStyle() != null ? getStyle().findStyleLayerForBuilding(entry.getValue(), identifier) : matcher.getDefaultStyle();
                    if (styleLayer != null) {
                        applyStyleToLayer(styleLayer, layer, null);
                    }

                    layer.setProperties(
                            visibility(hasActiveIndoorFloor ? Property.NONE : Property.VISIBLE)
                    );
                    BaseLogger.logInfo("Setting layer " + layer.getId() + " to visible = " + layer.getVisibility());
                }
            }
        }
    }

    protected Layer createStyleLayerForMatcher(VenueStyleMatcher matcher, String identifier, Source source) {
        // Maps the matcher type to a layer type: fill for POLY_FILL, line for LINE, and symbol for
        // ICON and LABEL. Any other type logs and returns null. Only the source's id is taken, and
        // the matcher's default style is applied with no default layer.
        Layer layer = null;
        switch (matcher.getType()) {
            case POLY_FILL:
                layer = createFillLayer(identifier, source.getId());
                break;
            case LINE:
                layer = createLineLayer(identifier, source.getId());
                break;
            case ICON:
            case LABEL:
                layer = createSymbolLayer(identifier, source.getId());
                break;
            default:
                BaseLogger.logDebug(String.format(Locale.ENGLISH, "Venue style matcher type unsupported: '%s', identifier: '%s'", matcher.getType().toString(), identifier));
                break;
        }

        if (layer != null && matcher.getDefaultStyle() != null) {
            applyStyleToLayer(matcher.getDefaultStyle(), layer, null);
        }

        return layer;
    }

    /**
     * Fill and line layers take only the values the style sets, plus its visibility. For a symbol
     * layer, each text or icon property is resolved in order: the style's value, else the named
     * default layer's value, else the layer's current value. That value is then set again, and
     * visibility always comes from the style.
     */
    protected void applyStyleToLayer(@NonNull VenueLayerStyle style, Layer layer, String defaultLayerStyleId) {
        if (layer instanceof FillLayer) {
            if (style.getFillColor() != null) {
                layer.setProperties(
                        fillColor(style.getFillColor())
                );
            }
            if (style.getFillPattern() != null) {
                layer.setProperties(
                        fillPattern(style.getFillPattern())
                );
            }
            layer.setProperties(
                visibility(style.getVisibility())
            );
        } else if (layer instanceof SymbolLayer) {
            // When an id is given, it must name a SymbolLayer in the style. An id that is absent
            // gives no defaults.
            SymbolLayer defaultStyle = defaultLayerStyleId != null ? (SymbolLayer) mapboxMap.getStyle().getLayer(defaultLayerStyleId) : null;
            SymbolLayer symbolLayer = (SymbolLayer) layer;
            if (style.hasTextStyle()) {
                PropertyValue<?> defaultTextValue = defaultStyle != null ? defaultStyle.getTextField() : null;
                PropertyValue<?> styleTextValue = style.getTextValue() != null ? textField(style.getTextValue()) : null;
                PropertyValue<?> existingTextValue = symbolLayer.getTextField();
                // For example, a style without a text value and the default layer
                // 'floor_labels_f2' holding '{NAME}' give the unit layer '{NAME}'.
                PropertyValue<?> textValue = styleTextValue != null ? styleTextValue : defaultTextValue != null ? defaultTextValue : existingTextValue;
                if (textValue != null) {
                    layer.setProperties(textValue);
                }

                PropertyValue<String> fontColor = (style.getFontColor() != null) ? textColor(style.getFontColor()) : (defaultStyle != null && defaultStyle.getTextColor() != null) ? defaultStyle.getTextColor() : symbolLayer.getTextColor();
                if (fontColor != null) {
                    layer.setProperties(fontColor);
                }

                PropertyValue<String[]> fontName = style.getFontName() != null ? textFont(new String[]{style.getFontName()}) : (defaultStyle != null && defaultStyle.getTextFont() != null) ? defaultStyle.getTextFont() : symbolLayer.getTextFont();
                if (fontName != null) {
                    layer.setProperties(fontName);
                }

                PropertyValue<Float> textSize = style.getFontSize() != null ? textSize(style.getFontSize()) : (defaultStyle != null && defaultStyle.getTextSize() != null) ? defaultStyle.getTextSize() : symbolLayer.getTextSize();
                if (textSize != null) {
                    layer.setProperties(textSize);
                }

                PropertyValue<String> fontStrokeColor =  style.getFontStrokeColor() != null ? textHaloColor(style.getFontStrokeColor()) : (defaultStyle != null && defaultStyle.getTextHaloColor() != null) ? defaultStyle.getTextHaloColor() : symbolLayer.getTextHaloColor();
                if (fontStrokeColor != null) {
                    layer.setProperties(fontStrokeColor);
                }

                PropertyValue<Float> fontStrokeWidth = style.getFontStrokeWidth() != null ? textHaloWidth(style.getFontStrokeWidth() ): (defaultStyle != null && defaultStyle.getTextHaloWidth() != null) ? defaultStyle.getTextHaloWidth() : symbolLayer.getTextHaloWidth();
                if (fontStrokeWidth != null) {
                    layer.setProperties(fontStrokeWidth);
                }

                PropertyValue<Float> textMaxWidth = style.getMaxTextWidth() != null ? textMaxWidth(style.getMaxTextWidth()) : (defaultStyle != null && defaultStyle.getTextMaxWidth() != null) ? defaultStyle.getTextMaxWidth() : symbolLayer.getTextMaxWidth();
                if (textMaxWidth != null) {
                    layer.setProperties(textMaxWidth);
                }
            } else {
                // Without text settings, only the icon image is resolved, using the same
                // three-step fallback.
                PropertyValue<String> iconName = style.getIconName() != null ? iconImage(style.getIconName()) : (defaultStyle != null && defaultStyle.getIconImage() != null) ? defaultStyle.getIconImage() : symbolLayer.getIconImage();
                if (iconName != null) {
                    layer.setProperties(iconName);
                }
            }

            // Visibility is set last, from the style, for every symbol layer.
            layer.setProperties(
                visibility(style.getVisibility())
            );
        } else if (layer instanceof LineLayer) {
            if (style.getLineColor() != null) {
                layer.setProperties(
                    lineColor(style.getLineColor())
                );
            }
            layer.setProperties(
                visibility(style.getVisibility())
            );
        }
    }

    protected void addPendingStyleForMapUnit(@NonNull VenueLayerStyle style, @NonNull MapUnit unit) {
        // Queues by floor id, then unit id, so a second style for the same unit replaces the
        // first. A null floor id drops the style.
        String fKey = unit.getFloor().getId();
        if (fKey != null) {
            if (!pendingUnitStyles.containsKey(fKey)) {
                pendingUnitStyles.put(fKey, new HashMap<String, VenueLayerStyle>());
            }

            BaseLogger.logDebug(String.format("Adding pending style for map unit %s to floor %s", unit.getId(), fKey));
            pendingUnitStyles.get(fKey).put(unit.getId(), style);
        }
    }

    protected void addPendingStyleForBuilding(@NonNull VenueLayerStyle style, @NonNull BaseMapBuilding building) {
        // One pending style per building id; a later one replaces the earlier. A null id drops the
        // style.
        String bKey = building.getId();
        if (bKey == null)  {
            return;
        }

        BaseLogger.logDebug(String.format("Adding pending style for building %s", bKey));
        pendingBuildingStyles.put(bKey, style);
    }

    protected void updatePendingStylesForFloor(BaseMapBuildingFloor floor) {
        // Replays every queued style for the floor through setStyleForMapUnit. Entries are not
        // removed once applied, so they are replayed each time this runs for the floor.
        if (pendingUnitStyles.containsKey(floor.getId())) {
            Map<String, VenueLayerStyle> pendingStyles = pendingUnitStyles.get(floor.getId());
            for (Map.Entry<String, VenueLayerStyle> entry : pendingStyles.entrySet()) {
                BaseLogger.logDebug(String.format(Locale.ENGLISH,"Applying pending style for map unit %s", entry.getKey()));
                setStyleForMapUnit(entry.getValue(), floor.getMapUnit(entry.getKey()));
            }
        }
    }

    /**
     * Re-applies building styles queued while the building's layers were missing. A style queued
     * again replaces only a value of the map being iterated.
     */
    protected void updatePendingStylesForBuildings() {
        for (Map.Entry<String, VenueLayerStyle> entry : pendingBuildingStyles.entrySet()) {
            // The id is looked up among indoor buildings first, then outdoor ones.
            BaseMapBuilding building = getVMD().getBuildingWithId(entry.getKey());
            setStyleForBuilding(entry.getValue(), building != null ? building : getVMD().getOutdoorBuildingWithId(entry.getKey()));
        }
    }

    // initialize the symbol manager -- very important that this be called after the
    // mapview is loaded.
    protected void initializeSymbolManager() {
        // The manager binds to the style current at this point. The shared click listener sends
        // symbol taps to the delegate.
        symbolManager = new SymbolManager(mapView, mapboxMap, mapboxMap.getStyle());
        symbolManager.addClickListener(symbolClickListener);

        // Hook up the touch events.
        if (!vmd.isIsLegacyVMD()) {
            // Newer data gets its map tap listener here; legacy data got it in onMapReady.
            mapboxMap.addOnMapClickListener(mapClickListener);
        }
    }
    //endregion Protected Methods

    //region Private Methods
    // create marker symbol options based on annotation
    private SymbolOptions createMarkerSymbolOptions(MapAnnotation annotation) {
        // The annotation id goes into the symbol's JSON data as 'title', which symbolClickListener
        // reads back to find the annotation.
        JsonObject symbolData = new JsonObject();
        symbolData.addProperty("title", annotation.getId());

        SymbolOptions opts = new SymbolOptions()
                .withLatLng(annotation.getMapboxPosition())
                .withData(symbolData);

        // The image key is the annotation id. Waypoint markers without a bitmap use the red circle
        // image. Other annotations without a bitmap rely on an image already registered under
        // that id.
        String iconKey = annotation.getId();

        // A bitmap on the annotation replaces any image already registered under its id.
        if (annotation.getBitmapIcon() != null) {
            this.setImageForKey(annotation.getBitmapIcon(), iconKey);
        } else if (annotation instanceof WaypointAnnotation) {
            this.setImageForKey(iconFactory.fromResource(R.drawable.red_circle).getBitmap(), iconKey);
        }

        opts = opts.withIconImage(iconKey);

        return opts;
    }

    private Map<String, Bitmap> createDefaultStyleIcons() {
        // Registers each bundled drawable under both spellings the icon matcher accepts, for
        // example 'icon-elevator' and 'elevator-icon', since the icon layer uses the feature class
        // as the image name.
        HashMap<String, Bitmap> icons = new HashMap<>();
        icons.put("icon-elevator", BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_elevator));
        icons.put("elevator-icon", BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_elevator));
        icons.put("icon-stairwell", BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_stairwell));
        icons.put("stairwell-icon", BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_stairwell));
        icons.put("icon-restroom", BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_restroom));
        icons.put("restroom-icon", BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_restroom));
        icons.put("icon-restroommen", BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_restroommen));
        icons.put("restroommen-icon", BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_restroommen));
        icons.put("icon-restroomwomen", BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_restroomwomen));
        icons.put("restroomwomen-icon", BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_restroomwomen));
        return icons;
    }

    private void triggerSelectUnitDelegateMethodsForUnit(MapUnit unit) {
        // The delegate is asked first. On acceptance the unit is highlighted through
        // setSelectedUnit, then reported, so the delegate sees the unit already selected.
        if(delegate.canSelectUnit(unit)) {
            this.setSelectedUnit(unit);
            delegate.didSelectUnit(selectedUnit);
        }
    }

    /**
     * Removes only one trailing slash: 'a//' becomes 'a/'.
     */
    private String stripEndSlashFromURL(String url) {
        String fixedUrl = url;
        if (fixedUrl!= null && fixedUrl.endsWith("/")) {
            fixedUrl = fixedUrl.substring(0, fixedUrl.length() - 1);
        }
        return fixedUrl;
    }


    /**
     * For a floor already built, sets each layer whose id ends with the floor id to its styled
     * visibility, or visible when it has no entry, and reapplies the floor and building styles. A
     * floor not yet built has its styles loaded first. Either way, the floor's recorded
     * annotations are drawn again as new symbols.
     */
    private void showFloor(BaseMapBuildingFloor floor) {
        if (floor != null) {
            String fKey = floor.getId();
            BaseLogger.logDebug(String.format(Locale.ENGLISH, "Showing layers for floor %s", fKey));

            // A floor with no entry counts as not built.
            boolean isActive = styleLayers.get(fKey) != null ? styleLayers.get(fKey) : false;
            if (isActive) {
                // make all layers for a floor visible

                for (Layer layer : mapboxMap.getStyle().getLayers()) {
                    if (layer.getId().endsWith(fKey)) {
                        BaseLogger.logVerbose(String.format(Locale.ENGLISH, "Showing layer %s", layer.getId()));

                        VenueLayerStyle layerStyle = getStyle() != null ? getStyle().findStyleLayerForFloor(floor, layer.getId()) : null;
                        if (layerStyle != null) {
                            layer.setProperties(
                                visibility(layerStyle.getVisibility())
                            );
                        } else {
                            layer.setProperties(
                                visibility(Property.VISIBLE)
                            );
                        }
                    }
                }

                // show the selected unit layer only if it belongs to this floor
                if (selectedUnitLayer != null) {
                    // The highlight id ends with its floor id, for example
                    // 'floor_selected_unit_f2', so it shows only with that floor.
                    if (selectedUnitLayer.getId().endsWith(fKey)) {
                        selectedUnitLayer.setProperties(
                                visibility(Property.VISIBLE)
                        );
                    } else {
                        selectedUnitLayer.setProperties(
                                visibility(Property.NONE)
                        );
                    }
                }

                // re-apply the floor and building styles
                refreshStyleForFloors(Arrays.asList(new BaseMapBuildingFloor[] { floor }));
                refreshStyleForBuildings();

            } else {
                // load the styles for the floor
                loadStylesForFloors(Arrays.asList(new BaseMapBuildingFloor[] { floor }));

                // apply the floor styles
                refreshStyleForFloors(Arrays.asList(new BaseMapBuildingFloor[] { floor }));

                // building styles should be refreshed since we are changing floor
                refreshStyleForBuildings();
            }

            // Each show creates new symbols, and hideFloor deletes them, so showing and hiding
            // must come in pairs to avoid duplicates.
            if (markerAnnotations.containsKey(fKey)) {
                for (FloorAnnotation fa : markerAnnotations.get(fKey)) {
                    SymbolOptions opts = createMarkerSymbolOptions(fa);
                    Symbol symbol = symbolManager.create(opts);
                    fa.setSymbol(symbol);

                    BaseLogger.logInfo(String.format("Creating marker annotation symbol at %s with title %s", opts.getLatLng().toString(), fa.getId()));
                }
            }
        }
    }

    /**
     * Hides every layer whose id ends with the floor id, which includes custom unit layers and
     * that floor's selected-unit highlight.
     */
    private void hideFloor(BaseMapBuildingFloor floor) {
        if (floor != null) {
            // make all layers for a floor invisible
            String fKey = floor.getId();

            BaseLogger.logDebug(String.format(Locale.ENGLISH, "Hiding layers for floor %s", fKey));
            for (Layer layer : mapboxMap.getStyle().getLayers()) {
                if (layer.getId().endsWith(fKey)) {
                    BaseLogger.logDebug(String.format(Locale.ENGLISH, "Hiding layer %s", layer.getId()));
                    layer.setProperties(
                        visibility(Property.NONE)
                    );
                }
            }

            // Take the symbols of the floor's annotations off the map. The annotations stay
            // recorded, so showFloor draws them again when the floor is shown.
            if (markerAnnotations.containsKey(fKey)) {
                for (FloorAnnotation annotation : markerAnnotations.get(fKey)) {
                    if (annotation.getSymbol() != null) {
                        symbolManager.delete(annotation.getSymbol());
                    }
                }
            }
        }
    }

    private void updateFloorsIfNeeded(List<? extends BaseMapBuildingFloor> current, List<? extends BaseMapBuildingFloor> newValue) {
        // Lists count as unchanged when they have the same length and each old id ends with the
        // new id at the same index, for example 'b1_f1' against 'f1'. Order matters, so [f1, f2]
        // against [f2, f1] counts as a change.
        Boolean hasChanged = false;
        if (current == null) current = new ArrayList<>();
        if (newValue == null) newValue = new ArrayList<>();

        if (newValue.size() != current.size()) {
            hasChanged = true;
        } else {
            for (int i = 0; i < current.size(); i++) {
                if (!current.get(i).getId().endsWith(newValue.get(i).getId())) {
                    hasChanged = true;
                    break;
                }
            }
        }

        if (!hasChanged) {
            return;
        }

        BaseLogger.logInfo(String.format(Locale.ENGLISH, "Value change detected: oldValue = %s, newValue = %s", current, newValue));

        // hide the old floor layers
        for (BaseMapBuildingFloor floor : current) {
            hideFloor(floor);
        }

        // show the new floor layers
        for (BaseMapBuildingFloor floor : newValue) {
            showFloor(floor);
        }

        for (Layer l : getMapboxMap().getStyle().getLayers()) {
            BaseLogger.logVerbose("Mapbox layer: " + l.getId() + ", visibility: " + l.getVisibility());
        }
    }

    /**
     * Counts the fonts as unpacked only when '<cache>/fonts' holds the expected font directory and
     * that directory has at least one entry.
     */
    private boolean hasUnpackedDefaultFonts() {

        File fontDir = new File(getContext().getCacheDir().getAbsolutePath() + File.separator + "fonts");

        if(!fontDir.exists()) {
            BaseLogger.logInfo("Have not unpacked fonts because 'fonts' dir does not exist.");
            return false;
        }

        File[] openSansDir = fontDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.equals("Open Sans Regular");
            }
        });

        if(openSansDir.length == 0) {
            BaseLogger.logInfo("Have not unpacked fonts because 'Open Sans Regular' dir does not exist.");
            return false;
        }

        return openSansDir[0].list().length > 0;
    }

    private void unpackDefaultFonts() {
        BaseLogger.logInfo(getClass().getSimpleName() + ": Begin: unpackDefaultFonts");
        this.unpackFolder("fonts");
        BaseLogger.logInfo(getClass().getSimpleName() + ": End: unpackDefaultFonts");
    }

    private boolean hasUnpackedDefaultIcons() {
        // Only the directory's existence is checked.
        return (new File(getContext().getCacheDir().getAbsolutePath() + File.separator + "icons")).exists();
    }

    private void unpackDefaultIcons() {
        BaseLogger.logInfo(getClass().getSimpleName() + ": Begin: unpackDefaultIcons");
        this.unpackFolder("icons");
        BaseLogger.logInfo(getClass().getSimpleName() + ": End: unpackDefaultIcons");
    }

    /**
     * Copies each file in the asset folder to the same relative path under the cache dir, in
     * 1024-byte chunks. An entry that cannot be opened is handled by the catch below as a
     * sub-folder.
     */
    private void unpackFolder(String assetFolder) {
        BaseLogger.logInfo(getClass().getSimpleName() + ": Begin: unpackFolder" + assetFolder);

        AssetManager assets = getContext().getAssets();
        try {
            String outDir = getContext().getCacheDir().getAbsolutePath() + File.separator + assetFolder;
            File destDir = new File(outDir);
            if (!destDir.exists()) {

                BaseLogger.logInfo("Creating unpacked asset dir: " + destDir);
                // Creates the whole missing path, so nested folders reached by recursion get their
                // parents too.
                destDir.mkdirs();
            }

            // Lists the entry names directly in this folder. Sub-folders are reached only through
            // the recursive call.
            String[] files = assets.list(assetFolder);
            for (String fileName : files) {
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = assets.open(assetFolder + File.separator + fileName);
                    if (in != null) {
                        File outFile = new File(destDir, fileName);
                        BaseLogger.logInfo("Copying asset file: " + fileName);
                        out = new FileOutputStream(outFile);

                        // Transfer bytes from in to out
                        byte[] buffer = new byte[1024];
                        int read;
                        // read returns -1 at the end of the stream, and only the bytes actually
                        // read are written.
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    }
                } catch (IOException ex) {
                    BaseLogger.logError("Could not unpack asset file: " + fileName + " - " + ex);

                    // An IOException may be thrown when attempting to open a
                    // non-file asset; in that case it is a directory, so
                    // recurse to unpack the files within it.
                    unpackFolder(assetFolder + File.separator + fileName);
                } finally {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.flush();
                        out.close();
                    }
                }
            }
        } catch (IOException e) {
            BaseLogger.logError("Could not unpack files from asset folder: " + assetFolder + " - " + e);
        }

        BaseLogger.logInfo(getClass().getSimpleName() + ": End: unpackFolder " + assetFolder);
    }
    //endregion Private Methods

    //region Helpers
    private int toDP(int px) {
        // Scales by the horizontal physical dpi over the 160 dpi baseline. For example, an xdpi of
        // 320 turns 1080 px into round(1080 / 2.0) = 540.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round(px / (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }
    //endregion Helpers
}
