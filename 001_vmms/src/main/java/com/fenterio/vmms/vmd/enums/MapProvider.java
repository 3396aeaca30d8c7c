package com.fenterio.vmms.vmd.enums;

/**
 * The map providers a venue can carry coordinates for. From VMD 2.1 on, each provider's map files
 * sit in a sub-folder of the venue named by resourcesFolder().
 */
public enum MapProvider {
    APPLE("apple"),
    GOOGLE_MAPS("google");

    private final String resourcesFolder;

    MapProvider(String resourcesFolder) {
        this.resourcesFolder = resourcesFolder;
    }

    /**
     * The bare name, with no slashes, of the folder that holds this provider's map files.
     */
    public String resourcesFolder() {
        return resourcesFolder;
    }
}
