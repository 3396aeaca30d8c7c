/*
 * Checks location lookups and the raw data accessors on the sample venue. A point inside the
 * lecture hall must resolve to the lecture hall's waypoint through both Map.findClosestWaypoint
 * and WalkingPathOverlayUtil, and to unit b1_1_room_101 through VMDUtil. The second test compares
 * the version probe and the geojson and XML getters against the files on disk.
 */
package com.fenterio.vmms.util;

import com.fenterio.vmms.TestVenue;
import com.fenterio.vmms.vmd.enums.GeojsonFile;
import com.fenterio.vmms.vmd.model.BaseMapBuildingFloor;
import com.fenterio.vmms.vmd.model.Map;
import com.fenterio.vmms.wayfinding.model.LatLng;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static com.fenterio.vmms.TestVenue.LECTURE_HALL;
import static org.junit.Assert.assertEquals;

public class LookupTest {

    @Test
    public void closestWaypointAndUnitAtALocation() throws Exception {
        Map map = TestVenue.load();
        // Lies just south of the lecture hall node, which sits at latitude 45.50004.
        LatLng inLectureHall = new LatLng(45.50003, -73.59990);
        // Only level 1 is searched for a unit containing the point.
        List<BaseMapBuildingFloor> level1 = Arrays.asList(map.findFloorWithId("b1_1"));

        assertEquals(LECTURE_HALL, map.findClosestWaypoint(inLectureHall, "b1_1").getId());
        assertEquals(LECTURE_HALL, WalkingPathOverlayUtil.findClosestWaypointAtLocation(inLectureHall, "b1_1", map).getId());
        assertEquals("b1_1_room_101", VMDUtil.findMapUnitContainingLocation(inLectureHall, level1).getId());
    }

    @Test
    public void versionProbeAndRawDataForRenderers() throws Exception {
        Map map = TestVenue.load();
        // Both files are trimmed, so the getters below must return their content without leading
        // or trailing whitespace.
        String geojson = new String(Files.readAllBytes(new File(TestVenue.folder(), "map.geojson").toPath())).trim();
        String xml = new String(Files.readAllBytes(new File(TestVenue.folder(), "map.xml").toPath())).trim();

        try (InputStream in = new FileInputStream(new File(TestVenue.folder(), "map.xml"))) {
            // The version is read straight from the XML stream, without loading a Map.
            assertEquals(2.0, VMDUtil.getVMDVersion(in), 0);
        }
        assertEquals(geojson, map.getGeoJsonString(GeojsonFile.MAIN_MAP));
        // The venue has only the general geojson file.
        assertEquals("{\"type\":\"FeatureCollection\",\"features\":[]}", map.getGeoJsonString(GeojsonFile.WAYFINDING));
        // Looking the source up by file name gives the same text as asking for MAIN_MAP.
        assertEquals(geojson, map.getGeoJsonRawSource("map.geojson"));
        assertEquals(xml, map.getMapXmlFile());
    }
}
