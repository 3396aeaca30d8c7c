/*
 * Command-line tool that loads a venue and its custom map info from a VMD folder, resolves the two
 * ids and finds the route. It prints the venue summary, the waypoints on the route and the
 * numbered directions. It exits with status 2 on a wrong argument count, and with 1 on an unknown
 * id or when no route is found.
 */
package com.fenterio.vmms.example;

import com.fenterio.vmms.util.enums.LogLevel;
import com.fenterio.vmms.util.logging.BaseLogger;
import com.fenterio.vmms.vmd.model.CustomMapInfo;
import com.fenterio.vmms.vmd.model.Map;
import com.fenterio.vmms.vmd.model.VMDFileCollection;
import com.fenterio.vmms.wayfinding.model.MapDirectionStep;
import com.fenterio.vmms.wayfinding.model.WayfindingOptions;
import com.fenterio.vmms.wayfinding.model.Waypath;
import com.fenterio.vmms.wayfinding.model.Waypoint;

import java.util.List;

/**
 * Loads a venue from a VMD folder, finds the route between two waypoints and prints its
 * turn-by-turn steps.
 */
public class RouteExample {

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: RouteExample <vmd folder> <start waypoint id> <end waypoint id>");
            System.exit(2);
        }
        // Set before loading so that only errors are logged and the report is not mixed with other
        // log lines.
        BaseLogger.setLogLevel(LogLevel.ERROR);

        VMDFileCollection collection = new VMDFileCollection(args[0]);
        Map map = Map.load(collection);
        // The custom info is read from the same folder and is passed to the direction builder
        // below.
        CustomMapInfo customMapInfo = CustomMapInfo.load(collection.getCustomMapInfoJsonFile(), map);
        System.out.printf("Venue %s: %d building(s), centre %.5f, %.5f%n", map.getVenueId(), map.getBuildings().size(),
                map.getCenterPoint().latitude, map.getCenterPoint().longitude);

        Waypoint start = findWaypoint(map, args[1]);
        Waypoint end = findWaypoint(map, args[2]);
        if (start == null || end == null) {
            // When both ids are unknown, only the start id is reported.
            System.err.println("Unknown waypoint id: " + (start == null ? args[1] : args[2]));
            System.exit(1);
        }

        Waypath waypath = map.findWaypathBetweenWaypoints(start, end, new WayfindingOptions(true, false));
        // A null waypath is reported as no route.
        if (waypath == null) {
            System.out.println("No route between " + args[1] + " and " + args[2]);
            System.exit(1);
        }
        System.out.println("Route:");
        for (Waypoint waypoint : waypath.getWaypoints()) {
            System.out.printf("  %s on %s%n", waypoint.getId(), waypoint.getMapFloor().getName());
        }

        List<MapDirectionStep> steps = map.createTurnByTurnDirectionsForWaypath(waypath, customMapInfo);
        System.out.println("Directions:");
        for (int i = 0; i < steps.size(); i++) {
            MapDirectionStep step = steps.get(i);
            System.out.printf("  %d. [%s] %s%n", i + 1, step.getDirectionIcon(), step.getInstructions());
        }
    }

    private static Waypoint findWaypoint(Map map, String id) {
        Waypoint waypoint = map.findWaypointWithId(id);
        // Indoor waypoints are searched first, then outdoor ones; the result is null when the id
        // is in neither.
        return waypoint != null ? waypoint : map.findOutdoorWaypointWithId(id);
    }
}
