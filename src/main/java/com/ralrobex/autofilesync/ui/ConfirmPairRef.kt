/*
 * Binds an AppState receiver as a zero-argument function whose invoke calls confirmPair, described
 * for reflection by the signature confirmPair()V.
 */
package com.ralrobex.autofilesync.ui

import com.ralrobex.autofilesync.AppState
import kotlin.jvm.internal.FunctionReferenceImpl

private class ConfirmPairRef(receiver: Any) : FunctionReferenceImpl(0, receiver, AppState::class.java, "confirmPair", "confirmPair()V", 0), Function0<Any?> {
    override fun invoke() = (receiver as AppState).confirmPair()
}
