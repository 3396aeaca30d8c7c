/*
 * A concrete building whose floor lookup narrows the base result to MapBuildingFloor; the cast
 * throws ClassCastException if a floor of another subtype is stored.
 */
package com.fenterio.vmms.vmd.model;

public class MapBuilding extends BaseMapBuilding {

    public MapBuilding(String id) {
        super(id);
    }

    public MapBuilding(String id, String name) {
        super(id, name);
    }

    public MapBuilding(String id, String name, int buildingNumber) {
        super(id, name, buildingNumber);
    }

    @Override
    public MapBuildingFloor getFloorWithId(String floorId) {
        return (MapBuildingFloor) super.getFloorWithId(floorId);
    }
}
