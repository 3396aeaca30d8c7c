/*
 * Holds the wording and thresholds used when labeling waypoints, with defaults set in the
 * constructor and each value replaceable through its setter. Getters return the stored values as
 * they stand, and nothing is recomputed after construction.
 */
package com.fenterio.vmms.wayfinding.model;

public class WaypointLabelOptions
{
    private boolean showDebugInLabels;
    private String roomEntrancePrefix;
    private String stairwellAreaName;
    private String stairwellName;
    private String elevatorName;
    private String elevatorAreaName;
    private String buildingEntranceName;
    private double distanceForRoom;
    private double doNotDescribeAngleOfImportance;

    /**
     * The three derived names are built once from the defaults: buildingEntranceName becomes the
     * entrance to the building, stairwellAreaName the entrance to the stairwell, and
     * elevatorAreaName the elevator area.
     */
    public WaypointLabelOptions()
    {
        this.showDebugInLabels = false;
        // distanceForRoom defaults to 20.0 and doNotDescribeAngleOfImportance to 60.0, and their
        // setters accept any double.
        this.distanceForRoom = 20.0;
        this.doNotDescribeAngleOfImportance = 60.0;
        this.roomEntrancePrefix = "the entrance to the";
        this.stairwellName = "the stairwell";
        this.elevatorName = "the elevator";
        this.buildingEntranceName = this.roomEntrancePrefix + " building";
        this.stairwellAreaName = "the entrance to " + this.stairwellName;
        this.elevatorAreaName = this.elevatorName + " area";
    }

    public String getRoomEntrancePrefix()
    {
        return this.roomEntrancePrefix;
    }
    /**
     * A new prefix does not rebuild buildingEntranceName, which keeps the text built in the
     * constructor until setBuildingEntranceName is called.
     */
    public void setRoomEntrancePrefix(String roomEntrancePrefix)
    {
        this.roomEntrancePrefix = roomEntrancePrefix;
    }

    public boolean showDebugInLabels()
    {
        return this.showDebugInLabels;
    }
    public void setShowDebugInLabels(boolean showDebugInAnnotations)
    {
        this.showDebugInLabels = showDebugInAnnotations;
    }

    public String getStairwellName()
    {
        return this.stairwellName;
    }
    /**
     * stairwellAreaName is not rebuilt from the new name and keeps its earlier text.
     */
    public void setStairwellName(String stairwellName)
    {
        this.stairwellName = stairwellName;
    }

    public String getElevatorName()
    {
        return this.elevatorName;
    }
    /**
     * elevatorAreaName is not rebuilt from the new name and keeps its earlier text.
     */
    public void setElevatorName(String elevatorName)
    {
        this.elevatorName = elevatorName;
    }

    public double getDistanceForRoom()
    {
        return this.distanceForRoom;
    }
    public void setDistanceForRoom(double distanceForRoom)
    {
        this.distanceForRoom = distanceForRoom;
    }

    public String getElevatorAreaName()
    {
        return this.elevatorAreaName;
    }
    public void setElevatorAreaName(String elevatorAreaName)
    {
        this.elevatorAreaName = elevatorAreaName;
    }

    public String getStairwellAreaName()
    {
        return this.stairwellAreaName;
    }
    public void setStairwellAreaName(String stairwellAreaName)
    {
        this.stairwellAreaName = stairwellAreaName;
    }

    public double getDoNotDescribeAngleOfImportance()
    {
        return doNotDescribeAngleOfImportance;
    }
    public void setDoNotDescribeAngleOfImportance(double doNotDescribeAngleOfImportance)
    {
        this.doNotDescribeAngleOfImportance = doNotDescribeAngleOfImportance;
    }

    public String getBuildingEntranceName()
    {
        return this.buildingEntranceName;
    }
    public void setBuildingEntranceName(String buildingEntranceName)
    {
        this.buildingEntranceName = buildingEntranceName;
    }
}
