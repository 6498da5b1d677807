package com.ralrobex.autofilesync.work

import android.content.Context
import android.media.MediaScannerConnection
import android.net.wifi.WifiManager
import android.os.Build

import com.ralrobex.autofilesync.link.Discovery
import com.ralrobex.autofilesync.link.FileAccess
import com.ralrobex.autofilesync.link.PcLink
import com.ralrobex.autofilesync.link.PcStore
import com.ralrobex.autofilesync.link.SftpServer
import com.ralrobex.autofilesync.link.SshHostKey
import com.ralrobex.autofilesync.link.SyncItemInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * One pass against the paired PC. The only difference between passes is whether the phone also serves its files over
 * SFTP so the PC can write into it.
 */
object Pass {

    /** One pass at a time; later callers wait their turn. */
    private val mutex = Mutex()

    private val mutableState = MutableStateFlow(PassState())
    /** What the UI shows. */
    val state: StateFlow<PassState> = mutableState

    suspend fun run(context: Context, serve: Boolean, onProgress: (Int, Int) -> Unit = { _, _ -> }): PassState {
        // The lock spans the whole pass, cleanup included, so a second caller never starts a
        // server while the previous one is still stopping.
        mutex.withLock {
            val ctx = context.applicationContext
            val store = PcStore(ctx)
            // Returns without publishing, so the shown state stays as it was.
            if (store.pc == null) return PassState() // never paired: nothing to say, nothing to do
            if (serve && !FileAccess.granted(ctx)) return publish(PassState(Outcome.NO_FILE_ACCESS))

            val hostKey = SshHostKey(ctx)
            val me = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
            val link = PcLink(store, hostKey, me)
            val server = SftpServer(ctx, hostKey)
            // Wi-Fi won't park the radio while the server is listening; held only while it is.
            val wifi = ctx.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "afs-pass")

            mutableState.value = PassState(Outcome.RUNNING)
            val outcome = try {
                val access = if (serve) withContext(Dispatchers.IO) { server.start() } else null
                // Serving was asked for but the server did not start. The PC is not contacted, yet
                // finish still runs.
                if (serve && access == null) {
                    publish(PassState(Outcome.SERVER_FAILED))
                } else {
                    if (serve) wifiLock.acquire()

                    var result = contact(link, store, access, onProgress)
                    // If the PC can't be reached at its stored address, ask the network where it is now and try once more.
                    val failed = result.first
                    // Only an "unreachable" failure triggers discovery, and only one retry is
                    // made. If discovery finds nothing, the first result stands.
                    if (failed is PcLink.Result.Failed && failed.reason == "unreachable") {
                        Discovery.find(store.pc!!.fingerprint)?.let { found ->
                            store.moveTo(found.address, found.port)
                            result = contact(link, store, access, onProgress)
                        }
                    }
                    publish(result.stateOf(store))
                }
            } catch (e: Throwable) {
                // Any throw, cancellation included, still stops the server, releases the lock and
                // scans changed files before it is rethrown.
                withContext(NonCancellable) { finish(ctx, server, wifiLock) }
                // NONE clears RUNNING, so a later caller isn't left busy.
                publish(PassState())
                throw e
            }
            finish(ctx, server, wifiLock)
            return outcome
        }
    }

    private suspend fun finish(context: Context, server: SftpServer, wifiLock: WifiManager.WifiLock) {
        withContext(Dispatchers.IO) { server.stop() } // stopped before the MediaScanner is told about changed files
        // The lock is acquired only when serving succeeded, and releasing an unheld
        // reference-counted WifiLock throws.
        if (wifiLock.isHeld) wifiLock.release()
        scanMedia(context, server.changedPaths())
    }

    /** One conversation with the PC. The item list is stored as it arrives; the closing `done` line is returned with the result. */
    private suspend fun contact(
        link: PcLink,
        store: PcStore,
        access: SftpServer.Access?,
        onProgress: (Int, Int) -> Unit
    ): Pair<PcLink.Result, JSONObject?> {
        var done: JSONObject? = null
        // If several `done` lines arrive, the last one wins.
        val result = link.hello(access) { line ->
            when (line.optString("type")) {
                "items" -> store.items = itemsOf(line)
                "done" -> done = line
                "progress" -> {
                    // Missing counts read as 0.
                    mutableState.value = PassState(Outcome.RUNNING, line.optInt("done"), line.optInt("total"))
                    onProgress(line.optInt("done"), line.optInt("total"))
                }
            }
        }
        return result to done
    }

    private fun Pair<PcLink.Result, JSONObject?>.stateOf(store: PcStore): PassState {
        val (result, done) = this
        return when (result) {
            is PcLink.Result.Failed ->
                // An unknown_device reply means the PC no longer knows this phone; any other failure counts as unreachable.
                PassState(if (result.reason == "unknown_device") Outcome.REJECTED else Outcome.UNREACHABLE)
            is PcLink.Result.Ok -> {
                // Any Ok reply records contact, even one without a `done` line.
                store.lastContact = System.currentTimeMillis()
                val errors = done?.optInt("errors") ?: 0
                when {
                    // No closing `done` line: the PC was reached but reported no run.
                    done == null -> PassState(Outcome.CONTACTED)
                    // optString turns a JSON boolean true into "true", so both forms count. A
                    // missing field reads as "" and means INCOMPLETE.
                    done.optString("completed") != "true" -> PassState(Outcome.INCOMPLETE, errors = errors)
                    errors > 0 -> PassState(Outcome.DONE_WITH_ERRORS, errors = errors)
                    else -> PassState(Outcome.DONE)
                }
            }
        }
    }

    private fun publish(state: PassState): PassState {
        mutableState.value = state
        return state
    }

    /** Lets the media index pick up the files that changed during the pass. */
    private fun scanMedia(context: Context, paths: List<String>) {
        if (paths.isNotEmpty()) MediaScannerConnection.scanFile(context, paths.toTypedArray(), null, null)
    }

    private fun itemsOf(line: JSONObject): List<SyncItemInfo> {
        val arr = line.optJSONArray("items") ?: return emptyList()
        // getJSONObject throws if an entry is not an object. A missing name becomes "" and a
        // missing direction becomes "toPc".
        return (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            SyncItemInfo(name = it.optString("name"), direction = it.optString("direction", "toPc"))
        }
    }
}
