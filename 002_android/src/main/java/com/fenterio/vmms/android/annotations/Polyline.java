/*
 * Floor-tagged line that keeps its points twice: once as wayfinding LatLng values and once as
 * MapLibre LatLng values, which the constructor converts one by one. It can also hold the MapLibre
 * polyline object created for it and a highlighted flag, which starts as false. The two coordinate
 * lists are kept in sync only at construction.
 */
package com.fenterio.vmms.android.annotations;

import com.fenterio.vmms.wayfinding.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Polyline {

    private String floorId;
    private Boolean highlighted;
    private List<LatLng> coordinates;
    /**
     * Built from coordinates in the constructor only. A later setCoordinates call does not rebuild
     * it, so the two lists differ unless setMaplibreCoordinates is also called.
     */
    private List<org.maplibre.android.geometry.LatLng> maplibreCoordinates;
    private org.maplibre.android.annotations.Polyline polyline;

    public Polyline(List<LatLng> coordinates, String floorId) {
        super();
        this.coordinates = coordinates;
        this.floorId = floorId;
        this.highlighted = false;

        // Update Mapbox coordinates
        List<org.maplibre.android.geometry.LatLng> coords = new ArrayList<>();
        // coordinates must not be null here, because the loop iterates it directly; an empty list
        // gives an empty MapLibre list.
        for (LatLng latLng: this.coordinates) {
            coords.add(new org.maplibre.android.geometry.LatLng(latLng.latitude, latLng.longitude));
        }
        this.maplibreCoordinates = coords;
    }

    public String getFloorId() {
        return floorId;
    }

    public void setFloorId(String floorId) {
        this.floorId = floorId;
    }

    public Boolean getHighlighted() {
        return highlighted;
    }

    public void setHighlighted(Boolean highlighted) {
        this.highlighted = highlighted;
    }

    public List<LatLng> getCoordinates() {
        // A null list returns a new empty list that is not stored, so adding to it changes nothing
        // on the polyline.
        return coordinates != null ? coordinates : new ArrayList<>();
    }

    public void setCoordinates(List<LatLng> coordinates) {
        this.coordinates = coordinates;
    }

    public org.maplibre.android.annotations.Polyline getPolyline() {
        return polyline;
    }

    public void setPolyline(org.maplibre.android.annotations.Polyline polyline) {
        this.polyline = polyline;
    }

    public List<org.maplibre.android.geometry.LatLng> getMaplibreCoordinates() {
        return maplibreCoordinates;
    }

    public void setMaplibreCoordinates(List<org.maplibre.android.geometry.LatLng> maplibreCoordinates) {
        this.maplibreCoordinates = maplibreCoordinates;
    }
}
