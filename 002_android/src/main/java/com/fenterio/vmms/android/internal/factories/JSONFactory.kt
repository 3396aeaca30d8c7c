/*
 * Wraps the org.json constructors so callers get JSONObject and JSONArray instances, empty or
 * parsed from a string, through one object.
 */
package com.fenterio.vmms.android.internal.factories

import org.json.JSONArray
import org.json.JSONObject

class JSONFactory() {

    fun createJSONObject(json: String): JSONObject {
        return JSONObject(json)
    }

    fun createJSONObject(): JSONObject {
        return JSONObject()
    }

    fun createJSONArray(): JSONArray {
        return JSONArray()
    }

}
