/*
 * Checks how VectorMapView picks its renderer and starts up. A plain constructor gives the native
 * vector renderer, which tells the delegate it is starting to load only once the main looper has
 * run. A useEmbeddedMap attribute of false gives the web renderer. Setting up from a tile base URL
 * starts on the lowest floor with a non-negative ordinal. The reflective delegate records only
 * method names, in call order, and returns null for every call.
 */
package com.fenterio.vmms.android.ui;

import android.app.Activity;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.fenterio.vmms.android.R;
import com.fenterio.vmms.android.interfaces.MapViewDelegate;
import com.fenterio.vmms.android.internal.ui.rendering.NativeVectorMapInterface;
import com.fenterio.vmms.android.internal.ui.rendering.WebMapInterface;
import com.fenterio.vmms.vmd.model.BaseMapBuildingFloor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MapViewTest {
    private final List<String> delegateCalls = new ArrayList<>();
    private final MapViewDelegate delegate = (MapViewDelegate) Proxy.newProxyInstance(
            MapViewDelegate.class.getClassLoader(), new Class<?>[] {MapViewDelegate.class},
            (proxy, method, args) -> {
                delegateCalls.add(method.getName());
                return null;
            });

    @Test
    public void nativeMapViewTellsTheDelegateItStartsLoadingOnceTheStyleHasLoaded() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VectorMapView mapView = new VectorMapView(activity);
        activity.setContentView(mapView);

        mapView.onCreate(null, delegate);
        assertTrue(mapView.getMapInterface() instanceof NativeVectorMapInterface);
        // Right after onCreate, the delegate has heard nothing yet.
        assertFalse(delegateCalls.contains("willStartLoadingMapView"));

        ShadowLooper.idleMainLooper();
        // Idling the main looper delivers exactly one call, willStartLoadingMapView, and nothing
        // else.
        assertEquals(List.of("willStartLoadingMapView"), delegateCalls);
    }

    @Test
    public void setupMapFromABaseUrlStartsOnTheLowestNonNegativeFloor() throws Exception {
        TestHost host = new TestHost();
        Iterator<BaseMapBuildingFloor> floors = host.vmd.getBuildingWithId(MapView.DEFAULT_BUILDING_ID).getFloors().values().iterator();
        // The first two floors the iterator yields get ordinals -1 and 0. The map must start on
        // the one with ordinal 0, not on the lower -1.
        floors.next().setOrdinal(-1);
        BaseMapBuildingFloor ground = floors.next();
        ground.setOrdinal(0);
        // The setup runs through the host's onStart hook. The .invalid host is a reserved name, so
        // tile requests never reach a real server.
        host.onStart = view -> view.setupMap(host.vmd, TestHost.VENUE_ID, "https://tiles.invalid");

        VectorMapView mapView = host.show(new VectorMapView(host.activity), false);
        assertEquals(List.of(ground), mapView.getActiveIndoorFloors());
    }

    @Test
    public void layoutAttributeUseEmbeddedMapFalseChoosesTheWebRenderer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.useEmbeddedMap, "false")
                .build();
        VectorMapView mapView = new VectorMapView(activity, attrs);

        // The attribute takes effect in the constructor, so the renderer is already chosen before
        // onCreate.
        assertFalse(mapView.isUsingEmbeddedMap());
        assertTrue(mapView.getMapInterface() instanceof WebMapInterface);
        mapView.onCreate(null, delegate);
        // The WebView is present once onCreate has run.
        assertTrue(mapView.findViewById(R.id.hybrid_map_internal_webview) instanceof WebView);
    }
}
