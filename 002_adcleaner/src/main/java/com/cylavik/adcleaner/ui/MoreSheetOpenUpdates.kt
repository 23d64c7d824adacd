/*
 * Wraps an owner as a no-argument callable that calls AppModel.openUpdates on it; invoking throws
 * if the owner is not an AppModel.
 */
package com.cylavik.adcleaner.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class MoreSheetOpenUpdates(
    owner: Any,
) : FunctionReferenceImpl(
    0,
    owner,
    AppModel::class.java,
    "openUpdates",
    "openUpdates()V",
    0
),
    () -> Any? {
    override fun invoke(): Any? {
        return (receiver as AppModel).openUpdates()
    }
}
