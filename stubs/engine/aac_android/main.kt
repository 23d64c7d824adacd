// Plain stand-in for the app's engine (Chaquopy module `aac_android.main`): answers the engine calls from their
// arguments, its bundle (assets/aac) and its own state; reaches the phone only through the app's Shell.
@file:JvmName("main")

package aac_android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import com.cylavik.adcleaner.KeepAliveService
import com.cylavik.adcleaner.Native
import com.cylavik.adcleaner.Shell
import com.cylavik.adcleaner.ShellJob
import com.cylavik.adcleaner.UpdateInstaller
import com.cylavik.adcleaner.ui.objects
import com.cylavik.adcleaner.ui.strings
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

private class Step(val title: String, val kind: String, val cmd: String, val undo: (String) -> String)

private val L = Any()
private val KINDS = mapOf("steps" to "设置", "channels" to "通知通道", "quickapp" to "快应用", "ads" to "广告组件")
private const val DISPLAY = "aac-display"
private var ver = ""
private var data = File(".")
private var rules = listOf<List<String>>()
private var undo = JSONObject()              // kind -> undo commands, oldest first
private var dev = JSONObject()               // device facts, recipe rules and quick-app packages last read
private var recipe = listOf<List<String>>()
private var quick = listOf<String>()
private var steps = listOf<Step>()
private var res = arrayOfNulls<JSONObject>(0)
private val log = ArrayList<String>()
private var running = false; private var deciding = false; private var bg = false
private var pause = false; private var paused = false; private var cancel = false
private var cur = 0; private var t0 = 0L; private var t1 = 0L; private var stepT = 0L
private var up = JSONObject()
private var apk = ""; private var got: File? = null; private var dlCancel = false
private var recovery = ""                   // the failed screen-reading check at the end of the last run

/** Reads the bundle (`version`, `rules`) and returns its version; a missing bundle fails. */
fun boot(bundle: String, dataDir: String, cacheDir: String, packageName: String): String = synchronized(L) {
    val v = File(bundle, "version"); val r = File(bundle, "rules")
    check(v.isFile && r.isFile) { "引擎包缺失：$bundle" }
    ver = v.readText().trim()
    rules = r.readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split('\t') }
    data = File(dataDir).apply { mkdirs() }
    undo = File(data, "undo.json").let { if (it.isFile) JSONObject(it.readText()) else JSONObject() }
    steps = listOf(); res = arrayOfNulls(0); log.clear(); running = false; cancel = false; t0 = 0; t1 = 0; got = null; recovery = ""
    up = obj("busy", false, "version", "", "notes_url", "", "state", "idle", "error", "", "message", "")
    ver
}

fun call(method: String, argsJson: String): String = try {
    JSONObject().put("ok", dispatch(method, JSONArray(argsJson)) ?: JSONObject.NULL).toString()
} catch (e: Exception) {
    JSONObject().put("error", e.message ?: e.toString()).toString()
}

private fun dispatch(m: String, a: JSONArray): Any? = when (m) {
    "view.setup_guide" -> guide(a.optString(0))
    "devices" -> devices()
    "view.detect" -> detect(a.optString(0))
    "chan_scan" -> scan()
    "start" -> start(a.optString(0), a.optJSONObject(1) ?: JSONObject())
    "view.poll" -> poll(a.optInt(0))
    "run_mode" -> synchronized(L) { obj("background", bg, "deciding", running && deciding) }
    "pause" -> synchronized(L) { pause = true; null }
    "resume" -> synchronized(L) { pause = false; null }
    "stop" -> synchronized(L) { cancel = true; pause = false; null }
    "retry" -> retry()
    "restore" -> restore(a.optString(1))
    "dev_off" -> sh("settings put global development_settings_enabled 0 && settings put global adb_wifi_enabled 0")
        .let { check(it.code == 0) { txt(it.err) }; null }
    "ui_check" -> uiCheck()
    "diagnostics" -> diagnostics()
    "copy_text" -> Native.app.getSystemService(ClipboardManager::class.java)!!
        .setPrimaryClip(ClipData.newPlainText("diagnostics", a.optString(0))).let { null }
    "open_url" -> Native.app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(a.optString(0)))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).let { null }
    "send_feedback" -> if (a.optString(1).isBlank()) obj("error", "先写下要反馈的内容")
        else store("feedback", "F", obj("kind", a.optString(0), "text", a.optString(1), "diag", a.optString(2), "version", ver))
    "report_payload" -> synchronized(L) { obj("version", ver, "device", JSONObject(dev.toString()), "outcome", outcome(),
        "steps", JSONArray(res.filterNotNull()), "log", log.joinToString("\n")) }
    "send_report" -> report(a.optJSONObject(0) ?: JSONObject())
    "check_update" -> checkUpdate()
    "update_state" -> upSet()
    "download_update" -> download(a.optString(0))
    "cancel_update" -> synchronized(L) { dlCancel = true; upSet() }
    "install_update" -> install()
    else -> throw IllegalArgumentException("未知方法：$m")
}

