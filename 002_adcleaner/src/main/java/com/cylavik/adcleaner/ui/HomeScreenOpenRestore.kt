/*
 * Wraps an AppModel as a zero-argument callable that calls its openRestore method whenever it is
 * invoked.
 */
package com.cylavik.adcleaner.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class HomeScreenOpenRestore(receiver: AppModel) :
    FunctionReferenceImpl(0, receiver, AppModel::class.java, "openRestore", "openRestore()V", 0),
    Function0<Any?> {
    override fun invoke(): Any? {
        return (receiver as AppModel).openRestore()
    }
}
