package com.fenterio.vmms.wayfinding.model;

import java.util.List;

import org.json.JSONArray;

/**
 * Class to manage a list of MapDirectionStep objects. Provides a conversion method to a
 * JSONArray.
 * 
 */
public class MapDirectionStepList {
  private List<MapDirectionStep> steps;

  public MapDirectionStepList(List<MapDirectionStep> steps) {
    // Keeps the caller's list without copying, so later changes to it show up in the JSON.
    this.steps = steps;
  }

  /**
   * @return the current set of steps as a JSON array string.
   */
  public String toJSONString() {
    return toJSONArray().toString();
  }
  
  /**
   * @return the current set of steps as a JSONArray.
   */
  public JSONArray toJSONArray() {
    // Builds a fresh array in list order on each call. The steps list must be non-null.
    JSONArray jsonArray = new JSONArray();
    
    for (MapDirectionStep step : getSteps()) {
      jsonArray.put(step.toJSONObject());
    }     
    
    return jsonArray;
  }
  
  public List<MapDirectionStep> getSteps() {
    return steps;
  }

  public void setSteps(List<MapDirectionStep> steps) {
    this.steps = steps;
  }
}
