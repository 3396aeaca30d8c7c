/*
 * Tests routing and turn-by-turn directions on the sample venue, from the lecture hall on level 1
 * to the library on level 2. It covers how WayfindingOptions choose between elevator and stairs,
 * asynchronous searches that report through a WayfindingDelegate, and two searches running at
 * once. It also checks direction steps and their JSON, waypoint labels, custom map info and two
 * leg labelers. The @Before method loads a fresh map for every test, so changes one test makes,
 * such as adding a fixture, do not reach the others.
 */
package com.fenterio.vmms.wayfinding;

import com.fenterio.vmms.TestVenue;
import com.fenterio.vmms.vmd.model.CustomMapInfo;
import com.fenterio.vmms.vmd.model.JavaCallback;
import com.fenterio.vmms.vmd.model.Map;
import com.fenterio.vmms.vmd.model.MapUnit;
import com.fenterio.vmms.vmd.model.VMDFileCollection;
import com.fenterio.vmms.wayfinding.enums.MapDirectionsIcon;
import com.fenterio.vmms.wayfinding.enums.MapUnitType;
import com.fenterio.vmms.wayfinding.labeling.NearbyWaypointLabeler;
import com.fenterio.vmms.wayfinding.labeling.TowardsLandmarkLabeler;
import com.fenterio.vmms.wayfinding.model.LatLng;
import com.fenterio.vmms.wayfinding.model.MapDirectionStep;
import com.fenterio.vmms.wayfinding.model.MapDirectionStepList;
import com.fenterio.vmms.wayfinding.model.PathMetadata;
import com.fenterio.vmms.wayfinding.model.TurnByTurnDirectionOptions;
import com.fenterio.vmms.wayfinding.model.WayfindingOptions;
import com.fenterio.vmms.wayfinding.model.Waypath;
import com.fenterio.vmms.wayfinding.model.WaypathSegment;
import com.fenterio.vmms.wayfinding.model.Waypoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;

import static com.fenterio.vmms.TestVenue.LECTURE_HALL;
import static com.fenterio.vmms.TestVenue.LIBRARY;
import static org.junit.Assert.*;

public class WayfindingTest {
    private Map map;
    private CustomMapInfo customMapInfo;
    private Waypoint start;
    private Waypoint end;

    @Before
    public void load() throws Exception {
        VMDFileCollection collection = new VMDFileCollection(TestVenue.folder());
        map = Map.load(collection);
        customMapInfo = CustomMapInfo.load(collection.getCustomMapInfoJsonFile(), map);
        start = map.findWaypointWithId(LECTURE_HALL);
        end = map.findWaypointWithId(LIBRARY);
    }

    /**
     * Reduces a path to its waypoint ids so whole routes can be compared as lists.
     */
    private static List<String> ids(Waypath path) {
        List<String> ids = new ArrayList<>();
        for (Waypoint waypoint : path.getWaypoints()) {
            ids.add(waypoint.getId());
        }
        return ids;
    }

    @Test
    public void routeCrossesFloorsByTheConnectorsTheOptionsAllow() {
        // With elevators only, the route is ten waypoints through the elevator pair; with stairs
        // only, it is six through the stair pair. With neither, there is no route and the result
        // is null.
        assertEquals(Arrays.asList(LECTURE_HALL, "node_hall_b1_F1_2", "node_hall_b1_F1_3", "node_hall_b1_F1_4",
                "node_elevator_b1_F1_50", "node_elevator_b1_F2_50", "node_hall_b1_F2_4", "node_hall_b1_F2_3",
                "node_hall_b1_F2_2", LIBRARY), ids(map.findWaypathBetweenWaypoints(start, end, new WayfindingOptions(true, false))));
        assertEquals(Arrays.asList(LECTURE_HALL, "node_hall_b1_F1_2", "node_stair_b1_F1_60", "node_stair_b1_F2_60",
                "node_hall_b1_F2_2", LIBRARY), ids(map.findWaypathBetweenWaypoints(start, end, new WayfindingOptions(false, true))));
        assertNull(map.findWaypathBetweenWaypoints(start, end, new WayfindingOptions(false, false)));
        // Once stairs are off again, so are the stairwell's own floor edges.
        assertNull(map.findWaypathBetweenWaypoints(start, map.findWaypointWithId("node_stair_b1_F1_60"), new WayfindingOptions(true, false)));
    }

