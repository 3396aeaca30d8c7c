package com.fenterio.vmms.util

import com.fenterio.vmms.geojson.VmdVersionParser
import com.fenterio.vmms.util.logging.BaseLogger
import com.fenterio.vmms.vmd.model.BaseMapBuildingFloor
import com.fenterio.vmms.vmd.model.MapUnit
import com.fenterio.vmms.wayfinding.enums.MapUnitType
import com.fenterio.vmms.wayfinding.model.LatLng
import com.fenterio.vmms.wayfinding.model.Waypoint
import java.io.InputStream
import java.util.Locale

class VMDUtil {

    companion object {

        /**
         * Performs a ray crossing to determine if a latlon is inside a polygon. This does not handle
         * edge cases with perfect alignment.
         *
         * Algorithm:
         * Determine how many boundary lines a ray cast due north from the point crosses.
         * If this is odd, then it's inside.
         */
        @JvmStatic
        fun pointIsInside(point: LatLng, polygon: List<LatLng>): Boolean {
            // j trails i and starts at the last vertex, so the closing edge from last to first is
            // tested too. An empty polygon returns false.
            var j = polygon.size - 1
            var oddNodes = false
            for (i in polygon.indices) {
                val current = polygon[i]
                val previous = polygon[j]
                // Only edges straddling the point's longitude count. This also keeps the divisor
                // below non-zero.
                if ((current.longitude > point.longitude) != (previous.longitude > point.longitude)) {
                    // Compares against the edge's latitude at the point's longitude. For an edge
                    // from (0,0) to (10,10) in (lat, lon) and a point at lat 2, lon 5, the edge is
                    // at lat 5, so the ray crosses it.
                    if ((point.latitude < (previous.latitude - current.latitude) * (point.longitude - current.longitude) / (previous.longitude - current.longitude) + current.latitude)) {
                        oddNodes = !oddNodes
                    }
                }
                j = i
            }
            return oddNodes
        }

        /**
         * Check if a point is within any of the polygons in a multipolygon
         */
        @JvmStatic
        fun pointIsIn(point: LatLng, multipolygon: List<List<LatLng>>): Boolean {
            // An empty multipolygon returns false.
            for (polygon in multipolygon) {
                if (pointIsInside(point, polygon)) return true
            }
            return false
        }

        /**
         * Finds the map unit containing the location, or else the nearest unit within range.
         */
        @JvmStatic
        fun findMapUnitContainingLocation(location: LatLng, floors: List<BaseMapBuildingFloor>): MapUnit? {
            var containingUnit: MapUnit? = null
            var floorToSearch: BaseMapBuildingFloor? = null
            var foundWalkWayFloorMatch = false

            //Step 1 : Search for a floor whose coordinates contains the point
            //   Get  a floor that contains the location
            for (floor in floors) {
                if (MapUtil.pointIsInMultiPolygon(floor.coordinates, location)) {
                    floorToSearch = floor
                    break
                }
            }


            //Step 2 : Search for the closest waypoint on the floor
            //   Find the closest waypoint near the location on the floor that contains it.
            val closestWalkAbleWaypoint: Waypoint? = floorToSearch?.let {
                BaseLogger.logInfo(String.format(Locale.ENGLISH, "Checking for closest waypoint on floor %s", it.id))
                it.findClosestWaypoint(location)
            }


            //   Based on this waypoint search for a unit owning it
            if (closestWalkAbleWaypoint != null) {
                BaseLogger.logInfo(String.format(Locale.ENGLISH, "Found closest waypoint: %s. Looking for associated unit.", closestWalkAbleWaypoint.id))

                // WALKWAY units are skipped. The first other unit listing the closest waypoint is
                // chosen.
                for (unit in floorToSearch!!.mapUnits) {
                    if (unit.type != MapUnitType.WALKWAY) {
                        for (wp in unit.wayfindingNodes) {
                            if (wp.id == closestWalkAbleWaypoint.id) {
                                containingUnit = unit
                                foundWalkWayFloorMatch = true
                                BaseLogger.logInfo(String.format(Locale.ENGLISH, "Tapped unit: %s", unit.id))
                                break
                            }
                        }
                        if (foundWalkWayFloorMatch) {
                            break
                        }
                    }
                }

                if (!foundWalkWayFloorMatch) {
                    BaseLogger.logWarn(String.format(Locale.ENGLISH, "Could not find unit for waypoint %s", closestWalkAbleWaypoint.description))
                }
            }

            //Step 3 : If still not found, find the nearest unit closest to the point within acceptable range.
            if (containingUnit == null) {

                // The fallback checks units on every floor, not only the matched one. It accepts
                // only units whose center is closer than 5 and keeps the nearest. If none qualify,
                // the result is null.
                var minDistance :Double = java.lang.Double.POSITIVE_INFINITY
                floors.forEach {
                    val floorMapUnits: Collection<MapUnit> = it.mapUnits
                    val mapUnitsWithCenterLocation: List<MapUnit> = floorMapUnits.filter { mapUnit ->
                        mapUnit.centerLocation != null
                    }

                    mapUnitsWithCenterLocation.forEach {mapUnit ->
                        val distance : Double = MapUtil.distanceBetweenPoints(location, mapUnit.centerLocation)

                        if (minDistance.isNaN() || (distance < minDistance && distance < 5)) {
                            minDistance = distance
                            containingUnit = mapUnit
                        }

                    }
                }

            }

            return containingUnit
        }


        /**
         * Fetch the parsed version of the Vmd
         */
        @JvmStatic
        @Throws(Exception::class)
        fun getVMDVersion (inputS : InputStream?) : Double? {

            // A null stream gives null. A parse failure throws with the parser's error as cause. A
            // file without a version element gives 1.0.
            var version: Double? = null;
            inputS?.let {stream ->
                val parser = VmdVersionParser(stream)
                if (!parser.parse()) {
                    throw Exception("Unable to parse the VMD file. Ensure your xml is valid.", parser.parseError)
                }else {
                    version = parser.version
                }
            }

            return version
        }

    }
}
