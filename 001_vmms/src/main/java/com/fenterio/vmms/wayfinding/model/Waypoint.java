/*
 * Represents one point on a walking path. Whenever setId runs, it works out the waypoint's type
 * and its indoor or outdoor position from the id string. For ids of five or more
 * underscore-separated parts, it also sets the building, floor and sequence. Equality and hashing
 * go by id alone, so collections treat two waypoints with the same id as one point. Waypoints can
 * be linked through weak namesake references that getFirstNamesake follows to the end of the
 * chain, and toJSONObject produces the JSON that segment serialization embeds.
 */
package com.fenterio.vmms.wayfinding.model;

import com.fenterio.vmms.util.logging.BaseLogger;
import com.fenterio.vmms.vmd.model.BaseMapBuildingFloor;
import com.fenterio.vmms.wayfinding.enums.WaypointPosition;
import com.fenterio.vmms.wayfinding.enums.WaypointType;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * A point on a waypath.
 * 
 */
public class Waypoint
{
    private String id;
    private WaypointType type;
    private LatLng location;
    private String building;
    private String description;
    private String publicDescription; // This is basically for location info that goes into the voice command, i.e. "You're in the cafeteria"
    private Integer sequence;
    private String floor;
    private Integer floorNumber;
    private boolean doNotDescribe;
    private boolean triaged;
    private boolean canBeAutolabeled;
    private WaypointPosition waypointPosition;
    private BaseMapBuildingFloor mapFloor;
    private String unitId;

    /**
     * Held weakly, so this link does not by itself keep the named waypoint reachable;
     * getFirstNamesake walks these links.
     */
    private WeakReference<Waypoint> namesake;

    /**
     * The UNKNOWN position set first is replaced by setId, which assigns a position on every path
     * through its checks; autolabeling starts enabled.
     */
    public Waypoint(String id, LatLng location)
    {
        this.waypointPosition = WaypointPosition.UNKNOWN;
        this.setId(id);
        this.location = location;
        this.canBeAutolabeled = true;
    }

    public String toJSONString()
    {
        return this.toJSONObject().toString();
    }
    public JSONObject toJSONObject()
    {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("id", this.getId());
        // getName returns the id, so the name and id keys carry the same value.
        jsonObject.put("name", this.getName());
        jsonObject.put("building", this.getBuilding());
        jsonObject.put("description", this.getDescription());
        jsonObject.put("publicDescription", this.getPublicDescription());
        jsonObject.put("sequence", this.getSequence());
        jsonObject.put("floor", this.getFloor());
        // org.json drops a key whose value is null, so a waypoint on no floor leaves it out.
        jsonObject.put("mapFloor", this.mapFloor != null ? this.mapFloor.toJSONObject() : null);
        jsonObject.put("floorNumber", this.getFloorNumber());
        jsonObject.put("waypointPosition", this.getWaypointPosition());

        LatLng location = this.getLocation();
        JSONObject jsonLocation = new JSONObject();
        jsonLocation.put("latitude", location.latitude);
        jsonLocation.put("longitude", location.longitude);
        jsonObject.put("location", jsonLocation);

        jsonObject.put("unitId", this.getUnitId());

        return jsonObject;
    }

    /**
     * Equality is by id alone, so contains and remove on landmark lists match any waypoint with
     * the same id, and so is the hash code.
     */
    @Override
    public boolean equals(Object other)
    {
        if (other instanceof Waypoint)
        {
            Waypoint w = (Waypoint)other;
            return w.getId().equals(this.getId());
        }
        return false;
    }
    @Override
    public int hashCode()
    {
        return this.getId().hashCode();
    }
    @Override
    public String toString()
    {
        // A null location prints as -1.0 for both coordinates, and the quoted public description
        // appears only when it is not empty.
        return !this.getPublicDescription().isEmpty()
            ? String.format("%s ('%s', %.7f, %.7f)", this.id, this.publicDescription, (this.location != null ? this.location.latitude : -1.0), (this.location != null ? this.location.longitude : -1.0))
            : String.format("%s (%.7f, %.7f)", this.id, (this.location != null ? this.location.latitude : -1.0), (this.location != null ? this.location.longitude : -1.0));
    }

    /**
     * Follows namesake links from this waypoint until it reaches one with no link and returns that
     * one, which is this waypoint itself when it has no link.
     */
    public Waypoint getFirstNamesake()
    {
        Waypoint firstNamesake = this;
        while (firstNamesake.namesake != null)
        {
            firstNamesake = firstNamesake.namesake.get();
        }
        BaseLogger.logDebug(String.format("Namesake for %s is %s", this.getId(), firstNamesake.getId()));
        return firstNamesake;
    }