    @Test
    public void asyncRouteEndsInTheDelegate() throws Exception {
        // Holds each route's waypoint count, or null when no route is found.
        List<Object> results = new ArrayList<>();
        // One search at a time, so the results come in order.
        for (WayfindingOptions options : new WayfindingOptions[]{new WayfindingOptions(false, true), new WayfindingOptions(false, false)}) {
            // A new latch per search, awaited before the next search starts.
            CountDownLatch done = new CountDownLatch(1);
            map.findWaypathBetweenWaypoints(start, end, options, new Delegate() {
                @Override
                public void didFinishFindingWaypath(Waypath waypath) {
                    results.add(waypath == null ? null : waypath.getWaypoints().size());
                    done.countDown();
                }
            }, new JavaCallback());
            assertTrue(done.await(30, TimeUnit.SECONDS));
        }
        // Stairs give six waypoints. With no connectors, the null route still arrives through
        // didFinishFindingWaypath, not as a failure.
        assertEquals(Arrays.asList(6, null), results);
    }

    @Test
    public void concurrentRoutesKeepTheirOwnOptions() throws Exception {
        // The first latch opens once the elevator search starts reading its options. The second
        // opens when both searches have reported.
        CountDownLatch applying = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(2);
        java.util.Map<String, Object> results = new java.util.concurrent.ConcurrentHashMap<>();
        // The elevator search pauses while its options are applied, until the other search ends
        // or a second has passed.
        WayfindingOptions elevators = new WayfindingOptions(true, false) {
            @Override
            public boolean stairsEnabled() {
                applying.countDown();
                try {
                    done.await(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.stairsEnabled();
            }
        };
        // After starting each search, the loop waits for applying. For the first search this means
        // it is paused in stairsEnabled, and for the second the latch is already open, so the
        // second search runs while the first is held mid-setup.
        for (WayfindingOptions options : new WayfindingOptions[]{elevators, new WayfindingOptions(false, false)}) {
            map.findWaypathBetweenWaypoints(start, end, options, new Delegate() {
                @Override
                public void didFinishFindingWaypath(Waypath waypath) {
                    // Each delegate keys its result by the options its own search was started
                    // with.
                    results.put(options == elevators ? "elevators" : "none", waypath == null ? "no route" : waypath.getWaypoints().size());
                    done.countDown();
                }
            }, new JavaCallback());
            assertTrue(applying.await(30, TimeUnit.SECONDS));
        }
        assertTrue(done.await(30, TimeUnit.SECONDS));
        // Ten waypoints and no route show that each search kept its own options, not the other's.
        assertEquals(10, results.get("elevators"));
        assertEquals("no route", results.get("none"));
    }

    @Test
    public void turnByTurnStepsAcrossFloorsAndTheirJson() {
        Waypath path = map.findWaypathBetweenWaypoints(start, end, new WayfindingOptions(true, false));
        // The elevator route yields three steps: the walk to the elevator, the ride, and the final
        // leg.
        List<MapDirectionStep> steps = map.createTurnByTurnDirectionsForWaypath(path, customMapInfo);

        assertEquals(3, steps.size());
        assertEquals("Starting at the entrance to the Lecture Hall, walk about 85ft towards the elevator.", steps.get(0).getInstructions());
        assertEquals("Take the elevator to Level 2.", steps.get(1).getInstructions());
        // The last leg carries the custom path description from customMapInfo.json.
        assertEquals("Exit the elevator. Keep straight again and walk about 85ft along the windows. Your destination is straight ahead.",
                steps.get(2).getInstructions());

        // The JSON keeps the icon as the enum value itself, the distance as text, and each step's
        // segment with its waypoints and their floors.
        JSONArray json = new MapDirectionStepList(steps).toJSONArray();
        assertEquals(3, json.length());
        assertEquals(MapDirectionsIcon.START, json.getJSONObject(0).get("directionIcon"));
        assertEquals(MapDirectionsIcon.ELEVATOR, json.getJSONObject(1).get("directionIcon"));
        assertEquals("85ft", json.getJSONObject(2).getString("distance"));
        // The last step's segment begins on level 2.
        assertEquals("b1_2", json.getJSONObject(2).getJSONObject("segment").getJSONArray("waypoints")
                .getJSONObject(0).getJSONObject("mapFloor").getString("id"));
    }

    @Test
    public void stepsForSegmentsOfOneWaypointOrNoDirection() {
        // A route of three waypoints makes one segment, holding the one waypoint between its ends.
        Waypath toDesk = map.findWaypathBetweenWaypoints(start, map.findWaypointWithId("node_amenity_b1_F1_13"), new WayfindingOptions(true, false));
        // The whole three-waypoint route becomes a single step marked with the START icon.
        List<MapDirectionStep> steps = map.createTurnByTurnDirectionsForWaypath(toDesk, customMapInfo);
        assertEquals(1, steps.size());
        assertEquals(MapDirectionsIcon.START, steps.get(0).getDirectionIcon());

        // Last segments built with no direction indicator: of one waypoint, and of one short leg.
        Waypoint hall = map.findWaypointWithId("node_hall_b1_F1_2");
        // Built directly, with null as the second argument, and marked as the last segment.
        WaypathSegment single = new WaypathSegment(hall, null, new TurnByTurnDirectionOptions());
        single.setLast(true);
        // With only one waypoint, the step gives just the arrival sentence.
        assertEquals("Your destination is straight ahead.", single.createStepUsingLastSegment(null, customMapInfo).getInstructions());
        WaypathSegment shortLeg = new WaypathSegment(hall, null, new TurnByTurnDirectionOptions());
        // Adds a nearby point, so the segment has one short leg.
        shortLeg.addWaypoint(new Waypoint("node_hall_b1_F1_9", new LatLng(45.50010, -73.59984)));
        shortLeg.setLast(true);
        // A short leg still yields only the arrival sentence, with no walking instruction.
        assertEquals("Your destination is straight ahead.", shortLeg.createStepUsingLastSegment(null, customMapInfo).getInstructions());
    }

    @Test
    public void turnByTurnDelegateGetsStepsOrError() {
        List<Object> results = new ArrayList<>();
        // Overrides only the two turn-by-turn callbacks, so any path-finding callback fails the
        // test.
        WayfindingDelegate delegate = new Delegate() {
            @Override
            public void didFinishCreatingTurnByTurnDirections(List<MapDirectionStep> directionSteps) {
                results.add(directionSteps.size());
            }

            @Override
            public void didFailToCreateTurnByTurnDirectionsWithError(Exception error) {
                results.add(error.getMessage());
            }
        };
        TurnByTurnDirectionOptions options = new TurnByTurnDirectionOptions();
        map.createTurnByTurnDirectionsForWaypath(map.findWaypathBetweenWaypoints(start, end, new WayfindingOptions(true, false)),
                customMapInfo, options, delegate);
        // The results are read right after these calls, so this overload must report to the
        // delegate before it returns.
        map.createTurnByTurnDirectionsForWaypath(new Waypath(Arrays.asList(start, end)), customMapInfo, options, delegate);

        assertEquals(3, results.get(0));
        // A path of just its two ends is too short and ends in the failure callback.
        assertTrue(((String) results.get(1)).startsWith("There are not enough waypoints"));
    }

    @Test
    public void waypointsAreLabelledAndCustomMapInfoApplied() {
        assertEquals("Lecture Hall", start.getPublicDescription());
        // The hall node next to the lecture hall takes its name from that room's entrance.
        assertEquals("the entrance to the Lecture Hall", map.findWaypointWithId("node_hall_b1_F1_2").getPublicDescription());
        assertEquals("the elevator", map.findWaypointWithId("node_elevator_b1_F1_50").getPublicDescription());
        assertEquals("the stairwell", map.findWaypointWithId("node_stair_b1_F2_60").getPublicDescription());
        // Each amenity node takes the name of its amenity.
        assertEquals("Information Desk", map.findWaypointWithId("node_amenity_b1_F1_13").getPublicDescription());
        assertEquals("Water Fountain", map.findWaypointWithId("node_amenity_b1_F2_13").getPublicDescription());
        // A custom point keeps its own description.
        Waypoint entrance = map.findWaypointWithId("node_exit_b1_F1_1");
        assertEquals("West doors", entrance.getDescription());
        assertEquals("the main entrance", entrance.getPublicDescription());
        // A point with custom info keeps its own description and is marked as not autolabelable.
        assertFalse(entrance.canBeAutolabeled());

        PathMetadata along = customMapInfo.metadataForSegment("node_hall_b1_F2_3", "node_hall_b1_F2_2");
        assertEquals("along the windows", along.getDirectionalDescription());
        assertFalse(along.isCanBeAutolabeled());
        // Segment metadata is directional: only the leg from F2_3 to F2_2 carries the custom text,
        // and the reverse leg can still be labelled automatically.
        assertTrue(customMapInfo.metadataForSegment("node_hall_b1_F2_2", "node_hall_b1_F2_3").isCanBeAutolabeled());
    }

    @Test
    public void labellingPassesOverAFixtureWithNoName() {
        // A fixture with no name is added to level 2, and the fountain's description is cleared
        // before labelling runs again.
        MapUnit fixture = new MapUnit("b1_2_fixture_unnamed");
        fixture.setType(MapUnitType.FIXTURE);
        map.findFloorWithId("b1_2").addMapUnit(fixture);
        Waypoint fountain = map.findWaypointWithId("node_amenity_b1_F2_13");
        fountain.setPublicDescription("");

        map.labelWaypoints();
        // Labelling must pass over the nameless fixture and give the fountain its amenity name
        // again.
        assertEquals("Water Fountain", fountain.getPublicDescription());
    }

    @Test
    public void waypointsOffTheMapMatchByIdAndSerialize() {
        Waypoint copy = new Waypoint(LECTURE_HALL, start.getLocation());
        // A waypoint built apart from the map with the same id and location counts as equal in a
        // HashSet.
        assertTrue(new HashSet<>(Arrays.asList(start)).contains(copy));
        // A waypoint built alone is on no floor.
        assertEquals(LECTURE_HALL, copy.toJSONObject().getString("id"));
        // With no floor, the JSON has no mapFloor entry.
        assertFalse(copy.toJSONObject().has("mapFloor"));
    }

    @Test
    public void legLabelersAcrossNorthAndFromAnExit() {
        Waypoint hall = map.findWaypointWithId("node_hall_b1_F1_2");
        // Heading north to the hall, whose neighbor the stairwell lies north-west, across 0 degrees.
        Waypoint south = new Waypoint("node_hall_b1_F1_9", new LatLng(45.4999, -73.59985));
        PathMetadata towards = new PathMetadata(south, hall);
        // The labeler reports success and writes the landmark into the leg's metadata.
        assertTrue(new TowardsLandmarkLabeler().label(south, hall, towards, new ArrayList<>(), new ArrayList<>(), map));
        assertEquals("towards the stairwell", towards.getDirectionalDescription());

        // An exit has an unknown position, on no indoor or outdoor floor to search.
        Waypoint exit = map.findWaypointWithId("node_exit_b1_F1_1");
        // With no floor to search, the nearby labeler reports that it could not label the leg.
        assertFalse(new NearbyWaypointLabeler().label(exit, hall, new PathMetadata(exit, hall), new ArrayList<>(),
                Arrays.asList(exit, hall), map));
    }

    /** Fails on any callback a test does not expect. */
    private static class Delegate implements WayfindingDelegate {
        @Override
        public void didFinishFindingWaypath(Waypath waypath) {
            fail();
        }

        @Override
        public void didFailToFindWaypathWithError(Exception error) {
            // The failure message carries the error text, so an unexpected failure shows its
            // cause.
            fail(error.toString());
        }

        @Override
        public void didFinishCreatingTurnByTurnDirections(List<MapDirectionStep> directionSteps) {
            fail();
        }

        @Override
        public void didFailToCreateTurnByTurnDirectionsWithError(Exception error) {
            fail(error.toString());
        }
    }
}
