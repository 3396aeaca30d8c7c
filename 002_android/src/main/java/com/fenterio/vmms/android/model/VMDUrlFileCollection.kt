/*
 * Fetches a venue's map files over HTTP and copies them into a local folder, all on one IO
 * coroutine that starts as soon as the collection is constructed. The venue XML is fetched first;
 * its VMD version decides where the GeoJSON files sit. When that XML is missing, a legacy XML name
 * is tried instead. The scope is then cancelled and the handler receives this collection.
 */
package com.fenterio.vmms.android.model

import com.fenterio.vmms.util.VMDUtil
import com.fenterio.vmms.vmd.enums.MapProvider
import com.fenterio.vmms.vmd.model.VMDFileCollection
import com.fenterio.vmms.vmd.model.VMDUrlFile

import java.net.URL
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/***
 * VMDUrlFileCollection extended the logic to load VMD data from different sources.
 *
 * @param venueBaseUrl The URL you want to get the files from
 * @param venueId The venue id
 * @param destinationPath The path you want the files stored in
 * @param mapProvider The Map Provider
 * @param handler A completion handler with the finished state
 */
class VMDUrlFileCollection(
    venueBaseUrl: String,
    private val venueId: String,
    private val destinationPath: String,
    private val mapProvider: MapProvider,
    private val handler: ((VMDFileCollection) -> Unit)
) : VMDFileCollection() {

    /**
     * For example, venueBaseUrl "base" and venueId "42" give "base/42/venue_map_42".
     */
    private val baseUrl: String = venueBaseUrl+"/"+venueId+"/venue_map_"+venueId
    private var urlFiles: List<VMDUrlFile> = emptyList()

    private val scope = CoroutineScope(Job()+Dispatchers.IO)

    init {
        scope.launch {
            val xmlFile = VMDUrlFile(URL("$baseUrl/venue_map_$venueId.xml"))
            if (xmlFile.exists()) {
                val version = VMDUtil.getVMDVersion(xmlFile.getInputStream()) ?: 1.0
                // A version of 2.1 or higher puts the GeoJSON files under the provider's resource
                // folder; a missing version counts as 1.0, which keeps them beside the XML.
                val folderPath = if (version >= 2.1) "${mapProvider.resourcesFolder()}/" else ""
                // Get VMD Files
                val geojsonFile = VMDUrlFile(URL("$baseUrl/${folderPath}venue_map_$venueId.geojson"))
                val mapInfoFile = VMDUrlFile(URL("$baseUrl/${folderPath}venue_map_${venueId}_labels.geojson"))
                val amenitiesFile =  VMDUrlFile(URL("$baseUrl/${folderPath}venue_map_${venueId}_amenities.geojson"))
                val wayfindingFile = VMDUrlFile(URL("$baseUrl/${folderPath}venue_map_${venueId}_wayfinding.geojson"))
                urlFiles = listOf(xmlFile, geojsonFile, mapInfoFile, amenitiesFile, wayfindingFile)
                for (file in urlFiles) {
                    file.url?.file?.let { path ->
                        val fileName = path.substring(path.lastIndexOf('/') + 1)
                        // A file with no stream is skipped, and the copying continues with the
                        // rest.
                        file.getInputStream()?.let { stream ->
                            copyFileToCacheFolder(
                                destinationPath,
                                fileName,
                                stream
                            )
                        }
                    }
                }
                // Runs after every copy, so the collection points at the local copies.
                assignVMDFilesAtPath(destinationPath)
            } else {
                // The id is lowercased with Locale.ROOT, so "AB1" looks for "map_ab1.xml".
                val legacyXmlFile = VMDUrlFile(URL("$baseUrl/map_${venueId.lowercase(Locale.ROOT)}.xml"))
                if (legacyXmlFile.exists()) {
                    sitemapXmlFile = legacyXmlFile
                }
            }
            cleanUp()
            // Reached in every branch, even when no XML was found, and it runs on a Dispatchers.IO
            // thread.
            handler(this@VMDUrlFileCollection)
        }
    }

    private fun cleanUp() {
        scope.cancel()
    }

}
