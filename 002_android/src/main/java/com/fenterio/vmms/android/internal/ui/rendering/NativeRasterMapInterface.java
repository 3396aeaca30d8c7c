package com.fenterio.vmms.android.internal.ui.rendering;

import com.fenterio.vmms.Constants;
import com.fenterio.vmms.android.model.Styling.VenueStyle;
import com.fenterio.vmms.android.model.Styling.VenueStyleMatcher;
import com.fenterio.vmms.android.ui.model.VMMapViewLoadConfig;
import com.fenterio.vmms.util.logging.BaseLogger;
import com.fenterio.vmms.vmd.enums.VMProcessingMode;
import com.fenterio.vmms.vmd.model.BaseMapBuildingFloor;
import com.fenterio.vmms.vmd.model.Map;
import com.fenterio.vmms.vmd.model.MapBuilding;
import com.fenterio.vmms.vmd.model.MapBuildingFloor;
import com.fenterio.vmms.vmd.model.MapOutdoorBuildingFloor;

import java.util.List;
import java.util.Locale;

import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.PropertyValue;
import org.maplibre.android.style.layers.RasterLayer;
import org.maplibre.android.style.sources.RasterSource;
import org.maplibre.android.style.sources.Source;
import org.maplibre.android.style.sources.TileSet;

/**
 * Implements raster map renderer.
 * Raster rendering uses pre-rendered tile sets as map data source.
 * Each map floor is represented by a dedicated tile source.
 */
public class NativeRasterMapInterface extends NativeInterface {

    /**
     * Serves as outdoor layer ID, building outline source ID, the {FLOOR} value of the outdoor art
     * URL and the "venue loaded" key.
     */
    private static final String OUTDOOR_FLOOR_SOURCE_ID = "floor_vo_1";
    private static final String OUTDOOR_SOURCE_ID = "outdoors";
    /**
     * Set by loadStylesForVenue; floor layers are stacked above it once it exists.
     */
    private RasterLayer buildingOutlinesLayer;

    public NativeRasterMapInterface() {
        super();
    }

    /**
     * Like the vector map, the raster map draws its venue and active floors (through applyStyle,
     * which the base setupMap runs when asked) and gets its symbol manager and tap handling once
     * set up.
     */
    @Override
    public void setupMap(Map vmd, VenueStyle style, String venueId, List<MapBuildingFloor> activeIndoorFloors,
                         List<MapOutdoorBuildingFloor> activeOutdoorFloors, VMMapViewLoadConfig mapViewConfig) {
        applyStyleAfterLoad = true;
        super.setupMap(vmd, style, venueId, activeIndoorFloors, activeOutdoorFloors, mapViewConfig);
        initializeSymbolManager();
    }

    @Override
    public void clearStyles(boolean keepCurrentFloor) {
        super.clearStyles(keepCurrentFloor);
        // The outline layer is gone with the others; loadStylesForVenue makes it again.
        if (!keepCurrentFloor) {
            buildingOutlinesLayer = null;
        }
    }

    @Override
    public void applyStyle() {
        // Order matters: clear, then venue layers (DEFAULT mode only), then floors, because floor
        // layers are placed above the outline layer built for the venue.
        clearStyles(false);
        if (getVMD().getProcessingMode() == VMProcessingMode.DEFAULT) {
            loadStylesForVenue();
        }
        loadStylesForFloors(getActiveIndoorFloors());
        refreshStyleForFloors(getActiveIndoorFloors());
        this.applyStyleAfterLoad = false;
    }

    @Override
    public void refreshStyleForFloors(List<? extends BaseMapBuildingFloor> floors) {
        super.refreshStyleForFloors(floors);

        float outdoorOpacity = DEFAULT_OUTDOOR_VISIBLE_OPACITY;
        // Re-applies full opacity to the outlines layer after the base refresh.
        if (buildingOutlinesLayer != null) {
            buildingOutlinesLayer.setProperties(new PropertyValue[]{PropertyFactory.rasterOpacity(outdoorOpacity)});
        }
    }

    @Override
    public void loadStylesForFloors(List<? extends BaseMapBuildingFloor> floors) {
        // A null list is ignored.
        if (floors == null) {
            return;
        }
        for (BaseMapBuildingFloor floor : floors) {
            // The floor ID is the source ID, layer ID, styleLayers key and {FLOOR} value in the
            // tile URL.
            String fKey = !floor.getId().isEmpty() ? floor.getId() : "";
            BaseLogger.logDebug(String.format(Locale.ENGLISH, "Loading raster style %s for floor %s", getStyle() != null ? getStyle().getName() : "(null)", fKey));
            // Skipped before the map exists or once a floor is marked loaded, so repeated calls
            // add nothing twice.
            if (mapboxMap != null && styleLayers.get(fKey) == null) {
                // e.g. a base URL ".../{FLOOR}/..." with floor ID "f2" becomes ".../f2/...".
                String tileURL = getRasterTileBaseURL().replace("{FLOOR}", fKey);
                RasterSource tileSource = new RasterSource(
                        // Source ID
                        fKey,
                        // Tile set
                        new TileSet(
                                // TileJSON version
                                "tileset",
                                // List of tile sources (URLs) to load
                                tileURL),
                        // Tile size
                        Constants.MAP_TILE_SIZE);

                safeAddTileSource(tileSource);

                RasterLayer floorLayer = new RasterLayer(fKey, tileSource.getId());
                // Placed above the outlines layer if built, else above the initial reference layer
                // in LEGACY mode; otherwise it is not added but still marked loaded, so later
                // calls skip it.
                if (buildingOutlinesLayer != null) {
                    mapboxMap.getStyle().addLayerAbove(floorLayer, buildingOutlinesLayer.getId());
                } else if (getVMD().getProcessingMode() == VMProcessingMode.LEGACY) {
                    mapboxMap.getStyle().addLayerAbove(floorLayer, initialReferenceLayerId);
                } else {
                    BaseLogger.logWarn("Can't load styles for floor - building outlines layer has not been initialized yet.");
                }
                styleLayers.put(fKey, true);

                // Common floor styles load only in DEFAULT mode, after the floor layer exists.
                if (getVMD().getProcessingMode() == VMProcessingMode.DEFAULT) {
                    loadCommonStylesForFloor(floor, floorLayer);
                }
            }
        }
    }

