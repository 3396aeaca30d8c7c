/*
 * Drives VectorWalkingPathOverlay on a TestHost vector map as a host app would. A test finds a
 * waypath and turn-by-turn directions with the venue Map and hands them to the overlay, then
 * toggles floors, selects steps, picks route ends by tapping or shows the debug graph. Results are
 * read from the style, by querying GeoJSON sources through each layer's filter, from the map's
 * polylines, and from the overlay's symbols. The symbols are counted by icon image through
 * NativeInterface's SymbolManager. setUp gives each test a fresh host, view and overlay whose
 * delegate answers every landmark with one shared bitmap.
 */
package com.fenterio.vmms.android.ui;

import android.graphics.Bitmap;
import android.util.LongSparseArray;

import com.fenterio.vmms.android.internal.ui.rendering.NativeInterface;
import com.fenterio.vmms.android.ui.wayfinding.VectorWalkingPathOverlay;
import com.fenterio.vmms.vmd.model.CustomMapInfo;
import com.fenterio.vmms.wayfinding.model.LatLng;
import com.fenterio.vmms.wayfinding.model.MapDirectionStep;
import com.fenterio.vmms.wayfinding.model.MapDirectionStepList;
import com.fenterio.vmms.wayfinding.model.WayfindingOptions;
import com.fenterio.vmms.wayfinding.model.Waypath;
import com.fenterio.vmms.wayfinding.model.WaypathSegment;
import com.fenterio.vmms.wayfinding.model.Waypoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.maps.Style;
import org.maplibre.android.plugins.annotation.Symbol;
import org.maplibre.android.plugins.annotation.SymbolManager;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.LineString;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The walking-path overlay on a vector map: a route from the core between the rooms of the test
 * venue's two floors (joined by the elevator), as a host app drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class WalkingPathOverlayTest {
    /**
     * Waypoint ids in the room on floor_1 and the room on floor_2; the route between them goes
     * through the elevator.
     */
    private static final String START = "node_room1_b1_F1_10";
    private static final String END = "node_room2_b1_F2_10";

    private TestHost host;
    private VectorMapView view;
    private VectorWalkingPathOverlay overlay;
    /**
     * Returned for every landmark, so a test can check with assertSame that the delegate's image
     * reached the style.
     */
    private final Bitmap landmarkImage = Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888);
    private Waypath waypath;
    private List<MapDirectionStep> directions;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        view = host.vectorMap(null);
        overlay = new VectorWalkingPathOverlay(view);
        overlay.setDelegate(waypoint -> landmarkImage);
    }

    private Waypoint waypoint(String id) {
        return host.vmd.findWaypointWithId(id);
    }

    private void showRoute() {
        // The route and its steps come from the venue Map; the overlay gets the two ends first,
        // then the path with its step list.
        waypath = host.vmd.findWaypathBetweenWaypoints(waypoint(START), waypoint(END), new WayfindingOptions(true, false));
        directions = host.vmd.createTurnByTurnDirectionsForWaypath(waypath, CustomMapInfo.load(null, host.vmd));
        overlay.setStartingWaypoint(waypoint(START));
        overlay.setEndingWaypoint(waypoint(END));
        overlay.setWaypathAndDirections(waypath, new MapDirectionStepList(directions));
    }

    private Style style() {
        return TestHost.mapStyle(view);
    }

    /** The features of the layer's source that its filter lets through, as "floor geometry". */
    private List<String> drawn(String layerId) {
        // The source is found through the layer, so each result reads as floor id and geometry
        // type, such as "floor_1 LineString".
        Layer layer = style().getLayer(layerId);
        GeoJsonSource source = (GeoJsonSource) style().getSource(layer.getSourceId());
        List<String> drawn = new ArrayList<>();
        for (Feature feature : source.querySourceFeatures(layer instanceof FillLayer ? ((FillLayer) layer).getFilter() : ((LineLayer) layer).getFilter())) {
            drawn.add(feature.getStringProperty("floor_id") + " " + feature.geometry().type());
        }
        return drawn;
    }

    /** The symbols on the map by icon image, each with how many there are. */
    private Map<String, Integer> symbols() throws Exception {
        // The SymbolManager is a private field of NativeInterface, so it is read by reflection.
        Field field = NativeInterface.class.getDeclaredField("symbolManager");
        field.setAccessible(true);
        LongSparseArray<Symbol> all = ((SymbolManager) field.get(view.getMapInterface())).getAnnotations();
        Map<String, Integer> symbols = new HashMap<>();
        for (int i = 0; i < all.size(); i++) {
            // merge counts symbols that share an icon image: two with the same image give 2.
            symbols.merge(all.valueAt(i).getIconImage(), 1, Integer::sum);
        }
        return symbols;
    }

    private int index(String layerId) {
        // Gives -1 when the layer is missing.
        return TestHost.layerIds(view).indexOf(layerId);
    }

    @Test
    public void aRouteShowsWithItsEndsAndFloorChangeMarkersOneFloorAtATime() throws Exception {
        showRoute();
        // drawn as soon as it is set, every floor until one is chosen
        assertEquals(List.of("floor_1 LineString", "floor_1 LineString", "floor_2 LineString", "floor_2 LineString"),
                drawn("waypath_base"));
        // Before any floor is toggled, only the two ends carry markers.
        assertEquals(Map.of(START, 1, END, 1), symbols());

        // Toggling floor_1 keeps only its two path lines, together with their arrow polygons and
        // arrow outlines.
        overlay.togglePathForFloor(host.floor("floor_1"), null);
        assertEquals(List.of("floor_1 LineString", "floor_1 LineString"), drawn("waypath_base"));
        assertEquals(List.of("floor_1 Polygon", "floor_1 Polygon"), drawn("waypath_base_arrows"));
        assertEquals(List.of("floor_1 LineString", "floor_1 LineString"), drawn("waypath_base_arrow_outlines"));
        // under the floor's symbols: the lowest symbol layer
        assertEquals(index("floor_icons_floor_1") - 3, index("waypath_base"));
        // The arrow outlines sit two above the base path.
        assertEquals(index("waypath_base") + 2, index("waypath_base_arrow_outlines"));
        // the elevator the route leaves floor_1 by, with the view rendered into its image
        String continueAt = "end_node_elevator_b1_F1_50";
        assertEquals(Map.of(START, 1, continueAt, 1), symbols());
        Bitmap floorChange = style().getImage(continueAt);
        // The floor change image is 55 dp tall in pixels, rounded: at density 1 it is 55, at
        // density 2 it is 110.
        assertEquals(Math.round(55 * view.getResources().getDisplayMetrics().density), floorChange.getHeight());
        assertTrue(floorChange.getWidth() > 0);

        // The view and the overlay both move to floor_2, and the end marker and elevator arrival
        // replace the start and departure markers.
        view.setCurrentFloor(host.floor("floor_2"));
        overlay.togglePathForFloor(host.floor("floor_2"), null);
        assertEquals(List.of("floor_2 LineString", "floor_2 LineString"), drawn("waypath_base"));
        assertEquals(Map.of(END, 1, "end_node_elevator_b1_F2_50", 1), symbols());
    }

    @Test
    public void aSelectedStepIsHighlightedWithItsLandmarkAndTheCameraFitsIt() throws Exception {
        showRoute();
        overlay.togglePathForFloor(host.floor("floor_1"), null);
        WaypathSegment first = directions.get(0).getSegment();
        // The first step's segment is selected as the active part of the route.
        overlay.onSegmentSelected(first);

        assertEquals(List.of("floor_1 LineString"), drawn("active_waypath"));
        assertEquals(List.of("floor_1 LineString"), drawn("active_waypath_arrow_outlines"));
        // The active path sits directly above the base arrow outlines, with its own arrow outlines
        // two above it.
        assertEquals(index("waypath_base_arrow_outlines") + 1, index("active_waypath"));
        assertEquals(index("active_waypath") + 2, index("active_waypath_arrow_outlines"));
        // the landmark with the delegate's image
        String landmark = first.getLandmarks().get(0).getFirstNamesake().getId();
        assertEquals(Integer.valueOf(1), symbols().get(landmark));
        // The landmark symbol uses the image the delegate returned.
        assertSame(landmarkImage, style().getImage(landmark));
        // the camera faces along the first step, centred on it
        CameraPosition camera = TestHost.map(view).getCameraPosition();
        assertEquals(45.49985, camera.target.getLatitude(), 1e-5);
        assertEquals(-73.59995, camera.target.getLongitude(), 1e-5);
        // Bearing 90 faces east, the way the first step runs.
        assertEquals(90, camera.bearing, 0.01);

        // the next step takes the place of the first, its landmark (the same elevator) that of the first's
        overlay.onSegmentSelected(directions.get(1).getSegment());
        // The active source now holds the second step, whose line starts at longitude -73.5997.
        Feature line = ((GeoJsonSource) style().getSource("active_waypath")).querySourceFeatures(null).get(0);
        assertEquals(-73.5997, ((LineString) line.geometry()).coordinates().get(0).longitude(), 1e-9);
        assertEquals(Integer.valueOf(1), symbols().get(landmark));
        // a floor change step only takes the landmarks away
        overlay.onSegmentSelected(directions.get(2).getSegment());
        // After a floor change step, no symbol for the landmark is left.
        assertNull(symbols().get(landmark));
    }

    @Test
    public void theRoutesEndsArePickedByTapping() throws Exception {
        // The floor is set on the overlay alone; the view stays on floor_1.
        overlay.setCurrentFloor(host.floor("floor_1"));
        LatLng inRoom1 = host.floor("floor_1").getMapUnit("f1_room").getCenterLocation();
        overlay.didTapAtCoordinate(inRoom1);
        // A tap is ignored while point selection is off.
        assertNull(overlay.getStartingWaypoint());

        overlay.setSelectingPoints(true);
        // A tap on f1_room picks START, the waypoint in that room.
        overlay.didTapUnitAtLocation(host.floor("floor_1").getMapUnit("f1_room"), inRoom1);
        assertSame(waypoint(START), overlay.getStartingWaypoint());
        // the start again is no end
        overlay.didTapAtCoordinate(inRoom1);
        assertNull(overlay.getEndingWaypoint());

        overlay.setCurrentFloor(host.floor("floor_2"));
        overlay.didTapAtCoordinate(host.floor("floor_2").getMapUnit("f2_room").getCenterLocation());
        // After moving the overlay to floor_2, a tap in f2_room picks END, and each end then shows
        // one marker.
        assertSame(waypoint(END), overlay.getEndingWaypoint());
        assertEquals(Map.of(START, 1, END, 1), symbols());
    }

    @Test
    public void theDebugGraphShowsForTheGivenFloorsOnly() throws Exception {
        // The debug graph covers all waypoints and only the floors passed in.
        overlay.setDisplayAllWaypoints(true);
        overlay.showDebugWaypointsForFloors(host.indoorFloors("floor_1"), host.outdoorFloors());
        // each of floor_1's three edges from both ends, a red circle on each of its waypoints
        assertEquals(6, TestHost.map(view).getPolylines().size());
        assertEquals(Map.of(START, 1, "node_hall_b1_F1_2", 1, "node_hall_b1_F1_3", 1, "node_elevator_b1_F1_50", 1), symbols());
        host.heard.clear();
        // A tap at this point reports only an annotation selection, with no map tap.
        TestHost.map(view).click(new org.maplibre.android.geometry.LatLng(45.49985, -73.5997));
        assertEquals(List.of("didSelectAnnotation"), host.heard);

        overlay.showDebugWaypointsForFloors(host.indoorFloors("floor_2"), new ArrayList<>());
        // Showing floor_2 alone empties floor_1's path list, and no symbols show while the view is
        // still on floor_1.
        assertTrue(overlay.getPaths().get("floor_1").isEmpty());
        assertEquals(6, TestHost.map(view).getPolylines().size());
        assertTrue(symbols().isEmpty());
        view.setCurrentFloor(host.floor("floor_2"));
        // Once the view shows floor_2, four symbols with distinct images appear; back on floor_1
        // none are left.
        assertEquals(4, symbols().size());
        view.setCurrentFloor(host.floor("floor_1"));
        assertTrue(symbols().isEmpty());
    }

    @Test
    public void aRouteIsClearedOrResetWithItsMarkers() throws Exception {
        showRoute();
        overlay.togglePathForFloor(host.floor("floor_1"), null);
        overlay.onSegmentSelected(directions.get(0).getSegment());

        // Both sources stay in the style but hold no features, and every marker is gone.
        overlay.removeMarkersAndPaths();
        assertTrue(symbols().isEmpty());
        assertTrue(((GeoJsonSource) style().getSource("waypath")).querySourceFeatures(null).isEmpty());
        assertTrue(((GeoJsonSource) style().getSource("active_waypath")).querySourceFeatures(null).isEmpty());

        showRoute();
        overlay.togglePathForFloor(host.floor("floor_1"), null);
        // reset also drops the waypath and the starting waypoint, beyond clearing what is drawn.
        overlay.reset();
        assertTrue(symbols().isEmpty());
        assertTrue(((GeoJsonSource) style().getSource("waypath")).querySourceFeatures(null).isEmpty());
        assertNull(overlay.getWaypath());
        assertNull(overlay.getStartingWaypoint());
    }
}
