/*
 * Helpers that turn org.json arrays into Kotlin lists, treating a null array as empty.
 */
package com.cylavik.adcleaner.ui

import org.json.JSONArray
import org.json.JSONObject

// 键不存在或值为 null 时返回空串
fun JSONObject.text(key: String): String = if (isNull(key)) "" else optString(key)

fun JSONArray?.objects(): List<JSONObject> {
    if (this == null) return emptyList()
    // getJSONObject throws when an element is not a JSON object.
    return List(length()) { getJSONObject(it) }
}

fun JSONArray?.strings(): List<String> {
    if (this == null) return emptyList()
    return List(length()) { getString(it) }
}
