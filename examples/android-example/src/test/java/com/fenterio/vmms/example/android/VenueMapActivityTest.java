/*
 * Starts VenueMapActivity under Robolectric once per renderer, waits for the route to be drawn and
 * checks what reached the map. For the native renderer it reads the MapLibre style and, by
 * reflection, the symbol manager's markers. For the web renderer it reads the scripts the
 * RecordingWebView shadow caught, making the page's callbacks itself. Both tests wait through
 * idleUntil and run in name order.
 */
package com.fenterio.vmms.example.android;

import android.content.Intent;
import android.util.LongSparseArray;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.fenterio.vmms.android.internal.ui.rendering.NativeInterface;
import com.fenterio.vmms.android.internal.ui.rendering.WebMapInterface;
import com.fenterio.vmms.android.ui.MapView;
import com.fenterio.vmms.vmd.model.BaseMapBuildingFloor;
import com.fenterio.vmms.wayfinding.model.MapDirectionStep;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.maplibre.android.maps.Style;
import org.maplibre.android.plugins.annotation.Symbol;
import org.maplibre.android.plugins.annotation.SymbolManager;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Runs the example under Robolectric, as its host: starts the activity, lets the venue load and
 * the map set up, then prints what the map holds (the README's example command runs this class).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VenueMapActivityTest.RecordingWebView.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VenueMapActivityTest {

    /** Keeps every script the WebView is given, and takes the frame its parent lays it out in. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Holds one entry per evaluateJavascript call on this WebView, with the full script text,
         * such as a bridge.showFloors call.
         */
        final List<String> scripts = new ArrayList<>();
        @RealObject WebView realView;

        /** Robolectric leaves a WebView's frame to a browser that sets none: set it as a view's. */
        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // Writes the View's own bounds fields by reflection, so its width and height follow
            // the layout; returning true reports the frame as changed.
            ReflectionHelpers.setField(realView, "mLeft", left);
            ReflectionHelpers.setField(realView, "mTop", top);
            ReflectionHelpers.setField(realView, "mRight", right);
            ReflectionHelpers.setField(realView, "mBottom", bottom);
            return true;
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The script is recorded, then passed on to ShadowWebView so its own handling still
            // takes place.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Runs the main looper until done holds; the venue loads on a thread of its own. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Runs at most 1000 rounds, each a 10 ms sleep that lets the loader thread work followed
        // by a main-looper idle that runs the callbacks it posted, so about ten seconds in all.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    private static List<String> floorsShown(MapView view) {
        // Indoor floor names come before outdoor ones, the order the assertions expect, e.g.
        // [Level 1, Outdoors].
        return Stream.concat(view.getActiveIndoorFloors().stream(), view.getActiveOutdoorFloors().stream())
                .map(BaseMapBuildingFloor::getName).toList();
    }

    private static void printRoute(VenueMapActivity activity) {
        System.out.println("  route " + VenueMapActivity.START + " -> " + VenueMapActivity.END + ", step 1 selected:");
        for (int i = 0; i < activity.directions.size(); i++) {
            MapDirectionStep step = activity.directions.get(i);
            // Steps are numbered from 1, so the step at index 0 prints as 1.
            System.out.printf("    %d. [%s] %s%n", i + 1, step.getDirectionIcon(), step.getInstructions());
        }
    }

    @Test
    public void nativeRenderer() throws Exception {
        // setup() takes the activity through create, start and resume, so the view's lifecycle
        // calls run too.
        VenueMapActivity activity = Robolectric.buildActivity(VenueMapActivity.class).setup().get();
        // overlay is only assigned in didFinishLoadingMapView, so once it is set the route has
        // been computed.
        idleUntil(() -> activity.overlay != null);

        NativeInterface map = (NativeInterface) activity.mapView.getMapInterface();
        Style style = map.getMapboxMap().getStyle();
        // symbolManager is a private field of NativeInterface read by reflection; renaming it
        // breaks this test.
        Field field = NativeInterface.class.getDeclaredField("symbolManager");
        field.setAccessible(true);
        LongSparseArray<Symbol> symbols = ((SymbolManager) field.get(map)).getAnnotations();
        List<String> markers = new ArrayList<>();
        for (int i = 0; i < symbols.size(); i++) {
            markers.add(symbols.valueAt(i).getIconImage());
        }

        System.out.println("VectorMapView, native renderer:");
        System.out.println("  floors shown: " + floorsShown(activity.mapView));
        System.out.println("  layers: " + style.getLayers().size());
        System.out.println("  markers: " + markers);
        printRoute(activity);

        assertEquals(List.of("Level 1", "Outdoors"), floorsShown(activity.mapView));
        // The start waypoint's marker uses that waypoint's id as its icon image name.
        assertTrue(markers.contains(VenueMapActivity.START));
        assertNotNull(style.getLayer("active_waypath"));
    }

    @Test
    public void webRenderer() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VenueMapActivity.class)
                .putExtra(VenueMapActivity.EXTRA_USE_WEB_RENDERER, true);
        // With the extra set to true, onCreate passes false to VectorMapView, which selects the
        // web renderer.
        VenueMapActivity activity = Robolectric.buildActivity(VenueMapActivity.class, intent).setup().get();
        WebMapInterface page = (WebMapInterface) activity.mapView.getMapInterface();
        // The shadow belongs to the map view's internal WebView, found by the library's own view
        // id.
        List<String> scripts = ((RecordingWebView) Shadow.extract(activity.mapView.findViewById(
                com.fenterio.vmms.android.R.id.hybrid_map_internal_webview))).scripts;

        // The WebView runs no script here: the page's calls are made for it, that it is ready,
        // then, once the venue is sent, that the map is drawn.
        page.onPageInitialized();
        idleUntil(() -> activity.mapView.getMap() != null);
        page.OnMapViewLoaded();
        idleUntil(() -> activity.overlay != null);

        Set<String> sent = new LinkedHashSet<>();
        String floors = null;
        String camera = null;
        for (String script : scripts) {
            // Keeps the text up to the first '(' as the function name, e.g. bridge.showFloors; a
            // script with no '(' would make substring throw. The LinkedHashSet keeps each name
            // once, in the order it was first sent.
            sent.add(script.substring(0, script.indexOf('(')));
            // If several showFloors or camera scripts were sent, the last of each is kept.
            if (script.startsWith("bridge.showFloors(")) {
                floors = script;
            } else if (script.startsWith("bridge.fixCameraToLocation(")) {
                camera = script;
            }
        }
        System.out.println("MapView with the web renderer:");
        System.out.println("  the page was sent: " + sent);
        System.out.println("  floors shown: " + floorsShown(activity.mapView) + ", " + floors);
        printRoute(activity);

        assertTrue(sent.containsAll(List.of("bridge.setupMap", "bridge.setWayfindingDirections", "bridge.addAnnotationForWaypoint")));
        // The floor ids appear in the same order as the floor names checked in nativeRenderer.
        assertEquals("bridge.showFloors([\"b1_1\",\"venue_outdoors_0\"]);", floors);
        // the selected step's camera fits it within the view's zoom limits
        float zoom = Float.parseFloat(camera.split("}, ")[1].split(", ")[0]);
        // The zoom is the first value after the first "}, ", so for a script ending "}, 18.5, 0)"
        // it reads 18.5, which must lie strictly between the limits; if no camera script was sent,
        // camera is null and split throws.
        assertTrue(zoom > activity.mapView.getMinZoom() && zoom < activity.mapView.getMaxZoom());
    }
}
