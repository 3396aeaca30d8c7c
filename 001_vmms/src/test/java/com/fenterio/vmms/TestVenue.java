package com.fenterio.vmms;

import com.fenterio.vmms.vmd.model.Map;
import com.fenterio.vmms.vmd.model.VMDFileCollection;
import com.fenterio.vmms.wayfinding.model.WayfindingOptions;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertEquals;

/**
 * The small venue in src/test/resources/venue: building b1 with two floors joined by an elevator
 * and stairs, rooms, a fixture holding an amenity, and an outdoor path to the entrance.
 */
public final class TestVenue {
    public static final String LECTURE_HALL = "node_room101_b1_F1_10";
    public static final String LIBRARY = "node_room202_b1_F2_11";

    private TestVenue() {
    }

    public static String folder() {
        try {
            return new File(TestVenue.class.getResource("/venue/map.xml").toURI()).getParent();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Map load() throws Exception {
        return Map.load(new VMDFileCollection(folder()));
    }

    /** Copies the named venue files into a folder. */
    public static File copy(File to, String... names) throws Exception {
        for (String name : names) {
            Files.copy(new File(folder(), name).toPath(), new File(to, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return to;
    }

    /** What every full load of the venue gives: its floors, custom map info and graph. */
    public static void assertLoaded(Map map) {
        assertEquals("sample_venue", map.getVenueId());
        assertEquals(2, map.getBuildingWithId("b1").getFloors().size());
        assertEquals("the main entrance", map.findWaypointWithId("node_exit_b1_F1_1").getPublicDescription());
        assertEquals(10, map.findWaypathBetweenWaypoints(map.findWaypointWithId(LECTURE_HALL),
                map.findWaypointWithId(LIBRARY), new WayfindingOptions(true, false)).getWaypoints().size());
    }
}
