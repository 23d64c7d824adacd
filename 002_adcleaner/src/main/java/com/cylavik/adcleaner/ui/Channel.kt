/*
 * Wraps one JSON record, reading fields once and holding a Compose-observable checked flag.
 */
package com.cylavik.adcleaner.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

class Channel(val raw: JSONObject) {
    val app = raw.text("app")
    val pkg = raw.text("pkg")
    val name = raw.text("name")
    /**
     * Seeded from raw (false when absent); later toggles never write back into raw.
     */
    var checked by mutableStateOf(raw.optBoolean("checked"))
    /**
     * Copies raw by reserializing, so forcing checked true leaves raw untouched.
     */
    fun plan(): JSONObject = JSONObject(raw.toString()).put("checked", true)
}
