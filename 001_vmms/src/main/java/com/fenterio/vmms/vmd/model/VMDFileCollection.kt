/*
 * Finds a venue's map files, either by fixed names under a URL or by scanning a local directory.
 * The files are a map XML, categorized GeoJSON layers, a custom info JSON, or a single sitemap
 * XML. A scan starts at assignVMDFilesAtPath, which looks for map_*.xml names.
 * assignFilesFromDirectory then takes the first of those as the sitemap, or else scans for plain
 * xml, geojson and json files. load copies files from a venue's base directory into an output
 * folder, choosing the source folder from the XML version, and then scans that folder. listFiles
 * and openFile are open, so a subclass can change the source while the copying and assigning stay
 * the same.
 */
package com.fenterio.vmms.vmd.model

import com.fenterio.vmms.util.VMDUtil
import com.fenterio.vmms.util.logging.BaseLogger
import com.fenterio.vmms.vmd.enums.MapProvider
import com.fenterio.vmms.vmd.interfaces.VMDFile
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FilenameFilter
import java.io.IOException
import java.io.InputStream
import java.net.MalformedURLException
import java.net.URL

open class VMDFileCollection {
    var mapXmlFile: VMDFile?= null
    var mapGeojsonFiles: Array<VMDFile?>? = null
        private set
    var customMapInfoJsonFile: VMDFile?= null
    var buildingXmlFiles: kotlin.collections.Map<String, VMDFile>? = null
    var sitemapXmlFile: VMDFile?= null
    private val categories: List<String> = listOf("amenities", "labels", "wayfinding")

    companion object {
        const val GEOJSON_EXT = ".geojson"
        const val XML_EXT = ".xml"
        const val JSON_EXT = ".json"
        const val FILE_FORMAT_MAP = "map.xml"
        const val FILE_FORMAT_GEOJSON = "map.geojson"
        const val FILE_FORMAT_CUSTOM_INFO = "customMapInfo.json"

        // A null name array gives an empty result. A name is added once for every ending it
        // matches, so the endings passed in should not overlap.
        private fun filterByEnding(names: Array<String>?, endings: Array<String>): Array<String> {
            val list = mutableListOf<String>()
            names?.let {
                for (name in names) {
                    for (ending in endings) {
                        if (name.endsWith(ending)) {
                            list.add(name)
                        }
                    }
                }

            }

            return list.toTypedArray()
        }
        
        // File.listFiles gives null when the path is not a readable directory, so every callback
        // must accept a null array.
        private fun forEachFilteredFile(path: String, filter: FilenameFilter, callback: FileFilter) = callback.filtered((File(path)).listFiles(filter))

        private val acceptMapXml = FilenameFilter { _, name -> name.endsWith(".xml") && name.startsWith("map_") }

        private val acceptXml = FilenameFilter { _, name -> name.endsWith(".xml") }

        private val acceptGeojson = FilenameFilter { _, name -> name.endsWith(".geojson") }

        private val acceptJson = FilenameFilter { _, name -> name.endsWith(".json") }

        // A file named map.xml is the map, even when the versioned xml of a 2.1 venue sits next to
        // it; otherwise the first xml listed is taken.
        private fun assignMapXmlFile(collection: VMDFileCollection, files: Array<File?>?) {
             // An empty or null listing sets mapXmlFile to null, replacing the empty-path default
             // that the constructors set.
             val file = if (files.isNullOrEmpty()) null else VMDAbsoluteFile((files.firstOrNull { it?.name == FILE_FORMAT_MAP } ?: files.first())?.absolutePath)
              collection.mapXmlFile = file
        }

        private fun assignCategorizedFiles(collection: VMDFileCollection, files: Array<File?>?) {
            files?.let { 
                var labels: VMDFile? = null
                var amenities: VMDFile? = null
                var wayfinding: VMDFile? = null
                var general: VMDFile? = null

                for (file in files) {
                    if (file != null) {
                        // Strips the last extension, splits on underscores and keeps the last
                        // part. For example, "map_7_labels.geojson" becomes ["map","7","labels"],
                        // giving "labels", while "map.geojson" gives "map" and so counts as the
                        // general file. The contains check is case-sensitive, so only lowercase
                        // categories reach the when.
                        val fileParts = file.name.replaceFirst("[.][^.]+$".toRegex(), "").split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        val fileCategory = fileParts[fileParts.lastIndex]
                        if (collection.categories.contains(fileCategory)) {
                            when {
                                fileCategory.equals("wayfinding", true) -> {
                                    // If two files share a category, the one listed later replaces
                                    // the earlier one; the same holds for general files.
                                    wayfinding = VMDAbsoluteFile(file.absolutePath)
                                }
                                fileCategory.equals("labels", true) -> {
                                    labels = VMDAbsoluteFile(file.absolutePath)
                                }
                                fileCategory.equals("amenities", true) -> {
                                    amenities = VMDAbsoluteFile(file.absolutePath)
                                }

                            }
                        } else {
                            general = VMDAbsoluteFile(file.absolutePath)
                        }
                    }
                }

                // The order is fixed as general, labels, amenities, wayfinding, whatever order the
                // files were listed in. Removing the nulls leaves between zero and four entries.
                val geojsonFiles = mutableListOf(
                    general,
                    labels,
                    amenities,
                    wayfinding
                    )
                geojsonFiles.removeAll(setOf(null))
                collection.mapGeojsonFiles = geojsonFiles.toTypedArray()
            }
        }

        private fun assignCustomMapInfoFile(collection: VMDFileCollection, files: Array<File?>?) {
             // Takes the first json in the listing whatever its name, so any other json in the
             // folder can be picked instead of customMapInfo.json.
             val file: VMDFile? = if (files.isNullOrEmpty()) null else VMDAbsoluteFile(files.first()?.absolutePath)
            collection.customMapInfoJsonFile = file
        }

        // files holds the map_*.xml matches. If there are none, the whole folder is scanned for
        // the separate map files. If there are some, only sitemapXmlFile is set and the other
        // fields keep their values.
        private fun assignFilesFromDirectory(collection: VMDFileCollection, path: String, files: Array<File?>?) {
            when {
                files.isNullOrEmpty() -> {
                    forEachFilteredFile(path, acceptXml) { files -> assignMapXmlFile(collection, files) }
                    forEachFilteredFile(path, acceptGeojson) { files -> assignCategorizedFiles(collection, files) }
                    forEachFilteredFile(path, acceptJson) { files -> assignCustomMapInfoFile(collection, files) }
                }
                else -> {
                    val file: File? = files.first()
                    collection.sitemapXmlFile = VMDAbsoluteFile(file?.absolutePath)
                }
            }
        }

    }
    /**
     * Paths are empty rather than null, so exists() is false and getInputStream() returns null.
     * sitemapXmlFile and buildingXmlFiles stay null.
     */
    constructor() {
        this.mapXmlFile = VMDAbsoluteFile("")
        this.mapGeojsonFiles = emptyArray()
        this.customMapInfoJsonFile = VMDAbsoluteFile("")
    }