private fun guide(brand: String): JSONObject {
    val ab = brandRule("about", brand)
    val at = JSONObject()
    val steps = rule("guide").mapIndexed { i, g ->
        g[2].split(',').forEach { at.put(it, i) }
        val lines = g.drop(6).map { it.replace("%1", ab[2]).replace("%2", ab[3]) }
        obj("key", g[1], "title", g[3], "action", g[4], "note", g[5], "lines", JSONArray(lines),
            "notice", obj("title", "还差一步：${g[3]}", "text", lines.joinToString("，")))
    }
    return obj("steps", JSONArray(steps), "at", at)
}

/** serial, brand, model, device name (null when unset); empty on failure. */
private fun facts() = sh("getprop ro.serialno; getprop ro.product.brand; getprop ro.product.model; settings get global device_name")
    .let { r -> String(r.out).split('\n').takeIf { r.code == 0 && it.size > 3 && it[0].isNotBlank() } ?: listOf() }

private fun devices(): JSONObject {
    val l = facts()
    if (l.isEmpty()) return obj("list", JSONArray())
    val d = obj("serial", l[0], "brand", l[1], "model", l[2])
    if (l[3] != "null") d.put("name", l[3])
    synchronized(L) { dev = d }
    return obj("list", JSONArray().put(d))
}

private fun detect(serial: String): JSONObject {
    val (sn, brand, model) = facts().ifEmpty { return obj("error", "读不到手机信息") }
    val off = pkgs("-d"); val on = pkgs("") - off
    val own = rule("recipe").filter { it[1] == brand.lowercase() }
    val rec = own.ifEmpty { rule("recipe").filter { it[1] == "*" } }
    val q = rule("quick").filter { it[1] in on }; val ads = rule("ad").filter { it[1] in on }
    val man = if (own.isEmpty()) brandRule("manual", brand) else null
    synchronized(L) {
        dev = obj("serial", sn, "brand", brand, "model", model); recipe = rec; quick = q.map { it[1] }
    }
    val warn = if (sn == serial) listOf() else listOf("连着的手机是 $sn，不是 $serial，回首页重新识别")
    return obj("name", "$brand $model", "model", model, "warnings", JSONArray(warn), "blocked", warn.isNotEmpty(),
        "steps", JSONArray(rec.map { it[2] }), "ref", own.isEmpty(),
        "recipe_label", if (own.isEmpty()) "通用参考设置" else "$brand 专用设置",
        "recipe_note", if (own.isEmpty()) "没有这个品牌的专用步骤，参考步骤默认不勾" else "逐项关掉系统里的广告推荐",
        "manual_name", man?.get(2), "manual_url", man?.get(3),
        "quickapps", JSONArray(q.map { it[2] }), "quickapp_note", "停用后不再弹推荐，可以还原",
        "quickapp_state", if (rule("quick").any { it[1] in off }) "快应用已经停用" else "没找到快应用",
        "ads", JSONArray(ads.map { obj("pkg", it[1], "name", it[2], "default_on", it[3] == "1") }),
        "ads_state", if (rule("ad").any { it[1] in off }) "广告组件已经停用" else "没找到广告组件")
}

private fun scan(): JSONObject {
    val r = sh("for p in \$(pm list packages -e | sed 's/^package://'); do cmd notification list_channels \"\$p\" 0; done")
    if (r.code != 0) return obj("error", "扫描通知通道失败", "detail", txt(r.err))
    val words = rule("word").flatMap { it.drop(1) }
    val all = String(r.out).split('\n').map { it.split('\t') }.filter { it.size >= 4 }
    val live = all.filter { (it[3].toIntOrNull() ?: 0) > 0 }
    val chans = live.map { obj("app", "", "pkg", it[0], "id", it[1], "name", it[2], "imp", it[3].toInt(),
        "checked", words.any { w -> w in it[2] }) }
    return obj("chans", JSONArray(chans), "notes", JSONArray(listOf(
        "开着的通知通道 ${live.size} 个，其中 ${chans.count { it.getBoolean("checked") }} 个像营销推送，已勾选；" +
            "已关的 ${all.size - live.size} 个不列出")))
}

