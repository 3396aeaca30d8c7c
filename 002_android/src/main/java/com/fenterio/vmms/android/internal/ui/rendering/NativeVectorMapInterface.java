/*
 * Builds and keeps up the MapLibre style for a venue drawn from vector tiles: a venue fill and
 * outline, a footprint layer pair for each building, and for each floor a stack of fill, outline
 * and line layers picked by feature class, plus optional raster art and shadow layers. Tile URLs
 * come from a base URL whose {FLOOR} placeholder is replaced with a venue, building or floor id,
 * while outlines are drawn from GeoJSON sources built from the map data's coordinates and cached
 * by id. setupMap runs the venue pass first, then the indoor floors, then the visibility
 * refreshes; applyStyle redoes the raster and floor passes on a style that already exists. The
 * styleLayers map and rasterStyleLayers record which floors already have layers, so repeated loads
 * add nothing twice, and clearStyles drops the GeoJSON and raster caches unless the current floor
 * is kept. Custom styles for units and buildings are inserted above known top layers, or queued as
 * pending when those layers do not exist yet.
 */
package com.fenterio.vmms.android.internal.ui.rendering;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenterio.vmms.Constants;
import com.fenterio.vmms.android.internal.util.ColorUtil;
import com.fenterio.vmms.android.internal.util.MapboxUtil;
import com.fenterio.vmms.android.internal.util.TileJsonUtil;
import com.fenterio.vmms.android.model.Styling.VMVenueStyleConstants;
import com.fenterio.vmms.android.model.Styling.VenueLayerStyle;
import com.fenterio.vmms.android.model.Styling.VenueStyle;
import com.fenterio.vmms.android.model.Styling.VenueStyleMatcher;
import com.fenterio.vmms.android.model.enums.VenueStyleMatcherType;
import com.fenterio.vmms.android.ui.model.VMMapViewLoadConfig;
import com.fenterio.vmms.util.logging.BaseLogger;
import com.fenterio.vmms.vmd.model.BaseMapBuilding;
import com.fenterio.vmms.vmd.model.BaseMapBuildingFloor;
import com.fenterio.vmms.vmd.model.MapBuilding;
import com.fenterio.vmms.vmd.model.MapBuildingFloor;
import com.fenterio.vmms.vmd.model.MapOutdoorBuildingFloor;
import com.fenterio.vmms.vmd.model.MapUnit;
import com.fenterio.vmms.wayfinding.model.LatLngBounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.RasterLayer;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonOptions;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.RasterSource;
import org.maplibre.android.style.sources.Source;
import org.maplibre.android.style.sources.TileSet;
import org.maplibre.android.style.sources.VectorSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.MultiPolygon;
import org.maplibre.geojson.Polygon;

public class NativeVectorMapInterface extends NativeInterface {

    /**
     * Style given to the outdoor floor "floor_vo_1" outlines layer when the venue style has no
     * entry for it, so that layer is skipped unless a style asks for it.
     */
    private static final VenueLayerStyle DEFAULT_OUTDOOR_OUTLINES_STYLE = VenueLayerStyle.createWithHiddenValue(true);

    /**
     * Feature id of the venue polygon in the venue tiles and, when legacy URLs are off, the
     * {FLOOR} value for the venue tile source.
     */
    private static final String OUTDOOR_BUILDING_ID = "venue_outdoors";
    /**
     * Used as the id of the outdoor art raster source and layer, and as an id prefix that
     * clearRasterStyles removes.
     */
    private static final String OUTDOOR_ART_RASTER_SOURCE_ID = "outdoors";
    // Layers and ids
    private FillLayer outdoorLayer;

    /**
     * Floor id to true once loadRasterStylesForFloor has run for that floor, whether or not it
     * added a shadow layer; this stops the raster pass from repeating.
     */
    private Map<String, Boolean> rasterStyleLayers = new HashMap<>();

    // GeoJSON
    private Map<String, Source> geojsonSources = new HashMap<>();

    /**
     * Searches only the floor matchers, by exact name, and returns the first match or null.
     * Building matchers are never searched here.
     */
    @Override
    protected VenueStyleMatcher findStyleMatcher(String matcherName) {
        for (VenueStyleMatcher matcher : floorVectorLayers) {
            if (matcherName.equals(matcher.getName())) {
                return matcher;
            }
        }
        return null;
    }

    @Override
    public void applyStyle() {
        // Raster layers are removed first, so the venue raster pass and the floor passes below
        // recreate the art and shadow layers from the current style.
        clearRasterStyles();
        loadRasterStylesForVenue();
        // Only indoor floors are loaded here; outdoor floors get their layers during
        // loadStylesForVenue.
        loadStylesForFloors(getActiveIndoorFloors());
        // Reset Z-index for floors
        refreshStyleForFloors(getActiveOutdoorFloors());
        // Outdoor floors are refreshed before indoor ones, so the indoor floors are handled last.
        refreshStyleForFloors(getActiveIndoorFloors());
        refreshStyleForBuildings();
        // Clears the superclass flag, because the style has now been applied.
        applyStyleAfterLoad = false;
        BaseLogger.logVerbose("STYLE APPLIED: Style layers: ");
        // Dumps every layer id with its visibility, so the final stacking order can be checked in
        // the logs.
        for (Layer layer : this.mapboxMap.getStyle().getLayers()) {
            BaseLogger.logVerbose(String.format(Locale.ENGLISH,"Layer: %s, visible: %s", layer.getId(), layer.getVisibility()));
        }
    }

    /**
     * Building footprint matchers. The last entry, "outlines", is a POLY_FILL, so
     * getCustomLayerInsertionPointForBuilding looks for its outline layer
     * "outlines_building_outlines_<building id>".
     */
    private static final List<VenueStyleMatcher> buildingVectorLayers = new ArrayList<VenueStyleMatcher>() {
        {
            add(new VenueStyleMatcher("outlines", "class", new String[]{"building"}, VenueStyleMatcherType.POLY_FILL, VenueLayerStyle.createWithFillColorValue(VMVenueStyleConstants.kDefaultStyleOutlineFillColor)));
        }
    };

