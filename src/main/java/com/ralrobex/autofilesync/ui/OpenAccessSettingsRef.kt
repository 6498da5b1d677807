/*
 * Holds a receiver as a zero-argument function; invoke casts it to AppState and calls
 * openAccessSettings, throwing ClassCastException otherwise.
 */
package com.ralrobex.autofilesync.ui

import com.ralrobex.autofilesync.AppState
import kotlin.jvm.internal.FunctionReferenceImpl

private class OpenAccessSettingsRef(receiver: Any) : FunctionReferenceImpl(0, receiver, AppState::class.java, "openAccessSettings", "openAccessSettings()V", 0), Function0<Any?> {
    override fun invoke() = (receiver as AppState).openAccessSettings()
}