private fun start(serial: String, plan: JSONObject): JSONObject = synchronized(L) {
    if (running) return obj("error", "已经有任务在执行")
    if (serial.isEmpty()) return obj("error", "还没连上手机")
    val s = ArrayList<Step>()
    for (t in plan.optJSONArray("steps").strings()) {
        val k = recipe.firstOrNull { it[2] == t }?.let { "${it[3]} ${it[4]}" to it[5] }
        s += if (k == null) Step(t, "steps", "") { "" }
        else Step(t, "steps", "o=\$(settings get ${k.first}) && settings put ${k.first} ${k.second} && echo \"\$o\"") {
            if (it == "null") "settings delete ${k.first}" else "settings put ${k.first} ${q(it)}" }
    }
    for (c in plan.optJSONArray("channels").objects()) {
        val set = "cmd notification set_importance ${q(c.optString("pkg"))} ${q(c.optString("id"))}"
        s += Step("关闭通知：${c.optString("app").ifEmpty { c.optString("pkg") }} · ${c.optString("name")}",
            "channels", "$set 0") { "$set ${c.optInt("imp", 3)}" }
    }
    if (plan.optBoolean("quickapp")) s += Step("停用快应用", "quickapp",
        quick.joinToString(" && ") { "pm disable-user --user 0 $it" }) { quick.joinToString(" && ") { "pm enable $it" } }
    for (p in plan.optJSONArray("ads").strings())
        s += Step("停用" + (rule("ad").firstOrNull { it[1] == p }?.get(2) ?: p), "ads", "pm disable-user --user 0 ${q(p)}") { "pm enable ${q(p)}" }
    if (s.isEmpty()) return obj("error", "计划里没有要执行的项目")
    steps = s; res = arrayOfNulls(s.size); log.clear()
    launch(s.indices.toList())
}

private fun retry(): JSONObject = synchronized(L) {
    if (running) return obj("error", "任务还在执行")
    val f = res.indices.filter { res[it]?.optInt("rc", -1) != 0 }
    if (f.isEmpty()) return obj("error", "没有要重试的步骤")
    f.forEach { res[it] = null }
    launch(f)
}

/** Call holding L: marks the run started and runs steps [idx] on a worker thread. */
private fun launch(idx: List<Int>): JSONObject {
    running = true; deciding = true; bg = false; cancel = false; pause = false; paused = false; recovery = ""
    t0 = now(); t1 = 0; stepT = t0; cur = idx[0]
    Thread { work(idx) }.apply { isDaemon = true }.start()
    return obj("total", idx.size)
}

private fun work(idx: List<Int>) {
    val b = System.getProperty("aac.run.background") == "true" &&
        runCatching { Shell.daemon(DISPLAY, "cmd display virtual $DISPLAY") }.onFailure { say("后台屏没开起来：${it.message}") }.isSuccess
    synchronized(L) { bg = b; deciding = false }
    keepAlive(b)
    for (i in idx) {
        while (synchronized(L) { (pause && !cancel).also { paused = it } }) Thread.sleep(200)
        val st = steps[i]
        if (synchronized(L) { if (!cancel) { cur = i; stepT = now() }; cancel }) {
            synchronized(L) { res[i] = obj("title", st.title, "rc", -1, "stopped", true, "summary", "已停止") }; continue
        }
        say("[${i + 1}/${steps.size}] ${st.title}")
        val r = if (st.cmd.isEmpty()) null else sh(st.cmd)
        val o = obj("title", st.title, "rc", r?.code ?: 0, "sec", ((now() - stepT) / 1000).toInt(), "skipped", r == null,
            "summary", when { r == null -> "没有对应的命令"; r.code == 0 -> "完成"; r.timedOut -> "超时"; else -> txt(r.err).ifEmpty { "退出码 ${r.code}" } })
        if (r?.code == 0) record(st.kind, st.undo(txt(r.out)))
        synchronized(L) { res[i] = o }
        say("  ${o["summary"]}")
    }
    if (b) Shell.stopDaemon(DISPLAY)
    val ui = uiCheck() // the screen-reading link, checked before the run reports itself finished
    synchronized(L) { recovery = if (ui.has("error")) "${ui["error"]}：${ui["detail"]}" else "" }
    say("结束：" + synchronized(L) { outcome() })
    keepAlive(null)
    synchronized(L) { running = false; paused = false; t1 = now() }
}