    /**
     * Floor matchers in drawing order, bottom to top: loadStylesForFloor stacks each new layer
     * above the one added before it. The last entry, "openings", becomes the top layer
     * "floor_openings_<floor id>", which is the insertion point for custom unit styles. All
     * entries match on the "class" property except "water", which matches on "category".
     */
    private static final List<VenueStyleMatcher> floorVectorLayers = new ArrayList<VenueStyleMatcher>() {
        {
            add(new VenueStyleMatcher("outlines", "class", new String[]{"floor"}, VenueStyleMatcherType.POLY_FILL, VenueLayerStyle.createWithFillColorValue(VMVenueStyleConstants.kDefaultStyleOutlineFillColor)));
            add(new VenueStyleMatcher("elevators", "class", new String[]{"elevator"}, VenueStyleMatcherType.POLY_FILL, VenueLayerStyle.createWithFillColorValue(VMVenueStyleConstants.kDefaultStyleStairwellElevatorDefaultFillColor)));
            add(new VenueStyleMatcher("stairwells", "class", new String[]{"stairwell"}, VenueStyleMatcherType.POLY_FILL, VenueLayerStyle.createWithFillColorValue(VMVenueStyleConstants.kDefaultStyleStairwellElevatorDefaultFillColor)));
            add(new VenueStyleMatcher("restrooms", "class", new String[]{"restroommen", "restroomwomen", "restroom"}, VenueStyleMatcherType.POLY_FILL, VenueLayerStyle.createWithFillColorValue(VMVenueStyleConstants.kDefaultStyleUnitFillColor)));
            add(new VenueStyleMatcher("walkways", "class", new String[]{"walkway"}, VenueStyleMatcherType.POLY_FILL, VenueLayerStyle.createWithFillColorValue(VMVenueStyleConstants.kDefaultStyleWalkwayFillColor)));
            add(new VenueStyleMatcher("fixtures", "class", new String[]{"floor-fixture"}, VenueStyleMatcherType.POLY_FILL, VenueLayerStyle.createWithFillColorValue(VMVenueStyleConstants.kDefaultStyleUnitFillColor)));
            add(new VenueStyleMatcher("non_public_units", "class", new String[]{"non-public-unit"}, VenueStyleMatcherType.POLY_FILL, VenueLayerStyle.createWithFillColorValue(VMVenueStyleConstants.kDefaultStyleUnitFillColor)));
            add(new VenueStyleMatcher("open_to_below_units", "class", new String[]{"open-to-below-unit"}, VenueStyleMatcherType.POLY_FILL, VenueLayerStyle.createWithFillColorValue(VMVenueStyleConstants.kDefaultStyleOpenToBelowFillColor)));
            add(new VenueStyleMatcher("other_rooms", "class", new String[]{"other-room"}, VenueStyleMatcherType.POLY_FILL, VenueLayerStyle.createWithFillColorValue(VMVenueStyleConstants.kDefaultStyleUnitFillColor)));
            add(new VenueStyleMatcher("rooms", "class", new String[]{"room"}, VenueStyleMatcherType.POLY_FILL, VenueLayerStyle.createWithFillColorValue(VMVenueStyleConstants.kDefaultStyleUnitFillColor)));

            // Water
            add(new VenueStyleMatcher("water", "category", new String[]{"Water"}, VenueStyleMatcherType.POLY_FILL, VenueLayerStyle.createWithFillColorValue(VMVenueStyleConstants.kDefaultStyleWaterFillColor)));

            // This is the only LINE matcher, so openings get a line layer and no GeoJSON outline.
            add(new VenueStyleMatcher("openings", "class", new String[]{
                    "walkway-opening",
                    "elevator-opening",
                    "stairwell-opening",
                    "restroom-opening",
                    "non-public-unit-opening",
                    "other-room-opening",
                    "restroomwomen-opening",
                    "restroommen-opening",
                    "room-opening",
            }, VenueStyleMatcherType.LINE, VenueLayerStyle.createWithLineColorValue(VMVenueStyleConstants.kDefaultStyleWalkwayFillColor)));
        }
    };

    @Override
    public void setupMap(com.fenterio.vmms.vmd.model.Map vmd, VenueStyle style, String venueId, List<MapBuildingFloor> activeIndoorFloors, List<MapOutdoorBuildingFloor> activeOutdoorFloors, VMMapViewLoadConfig mapViewConfig) {
        // Records the stage in progress, so the error log names the step that threw before the
        // exception is passed on.
        String step = "init";
        try {
            BaseLogger.logInfo(getClass().getSimpleName() + ": Begin: setupMap vmd=" + (vmd == null ? "NULL" : ("OK(buildings=" + (vmd.getBuildings() != null ? vmd.getBuildings().size() : "NULL") + ")"))
                    + " style=" + (style == null ? "NULL" : style.getId())
                    + " venueId=" + venueId
                    + " indoorFloors=" + (activeIndoorFloors == null ? "NULL" : activeIndoorFloors.size())
                    + " outdoorFloors=" + (activeOutdoorFloors == null ? "NULL" : activeOutdoorFloors.size()));
            step = "super.setupMap";
            // The superclass stores the map data, style, venue and active floors, and the calls
            // below read those back through its getters.
            super.setupMap(vmd, style, venueId, activeIndoorFloors, activeOutdoorFloors, mapViewConfig);
            step = "loadStylesForVenue";
            BaseLogger.logInfo(getClass().getSimpleName() + ": setupMap: " + step);
            // The venue pass comes first because it adds the building outline layers, which
            // loadStylesForFloors needs as an anchor.
            loadStylesForVenue();
            step = "loadStylesForFloors";
            BaseLogger.logInfo(getClass().getSimpleName() + ": setupMap: " + step);
            loadStylesForFloors(activeIndoorFloors);
            step = "refreshStyleForFloors";
            BaseLogger.logInfo(getClass().getSimpleName() + ": setupMap: " + step);
            refreshStyleForFloors(activeIndoorFloors);
            step = "refreshStyleForBuildings";
            BaseLogger.logInfo(getClass().getSimpleName() + ": setupMap: " + step);
            // Building visibility depends on which indoor floors are active, so it is set after
            // the floors have loaded.
            refreshStyleForBuildings();
            // Initialize symbol manager
            step = "initializeSymbolManager";
            // The symbol manager is set up last, after all fill and line layers exist.
            initializeSymbolManager();
            BaseLogger.logInfo(getClass().getSimpleName() + ": End: setupMap");
        } catch (Exception e) {
            BaseLogger.logError(getClass().getSimpleName() + ": setupMap FAILED at step='" + step + "' exception=" + e.getClass().getName() + " message=" + e.getMessage());
            throw e;
        }
    }

    /**
     * The floors' GeoJSON sources and raster layers go with the other sources and layers, so they
     * are forgotten too and made again when the floors are drawn again.
     */
    @Override
    public void clearStyles(boolean keepCurrentFloor) {
        super.clearStyles(keepCurrentFloor);
        // Keeping the current floor leaves the GeoJSON and raster caches as they are, so that
        // floor's sources are not rebuilt.
        if (!keepCurrentFloor) {
            geojsonSources.clear();
            rasterStyleLayers.clear();
        }
    }

