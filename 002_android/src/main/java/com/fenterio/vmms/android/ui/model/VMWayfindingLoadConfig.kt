/*
 * Holds the start and end pins for wayfinding and returns them as a JSON object. Both default to
 * "", so both keys are always written.
 */
package com.fenterio.vmms.android.ui.model

import org.json.JSONException
import org.json.JSONObject

class VMWayfindingLoadConfig {

    var startPin: String = ""
    var endPin: String = ""

    fun toJSONObject(): JSONObject {
        val json = JSONObject()
        try {

            json.put("startPin", startPin)
            json.put("endPin", endPin)

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return json
    }

}
