/*
 * Provides a VMDFile whose name is opened either as an absolute filesystem path or as an entry in
 * the app's bundled assets. getInputStream picks the source from the form of the path, and on any
 * failure it logs and returns null. exists reuses getInputStream and closes the stream it opened.
 */
package com.fenterio.vmms.android.model;

import android.content.res.AssetManager;

import com.fenterio.vmms.util.logging.BaseLogger;
import com.fenterio.vmms.vmd.interfaces.VMDFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class VMDAssetFile implements VMDFile {

    private String fileName = "";
    private AssetManager assetManager;

    public VMDAssetFile(String filename, AssetManager assetManager){
        this.fileName = filename;
        this.assetManager = assetManager;
    }

    @Override
    public InputStream getInputStream() {
        // The caller owns the returned stream and must close it; null means the open failed.
        InputStream inputStream = null;

        File testFile = new File(this.fileName);
        // An absolute path skips the AssetManager, e.g. "/data/venue.vmd" is read with
        // FileInputStream while "maps/venue.vmd" is looked up in the assets.
        if (testFile.isAbsolute()){
            try {
                inputStream = new FileInputStream(testFile);
            }catch (Exception ex){
                BaseLogger.logWarn(String.format(Locale.ENGLISH,"File was absolute when an asset file name was expected.  Still failed to load absolute file: %s",this.fileName));
            }
        }else{
            try {
                inputStream = assetManager.open(this.fileName);
            }catch (Exception ex){
                BaseLogger.logError(String.format(Locale.ENGLISH,"Problem getting input stream from assets: %s",ex.getLocalizedMessage()));
            }
        }
        return inputStream;
    }

    @Override
    public String getFilePath() {
        return this.fileName;
    }


    /**
     * True only when getInputStream succeeds, so this opens the file (and closes it again) and
     * logs the same failures.
     */
    @Override
    public Boolean exists() {
        // test if the file exists by opening it somehow
        InputStream inputStream = getInputStream();
        if (inputStream != null) {
            try {
                // A failure to close is ignored, because opening already answered whether the file
                // exists.
                inputStream.close();
            } catch (IOException ignored) {
            }
        }
        return inputStream != null ? true : false;
    }

    @Override
    public String toString(){
        return String.format(Locale.ENGLISH, "VMD URL: '%s'", this.getFilePath());
    }
}
