/*
 * Holds the Compose state for the cleaner's screens and drives it by calling a Backend with method
 * names and reading its JSON replies. start boots the engine, loads the brand's setup guide and
 * checks for updates. It then either follows a task that is already running or refreshes the shell
 * state to choose between the Setup and Home pages. User actions such as oneTap, restartScan,
 * startChosen and retry run in a single flow job, and starting a new one cancels the old. begin
 * starts a task and follow polls view.poll until the task finishes. Screen changes go through
 * show, which keeps the persistent setup notification in step, while update, restore, feedback and
 * report calls run in their own coroutines on scope.
 */
package com.cylavik.adcleaner.ui

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.cylavik.adcleaner.Native
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 界面状态与流程控制。 */
class AppModel(private val engine: Backend, private val scope: CoroutineScope, private val brand: String) {
    private companion object {
        /**
         * SMOKE_TAG carries the exported chunk lines; SMOKE_ENTRY_TAG carries the status lines of
         * the debugSmoke loop.
         */
        const val SMOKE_TAG = "AACSmoke"
        const val SMOKE_ENTRY_TAG = "AACSmokeEntry"
        /** 体检轮询封顶 20 分钟。 */
        const val SMOKE_TIMEOUT = 1_200_000L
    }
    /**
     * Set by start or jump; until then refresh does nothing, and once set a later start call only
     * refreshes.
     */
    private var booted = false
    /**
     * Starts as engine and is swapped only by jump; loadSetup and the boot inside jump keep using
     * engine.
     */
    private var backend by mutableStateOf(engine)
    var setup by mutableStateOf(SetupGuide()); private set
    /** 当前声明给常驻通知的引导句；null 时清除。 */
    private var setupNote: SetupNote? = null
    // 同一时刻只保留一个主流程 Job：新流程启动前取消旧的。
    private var flow: Job? = null
    /**
     * Cancellation is cooperative, so the old job stops at its next suspension point, not
     * immediately.
     */
    private fun flow(block: suspend CoroutineScope.() -> Unit) {
        flow?.cancel()
        flow = scope.launch(block = block)
    }
    /**
     * Its setter is private and only show assigns it, so the notification sync runs on each page
     * change.
     */
    var screen by mutableStateOf<Screen>(Screen.Boot); private set
    var sheet by mutableStateOf<Sheet?>(null)
    var notice by mutableStateOf<Notice?>(null)
    var version by mutableStateOf(""); private set
    var newVersion by mutableStateOf<NewVersion?>(null); private set
    var update by mutableStateOf(JSONObject()); private set
    /** 更新源；引擎返回的状态里带 source 时以它为准。 */
    var updateSource by mutableStateOf("gitee")
    var device by mutableStateOf<Device?>(null); private set
    var selection by mutableStateOf<Selection?>(null); private set
    var progress by mutableStateOf(RunProgress()); private set
    var runMode by mutableStateOf(RunMode.Deciding); private set
    /**
     * Filled by follow from each poll's lines and cleared when follow starts or jump runs.
     */
    val log = mutableStateListOf<String>()
    var restoring by mutableStateOf(false); private set
    var restoreResult by mutableStateOf(""); private set
    /** 界面是否在前台可见；初值 true。 */
    var visible by mutableStateOf(true); private set

    /** 前后台切换：同步常驻通知。 */
    fun setForeground(on: Boolean) { visible = on; syncSetupNotice() }

    /**
     * 仅当界面不可见、且当前停在某个引导步时，才把该步的提示挂到常驻通知；
     * 其余情况清除。所有状态迁移都走这一处。
     */
    private fun syncSetupNotice() {
        // Chain: Setup page state key, then its step index in setup.at, then that step's notice; a
        // missing key gives -1, getOrNull returns null, and the notification is cleared.
        val need = if (visible) null else (screen as? Screen.Setup)?.state
            ?.let { setup.steps.getOrNull(setup.at[it] ?: -1)?.notice }
        if (need == setupNote) return          // 状态未变跳过，避免重复调用 native
        setupNote = need
        // A null title with empty text is the same call start makes to clear the notification.
        Native.setupNotice(need?.title, need?.text.orEmpty())
    }

    private fun show(next: Screen) { screen = next; syncSetupNotice() }

