/*
 * Starts a JDK HttpServer on the loopback address and a free port, serving the test assets in the
 * layout a venue web server uses. VMDUrlFileCollection then downloads a venue into a cache folder
 * and hands the finished collection to its callback. The download helper blocks on a future for up
 * to 20 seconds waiting for that callback. The server is stopped after each test.
 */
package com.fenterio.vmms.android.model;

import android.app.Application;
import android.content.res.AssetManager;

import com.fenterio.vmms.vmd.enums.MapProvider;
import com.fenterio.vmms.vmd.model.Map;
import com.fenterio.vmms.vmd.model.VMDFileCollection;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class VMDUrlFileCollectionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    /**
     * Serves the test assets as a web server holds venues: "/<id>/venue_map_<id>/venue_map_<id>.xml"
     * is the asset "venue_map_<id>/map.xml", and so on.
     */
    @Before
    public void serveTheTestAssets() throws IOException {
        AssetManager assets = app.getAssets();
        // Port 0 lets the system choose a free port; download() reads the chosen port back from
        // the server.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The limit of 4 keeps any further slashes in the last part. For example,
            // "/sample/venue_map_sample/venue_map_sample.xml" splits into "", "sample",
            // "venue_map_sample" and "venue_map_sample.xml".
            String[] parts = exchange.getRequestURI().getPath().split("/", 4);
            byte[] body;
            // Swapping the folder name for "map" in the rest of the path turns
            // "venue_map_sample.xml" into "map.xml", so the asset opened is
            // "venue_map_sample/map.xml".
            try (InputStream in = assets.open(parts[2] + "/" + parts[3].replace(parts[2], "map"))) {
                body = in.readAllBytes();
            } catch (IOException e) {
                // A missing asset leaves the body null, which becomes a 404 response.
                body = null;
            }
            // A length of -1 tells HttpServer that the response has no body.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            // Closing the response body stream ends the exchange, even when nothing was written.
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private VMDFileCollection download(String venueId, String destination) throws Exception {
        CompletableFuture<VMDFileCollection> handled = new CompletableFuture<>();
        // The base URL is built from the address and port the server actually bound.
        String baseUrl = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
        // The callback is a Kotlin function type, so the lambda has to return Unit.INSTANCE.
        new VMDUrlFileCollection(baseUrl, venueId, destination, MapProvider.GOOGLE_MAPS, collection -> {
            handled.complete(collection);
            return Unit.INSTANCE;
        });
        // If the collection is never handed on, the test fails after 20 seconds with a timeout
        // rather than hanging.
        return handled.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void downloadsTheVenueAndHandsOnACollectionThatLoads() throws Exception {
        String destination = new File(app.getCacheDir(), "sample").getPath();

        VMDFileCollection collection = download("sample", destination);

        // Downloaded files keep their server names, such as venue_map_sample.xml, unlike asset
        // copies, which are named map.xml.
        assertEquals(new File(destination, "venue_map_sample.xml").getPath(), collection.getMapXmlFile().getFilePath());
        VMDAssetFileCollectionTest.assertSampleVenue(Map.load(collection));
    }

    @Test
    public void venue21IsDownloadedFromTheProviderFolder() throws Exception {
        String destination = new File(app.getCacheDir(), "sample21").getPath();

        VMDFileCollection collection = download("sample21", destination);

        // The single geojson file is saved under its server name, venue_map_sample21.geojson.
        assertEquals(1, collection.getMapGeojsonFiles().length);
        assertEquals(new File(destination, "venue_map_sample21.geojson").getPath(), collection.getMapGeojsonFiles()[0].getFilePath());
    }
}
