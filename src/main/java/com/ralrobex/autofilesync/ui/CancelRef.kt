/*
 * Wraps an AppState as a zero-argument function whose invoke calls its cancel method; any other
 * receiver type fails the cast.
 */
package com.ralrobex.autofilesync.ui

import com.ralrobex.autofilesync.AppState
import kotlin.jvm.internal.FunctionReferenceImpl

private class CancelRef(receiver: Any) : FunctionReferenceImpl(0, receiver, AppState::class.java, "cancel", "cancel()V", 0), Function0<Any?> {
    override fun invoke() = (receiver as AppState).cancel()
}