    constructor(mapXmlFile: VMDFile?, mapGeojsonFiles: Array<VMDFile?>) {
        this.mapXmlFile = mapXmlFile
        this.mapGeojsonFiles = mapGeojsonFiles
        this.customMapInfoJsonFile = VMDAbsoluteFile("")
    }

    constructor(mapXmlFile: VMDFile?, mapGeojsonFiles: Array<VMDFile?>, customMapInfoJsonFile: VMDFile?) : this(
        mapXmlFile,
        mapGeojsonFiles
    ) {
        this.customMapInfoJsonFile = customMapInfoJsonFile
    }

    /**
     * Every file field starts as null and is set only if the scan of path finds matching files.
     */
    constructor(path: String) {
        assignVMDFilesAtPath(path)
    }

    /**
     * A trailing slash is added so the fixed names are joined as children. A path of /venue
     * becomes /venue/, and the map then resolves to /venue/map.xml. If a URL is malformed, the
     * fields set before it keep their values and the rest stay null.
     */
    constructor(url: URL) {
        try {
            var revisedUrl = url
            if (!revisedUrl.path.endsWith("/")) {
                revisedUrl = URL(revisedUrl.toString() + "/")
            }
            mapXmlFile = VMDUrlFile(URL(revisedUrl.toString() + FILE_FORMAT_MAP))
            mapGeojsonFiles = arrayOfNulls<VMDFile>(1)
            mapGeojsonFiles!![0] = VMDUrlFile(URL(revisedUrl.toString() + FILE_FORMAT_GEOJSON))
            customMapInfoJsonFile = VMDUrlFile(URL(revisedUrl.toString() + FILE_FORMAT_CUSTOM_INFO))
        } catch (e: MalformedURLException) {
            BaseLogger.logError(String.format("Malformed url in VMDFileCollection: %s", e.localizedMessage))
        }
    }

