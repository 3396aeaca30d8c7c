/*
 * Exercises RasterMapView with a venue set up from a tile base URL when the host starts. The first
 * test checks the order of the drawn layers, the tile URL template, the redraw after a new style,
 * and layer visibility on a floor change. The second test checks that marker taps and unit taps
 * reach the delegate in the expected order. TestHost supplies the activity, the venue, the
 * delegate names it heard, and access to the MapLibre map and style.
 */
package com.fenterio.vmms.android.ui;

import android.graphics.Bitmap;

import com.fenterio.vmms.android.annotations.PointAnnotation;
import com.fenterio.vmms.vmd.model.MapUnit;
import com.fenterio.vmms.wayfinding.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.layers.RasterLayer;
import org.maplibre.android.style.sources.RasterSource;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RasterMapViewTest {
    private TestHost host;
    private RasterMapView view;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        // The tile URL for each floor is derived from this base. For floor_1 it becomes
        // ".../venue/raster_tiles/floor_1/{z}_{x}_{y}_512{ratio}.png".
        host.onStart = v -> v.setupMap(host.vmd, TestHost.VENUE_ID, "https://tiles.invalid/venue");
        view = host.show(new RasterMapView(host.activity), false);
    }

    private Style style() {
        return TestHost.mapStyle(view);
    }

    private boolean click(LatLng point) {
        // Converts the SDK's LatLng into MapLibre's LatLng before clicking on the map. The
        // returned value says whether the click was handled.
        return TestHost.map(view).click(new org.maplibre.android.geometry.LatLng(point.latitude, point.longitude));
    }

    @Test
    public void rasterMapIsDrawnAtSetupAndAgainForANewStyle() throws Exception {
        // The setup produces both loading callbacks, once each and in this order.
        assertEquals(List.of("willStartLoadingMapView", "didFinishLoadingMapView"), host.heard);
        List<String> drawn = TestHost.layerIds(view);
        // The first five layers must come in this order: background, floor_vo_1, the building
        // outlines, the floor's raster, and its icons.
        assertEquals(List.of("background", "floor_vo_1", "building_outlines_building_1", "floor_1", "floor_icons_floor_1"),
                drawn.subList(0, 5));
        assertEquals("https://tiles.invalid/venue/raster_tiles/floor_1/{z}_{x}_{y}_512{ratio}.png",
                ((RasterSource) style().getSource("floor_1")).getTileSet().getTiles()[0]);
        RasterLayer outlines = style().getLayerAs("building_outlines_building_1");
        // Building outlines are drawn at full opacity.
        assertEquals(1f, outlines.getRasterOpacity().value, 0);

        // a style set later clears the map and draws it again
        view.setStyle(TestHost.style());
        // After a new style is set, the map is redrawn with exactly the same layer ids in the same
        // order.
        assertEquals(drawn, TestHost.layerIds(view));

        view.setCurrentFloor(host.floor("floor_2"));
        List<String> ids = TestHost.layerIds(view);
        // The new floor's raster layer sits directly above the building outlines. Only the current
        // floor's layer is visible; floor_1's layer is hidden.
        assertEquals(ids.indexOf("building_outlines_building_1") + 1, ids.indexOf("floor_2"));
        assertEquals("visible", style().getLayer("floor_2").getVisibility().value);
        assertEquals("none", style().getLayer("floor_1").getVisibility().value);
    }

    @Test
    public void rasterMapTakesMarkersAndTaps() throws Exception {
        // The marker is added to a freshly set style.
        view.setStyle(TestHost.style());
        PointAnnotation marker = new PointAnnotation();
        marker.setId("marker_1");
        marker.setFloorId("floor_1");
        marker.setPosition(new LatLng(45.4998, -73.6003));
        marker.setBitmapIcon(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        view.addMarker(marker);
        host.heard.clear();
        // A tap on the marker's position is handled and produces only didSelectAnnotation.
        assertTrue(click(marker.getPosition()));
        assertEquals(List.of("didSelectAnnotation"), host.heard);

        MapUnit room = host.floor("floor_1").getMapUnit("f1_room");
        host.heard.clear();
        click(room.getCenterLocation());
        // A tap at the room's centre produces these three calls in order, and the room becomes the
        // selected unit.
        assertEquals(List.of("didTapOnMap", "canSelectUnit", "didSelectUnit"), host.heard);
        assertSame(room, view.getSelectedUnit());

        view.removeMarker(marker);
        // Removing the marker also removes its image, which is keyed by the marker id, from the
        // style.
        assertNull(style().getImage("marker_1"));
    }
}