    /**
     * Adds one floor's layers above aboveLayer: a vector tile source from the {FLOOR} URL, a fill
     * plus GeoJSON outline pair or a line layer for each floor matcher, then shadow rasters, then
     * the common label and symbol layers. Each part is added at most once, tracked through
     * styleLayers, rasterStyleLayers and the presence of the "floor_labels_<id>" layer. Nothing is
     * drawn until the tile base URL is set.
     */
    public void loadStylesForFloor(BaseMapBuildingFloor floor, Layer aboveLayer) {
        if (getTileBaseURL() == null) {
            BaseLogger.logWarn("tileBaseURL is null. Cannot load styles for floor until this has been initialized.");
            return;
        }
        String fKey = !floor.getId().isEmpty() ? floor.getId() : "";
        // A floor with an id always goes ahead. With an empty id, the method goes ahead only if
        // both styleLayers and rasterStyleLayers already have an entry for the empty key.
        if (!fKey.isEmpty() || (styleLayers.get(fKey) != null && rasterStyleLayers.get(fKey) != null)) {
            BaseLogger.logInfo(String.format("Loading styles for floor %s starting above layer %s", floor.getId(), aboveLayer.getId()));

            if (styleLayers.get(fKey) == null) {
                // Create vector tile source for floor
                BaseLogger.logDebug(String.format(Locale.ENGLISH, "Creating style layers for floor: %s", fKey));
                // For example, a floor id "f2" turns a base URL ".../{FLOOR}/tiles.json" into
                // ".../f2/tiles.json".
                String tilePath = getTileBaseURL().replace("{FLOOR}", fKey);
                BaseLogger.logInfo(String.format(Locale.ENGLISH, "floor tiles url: %s", tilePath));

                TileSet floorTileSet = new TileSet(String.format(Locale.ENGLISH, "tileset-%s", fKey), tilePath);
                VectorSource tileSource = createVectorSource(fKey, floorTileSet);
                mapboxMap.getStyle().addSource(tileSource);

                // The GeoJSON outline source is built before the loop, so every fill layer on this
                // floor shares it.
                Source source = getOutlineGeojsonSourceForFloor(floor);

                for (VenueStyleMatcher vectorLayer : floorVectorLayers) {
                    // Create new layer for each vector layer
                    String identifier = String.format(Locale.ENGLISH, "floor_%s_%s", vectorLayer.getName(), fKey);
                    // Custom styles are looked up by the full layer id. With no venue style, every
                    // matcher gets a layer with its default look.
                    VenueLayerStyle styleLayer = getStyle() != null ? getStyle().findStyleLayerForFloor(floor, identifier) : null;
                    // Hide outdoor floor outlines unless a style is given
                    if (styleLayer == null && fKey.equals("floor_vo_1") && vectorLayer.getName().equals("outlines")) {
                        styleLayer = DEFAULT_OUTDOOR_OUTLINES_STYLE;
                    }
                    // A layer is created unless a style is found and marks it hidden, so a hidden
                    // layer leaves no layer at all, not just an invisible one.
                    if (styleLayer == null || !styleLayer.isHidden()) {
                        Layer layer = createStyleLayerForMatcher(vectorLayer, identifier, tileSource);
                        if (layer != null) {
                            BaseLogger.logVerbose(String.format(Locale.ENGLISH, "Creating layer %s for matcher %s: %s", layer.getId(), vectorLayer.getKey(), TextUtils.join(",", vectorLayer.getMatchList())));
                            switch (vectorLayer.getType()) {
                                case POLY_FILL:
                                    Expression layerFilter = MapboxUtil.in(vectorLayer.getKey(), vectorLayer.getMatchList());
                                    FillLayer fillLayer = (FillLayer) layer;
                                    // The source layer inside the floor's vector tiles is named
                                    // after the floor id.
                                    fillLayer.setSourceLayer(fKey);
                                    fillLayer.setFilter(layerFilter);
                                    mapboxMap.getStyle().addLayerAbove(fillLayer, aboveLayer.getId());
                                    // Moving aboveLayer forward after each add keeps the matchers
                                    // stacked in list order.
                                    aboveLayer = fillLayer;
                                    // Outlines
                                    LineLayer fillOutlineLayer = createOutlinesForLayer(fillLayer, source, styleLayer);
                                    // The outline uses the same class filter as the fill, so only
                                    // GeoJSON features whose class is in the matcher's list are
                                    // outlined.
                                    fillOutlineLayer.setFilter(layerFilter);
                                    mapboxMap.getStyle().addLayerAbove(fillOutlineLayer, aboveLayer.getId());
                                    aboveLayer = fillOutlineLayer;
                                    break;
                                case LINE:
                                    LineLayer lineLayer = (LineLayer) layer;
                                    lineLayer.setSourceLayer(fKey);
                                    lineLayer.setFilter(MapboxUtil.in(vectorLayer.getKey(), vectorLayer.getMatchList()));
                                    mapboxMap.getStyle().addLayerAbove(lineLayer, aboveLayer.getId());
                                    aboveLayer = lineLayer;
                                    break;
                                default:
                                    BaseLogger.logWarn(String.format(Locale.ENGLISH,"Unsupported layer matcher type: %d, name: %s",vectorLayer.getType().ordinal(), vectorLayer.getName()));
                                    break;
                            }
                        }
                    }
                }
            }
            // Checked apart from styleLayers, because applyStyle clears the raster records while
            // the vector layers stay in place.
            if (rasterStyleLayers.get(fKey) == null) {
                // Shadows go above the last layer added for this floor, which is the openings
                // layer when it was created.
                loadRasterStylesForFloor(floor, aboveLayer);
            }
            // Looks up a floor art layer that this method never creates; if it exists, the common
            // layers are placed above it instead of above the floor's top layer.
            Layer floorArtLayer = mapboxMap.getStyle().getLayer(String.format(Locale.ENGLISH, "floor_art_%s", fKey));
            // Insert symbol layers above floor art (as needed)
            styleLayers.put(fKey, true);

            // Create common layers for floor type (symbols, text layers, etc)
            if (mapboxMap.getStyle().getLayer(String.format(Locale.ENGLISH, "floor_labels_%s", fKey)) == null) {
                BaseLogger.logInfo(String.format("Loading common layers for floor %s ABOVE layer %s", fKey, aboveLayer.getId()));
                loadCommonStylesForFloor(floor, floorArtLayer != null ? floorArtLayer : aboveLayer);
            }
        } else {
            BaseLogger.logDebug(String.format(Locale.ENGLISH, "Don't need to create style layers for %s", floor.getName()));
        }

    }

    @Override
    public void loadStylesForFloors(List<? extends BaseMapBuildingFloor> floors) {
        if (floors == null) {
            return;
        }
        for (BaseMapBuildingFloor floor : floors) {
            Layer lowestPolygonOutlineLayer = null;
            // Find the top-most layer that is not a symbol layer
            for (int i = mapboxMap.getStyle().getLayers().size()-1; i >= 0; i--) {
                Layer layer = mapboxMap.getStyle().getLayers().get(i);
                if (!(layer instanceof SymbolLayer)) {
                    lowestPolygonOutlineLayer = layer;
                    break;
                }
            }
            // For building "b1" this builds "outlines_building_outlines_b1", the outline of the
            // building footprint added in loadStylesForVenue.
            String buildingOutlinesId = String.format(Locale.ENGLISH, "%s_building_outlines_%s", "outlines", floor.getMapBuilding().getId());
            Layer buildingOutlinesLayer = mapboxMap.getStyle().getLayer(buildingOutlinesId);
            boolean canLoadStyles = buildingOutlinesLayer != null || lowestPolygonOutlineLayer != null;

            if (canLoadStyles) {
                // The top non-symbol layer is preferred, and the building outline is used only
                // when no such layer exists.
                Layer aboveLayer = lowestPolygonOutlineLayer != null ? lowestPolygonOutlineLayer : buildingOutlinesLayer;
                loadStylesForFloor(floor, aboveLayer);
                // Passes the whole list to the superclass once for every floor that could be
                // loaded, not just the current floor.
                super.loadStylesForFloors(floors);
            } else {
                BaseLogger.logDebug("Can't load styles for floor - building outlines layer has not been initialized yet.");
            }
        }
    }

