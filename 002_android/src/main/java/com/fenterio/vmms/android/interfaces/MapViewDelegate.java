/*
 * Callback contract for whoever owns a MapView. It receives load start, finish and failure
 * notices, answers Boolean queries about units, buildings, camera positions and callouts, and is
 * told about selections, taps and camera changes. It also supplies the Bitmaps and InfoWindows
 * used for floor-change, point and landmark annotations. There is one method per annotation kind,
 * so a new annotation type needs its own provider here.
 */
package com.fenterio.vmms.android.interfaces;

import android.graphics.Bitmap;

import com.fenterio.vmms.android.annotations.FloorChangePointAnnotation;
import com.fenterio.vmms.android.annotations.LandmarkAnnotation;
import com.fenterio.vmms.android.annotations.MapAnnotation;
import com.fenterio.vmms.android.annotations.PointAnnotation;
import com.fenterio.vmms.android.ui.MapView;
import com.fenterio.vmms.vmd.model.BaseMapBuilding;
import com.fenterio.vmms.vmd.model.MapUnit;
import com.fenterio.vmms.wayfinding.model.LatLng;

import org.maplibre.android.annotations.InfoWindow;

public interface MapViewDelegate {

    void willStartLoadingMapView(MapView mapView);

    void didFinishLoadingMapView(MapView mapView);

    void didFailToLoadMapView(MapView mapView, Exception error);

    /**
     * Returns a boxed Boolean, as do canSelectBuilding and shouldChangeCameraPosition, so the
     * result can be null, unlike the primitive boolean of canShowCalloutViewForPointAnnotation.
     */
    Boolean canSelectUnit(MapUnit unit);

    void didSelectBuilding(BaseMapBuilding building);

    Boolean canSelectBuilding(BaseMapBuilding building);

    void didSelectUnit(MapUnit unit);

    void didTapAtCoordinate(LatLng coordinate);

    /**
     * Receives zoom as a double, while didChangeCameraPosition receives zoom as a float and also
     * adds tilt.
     */
    Boolean shouldChangeCameraPosition(LatLng coordinate, double zoom, double bearing);

    void didChangeCameraPosition(LatLng coordinate, float zoom, double bearing, double tilt);

    void didSelectFloorChangeAnnotation(FloorChangePointAnnotation floorChangePointAnnotation);

    /**
     * Receives any MapAnnotation, not only landmarks.
     */
    void didSelectAnnotation(MapAnnotation annotation);

    /**
     * Each image provider returns a Bitmap for a single annotation kind. Landmarks are
     * WaypointAnnotations, not PointAnnotations, so they use their own method.
     */
    Bitmap imageForFloorChangeAnnotation(FloorChangePointAnnotation floorChangePointAnnotation);

    Bitmap imageForPointAnnotation(PointAnnotation annotation);

    Bitmap imageForLandmarkAnnotation(LandmarkAnnotation landmarkAnnotation);

    InfoWindow calloutViewForPointAnnotation(PointAnnotation annotation);

    /**
     *
     * @param annotation - Landmark Annotation
     * @return true if callout view should be displayed
     */
    boolean canShowCalloutViewForPointAnnotation(PointAnnotation annotation);

    /**
     * Indicates a map tap was detected with the raw location provided.
     *
     * @param coordinate - precise map location where the tap event was registered.
     */
    void didTapOnMap(LatLng coordinate);

    void didOpenCalloutViewForAnnotation(MapAnnotation annotation);
}
