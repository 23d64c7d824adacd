/*
 * Exposes AppModel.copyDiagnostics as a Function0 by delegating to a bound reference.
 */
package com.cylavik.adcleaner.ui

private class CopyDiagnosticsRef(private val model: AppModel) :
    Function0<Unit> by model::copyDiagnostics
