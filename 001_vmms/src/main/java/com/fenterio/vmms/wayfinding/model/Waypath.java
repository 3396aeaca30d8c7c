package com.fenterio.vmms.wayfinding.model;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Simple class for a collection of waypoints, representing a calculated route.
 * 
 */
public class Waypath {

	private LinkedList<Waypoint> waypoints;

	public Waypath(Collection<Waypoint> waypoints) {
		// Copies into a new list, so later changes to the caller's collection are not seen. Order
		// follows that collection's iteration order.
		this.waypoints = new LinkedList<Waypoint>(waypoints);
	}

	/**
	 * @return a serialized JSON string from this Waypath's collection of waypoints.
	 */
	public String toJSONString() {
		JSONObject jsonObject = new JSONObject();
		
		JSONArray jsonArray = new JSONArray();
				for (Waypoint waypoint : waypoints) {
				  // Each waypoint's JSON string is parsed back into an object, so it must be a
				  // JSON object text.
				  jsonArray.put(new JSONObject(waypoint.toJSONString()));
				}
				
				jsonObject.put("waypoints", jsonArray);

				return jsonObject.toString();
	}

	public List<Waypoint> getWaypoints() {
		// Returns the internal list itself, so edits made through it change this path.
		return waypoints;
	}

	/**
	 * Sets this Waypath's collection of waypoints.
	 * @param waypoints the collection of waypoints.
	 */
	public void setWaypoints(Collection<Waypoint> waypoints) {
		this.waypoints = new LinkedList<Waypoint>(waypoints);
	}

}