    /** 首次启动引擎并决定落哪一页；之后再调用只做刷新。 */
    fun start() {
        if (booted) { refresh(); return }
        booted = true
        flow {
            Native.setupNotice(null, "")           // 启动时清掉可能残留的常驻通知
            // A boot failure ends the flow on the Failed page before any setup or refresh work.
            try { version = backend.boot() }
            catch (e: EngineError) { show(Screen.Failed(e.message.orEmpty())); return@flow }
            // A failure here is ignored; refreshOnce loads the guide again while its steps are
            // empty.
            runCatching { loadSetup() }
            // updateAction launches on scope itself, so the check outlives this flow.
            launch { loadExtras() }
            // 引擎若已有任务在跑，直接接管跟随；否则正常刷新。
            val p = runCatching { poll(0) }.getOrNull()
            // A failed poll counts as not running.
            if (p?.running == true) follow() else refresh()
        }
    }

    /** 拉取当前品牌的设置引导。 */
    private suspend fun loadSetup() {
        // brandOverride from demoBrand takes precedence over the constructor brand; every caller
        // wraps this in runCatching.
        setup = SetupGuide.parse(engine.call("view.setup_guide", brandOverride ?: brand) as JSONObject)
        syncSetupNotice()
    }
    private suspend fun loadExtras() { updateAction("check_update") }
    /** 打开更新面板并读取当前更新状态。 */
    fun openUpdates() { sheet = Sheet.Update; updateAction("update_state") }
    fun checkUpdates() = updateAction("check_update")
    fun downloadUpdate() = updateAction("download_update", updateSource)
    fun cancelUpdate() = updateAction("cancel_update")
    fun installUpdate() = updateAction("install_update")
    /** 调用更新动作；引擎报 busy 时每 500ms 轮询 update_state 直到空闲。 */
    private fun updateAction(method: String, vararg args: Any?) {
        // Only the latest update action may write update and newVersion.
        updateJob?.cancel()
        updateJob = scope.launch {
            try {
                // A reply that is not a JSONObject becomes an empty object, whose busy is false,
                // so the loop publishes once and stops.
                var st = backend.call(method, *args) as? JSONObject ?: JSONObject()
                while (isActive) {
                    val v = UpdateView.of(st)
                    update = v.state
                    newVersion = v.version
                    v.source?.let { updateSource = it }
                    if (!st.optBoolean("busy")) break
                    // Example: download_update replies busy=true, the state is shown, update_state
                    // is read 500ms later, and this repeats until busy is false.
                    delay(500); st = backend.call("update_state") as? JSONObject ?: JSONObject()
                }
            } catch (e: EngineError) {
                update = JSONObject().put("state", "error").put("error", e.message.orEmpty())
            }
        }
    }
    private var updateJob: Job? = null
    private var smokeJob: Job? = null
    /** 体检导出时带给引擎的外壳状态，启动体检时问一次。 */
    private var smokeShell = ""
    private var smokeShellJob: Job? = null
    fun oneTap() {
        flow {
            val serial = device?.serial ?: return@flow
            // Prepare(0) covers detection and Prepare(1) covers scanning; a failed detect already
            // set a notice before going home.
            show(Screen.Prepare(0))
            val sel = detect(serial) ?: return@flow goHome()
            if (sel.detection.blocked) {
                // With a blocked detection the Choose page opens first and shows the scan while it
                // loads.
                show(Screen.Choose); scan(serial, sel); return@flow
            }
            show(Screen.Prepare(1))
            scan(serial, sel); show(Screen.Choose)
        }
    }

    /** 清掉选区，重新检测并扫描。 */
    fun restartScan() {
        flow {
            val serial = device?.serial ?: return@flow
            // Cleared before detecting; detect sets a new selection only on success.
            selection = null
            val sel = detect(serial) ?: return@flow goHome()
            scan(serial, sel)
        }
    }

    fun rescan() {
        flow {
            val serial = device?.serial ?: return@flow
            // Keeps the current selection and only repeats the scan.
            val sel = selection ?: return@flow
            scan(serial, sel)
        }
    }

    // ── 流水线 ────────────────────────────────────────────────

    private suspend fun detect(serial: String): Selection? = try {
        val r = backend.call("view.detect", serial) as JSONObject
        // A reply carrying an error key becomes a notice, and the caller goes home.
        if (r.has("error")) { notice = Notice("检测失败", r.optString("error")); null }
        else Selection(Detection.parse(r)).also { selection = it }
    } catch (e: EngineError) { notice = Notice("检测失败", e.message.orEmpty()); null }

