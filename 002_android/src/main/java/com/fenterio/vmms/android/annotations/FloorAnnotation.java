/*
 * Annotation tied to a floor. It extends the MapAnnotation JSON with floorId and floorNumber, and
 * writes an empty string for either one when it is unset. toJSONString goes through toJSONObject,
 * so it has the same side effect on the base class's html as a direct toJSONObject call.
 */
package com.fenterio.vmms.android.annotations;

import com.fenterio.vmms.util.logging.BaseLogger;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class FloorAnnotation extends MapAnnotation {

    private Integer floorNumber;
    private String floorId;

    public Integer getFloorNumber() {
        return floorNumber;
    }

    public void setFloorNumber(Integer floorNumber) {
        this.floorNumber = floorNumber;
    }

    public String getFloorId() {
        return floorId;
    }

    public void setFloorId(String floorId) {
        this.floorId = floorId;
    }

    public String toJSONString() {
        JSONObject jsonObject = toJSONObject();
        return jsonObject.toString();
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject obj = super.toJSONObject();
        try {
            // floorId
            obj.put("floorId", getFloorId() != null ? getFloorId() : "");
            // A missing number is written as the string "", so anything reading this key may find
            // either a number or a string.
            obj.put("floorNumber", getFloorNumber() != null ? getFloorNumber() : "");
        } catch (JSONException e) {
            BaseLogger.logError("Error creating json object for FloorAnnotation with id: '" + getId() + "', error: '" + e.getMessage() + "'");
        }
        return obj;
    }
}
