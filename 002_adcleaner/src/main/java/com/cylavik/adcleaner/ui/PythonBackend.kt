/*
 * Bridges the Backend interface to a Python engine. Every method first switches to a dispatcher
 * made from app.worker. It then awaits the startup result, forwards a method name with
 * JSON-encoded arguments to the module's call function, or reads the shell state. Call results
 * come back as an envelope: its ok value is returned, and an envelope without ok raises
 * EngineError.
 */
package com.cylavik.adcleaner.ui

import com.cylavik.adcleaner.AacApp
import com.cylavik.adcleaner.ShellAccess
import com.chaquo.python.Python
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * [Backend] 的真实实现：把调用转交给 Python 端引擎，并把它的 JSON 拆开。
 *
 * 这一层只做两件事：
 *   1. 转发 —— 调用 `aac_android.main.call(name, json)`、读状态；
 *   2. 解包 —— Python 端返回 `{"ok":…}` / `{"error":…}` 信封，在这里校验并剥去。
 *
 * 所有 Python 调用都在引擎线程 [dispatcher] 上执行。
 */
class PythonBackend(private val app: AacApp) : Backend {

    private val dispatcher: ExecutorCoroutineDispatcher =
        app.worker.asCoroutineDispatcher()

    override suspend fun boot(): String = withContext(dispatcher) {
        // 等待启动结果；失败一律以 EngineError 形式上浮（优先取原因的描述）。
        try {
            app.booted.get()
        } catch (e: Exception) {
            throw EngineError(e.cause?.toString() ?: e.toString())
        }
    }

    override suspend fun call(method: String, vararg args: Any?): Any? =
        withContext(dispatcher) {
            // Null arguments become JSONObject.NULL so their positions are kept; call("x", 1,
            // null) sends [1,null].
            val argsJson = JSONArray().apply { args.forEach { put(it ?: JSONObject.NULL) } }
                .toString()
            val module = Python.getInstance().getModule("aac_android.main")
            val raw = module.callAttr("call", method, argsJson).toString()
            val envelope = JSONObject(raw)
            if (envelope.has("ok")) {
                envelope.get("ok").takeIf { it != JSONObject.NULL }
            } else {
                // Any envelope lacking "ok" counts as failure, even without an "error" key, which
                // gives the fallback text.
                throw EngineError(envelope.optString("error", "未知错误"))
            }
        }

    override suspend fun shellState(): String = withContext(dispatcher) {
        // 读取失败一律视为 "need_pair"。
        runCatching { ShellAccess.state(app) }.getOrDefault("need_pair")
    }
}
