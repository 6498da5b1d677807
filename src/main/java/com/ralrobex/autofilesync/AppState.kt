/*
 * AppState is a view model holding the Compose-observable UI state for pairing with a PC and
 * following sync passes. It takes its starting values from PcStore and updates its fields from
 * every PassState that Pass.state emits. Settings and pairing results are written back to the
 * store, and then Scheduler.ensure is asked to re-plan. Pairing moves Welcome or Status to Scan,
 * then Confirm, then Pairing, and ends on Status or the cancel screen. All setters are private, so
 * the UI changes state only through the public methods.
 */
package com.ralrobex.autofilesync

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralrobex.autofilesync.link.FileAccess
import com.ralrobex.autofilesync.link.PairedPc
import com.ralrobex.autofilesync.link.PairingOffer
import com.ralrobex.autofilesync.link.PcLink
import com.ralrobex.autofilesync.link.PcStore
import com.ralrobex.autofilesync.link.SshHostKey
import com.ralrobex.autofilesync.link.SyncItemInfo
import com.ralrobex.autofilesync.work.Outcome
import com.ralrobex.autofilesync.work.Pass
import com.ralrobex.autofilesync.work.PassState
import com.ralrobex.autofilesync.work.Scheduler
import kotlinx.coroutines.launch

/**
 * Der gesamte UI-Zustand.
 */
class AppState(application: Application) : AndroidViewModel(application) {

    private val store = PcStore(application)
    /**
     * The link gets the store, a host-key helper and a device label made of manufacturer and
     * model; trim drops stray spaces if either part is empty.
     */
    private val link = PcLink(store, SshHostKey(application),
        "${Build.MANUFACTURER} ${Build.MODEL}".trim())

    /**
     * The start screen depends on the stored PC: with none it is Welcome, otherwise Status.
     */
    var screen: Screen by mutableStateOf(if (store.pc == null) Screen.Welcome else Screen.Status)
        private set
    var pcName: String by mutableStateOf(store.pc?.name ?: "")
        private set
    var lastContact: Long by mutableStateOf(store.lastContact)
        private set
    var items: List<SyncItemInfo> by mutableStateOf(store.items)
        private set
    var health: Health by mutableStateOf(Health.UNKNOWN)
        private set
    var progressDone: Int by mutableStateOf(0)
        private set
    var progressTotal: Int by mutableStateOf(0)
        private set
    var errors: Int by mutableStateOf(0)
        private set
    var busy: Boolean by mutableStateOf(false)
        private set

    // Der Schalter fuer "Alle Dateien" sitzt in den Systemeinstellungen;
    // refreshAccess() liest den Zustand neu.
    var allFilesAccess: Boolean by mutableStateOf(FileAccess.granted(application))
        private set

    // Status-Meldungen als Ressourcenschluessel.
    var message: String? by mutableStateOf(null)
        private set

    init {
        // Jeder Durchlauf meldet seinen Zustand ueber Pass.state.
        viewModelScope.launch {
            // The collection runs in viewModelScope, so it stops when the view model is cleared.
            Pass.state.collect { show(it) }
        }
    }

    /** Spiegelt einen Durchlauf auf die Oberflaeche: die Zahlen kommen vom
     *  Strom, der Zeitpunkt von der [PcStore]. */
    private fun show(state: PassState) {
        progressDone = state.done
        progressTotal = state.total
        errors = state.errors
        // busy follows the outcome, and syncNow and reportIn refuse to start while it is true.
        busy = state.outcome == Outcome.RUNNING
        // Items and last contact time are re-read from the store on each emission rather than
        // taken from the state.
        items = store.items
        lastContact = store.lastContact

        // NO_FILE_ACCESS and SERVER_FAILED only set a message key and keep the previous health,
        // and NONE also leaves health unchanged.
        health = when (state.outcome) {
            Outcome.RUNNING -> Health.SYNCING
            Outcome.DONE -> Health.DONE
            Outcome.DONE_WITH_ERRORS -> Health.DONE_WITH_ERRORS
            Outcome.INCOMPLETE -> Health.INCOMPLETE
            Outcome.CONTACTED -> Health.UP_TO_DATE
            Outcome.UNREACHABLE -> Health.UNREACHABLE
            Outcome.REJECTED -> Health.REJECTED
            Outcome.NO_FILE_ACCESS -> {
                message = "error_no_file_access"
                health
            }
            Outcome.SERVER_FAILED -> {
                message = "error_server"
                health
            }
            Outcome.NONE -> health
        }
    }

    /** Schalter werden gespeichert und die Planung sofort angepasst. */
    var wifiOnly: Boolean by mutableStateOf(store.wifiOnly)
        private set
    var chargingOnly: Boolean by mutableStateOf(store.chargingOnly)
        private set

