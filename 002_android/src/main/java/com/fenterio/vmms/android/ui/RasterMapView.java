/*
 * Supplies a NativeRasterMapInterface as the native renderer, then forwards style application,
 * floor and venue style loading, and layer insertion lookups to it. The raster-typed field is set
 * only when the default provider is chosen. If the web renderer is used instead, the field stays
 * null and every forwarding method here throws.
 */
package com.fenterio.vmms.android.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenterio.vmms.android.internal.ui.rendering.MapRenderInterface;
import com.fenterio.vmms.android.internal.ui.rendering.NativeRasterMapInterface;
import com.fenterio.vmms.vmd.model.BaseMapBuildingFloor;

import java.util.List;

import org.maplibre.android.style.layers.Layer;

public class RasterMapView extends MapView {
    /**
     * Refers to the same renderer object that the base class holds privately, but typed as the
     * raster class so the raster-only calls below can be made.
     */
    private NativeRasterMapInterface mapInterface;

    public RasterMapView(@NonNull Context context, boolean useEmbeddedMap) {
        super(context, useEmbeddedMap);
    }

    public RasterMapView(@NonNull Context context) {
        super(context);
    }

    public RasterMapView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RasterMapView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected MapRenderInterface createNativeMapInterface() {
        // Called from the super constructor; the field has no initializer, so the assignment is kept.
        mapInterface = new NativeRasterMapInterface();
        return mapInterface;
    }

    @Override
    protected void applyStyle() {
        mapInterface.applyStyle();
    }

    /**
     * Passes the floor list through unchanged; any wildcard subtype of BaseMapBuildingFloor is
     * accepted.
     */
    protected void loadStylesForFloors(List<? extends BaseMapBuildingFloor> floors) {
        mapInterface.loadStylesForFloors(floors);
    }

    protected void loadStylesForVenue() {
        mapInterface.loadStylesForVenue();
    }

    public void refreshStyleForFloors(List<? extends BaseMapBuildingFloor> floors) {
        mapInterface.refreshStyleForFloors(floors);
    }

    @Override
    protected Layer getCustomLayerInsertionPointForFloor(BaseMapBuildingFloor floor) {
        // Replaces the base class's null result with the raster renderer's answer for the floor.
        return mapInterface.getCustomLayerInsertionPointForFloor(floor);
    }
}
