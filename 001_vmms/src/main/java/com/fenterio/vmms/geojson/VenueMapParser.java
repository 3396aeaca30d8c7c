package com.fenterio.vmms.geojson;

import com.fenterio.vmms.geometry.points.Toggle;
import com.fenterio.vmms.util.logging.BaseLogger;
import com.fenterio.vmms.vmd.VMXMLMetadataParser;
import com.fenterio.vmms.vmd.model.Map;
import com.fenterio.vmms.vmd.model.MapBuilding;
import com.fenterio.vmms.vmd.model.MapBuildingFloor;
import com.fenterio.vmms.vmd.model.MapOutdoorBuilding;
import com.fenterio.vmms.vmd.model.MapOutdoorBuildingFloor;
import com.fenterio.vmms.vmd.model.MapUnit;
import com.fenterio.vmms.wayfinding.model.Waypoint;

import java.io.InputStream;

import org.xml.sax.Attributes;

/**
 * The XML handler for parsing the building paths, floor paths and destination nodes of the venue
 * map metadata. It builds the waypoints and edges of each floor and adds them to the map. <br>
 * <br>
 * <b>General XML structure</b><br>
 * <h3>Element Structure:</h3>
 * <table border="1" cellpadding="0" cellspacing="0">
 * <tr>
 * <td>&emsp;&ltrdf:Description></td>
 * <td></td>
 * </tr>
 *
 * <tr>
 * <td>&emsp;&ltlokfp:floorPaths rdf:about="LevelOne"></td>
 * <td></td>
 * </tr>
 * <tr>
 * <td>&emsp;&ltlokfp:path></td>
 * <td># the path graph for this level</td>
 * </tr>
 * <tr>
 * <td>&emsp;&lt/lokfp:path></td>
 * <td>#repeat for each edge</td>
 * </tr>
 * <tr>
 * <td>&lt/lokfp:floorPaths></td>
 * <td>#repeat for each floor</td>
 * </tr>
 *
 * <tr>
 * <td>&emsp;&ltlokfp:floorNodes rdf:about="LevelOne"></td>
 * <td></td>
 * </tr>
 *
 * <tr>
 * <td>&emsp;&ltlokfp:unitNodes rdf:about="unit003"></td>
 * <td># the nodes linked to this unit</td>
 * </tr>
 * <tr>
 * <td>&emsp;&ltlokfp:destNode></td>
 * <td></td>
 * </tr>
 * <tr>
 * <td>&emsp;&lt/lokfp:destNode></td>
 * <td>#repeat for each destNode</td>
 * </tr>
 * <tr>
 * <td>&emsp;&lt/lokfp:unitNodes></td>
 * <td>#repeat for each unit that has directly linked nodeIDs</td>
 * </tr>
 * <tr>
 * <td>&emsp;&lt/lokfp:floorNodes></td>
 * <td>#repeat for each floor</td>
 * </tr>
 *
 * <tr>
 * <td>&lt/rdf:Description></td>
 * <td></td>
 * </tr>
 * </table>
 */
public final class VenueMapParser extends VMXMLMetadataParser {

  /**
   * Tag and attribute names are matched against the SAX qName, so they include the namespace
   * prefix as written in the document.
   */
  private final String nodeIdTag = "lokfp:nodeId";

  private final String buildingPathsTag = "lokfp:buildingPaths";
  private final String floorPathsTag = "lokfp:floorPaths";
  private final String pathTag = "lokfp:path";
  private final String n1Attr = "lokfp:n1";
  private final String n2Attr = "lokfp:n2";
  private final String pathIdTag = "lokfp:pathId";

  private final String buildingNodesTag = "lokfp:buildingNodes";
  private final String floorNodesTag = "lokfp:floorNodes";
  private final String unitNodesTag = "lokfp:unitNodes";
  private final String destNodeTag = "lokfp:destNode";
  private final String destNodeListType = "Venue Building Floor Unit Destination Node List";
  private final String pathListType = "Venue Building Floor Path List";

  private final String vmdVersionTag = "lokfp:VMDVersion";

  private final String resourceAttr = "rdf:resource";

  /**
   * These flags track the current element nesting. Each is set in startElement and cleared by the
   * matching endElement.
   */
  private boolean inDestNodeList;
  private boolean inPathList;
  private boolean inBuildingPaths;
  private boolean inFloorPaths;
  private boolean inFloorNodes;
  private boolean inUnitNodes;

  private MapBuilding currentBuilding;
  private MapOutdoorBuilding currentOutdoorBuilding;
  private MapBuildingFloor currentFloor;
  private MapOutdoorBuildingFloor currentOutdoorFloor;
  private MapUnit currentUnit;

  private Toggle options;