private fun keepAlive(background: Boolean?) = runCatching {
    val i = Intent(Native.app, KeepAliveService::class.java)
    if (background == null) Native.app.stopService(i)
    else Native.app.startForegroundService(i.putExtra(KeepAliveService.BACKGROUND, background))
}.onFailure { say("常驻通知：${it.message}") }

private fun poll(since: Int): JSONObject = synchronized(L) {
    val n = now(); val rs = res.filterNotNull()
    obj("running", running, "idx", if (running) cur + 1 else rs.size, "total", steps.size,
        "title", steps.getOrNull(cur)?.title ?: "", "sec", (((if (running) n else t1) - t0) / 1000).toInt(),
        "results", JSONArray(rs), "outcome", outcome(), "cancel", cancel, "pause", pause, "paused", paused,
        "stalled", if (running && !paused && n - stepT > 20_000) ((n - stepT) / 1000).toInt() else 0,
        "lines", JSONArray(log.subList(since.coerceIn(0, log.size), log.size)), "next", log.size,
        "retry", rs.count { it.optInt("rc", -1) != 0 }, "recovery", recovery)
}

/** Call holding L. */
private fun outcome() = if (cancel) "stopped" else if (res.any { it != null && it.optInt("rc") != 0 }) "failed" else "ok"

private fun restore(what: String): String {
    val kinds = if (what == "all") KINDS.keys else setOf(what)
    require(KINDS.keys.containsAll(kinds)) { "不认识的还原项：$what" }
    val done = ArrayList<String>(); var bad = 0
    for (k in kinds) {
        val ok = synchronized(L) { undo.optJSONArray(k).strings() }.reversed().filter { (sh(it).code == 0).also { o -> if (!o) bad++ } }
        if (ok.isEmpty()) continue
        synchronized(L) { undo.put(k, JSONArray(undo.optJSONArray(k).strings().toMutableList().apply { ok.forEach { remove(it) } })); save() }
        done += "${KINDS[k]} ${ok.size} 项"
    }
    return if (done.isEmpty() && bad == 0) "没有要还原的改动。"
    else "已还原：" + done.joinToString("、").ifEmpty { "无" } + (if (bad > 0) "；$bad 项没成功，可以再试" else "") + "。"
}

private fun record(kind: String, cmd: String) = synchronized(L) { undo.put(kind, (undo.optJSONArray(kind) ?: JSONArray()).put(cmd)); save() }

private fun save() = File(data, "undo.json").writeText(undo.toString())

private fun uiCheck(): JSONObject {
    val s = wait(Shell.sizeJob(0), 15_000); val d = wait(Shell.dumpJob(0), 30_000)
    val m = Regex("\\d+x\\d+").find(String(s.out)); val n = Regex("<node").findAll(String(d.out)).count()
    return when {
        s.code != 0 || m == null -> obj("error", "读不到屏幕尺寸", "detail", txt(s.err) + txt(s.out))
        d.code != 0 || n == 0 -> obj("error", "读不到屏幕内容", "detail", txt(d.err).ifEmpty { "界面树是空的" })
        else -> obj("message", "屏幕 ${m.value}，读到 $n 个界面元素。")
    }
}

private fun diagnostics(): String {
    val link = Shell.connected()
    return synchronized(L) {
        (listOf("版本 $ver", "手机 ${dev.optString("brand")} ${dev.optString("model")} ${dev.optString("serial").let { "*".repeat(maxOf(0, it.length - 2)) + it.takeLast(2) }}",
            "命令通道 ${if (link) "已连接" else "未连接"}", "上次执行 ${res.count { it?.optInt("rc") == 0 }}/${steps.size} 步成功，${outcome()}") +
            log.takeLast(30)).joinToString("\n")
    }
}

/** Writes [o] as `<dataDir>/<dir>/<id>[-tag].json` and answers with the id. */
private fun store(dir: String, prefix: String, o: JSONObject, tag: String = ""): JSONObject {
    val id = prefix + java.lang.Long.toString(now(), 36).uppercase()
    File(File(data, dir).apply { mkdirs() }, "$id$tag.json").writeText(o.toString(2))
    return obj("id", id)
}

private fun report(p: JSONObject): JSONObject = synchronized(L) {
    val h = "-" + MessageDigest.getInstance("SHA-256").digest(p.toString().toByteArray()).joinToString("") { "%02x".format(it) }.take(16)
    val old = File(data, "reports").listFiles().orEmpty().any { it.name.endsWith("$h.json") && now() - it.lastModified() < 3_600_000 }
    if (old) obj("duplicate", true) else store("reports", "R", p, h)
}

