/*
 * Turns a raw update-check JSON state into a view carrying the parsed new version and source.
 */
package com.cylavik.adcleaner.ui

import org.json.JSONObject

/** 版本检测的解读层。 */
data class UpdateView(val state: JSONObject, val version: NewVersion?, val source: String?) {
    companion object {
        fun of(state: JSONObject): UpdateView {
            // An absent or empty "version" leaves version null.
            val version = state.optString("version").takeIf { it.isNotEmpty() }
                ?.let { NewVersion(it, state.optString("notes_url")) }
            // Source is null only when the "source" key is absent.
            val source = if (state.has("source")) state.optString("source", "gitee") else null
            return UpdateView(state, version, source)
        }
    }
}
