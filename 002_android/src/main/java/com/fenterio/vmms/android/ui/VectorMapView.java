/*
 * Turns MapView into a vector map by supplying a NativeVectorMapInterface as its render interface.
 * Each style method (venue and floor styles, raster styles, style refresh, custom-layer insertion
 * points) casts getMapInterface() to that type and passes its arguments on unchanged. The view
 * declares no fields of its own, so all style state lives in the interface built by
 * createNativeMapInterface.
 */
package com.fenterio.vmms.android.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenterio.vmms.android.internal.ui.rendering.MapRenderInterface;
import com.fenterio.vmms.android.internal.ui.rendering.NativeVectorMapInterface;
import com.fenterio.vmms.util.logging.BaseLogger;
import com.fenterio.vmms.vmd.model.BaseMapBuildingFloor;

import java.util.List;

import org.maplibre.android.style.layers.Layer;

public class VectorMapView extends MapView {
    /**
     * useEmbeddedMap goes straight to the MapView constructor, and this class never reads it.
     */
    public VectorMapView(@NonNull Context context, boolean useEmbeddedMap) {
        super(context, useEmbeddedMap);
    }

    public VectorMapView(@NonNull Context context) {
        super(context);
    }

    public VectorMapView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public VectorMapView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This hook supplies the vector render interface. Every cast below assumes getMapInterface
     * returns this object, and a different type would throw ClassCastException.
     */
    @Override
    protected MapRenderInterface createNativeMapInterface() {
        BaseLogger.logInfo(this.getClass().getSimpleName() + ": Begin: createNativeMapInterface");
        MapRenderInterface nativeMapInterface = new NativeVectorMapInterface();
        BaseLogger.logInfo(this.getClass().getSimpleName() + ": Begin: createNativeMapInterface");
        return nativeMapInterface;
    }

    /**
     * Like the other forwarding methods, this adds no checks. If the map interface is null, the
     * cast passes but the call throws NullPointerException.
     */
    public void clearRasterStyles() {
        ((NativeVectorMapInterface)getMapInterface()).clearRasterStyles();
    }

    public void loadRasterStylesForVenue() {
        ((NativeVectorMapInterface)getMapInterface()).loadRasterStylesForVenue();
    }

    public void loadRasterStylesForFloor(BaseMapBuildingFloor floor, Layer layerInsertionPoint) {
        ((NativeVectorMapInterface)getMapInterface()).loadRasterStylesForFloor(floor, layerInsertionPoint);
    }

    protected void loadStylesForVenue() {
        ((NativeVectorMapInterface)getMapInterface()).loadStylesForVenue();
    }

    protected void loadStylesForFloors(List<? extends BaseMapBuildingFloor> floors) {
        ((NativeVectorMapInterface)getMapInterface()).loadStylesForFloors(floors);
    }

    @Override
    protected void applyStyle() {
        ((NativeVectorMapInterface)getMapInterface()).applyStyle();
    }

    public void refreshStyleForFloors(List<? extends BaseMapBuildingFloor> activeFloors) {
        ((NativeVectorMapInterface)getMapInterface()).refreshStyleForFloors(activeFloors);
    }

    protected void refreshStyleForBuildings() {
        ((NativeVectorMapInterface)getMapInterface()).refreshStyleForBuildings();
    }

    /**
     * The superclass hook is answered by the native interface, which picks the layer that a
     * floor's custom layers are positioned against.
     */
    @Override
    protected Layer getCustomLayerInsertionPointForFloor(BaseMapBuildingFloor floor) {
        return ((NativeVectorMapInterface)getMapInterface()).getCustomLayerInsertionPointForFloor(floor);
    }

    private void loadStylesForFloor(BaseMapBuildingFloor floor, Layer insertionPoint) {
        ((NativeVectorMapInterface)getMapInterface()).loadRasterStylesForFloor(floor, insertionPoint);
    }
}