private fun checkUpdate(): JSONObject {
    val f = File(System.getProperty("aac.update.dir") ?: return fail("没有设置更新源"), "latest")
    if (!f.isFile) return fail("更新源里没有版本信息")
    val w = f.readText().trim().split(Regex("\\s+")) + List(3) { "" }
    synchronized(L) { apk = File(f.parentFile, w[1]).path }
    return if (newer(w[0], ver)) upSet("state", "available", "version", w[0], "notes_url", w[2], "error", "", "message", "有新版本 ${w[0]}")
    else upSet("state", "latest", "version", "", "notes_url", "", "error", "", "message", "已是最新版本 $ver")
}

private fun newer(a: String, b: String): Boolean {
    val x = a.split('.').map { it.toIntOrNull() ?: 0 }; val y = b.split('.').map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(x.size, y.size)) x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 }).let { if (it != 0) return it > 0 }
    return false
}

private fun download(source: String): JSONObject {
    val (src, v) = synchronized(L) { if (up.optBoolean("busy")) return upSet(); File(apk) to up.optString("version") }
    if (v.isEmpty() || !src.isFile) return fail("没有可下载的新版本")
    val to = File(File(data, "updates").apply { mkdirs() }, src.name)
    // busy is set before the copy starts, so a copy that finishes first is not overwritten by it
    val r = synchronized(L) { dlCancel = false; got = null; upSet("busy", true, "source", source, "state", "downloading", "progress", 0, "error", "", "message", "正在下载 $v") }
    Thread {
        try {
            src.inputStream().use { i -> to.outputStream().use { o ->
                val buf = ByteArray(65536); var n = 0L; var k = 0
                while (i.read(buf).also { k = it } > 0) {
                    check(!synchronized(L) { dlCancel }); o.write(buf, 0, k); n += k; upSet("progress", (n * 100 / src.length()).toInt())
                } } }
            synchronized(L) { got = to }
            upSet("busy", false, "state", "downloaded", "message", "已下载 $v，可以安装")
        } catch (e: Exception) {
            to.delete()
            if (synchronized(L) { dlCancel }) upSet("busy", false, "state", "cancelled", "message", "已取消下载") else fail("下载没完成：${e.message}")
        }
    }.apply { isDaemon = true }.start()
    return r
}

private fun install(): JSONObject {
    val (f, v) = synchronized(L) { got to up.optString("version") }
    if (f == null || !f.isFile) return fail("还没下载更新")
    val r = JSONObject(UpdateInstaller.install(Native.app, f.path, v))
    return if (r.has("error")) fail(r.getString("error"))
    else upSet("state", "installing", "error", "", "message", r.optString("message"))
}

private fun fail(e: String) = upSet("state", "error", "error", e, "message", "")

/** Sets fields of the update state and returns a copy of it. */
private fun upSet(vararg kv: Any?): JSONObject = synchronized(L) {
    for (i in kv.indices step 2) up.put(kv[i] as String, kv[i + 1]); JSONObject(up.toString())
}

private fun sh(cmd: String) = wait(Shell.submit(cmd, null), 60_000)

/** Waits for [j]; on this deadline cancels it and takes what it has. */
private fun wait(j: ShellJob, ms: Long): Shell.Result {
    val end = now() + ms
    while (!j.isDone()) { if (now() > end) { j.cancel(); return j.result(true) }; Thread.sleep(50) }
    return j.result(false)
}

private fun pkgs(opt: String) = sh("pm list packages $opt").let { check(it.code == 0) { txt(it.err) }; txt(it.out) }
    .lines().map { it.removePrefix("package:") }.filter { it.isNotEmpty() }.toSet()
private fun rule(kind: String) = rules.filter { it[0] == kind }
/** The [kind] line for [brand], else its `*` line. */
private fun brandRule(kind: String, brand: String) = rule(kind).let { r -> r.firstOrNull { it[1] == brand.lowercase() } ?: r.first { it[1] == "*" } }
private fun say(line: String) = synchronized(L) { log += line }
private fun now() = System.currentTimeMillis()
private fun txt(b: ByteArray) = String(b).trim()
private fun q(s: String) = "'" + s.replace("'", "'\\''") + "'"
private fun obj(vararg kv: Any?) = JSONObject().apply { for (i in kv.indices step 2) put(kv[i] as String, kv[i + 1] ?: JSONObject.NULL) }
