/*
 * Runs a Dijkstra search over the graph's edges, keyed by waypoint id. findShortestPaths fills
 * distances and predecessors outward from a start waypoint. buildPath then walks predecessors back
 * from an end waypoint. That state lives in the nullable fields, so findShortestPaths must run
 * before buildPath, or the !! in buildPath throws; each new search discards the previous results.
 */
package com.fenterio.vmms.routing

import com.fenterio.vmms.wayfinding.graph.EdgeCollection
import com.fenterio.vmms.util.logging.BaseLogger
import com.fenterio.vmms.wayfinding.model.Waypoint
import java.util.LinkedList

class ShortestPathSearch(private val graph: WayfindingGraph) {
    private val waypointIds = ArrayList(graph.waypointIds)
    private val edgeCollection: EdgeCollection = graph.edges
    private var settledNodes: MutableSet<String?>? = null
    private var unSettledNodes: MutableSet<String>? = null
    private var distances: MutableMap<String, Double>? = null
    private var predecessors: MutableMap<String, String>? = null

    // Call this function to start the search
    fun findShortestPaths(start: Waypoint) {
        val idStart = start.id
        settledNodes = HashSet()
        unSettledNodes = HashSet()
        distances = HashMap()
        predecessors = HashMap()
        // This replaces the map created just above. Only the start has a stored distance; every
        // other id reads as Double.MAX_VALUE through distanceTo.
        distances = mutableMapOf(idStart to 0.0)
        unSettledNodes!!.add(idStart)

        while (unSettledNodes!!.size > 0) {
            // A linear scan picks the unsettled node with the lowest tentative distance, so each
            // step costs time proportional to the unsettled set; on ties the earlier item in
            // iteration order is kept.
            val node = unSettledNodes!!.fold<String, String?>(null) { result, item ->
                if ( result == null || distanceTo(item) < distanceTo(result))
                    item
                else
                    result
            }
            settledNodes?.add(node)
            unSettledNodes?.remove(node)

            if (node != null) {
                val neighbors = HashSet<String>()
                for( edge in edgeCollection.getEdgesFrom(node)) {
                    // A settled node already has its final distance, given non-negative costs, so
                    // it is not relaxed again.
                    if( !settledNodes!!.contains(edge.toId)) {
                        neighbors.add(edge.toId)
                    } else {
                        BaseLogger.logDebug("isSettled ${edge.toId}")
                    }
                }

                val nearBuilding2 = neighbors.filter { it.contains("_b2_") }
                BaseLogger.logDebug("Adjacent nodes containing building 2: $nearBuilding2")

                val distNode = distanceTo(node)
                neighbors.forEach {
                    if (it == null) BaseLogger.logDebug("Node was null")
                    val dist = edgeCollection.getEdge(node, it)?.cost
                            ?: run {
                                BaseLogger.logWarn("Tried to get a distance for an edge that did not exist.")
                                100.0
                            }
                    // Relaxation, for example: node at 3.0, edge cost 2.0, neighbour at 6.0
                    // becomes 5.0 with node as its predecessor. Adding it to the set again creates
                    // no duplicate.
                    if (distanceTo(it) > distNode + dist) {
                        distances!![it] = distNode + dist
                        predecessors!![it] = node
                        unSettledNodes!!.add(it)
                    }
                }
            }
        }
    }

    fun buildPath(end: Waypoint): LinkedList<Waypoint>? {
        var nodeId = end.id
        // The start never gets a predecessor, so both an unreachable end and the start itself
        // return null.
        if (predecessors!![nodeId] == null) {
            // Reached the beginning and still haven't found the end waypoint, no path
            return null
        }
        val nodeIdPath = LinkedList<String?>()
        nodeIdPath.add(nodeId)

        // The loop stops at the start, which has no predecessor entry. The list is built end-first
        // and then reversed.
        while (predecessors!![nodeId] != null) {
            nodeId = predecessors!![nodeId]
            nodeIdPath.add(nodeId)
        }
        nodeIdPath.reverse()
        val path = LinkedList<Waypoint>()
        nodeIdPath.forEach forEach@{
            val waypoint = graph.waypointsById[it]
            // An id missing from waypointsById is skipped, so the returned path can lack that
            // step.
            if (waypoint != null) {
                path.add(waypoint)
            } else {
                BaseLogger.logDebug("Could not find Waypoint with node id: %s".format(it))
            }
        }
        return path
    }

    /**
     * Nodes not reached yet count as infinitely far, so the first real relaxation always lowers
     * them.
     */
    private fun distanceTo(nodeId: String) = distances!!.getOrElse(nodeId) {
        Double.MAX_VALUE
    }
}
