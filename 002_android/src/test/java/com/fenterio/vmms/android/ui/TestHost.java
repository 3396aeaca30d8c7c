/*
 * Builds the shared fixture for the map view tests: a Robolectric activity, a recording
 * MapViewDelegate made as a dynamic proxy, and the test venue parsed from the classpath. Tests
 * call vectorMap or show. These set the view as the activity's content, call onCreate with the
 * delegate, then idle the main looper so that posted work runs before any assertion. The onStart
 * hook decides how the map gets set up, and it must be assigned before show, because the proxy
 * calls it when the view reports willStartLoadingMapView. The heard list and lastArgument map are
 * shared state that tests clear and inspect between steps.
 */
package com.fenterio.vmms.android.ui;

import android.app.Activity;

import com.fenterio.vmms.android.interfaces.MapViewDelegate;
import com.fenterio.vmms.android.internal.ui.rendering.NativeInterface;
import com.fenterio.vmms.android.model.Styling.VenueStyle;
import com.fenterio.vmms.android.ui.model.VMMapViewLoadConfig;
import com.fenterio.vmms.vmd.model.Map;
import com.fenterio.vmms.vmd.model.MapBuildingFloor;
import com.fenterio.vmms.vmd.model.MapOutdoorBuildingFloor;
import com.fenterio.vmms.vmd.model.VMDAbsoluteFile;
import com.fenterio.vmms.vmd.model.VMDFileCollection;

import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.layers.Layer;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

/**
 * A host app for the map view tests: an activity holding the view, a delegate that records what
 * it hears (and sets the map up when told the map starts loading), and the small test venue
 * (src/test/resources/venue) with its style (venue-style.json).
 */
final class TestHost {
    static final String VENUE_ID = "test_venue";

    /**
     * setup() takes the activity through create, start and resume, so a view set as its content is
     * attached to a live activity.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final Map vmd;
    /**
     * Delegate method names in call order, repeats kept; tests clear it so that only the calls
     * caused by one action are compared.
     */
    final List<String> heard = new ArrayList<>();
    /**
     * First argument of the latest call for each method name; a later call overwrites the earlier
     * one, and a call without arguments leaves no entry.
     */
    final java.util.Map<String, Object> lastArgument = new HashMap<>();
    /**
     * Answer given to canSelectBuilding; a test sets it to false to check that the view then stops
     * before didSelectBuilding.
     */
    boolean canSelectBuilding = true;
    /**
     * Called with the view when willStartLoadingMapView arrives; the default does nothing, so the
     * host never calls setupMap unless a test replaces it.
     */
    Consumer<MapView> onStart = view -> { };

    /**
     * Every MapViewDelegate call lands in this one handler, so no class has to implement each
     * delegate method; names not in the switch return null.
     */
    final MapViewDelegate delegate = (MapViewDelegate) Proxy.newProxyInstance(
            MapViewDelegate.class.getClassLoader(), new Class<?>[] {MapViewDelegate.class},
            (proxy, method, args) -> {
                // equals, hashCode and toString on the proxy are answered by the TestHost itself
                // and are not recorded as heard.
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                heard.add(method.getName());
                // args is null for a method with no parameters; only args[0] is kept.
                if (args != null) {
                    lastArgument.put(method.getName(), args[0]);
                }
                switch (method.getName()) {
                    case "willStartLoadingMapView":
                        // The loading view passes itself, so the hook can call setupMap on it at
                        // that moment.
                        onStart.accept((MapView) args[0]);
                        return null;
                    case "canSelectUnit":
                    case "shouldChangeCameraPosition":
                        return true;
                    case "canSelectBuilding":
                        return canSelectBuilding;
                    case "canShowCalloutViewForPointAnnotation":
                        return false;
                    default:
                        return null;
                }
            });

    /**
     * Parses the venue directory once per host; every floor, waypoint and building lookup in the
     * tests reads this Map.
     */
    TestHost() throws Exception {
        vmd = Map.load(new VMDFileCollection(resource("venue")));
    }

    static String resource(String name) throws Exception {
        // getResource looks the name up from the classpath root, which is why a leading slash is
        // added; the URL becomes a file path for the loaders.
        return new File(TestHost.class.getResource("/" + name).toURI()).getPath();
    }

    static VenueStyle style() throws Exception {
        return new VenueStyle(new VMDAbsoluteFile(resource("venue-style.json")));
    }

    /** Tile templates under a base that is never fetched: the stand-in renderer draws nothing. */
    static VMMapViewLoadConfig config() {
        VMMapViewLoadConfig config = new VMMapViewLoadConfig();
        config.setVectorTilesetURLTemplate("https://tiles.invalid/vector");
        config.setVectorCommonTilesetURLTemplate("https://tiles.invalid/common");
        config.setArtTilesetURLTemplate("https://tiles.invalid/art");
        config.setRasterTilesetURLTemplate("https://tiles.invalid/raster");
        return config;
    }

    MapBuildingFloor floor(String id) {
        return vmd.findFloorWithId(id);
    }

    MapOutdoorBuildingFloor outdoors() {
        return vmd.findOutdoorFloorWithId("floor_vo_1");
    }

    List<MapBuildingFloor> indoorFloors(String id) {
        // Copied into an ArrayList so the view receives a mutable one-element list; a bare List.of
        // cannot be changed.
        return new ArrayList<>(List.of(floor(id)));
    }

    List<MapOutdoorBuildingFloor> outdoorFloors() {
        return new ArrayList<>(List.of(outdoors()));
    }

    /** Puts the view in the activity, creates it and lets the stand-in load its style. */
    <T extends MapView> T show(T view, boolean withVmd) {
        // The view is attached first and the looper is idled only after onCreate, so whatever
        // onCreate posts has run before the view is returned.
        activity.setContentView(view);
        // withVmd picks the onCreate overload that also receives the venue Map.
        if (withVmd) {
            view.onCreate(null, delegate, vmd);
        } else {
            view.onCreate(null, delegate);
        }
        ShadowLooper.idleMainLooper();
        return view;
    }

    /** A vector map set up with floor_1 and the outdoor floor, as a host would on load start. */
    VectorMapView vectorMap(VenueStyle style) {
        // Set before show because show triggers the hook; setupMap then gets floor_1 as the only
        // active indoor floor and floor_vo_1 as the outdoor floor.
        onStart = view -> view.setupMap(vmd, style, VENUE_ID, indoorFloors("floor_1"), outdoorFloors(), config());
        return show(new VectorMapView(activity), false);
    }

    static MapLibreMap map(MapView view) {
        // Reaches the MapLibreMap by casting the view's map interface to NativeInterface.
        return ((NativeInterface) view.getMapInterface()).getMapboxMap();
    }

    static Style mapStyle(MapView view) {
        return map(view).getStyle();
    }

    /**
     * MapLibre lists layers in draw order, bottom first, so tests read stacking from the indices
     * in this list.
     */
    static List<String> layerIds(MapView view) {
        List<String> ids = new ArrayList<>();
        for (Layer layer : mapStyle(view).getLayers()) {
            ids.add(layer.getId());
        }
        return ids;
    }
}
