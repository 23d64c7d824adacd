/*
 * Keeps the user's choices for one Detection as Compose state: the recipe section and its steps,
 * the quickapp flag, ad packages, and channel groups that fill loads after a scan. The derived
 * count totals what is chosen, and plan turns the same state into the JSON sent for execution.
 * Channels appear in count and plan only after fill has run.
 */
package com.cylavik.adcleaner.ui

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.text.Collator
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** 用户的选择 + 执行所需的 plan */
class Selection(val detection: Detection) {
    var recipe by mutableStateOf(detection.steps.isNotEmpty() &&  //— 有步骤且非 ref 时默认选中
                                    !detection.ref)
        private set
    val steps = mutableStateMapOf<String, Boolean>().apply {    //— 逐项
        detection.steps.forEach { put(it, !detection.ref) }     //— ref 时默认不勾
    }

    /** 默认关 */
    var quickapp by mutableStateOf(false)

    val ads = mutableStateMapOf<String, Boolean>().apply {      //— 默认开的项预先勾上
        detection.ads.filter { it.defaultOn }.forEach { put(it.pkg, true) }
    }

    /**
     * Switching the section sets every step to the same value, so it overrides any single-step
     * choices.
     */
    fun chooseRecipe(on: Boolean) {
        recipe = on
        detection.steps.forEach { steps[it] = on }
    }

    /** 改一项；任一项勾选时整段即算选中。 */
    fun setStep(step: String, on: Boolean) {
        steps[step] = on
        // The section follows its steps: with steps {a: on, b: off}, turning a off also turns
        // recipe off.
        recipe = steps.values.any { it }
    }

    /** 所有分组的通道全选/全清。 */
    fun setAllChannels(on: Boolean) {
        // Changes checked on each channel in place and leaves the groups list unchanged.
        for (group in groups) for (c in group.channels) c.checked = on
    }

    var scan by mutableStateOf<ScanState>(ScanState.Loading)

    /** 按应用分组的通道。 */
    val groups = mutableStateListOf<ChannelGroup>()
    val channelCount by derivedStateOf { groups.sumOf { it.channels.size } }
    val channelSelected by derivedStateOf { groups.sumOf { it.selected } }

    fun fill(channels: List<Channel>, notes: List<String>) {
        val collator = Collator.getInstance(Locale.CHINA)
        groups.clear()
        // Channels are grouped by app name, or by pkg when the app name is empty. Groups whose
        // first channel has no app name sort last. Otherwise groups sort by key using
        // Chinese-locale collation, and the channels inside each group sort by name.
        channels.groupBy { it.app.ifEmpty { it.pkg } }
            .entries
            .sortedWith(compareBy<Map.Entry<String, List<Channel>>> { it.value.first().app.isEmpty() }
                .thenComparator { a, b -> collator.compare(a.key, b.key) })
            .forEach { (key, items) -> groups.add(ChannelGroup(key,
                items.sortedWith { a, b -> collator.compare(a.name, b.name) })) }
        // Marked ready only after groups has been rebuilt.
        scan = ScanState.Ready(notes)
    }

    private val stepsSelected by derivedStateOf {
        // Checked steps count only while the section is on. Two checked steps with recipe off
        // count as 0.
        if (recipe) steps.values.count { it } else 0
    }

    val count: Int by derivedStateOf {
        // For example, 2 steps, 3 channels, quickapp and 1 ad give 7.
        stepsSelected + channelSelected + (if (quickapp) 1 else 0) + ads.values.count { it }
    }

    /** 执行所需的 plan。 */
    fun plan(): JSONObject = JSONObject().apply {
        put("backup", true)
        put("model", detection.model)
        // Steps keep the order of detection.steps, not the map's order.
        put("steps", JSONArray(
            if (recipe) detection.steps.filter { steps[it] == true } else emptyList<String>()))
        put("ref", detection.ref)
        put("channels", JSONArray(
            groups.flatMap { it.channels }.filter { it.checked }.map { it.plan() }))
        put("quickapp", quickapp)
        // Ads are listed in detection order. Keys in ads that are missing from detection.ads are
        // left out.
        put("ads", JSONArray(detection.ads.filter { ads[it.pkg] == true }.map { it.pkg }))
    }
}
