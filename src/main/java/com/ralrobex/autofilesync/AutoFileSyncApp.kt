package com.ralrobex.autofilesync

import android.app.Application
import com.ralrobex.autofilesync.link.DeviceIdentity

/** Hands the app's private files folder to [DeviceIdentity] once at start. */
class AutoFileSyncApp : Application() {
    override fun onCreate() {
        super.onCreate()
        DeviceIdentity.folder = filesDir
    }
}
