/*
 * Compose UI over AppState: AppScreen picks one composable by AppState.screen, and each button
 * calls an AppState method whose state change recomposes into the next screen. Messages arrive as
 * string resource names in AppState.message; they are shown as a toast and then cleared through
 * messageShown. Scan asks for the camera and decodes one QR code through a BarcodeView driven by
 * the lifecycle. Status renders health, progress, last contact, access, items and the two
 * settings, which write back through AppState.
 */
package com.ralrobex.autofilesync.ui

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.ralrobex.autofilesync.AppState
import com.ralrobex.autofilesync.Health
import com.ralrobex.autofilesync.R
import com.ralrobex.autofilesync.Screen

/** Draws the screen that [AppState.screen] names and shows each message once. */
@Composable
fun AppScreen(state: AppState) {
    val context = LocalContext.current
    // Keyed on the message, so the effect restarts whenever a new name is set; because
    // messageShown clears it to null, the same name set again later is a new key and toasts again.
    LaunchedEffect(state.message) {
        // Null is also the state right after messageShown, so the restart caused by clearing shows
        // nothing.
        val name = state.message ?: return@LaunchedEffect
        // A reason with no string of its own shows the generic one.
        val id = context.resources.getIdentifier(name, "string", context.packageName)
        Toast.makeText(context, if (id != 0) id else R.string.error_generic, Toast.LENGTH_LONG).show()
        state.messageShown()
    }
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            Column(
                Modifier.padding(24.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The when covers every Screen subclass of the sealed class; a new screen needs a
                // branch here as well.
                when (val screen = state.screen) {
                    Screen.Welcome -> Welcome(state)
                    Screen.Scan -> Scan(state)
                    is Screen.Confirm -> Confirm(state, screen.offer.pcName)
                    Screen.Pairing -> Pairing()
                    Screen.Status -> Status(state)
                }
            }
        }
    }
}

@Composable
private fun Title(text: String) = Text(text, style = MaterialTheme.typography.headlineSmall)

@Composable
private fun Welcome(state: AppState) {
    Title(stringResource(R.string.welcome_title))
    Text(stringResource(R.string.welcome_text))
    Button(onClick = state::startScan) { Text(stringResource(R.string.scan_button)) }
}

@Composable
private fun Scan(state: AppState) {
    val context = LocalContext.current
    // remember keeps the first check across recompositions; after that only the launcher result
    // below changes it, until Scan leaves composition.
    var granted by remember {
        mutableStateOf(context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    var refused by remember { mutableStateOf(false) }
    // A refusal clears granted and sets refused, so the camera view disappears and the
    // camera_denied text shows instead.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        granted = it
        refused = !it
    }
    // Keyed on Unit, so the request fires once when Scan enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { if (!granted) ask.launch(Manifest.permission.CAMERA) }
    if (granted) Camera(state::onScanned)
    if (refused) Text(stringResource(R.string.camera_denied))
    Text(stringResource(R.string.scan_hint))
    OutlinedButton(onClick = state::cancel) { Text(stringResource(R.string.cancel)) }
}

/** A live camera view that decodes one QR code; resumed and paused with the screen. */
@Composable
private fun Camera(onCode: (String) -> Unit) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Built once per composition of Camera, so the decoder and the callback are not rebuilt on
    // recomposition.
    val view = remember {
        BarcodeView(context).apply {
            decoderFactory = DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE))
            // decodeSingle stops after the first decoded code and passes only its text on.
            decodeSingle { onCode(it.text) }
        }
    }
    // addObserver replays the lifecycle events up to the current state, so a Camera composed while
    // the activity is already resumed gets ON_RESUME at once and starts. onDispose pauses the
    // view, which releases the camera when the Scan screen goes away.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) view.resume()
            if (event == Lifecycle.Event.ON_PAUSE) view.pause()
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            view.pause()
        }
    }
    // A square view as wide as the column.
    AndroidView({ view }, Modifier.fillMaxWidth().aspectRatio(1f))
}

@Composable
private fun Confirm(state: AppState, pcName: String) {
    Title(stringResource(R.string.confirm_title))
    Text(stringResource(R.string.confirm_text, pcName))
    Button(onClick = state::confirmPair) { Text(stringResource(R.string.connect)) }
    OutlinedButton(onClick = state::cancel) { Text(stringResource(R.string.cancel)) }
}