    @Override
    public void loadStylesForVenue() {
        // Builds the venue level: the venue fill and outline, the outdoor art raster, the outdoor
        // floors, then a footprint fill and outline for each building, and ends with the common
        // building layers and visibility refreshes. The order matters: the outdoor floors anchor
        // on the venue outline or the art layer, and the buildings anchor below the lowest symbol
        // layer.
        super.loadStylesForVenue();
        // Legacy URLs load a single combined tile set, "building_outlines_1"; otherwise the venue
        // gets its own tile set, "venue_outdoors".
        String venueSourceId = useLegacyBuildingTileUrl() ? "building_outlines_1" : OUTDOOR_BUILDING_ID;
        String tileURL = getTileBaseURL().replace("{FLOOR}", venueSourceId);
        // The tile set is given the venue bounds when the map data has coordinates, and the map's
        // current zoom range.
        TileSet tileSet = TileJsonUtil.createConfigURLWithBounds(venueSourceId, tileURL,
                getVMD().getCoordinates() != null ? new LatLngBounds(getVMD().getCoordinates()) : null,
                (float) mapboxMap.getMinZoomLevel(), (float) mapboxMap.getMaxZoomLevel());
        VectorSource venueTileSource = createVectorSource(venueSourceId, tileSet);
        mapboxMap.getStyle().addSource(venueTileSource);

        String layerId = "venue";
        String sourceLayerId = venueSourceId;
        // Only the feature whose feature_id is "venue_outdoors" is drawn, even if the tile set
        // holds other features.
        Expression venueFilter = Expression.eq(Expression.get("feature_id"), Expression.literal(OUTDOOR_BUILDING_ID));
        FillLayer venueLayer = createFillLayer(layerId, venueTileSource.getId());
        venueLayer.setSourceLayer(sourceLayerId);
        venueLayer.setFilter(venueFilter);
        LineLayer venueOutlinesLayer = null;
        Source venueGeoJsonSource = getOutlineGeojsonSourceForBuildings();

        VenueLayerStyle style = getStyle() != null ? getStyle().findStyleLayerWithId(venueLayer.getId()) : null;
        if (style != null) {
            BaseLogger.logDebug("Applying style to venue layer");
            // A fill color wins over a fill pattern, and the default venue color is used only when
            // the style sets neither.
            if (style.getFillColor() != null) {
                venueLayer.setProperties(PropertyFactory.fillColor(style.getFillColor()));
            } else if (style.getFillPattern() != null) {
                venueLayer.setProperties(PropertyFactory.fillPattern(style.getFillPattern()));
            }
            if (style.getFillColor() == null && style.getFillPattern() == null) {
                venueLayer.setProperties(PropertyFactory.fillColor(VMVenueStyleConstants.kDefaultStyleVenueFillColor));
                BaseLogger.logDebug("No venue fillColor/fillPattern specified. Setting default venue fill color to " + ColorUtil.hexValue(VMVenueStyleConstants.kDefaultStyleVenueFillColor));
            }
            // With a style the outline follows that style, including its visibility. In the else
            // branch the outline gets a null style, so it takes visibility "none" and stays hidden
            // even though its color is set.
            venueOutlinesLayer = createOutlinesForLayer(venueLayer, venueGeoJsonSource, style);
            // Set visibility
            venueLayer.setProperties(PropertyFactory.visibility(style.getVisibility()));
        } else {
            venueLayer.setProperties(PropertyFactory.fillColor(VMVenueStyleConstants.kDefaultStyleVenueFillColor));
            venueOutlinesLayer = createOutlinesForLayer(venueLayer, venueGeoJsonSource, null);
            venueOutlinesLayer.setProperties(PropertyFactory.lineColor(VMVenueStyleConstants.kDefaultStyleVenueFillColor));
        }
        venueOutlinesLayer.setFilter(venueFilter);
        BaseLogger.logDebug("Creating venue layer");
        // The outline layer's id, "outlines_venue", is the layer that loadRasterStylesForVenue
        // tries to place the art above.
        mapboxMap.getStyle().addLayerAbove(venueLayer, initialReferenceLayerId);
        mapboxMap.getStyle().addLayerAbove(venueOutlinesLayer, venueLayer.getId());
        // Saved for the superclass and for loadRasterStylesForVenue, which draws nothing while
        // this is null.
        this.venueLayer = venueLayer;

        loadRasterStylesForVenue();

        // Null unless the venue style asked for the outdoor art raster.
        Layer outdoorArtLayer = mapboxMap.getStyle().getLayer(OUTDOOR_ART_RASTER_SOURCE_ID);

        if (getActiveOutdoorFloors() != null) {
            for (MapOutdoorBuildingFloor floor : getActiveOutdoorFloors()) {
                // Outdoor floors stack above the art raster when it exists, otherwise above the
                // venue outline.
                loadStylesForFloor(floor, outdoorArtLayer != null ? outdoorArtLayer : venueOutlinesLayer);
            }
        }

        // Building footprints are inserted just under this layer, so they stay below every symbol.
        Layer referenceLayer = findLowestSymbolLayer();

        if (referenceLayer != null) {
            // The first footprint goes below the reference layer, and each later one goes above
            // the outline added before it, so buildings stack in the map's iteration order.
            boolean firstLayer = true;
            Layer lastBuildingLayer = null;
            if(useLegacyBuildingTileUrl()) {
                BaseLogger.logInfo("Loading building layers...using legacy tiles");
            }
            Map<String, MapBuilding> buildings = getVMD().getBuildings();
            if (buildings == null) {
                BaseLogger.logWarn("loadStylesForVenue: getBuildings() returned null, skipping building layers");
            } else {
                for (String buildingId : buildings.keySet()) {
                    MapBuilding building = buildings.get(buildingId);
                    // A building with a null or empty id falls back to the tile set name
                    // "building_1"; in legacy mode every building reads from the venue tile set.
                    String buildingSourceId = useLegacyBuildingTileUrl() ? venueSourceId : (buildingId != null && !buildingId.isEmpty() ? buildingId : "building_1");
                    String buildingTileURL = getTileBaseURL().replace("{FLOOR}", buildingSourceId);
                    TileSet buildingTileSet = TileJsonUtil.createConfigURLWithBounds(buildingSourceId, buildingTileURL,
                            useLegacyBuildingTileUrl() ?
                                    (getVMD().getCoordinates() != null ? new LatLngBounds(getVMD().getCoordinates()) : null) :
                                    (building.getCoordinates() != null ? new LatLngBounds(building.getCoordinates()) : null),
                            (float) mapboxMap.getMinZoomLevel(), (float) mapboxMap.getMaxZoomLevel());
                    VectorSource buildingTileSource = createVectorSource(buildingSourceId, buildingTileSet);
                    // In legacy mode this source is not added, because the venue source with the
                    // same id is already in the style and is used instead.
                    if (!useLegacyBuildingTileUrl()) {
                        mapboxMap.getStyle().addSource(buildingTileSource);
                    }

                    VectorSource buildingSourceToUse = useLegacyBuildingTileUrl() ? venueTileSource : buildingTileSource;
                    for (VenueStyleMatcher styleMatcher : buildingVectorLayers) {
                        // For building "b1" the footprint id is "building_outlines_b1", which
                        // refreshStyleForBuildings and the floor anchor lookup rely on.
                        String id = String.format(Locale.ENGLISH, "building_%s_%s", styleMatcher.getName(), buildingId);
                        FillLayer buildingFootprintLayer = (FillLayer) createStyleLayerForMatcher(styleMatcher, id, buildingSourceToUse);
                        if (buildingFootprintLayer != null) {
                            // Each footprint layer shows only the feature whose feature_id equals
                            // its building id.
                            Expression footprintFilter = Expression.eq(Expression.get("feature_id"), Expression.literal(buildingId));
                            buildingFootprintLayer.setSourceLayer(buildingSourceId);
                            buildingFootprintLayer.setFilter(footprintFilter);
                            BaseLogger.logDebug("Creating layer " + id);
                            if (firstLayer) {
                                mapboxMap.getStyle().addLayerBelow(buildingFootprintLayer, referenceLayer.getId());
                                firstLayer = false;
                            } else {
                                mapboxMap.getStyle().addLayerAbove(buildingFootprintLayer, lastBuildingLayer.getId());
                            }
                            // Footprint outlines take their shapes from the shared buildings
                            // GeoJSON source, with no style, so they start hidden.
                            LineLayer buildingFootprintOutlineLayer = createOutlinesForLayer(buildingFootprintLayer, venueGeoJsonSource, null);
                            buildingFootprintOutlineLayer.setFilter(footprintFilter);
                            mapboxMap.getStyle().addLayerAbove(buildingFootprintOutlineLayer, buildingFootprintLayer.getId());
                            // The next building is stacked above this outline.
                            lastBuildingLayer = buildingFootprintOutlineLayer;
                        }
                    }
                }
            }
        } else {
            BaseLogger.logWarn("Could not find reference style layer to insert building outlines above.... Make sure you have at least one outdoor floor active!");
            BaseLogger.logWarn("..The following layers are all that exist:");
            for (Layer layer : mapboxMap.getStyle().getLayers()) {
                BaseLogger.logWarn("..id: " + layer.getId());
            }
        }
        // Load common building styles
        loadCommonStylesForBuildings();

        // Refresh style of buildings (show/hide and custom styles)
        refreshStyleForBuildings();

        // Reset z-index for floors
        refreshStyleForFloors(getActiveOutdoorFloors());
    }

