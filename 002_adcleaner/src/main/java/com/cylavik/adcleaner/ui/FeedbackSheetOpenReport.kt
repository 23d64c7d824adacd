/*
 * Wraps an owner as a no-argument callable that calls AppModel.openReport on it; invoking throws
 * if the owner is not an AppModel.
 */
package com.cylavik.adcleaner.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class FeedbackSheetOpenReport(
    owner: Any,
) : FunctionReferenceImpl(
    0,
    owner,
    AppModel::class.java,
    "openReport",
    "openReport()V",
    0
),
    () -> Any? {
    override fun invoke(): Any? {
        return (receiver as AppModel).openReport()
    }
}
