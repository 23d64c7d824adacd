/*
 * Callers poll isDone, then read result, or cancel while waiting.
 */
package com.cylavik.adcleaner

/**
 * 一条可取消的命令任务：跨到服务进程执行，取消时向服务端发取消帧。
 */
interface ShellJob {
    fun isDone(): Boolean
    // timedOut 原样带进结果，标记这份结果是否在超时后取得。
    fun result(timedOut: Boolean): Shell.Result
    fun cancel()
}