    /**
     * Removes every style layer and source whose id starts with "outdoors" or "floor_shadows",
     * then forgets which floors had their raster pass. Layers are removed before sources because a
     * source that a layer still uses cannot be removed from the style. Each list is walked from
     * the end, so removals do not shift the entries still to be checked.
     */
    public void clearRasterStyles() {
        List<String> removeLayers = new ArrayList<String>(){
            {
                add(OUTDOOR_ART_RASTER_SOURCE_ID);
                add("floor_shadows");
            }
        };
        for (String idPrefix : removeLayers) {
            // Remove layers
            List<Layer> layers = mapboxMap.getStyle().getLayers();
            for (int i = layers.size()-1; i >= 0; i--) {
                Layer layer = layers.get(i);
                if (layer.getId().startsWith(idPrefix)) {
                    BaseLogger.logInfo(String.format(Locale.ENGLISH, "Removing style layer from map '%s'", layer.getId()));
                    mapboxMap.getStyle().removeLayer(layer);
                }
            }
            // Remove sources
            List<Source> sources = mapboxMap.getStyle().getSources();
            for (int i = sources.size()-1; i >= 0; i--) {
                Source source = sources.get(i);
                if (source.getId().startsWith(idPrefix)) {
                    BaseLogger.logInfo(String.format(Locale.ENGLISH, "Removing style source '%s'", source.getId()));
                    mapboxMap.getStyle().removeSource(source);
                }
            }
        }
        // Reset rasterStyleLayers
        rasterStyleLayers.clear();
    }

    /**
     * Adds the outdoor art raster only when all of these hold: a style entry for "outdoors" exists
     * and is not hidden, the venue layer exists, an art tile URL is set, and at least one outdoor
     * floor is active. Without a style entry, no raster is drawn.
     */
    public void loadRasterStylesForVenue() {
        // Get raster style
        VenueLayerStyle layerStyle = getStyle() != null ? getStyle().findStyleLayerForFloor(null, OUTDOOR_ART_RASTER_SOURCE_ID) : null;
        if (layerStyle != null && !layerStyle.isHidden() && venueLayer != null && getArtTileBaseURL() != null
                && getActiveOutdoorFloors() != null && !getActiveOutdoorFloors().isEmpty()) {
            // Use the first active outdoor floor for the raster tiles
            String id = getActiveOutdoorFloors().get(0) != null && !getActiveOutdoorFloors().get(0).getId().isEmpty() ? getActiveOutdoorFloors().get(0).getId() : "floor_vo_1";
            String outdoorRasterTileURL = getArtTileBaseURL().replace("{FLOOR}", id);
            BaseLogger.logDebug(String.format(Locale.ENGLISH, "Outdoor Raster config path: %s", outdoorRasterTileURL));
            // Both the source and the layer take the id "outdoors", which is the id
            // loadStylesForVenue looks up afterwards.
            RasterSource outdoorArtRasterSource = new RasterSource(OUTDOOR_ART_RASTER_SOURCE_ID, new TileSet("outdoor-art-tileset", outdoorRasterTileURL), Constants.MAP_TILE_SIZE);
            this.mapboxMap.getStyle().addSource(outdoorArtRasterSource);
            RasterLayer outdoorArtLayer = createRasterLayer(OUTDOOR_ART_RASTER_SOURCE_ID, outdoorArtRasterSource.getId());
            // Add it above the venue outlines, or the venue layer if there are none
            BaseLogger.logDebug("Creating layer outdoors");
            // Looks up "outlines_venue", the venue outline added in loadStylesForVenue.
            Layer referenceLayer = mapboxMap.getStyle().getLayer(String.format(Locale.ENGLISH, "%s_%s", "outlines", venueLayer.getId()));
            mapboxMap.getStyle().addLayerAbove(outdoorArtLayer, referenceLayer != null ? referenceLayer.getId() : venueLayer.getId());
        }
    }

    /**
     * Adds a shadow raster for the floor above aboveLayer when the style has a visible entry for
     * "floor_shadows_<floor id>" and an art tile URL is set. The floor is recorded as done
     * whatever the outcome, so a missing style entry is not retried until the raster records are
     * cleared.
     */
    public void loadRasterStylesForFloor(BaseMapBuildingFloor floor, Layer aboveLayer) {
        String fKey = floor.getId() != null ? floor.getId() : "";

        String floorShadowsRasterSourceId = String.format(Locale.ENGLISH, "floor_shadows_%s", fKey);

        VenueLayerStyle layerStyle = getStyle() != null ? getStyle().findStyleLayerForFloor(floor, floorShadowsRasterSourceId) : null;
        if (layerStyle != null && !layerStyle.isHidden()) {
            if (getArtTileBaseURL() != null) {
                // The art base URL is filled with the floor id, so floor "f2" reads its shadows
                // from the "f2" art tiles.
                String floorShadowsURL = getArtTileBaseURL().replace("{FLOOR}", fKey);
                RasterSource floorShadowsRasterSource = new RasterSource(floorShadowsRasterSourceId, new TileSet("floor-shadows-tileset", floorShadowsURL), Constants.MAP_TILE_SIZE);
                this.mapboxMap.getStyle().addSource(floorShadowsRasterSource);
                RasterLayer floorShadowsLayer = createRasterLayer(floorShadowsRasterSourceId, floorShadowsRasterSource.getId());
                mapboxMap.getStyle().addLayerAbove(floorShadowsLayer, aboveLayer.getId());
            }
        }
        rasterStyleLayers.put(fKey, true);
    }