  /**
   * The parser adds buildings, floors, units, waypoints and edges to vmd while the XML stream is
   * parsed.
   */
  public VenueMapParser(Map vmd, Toggle opt, final InputStream xml) {
    super(xml, vmd);
    options = opt;
  }

  @Override
  public final void startElement(final String uri, final String localName, final String qName,
      final Attributes atts) {

    super.startElement(uri, localName, qName, atts);
    // For node and path elements, rdf:about is the id of the building, floor, unit or node being
    // opened.
    final String currObjectId = atts.getValue("rdf:about");
    boolean isOutdoorNodeId = false;

    // An id counts as outdoor if its lower-cased form contains "vo" or it contains "outdoors" in
    // its original case.
    if (currObjectId != null) {
      isOutdoorNodeId = (currObjectId.toLowerCase().contains("vo") || currObjectId
          .contains("outdoors"));
    }

    if (qName.equals("rdf:Description") && atts.getValue("dc:type") != null) {

      final String objType = atts.getValue("dc:type");

      if (objType.equals(destNodeListType)) {

        inDestNodeList = true;

      } else if (objType.equals(pathListType)) {

        inPathList = true;

      }

    } else if (qName.equals(vmdVersionTag)) {

      // The VMD version is read from rdf:resource as a double. A non-numeric value throws
      // NumberFormatException.
      getVmd().setVersion(Double.parseDouble(atts.getValue(resourceAttr)));

    }

    //
    // parse the vertices and edges within the buildings first:
    //

    //
    // 1. create the building floor id first
    //
    else if (qName.equals(floorNodesTag) && inDestNodeList) {

      inFloorNodes = true;

      if (currObjectId != null) {
        if (isOutdoorNodeId) {
          // now check if there's an existing floor for this id
          currentOutdoorFloor = getVmd().findOutdoorFloorWithId(currObjectId);
          if (currentOutdoorFloor == null) {
            currentOutdoorFloor = new MapOutdoorBuildingFloor(currObjectId);
            currentOutdoorBuilding.addFloor(currentOutdoorFloor);
          }
        } else {
          // now check if there's an existing floor for this id
          currentFloor = getVmd().findFloorWithId(currObjectId);
          if (currentFloor == null) {
            currentFloor = new MapBuildingFloor(currObjectId);
            currentBuilding.addFloor(currentFloor);
          }
        }
      }

      //
      // 2. create the unit id first
      //
    } else if (qName.equals(unitNodesTag) && inFloorNodes) {

      inUnitNodes = true;
      currentUnit = null;

      // If both an indoor and an outdoor floor are current, the outdoor floor's unit lookup runs
      // last and wins.
      if (currentFloor != null && currObjectId != null) {
        currentUnit = currentFloor.getMapUnit(atts.getValue("rdf:about"));
      }

      if (currentOutdoorFloor != null && currObjectId != null) {
        currentUnit = currentOutdoorFloor.getMapUnit(atts.getValue("rdf:about"));
      }

      // if we found no unit then create one
      if (currentUnit == null) {

        currentUnit = new MapUnit(currObjectId);

        if (currentOutdoorFloor != null) {
          currentOutdoorFloor.addMapUnit(currentUnit);
        } else if (currentFloor != null) {
          currentFloor.addMapUnit(currentUnit);
        }
      }

      BaseLogger.logDebug(String.format("%s current unit node for '%s'.", currentUnit == null
          ? "Failed to retrieve" : "Successfully retrieved", atts.getValue("rdf:about")));

      //
      // 3. add the destination waypoints
      //
    } else if (qName.equals(destNodeTag) && inUnitNodes) {

      // Destination nodes are read only while the toggle is disabled. When it is enabled, each
      // destNode element is ignored.
      if (!options.getEnabled()) {

        if (currentUnit != null && atts.getValue("rdf:about") != null) {

          // The node belongs to the floor of the enclosing floorNodes, whatever its own id says.
          Waypoint currentWaypoint = null;
          if (currentOutdoorFloor != null) {
            currentWaypoint = getVmd().findOutdoorWaypointWithId(currObjectId);
          } else {
            currentWaypoint = getVmd().findWaypointWithId(currObjectId);
          }

          BaseLogger.logDebug(String.format("%s current waypoint for '%s'.",
              currentWaypoint == null ? "Failed to retrieve" : "Successfully retrieved",
              atts.getValue("rdf:about")));

          // Only a newly created waypoint is added to the floor. A waypoint already in the vmd
          // stays where it is, and either one is linked to the unit.
          if (currentWaypoint == null) {
            currentWaypoint = new Waypoint(currObjectId, null);

            if (currentOutdoorFloor != null) {
              currentOutdoorFloor.addWaypoint(currentWaypoint);
            } else {
              currentFloor.addWaypoint(currentWaypoint);
            }
          }

          if (currentUnit != null) {
            currentUnit.addWayfindingNode(currentWaypoint);
          }

        }
      }

      //
      // now parse the building and floor paths within them (for Routing)
      //
    } else if (qName.equals(buildingPathsTag) && inPathList || qName.equals(buildingNodesTag)) {

      final String currBuildingId = atts.getValue("rdf:about");

      if (!currBuildingId.isEmpty()) {

        currentBuilding = getVmd().getBuildingWithId(currBuildingId);
        currentOutdoorBuilding = getVmd().getOutdoorBuildingWithId(currBuildingId);

        // A building id is created as indoor or outdoor depending on the outdoor id test. An
        // existing match of either kind is still kept as current.
        if (currentBuilding == null && !isOutdoorNodeId) {
          currentBuilding = new MapBuilding(currObjectId);
          getVmd().addBuilding(currentBuilding);
        }

        if (currentOutdoorBuilding == null && isOutdoorNodeId) {
          currentOutdoorBuilding = new MapOutdoorBuilding(currObjectId);
          getVmd().addOutdoorBuilding(currentOutdoorBuilding);
        }

        // Only buildingPaths is cleared in endElement. The building set by buildingNodes therefore
        // stays current for the floorNodes elements that follow.
        inBuildingPaths = !qName.equals(buildingNodesTag);
      }

    } else if (qName.equals(floorPathsTag) && inBuildingPaths) {

      final String currFloorId = atts.getValue("rdf:about");

      if (!currFloorId.isEmpty()) {

        if (currentBuilding != null) {
          currentFloor = currentBuilding.getFloorWithId(currFloorId);

          if (currentFloor == null) {
            currentFloor = new MapBuildingFloor(currObjectId);
            currentBuilding.addFloor(currentFloor);
          }
        }

        if (currentOutdoorBuilding != null) {
          currentOutdoorFloor = currentOutdoorBuilding.getFloorWithId(currFloorId);

          if (currentOutdoorFloor == null) {
            currentOutdoorFloor = new MapOutdoorBuildingFloor(currObjectId);
            currentOutdoorBuilding.addFloor(currentOutdoorFloor);
          }
        }

        // Path elements are read only when this floorPaths element resolved to at least one floor.
        if (currentFloor != null || currentOutdoorFloor != null) {

          inFloorPaths = true;
        }

      }

    } else if (!options.getEnabled() && qName.equals(pathTag) && inFloorPaths) {

      final String currNodeId1 = atts.getValue(n1Attr);
      final String currNodeId2 = atts.getValue(n2Attr);

      // make sure both end points of the edge exist on the floor
      for (String nodeId : new String[] {currNodeId1, currNodeId2}) {

        if (currentFloor != null) {
          Waypoint curPoint = currentFloor.getWaypointWithId(nodeId);

          if (curPoint == null) {
            curPoint = new Waypoint(nodeId, null);
            currentFloor.addWaypoint(curPoint);
          }
        } else {
          Waypoint curPoint = currentOutdoorFloor.getWaypointWithId(nodeId);

          if (curPoint == null) {
            curPoint = new Waypoint(nodeId, null);
            currentOutdoorFloor.addWaypoint(curPoint);
          }
        }
      }

      // When both an indoor and an outdoor floor are current, the edge is added to both.
      if (currentFloor != null) {
        currentFloor.addEdge(currNodeId1, currNodeId2);
      }

      if (currentOutdoorFloor != null) {
        currentOutdoorFloor.addEdge(currNodeId1, currNodeId2);
      }

      getVmd().addNeighborForWaypoints(currNodeId1, currNodeId2);
    }

  }

  @Override
  public final void endElement(final String uri, final String localName, final String qName) {

    super.endElement(uri, localName, qName);
    // Closing tags reset only the state their own start tag set, so sibling floors and units start
    // from a clean state.
    if (qName.equals(floorPathsTag) && inFloorPaths) {

      inFloorPaths = false;
      currentFloor = null;
      currentOutdoorFloor = null;

    } else if (qName.equals(buildingPathsTag) && inBuildingPaths) {

      inBuildingPaths = false;
      currentBuilding = null;
      currentOutdoorBuilding = null;

    } else if (qName.equals(unitNodesTag) && inUnitNodes) {

      inUnitNodes = false;
      currentUnit = null;

    } else if (qName.equals(floorNodesTag) && inFloorNodes) {

      inFloorNodes = false;
      currentFloor = null;
      currentOutdoorFloor = null;

    } else if (qName.equals("rdf:Description") && inDestNodeList) {

      inDestNodeList = false;

    } else if (qName.equals("rdf:Description") && inPathList && !inFloorPaths
        && !inBuildingPaths) {

      inPathList = false;
    }
  }

}