    /**
     * With the default, a venueId of "42" gives "venue_map_42/". Only the files copied to
     * outputPath end up assigned, because the final scan reads that folder and not the base
     * directory.
     */
    fun load(venueId: String?, baseDirectory: String = String.format("venue_map_%s/", venueId), provider: MapProvider?, outputPath: String) {
        BaseLogger.logInfo("Loading VMDFile collection using base directory: $baseDirectory")
        val venueTempDir = if(baseDirectory.endsWith(File.separator)) baseDirectory else baseDirectory + File.separator

        val venueLocalTempRootFiles = listFiles(venueTempDir)
        var xmlFiles = filterByEnding(venueLocalTempRootFiles, arrayOf(".xml"))
        var mapXmlFiles = mutableListOf<String>()
        xmlFiles.forEach {
            //Grab xml files that start with "map_"
            if (it.startsWith("map_")) { mapXmlFiles.add(it) }
        }
        //Map xml files present, copy all xml files into the output folder
        if (mapXmlFiles.isNotEmpty()) {
            xmlFiles.forEach {
                val fileStream = openFile("$venueTempDir$it")
                fileStream.use { stream -> copyFileToCacheFolder(outputPath, it, stream) }
            }
        }
        //Otherwise, if xml files exist, check the version of the first one
        else if (xmlFiles.isNotEmpty()) {
            xmlFiles.let {
                var sitemapPath = venueTempDir
                // A version that cannot be read is treated like an older one, so the map files are
                // read from the base directory itself.
                val version = openFile("$venueTempDir${it.first()}").use { stream -> VMDUtil.getVMDVersion(stream) }
                if (version != null && version >= 2.1) {
                    if (provider == null) {
                        BaseLogger.logError("Map provider must not be null")
                        throw Exception("Map provider must not be null")
                    }
                    // For version 2.1 and above, the map files sit in the provider's resources
                    // folder, and the root xml is copied as well so the final scan still finds it.
                    sitemapPath = venueTempDir + provider.resourcesFolder()
                    openFile("$venueTempDir${it.first()}").use { stream -> copyFileToCacheFolder(outputPath, it.first(), stream) }
                }
                val filesInMapFolder = listFiles(sitemapPath)
                var extensionsToAllow = arrayOf(XML_EXT, GEOJSON_EXT, JSON_EXT)
                val finalFilesInMapFolder = filterByEnding(filesInMapFolder, extensionsToAllow)
                finalFilesInMapFolder.let { files ->
                    files.forEach { filename ->
                        val separator = if(sitemapPath.endsWith("/")) "" else "/"
                        val vmdInputStream = openFile("$sitemapPath${separator}${filename}")
                        vmdInputStream.use { copyFileToCacheFolder(outputPath, filename, it) }
                    }
                }
            }

        }
        //Create the files object
        assignVMDFilesAtPath(outputPath)
    }


    //Open so subclasses can change how files are listed and opened
    open fun listFiles(path: String): Array<String>? {
        // Returns bare names, not full paths, so callers add the directory prefix themselves.
        val dir = File(path)
        return dir.list()
    }

    open fun openFile(path: String): InputStream? {
        val file = File(path)
        // Throws FileNotFoundException when the file is missing instead of returning null, so that
        // error escapes load.
        return FileInputStream(file)
    }

    open fun unzipFiles() {
    }

    open fun canUnzipFiles(): Boolean {
        return false
    }

    // ===================== HANDLE FILE COPYING ==========================
    protected fun copyFileToCacheFolder (outputPath: String, fileName: String?, stream: InputStream?) {
        if (stream == null) return
        try {
            val dir = File(outputPath)
            if(!dir.exists()) {
                if(!dir.mkdir()) {
                    throw IOException(String.format("Could not create temp directory for copying files: %s", outputPath))
                }
            }

            var output: FileOutputStream? = null
            val buffer = ByteArray(2048)
            var nbrOfBytesRead: Int
            BaseLogger.logDebug(String.format("Copying: %s", fileName))
            var outputFile: String
            try {
                // Prepare the output bytestream. This will be the destination of our copy
                outputFile = String.format("%s" + (if(outputPath.endsWith("/")) "" else "/") +"%s", outputPath, fileName)
                output = FileOutputStream(outputFile)

                // Do the copy
                nbrOfBytesRead = stream.read(buffer)
                while (nbrOfBytesRead != -1) {
                    output.write(buffer, 0, nbrOfBytesRead)
                    nbrOfBytesRead = stream.read(buffer)
                }
            } catch (ex: Exception) {
                BaseLogger.logWarn("Unable to copy file, skipping it: $fileName - ${ex.message}")

            } finally {
                output?.flush()
                output?.close()
            }
        } catch (e: IOException) {
            BaseLogger.logWarn("Unable to copy file: $fileName - ${e.message}")
        }

    }

    //Make sure the path ends with a /, then look for a sitemap xml file or the other map files
    protected fun assignVMDFilesAtPath(path: String) {
        // Only "/" is checked here, while load checks File.separator.
        val pathWithSlash = if (path.endsWith("/")) path else "$path/"
        forEachFilteredFile(pathWithSlash, acceptMapXml) { files -> assignFilesFromDirectory(this, pathWithSlash, files) }
    }

    /**
     * sitemapXmlFile and buildingXmlFiles are left unchanged.
     */
    protected fun assignVMDFiles(mapGeojsonFiles: Array<VMDFile?>, mapXmlFile: VMDFile?, customMapInfoJsonFile: VMDFile?) {
        this.mapGeojsonFiles = mapGeojsonFiles
        this.mapXmlFile = mapXmlFile
        this.customMapInfoJsonFile = customMapInfoJsonFile
    }

    /**
     * The setter of mapGeojsonFiles is private, so this is the public way to set it, and it always
     * makes an array of one element.
     */
    fun setMapGeojsonFile(vmdFile: VMDFile?) {
        this.mapGeojsonFiles = arrayOf(vmdFile)
    }

    /**
     * The fun interface lets the helper calls above pass lambdas. files is null when the directory
     * cannot be listed.
     */
    fun interface FileFilter {
        fun filtered(files: Array<File?>?)
    }
}
