/*
 * Turns one progress JSON object from the Python side into an immutable snapshot of a run: step
 * position, pause and cancel flags, per-step results, log lines and an overall outcome.
 */
package com.cylavik.adcleaner.ui

import org.json.JSONObject

/**
 * 运行进度快照。
 *
 * 纯数据：把 Python 端吐出的进度 JSON 拆成类型安全的字段。
 */
data class RunProgress(
    val running: Boolean = false,
    val next: Int = 0,            // 下一待执行下标
    val idx: Int = 0,             // 当前步下标
    val total: Int = 0,           // 总步数
    val title: String = "",       // 当前步名
    val sec: Int = 0,             // 本步已运行秒数
    val cancel: Boolean = false,  // 已被停止
    val pause: Boolean = false,   // 暂停请求
    val paused: Boolean = false,  // 已暂停
    val recovery: String = "",
    val results: List<StepResult> = emptyList(),  // 各步结果
    val outcome: Outcome = Outcome.Ok,            // 总体结局（Ok/Failed/Stopped）
    val lines: List<String> = emptyList(),
    val stalled: Int = 0,
    val retry: Int = 0,
    val coverageNote: String = ""
) {
    /** 已结束：不在运行，且已有结果或已被停止。 */
    val finished: Boolean get() = !running && (results.isNotEmpty() || cancel)

    companion object {
        /** 把 Python 端进度 JSONObject 译成 [RunProgress]（缺字段取默认值）。 */
        fun parse(o: JSONObject): RunProgress = RunProgress(
            running = o.optBoolean("running"),
            next = o.optInt("next"),
            idx = o.optInt("idx"),
            total = o.optInt("total"),
            title = o.text("title"),
            sec = o.optInt("sec"),
            cancel = o.optBoolean("cancel"),
            pause = o.optBoolean("pause"),
            paused = o.optBoolean("paused"),
            recovery = o.text("recovery"),
            results = o.optJSONArray("results").objects().map(StepResult::parse),
            outcome = when (o.optString("outcome")) {
                "failed" -> Outcome.Failed
                "stopped" -> Outcome.Stopped
                else -> Outcome.Ok
            },
            lines = o.optJSONArray("lines").strings(),
            stalled = o.optInt("stalled"),
            retry = o.optInt("retry"),
            coverageNote = o.text("coverage_note"))
    }
}
