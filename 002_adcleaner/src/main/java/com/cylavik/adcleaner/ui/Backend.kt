/*
 * Suspending contract: boot and shellState yield strings; call dispatches untyped arguments by
 * method name.
 */
package com.cylavik.adcleaner.ui

interface Backend {
    suspend fun boot(): String
    suspend fun call(method: String, vararg args: Any?): Any?
    suspend fun shellState(): String
}