    public String getId()
    {
        return this.id;
    }
    public void setId(String id)
    {
        this.id = id;
        // The checks run in order and the first match wins, so room_navigable must come before
        // room, which it also contains; an id containing both exit and stair is typed EXIT.
        if (id.contains("room_navigable"))
        {
            this.type = WaypointType.NAVIGABLE_ROOM;
        }
        else
        if (id.contains("room"))
        {
            this.type = WaypointType.ROOM;
        }
        else
        if (id.contains("exit"))
        {
            this.type = WaypointType.EXIT;
        }
        else
        if (id.contains("stair"))
        {
            this.type = WaypointType.STAIRS;
        }
        else
        if (id.contains("elevator"))
        {
            this.type = WaypointType.ELEVATOR;
        }
        else
        if (id.contains("amenity"))
        {
            this.type = WaypointType.AMENITY;
        }
        else
        if (id.contains("fixture"))
        {
            this.type = WaypointType.FIXTURE;
        }
        else
        if (id.contains("walkway"))
        {
            this.type = WaypointType.WALKWAY;
        }
        else
        {
            this.type = WaypointType.WAYPOINT;
        }

        // The vo check is case-sensitive while the outdoor and exit checks are not; an id matching
        // vo or outdoor is OUTDOOR even if it also contains exit.
        if (id.contains("vo") || id.toLowerCase().contains("outdoor"))
        {
            this.waypointPosition = WaypointPosition.OUTDOOR;
        }
        else 
        if (id.toLowerCase().contains("exit")) {
            this.waypointPosition = WaypointPosition.UNKNOWN;
        }
        else
        {
            this.waypointPosition = WaypointPosition.INDOOR;
        }

        // Counted from the end, the last three parts are building, floor and sequence; for example
        // a_b_north_f2_7 gives building north, floor f2, floorNumber 2 and sequence 7. With fewer
        // than five parts these fields keep their earlier values, and a floor part with no digits
        // or a non-numeric last part makes Integer.parseInt throw NumberFormatException.
        String[] idParts = id.split("_");
        if (idParts.length >= 5)
        {
            int partCount = idParts.length;
            this.building = idParts[partCount - 3];
            this.floor = idParts[partCount - 2];
            this.floorNumber = Integer.parseInt(this.floor.replaceAll("\\D", ""));
            this.sequence = Integer.parseInt(idParts[partCount - 1]);
        }
    }
    /**
     * NAVIGABLE_ROOM is the only destination type that isTraversable also accepts.
     */
    public boolean isDestinationType()
    {
        return this.getType() == WaypointType.NAVIGABLE_ROOM ||
               this.getType() == WaypointType.FIXTURE ||
               this.getType() == WaypointType.ROOM ||
               this.getType() == WaypointType.AMENITY;
    }
    public boolean isTraversable()
    {
        // ROOM, AMENITY, and FIXTURE are not traversable.
        return !(this.getType() == WaypointType.ROOM ||
                this.getType() == WaypointType.AMENITY ||
                this.getType() == WaypointType.FIXTURE);
    }
    public WaypointType getType()
    {
        return this.type;
    }
    /**
     * A type set here lasts only until the next setId, which derives the type from the id again.
     */
    public void setType(WaypointType type)
    {
        this.type = type;
    }
    public LatLng getLocation()
    {
        return this.location;
    }
    public void setLocation(LatLng location)
    {
        this.location = location;
    }
    public String getBuilding()
    {
        return this.building;
    }
    public void setBuilding(String building)
    {
        this.building = building;
    }
    public String getName()
    {
        return this.id;
    }
    public String getDescription()
    {
        return this.description;
    }
    public void setDescription(String description)
    {
        this.description = description;
    }
    public Integer getSequence()
    {
        return this.sequence;
    }
    public void setSequence(Integer sequence)
    {
        this.sequence = sequence;
    }
    public String getFloor()
    {
        return this.floor;
    }
    /**
     * Changes only the floor string; floorNumber keeps the value parsed from the id.
     */
    public void setFloor(String floor)
    {
        this.floor = floor;
    }
    /**
     * Null when setId never saw an id of five or more parts, since no setter exists for this
     * field.
     */
    public Integer getFloorNumber()
    {
        return this.floorNumber;
    }
    public boolean isDoNotDescribe()
    {
        return this.doNotDescribe;
    }
    public void setDoNotDescribe(boolean doNotDescribe)
    {
        this.doNotDescribe = doNotDescribe;
    }
    /**
     * Stores an empty string in place of null and keeps it, so callers such as WaypathSegment can
     * call isEmpty and equalsIgnoreCase on the result without a null check.
     */
    public String getPublicDescription()
    {
        if (this.publicDescription == null)
        {
            // Default to an empty description if no public description was assigned.
            this.publicDescription = "";
        }
        return this.publicDescription;
    }
    public void setPublicDescription(String publicDescription)
    {
        this.publicDescription = publicDescription;
    }
    public boolean isStair()
    {
        return this.getType() == WaypointType.STAIRS;
    }
    public boolean isElevator()
    {
        return this.getType() == WaypointType.ELEVATOR;
    }
    public boolean isExit()
    {
        return this.getType() == WaypointType.EXIT;
    }
    public WaypointPosition getWaypointPosition()
    {
        return this.waypointPosition;
    }
    public void setWaypointPosition(WaypointPosition waypointPosition)
    {
        this.waypointPosition = waypointPosition;
    }
    public boolean canBeAutolabeled()
    {
        return this.canBeAutolabeled;
    }
    public void setCanBeAutolabeled(boolean canBeAutolabeled)
    {
        this.canBeAutolabeled = canBeAutolabeled;
    }
    public boolean isTriaged()
    {
        return this.triaged;
    }
    public void setTriaged(boolean triaged)
    {
        this.triaged = triaged;
    }
    public BaseMapBuildingFloor getMapFloor()
    {
        return this.mapFloor;
    }
    public void setMapFloor(BaseMapBuildingFloor mapFloor)
    {
        this.mapFloor = mapFloor;
    }
    public WeakReference<Waypoint> getNamesake()
    {
        return this.namesake;
    }
    public void setNamesake(WeakReference<Waypoint> namesake)
    {
        this.namesake = namesake;
    }
    public void setUnitId(String unitId)
    {
        this.unitId = unitId;
    }
    public String getUnitId()
    {
        return this.unitId;
    }
}
