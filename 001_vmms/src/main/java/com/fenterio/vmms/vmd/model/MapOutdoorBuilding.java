/*
 * The outdoor counterpart of MapBuilding, with the same constructors, but its floor lookup casts
 * to MapOutdoorBuildingFloor and throws ClassCastException for another subtype.
 */
package com.fenterio.vmms.vmd.model;

public class MapOutdoorBuilding extends BaseMapBuilding {
    public MapOutdoorBuilding(String id, String name) {
        super(id, name);
    }

    public MapOutdoorBuilding(String id) {
        super(id);
    }

    public MapOutdoorBuilding(String id, String name, int buildingNumber) {
        super(id, name, buildingNumber);
    }

    @Override
    public MapOutdoorBuildingFloor getFloorWithId(String id) {
        return (MapOutdoorBuildingFloor) super.getFloorWithId(id);
    }
}
