/*
 * Wraps a URL as a VMD file whose data is fetched only on demand. getInputStream and exists each
 * download the whole resource into a fresh temp file through copyToTempFile, which yields null on
 * any exception. getFilePath and toString expose only the URL's path part.
 */
package com.fenterio.vmms.vmd.model

import com.fenterio.vmms.util.logging.BaseLogger
import com.fenterio.vmms.vmd.interfaces.VMDFile
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL
import java.util.UUID

class VMDUrlFile(var url: URL?) : VMDFile {

    override fun toString(): String {
        // Unlike getFilePath, this throws NullPointerException when url is null.
        return "" +
                "VMD URL: '%s'".format(
                        url!!.path
                )
    }

    /**
     * Every call downloads the URL again into a new temp file, which is deleted once opened where
     * the system lets an open file go; the open stream still reads it.
     */
    override fun getInputStream(): InputStream? {
        val tempFile = copyToTempFile()
        if (tempFile == null || !tempFile.exists()) {
            BaseLogger.logWarn("Unable to download file from %s".format(url.toString()))
            return null
        } else {
            return try {
                // The result of delete is ignored, so the temp file stays where deletion is
                // refused.
                FileInputStream(tempFile).also { tempFile.delete() }
            } catch (e: Exception) {
                BaseLogger.logError("Problem getting input stream: %s".format(
                        e.localizedMessage
                ))
                null
            }
        }
    }

    override fun getFilePath(): String {
        return if (url != null) url!!.path else ""
    }

    override fun exists(): Boolean {
        // Tests existence by downloading the whole resource, then deletes the download; any
        // failure reports false.
        return copyToTempFile()?.delete() ?: false
    }

    /*****************************************
     * PRIVATE METHODS
     *****************************************/

    private fun copyToTempFile(): File? {
        return try {
            // A null url throws inside the try, so it ends as a null result.
            url!!.openStream().use { input ->
                val dest = File.createTempFile(UUID.randomUUID().toString(), "")
                DataInputStream(input).use { dataIn ->
                    FileOutputStream(dest).use { fos ->
                        val fileData = ByteArray(1024)
                        do {
                            // Copies in 1024-byte chunks: a 2500-byte resource is written as 1024,
                            // 1024 and 452 bytes, then -1 ends the loop.
                            var read = dataIn.read(fileData, 0, fileData.size)
                            if (read > 0)
                                fos.write(fileData, 0, read)
                            else break
                        } while (true)
                    }
                }
                val outFile = File(dest.absolutePath)
                // This return leaves copyToTempFile from inside use, which closes the URL stream
                // first.
                return if (outFile.exists())
                    outFile
                else null
            }
        } catch (e: Exception) {
            null
        }
    }
}