    private suspend fun scan(serial: String, sel: Selection) {
        // Set before the call so the Choose page can show loading for this selection.
        sel.scan = ScanState.Loading
        try {
            val r = backend.call("chan_scan", serial) as JSONObject
            if (r.has("error")) {
                // detail 为空时退回 error 文本。
                sel.scan = ScanState.Failed(r.optString("error"), r.optString("detail").ifEmpty { r.optString("error") })
                return
            }
            // Replaces the scan state with the parsed channels and note strings.
            sel.fill(r.optJSONArray("chans").objects().map(::Channel), r.optJSONArray("notes").strings())
        } catch (e: EngineError) { sel.scan = ScanState.Failed(e.message.orEmpty(), e.message.orEmpty()) }
    }

    fun startChosen() {
        flow {
            val serial = device?.serial ?: return@flow
            val sel = selection ?: return@flow
            // With nothing chosen the user is offered the Done page with an empty RunProgress
            // instead of a task.
            if (sel.count == 0) {
                notice = Notice(
                    "还没选任何一项", "选好要关的项目再开始。都不用关的话，可以去完成页关闭开发者模式。",
                    onConfirm = { show(Screen.Done(RunProgress())) }, confirm = "去完成页", dismiss = "返回",
                )
                return@flow
            }
            begin(serial, sel.plan())
        }
    }

    /** 启动任务并跟随进度。 */
    private suspend fun begin(serial: String, plan: JSONObject) {
        // start 请求不随外层取消而中断，保证拿到回包。
        val r = withContext(NonCancellable) {
            runCatching { backend.call("start", serial, plan) as JSONObject }
        }
        // A success without an error key gives null; a success with one gives its text; a thrown
        // call gives the exception message.
        val err = r.fold({ if (it.has("error")) it.optString("error") else null }, { it.message.orEmpty() })
        if (err == null) return follow()
        // 出错但引擎其实已在跑，照样跟随。
        if (runCatching { poll(0) }.getOrNull()?.running == true) return follow()
        notice = Notice("没法开始", err)
        // 有选区回选区；没有才回首页。
        if (selection == null) goHome() else show(Screen.Choose)
    }

    /**
     * since is the log cursor: poll(0) returns the whole log, and the reply's next is passed back
     * on the next call.
     */
    private suspend fun poll(since: Int): RunProgress =
        RunProgress.parse(backend.call("view.poll", since) as JSONObject)

    private suspend fun follow() {
        // Resets the previous task's log and progress before the Run page shows.
        log.clear(); progress = RunProgress(running = true); runMode = RunMode.Deciding
        show(Screen.Run)
        // 运行模式探测放在子协程里，随跟随结束一并取消。
        coroutineScope {
            // coroutineScope waits for its children, so mode is cancelled before each return;
            // otherwise a watchMode that never settles would keep follow from ending.
            val mode = launch { watchMode() }
            var since = 0; var settle = 0
            while (isActive) {
                val r = try { poll(since) } catch (_: EngineError) { delay(1000); continue }  // 轮询出错：1s 后重试
                // Example: poll(0) returns 12 lines with next=12, so the next poll asks only for
                // lines after those.
                since = r.next; log.addAll(r.lines); progress = r
                noticeStall(r)
                if (r.finished) {
                    mode.cancel()
                    show(Screen.Done(r))
                    return@coroutineScope
                }
                // Counts consecutive polls that are neither running nor finished; any running poll
                // resets it to zero.
                settle = if (r.running) 0 else settle + 1
                // 连续 30 次以上轮询都不在运行，视为任务已不在，回首页。
                if (settle > 30) { mode.cancel(); goHomeNow(); return@coroutineScope }
                delay(if (visible) 500L else 2000L)   // 前台 500ms，后台 2s
            }
        }
    }

    /** 任务卡住（stalled>0）时在后台发托盘提醒，恢复后清除。 */
    private var stallNoticed = false
    private fun noticeStall(p: RunProgress) {
        val held = p.stalled > 0
        // Acts only on transitions, so a long stall sends one tray notice.
        if (held == stallNoticed) return
        stallNoticed = held
        if (!held) { Native.stallNotice(false); return }
        // 只在界面不可见时发托盘提醒。
        if (!visible) Native.stallNotice(true)
    }

