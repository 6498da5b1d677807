package com.ralrobex.autofilesync.link

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings

/** All-files access, which serving shared storage needs. */
object FileAccess {

    /** Whether the app holds all-files access. */
    fun granted(context: Context): Boolean = Environment.isExternalStorageManager()

    /** The system screen that grants all-files access to this package. */
    fun settingsIntent(context: Context): Intent =
        Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:${context.packageName}"))
}
