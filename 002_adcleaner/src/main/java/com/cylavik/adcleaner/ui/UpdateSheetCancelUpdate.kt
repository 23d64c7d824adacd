/*
 * Wraps an owner as a no-argument callable that calls AppModel.cancelUpdate on it; invoking throws
 * if the owner is not an AppModel.
 */
package com.cylavik.adcleaner.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class UpdateSheetCancelUpdate(
    owner: Any,
) : FunctionReferenceImpl(
    0,
    owner,
    AppModel::class.java,
    "cancelUpdate",
    "cancelUpdate()V",
    0
),
    () -> Any? {
    override fun invoke(): Any? {
        return (receiver as AppModel).cancelUpdate()
    }
}
