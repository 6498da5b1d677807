/*
 * Binds an AppState as a zero-argument function that calls startScan, registered with
 * FunctionReferenceImpl under arity 0 and signature startScan()V.
 */
package com.ralrobex.autofilesync.ui

import com.ralrobex.autofilesync.AppState
import kotlin.jvm.internal.FunctionReferenceImpl

private class StartScanRef(receiver: Any) : FunctionReferenceImpl(0, receiver, AppState::class.java, "startScan", "startScan()V", 0), Function0<Any?> {
    override fun invoke() = (receiver as AppState).startScan()
}
