package com.fenterio.vmms.android.internal.ui.rendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenterio.vmms.android.annotations.MapAnnotation;
import com.fenterio.vmms.android.annotations.Polyline;
import com.fenterio.vmms.android.interfaces.MapViewDelegate;
import com.fenterio.vmms.android.model.Styling.VenueLayerStyle;
import com.fenterio.vmms.android.model.Styling.VenueStyle;
import com.fenterio.vmms.android.ui.model.VMMapViewLoadConfig;
import com.fenterio.vmms.vmd.model.BaseMapBuilding;
import com.fenterio.vmms.vmd.model.Map;
import com.fenterio.vmms.vmd.model.MapBuildingFloor;
import com.fenterio.vmms.vmd.model.MapOutdoorBuildingFloor;
import com.fenterio.vmms.vmd.model.MapUnit;
import com.fenterio.vmms.wayfinding.model.LatLng;
import com.fenterio.vmms.wayfinding.model.MapDirectionStep;
import com.fenterio.vmms.wayfinding.model.Waypoint;

import java.util.List;

/**
 * Rendering back end behind MapView: lifecycle forwarding, map setup, floors, selection,
 * annotations, styles and camera limits.
 */
public interface MapRenderInterface {

    /**
     * Takes the style URL and the delegate that receives map callbacks.
     */
    public void onCreate(Bundle savedInstanceState, String styleUrl, MapViewDelegate delegate);

    void initialize(@NonNull Context context, AttributeSet attrs, ViewGroup parentView);

    /**
     * Older setup taking a numeric building ID and separate sprite, glyph, tile and common tile URLs.
     */
    @Deprecated
    void setupMap(
            // Map data to display
            Map vmdMap,
            // Custom venue style used to transform VMD data
            VenueStyle venueStyle,
            // ID of venue to display
            String venueId,
            // ID of building to display
            Integer buildingIdNumber,
            // List of indoor floors to display
            List<MapBuildingFloor> activeIndoorFloors,
            // List of outdoor floors to display
            List<MapOutdoorBuildingFloor> activeOutdoorFloors,
            // Sprite resource URL (JSON and PNGs)
            String iconBaseURL,
            // Glyphs URL
            String fontBaseURL,
            // URL of vector tile set source
            String tileBaseURL,
            // URL of vector common tile set source
            String vectorCommonBaseURL);

    /**
     * Current setup: the building number is dropped and the tile URLs come from loadConfig.
     */
    void setupMap(
            // Map data to display
            Map vmdMap,
            // Custom venue style used to transform VMD data
            VenueStyle venueStyle,
            // ID of venue to display
            String venueId,
            // List of indoor floors to display
            List<MapBuildingFloor> activeIndoorFloors,
            // List of outdoor floors to display
            List<MapOutdoorBuildingFloor> activeOutdoorFloors,
            // Map configuration - contains info like tile set URLs
            VMMapViewLoadConfig loadConfig
    );

    // Programmatically set center coordinate, zoom level, bearing and pitch.
    void setMapPosition(LatLng target, double bearing, double zoom, double pitch);

    MapUnit getSelectedUnit();

    /**
     * Marked Nullable, so implementations must accept null.
     */
    void setSelectedUnit(@Nullable MapUnit mapUnit);

    List<MapBuildingFloor> getActiveIndoorFloors();

    void setActiveIndoorFloors(List<MapBuildingFloor> activeIndoorFloors);

    List<MapOutdoorBuildingFloor> getActiveOutdoorFloors();

    void setActiveOutdoorFloors(List<MapOutdoorBuildingFloor> activeOutdoorFloors);

    // Select the provided interactive map unit
    void selectUnit(MapUnit mapUnit);

    void selectBuilding(BaseMapBuilding building);

    // Sets alpha transparency for the background.
    void setBackgroundAlpha(float alpha);

    void addPolyline(Polyline polyline);

    void removePolyline(Polyline polyline);

    void addMarker(MapAnnotation annotation);

    void addMarkerForWaypoint(MapAnnotation annotation, Waypoint waypoint, boolean isStarting);

    void removeMarker(MapAnnotation annotation);

    Double getCurrentMapBearing();

    Integer getMapWidth();

    Integer getMapHeight();

    boolean isTiltEnabled();

    void setTiltEnabled(boolean tiltEnabled);

    void clearStyles(boolean keepCurrentFloor);

    /**
     * Lifecycle calls, to be forwarded from the host in Android lifecycle order.
     */
    void onResume();

    void onStart();

    void onStop();

    void onPause();

    void onLowMemory();

    void onDestroy();

    void onSaveInstanceState(Bundle outState);

    void setStyle(VenueStyle style);

    VenueStyle getStyle();

    /**
     * Registers an image under a key, from a bitmap or, in the overload below, from a URL.
     */
    void setImageForKey(Bitmap bitmap, String key);

    void setImageForKey(String url, String key);

    void setStyleForMapUnit(VenueLayerStyle style, MapUnit unit);

    void removeStyleForMapUnit(MapUnit unit);

    void setStyleForBuilding(VenueLayerStyle style, BaseMapBuilding building);

    void removeStyleForBuilding(BaseMapBuilding building);

    /**
     * Zoom limits are MapLibre zoom levels.
     */
    float getMinZoom();

    void setMinZoom(float minZoom);

    float getMaxZoom();

    void setMaxZoom(float maxZoom);

    Map getVMD();

    void setVMD(Map vmd);

    Context getContext();

    void fixCamera(LatLng coordinate, float zoom, float bearing, boolean animate);

    void setWayfindingDirections(List<MapDirectionStep> steps);

    void handleSingleTapAt(LatLng ll);
}
