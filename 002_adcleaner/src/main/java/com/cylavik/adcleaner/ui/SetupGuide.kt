/*
 * Builds a SetupGuide from JSON. Each object in "steps" becomes a SetupStep, with a SetupNote when
 * "notice" is present, and the "at" object is copied key by key into a map of ints.
 */
package com.cylavik.adcleaner.ui

import org.json.JSONObject

/**
 * 设置引导：步骤列表与 at 映射。
 */
data class SetupGuide(
    val steps: List<SetupStep> = emptyList(),
    val at: Map<String, Int> = emptyMap(),
) {
    companion object {
        fun parse(o: JSONObject): SetupGuide {
            val steps = o.optJSONArray("steps").objects().map { s ->
                SetupStep(
                    key = s.text("key"),
                    title = s.text("title"),
                    lines = s.optJSONArray("lines").strings(),
                    note = s.text("note"),
                    action = s.text("action"),
                    notice = s.optJSONObject("notice")?.let { n ->
                        SetupNote(n.text("title"), n.text("text"))
                    },
                )
            }

            // A missing "at" gives an empty map. optInt stores 0 for any value that is not a
            // number.
            val at = buildMap {
                o.optJSONObject("at")?.let { obj ->
                    obj.keys().forEach { key -> put(key, obj.optInt(key)) }
                }
            }
            return SetupGuide(steps, at)
        }
    }
}
