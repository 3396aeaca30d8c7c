/*
 * Runs a VectorMapView under Robolectric with useEmbeddedMap set to false, so that it renders
 * through a WebView driven by WebMapInterface. A shadow records every script the WebView
 * evaluates. A reflective proxy implements MapViewDelegate and logs each call's method name and
 * first argument. Tests either drive the map view as a host app would or call WebMapInterface's
 * page-facing methods directly, as the page would. They then find the script sent to the page by
 * its "bridge.<name>(" prefix and parse its JSON arguments. Before each test, the venue fixture is
 * reloaded from the folder that holds the /webvenue/map.xml resource.
 */
package com.fenterio.vmms.android.internal.ui.rendering;

import android.app.Activity;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.fenterio.vmms.android.R;
import com.fenterio.vmms.android.annotations.FloorAnnotation;
import com.fenterio.vmms.android.interfaces.MapViewDelegate;
import com.fenterio.vmms.android.model.Styling.VenueLayerStyle;
import com.fenterio.vmms.android.ui.VectorMapView;
import com.fenterio.vmms.android.ui.model.VMMapViewLoadConfig;
import com.fenterio.vmms.vmd.model.Map;
import com.fenterio.vmms.vmd.model.MapBuildingFloor;
import com.fenterio.vmms.vmd.model.MapUnit;
import com.fenterio.vmms.vmd.model.VMDFileCollection;
import com.fenterio.vmms.wayfinding.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Drives a web-rendered MapView as a host app does and checks the scripts the WebView is given.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebMapInterfaceTest.RecordingWebView.class)
public class WebMapInterfaceTest {

    /** Keeps every script the WebView evaluates, not only the last one. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Scripts are kept in evaluation order. Because script() returns the first match, a test
         * that sends the same bridge call twice sees only the earliest one.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Passing the call on to the base shadow keeps its own handling, so this shadow only
            // adds recording.
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * Each entry is {method name, first argument}. The second slot is null when the delegate
     * method takes no arguments.
     */
    private final List<Object[]> delegateCalls = new ArrayList<>();
    private final MapViewDelegate delegate = (MapViewDelegate) Proxy.newProxyInstance(
            MapViewDelegate.class.getClassLoader(), new Class<?>[] {MapViewDelegate.class},
            (proxy, method, args) -> {
                // Only the first argument is kept. For example, willStartLoadingMapView(mapView)
                // is stored as {"willStartLoadingMapView", mapView}, and delegateArgs then returns
                // [mapView].
                delegateCalls.add(new Object[] {method.getName(), args == null ? null : args[0]});
                // Answers true to every query whose name starts with "can", such as canSelectUnit,
                // so that selections go through. All other methods get null.
                return method.getName().startsWith("can") ? Boolean.TRUE : null;
            });

    private Map vmd;
    private VectorMapView mapView;
    private WebMapInterface web;
    private WebView webView;
    private List<String> scripts;

    @Before
    public void createWebMapView() throws Exception {
        // The collection root is the directory that holds the map.xml resource, found through the
        // classpath.
        vmd = Map.load(new VMDFileCollection(new File(getClass().getResource("/webvenue/map.xml").toURI()).getParent()));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With this attribute set to false, the map view uses the web renderer, so the cast to
        // WebMapInterface below holds.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.useEmbeddedMap, "false").build();
        mapView = new VectorMapView(activity, attrs);
        activity.setContentView(mapView);
        mapView.onCreate(null, delegate);
        web = (WebMapInterface) mapView.getMapInterface();
        // The WebView is looked up only after onCreate; MapViewTest checks that it is present by
        // then.
        webView = mapView.findViewById(R.id.hybrid_map_internal_webview);
        // This aliases the shadow's own list, so scripts evaluated later show up here without
        // extracting the shadow again.
        scripts = ((RecordingWebView) Shadow.extract(webView)).scripts;
    }

    /**
     * Builds fixture floor ids as "floor_b1_<number>" in building_1, so floor(2) is "floor_b1_2".
     */
    private MapBuildingFloor floor(int number) {
        return vmd.getBuildingWithId("building_1").getFloorWithId("floor_b1_" + number);
    }

