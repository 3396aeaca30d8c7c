/*
 * Checks VectorMapView end to end under Robolectric. Each test gets a fresh TestHost, lets it show
 * a view set up on floor_1 and the outdoor floor, then drives the view's public calls. It reads
 * back the resulting MapLibre style, camera, annotations and polylines, along with the delegate
 * calls the host recorded. Stacking is checked through indices in the style's layer list. What a
 * layer shows is checked by querying its GeoJSON source with that layer's own filter. Each test
 * assigns the view field before using the helpers that read it.
 */
package com.fenterio.vmms.android.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.SizeF;

import com.fenterio.vmms.android.annotations.FloorAnnotation;
import com.fenterio.vmms.android.annotations.PointAnnotation;
import com.fenterio.vmms.android.annotations.Polyline;
import com.fenterio.vmms.android.model.Styling.VenueLayerStyle;
import com.fenterio.vmms.vmd.model.MapBuilding;
import com.fenterio.vmms.vmd.model.MapUnit;
import com.fenterio.vmms.wayfinding.model.LatLng;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.layers.BackgroundLayer;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.RasterSource;
import org.maplibre.android.style.sources.VectorSource;
import org.maplibre.geojson.Feature;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VectorMapViewTest {
    /**
     * Holds the PNG written by the image test; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private TestHost host;
    /**
     * Assigned by each test; style, layer, visibility, query and click all read it.
     */
    private VectorMapView view;

    @Before
    public void setUp() throws Exception {
        // A new host per test, so heard is empty and onStart does nothing until a test sets it.
        host = new TestHost();
    }

    private Style style() {
        return TestHost.mapStyle(view);
    }

    private <T extends Layer> T layer(String id) {
        // getLayerAs casts to whatever type the caller assigns to, so the declared local type
        // picks the layer class.
        return style().getLayerAs(id);
    }

    private String visibility(String id) {
        // The layout visibility is either "visible" or "none".
        return style().getLayer(id).getVisibility().value;
    }

    /**
     * Lists one property of every feature in the source that passes the named layer's filter. Any
     * layer that is neither a fill nor a line is treated as a symbol layer.
     */
    private List<String> query(String sourceId, String layerId, String property) {
        List<String> values = new ArrayList<>();
        Object layer = style().getLayer(layerId);
        GeoJsonSource source = (GeoJsonSource) style().getSource(sourceId);
        for (Feature feature : source.querySourceFeatures(layer instanceof FillLayer ? ((FillLayer) layer).getFilter()
                : layer instanceof LineLayer ? ((LineLayer) layer).getFilter() : ((SymbolLayer) layer).getFilter())) {
            values.add(feature.getStringProperty(property));
        }
        return values;
    }

    private boolean click(LatLng point) {
        // Converts the venue model's LatLng to MapLibre's before clicking; the returned boolean
        // comes from the map's click.
        return TestHost.map(view).click(new org.maplibre.android.geometry.LatLng(point.latitude, point.longitude));
    }

    /**
     * Generic so that a PointAnnotation comes back as a PointAnnotation; it sets id, floor and
     * position on the given object and returns that same object.
     */
    private static <T extends FloorAnnotation> T marker(T annotation, String id, String floorId, double lat, double lng) {
        annotation.setId(id);
        annotation.setFloorId(floorId);
        annotation.setPosition(new LatLng(lat, lng));
        return annotation;
    }

    @Test
    public void showsTheVenueBuildingsFloorsAndCommonLayersThenTellsTheDelegate() throws Exception {
        // With no VenueStyle the view writes its own base style, which is what this test inspects.
        view = host.vectorMap(null);

        // Loading a set-up map gives exactly these two delegate calls, in this order.
        assertEquals(List.of("willStartLoadingMapView", "didFinishLoadingMapView"), host.heard);
        List<String> ids = TestHost.layerIds(view);
        // the base style the view writes itself gets a background below the venue
        assertTrue(style().getLayer("background") instanceof BackgroundLayer);
        // The three lowest layers are the background, the venue fill and the venue outline.
        assertEquals(List.of("background", "venue", "outlines_venue"), ids.subList(0, 3));
        // its sprite (the class-named icons) is unpacked from the assets
        String baseStyle = new String(Files.readAllBytes(Paths.get(URI.create(style().getUri()))), StandardCharsets.UTF_8);
        String sprite = new JSONObject(baseStyle).getString("sprite");
        assertTrue(new JSONObject(new String(Files.readAllBytes(Paths.get(URI.create(sprite + ".json"))), StandardCharsets.UTF_8)).has("icon-elevator"));
        assertTrue(new File(URI.create(sprite + "@2x.png")).exists());
        // fills bottom up: outdoor floor, building footprint, indoor floor; then every symbol layer
        assertEquals(ids.indexOf("floor_openings_floor_vo_1") + 1, ids.indexOf("building_outlines_building_1"));
        assertEquals(ids.indexOf("outlines_building_outlines_building_1") + 1, ids.indexOf("floor_outlines_floor_1"));
        assertEquals(ids.indexOf("floor_openings_floor_1") + 1, ids.indexOf("floor_icons_floor_1"));
        // The outdoor floor's icons sit above floor_1's amenities, so symbol layers of every floor
        // stay above all fills.
        assertTrue(ids.indexOf("floor_icons_floor_vo_1") > ids.indexOf("floor_amenities_floor_1"));

        FillLayer rooms = layer("floor_rooms_floor_1");
        assertEquals("floor_1", rooms.getSourceLayer());
        assertEquals("https://tiles.invalid/vector/floor_1/{z}_{x}_{y}.mvt",
                ((VectorSource) style().getSource("floor_1")).getTileSet().getTiles()[0]);
        assertEquals(List.of("f1_room"), query("geojson_floor_1", "outlines_floor_rooms_floor_1", "feature_id"));
        // Floor labels and amenities come from shared common sources, and each floor's layer
        // filter picks that floor's features out of them.
        assertEquals(List.of("Room 1"), query("geojson_common_labels", "floor_labels_floor_1", "NAME"));
        assertEquals(List.of("Info Desk"), query("geojson_common_amenities", "floor_amenities_floor_1", "NAME"));
        // Building labels are read under "name", not "NAME" as on floor labels.
        assertEquals(List.of("Main Hall"), query("building_common_building_1", "building_labels_building_1", "name"));
        // a building's label is hidden while one of its floors is shown
        assertEquals("none", visibility("building_labels_building_1"));
    }

    @Test
    public void changingFloorsLeavesOnlyTheActiveFloorsLayersVisible() {
        view = host.vectorMap(null);

        // setCurrentFloor swaps the visibility of whole floors: floor_2's fill and label layers
        // appear, and floor_1's are hidden.
        view.setCurrentFloor(host.floor("floor_2"));
        assertSame(host.floor("floor_2"), view.getCurrentFloor());
        assertEquals("visible", visibility("floor_rooms_floor_2"));
        assertEquals("visible", visibility("floor_labels_floor_2"));
        assertEquals("none", visibility("floor_rooms_floor_1"));
        assertEquals("none", visibility("floor_labels_floor_1"));

        // An empty indoor list hides every indoor floor, while the outdoor floor stays visible.
        view.setActiveIndoorFloors(new ArrayList<>());
        assertEquals("none", visibility("floor_rooms_floor_2"));
        assertEquals("visible", visibility("floor_walkways_floor_vo_1"));

        // Hiding the outdoor floor too, then showing it again through setCurrentOutdoorFloor, also
        // brings back the building label, since no indoor floor of the building is shown.
        view.setActiveOutdoorFloors(new ArrayList<>());
        assertEquals("none", visibility("floor_walkways_floor_vo_1"));
        view.setCurrentOutdoorFloor(host.outdoors());
        assertEquals("visible", visibility("floor_walkways_floor_vo_1"));
        assertEquals("visible", visibility("building_labels_building_1"));
    }

    @Test
    public void cameraTakesPositionsSetBeforeAndAfterLoadAndFitsAFloor() {
        // The setup is spelled out here instead of calling vectorMap, so that a camera call can
        // fall between onCreate and idling the looper.
        host.onStart = v -> v.setupMap(host.vmd, null, TestHost.VENUE_ID, host.indoorFloors("floor_1"), host.outdoorFloors(), TestHost.config());
        view = new VectorMapView(host.activity);
        host.activity.setContentView(view);
        view.onCreate(null, host.delegate);
        // Arguments are target, bearing 30 and zoom 19. This call comes before the looper runs, so
        // the delegate hears it at once, and the camera must still hold it after loading.
        view.setMapPosition(new LatLng(45.5001, -73.6002), 30, 19);
        // Only the camera call is heard, so willStartLoadingMapView has not yet been delivered at
        // this point.
        assertEquals(List.of("didChangeCameraPosition"), host.heard);

        ShadowLooper.idleMainLooper();
        MapLibreMap map = TestHost.map(view);
        CameraPosition camera = map.getCameraPosition();
        assertEquals(45.5001, camera.target.getLatitude(), 1e-9);
        assertEquals(-73.6002, camera.target.getLongitude(), 1e-9);
        assertEquals(19, camera.zoom, 1e-9);
        assertEquals(30, camera.bearing, 1e-9);

        // The zoom bounds pass straight through to the map and later limit fixCameraToFloor.
        view.setMinZoom(17);
        view.setMaxZoom(20);
        assertEquals(17, map.getMinZoomLevel(), 0);
        assertEquals(20, map.getMaxZoomLevel(), 0);
        view.setTiltEnabled(false);
        assertFalse(map.getUiSettings().isTiltGesturesEnabled());

        // Cleared so that only this move's delegate calls are compared.
        host.heard.clear();
        view.setMapPosition(new LatLng(45.4999, -73.5999), 10, 18.5);
        assertEquals(List.of("didChangeCameraPosition"), host.heard);
        assertEquals(45.4999, ((LatLng) host.lastArgument.get("didChangeCameraPosition")).latitude, 1e-9);
        assertEquals(18.5, map.getCameraPosition().zoom, 1e-9);
        // The four-argument form on the map interface adds tilt, here 45.
        view.getMapInterface().setMapPosition(new LatLng(45.4999, -73.5999), 10, 18.5, 45);
        assertEquals(45, map.getCameraPosition().tilt, 1e-9);

        // Fits floor_1 into a 400 by 800 area with bearing 0. The camera centres on 45.5, -73.6,
        // the zoom stays within the 17 to 20 bounds set above, and the delegate hears the new
        // centre.
        view.fixCameraToFloor(host.floor("floor_1"), new SizeF(400, 800), 0f, false);
        camera = map.getCameraPosition();
        assertEquals(45.5, camera.target.getLatitude(), 1e-9);
        assertEquals(-73.6, camera.target.getLongitude(), 1e-9);
        assertEquals(0, camera.bearing, 1e-9);
        assertTrue(camera.zoom > 17 && camera.zoom <= 20);
        assertEquals(45.5, ((LatLng) host.lastArgument.get("didChangeCameraPosition")).latitude, 1e-9);
    }

    @Test
    public void aTapOnAUnitSelectsItAndSelectionCallsReachTheDelegate() throws Exception {
        // With the style file loaded, the selection colour #00aa00 comes from venue-style.json.
        view = host.vectorMap(TestHost.style());
        MapUnit room = host.floor("floor_1").getMapUnit("f1_room");
        MapUnit elevator = host.floor("floor_1").getMapUnit("f1_elevator");
        host.heard.clear();

        assertTrue(click(room.getCenterLocation()));
        // A tap on a unit reports the tap, asks permission and then reports the selection, in that
        // order.
        assertEquals(List.of("didTapOnMap", "canSelectUnit", "didSelectUnit"), host.heard);
        assertSame(room, host.lastArgument.get("didSelectUnit"));
        assertSame(room, view.getSelectedUnit());
        // Selection is drawn as its own fill layer, whose filter names the selected unit's id.
        FillLayer selected = layer("floor_selected_unit_floor_1");
        assertEquals(Color.parseColor("#00aa00"), selected.getFillColorAsInt());
        assertTrue(selected.getFilter().toString().contains("\"f1_room\""));
        // drawn over the floor's fills, under its symbols
        List<String> ids = TestHost.layerIds(view);
        // The selection layer sits directly above floor_1's last fill layer, openings.
        assertEquals(ids.indexOf("floor_openings_floor_1") + 1, ids.indexOf("floor_selected_unit_floor_1"));

        host.heard.clear();
        // A unit on floor_2, while floor_1 is current, is dropped without any delegate call.
        view.selectUnit(host.floor("floor_2").getMapUnit("f2_room"));
        assertTrue(host.heard.isEmpty());
        view.selectUnit(elevator);
        assertEquals(List.of("canSelectUnit", "didSelectUnit"), host.heard);
        assertTrue(((FillLayer) layer("floor_selected_unit_floor_1")).getFilter().toString().contains("\"f1_elevator\""));
        // Clearing the selection removes the layer from the style rather than emptying its filter.
        view.setSelectedUnit(null);
        assertNull(style().getLayer("floor_selected_unit_floor_1"));

        MapBuilding building = host.vmd.getBuildingWithId("building_1");
        host.heard.clear();
        view.selectBuilding(building);
        assertEquals(List.of("canSelectBuilding", "didSelectBuilding"), host.heard);
        host.canSelectBuilding = false;
        host.heard.clear();
        // With canSelectBuilding answering false, only the question is heard and didSelectBuilding
        // never follows.
        view.selectBuilding(building);
        assertEquals(List.of("canSelectBuilding"), host.heard);
    }

    @Test
    public void markersShowAsSymbolsAndAClickOnOneReachesTheDelegate() {
        view = host.vectorMap(null);
        Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        PointAnnotation marker = marker(new PointAnnotation(), "marker_1", "floor_1", 45.4998, -73.6003);
        marker.setBitmapIcon(icon);
        view.addMarker(marker);
        // The marker's bitmap is added to the style under the marker's id, and the symbol refers
        // to it by that id.
        assertSame(icon, style().getImage("marker_1"));
        assertEquals("marker_1", marker.getSymbol().getIconImage());
        assertEquals(45.4998, marker.getSymbol().getLatLng().getLatitude(), 0);

        // A plain FloorAnnotation has no bitmap, so its image is registered beforehand under the
        // same key as its id.
        FloorAnnotation pin = marker(new FloorAnnotation(), "pin", "floor_1", 45.4999, -73.6003);
        Bitmap pinImage = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        view.setImageForKey(pinImage, "pin");
        view.addMarker(pin);
        assertEquals("pin", pin.getSymbol().getIconImage());
        assertSame(pinImage, style().getImage("pin"));

        host.heard.clear();
        assertTrue(click(marker.getPosition()));
        // A tap on a marker reports only the annotation selection, with no didTapOnMap.
        assertEquals(List.of("didSelectAnnotation"), host.heard);
        assertSame(marker, host.lastArgument.get("didSelectAnnotation"));

        view.removeMarker(marker);
        // Removing the marker also drops its image from the style.
        assertNull(style().getImage("marker_1"));
        host.heard.clear();
        click(marker.getPosition());
        // Once the marker is removed, the same tap falls through to a plain map tap.
        assertEquals("didTapOnMap", host.heard.get(0));
        assertFalse(host.heard.contains("didSelectAnnotation"));
    }

    @Test
    public void floorMarkersShowOnlyWhileTheirFloorIsActive() {
        view = host.vectorMap(null);
        PointAnnotation marker = marker(new PointAnnotation(), "upstairs", "floor_2", 45.4998, -73.6003);
        marker.setBitmapIcon(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        view.addMarker(marker);
        // The marker's floor, floor_2, is not the current floor, so no symbol is created yet.
        assertNull(marker.getSymbol());

        view.setCurrentFloor(host.floor("floor_2"));
        assertNotNull(marker.getSymbol());
        org.maplibre.android.plugins.annotation.Symbol shown = marker.getSymbol();
        // the same floor again changes nothing
        view.setCurrentFloor(host.floor("floor_2"));
        assertSame(shown, marker.getSymbol());
        host.heard.clear();
        click(marker.getPosition());
        assertEquals(List.of("didSelectAnnotation"), host.heard);

        // Leaving floor_2 takes the marker off the map, so the tap no longer selects it; coming
        // back shows it again.
        view.setCurrentFloor(host.floor("floor_1"));
        host.heard.clear();
        click(marker.getPosition());
        assertFalse(host.heard.contains("didSelectAnnotation"));

        view.setCurrentFloor(host.floor("floor_2"));
        host.heard.clear();
        click(marker.getPosition());
        assertEquals(List.of("didSelectAnnotation"), host.heard);
    }

    @Test
    public void polylinesTakeThePathOrTheHighlightedPathStyle() throws Exception {
        view = host.vectorMap(TestHost.style());
        // Two points on the same latitude, 0.0005 degrees of longitude apart.
        List<LatLng> points = List.of(new LatLng(45.4998, -73.6003), new LatLng(45.4998, -73.5998));
        Polyline plain = new Polyline(points, "floor_1");
        Polyline highlighted = new Polyline(points, "floor_1");
        highlighted.setHighlighted(true);
        view.addPolyline(plain);
        view.addPolyline(highlighted);

        // The map keeps polylines in the order they were added.
        assertEquals(List.of(plain.getPolyline(), highlighted.getPolyline()), TestHost.map(view).getPolylines());
        assertEquals(-73.5998, plain.getPolyline().getPoints().get(1).getLongitude(), 0);
        // The plain path style (#0000ff, alpha 0.5, width 3) and the highlighted one (#ff0000,
        // alpha 0.9, width 6) both come from venue-style.json.
        assertEquals(Color.parseColor("#0000ff"), plain.getPolyline().getColor());
        assertEquals(0.5f, plain.getPolyline().getAlpha(), 0);
        assertEquals(3f, plain.getPolyline().getWidth(), 0);
        assertEquals(Color.parseColor("#ff0000"), highlighted.getPolyline().getColor());
        assertEquals(0.9f, highlighted.getPolyline().getAlpha(), 0);
        assertEquals(6f, highlighted.getPolyline().getWidth(), 0);

        view.removePolyline(plain);
        // Removing one polyline leaves the other in place.
        assertEquals(List.of(highlighted.getPolyline()), TestHost.map(view).getPolylines());
    }

    @Test
    public void aStyleFileStylesTheMapWhetherGivenToSetupMapOrToSetStyle() throws Exception {
        view = host.vectorMap(TestHost.style());
        // The background colour is kept as an rgba string; 16, 32, 48 are the hex components 0x10,
        // 0x20, 0x30.
        assertEquals("rgba(16, 32, 48, 1.0)", ((BackgroundLayer) layer("background")).getBackgroundColor().value);
        assertEquals(Color.parseColor("#203040"), ((FillLayer) layer("venue")).getFillColorAsInt());
        assertEquals(Color.parseColor("#aa0000"), ((FillLayer) layer("floor_rooms_floor_1")).getFillColorAsInt());

        // A new host and view, loaded without the style file, so the room fill starts from the
        // view's own colour.
        host = new TestHost();
        view = host.vectorMap(null);
        assertFalse(((FillLayer) layer("floor_rooms_floor_1")).getFillColorAsInt() == Color.parseColor("#aa0000"));
        // setStyle after loading restyles the layers that already exist: fill, outline colour and
        // label text size.
        view.setStyle(TestHost.style());
        assertEquals(Color.parseColor("#aa0000"), ((FillLayer) layer("floor_rooms_floor_1")).getFillColorAsInt());
        // The expected line colour goes through PropertyFactory so that both sides carry the same
        // colour value form.
        assertEquals(PropertyFactory.lineColor(Color.parseColor("#550000")).value,
                ((LineLayer) layer("outlines_floor_rooms_floor_1")).getLineColor().value);
        assertEquals(14f, ((SymbolLayer) layer("floor_labels_floor_1")).getTextSize().value, 0);
    }

    @Test
    public void unitAndBuildingStylesAddAndRemoveTheirOwnLayers() {
        view = host.vectorMap(null);
        MapUnit room = host.floor("floor_1").getMapUnit("f1_room");
        MapBuilding building = host.vmd.getBuildingWithId("building_1");

        // A unit fill style adds a fill layer and its outline named
        // custom_shape_style_<unit>_<floor>, placed directly above floor_1's openings.
        view.setStyleForMapUnit(VenueLayerStyle.createWithFillColorValue(0xFF123456), room);
        List<String> ids = TestHost.layerIds(view);
        int openings = ids.indexOf("floor_openings_floor_1");
        assertEquals(List.of("custom_shape_style_f1_room_floor_1", "outlines_custom_shape_style_f1_room_floor_1"),
                ids.subList(openings + 1, openings + 3));
        assertEquals(0xFF123456, ((FillLayer) layer("custom_shape_style_f1_room_floor_1")).getFillColorAsInt());
        // The custom layer's filter lets through only the styled unit.
        assertEquals(List.of("f1_room"), query("geojson_floor_1", "custom_shape_style_f1_room_floor_1", "feature_id"));

        // A text style adds a label layer directly above floor_1's labels, with the given text and
        // size.
        view.setStyleForMapUnit(VenueLayerStyle.createWithTextPropertiesValue("Lab", 20f, 0xFF654321, null, null), room);
        ids = TestHost.layerIds(view);
        assertEquals(ids.indexOf("floor_labels_floor_1") + 1, ids.indexOf("custom_label_style_f1_room_floor_1"));
        SymbolLayer label = layer("custom_label_style_f1_room_floor_1");
        assertEquals("Lab", label.getTextField().value);
        assertEquals(20f, label.getTextSize().value, 0);

        // Removing the unit's style drops both the shape layers and the label layer.
        view.removeStyleForMapUnit(room);
        assertFalse(TestHost.layerIds(view).stream().anyMatch(id -> id.contains("style_f1_room")));

        // A building style has no floor in its id and sits directly above the building outline.
        view.setStyleForBuilding(VenueLayerStyle.createWithFillColorValue(0xFF0000AA), building);
        ids = TestHost.layerIds(view);
        assertEquals(ids.indexOf("outlines_building_outlines_building_1") + 1, ids.indexOf("custom_shape_style_building_1"));
        assertEquals(List.of("building_1"), query("geojson_building_1", "custom_shape_style_building_1", "feature_id"));
        view.removeStyleForBuilding(building);
        assertNull(style().getLayer("custom_shape_style_building_1"));
    }

    @Test
    public void aBuildingStyleSetBeforeTheVenueIsDrawnIsAppliedOnceItIs() {
        MapBuilding building = host.vmd.getBuildingWithId("building_1");
        // The style is set inside the hook before setupMap, so no venue layers exist yet when it
        // is given.
        host.onStart = v -> {
            v.setStyleForBuilding(VenueLayerStyle.createWithFillColorValue(0xFF0000AA), building);
            v.setupMap(host.vmd, null, TestHost.VENUE_ID, host.indoorFloors("floor_1"), host.outdoorFloors(), TestHost.config());
        };
        // withVmd is true here, so onCreate also receives the venue Map.
        view = host.show(new VectorMapView(host.activity), true);

        assertEquals(0xFF0000AA, ((FillLayer) layer("custom_shape_style_building_1")).getFillColorAsInt());
    }

    @Test
    public void backgroundAlphaAndImagesReachTheStyle() throws Exception {
        view = host.vectorMap(null);
        BackgroundLayer background = layer("background");
        // Alpha 0 sets the opacity to 0 and hides the layer; 0.5 sets the opacity and shows it
        // again.
        view.setBackgroundAlpha(0f);
        assertEquals(0f, background.getBackgroundOpacity().value, 0);
        assertEquals("none", background.getVisibility().value);
        view.setBackgroundAlpha(0.5f);
        assertEquals(0.5f, background.getBackgroundOpacity().value, 0);
        assertEquals("visible", background.getVisibility().value);

        File png = temp.newFile("icon.png");
        // A 3 by 5 image, so the width and height checks below also show the two are not swapped.
        ImageIO.write(new BufferedImage(3, 5, BufferedImage.TYPE_INT_ARGB), "png", png);
        view.setImageForKey(png.getPath(), "from_path");
        view.setImageForKey("file://" + png.getPath(), "from_uri");
        assertEquals(5, style().getImage("from_path").getHeight());
        assertEquals(3, style().getImage("from_uri").getWidth());
    }

    @Test
    public void rasterLayersOnAVectorMapAreClearedAndLoadedAgain() throws Exception {
        view = host.vectorMap(TestHost.style());
        List<String> ids = TestHost.layerIds(view);
        // The outdoor raster layer sits directly above the venue outline. Its tile URL is the art
        // template, then floor_vo_1, then "{z}_{x}_{y}_512{ratio}.png".
        assertEquals(ids.indexOf("outlines_venue") + 1, ids.indexOf("outdoors"));
        assertEquals("https://tiles.invalid/art/floor_vo_1/{z}_{x}_{y}_512{ratio}.png",
                ((RasterSource) style().getSource("outdoors")).getTileSet().getTiles()[0]);
        assertNotNull(style().getLayer("floor_shadows_floor_1"));

        view.clearRasterStyles();
        // Clearing raster styles removes their layers and their sources.
        assertFalse(TestHost.layerIds(view).stream().anyMatch(id -> id.startsWith("outdoors") || id.startsWith("floor_shadows")));
        assertNull(style().getSource("floor_shadows_floor_1"));

        view.loadRasterStylesForVenue();
        // Loading again puts the venue raster back in the same place, and the floor's shadow layer
        // goes directly above the layer passed in, here floor_rooms_floor_1.
        view.loadRasterStylesForFloor(host.floor("floor_1"), layer("floor_rooms_floor_1"));
        ids = TestHost.layerIds(view);
        assertEquals(ids.indexOf("outlines_venue") + 1, ids.indexOf("outdoors"));
        assertEquals(ids.indexOf("floor_rooms_floor_1") + 1, ids.indexOf("floor_shadows_floor_1"));
    }

    @Test
    public void clearTileCacheEmptiesTheMapAndEveryFloorIsDrawnAgainLater() throws Exception {
        view = host.vectorMap(TestHost.style());
        view.setCurrentFloor(host.floor("floor_2"));

        view.clearTileCache();
        // Only the background is left, with no sources at all.
        assertEquals(List.of("background"), TestHost.layerIds(view));
        assertTrue(style().getSources().isEmpty());

        // setStyle draws the current floor, floor_2, again; floor_1 is drawn again with its
        // shadows when it becomes current.
        view.setStyle(TestHost.style());
        assertNotNull(style().getLayer("floor_rooms_floor_2"));
        assertNotNull(style().getSource("geojson_floor_2"));
        view.setCurrentFloor(host.floor("floor_1"));
        assertEquals("visible", visibility("floor_rooms_floor_1"));
        assertNotNull(style().getSource("geojson_floor_1"));
        assertNotNull(style().getLayer("floor_shadows_floor_1"));
    }
}