    /**
     * 每 500ms 查一次 run_mode：报 background 立即落 Background；
     * 不再 deciding（或超过 15s）的查询累计满 8 次后落 Foreground。
     */
    internal suspend fun watchMode() {
        // After 15s, queries count toward settling even if the engine still reports deciding.
        val giveUp = System.currentTimeMillis() + 15_000
        var settled = 0
        while (true) {
            val m = runCatching { backend.call("run_mode") as JSONObject }.getOrNull()
            if (m != null) {
                if (m.optBoolean("background")) { runMode = RunMode.Background; return }
                if (!m.optBoolean("deciding") || System.currentTimeMillis() >= giveUp) {
                    // Failed queries do not count; example: a steady non-deciding reply settles
                    // after 8 queries, about 3.5s of delays plus call time.
                    if (++settled >= 8) { runMode = RunMode.Foreground; return }
                }
            }
            delay(500)
        }
    }

    /** 按当前暂停状态切换暂停/继续。 */
    fun togglePause(): Job = scope.launch {
        // Chooses from the last polled pause flag; errors are dropped, and the next poll shows the
        // real state.
        runCatching { backend.call(if (progress.pause) "resume" else "pause") }
    }
    fun stopRun(): Job = scope.launch { runCatching { backend.call("stop") } }
    /** 重试；引擎报错但任务其实在跑时照样跟随。 */
    fun retry() {
        flow {
            // A thrown call shows a notice; an error reply still follows if a poll reports the
            // task running.
            val r = try { backend.call("retry") as JSONObject }
            catch (e: EngineError) { notice = Notice("没法重试", e.message.orEmpty()); return@flow }
            if (!r.has("error")) return@flow follow()
            val busy = runCatching { poll(0) }.getOrNull()?.running == true
            if (busy) follow() else notice = Notice("没法重试", r.optString("error"))
        }
    }

    fun goHomeNow() { flow { goHome() } }
    private suspend fun goHome() {
        // Home when a device is known, otherwise Boot; both are pages that refreshOnce acts on.
        selection = null; show(if (device != null) Screen.Home else Screen.Boot)
        refreshOnceSafely()
    }

    private suspend fun refreshOnceSafely() {
        runCatching { refreshOnce() }
    }

    /** 返回：只在选择/完成/准备页有效。 */
    fun back(): Boolean { if (!canGoBack()) return false; goHomeNow(); return true }

    fun canGoBack(): Boolean {
        return screen is Screen.Choose || screen is Screen.Done || screen is Screen.Prepare
    }

    fun openRestore() { restoreResult = ""; sheet = Sheet.Restore }

    fun restore(what: String) {
        // restoring blocks overlapping restores; it is cleared after the reply or error text is
        // stored.
        val serial = device?.serial ?: run { restoreResult = "还没连上这台手机，先完成首页的设置。"; return }
        if (restoring) return
        restoring = true; restoreResult = ""
        scope.launch {
            restoreResult = try {
                // A reply that is empty after trimming is replaced with a fixed done message.
                backend.call("restore", serial, what)?.toString().orEmpty().trim().ifEmpty { "已处理。" }
            } catch (e: EngineError) { e.message.orEmpty() }
            restoring = false
        }
    }

    /** 关闭开发者模式；提示文案只说明如何确认。 */
    fun devOff() {
        val serial = device?.serial ?: return
        scope.launch {
            // The result is ignored, and the confirmation notice shows either way.
            runCatching { backend.call("dev_off", serial) }
            notice = Notice("已关闭", "打开 设置，搜索「开发者选项」，确认总开关是关着的。")
        }
    }

    /** 检查读屏连接。 */
    fun checkUi() {
        val serial = device?.serial ?: return
        scope.launch {
            notice = try {
                val r = backend.call("ui_check", serial) as JSONObject
                // On error, the notice offers to copy diagnostics for the user.
                if (r.has("error")) Notice(
                    "读屏连接未就绪", r.optString("error"), r.optString("detail"),
                    confirm = "复制诊断", onConfirm = { copyDiagnostics() }, dismiss = "关闭",
                ) else Notice("读屏连接正常", r.optString("message"))
            } catch (e: EngineError) { Notice("检查未完成", e.message.orEmpty()) }
        }
    }

    /** 取诊断文本并复制。 */
    fun copyDiagnostics() {
        scope.launch {
            // The diagnostics text is fetched first and passed to copy_text; a failure in either
            // call shows the notice.
            runCatching { backend.call("copy_text", backend.call("diagnostics")?.toString().orEmpty()) }
                .onFailure { notice = Notice("复制失败", it.message.orEmpty()) }
        }
    }

