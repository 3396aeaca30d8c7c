/*
 * Tests VMDFileCollection.load(venue id, source folder, provider, output folder), which copies a
 * venue into an output folder and picks its files by VMD version. A 2.0 venue is read from the
 * source folder itself with a null provider. A 2.1 venue is read from the provider's sub-folder.
 * Each collection is then loaded with Map.load and checked with TestVenue.assertLoaded.
 */
package com.fenterio.vmms.vmd.model;

import com.fenterio.vmms.TestVenue;
import com.fenterio.vmms.vmd.enums.MapProvider;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class VMDFileCollectionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void copiesVenueOlderThan21IntoCacheAndLoadsIt() throws Exception {
        // The output folder does not exist beforehand.
        String output = new File(tmp.getRoot(), "cache").getPath();
        VMDFileCollection collection = new VMDFileCollection();
        // A venue below 2.1 takes no provider here.
        collection.load("sample_venue", TestVenue.folder(), null, output);

        // The collection points at the copy in the output folder, not at the source venue.
        assertTrue(collection.getCustomMapInfoJsonFile().getFilePath().startsWith(output));
        TestVenue.assertLoaded(Map.load(collection));
    }

    @Test
    public void copiesVenue21FromProviderFolderAndLoadsIt() throws Exception {
        File venue = tmp.newFolder("venue");
        String xml = new String(Files.readAllBytes(new File(TestVenue.folder(), "map.xml").toPath()));
        // Changing only the version resource makes the sample a 2.1 venue. map.xml stays at the
        // venue root, while geojson and custom map info go into the apple folder.
        Files.write(new File(venue, "map.xml").toPath(), xml.replace("rdf:resource=\"2.0\"", "rdf:resource=\"2.1\"").getBytes());
        File apple = new File(venue, MapProvider.APPLE.resourcesFolder());
        assertTrue(apple.mkdir());
        TestVenue.copy(apple, "map.geojson", "customMapInfo.json");

        String output = new File(tmp.getRoot(), "cache").getPath();
        VMDFileCollection collection = new VMDFileCollection();
        collection.load("sample_venue", venue.getPath(), MapProvider.APPLE, output);

        Map map = Map.load(collection);
        TestVenue.assertLoaded(map);
        // The version comes from the copied XML, so the change above must have survived the copy.
        assertEquals(2.1, map.getVersion(), 0);
    }

    @Test
    public void venue21TakesTheProviderMapXmlNotTheVersionedOne() throws Exception {
        File venue = tmp.newFolder("venue");
        // A minimal RDF document that declares version 2.1 and holds no map data.
        String versioned = "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:lokfp=\"urn:vmd:lokfp\">"
                + "<rdf:Description><lokfp:VMDVersion rdf:resource=\"2.1\"/></rdf:Description></rdf:RDF>";
        Files.write(new File(venue, "venue_map_sample_venue.xml").toPath(), versioned.getBytes());
        File apple = new File(venue, MapProvider.APPLE.resourcesFolder());
        assertTrue(apple.mkdir());
        // The apple folder holds the complete map.xml next to the other files.
        TestVenue.copy(apple, "map.xml", "map.geojson", "customMapInfo.json");

        VMDFileCollection collection = new VMDFileCollection();
        collection.load("sample_venue", venue.getPath(), MapProvider.APPLE, new File(tmp.getRoot(), "cache").getPath());

        // The collection must choose the provider folder's map.xml. The versioned file at the root
        // would not satisfy assertLoaded.
        assertEquals("map.xml", new File(collection.getMapXmlFile().getFilePath()).getName());
        TestVenue.assertLoaded(Map.load(collection));
    }
}