    /**
     * Restyles the footprint layers of every building and shows a building's footprint only while
     * none of its floors is among the active indoor floors. If the active floor list is null,
     * every footprint is set visible.
     */
    @Override
    public void refreshStyleForBuildings() {
        super.refreshStyleForBuildings();
        // reset visibility flags
        Map<String, Boolean> buildingsWithActiveFloors = new HashMap<>();
        if (getActiveIndoorFloors() != null) {
            BaseLogger.logInfo("refreshStyleForBuildings (vector): activeIndoorFloors count=" + getActiveIndoorFloors().size());
            for (MapBuildingFloor flr : getActiveIndoorFloors()) {
                buildingsWithActiveFloors.put(flr.getMapBuilding().getId(), true);
            }
        } else {
            BaseLogger.logError("refreshStyleForBuildings (vector): getActiveIndoorFloors() returned null");
        }

        Map<String, MapBuilding> buildings = getVMD().getBuildings();
        if (buildings == null) {
            BaseLogger.logWarn("refreshStyleForBuildings (vector): getBuildings() returned null, skipping");
            return;
        }
        for (Map.Entry<String, MapBuilding> e : buildings.entrySet()) {
            String buildingId = e.getKey();
            // True when at least one active indoor floor belongs to this building.
            Boolean hasActiveIndoorFloor = buildingsWithActiveFloors.containsKey(buildingId);
            for (VenueStyleMatcher styleMatcher : commonBuildingLayers) {
                String id = String.format(Locale.ENGLISH, "building_%s_%s", styleMatcher.getName(), buildingId);
                Layer layer = getMapboxMap().getStyle().getLayer(id);

                // Use custom style if possible
                VenueLayerStyle customStyle = customBuildingStyles.get(buildingId);
                // Style the layer
                VenueLayerStyle styleLayer = customStyle != null ? customStyle : (getStyle() != null ? getStyle().findStyleLayerForBuilding(e.getValue(), id) : styleMatcher.getDefaultStyle());
                // A building whose layer was never created, or that has no style, is left as it
                // is.
                if (layer != null && styleLayer != null) {
                    // Apply styles to building layers
                    applyStyleToLayer(styleLayer, layer, null);
                    // For example, with floor "b1-L2" active, "building_outlines_b1" is set to
                    // "none" while the other buildings stay visible.
                    layer.setProperties(PropertyFactory.visibility(!hasActiveIndoorFloor ? "visible" : "none"));
                    BaseLogger.logDebug(String.format(Locale.ENGLISH, "Setting layer %s to visible = %s", layer.getId(), layer.getVisibility()));
                }
            }
        }
    }

    /**
     * Returns the floor's top matcher layer, "floor_openings_<floor id>", or null when that layer
     * was not created, for instance when the style hides openings or the floor is not loaded.
     */
    @Override
    public Layer getCustomLayerInsertionPointForFloor(BaseMapBuildingFloor floor) {
        Layer layer = null;
        VenueStyleMatcher topMostMatcher = floorVectorLayers.get(floorVectorLayers.size()-1);
        if (topMostMatcher != null) {
            String identifier = String.format(Locale.ENGLISH, "floor_%s_%s", topMostMatcher.getName(), floor.getId());
            BaseLogger.logDebug(String.format(Locale.ENGLISH,"Looking for custom layer insertion point: %s", identifier));
            layer = mapboxMap.getStyle().getLayer(identifier);
        }
        return layer;
    }

    @Override
    protected Layer getCustomLayerInsertionPointForBuilding(BaseMapBuilding building) {
            // The last building matcher is a fill, so the lookup goes to its outline layer,
            // "outlines_building_outlines_<id>", which is the top layer of the footprint pair.
            Layer layer = null;
            VenueStyleMatcher topMostMatcher = buildingVectorLayers.get(buildingVectorLayers.size() - 1);
            if (topMostMatcher != null) {
                String identifier = String.format(Locale.ENGLISH, "building_%s_%s", topMostMatcher.getName(), building.getId());
                if (topMostMatcher.getType() == VenueStyleMatcherType.POLY_FILL) {
                    identifier = String.format(Locale.ENGLISH, "%s_%s", "outlines", identifier);
                }
                BaseLogger.logDebug(String.format(Locale.ENGLISH, "Looking for custom layer insertion point: %s", identifier));
                layer = mapboxMap.getStyle().getLayer(identifier);
            }
            return layer;
    }

    @Override
    public void setStyleForMapUnit(@NonNull VenueLayerStyle style, @NonNull MapUnit unit) {
        // Acts only after the map has loaded and only for styles with a fill; in every case the
        // style is also passed on to the superclass.
        if (mapLoaded && style.hasFillStyle()) {
            // For unit "u7" on floor "f2" this is "custom_shape_style_u7_f2", so a second call
            // finds this layer and only restyles it.
            String individualStyleLayerId = String.format(Locale.ENGLISH, "%s_%s_%s", "custom_shape_style", unit.getId(), unit.getFloor().getId());
            Layer styleLayer = getMapboxMap().getStyle().getLayer(individualStyleLayerId);
            // Picks only the feature whose feature_id is the unit id, from the floor's vector
            // tiles.
            VenueStyleMatcher styleMatcher = new VenueStyleMatcher(individualStyleLayerId, "feature_id", new String[]{unit.getId()}, VenueStyleMatcherType.POLY_FILL);
            String fKey = unit.getFloor().getId();
            if (styleLayer == null) {
                String shapeTileSourceId = fKey;
                // The floor's vector tile source is looked up by the floor id, so it is found only
                // after that floor has been loaded.
                Source tileSource = getMapboxMap().getStyle().getSource(shapeTileSourceId);
                if (tileSource != null) {
                    FillLayer layer = (FillLayer) createStyleLayerForMatcher(styleMatcher, individualStyleLayerId, tileSource);
                    BaseLogger.logVerbose(String.format(Locale.ENGLISH, "Creating custom layer %s for map element %s", layer.getId(), unit.getId()));
                    Expression layerFilter = MapboxUtil.in(styleMatcher.getKey(), styleMatcher.getMatchList());
                    layer.setSourceLayer(fKey);
                    layer.setFilter(layerFilter);
                    // The custom fill goes above the openings layer, so it covers the normal unit
                    // fills.
                    Layer aboveLayer = getCustomLayerInsertionPointForFloor(unit.getFloor());
                    if (aboveLayer != null) {
                        // Setup geoJSON source for outlines
                        Source source = getOutlineGeojsonSourceForFloor(unit.getFloor());
                        LineLayer fillOutlineLayer = createOutlinesForLayer(layer, source, style);
                        fillOutlineLayer.setFilter(layerFilter);
                        getMapboxMap().getStyle().addLayerAbove(layer, aboveLayer.getId());
                        getMapboxMap().getStyle().addLayerAbove(fillOutlineLayer, layer.getId());
                        // The layer is kept only after it has been added, so the restyle below
                        // never touches a layer that is not in the style.
                        styleLayer = layer;
                    } else {
                        BaseLogger.logInfo(String.format(Locale.ENGLISH, "Cannot apply styles (layer id %s) to map element %s, missing reference layer...will re-attempt to apply style when the associated floor is visible. If yous ee this error after loading the floor, there may be an error.", individualStyleLayerId, unit.getId()));
                    }
                } else {
                    BaseLogger.logDebug(String.format(Locale.ENGLISH, "Cannot apply styles (layer id: %s to map element %s, missing tile source %s.. will re-attempt to apply style when teh associated floor is visible, and therefore tile sources should have been created. If you see this error after loading the floor, there may be an error.", individualStyleLayerId, unit.getId(), shapeTileSourceId));
                }
            }
            if (styleLayer != null) {
                applyStyleToLayer(style, styleLayer, null);
            } else {
                // When no layer could be made, the style is queued so it can be applied once the
                // floor's layers exist.
                addPendingStyleForMapUnit(style, unit);
            }
        }
        super.setStyleForMapUnit(style, unit);
    }