    /** 打开反馈面板；诊断在打开前读好，读不到就留空。 */
    fun openFeedback(kind: String = "bug") {
        scope.launch {
            // A failed read leaves the feedback sheet with empty diagnostics instead of blocking
            // it.
            val diag = runCatching { backend.call("diagnostics")?.toString().orEmpty() }.getOrDefault("")
            sheet = Sheet.Feedback(kind, diag)
        }
    }

    /** 发送反馈，完成后回调成败。 */
    fun sendFeedback(kind: String, text: String, diag: String, done: (Boolean) -> Unit) {
        scope.launch {
            val ok = try {
                val r = backend.call("send_feedback", kind, text, diag) as? JSONObject
                // A reply that is not a JSONObject casts to null and counts as success; only an
                // error key or a thrown call fails.
                r?.has("error") != true
            } catch (e: EngineError) { false }
            done(ok)
        }
    }

    /** 打开上报面板；还没有执行记录时改为提示去反馈。 */
    fun openReport() {
        scope.launch {
            val p = try { backend.call("report_payload") as JSONObject }
                    catch (e: EngineError) { notice = Notice("上报错误日志", e.message.orEmpty()); return@launch }
            // No steps and a blank log mean nothing was run, so feedback is offered instead of the
            // report sheet.
            if ((p.optJSONArray("steps")?.length() ?: 0) == 0 && p.optString("log").isBlank()) {
                sheet = null
                notice = Notice("还没有执行记录", "这份报告只有手机型号，看不出问题。先执行一次再上报；还没执行就遇到问题，到 GitHub 反馈。",
                    confirm = "到 GitHub 反馈", onConfirm = { openFeedback() }, dismiss = "关闭")
                return@launch
            }
            sheet = Sheet.Report(p)
        }
    }

    /** 发送上报；重复上报也算成功。 */
    fun sendReport(payload: JSONObject, done: (String, Boolean) -> Unit) {
        scope.launch {
            try {
                val r = backend.call("send_report", payload) as JSONObject
                if (r.has("error")) { done(r.optString("error"), false); return@launch }
                // A duplicate reply is reported to done as success.
                if (r.optBoolean("duplicate")) done("这份日志一小时内上报过，不用重复发送。", true)
                else done("上报成功。报告编号 ${r.opt("id")}；要删除这份记录，到 GitHub 提 Issue 附上编号。", true)
            } catch (e: EngineError) { done(e.message.orEmpty(), false) }
        }
    }

    fun openUrl(url: String) {
        scope.launch { runCatching { backend.call("open_url", url) } }
    }

    /**
     * Set when refresh is called during a round, so one more round follows; repeated calls still
     * add only one.
     */
    private var refreshAgain = false
    /**
     * 静默重检设备状态。进行中的一轮跑完后，若期间又有触发，再补跑一轮；
     * 同一时刻只有一个 refreshOnce 在跑。
     */
    private var refreshing = false
    fun refresh() {
        if (!booted) return
        // Refresh only runs on Boot, Setup and Home, so it never moves the user off a working
        // page.
        if (!watchesShell()) return
        if (refreshing) { refreshAgain = true; return }
        refreshing = true
        scope.launch {
            // finally clears refreshing even if the launch is cancelled.
            try { do { refreshAgain = false; refreshOnceSafely() } while (refreshAgain) }
            finally { refreshing = false }
        }
    }

    /** 只在启动/引导/首页这些等待用户动作的页面回填状态。 */
    private fun watchesShell(): Boolean =
        screen is Screen.Boot || screen is Screen.Setup || screen is Screen.Home

    /** 单次刷新：shell_state → 引导页或首页；引擎在跑则接管跟随。 */
    private suspend fun refreshOnce() {
        // Retries the guide that start may have failed to load.
        if (setup.steps.isEmpty()) runCatching { loadSetup() }
        val shell = backend.shellState()
        // 等待期间可能已离开顶层页，本轮作废。
        if (!watchesShell()) return
        if (shell == "ready") {
            // Only the first listed device is used; a failed call is treated like an empty list.
            val first = runCatching { (backend.call("devices") as JSONObject).optJSONArray("list").objects().firstOrNull() }.getOrNull()
            if (!watchesShell()) return
            if (first == null) { show(Screen.Setup("nodev")); return }
            device = Device.parse(first)
            // A running task is taken over in a new flow, which cancels any current one.
            if (runCatching { poll(0).running }.getOrDefault(false)) { flow { follow() }; return }
            show(Screen.Home)
        } else show(Screen.Setup(shell))
    }

