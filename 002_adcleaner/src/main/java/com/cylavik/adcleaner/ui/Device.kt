/*
 * Parses one device from a JSON object.
 */
package com.cylavik.adcleaner.ui

import org.json.JSONObject

data class Device(val serial: String, val title: String, val model: String) {
    companion object {
        fun parse(o: JSONObject): Device {
            val name = o.text("name")
            // An empty name falls back to a trimmed "brand model"; if that is also empty, the
            // serial becomes the title.
            val title = name.ifEmpty { "${o.text("brand")} ${o.text("model")}".trim() }
            return Device(o.text("serial"), title.ifEmpty { o.text("serial") }, o.text("model"))
        }
    }
}
