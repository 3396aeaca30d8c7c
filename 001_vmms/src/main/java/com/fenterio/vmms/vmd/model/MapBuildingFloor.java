package com.fenterio.vmms.vmd.model;

/*
    Represents an interior building floor
 */
public class MapBuildingFloor extends BaseMapBuildingFloor {

    public MapBuildingFloor(String id){
        super(id);
    }

    public MapBuildingFloor(String id, String name){
        super(id, name);
    }

    /**
     * ordinalString is passed unchanged to the base constructor.
     */
    public MapBuildingFloor(String id, String name, String ordinalString) {
        super(id, name, ordinalString);
    }
}