    // ── 调试与演示入口 ──────────

    /** 跳到指定页并换用给定后端，直接落定页面数据。 */
    internal fun jump(demo: Backend, target: Screen, device: Device?, selection: Selection?, run: RunProgress?, lines: List<String>) {
        // Stops the current flow so it cannot overwrite the injected page data.
        flow?.cancel()
        backend = demo; booted = true
        this.device = device; this.selection = selection; run?.let { progress = it }
        log.clear(); log.addAll(lines)
        show(target)
        // Boots the real engine and loads the guide in the background while the demo backend
        // serves the page.
        scope.launch { runCatching { engine.boot(); loadSetup() } }
    }

    /** 不经界面直接按给定方案启动。 */
    internal fun debugStart(plan: JSONObject) {
        flow {
            val serial = device?.serial ?: return@flow
            begin(serial, plan)
        }
    }

    /** 把引擎的体检导出分块写进 logcat，每 2s 一轮，结束或空闲两轮或超时后停。 */
    internal fun debugSmoke() {
        // A new run stops the previous loop and asks for the shell state again.
        smokeJob?.cancel(); smokeShell = ""; smokeShellJob?.cancel()
        Log.i(SMOKE_ENTRY_TAG, "call smoke")
        smokeJob = scope.launch {
            // The shell state arrives asynchronously, so early exports may send an empty
            // smokeShell.
            askShellOnce()
            val deadline = System.currentTimeMillis() + SMOKE_TIMEOUT
            var idle = 0
            while (true) {
                val started = System.currentTimeMillis()
                val dbg = runCatching {
                    backend.boot(); backend.call("view.smoke_export", smokeShell) as JSONObject
                }
                dbg.exceptionOrNull()?.let { Log.i(SMOKE_ENTRY_TAG, "export failed: ${it.message}") }
                dbg.getOrNull().let { d ->
                    Log.i(SMOKE_ENTRY_TAG, "export ${if (d == null) "null" else "ok"} in ${System.currentTimeMillis() - started}ms")
                    if (d == null) { runCatching { exportSmoke(listOf("{\"finished\": false, \"error\": \"smoke_export 调用失败\"}")) }; idle = 2 }
                    else {
                        runCatching { exportSmoke(d.optJSONArray("chunks")?.strings() ?: emptyList()) }.exceptionOrNull()?.let { Log.i(SMOKE_ENTRY_TAG, "log failed: ${it.message}") }
                        if (d.optBoolean("finished")) { Log.i(SMOKE_ENTRY_TAG, "done"); return@launch }
                        // Two consecutive non-running exports end the loop.
                        idle = if (d.optBoolean("running")) 0 else idle + 1
                        Log.i(SMOKE_ENTRY_TAG, "idle=$idle")
                    }
                }
                if (idle >= 2 || System.currentTimeMillis() > deadline) { Log.i(SMOKE_ENTRY_TAG, "stop idle=$idle"); return@launch }
                delay(2000)
            }
        }
    }

    private fun askShellOnce() {
        // Skips if a value is known or a request is in flight; a failed read leaves it empty, so
        // the next run asks again.
        if (smokeShell.isNotEmpty() || smokeShellJob?.isActive == true) return
        smokeShellJob = scope.launch { smokeShell = runCatching { backend.shellState() }.getOrDefault("") }
    }

    /** 同一批分块共用一个时间戳。 */
    private fun exportSmoke(chunks: List<String>) {
        val stamp = System.currentTimeMillis()
        // Example: three chunks log as stamp 1/3, stamp 2/3 and stamp 3/3, each followed by its
        // text.
        chunks.forEachIndexed { i, c -> Log.i(SMOKE_TAG, "$stamp ${i + 1}/${chunks.size} $c") }
    }

    private var brandOverride: String? = null
    internal fun demoMode(mode: RunMode) { runMode = mode }
    /** 用指定品牌代替真实品牌拉取引导。 */
    internal fun demoBrand(brand: String) { brandOverride = brand }

    /**
     * Cancelling first stops a running update poll from overwriting the injected state.
     */
    internal fun demoUpdate(state: JSONObject) { updateJob?.cancel(); update = state }
    /** 直接设定当前版本与新版本信息。 */
    internal fun demoVersion(version: String, newer: NewVersion?) { this.version = version; newVersion = newer }
}
