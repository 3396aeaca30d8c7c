/*
 * Reads whole text files into a string from a path, a raw stream or a VMDFile's stream, with the
 * path and VMDFile variants both delegating to the stream reader. Failures end in an empty string
 * rather than an exception, so an empty result cannot be told apart from an error. Only the path
 * variant's exception and the null-stream cases are logged.
 */
package com.fenterio.vmms.util;

import com.fenterio.vmms.util.logging.BaseLogger;
import com.fenterio.vmms.vmd.interfaces.VMDFile;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

public class JSONFileLoader {
    public static String loadJSONFromAbsolutePath(String absolutePath) {
        String json = "";
        // Both this try and loadJSONFromInputStream close the stream.
        try (InputStream is = new FileInputStream(absolutePath)) {
            json = JSONFileLoader.loadJSONFromInputStream(is);
        } catch (Exception e) {
            BaseLogger.logError(String.format("Could not load json from file: '%s', %s", absolutePath, e));
        }

        return json;
    }

    /**
     * Reads the stream to its end, closes it, also on a read error, and decodes the bytes as UTF-8.
     * Read errors return "" without logging.
     */
    public static String loadJSONFromInputStream(InputStream is) {
        String json = "";
        if (is == null) {
            BaseLogger.logWarn("Can't load JSON because input stream is null");
            return json;
        }
        try (is) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            // Decoding once after the full read keeps multi-byte UTF-8 characters that span two
            // buffer reads intact.
            json = bytes.toString("UTF-8");
        } catch (Exception e) {
            return json;
        }
        return json;
    }

    public static String loadJSONFromVMDFile(VMDFile file) {
        String json = "";
        try {
            InputStream inputStream = file.getInputStream();
            if (inputStream == null) {
                BaseLogger.logWarn(String.format("Unable to get input stream from the vmd file located at %s", file.getFilePath()));
                return "";
            }
            json = JSONFileLoader.loadJSONFromInputStream(inputStream);
        } catch (Exception e) {
            return json;
        }

        return json;
    }
}