    @Override
    public void setStyleForBuilding(@NonNull VenueLayerStyle style, @NonNull BaseMapBuilding building) {
        // Works like setStyleForMapUnit, except the fill reads from the buildings GeoJSON source
        // instead of vector tiles, and it sits above the building's footprint outline.
        if (mapLoaded && style.hasFillStyle()) {
            String individualStyleLayerId = String.format(Locale.ENGLISH, "%s_%s", "custom_shape_style", building.getId());
            Layer styleLayer = getMapboxMap().getStyle().getLayer(individualStyleLayerId);
            VenueStyleMatcher styleMatcher = new VenueStyleMatcher(individualStyleLayerId, "feature_id", new String[]{building.getId()}, VenueStyleMatcherType.POLY_FILL);
            String bKey = building.getId();
            if (styleLayer == null) {
                // Reading this source also builds it and adds it to the style if this is the first
                // use.
                Source source = getOutlineGeojsonSourceForBuildings();
                FillLayer layer = (FillLayer) createStyleLayerForMatcher(styleMatcher, individualStyleLayerId, source);
                BaseLogger.logVerbose(String.format(Locale.ENGLISH, "Creating custom layer %s for map element %s", layer.getId(), building.getId()));
                Expression layerFilter = MapboxUtil.in(styleMatcher.getKey(), styleMatcher.getMatchList());
                // The source layer is set to the building id even though the source is GeoJSON.
                layer.setSourceLayer(bKey);
                layer.setFilter(layerFilter);
                Layer aboveLayer = getCustomLayerInsertionPointForBuilding(building);
                if (aboveLayer != null) {
                    // Setup geoJSON source for outlines
                    LineLayer fillOutlineLayer = createOutlinesForLayer(layer, source, style);
                    fillOutlineLayer.setFilter(layerFilter);
                    getMapboxMap().getStyle().addLayerAbove(layer, aboveLayer.getId());
                    getMapboxMap().getStyle().addLayerAbove(fillOutlineLayer, layer.getId());
                    styleLayer = layer;
                } else {
                    BaseLogger.logInfo(String.format(Locale.ENGLISH, "Cannot apply styles (layer id %s) to map element %s, missing reference layer...will re-attempt to apply style when the associated floor is visible. If yous ee this error after loading the floor, there may be an error.", individualStyleLayerId, building.getId()));
                }

            }
            if (styleLayer != null) {
                applyStyleToLayer(style, styleLayer, null);
            } else {
                 // Queued for another try when the footprint outline is not in the style yet.
                 addPendingStyleForBuilding(style, building);
            }
        }
        super.setStyleForBuilding(style, building);
    }

    /**
     * Builds one GeoJSON source holding a polygon feature for each building, tagged with its
     * building_id, feature_id and class "building". Footprint and venue outlines draw from it
     * through class or feature_id filters. The source is cached and added to the style on first
     * use.
     */
    private Source getOutlineGeojsonSourceForBuildings() {
        String id = String.format(Locale.ENGLISH, "geojson_%s", "building_1");
        Source source = geojsonSources.containsKey(id) ? geojsonSources.get(id) : null;
        if (source != null) {
            return source;
        }
        BaseLogger.logInfo(String.format(Locale.ENGLISH,"[START] Creating geojson source for %s", id));
        ArrayList<Feature> geoJsonFeatures = new ArrayList<Feature>();
        // Create GeoJSON Feature for each building
        Map<String, MapBuilding> buildings = getVMD().getBuildings();
        if (buildings == null) {
            BaseLogger.logWarn("getOutlineGeojsonSourceForBuildings: getBuildings() returned null, skipping");
            // With no building map, an empty source is returned; it is neither cached nor added to
            // the style, so the next call tries to build it again.
            return new GeoJsonSource(id, FeatureCollection.fromFeatures(geoJsonFeatures));
        }
        for (MapBuilding building : buildings.values()) {
                // Buildings whose geometry is missing, or is not a Polygon or MultiPolygon, are
                // logged and left out of the source.
                Feature feature = createMGLPolygonFeatureFromCoordinates(building.getGeojsonCoordinates(), building.getGeometryType());
                if (feature != null) {
                    feature.addStringProperty("building_id", building.getId());
                    feature.addStringProperty("feature_id", building.getId());
                    feature.addStringProperty("class", "building");
                    geoJsonFeatures.add(feature);
                } else {
                    BaseLogger.logWarn(String.format(Locale.ENGLISH,"Could not create polygon feature from coordinates for building: %s", building.getId()));
                }
        }
        // The 0.1 tolerance lets the source simplify the outline geometry.
        source = new GeoJsonSource(id, FeatureCollection.fromFeatures(geoJsonFeatures), new GeoJsonOptions().withTolerance(0.1f));
        geojsonSources.put(id, source);
        mapboxMap.getStyle().addSource(source);

        BaseLogger.logInfo(String.format(Locale.ENGLISH,"[END] Creating geojson source for %s with %d features", id, geoJsonFeatures.size()));

        return source;
    }