    @Override
    public void loadStylesForVenue() {
        BaseLogger.logDebug(String.format(Locale.ENGLISH, "Loading raster style %s for venue", getStyle() != null ? getStyle().getName() : "(null)"));
        // Venue layers have already been set.
        if (styleLayers.get(OUTDOOR_FLOOR_SOURCE_ID) != null) {
            return;
        }

        // Get the first building in the current venue. We'll use its ID to set identifiers.
        Integer currentBuilding = 1;
        // Precondition: the VMD must contain "building_1", since getId() is called on the result
        // without a null check.
        MapBuilding building = getVMD().getBuildingWithId(String.format(Locale.ENGLISH, "building_%d",
                currentBuilding));

        // Build identifiers for outdoor layer
        String buildingSourceId = String.format(Locale.ENGLISH, "building_outlines_%d", currentBuilding);
        String buildingOutlinesId = String.format(Locale.ENGLISH, "building_outlines_%s", !building.getId().isEmpty() ? building.getId() : "building_1");
        // Outdoor tiles come from the art URL with {FLOOR} set to "floor_vo_1"; outline tiles from
        // the raster URL with "building_outlines_1".
        String outdoorTileURL = getArtTileBaseURL().replace("{FLOOR}", OUTDOOR_FLOOR_SOURCE_ID);
        String tileURL = getRasterTileBaseURL().replace("{FLOOR}", buildingSourceId);

        // Outdoor map
        RasterSource outdoorSource = new RasterSource(
                // Source ID
                OUTDOOR_SOURCE_ID,
                // Tile set
                new TileSet(
                        // TileJSON version
                        "tileset",
                        // List of tile sources (URLs) to load
                        outdoorTileURL),
                // Tile size
                Constants.MAP_TILE_SIZE);

        safeAddTileSource(outdoorSource);

        RasterLayer outdoorLayer = new RasterLayer(OUTDOOR_FLOOR_SOURCE_ID, outdoorSource.getId());
        // The outdoor layer sits directly above the background layer, which must already exist.
        mapboxMap.getStyle().addLayerAbove(outdoorLayer, backgroundLayer.getId());

        // Building outlines
        RasterSource buildingSource = new RasterSource(
                // Source ID
                OUTDOOR_FLOOR_SOURCE_ID,
                // Tile set
                new TileSet(
                        // TileJSON version
                        "tileset",
                        // List of tile sources (URLs) to load
                        tileURL),
                // Tile size
                Constants.MAP_TILE_SIZE);
        // This source reuses the outdoor floor ID, so if a source with that ID is present it is
        // kept and this one is not added.
        safeAddTileSource(buildingSource);

        buildingOutlinesLayer = new RasterLayer(buildingOutlinesId, buildingSource.getId());
        // Resulting stack from bottom to top: background, outdoor, building outlines, floor
        // layers.
        mapboxMap.getStyle().addLayerAbove(buildingOutlinesLayer, outdoorLayer.getId());
        // Both keys are marked; only the outdoor floor key is checked at the top of this method.
        styleLayers.put(OUTDOOR_SOURCE_ID, true);
        styleLayers.put(OUTDOOR_FLOOR_SOURCE_ID, true);
    }

    @Override
    public Layer getCustomLayerInsertionPointForFloor(BaseMapBuildingFloor floor) {
        String identifier = !floor.getId().isEmpty() ? floor.getId(): "";
        BaseLogger.logDebug(String.format(Locale.ENGLISH, "Looking for custom layer insertion point: %s", identifier));
        // The floor's raster layer has the floor ID as its layer ID; null if that layer was never
        // added.
        return mapboxMap.getStyle().getLayer(identifier);
    }

    @Override
    protected VenueStyleMatcher findStyleMatcher(String name) {
        // Returns null; the raster renderer uses no style matcher.
        return null;
    }

    // Adds the source to the map style unless a source with the same ID is already present.
    private void safeAddTileSource(Source source) {
        boolean found = false;
        // Linear scan comparing sources by ID only.
        for (Source s : mapboxMap.getStyle().getSources()) {
            if (s.getId().equals(source.getId())) {
                found = true;
                break;
            }
        }
        if (!found) {
            mapboxMap.getStyle().addSource(source);
        }
    }
}
