/*
 * Takes a pairing link from the launching intent or a later one and hands it to AppState, then
 * draws AppScreen over that state. It asks for the notification permission on a fresh start. On
 * every resume it rechecks file access and has AppState report in.
 */
package com.ralrobex.autofilesync

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.ralrobex.autofilesync.ui.AppScreen

/** Der Einstieg: zeigt den Bildschirm, den [AppState.screen] nennt. */
class MainActivity : ComponentActivity() {

    private val state: AppState by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null bundle means a fresh start, not a recreation, so the link is handled and
        // permission asked only once per launch.
        if (savedInstanceState == null) {
            intent?.data?.let { state.onLink(it) }
            // The job's notifications need this from Android 13 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        setContent { AppScreen(state) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.data?.let { state.onLink(it) }
    }

    override fun onResume() {
        super.onResume()
        // The grant may have changed in the system settings.
        state.refreshAccess()
        // Runs on each return to the app, so Status health and items are refreshed.
        state.reportIn()
    }
}
