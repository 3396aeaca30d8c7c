/*
 * Shows the bundled venue on a map view with the route from START to END, in two stages that meet
 * in setupMapWhenReady. Map.load reports the parsed venue to didFinishLoadingMap, while the view,
 * once handed this activity in onCreate, calls willStartLoadingMapView. Each of these stores its
 * result and calls setupMapWhenReady, which sets the map up only after both have happened, in
 * either order. When the view reports didFinishLoadingMapView, the route and its steps are
 * computed and given to the overlay, and the remaining delegate methods answer with fixed values.
 */
package com.fenterio.vmms.example.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.fenterio.vmms.android.R;
import com.fenterio.vmms.android.annotations.FloorChangePointAnnotation;
import com.fenterio.vmms.android.annotations.LandmarkAnnotation;
import com.fenterio.vmms.android.annotations.MapAnnotation;
import com.fenterio.vmms.android.annotations.PointAnnotation;
import com.fenterio.vmms.android.interfaces.MapViewDelegate;
import com.fenterio.vmms.android.interfaces.WalkingPathOverlayDelegate;
import com.fenterio.vmms.android.model.AndroidCallback;
import com.fenterio.vmms.android.model.AndroidLogger;
import com.fenterio.vmms.android.model.VMDAssetFileCollection;
import com.fenterio.vmms.android.ui.MapView;
import com.fenterio.vmms.android.ui.VectorMapView;
import com.fenterio.vmms.android.ui.model.VMMapViewLoadConfig;
import com.fenterio.vmms.android.ui.wayfinding.VectorWalkingPathOverlay;
import com.fenterio.vmms.util.logging.BaseLogger;
import com.fenterio.vmms.vmd.MapDelegate;
import com.fenterio.vmms.vmd.enums.MapProvider;
import com.fenterio.vmms.vmd.model.BaseMapBuilding;
import com.fenterio.vmms.vmd.model.CustomMapInfo;
import com.fenterio.vmms.vmd.model.Map;
import com.fenterio.vmms.vmd.model.MapUnit;
import com.fenterio.vmms.wayfinding.model.LatLng;
import com.fenterio.vmms.wayfinding.model.MapDirectionStep;
import com.fenterio.vmms.wayfinding.model.MapDirectionStepList;
import com.fenterio.vmms.wayfinding.model.WayfindingOptions;
import com.fenterio.vmms.wayfinding.model.Waypath;
import com.fenterio.vmms.wayfinding.model.Waypoint;

