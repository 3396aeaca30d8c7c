/*
 * Extracts a zipped map file into a directory and then registers the extracted files through the
 * base collection. Entries are streamed one at a time, and entries whose names would land outside
 * the target directory are skipped. Any IO failure falls back to an empty file set instead of
 * propagating.
 */
package com.fenterio.vmms.vmd.model;

import com.fenterio.vmms.util.logging.BaseLogger;
import com.fenterio.vmms.vmd.interfaces.VMDFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Representation of a zip file collection
 */
public class VMDZipFileCollection extends VMDFileCollection {

    private VMDFile mapZipFile;
    private String unzipDirectory = "";

    public VMDZipFileCollection(VMDFile mapZipFile, String unzipDirectory) {
        this.mapZipFile = mapZipFile;
        this.unzipDirectory = unzipDirectory;
    }

    @Override
    public void unzipFiles() {

        // A null zip, or a missing zip when a target directory is given, leads straight to the
        // empty file set without touching the disk.
        if(this.mapZipFile == null || (!this.mapZipFile.exists() && !this.unzipDirectory.isEmpty())) {
            this.assignVMDFiles(new VMDAbsoluteFile[]{}, new VMDAbsoluteFile(""), new VMDAbsoluteFile(""));
            return;
        }

        BaseLogger.logDebug(String.format("Attempting to unzip file from %s to %s", this.mapZipFile, this.unzipDirectory));

        // Both streams are closed on every way out, a failed entry or directory included.
        try (InputStream fileInputStream = this.mapZipFile.getInputStream();
             ZipInputStream zis = new ZipInputStream(fileInputStream)) {

            ZipEntry ze = zis.getNextEntry();

            File destination = new File(unzipDirectory);

            if (!destination.exists()) {
                // mkdir creates only the last path level, so a missing parent makes this fail and
                // the whole unzip fall back to empty.
                boolean directoryCreated = destination.mkdir();

                if(!directoryCreated) {
                    throw new IOException(String.format("Could not create temp directory for unzipping files: %s", unzipDirectory));
                }
            }

            while (ze != null) {
                BaseLogger.logDebug("Unzipping :" + ze.getName());
                // Skips names that resolve outside the target; for example, with target /tmp/m the
                // entry ../x resolves to /tmp/x and is not extracted.
                if (!isInsideDirectory(destination, ze.getName())) {
                    BaseLogger.logWarn(String.format("Skipping zip entry outside of %s: %s", unzipDirectory, ze.getName()));
                    ze = zis.getNextEntry();
                    continue;
                }
                if (ze.isDirectory()) {
                    File dir = new File(unzipDirectory + File.separator + ze.getName());
                    if (!dir.isDirectory()) dir.mkdirs();
                } else {
                    copyFileToCacheFolder(unzipDirectory, ze.getName(), zis);
                    zis.closeEntry();
                }

                ze = zis.getNextEntry();

            }
            zis.close();

            // Registration happens only after the last entry, so a failure part-way leaves the
            // empty assignment from the catch rather than a partial set.
            super.assignVMDFilesAtPath(unzipDirectory);

        } catch (IOException e) {
            // Something went wrong assign an empty location
            this.assignVMDFiles(new VMDAbsoluteFile[]{}, new VMDAbsoluteFile(""), new VMDAbsoluteFile(""));
            BaseLogger.logWarn(String.format("Unable to unzip file: %s - " + e.getMessage(), this.mapZipFile.getFilePath()));
        }
    }

    private boolean isInsideDirectory(File directory, String entryName) throws IOException {
        // Both paths are canonicalised, which resolves .. and symbolic links. The separator added
        // to the prefix keeps a sibling such as /tmp/m2 from passing as inside /tmp/m. An IO error
        // here aborts the whole unzip.
        String basePath = directory.getCanonicalPath();
        String entryPath = new File(unzipDirectory + File.separator + entryName).getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return entryPath.equals(basePath) || entryPath.startsWith(prefix);
    }

    @Override
    public boolean canUnzipFiles() {
        if(this.mapZipFile != null && !this.unzipDirectory.isEmpty() && this.mapZipFile.exists()) {
            return true;
        }

        return false;
    }

    public VMDFile getMapZipFile() {
        return mapZipFile;
    }

    public void setMapZipFile(VMDFile mapZipFile) {
        this.mapZipFile = mapZipFile;
    }
}