@Composable
private fun Pairing() {
    Text(stringResource(R.string.pairing))
    CircularProgressIndicator()
}

@Composable
private fun Status(state: AppState) {
    Title(stringResource(R.string.status_connected, state.pcName))
    when (state.health) {
        Health.UNKNOWN -> {}
        Health.UP_TO_DATE -> Text(stringResource(R.string.status_up_to_date))
        Health.UNREACHABLE -> Text(stringResource(R.string.status_unreachable))
        Health.REJECTED -> Text(stringResource(R.string.status_rejected))
        Health.DONE -> Text(stringResource(R.string.status_done))
        Health.DONE_WITH_ERRORS -> Text(stringResource(R.string.status_done_errors, state.errors))
        Health.INCOMPLETE -> Text(stringResource(R.string.status_incomplete))
        // A total of 0 means the pass has not counted its files yet, so an indeterminate bar shows
        // and no division by zero happens. Otherwise done over total is the fraction; for example,
        // 3 of 12 gives 0.25.
        Health.SYNCING -> if (state.progressTotal == 0) {
            Text(stringResource(R.string.syncing_start))
            LinearProgressIndicator(Modifier.fillMaxWidth())
        } else {
            Text(stringResource(R.string.syncing, state.progressDone, state.progressTotal))
            // The lambda form reads progress when the bar draws.
            LinearProgressIndicator({ state.progressDone.toFloat() / state.progressTotal }, Modifier.fillMaxWidth())
        }
    }
    // A lastContact of 0 marks that the PC was never reached.
    Text(
        if (state.lastContact == 0L) stringResource(R.string.status_never)
        else stringResource(R.string.status_last_contact, age(state.lastContact))
    )
    // The card shows only while all-files access is missing; allFilesAccess follows refreshAccess,
    // which runs on every resume.
    if (!state.allFilesAccess) Card {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.access_title), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.access_text))
            Button(onClick = state::openAccessSettings) { Text(stringResource(R.string.access_button)) }
        }
    }
    // Disabled while AppState is busy, so no second pass is requested during one.
    Button(onClick = state::syncNow, enabled = !state.busy) { Text(stringResource(R.string.sync_now)) }
    Text(stringResource(R.string.items_title), style = MaterialTheme.typography.titleMedium)
    if (state.items.isEmpty()) Text(stringResource(R.string.items_none))
    for (item in state.items) {
        // Known direction codes get a translated label, and any other value is shown as it is; for
        // example, direction "odd" renders as "Notes: odd".
        val direction = when (item.direction) {
            "toPc" -> stringResource(R.string.direction_to_pc)
            "toPhone" -> stringResource(R.string.direction_to_phone)
            "both" -> stringResource(R.string.direction_both)
            else -> item.direction
        }
        Text("${item.name}: $direction")
    }
    Text(stringResource(R.string.settings_on_pc), style = MaterialTheme.typography.bodySmall)
    Setting(R.string.setting_wifi_only, state.wifiOnly, state::changeWifiOnly)
    Setting(R.string.setting_charging_only, state.chargingOnly, state::changeChargingOnly)
    OutlinedButton(onClick = state::forgetPc) { Text(stringResource(R.string.forget_pc)) }
}

@Composable
private fun Setting(id: Int, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row is the toggle target. The Switch gets no handler, so it only shows the state
    // and taps go to the row.
    Row(Modifier.toggleable(checked, onValueChange = onChange), Arrangement.spacedBy(16.dp)) {
        Text(stringResource(id), Modifier.weight(1f))
        Switch(checked, null)
    }
}

/** The age of a time stamp: just now, minutes, hours or days ago. */
@Composable
private fun age(since: Long): String {
    // Integer division floors the value. 59 seconds gives 0 minutes, shown as just now. 90 minutes
    // gives 1 hour. 2,900 minutes gives 2 days. A time stamp in the future gives a negative count
    // and also shows as just now.
    val minutes = ((System.currentTimeMillis() - since) / 60_000).toInt()
    return when {
        minutes < 1 -> stringResource(R.string.just_now)
        minutes < 60 -> stringResource(R.string.minutes_ago, minutes)
        // Hours are shown from 60 minutes up to 1,439 minutes; 1,440 minutes and above are shown
        // as days.
        minutes < 24 * 60 -> stringResource(R.string.hours_ago, minutes / 60)
        else -> stringResource(R.string.days_ago, minutes / (24 * 60))
    }
}