    fun changeWifiOnly(value: Boolean) {
        // The store is written first so that Scheduler.ensure sees the new setting when it
        // re-plans.
        store.wifiOnly = value
        wifiOnly = value
        Scheduler.ensure(getApplication())
    }

    fun changeChargingOnly(value: Boolean) {
        store.chargingOnly = value
        chargingOnly = value
        Scheduler.ensure(getApplication())
    }

    fun startScan() { screen = Screen.Scan }
    /**
     * The same rule as the start screen applies: with no PC stored this returns to Welcome,
     * otherwise to Status.
     */
    fun cancel() { screen = if (store.pc == null) Screen.Welcome else Screen.Status }
    fun messageShown() { message = null }

    /** Nach Rueckkehr aus den Systemeinstellungen aufrufen, um die Erteilung
     *  neu zu lesen. */
    fun refreshAccess() { allFilesAccess = FileAccess.granted(getApplication()) }

    /** Oeffnet die Systemeinstellung fuer den Dateizugriff. */
    fun openAccessSettings() {
        val app = getApplication<Application>()
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context, not from an activity.
        app.startActivity(FileAccess.settingsIntent(app).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    // --- Koppeln -----------------------------------------------------------

    /** Ein Kopplungsangebot aus einem Link. */
    fun onLink(uri: Uri) {
        // A link that does not parse is ignored silently, whereas a bad scanned code sets
        // error_code_invalid.
        val offer = PairingOffer.parse(uri) ?: return
        screen = Screen.Confirm(offer)
    }

    /** Ein gescannter Code als Text. */
    fun onScanned(text: String) {
        val offer = PairingOffer.parse(text)
        if (offer == null) {
            message = "error_code_invalid"
            return
        }
        screen = Screen.Confirm(offer)
    }

    /** Koppelt mit dem bestaetigten Angebot. */
    fun confirmPair() {
        // Returns unless the current screen is Confirm, so a repeated call after the switch to
        // Pairing does nothing.
        val offer = (screen as? Screen.Confirm)?.offer ?: return
        screen = Screen.Pairing
        busy = true
        viewModelScope.launch {
            when (val result = link.pair(offer)) {
                is PcLink.Result.Ok -> {
                    // Der Handshake sagt, wie der PC selbst heisst.
                    val pc = result.lines.firstOrNull()?.optJSONObject("pc")
                    val name = pc?.optString("name")?.takeIf { it.isNotBlank() } ?: offer.pcName
                    store.pc = PairedPc(name, offer.fingerprint, offer.addresses, offer.port)
                    store.lastContact = System.currentTimeMillis()
                    pcName = store.pc?.name ?: offer.pcName
                    lastContact = store.lastContact
                    health = Health.UP_TO_DATE
                    screen = Screen.Status
                    Scheduler.ensure(getApplication())
                }
                is PcLink.Result.Failed -> {
                    // Known reasons become resource keys; any other reason string is passed on
                    // unchanged as the message.
                    message = when (result.reason) {
                        "pairing_closed" -> "error_pairing_closed"
                        "token_invalid" -> "error_token_invalid"
                        "unreachable" -> "error_unreachable"
                        "handshake" -> "error_handshake"
                        else -> result.reason
                    }
                    // After a failure, cancel shows Welcome if no PC is stored, or Status if an
                    // earlier pairing remains.
                    cancel()
                }
            }
            busy = false
        }
    }

    // --- Handshake ----------------------------------------------------------

    /** Startet sofort einen Durchlauf, sofern Dateizugriff besteht. */
    fun syncNow() {
        // Nothing happens without a paired PC or while a pass or pairing is running.
        if (store.pc == null || busy) return
        // Access is read again first, since the user may have changed the switch in system
        // settings.
        refreshAccess()
        if (!allFilesAccess) {
            message = "error_no_file_access"
            return
        }
        Scheduler.runNow(getApplication())
    }

    /** Fuehrt einen Durchlauf direkt im ViewModel aus. */
    fun reportIn() {
        if (store.pc == null || busy) return
        // Unlike syncNow, this skips the file-access check and runs the pass in viewModelScope, so
        // it ends when the view model is cleared.
        viewModelScope.launch { Pass.run(getApplication(), false) }
    }

    fun forgetPc() {
        // Clearing the stored PC resets every PC-related field to its empty default, and then
        // Scheduler.ensure re-plans for the unpaired state.
        store.pc = null
        pcName = ""
        items = emptyList()
        lastContact = 0L
        health = Health.UNKNOWN
        screen = Screen.Welcome
        Scheduler.ensure(getApplication())
    }
}
