/*
 * Wraps a local file path as a VMDFile, with a null path stored as an empty string; each call
 * checks the disk again rather than caching.
 */
package com.fenterio.vmms.vmd.model

import com.fenterio.vmms.util.logging.BaseLogger
import com.fenterio.vmms.vmd.interfaces.VMDFile
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

class VMDAbsoluteFile(path:String?) : VMDFile {
    private val filePath: String = path ?:""

    override fun getFilePath(): String {
        return filePath
    }

    /**
     * Gives back a new FileInputStream on each call. It returns null, after logging a warning or
     * an error, when the file is missing or cannot be opened.
     */
    override fun getInputStream(): InputStream? {
        val file = File(filePath)
        if (file.exists()) {
            return try {
                FileInputStream(file)
            } catch (e: Exception) {
                BaseLogger.logError(String.format("Problem getting input stream: %s", e.localizedMessage))
                null
            }
        }
        BaseLogger.logWarn(String.format("File does not exist: %s", filePath))
        return null
    }

    override fun exists(): Boolean {
        val file = File(filePath)
        return file.exists()
    }

    override fun toString(): String {
        return String.format("VMD Filepath: '%s'", filePath)
    }
}
