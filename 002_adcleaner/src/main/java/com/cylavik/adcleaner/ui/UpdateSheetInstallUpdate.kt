/*
 * Wraps an owner as a no-argument callable that calls AppModel.installUpdate on it; invoking
 * throws if the owner is not an AppModel.
 */
package com.cylavik.adcleaner.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class UpdateSheetInstallUpdate(
    owner: Any,
) : FunctionReferenceImpl(
    0,
    owner,
    AppModel::class.java,
    "installUpdate",
    "installUpdate()V",
    0
),
    () -> Any? {
    override fun invoke(): Any? {
        return (receiver as AppModel).installUpdate()
    }
}
