package com.fenterio.vmms.vmd.model;

public class MapOutdoorBuildingFloor extends BaseMapBuildingFloor {
    /**
     * Instantiates a new outdoor building floor.
     *
     * @param id the id
     */
    public MapOutdoorBuildingFloor(String id) {
        super(id);
    }

    public MapOutdoorBuildingFloor(String id, String name) {
        super(id, name);
    }

    /**
     * The third argument fills the same base slot that MapBuildingFloor calls ordinalString.
     */
    public MapOutdoorBuildingFloor(String id, String name, String ordinalString) {
        super(id, name, ordinalString);
    }
}
