/*
 * Stores a graph's weighted edges in a two-level map, keyed first by source id and then by
 * destination id, so each ordered pair holds at most one edge. addEdge stores an edge together
 * with a reverse copy that has the ends and types swapped and the same cost. addAllEdges and
 * removeAllEdges work through another collection's stored edges one by one, adding no reverses.
 * When a pair is already present, a new edge for it is ignored, so the first one stored keeps its
 * cost.
 */
package com.fenterio.vmms.wayfinding.graph;

import com.fenterio.vmms.routing.WayfindingEdge;
import com.fenterio.vmms.util.logging.BaseLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EdgeCollection {
    // Map by source, map by dest
    private Map<String, Map<String, WayfindingEdge>> edgesBySource = new HashMap<String, Map<String, WayfindingEdge>>();
    
    /**
     * Null is ignored. Both directions go through putEdge, so if either pair already exists its
     * edge is kept and only the missing direction is added.
     */
    public final void addEdge(WayfindingEdge e)
    {
        if (e != null)
        {
            this.putEdge(e);            
            // The reverse edge swaps ids and types but keeps the cost, so travel is priced the
            // same both ways.
            WayfindingEdge reverseEdge = new WayfindingEdge(e.getToId(), e.getFromId(), e.getCost(), e.getToType(), e.getFromType());

            // Adding reverse edge
            this.putEdge(reverseEdge);
        }
    }
    
    /**
     * Returns null when the source is unknown or has no edge to the given destination.
     */
    public final WayfindingEdge getEdge(String from, String to)
    {
        Map<String, WayfindingEdge> edges;
        
        if ((edges = this.edgesBySource.get(from)) != null)
        {
            return edges.get(to);
        } 
        
        return null;
    }
    
    /**
     * Edges are copied as stored: a reverse edge is already its own entry in the other collection,
     * so none is made here. Any pair that already exists here is skipped by putEdge.
     */
    public final void addAllEdges(EdgeCollection edges)
    {
        Map<String, WayfindingEdge> destEdgeMap;
        
        for (Iterator<Map<String, WayfindingEdge>> srcIt = edges.edgesBySource.values().iterator(); srcIt.hasNext();)
        {
            destEdgeMap = srcIt.next();
            
            for (Iterator<WayfindingEdge> destIt = destEdgeMap.values().iterator(); destIt.hasNext();)
            {
                WayfindingEdge edge = destIt.next();
                this.putEdge(edge);   
            }
        }
    }
    
    /**
     * Matching is by source and destination id only, so an edge here is removed whatever its cost;
     * pairs that are absent here are passed over.
     */
    public final void removeAllEdges(EdgeCollection others)
    {
        Map<String, WayfindingEdge> destEdgeMap;
        
        for (Iterator<Map<String, WayfindingEdge>> srcIt = others.edgesBySource.values().iterator(); srcIt.hasNext();)
        {
            destEdgeMap = srcIt.next();
            
            for (Iterator<WayfindingEdge> destIt = destEdgeMap.values().iterator(); destIt.hasNext();)
            {
                WayfindingEdge edge = destIt.next();
                this.removeEdge(edge);   
            }
        }
    }

    /**
     * Returns a new list, so the caller may change it without touching the collection; an unknown
     * id gives an empty list, never null.
     */
    public final List<WayfindingEdge> getEdgesFrom(String id) {
        if (this.edgesBySource.containsKey(id))
        {
            return new ArrayList<WayfindingEdge>(this.edgesBySource.get(id).values());
        }
        
        return new ArrayList<WayfindingEdge>();
    }

    public final void addEdges(List<WayfindingEdge> edges)
    {
        for (WayfindingEdge e: edges)
        {
            this.addEdge(e);
        }
    }

    /**
     * Only this one direction is removed; the reverse stored by addEdge stays until it is removed
     * as well.
     */
    public final void removeEdge(WayfindingEdge edge)
    {
        if (edgesBySource.containsKey(edge.getFromId()))
        {
            Map<String, WayfindingEdge> dest = edgesBySource.get(edge.getFromId());

            if (dest.containsKey(edge.getToId()))
            {
                dest.remove(edge.getToId());
            }

            // Dropping the empty inner map keeps the containsKey checks in putEdge and
            // getEdgesFrom true only for sources that still have edges.
            if (dest.size() == 0)
            {
                edgesBySource.remove(edge.getFromId());
            }
        }
    }

    /**
     * Each stored direction is a separate entry, so an edge added with addEdge appears twice, once
     * each way, in no set order because both levels are HashMaps.
     */
    public final List<WayfindingEdge> getAllEdges()
    {
        List<WayfindingEdge> edges = new ArrayList<WayfindingEdge>();
        Map<String, WayfindingEdge> destEdgeMap;
        
        for (Iterator<Map<String, WayfindingEdge>> srcIt = edgesBySource.values().iterator(); srcIt.hasNext();)
        {
            destEdgeMap = srcIt.next();
            
            for (Iterator<WayfindingEdge> destIt = destEdgeMap.values().iterator(); destIt.hasNext();)
            {
                WayfindingEdge edge = destIt.next();
                edges.add(edge);
            }
        }
        
        return edges;
    }

    /**
     * An existing pair is never replaced; the edge stored first wins.
     */
    private void putEdge(WayfindingEdge e)
    {
        if (this.edgesBySource.containsKey(e.getFromId()))
        {
            Map<String, WayfindingEdge> edges = this.edgesBySource.get(e.getFromId());
            
            if (edges == null)
            {
                BaseLogger.logWarn(String.format("The value was null in the edgeCollection for the edge with soruce id: %s", e.getFromId()));
                edges = new HashMap<String, WayfindingEdge>();
            } 
            
            if (!edges.containsKey(e.getToId()))
            {
                edges.put(e.getToId(), e);
            }
            
            return;
        }
        
        // A source seen for the first time gets its own inner map, which holds this edge.
        Map<String, WayfindingEdge> edges = new HashMap<String, WayfindingEdge>();
        edges.put(e.getToId(), e);
        
        this.edgesBySource.put(e.getFromId(), edges);
    }


}
