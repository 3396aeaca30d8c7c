/*
 * Tests VMDAssetFileCollection against the bundled test venues in two ways. The four-argument
 * constructor copies a venue into a destination folder, and its file paths then point at the
 * copies. The deprecated two-argument constructor reads the venue straight from the assets.
 * assertSampleVenue is shared with AndroidPlatformTest and VMDUrlFileCollectionTest as the check
 * that a full load of venue_map_sample worked.
 */
package com.fenterio.vmms.android.model;

import android.app.Application;

import com.fenterio.vmms.vmd.enums.MapProvider;
import com.fenterio.vmms.vmd.model.Map;
import com.fenterio.vmms.wayfinding.model.WayfindingOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;

/**
 * The test assets (src/test/assets, packaged with the main ones into the tests' resource package)
 * hold venue_map_sample, a flat VMD 2.0 venue, and venue_map_sample21, a VMD 2.1 venue whose map
 * files sit in the google folder.
 */
@RunWith(RobolectricTestRunner.class)
public class VMDAssetFileCollectionTest {

    /** What a full load of venue_map_sample gives: its floors and a route between two rooms. */
    static void assertSampleVenue(Map map) {
        // A full load is checked by the venue id, building b1's two floors, and a route from a
        // floor 1 room to a floor 2 room. With these options, that route must have 10 waypoints.
        assertEquals("sample_venue", map.getVenueId());
        assertEquals(2, map.getBuildingWithId("b1").getFloors().size());
        assertEquals(10, map.findWaypathBetweenWaypoints(map.findWaypointWithId("node_room101_b1_F1_10"),
                map.findWaypointWithId("node_room202_b1_F2_11"), new WayfindingOptions(true, false)).getWaypoints().size());
    }

    @Test
    public void copiesBundledVenueIntoTheDestinationAndLoadsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String destination = new File(app.getCacheDir(), "sample").getPath();

        // Venue "sample" is copied into the destination folder, so the paths checked below are
        // inside that folder, not inside the assets.
        VMDAssetFileCollection collection = new VMDAssetFileCollection(app.getAssets(), "sample", MapProvider.GOOGLE_MAPS, destination);

        assertEquals(new File(destination, "customMapInfo.json").getPath(), collection.getCustomMapInfoJsonFile().getFilePath());
        Map map = Map.load(collection);
        assertSampleVenue(map);
        // Waypoint descriptions must also come through from the copied files.
        assertEquals("the main entrance", map.findWaypointWithId("node_exit_b1_F1_1").getPublicDescription());
    }

    @Test
    public void deprecatedConstructorReadsTheVenueStraightFromTheAssets() throws Exception {
        Map map = Map.load(new VMDAssetFileCollection(RuntimeEnvironment.getApplication().getAssets(), "venue_map_sample"));

        assertSampleVenue(map);
        assertEquals("the main entrance", map.findWaypointWithId("node_exit_b1_F1_1").getPublicDescription());
    }

    @Test
    public void venue21IsCopiedFromTheProviderFolder() {
        Application app = RuntimeEnvironment.getApplication();
        String destination = new File(app.getCacheDir(), "sample21").getPath();

        // For the 2.1 venue, the files are taken from the provider folder picked by GOOGLE_MAPS.
        // They land directly in the destination folder as map.xml, map.geojson and
        // customMapInfo.json.
        VMDAssetFileCollection collection = new VMDAssetFileCollection(app.getAssets(), "sample21", MapProvider.GOOGLE_MAPS, destination);

        assertEquals(new File(destination, "map.xml").getPath(), collection.getMapXmlFile().getFilePath());
        // This venue has exactly one geojson file.
        assertEquals(1, collection.getMapGeojsonFiles().length);
        assertEquals(new File(destination, "map.geojson").getPath(), collection.getMapGeojsonFiles()[0].getFilePath());
        assertEquals(new File(destination, "customMapInfo.json").getPath(), collection.getCustomMapInfoJsonFile().getFilePath());
    }
}