    private void setupMap() {
        // Sets up the fixture under venue id "web_venue" with floor 1 as the only active floor.
        // These values come back as the trailing arguments of the setup script.
        mapView.setupMap(vmd, null, "web_venue", List.of(floor(1)), Collections.emptyList(), new VMMapViewLoadConfig());
    }

    /**
     * Returns the earliest recorded script that starts with the prefix. If none matches, the error
     * lists the first 40 characters of each recorded script to show what was sent instead.
     */
    private String script(String prefix) {
        for (String js : scripts) {
            if (js.startsWith(prefix)) {
                return js;
            }
        }
        throw new AssertionError("No script starting with " + prefix + " among "
                + scripts.stream().map(js -> js.substring(0, Math.min(40, js.length()))).toList());
    }

    private List<Object> delegateArgs(String name) {
        // Idles the main looper first, so that any delegate calls posted to it have run before
        // they are counted.
        ShadowLooper.idleMainLooper();
        List<Object> args = new ArrayList<>();
        for (Object[] call : delegateCalls) {
            // Matches on method name only and returns the first arguments in call order. A
            // delegate method that was never called yields an empty list.
            if (call[0].equals(name)) {
                args.add(call[1]);
            }
        }
        return args;
    }

    @Test
    public void onCreateLoadsThePageFromTheAssetAndThePageStartsTheLoad() {
        // The page is loaded as data with the app-assets base URL, so its relative script src
        // "hybrid_assets/bridge.js" resolves under /assets/.
        ShadowWebView.LoadDataWithBaseURL page = ((ShadowWebView) Shadow.extract(webView)).getLastLoadDataWithBaseURL();
        assertEquals("https://appassets.androidplatform.net/assets/", page.baseUrl);
        assertTrue(page.data.contains("<script src=\"hybrid_assets/bridge.js\"></script>"));
        // The page reaches the Java side through the interface named "App", which is the
        // WebMapInterface itself.
        assertSame(web, ((ShadowWebView) Shadow.extract(webView)).getJavascriptInterface("App"));

        // Acts as the page reporting that it is ready; willStartLoadingMapView reaches the
        // delegate only after this call.
        web.onPageInitialized();
        assertEquals(List.of(mapView), delegateArgs("willStartLoadingMapView"));
    }

    @Test
    public void webMapViewClientServesThePageAssetsAndLocalFiles() throws Exception {
        WebMapViewClient client = (WebMapViewClient) ((ShadowWebView) Shadow.extract(webView)).getWebViewClient();
        // Asset URLs under the app-assets host's /assets/ path are answered with the file from the
        // app's assets.
        WebResourceResponse script = client.shouldInterceptRequest(webView, request("https://appassets.androidplatform.net/assets/hybrid_assets/bridge.js"));
        assertTrue(new String(script.getData().readAllBytes(), StandardCharsets.UTF_8).contains("var bridge = {"));

        File tile = File.createTempFile("tile", ".png");
        Files.write(tile.toPath(), new byte[] {1, 2, 3});
        // "/abs" followed by an absolute path serves that local file. Its MIME type follows the
        // ".png" extension, and all 3 written bytes come back.
        WebResourceResponse file = client.shouldInterceptRequest(webView, request("https://appassets.androidplatform.net/abs" + tile.getAbsolutePath()));
        assertEquals("image/png", file.getMimeType());
        assertEquals(3, file.getData().readAllBytes().length);

        // An asset that does not exist is answered with a 404 response rather than with no
        // response.
        assertEquals(404, client.shouldInterceptRequest(webView, request("https://appassets.androidplatform.net/assets/none.json")).getStatusCode());

        WebResourceResponse asset = client.shouldInterceptRequest(webView, request("file:///android_asset/hybrid_assets/bridge.js"));
        assertTrue(new String(asset.getData().readAllBytes(), StandardCharsets.UTF_8).contains("var bridge = {"));
    }

