/*
 * Tests Map.load from each kind of source: a folder, explicit files, a zip extracted to a folder,
 * and an HTTP base URL. It also covers loading with waypoints hidden, missing files, the legacy
 * sitemap path and asynchronous loading through a MapDelegate. Some tests edit the map.xml text in
 * memory and load it through loadVenue, which writes only map.xml and map.geojson into a new
 * temporary folder. Most full loads end in TestVenue.assertLoaded as their shared check.
 */
package com.fenterio.vmms.vmd.model;

import com.fenterio.vmms.TestVenue;
import com.fenterio.vmms.routing.WayfindingGraph;
import com.fenterio.vmms.vmd.MapDelegate;
import com.fenterio.vmms.vmd.enums.MapProvider;
import com.fenterio.vmms.vmd.enums.VMProcessingMode;
import com.fenterio.vmms.vmd.interfaces.VMDFile;
import com.fenterio.vmms.wayfinding.enums.MapUnitType;
import com.fenterio.vmms.wayfinding.model.WayfindingOptions;
import com.fenterio.vmms.wayfinding.model.Waypoint;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.fenterio.vmms.TestVenue.LECTURE_HALL;
import static com.fenterio.vmms.TestVenue.LIBRARY;
import static org.junit.Assert.*;

public class MapLoadTest {
    /**
     * The venue files packed into the zip test, including the custom map info that assertLoaded
     * depends on.
     */
    private static final String[] FILES = {"map.xml", "map.geojson", "customMapInfo.json"};

    /**
     * JUnit creates a fresh folder for each test and removes it afterwards, so loads never share
     * files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void loadsVenueFromFolder() throws Exception {
        Map map = TestVenue.load();

        assertEquals(VMProcessingMode.DEFAULT, map.getProcessingMode());
        assertEquals(2.0, map.getVersion(), 0);
        assertEquals("Main Building", map.getBuildingWithId("b1").getName());
        MapBuildingFloor level1 = map.findFloorWithId("b1_1");
        assertEquals("Level 1", level1.getName());
        assertEquals(1, map.findFloorWithId("b1_2").getOrdinal());
        // Outdoor waypoints are looked up through their own method.
        assertNotNull(map.findOutdoorWaypointWithId("vo_path_out_F1_3"));

        MapUnit lectureHall = level1.getMapUnit("b1_1_room_101");
        assertEquals(MapUnitType.ROOM, lectureHall.getType());
        assertEquals("Lecture Hall", lectureHall.getName());
        Waypoint room = map.findWaypointWithId(LECTURE_HALL);
        // The room's unit lists the room waypoint as its only node.
        assertEquals(Arrays.asList(room), lectureHall.getWayfindingNodes());
        assertEquals(45.50004, room.getLocation().latitude, 1e-9);
        Waypoint hall = map.findWaypointWithId("node_hall_b1_F1_2");
        // The hall and room each list the other as a neighbor, so the edge is recorded both ways.
        assertTrue(map.getNeighborsForWaypointWithId(hall.getId()).contains(room));
        assertTrue(map.getNeighborsForWaypointWithId(room.getId()).contains(hall));

        assertEquals(45.5001, map.getCenterPoint().latitude, 1e-9);
        assertEquals(-73.5998, map.getCenterPoint().longitude, 1e-9);
        // Both providers are reported, APPLE first.
        assertEquals(Arrays.asList(MapProvider.APPLE, MapProvider.GOOGLE_MAPS), map.getAvailableMapProviders());
        assertTrue(map.isGeolocated());

        // The unnamed desk fixture takes the name and node of the amenity point inside it, and the
        // amenity unit leaves the floor.
        MapUnit desk = level1.getMapUnit("b1_1_fixture_desk");
        assertEquals("Information Desk", desk.getName());
        assertNull(level1.getMapUnit("b1_1_amenity_info"));
        assertEquals("node_amenity_b1_F1_13", desk.getWayfindingNodes().get(0).getId());
    }

    @Test
    public void destinationNodesJoinTheirUnitAndTheFloorTheyAreListedOn() throws Exception {
        String xml = read("map.xml");
        // Character offsets of the destination node list, the path list and the closing tag in the
        // XML text. The rebuild below needs them in that order.
        int dest = xml.indexOf("<rdf:Description dc:type=\"Venue Building Floor Unit Destination Node List\">");
        int paths = xml.indexOf("<rdf:Description dc:type=\"Venue Building Floor Path List\">");
        int end = xml.indexOf("</rdf:RDF>");
        // The path list comes first, so the lecture hall's node already exists when its unit lists it.
        Map pathsFirst = loadVenue(xml.substring(0, dest) + xml.substring(paths, end) + xml.substring(dest, paths)
                + xml.substring(end), read("map.geojson"));
        assertEquals(Arrays.asList(pathsFirst.findWaypointWithId(LECTURE_HALL)),
                pathsFirst.findFloorWithId("b1_1").getMapUnit("b1_1_room_101").getWayfindingNodes());

        // An indoor node whose id holds "vo", as in "savoy".
        Map savoy = loadVenue(xml.replace("node_room102_", "node_savoy_"),
                read("map.geojson").replace("node_room102_", "node_savoy_"));
        // The only outdoor id in the venue starts with vo_. An indoor node that merely contains vo
        // must still land on floor b1_1 and join its room.
        Waypoint node = savoy.findWaypointWithId("node_savoy_b1_F1_11");
        assertEquals("b1_1", node.getFloor());
        assertEquals(Arrays.asList(node), savoy.findFloorWithId("b1_1").getMapUnit("b1_1_room_102").getWayfindingNodes());
    }

    @Test
    public void fractionalInitialZoomIsKept() throws Exception {
        // Only the zoom element's text changes, from 19 to 16.5.
        Map map = loadVenue(read("map.xml").replace("<lokfp:zoomLevel>19<", "<lokfp:zoomLevel>16.5<"), read("map.geojson"));
        // The float zoom must keep the half rather than round it to a whole level.
        assertEquals(16.5f, map.getInitialZoom(), 0);
    }

    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(TestVenue.folder(), name).toPath()));
    }

    /**
     * No customMapInfo.json is written, so these loads show that map.xml and map.geojson alone are
     * enough.
     */
    private Map loadVenue(String xml, String geojson) throws Exception {
        File dir = tmp.newFolder();
        Files.write(new File(dir, "map.xml").toPath(), xml.getBytes());
        Files.write(new File(dir, "map.geojson").toPath(), geojson.getBytes());
        return Map.load(new VMDFileCollection(dir.getPath()));
    }