import org.maplibre.android.annotations.InfoWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The short example of the Android library: loads the sample venue bundled in the assets
 * (venue_map_sample_venue), shows it on a VectorMapView, finds the route between two rooms, draws
 * it with the walking-path overlay and selects its first step. With the extra
 * {@link #EXTRA_USE_WEB_RENDERER} set, the map is drawn by the web renderer instead.
 */
public class VenueMapActivity extends Activity implements MapDelegate, MapViewDelegate, WalkingPathOverlayDelegate {
    public static final String EXTRA_USE_WEB_RENDERER = "useWebRenderer";
    /**
     * Names the asset folder, the cache folder the venue is copied to, the venue given to setupMap
     * and the tile path.
     */
    static final String VENUE_ID = "sample_venue";
    /**
     * START and END are waypoint ids in the sample venue; the floor of START decides which indoor
     * floor is shown first, and the test prints both.
     */
    static final String START = "node_room101_b1_F1_10";
    static final String END = "node_room202_b1_F2_11";
    static final String OUTDOORS = "venue_outdoors_0";
    /** Where the app serves the venue's tiles: a placeholder for its own server. */
    static final String TILES_URL = "https://tiles.invalid/" + VENUE_ID;

    /**
     * These fields are package-private so the test can read them. vmd stays null until the venue
     * has loaded, and overlay and directions stay null until didFinishLoadingMapView has run.
     */
    MapView mapView;
    Map vmd;
    private CustomMapInfo customMapInfo;
    private boolean mapViewStarted;
    VectorWalkingPathOverlay overlay;
    List<MapDirectionStep> directions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the view and the loader are created, so their log output goes through the
        // Android logger.
        BaseLogger.setLogPlatform(new AndroidLogger(this));

        // The embedded (native) renderer unless the web one is asked for.
        mapView = new VectorMapView(this, !getIntent().getBooleanExtra(EXTRA_USE_WEB_RENDERER, false));
        setContentView(mapView);
        // Hands the view this activity, which is how willStartLoadingMapView and the other view
        // callbacks reach it.
        mapView.onCreate(savedInstanceState, this);

        // Copied from the assets into the cache, then loaded off the main thread.
        String destination = new File(getCacheDir(), VENUE_ID).getPath();
        // The result comes back to this activity as didFinishLoadingMap or
        // didFailToLoadMapWithError, through a callback built on a handler of the main looper.
        Map.load(new VMDAssetFileCollection(getAssets(), VENUE_ID, MapProvider.GOOGLE_MAPS, destination), this,
                new AndroidCallback(new Handler(Looper.getMainLooper())));
    }

    @Override
    public void didFinishLoadingMap(Map map, CustomMapInfo customMapInfo) {
        this.vmd = map;
        this.customMapInfo = customMapInfo;
        setupMapWhenReady();
    }

    @Override
    public void didFailToLoadMapWithError(Exception error) {
        // vmd then stays null, so setupMapWhenReady never gets past its check and no route is
        // drawn.
        BaseLogger.logError("The venue could not be loaded: " + error);
    }

    @Override
    public void willStartLoadingMapView(MapView mapView) {
        mapViewStarted = true;
        setupMapWhenReady();
    }

    /** The venue loads while the map view starts; the map is set up once both are done. */
    private void setupMapWhenReady() {
        // Example: if the venue finishes first, the call from didFinishLoadingMap returns here
        // because mapViewStarted is false, and the later call from willStartLoadingMapView goes
        // on.
        if (vmd == null || !mapViewStarted) {
            return;
        }
        VMMapViewLoadConfig config = new VMMapViewLoadConfig();
        // Each tileset template is a subpath of TILES_URL.
        config.setVectorTilesetURLTemplate(TILES_URL + "/vector-tiles");
        config.setVectorCommonTilesetURLTemplate(TILES_URL + "/vector-common");
        config.setArtTilesetURLTemplate(TILES_URL + "/art-tiles");
        config.setRasterTilesetURLTemplate(TILES_URL + "/raster_tiles");
        // The indoor floor shown is the one holding START: its waypoint is looked up, then its
        // floor by id. The outdoor floor shown is OUTDOORS. If findWaypointWithId gives null for
        // START, this line throws. List.of gives fixed lists, so they are copied into ArrayLists
        // that can be changed.
        mapView.setupMap(vmd, null, VENUE_ID,
                new ArrayList<>(List.of(vmd.findFloorWithId(vmd.findWaypointWithId(START).getMapFloor().getId()))),
                new ArrayList<>(List.of(vmd.findOutdoorFloorWithId(OUTDOORS))), config);
    }

    @Override
    public void didFinishLoadingMapView(MapView mapView) {
        Waypoint start = vmd.findWaypointWithId(START);
        Waypoint end = vmd.findWaypointWithId(END);
        Waypath waypath = vmd.findWaypathBetweenWaypoints(start, end, new WayfindingOptions(true, false));
        // The steps are built from the waypath together with the custom map info that came with
        // the venue.
        directions = vmd.createTurnByTurnDirectionsForWaypath(waypath, customMapInfo);

        overlay = new VectorWalkingPathOverlay(mapView);
        overlay.setDelegate(this);
        overlay.setStartingWaypoint(start);
        overlay.setEndingWaypoint(end);
        // The waypath and steps are given before togglePathForFloor and onSegmentSelected, which
        // act on that path; the view's current indoor and outdoor floors are what is toggled.
        overlay.setWaypathAndDirections(waypath, new MapDirectionStepList(directions));
        overlay.togglePathForFloor(mapView.getCurrentFloor(), mapView.getCurrentOutdoorFloor());
        // Selects the segment of the first step; an empty step list would make get(0) throw
        // IndexOutOfBoundsException.
        overlay.onSegmentSelected(directions.get(0).getSegment());
    }

    /** A dot on each landmark of the selected step. */
    @Override
    public Bitmap imageForLandmark(Waypoint waypoint) {
        // Decodes the same red circle resource on every call, whatever the waypoint.
        return BitmapFactory.decodeResource(getResources(), R.drawable.red_circle);
    }

    // The map view's lifecycle follows the activity's.
    @Override
    protected void onStart() { super.onStart(); mapView.onStart(); }

    @Override
    protected void onResume() { super.onResume(); mapView.onResume(); }

    /**
     * On the way down the view is paused, stopped and destroyed before the activity, which is the
     * reverse of the start-up order above.
     */
    @Override
    protected void onPause() { mapView.onPause(); super.onPause(); }

    @Override
    protected void onStop() { mapView.onStop(); super.onStop(); }

    @Override
    protected void onDestroy() { mapView.onDestroy(); super.onDestroy(); }

    /**
     * The view's state goes into the same bundle that onCreate later passes back to
     * mapView.onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); mapView.onSaveInstanceState(outState); }

    // What the map view asks and tells: units and buildings may be selected, the camera may move,
    // default images and no callouts.
    @Override public void didFailToLoadMapView(MapView mapView, Exception error) { BaseLogger.logError("The map view could not load: " + error); }
    @Override public Boolean canSelectUnit(MapUnit unit) { return true; }
    @Override public void didSelectBuilding(BaseMapBuilding building) { }
    @Override public Boolean canSelectBuilding(BaseMapBuilding building) { return true; }
    @Override public void didSelectUnit(MapUnit unit) { }
    @Override public void didTapAtCoordinate(LatLng coordinate) { }
    @Override public Boolean shouldChangeCameraPosition(LatLng coordinate, double zoom, double bearing) { return true; }
    @Override public void didChangeCameraPosition(LatLng coordinate, float zoom, double bearing, double tilt) { }
    @Override public void didSelectFloorChangeAnnotation(FloorChangePointAnnotation annotation) { }
    @Override public void didSelectAnnotation(MapAnnotation annotation) { }
    @Override public Bitmap imageForFloorChangeAnnotation(FloorChangePointAnnotation annotation) { return null; }
    @Override public Bitmap imageForPointAnnotation(PointAnnotation annotation) { return null; }
    @Override public Bitmap imageForLandmarkAnnotation(LandmarkAnnotation annotation) { return null; }
    @Override public InfoWindow calloutViewForPointAnnotation(PointAnnotation annotation) { return null; }
    @Override public boolean canShowCalloutViewForPointAnnotation(PointAnnotation annotation) { return false; }
    @Override public void didTapOnMap(LatLng coordinate) { }
    @Override public void didOpenCalloutViewForAnnotation(MapAnnotation annotation) { }
}