    private static WebResourceRequest request(String url) {
        // The proxy answers getUrl with the parsed URL; every other request method returns null.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    @Test
    public void setupMapSendsTheVenueBuildingsFloorsAndUnitsToThePage() throws Exception {
        setupMap();

        // Reads the setup arguments one JSON value at a time. nextValue stops at the end of each
        // value, and nextClean consumes the comma between values.
        JSONTokener args = new JSONTokener(script("bridge.setupMap(").substring("bridge.setupMap(".length()));
        JSONObject payload = (JSONObject) args.nextValue();
        JSONObject building = payload.getJSONArray("buildings").getJSONObject(0);
        assertEquals("building_1", building.getString("id"));
        JSONArray floors = building.getJSONArray("floors");
        // The payload carries both floors of the building even though only floor 1 is active.
        assertEquals(2, floors.length());
        // The test does not fix the order of the floors, so floor 1 is picked by its id.
        JSONObject level1 = floors.getJSONObject(0).getString("id").equals("floor_b1_1") ? floors.getJSONObject(0) : floors.getJSONObject(1);
        assertTrue(level1.getJSONArray("units").toString().contains("\"id\":\"unit_b1_f1_101\""));
        assertEquals(3, level1.getJSONArray("units").length());
        assertEquals("default", payload.getString("processingMode"));
        // The arguments after the payload are null, the venue id, and the ids of the active
        // floors, in that order.
        assertEquals(',', args.nextClean());
        assertEquals(JSONObject.NULL, args.nextValue());
        assertEquals(',', args.nextClean());
        assertEquals("web_venue", args.nextValue());
        assertEquals(',', args.nextClean());
        assertEquals("[\"floor_b1_1\"]", args.nextValue().toString());
        // the page is not told of floors or loading before it reports it has loaded
        assertFalse(scripts.stream().anyMatch(js -> js.startsWith("bridge.showFloors")));
        assertTrue(delegateArgs("didFinishLoadingMapView").isEmpty());
    }

    @Test
    public void onMapViewLoadedSendsTheFloorsAndAlphaSetBeforeLoadThenTellsTheDelegate() {
        setupMap();
        // Floor and alpha set before the page has loaded must not produce scripts yet. They are
        // held until the page reports it has loaded.
        mapView.setActiveIndoorFloors(List.of(floor(2)));
        mapView.setBackgroundAlpha(0.5f);
        assertFalse(scripts.stream().anyMatch(js -> js.startsWith("bridge.showFloors") || js.startsWith("bridge.setBackgroundAlpha")));

        // When the page reports it has loaded, wayfinding is initialised, the held state is sent
        // (the last floor set, floor 2, and alpha 0.5), and the delegate hears
        // didFinishLoadingMapView.
        web.OnMapViewLoaded();
        // The icon URL appears inside a JSON string, so its slashes are written as "\/" in the
        // script text.
        assertTrue(script("bridge.initWayfinding(").contains("https:\\/\\/appassets.androidplatform.net\\/assets\\/hybrid_assets\\/images\\/icon_wayfinding_start.png"));
        assertEquals("bridge.showFloors([\"floor_b1_2\"]);", script("bridge.showFloors("));
        assertEquals("bridge.setBackgroundAlpha(0.5);", script("bridge.setBackgroundAlpha("));
        assertEquals(List.of(mapView), delegateArgs("didFinishLoadingMapView"));
    }

    @Test
    public void aUnitTappedOnThePageIsAskedForAndSelectedThroughTheDelegate() {
        setupMap();
        MapUnit cafe = floor(1).getMapUnit("unit_b1_f1_101");

        // The page asks by unit id. The id is resolved to the fixture's MapUnit before the
        // delegate is asked, and the proxy's true answer comes back to the page.
        assertTrue(web.canSelectMapUnit("unit_b1_f1_101"));
        assertEquals(List.of(cafe), delegateArgs("canSelectUnit"));
        web.didSelectMapUnit("unit_b1_f1_101");
        assertEquals(List.of(cafe), delegateArgs("didSelectUnit"));
    }

    @Test
    public void addMarkerSendsTheAnnotationToThePage() throws Exception {
        // No setupMap call is made here, so adding an annotation does not need the venue to be set
        // up first.
        FloorAnnotation annotation = new FloorAnnotation();
        annotation.setId("gate");
        annotation.setFloorId("floor_b1_1");
        annotation.setPosition(new LatLng(45.5001, -73.5998));
        annotation.setHtml("<b>Gate</b>");
        mapView.addMarker(annotation);

        // The regex strips the "bridge.addAnnotation(" prefix and the trailing ");" and keeps the
        // JSON object in between.
        JSONObject sent = new JSONObject(script("bridge.addAnnotation(").replaceAll("^bridge\\.addAnnotation\\((.*)\\);$", "$1"));
        assertEquals("gate", sent.getString("id"));
        assertEquals("floor_b1_1", sent.getString("floorId"));
        // The annotation's HTML is sent under the key "htmlElement", and its position is sent as a
        // "location" object.
        assertEquals("<b>Gate</b>", sent.getString("htmlElement"));
        assertEquals(45.5001, sent.getJSONObject("location").getDouble("lat"), 1e-9);
    }

    @Test
    public void removeStyleForMapUnitSendsOnlyTheUnitIdAndFloor() throws Exception {
        setupMap();
        mapView.removeStyleForMapUnit(floor(1).getMapUnit("unit_b1_f1_101"));

        JSONObject sent = new JSONObject(script("bridge.removeStyleForUnit(").replaceAll("^bridge\\.removeStyleForUnit\\((.*)\\);$", "$1"));
        assertEquals("unit_b1_f1_101", sent.getString("id"));
        assertEquals("floor_b1_1", sent.getString("floorId"));
        // Removing a style sends only the unit's id, its floor and an empty coordinates array. The
        // unit's name is not included.
        assertFalse(sent.has("name"));
        assertEquals(0, sent.getJSONArray("coordinates").length());
    }

    @Test
    public void unitStyleColorsReachThePageWithTheirAlpha() throws Exception {
        VenueLayerStyle style = new VenueLayerStyle("floor_units");
        // Colours are ARGB ints. The page gets all eight hex digits in int order, so 0x05112233
        // becomes "#05112233" and an alpha of 00 is kept rather than dropped.
        style.setFillColor(0x05112233);
        style.setOutlineColor(0x00445566);
        mapView.setStyleForMapUnit(style, floor(1).getMapUnit("unit_b1_f1_101"));

        JSONObject sent = (JSONObject) new JSONTokener(script("bridge.setStyleForUnit(").substring("bridge.setStyleForUnit(".length())).nextValue();
        assertEquals("#05112233", sent.getString("fill-color"));
        assertEquals("#00445566", sent.getString("outline-color"));
    }

    @Test
    public void selectionAndTapsGoThroughThePage() {
        setupMap();
        // The page is marked as loaded before the selections are made.
        web.OnMapViewLoaded();
        mapView.selectUnit(floor(1).getMapUnit("unit_b1_f1_101"));
        mapView.selectBuilding(vmd.getBuildingWithId("building_1"));
        // The tap is passed to the page as a JSON object with "lat" and "lng" keys, and the values
        // are written exactly as they were given.
        web.handleSingleTapAt(new LatLng(45.50004, -73.5999));

        assertEquals("bridge.selectUnit(\"unit_b1_f1_101\");", script("bridge.selectUnit("));
        assertEquals("bridge.selectBuilding(\"building_1\");", script("bridge.selectBuilding("));
        assertEquals("bridge.handleSingleTapAt({\"lat\":45.50004,\"lng\":-73.5999});", script("bridge.handleSingleTapAt("));
    }

    @Test
    public void aLegacyVenueIsSetUpOnThePageFromItsSitemap() throws Exception {
        // This folder holds nothing but map_legacy.xml, which contains a bare sitemap element.
        File folder = Files.createTempDirectory("legacy").toFile();
        Files.writeString(new File(folder, "map_legacy.xml").toPath(), "<sitemap/>");
        Map legacy = Map.load(new VMDFileCollection(folder.getPath()));
        // A venue loaded this way goes to the page through setupLegacyMap instead of setupMap.
        mapView.setupMap(legacy, null, "legacy_venue", Collections.emptyList(), Collections.emptyList(), new VMMapViewLoadConfig());

        JSONObject payload = (JSONObject) new JSONTokener(script("bridge.setupLegacyMap(").substring("bridge.setupLegacyMap(".length())).nextValue();
        // The sitemap XML is passed to the page verbatim as "xmlSource", along with the "legacy"
        // processing mode and the "raster" render mode.
        assertEquals("<sitemap/>", payload.getString("xmlSource"));
        assertEquals("legacy", payload.getString("processingMode"));
        assertEquals("raster", payload.getString("renderMode"));
    }
}