    /**
     * Builds one GeoJSON source for a floor: its own outline tagged class "floor", plus each unit
     * tagged with a class from getUnitClassForGeojsonSource. The class tags use the same values as
     * the floor matchers, so each outline layer's class filter picks the same kinds of shapes as
     * its fill. It is cached as "geojson_<floor id>" and added to the style once.
     */
    private Source getOutlineGeojsonSourceForFloor(BaseMapBuildingFloor floor) {
        String id = String.format(Locale.ENGLISH, "geojson_%s", floor.getId());
        Source source = geojsonSources.containsKey(id) ? geojsonSources.get(id) : null;
        if (source == null) {
            BaseLogger.logInfo(String.format(Locale.ENGLISH,"[START] Creating geojson source for %s", id));
            ArrayList<Feature> geoJsonFeatures = new ArrayList<Feature>();
            // Add Floor Geom
            Feature floorFeature = createMGLPolygonFeatureFromCoordinates(floor.getGeojsonCoordinates(), floor.getGeometryType());
            if (floorFeature != null) {
                floorFeature.addStringProperty("feature_id", floor.getId());
                floorFeature.addStringProperty("floor_id", floor.getId());
                floorFeature.addStringProperty("class", "floor");
                geoJsonFeatures.add(floorFeature);
            } else {
                BaseLogger.logWarn(String.format(Locale.ENGLISH,"Could not create polygon feature from coordinates for floor: %s", floor.getId()));
            }
            // Create GeoJSON Feature for each unit
            for (MapUnit unit : floor.getMapUnits()) {
                Feature feature = createMGLPolygonFeatureFromCoordinates(unit.getGeojsonCoordinates(), unit.getGeometryType());
                if (feature != null) {
                    feature.addStringProperty("feature_id", unit.getId());
                    feature.addStringProperty("unit_id", unit.getId());
                    feature.addStringProperty("floor_id", unit.getFloor().getId());
                    // For example, a STAIRS unit gets class "stairwell" and is outlined by the
                    // "stairwells" outline layer.
                    feature.addStringProperty("class", getUnitClassForGeojsonSource(unit));
                    geoJsonFeatures.add(feature);
                } else {
                    BaseLogger.logWarn(String.format(Locale.ENGLISH,"Could not create polygon feature from coordinates for unit: %s", unit.getId()));
                }
            }

            source = new GeoJsonSource(id, FeatureCollection.fromFeatures(geoJsonFeatures), new GeoJsonOptions().withTolerance(0.1f));
            geojsonSources.put(id, source);
            mapboxMap.getStyle().addSource(source);

            BaseLogger.logInfo(String.format(Locale.ENGLISH,"[END] Creating geojson source for %s with %d features", id, geoJsonFeatures.size()));
        }

        return source;
    }

    /**
     * Maps a unit type to a value from the floor matchers' class lists. AMENITY gives "amenity"
     * and other types give an empty string; neither appears in any matcher list, so those units
     * get no outline.
     */
    private String getUnitClassForGeojsonSource(MapUnit unit) {
        switch (unit.getType()) {
            case RESTROOM:
                return "restroom";
            case ELEVATOR:
                return "elevator";
            case STAIRS:
                return "stairwell";
            case WALKWAY:
                return "walkway";
            case ROOM:
                return "room";
            case FIXTURE:
                return "floor-fixture";
            case OTHER:
                return "other-room";
            case AMENITY:
                return "amenity";
            default:
                return "";
        }
    }

    // Helper to create polygon
    private Feature createMGLPolygonFeatureFromCoordinates(JSONArray coordinates, String geometryType) {
        // Returns null when there are no coordinates, when the geometry is neither Polygon nor
        // MultiPolygon, or otherwise a feature with no properties, which callers then tag.
        if (coordinates == null) {
            return null;
        }
        // Wraps the coordinate array in a GeoJSON geometry object, for example
        // {"type":"Polygon","coordinates":[[...]]}, so the geometry parsers can read it.
        String coords = String.format(Locale.ENGLISH, "{\"type\":\"%s\",\"coordinates\":%s}", geometryType, coordinates.toString());
        if (geometryType.equals("Polygon")) {
            Polygon polygon = Polygon.fromJson(coords);
            return Feature.fromGeometry(polygon);
        } else if (geometryType.equals("MultiPolygon")) {
            MultiPolygon multiPolygon = MultiPolygon.fromJson(coords);
            return Feature.fromGeometry(multiPolygon);
        }
        return null;
    }

    /**
     * Builds a line layer named "outlines_<fill id>" over the given GeoJSON source, with a width
     * that grows with zoom and a color from the style. Callers set the filter and add it to the
     * style themselves. Without a style, the outline is created with visibility "none".
     */
    private LineLayer createOutlinesForLayer(@NonNull FillLayer fillLayer, @NonNull Source source, @Nullable VenueLayerStyle styleLayer) {

        String outlineLayerId = String.format(Locale.ENGLISH, "%s_%s", "outlines", fillLayer.getId());
        LineLayer fillOutlineLayer = createLineLayer(outlineLayerId, source.getId());
        fillOutlineLayer.setSourceLayer(fillLayer.getSourceLayer());
        // Zoom logic
        Float outlineMinZoom = styleLayer != null && styleLayer.getOutlineMinZoom() != null ? styleLayer.getOutlineMinZoom().floatValue() : VMVenueStyleConstants.kDefaultOutlineMinZoom;
        Float outlineMaxZoom = styleLayer != null && styleLayer.getOutlineMaxZoom() != null ? styleLayer.getOutlineMaxZoom().floatValue() : VMVenueStyleConstants.kDefaultOutlineMaxZoom;
        Float outlineMinWidth = styleLayer != null && styleLayer.getOutlineMinWidth() != null ? styleLayer.getOutlineMinWidth().floatValue() : VMVenueStyleConstants.kDefaultOutlineMinWidth;
        Float outlineMaxWidth = styleLayer != null && styleLayer.getOutlineMaxWidth() != null ? styleLayer.getOutlineMaxWidth().floatValue() : VMVenueStyleConstants.kDefaultOutlineMaxWidth;
        // Always bigger zoom number for biggest width
        Float biggestWidth = Math.max(outlineMinWidth, outlineMaxWidth);
        Float smallestWidth = Math.min(outlineMinWidth, outlineMaxWidth);
        outlineMaxWidth = biggestWidth;
        outlineMinWidth = smallestWidth;
        BaseLogger.logDebug(String.format(Locale.ENGLISH,
                "Creating outline layer for %s with minZoom/minWidth = %f/%f and maxZoom/maxWidth = %f/%f",
                outlineLayerId, outlineMinZoom, outlineMinWidth, outlineMaxZoom, outlineMaxWidth));
        // The width is interpolated linearly between the two zoom stops and stays at the end
        // values outside them.
        Expression lineWidth = Expression.interpolate(Expression.linear(), Expression.zoom(),
                Expression.stop(outlineMinZoom, outlineMinWidth),
                Expression.stop(outlineMaxZoom, outlineMaxWidth)
        );
        fillOutlineLayer.setProperties(PropertyFactory.lineWidth(lineWidth));

        // The outline color is the style's outline color if set, otherwise its fill color, so a
        // filled shape with no outline color shows no visible border; with neither, the default
        // outline color is used.
        Integer outlineColor = styleLayer != null && styleLayer.getOutlineColor() != null ?
                styleLayer.getOutlineColor().intValue() :
                (styleLayer != null && styleLayer.getFillColor() != null) ? styleLayer.getFillColor().intValue() : VMVenueStyleConstants.kDefaultStyleOutlineColor;
        fillOutlineLayer.setProperties(
                PropertyFactory.lineColor(outlineColor),
                PropertyFactory.visibility(styleLayer != null ? styleLayer.getVisibility() : "none"));

        return fillOutlineLayer;
    }

}
