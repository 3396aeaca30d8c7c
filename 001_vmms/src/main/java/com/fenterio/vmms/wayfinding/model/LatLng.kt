/*
 * Holds a latitude/longitude pair that serializes to a JSON object keyed lat and lng. isValid is
 * computed by ValidityCheck at most once per instance through a synchronized lazy.
 */
package com.fenterio.vmms.wayfinding.model

import org.json.JSONObject

class LatLng(
        @JvmField val latitude: Double,
        @JvmField val longitude: Double
) {

    /*****************************************
     * PUBLIC METHODS
     *****************************************/

    val isValid: Boolean
        get() = validity.value

    /*****************************************
     * PRIVATE METHODS
     *****************************************/

    private val validity: Lazy<Boolean> = lazy(ValidityCheck(this))

    fun toJSONString(): String {
        return toJSONObject().toString()
    }

    fun toJSONObject(): JSONObject {
        // org.json's put throws JSONException for NaN or infinite coordinates.
        return JSONObject().also { jObj ->
            jObj.put("lat", latitude)
            jObj.put("lng", longitude)
        }
    }
}