    @Test
    public void loadsVenueFromExplicitFiles() throws Exception {
        String dir = TestVenue.folder();
        // The explicit form takes the XML file, an array of geojson files and the custom map info
        // file.
        TestVenue.assertLoaded(Map.load(new VMDFileCollection(new VMDAbsoluteFile(dir + "/map.xml"),
                new VMDFile[]{new VMDAbsoluteFile(dir + "/map.geojson")}, new VMDAbsoluteFile(dir + "/customMapInfo.json"))));
    }

    @Test
    public void loadsVenueFromZip() throws Exception {
        File zip = tmp.newFile("venue.zip");
        // Each venue file becomes one zip entry under its bare name, with no folder prefix.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : FILES) {
                out.putNextEntry(new ZipEntry(name));
                out.write(Files.readAllBytes(new File(TestVenue.folder(), name).toPath()));
                out.closeEntry();
            }
        }
        // The extraction target is a path under the temporary root that does not exist yet.
        String unzipped = new File(tmp.getRoot(), "unzipped").getPath();
        TestVenue.assertLoaded(Map.load(new VMDZipFileCollection(new VMDAbsoluteFile(zip.getPath()), unzipped)));
    }

    @Test
    public void loadsVenueFromBaseUrl() throws Exception {
        // Port 0 lets the system pick a free port, and the server listens on the loopback address
        // only.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/venue/", exchange -> {
            // Maps the request path after /venue/ to a file in the venue folder. A missing file
            // gets a 404, and the length -1 means no body is sent.
            File file = new File(TestVenue.folder(), exchange.getRequestURI().getPath().substring("/venue/".length()));
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        try {
            InetSocketAddress address = server.getAddress();
            // The base URL has no trailing slash, yet files are served only under /venue/. The
            // load can pass only if the collection asks for /venue/ followed by each file name.
            URL url = new URL("http", address.getHostString(), address.getPort(), "/venue");
            TestVenue.assertLoaded(Map.load(new VMDFileCollection(url)));
        } finally {
            // Stops at once, so the port is freed even when the load fails.
            server.stop(0);
        }
    }

    @Test
    public void hidingLoadsNoWaypointsAndRoutesOnceAGraphIsSet() throws Exception {
        // The second argument hides waypoints: floors and units still load, but no waypoint can be
        // found.
        Map hidden = Map.load(new VMDFileCollection(TestVenue.folder()), true);
        assertNotNull(hidden.findFloorWithId("b1_2").getMapUnit("b1_2_room_202"));
        assertNull(hidden.findWaypointWithId(LECTURE_HALL));

        Map full = TestVenue.load();
        // A graph built from another map's buildings is enough for the hidden map to route, and
        // the route has the same ten waypoints.
        hidden.setGraph(new WayfindingGraph(full.getBuildings(), full.getOutdoorBuildings()));
        assertEquals(10, hidden.findWaypathBetweenWaypoints(full.findWaypointWithId(LECTURE_HALL),
                full.findWaypointWithId(LIBRARY), new WayfindingOptions(true, false)).getWaypoints().size());
    }

    @Test
    public void missingXmlOrGeojsonIsTheLoadsError() throws Exception {
        // Each folder lacks one required file and keeps the rest.
        File noXml = TestVenue.copy(tmp.newFolder(), "map.geojson", "customMapInfo.json");
        File noGeojson = TestVenue.copy(tmp.newFolder(), "map.xml", "customMapInfo.json");
        try {
            Map.load(new VMDFileCollection(noXml.getPath()));
            fail();
        } catch (Exception e) {
            // Only the start of the message is checked, since more text may follow it.
            assertTrue(e.getMessage().startsWith("XML file does not exist"));
        }
        try {
            Map.load(new VMDFileCollection(noGeojson.getPath()));
            fail();
        } catch (Exception e) {
            assertEquals("Geojson files does not exist.", e.getMessage());
        }
    }

    @Test
    public void sitemapVenueGoesThroughTheLegacyLoader() throws Exception {
        File dir = tmp.newFolder();
        // A folder holding only map_sample.xml, with a bare sitemap element, is enough to select
        // the legacy loader.
        Files.write(new File(dir, "map_sample.xml").toPath(), "<sitemap/>".getBytes());

        Map map = Map.load(new VMDFileCollection(dir.getPath()));

        assertEquals(VMProcessingMode.LEGACY, map.getProcessingMode());
        assertTrue(map.isIsLegacyVMD());
        assertEquals("<sitemap/>", map.getLegacyMapXmlFile());
    }

    @Test
    public void asyncLoadEndsInTheDelegate() throws Exception {
        // Slot 0 holds the loaded map, slot 1 its custom map info and slot 2 the failure. The
        // latch needs both loads to report.
        Object[] results = new Object[3];
        CountDownLatch done = new CountDownLatch(2);
        MapDelegate delegate = new MapDelegate() {
            @Override
            public void didFinishLoadingMap(Map map, CustomMapInfo customMapInfo) {
                results[0] = map;
                results[1] = customMapInfo;
                done.countDown();
            }

            @Override
            public void didFailToLoadMapWithError(Exception error) {
                results[2] = error;
                done.countDown();
            }
        };
        Map.load(new VMDFileCollection(TestVenue.folder()), delegate, new JavaCallback());
        // The empty folder has no map.xml, so this load must end in didFailToLoadMapWithError.
        Map.load(new VMDFileCollection(tmp.newFolder().getPath()), delegate, new JavaCallback());
        // Waits for both callbacks, failing after 30 seconds rather than hanging.
        assertTrue(done.await(30, TimeUnit.SECONDS));

        TestVenue.assertLoaded((Map) results[0]);
        // The custom map info passed to the delegate is already loaded for this map.
        assertEquals("along the windows", ((CustomMapInfo) results[1])
                .metadataForSegment("node_hall_b1_F2_3", "node_hall_b1_F2_2").getDirectionalDescription());
        assertTrue(((Exception) results[2]).getMessage().startsWith("XML file does not exist"));
    }
}
