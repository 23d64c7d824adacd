/*
 * Builds a detection record from one JSON object, mapping snake_case keys to fields and each entry
 * of the ads array to an AdItem.
 */
package com.cylavik.adcleaner.ui

import org.json.JSONObject

data class Detection(val name: String, val model: String, val warnings: List<String>,
                     val blocked: Boolean, val steps: List<String>, val ref: Boolean,
                     val recipeLabel: String, val recipeNote: String,
                     val manualName: String, val manualUrl: String,
                     val quickapps: List<String>, val quickappNote: String,
                     val quickappState: String, val ads: List<AdItem>, val adsState: String) {
    companion object {
        /**
         * optBoolean gives false for an absent key, and optString gives an empty string for a
         * missing ad pkg or name; optJSONArray yields null when an array is absent.
         */
        fun parse(o: JSONObject) = Detection(o.text("name"), o.text("model"),
            o.optJSONArray("warnings").strings(), o.optBoolean("blocked"), o.optJSONArray("steps").strings(),
            o.optBoolean("ref"), o.text("recipe_label"), o.text("recipe_note"),
            o.text("manual_name"), o.text("manual_url"),
            o.optJSONArray("quickapps").strings(), o.text("quickapp_note"), o.text("quickapp_state"),
            o.optJSONArray("ads").objects().map { AdItem(it.optString("pkg"), it.optString("name"),
                it.optBoolean("default_on")) }, o.text("ads_state"))
    }
}
