/*
 * Wraps a HostActions as a zero-argument callable that calls requestShizuku on it each time it is
 * invoked.
 */
package com.cylavik.adcleaner.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class RequestShizukuReference(receiver: HostActions) :
    FunctionReferenceImpl(0, receiver, HostActions::class.java, "requestShizuku", "requestShizuku()V", 0),
    Function0<Any?> {
    override fun invoke(): Any? {
        return (receiver as HostActions).requestShizuku()
    }
}
