/*
 * Integration tests that pair AppState with a StandInPc serving a temporary folder, then run
 * passes through PassJob or Pass and check files, health, messages and notifications. Each test
 * owns an item folder with a unique name under SftpServer.ROOT on the phone side, and a folder of
 * the same name under the temporary root on the PC side. pair() and runJob() block by pumping the
 * main looper until AppState is no longer busy. tearDown waits out passes, closes the PC and
 * deletes the phone folder.
 */
package com.ralrobex.autofilesync

import android.Manifest
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.net.Uri
import android.net.wifi.WifiManager
import com.ralrobex.autofilesync.link.DeviceIdentity
import com.ralrobex.autofilesync.link.PcStore
import com.ralrobex.autofilesync.link.SftpServer
import com.ralrobex.autofilesync.link.SyncItemInfo
import com.ralrobex.autofilesync.stubs.StandInPc
import com.ralrobex.autofilesync.work.Pass
import com.ralrobex.autofilesync.work.PassJob
import com.ralrobex.autofilesync.work.PassState
import com.ralrobex.autofilesync.work.Scheduler
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaScannerConnection

/** Pairing and passes through AppState and the job, against the stand-in PC. */
@RunWith(RobolectricTestRunner::class)
class PcTest {
    /**
     * The PC side's root, which JUnit deletes after each test.
     */
    @get:Rule val folder = TemporaryFolder()

    private val store get() = PcStore(app)
    private val jobs get() = app.getSystemService(JobScheduler::class.java)!!
    private val notificationManager get() = app.getSystemService(NotificationManager::class.java)!!
    private val notifications get() = shadowOf(notificationManager)
    private lateinit var state: AppState
    /**
     * Set by startPc; tearDown closes it, so every test must call startPc.
     */
    private lateinit var pc: StandInPc

    /** The item's folder on the phone, one of this test's own under [SftpServer.ROOT]. */
    private val item = "afs-test-${System.nanoTime()}"
    private val phone = File(SftpServer.ROOT, item)
    /**
     * A getter because the temporary root exists only once the rule has run; reading it in a field
     * initializer would throw.
     */
    private val desk get() = File(folder.root, item)

    @Before
    fun setUp() {
        ShadowEnvironment.addExternalDir("emulated")
        phone.mkdirs()
        desk.mkdirs()
        // A fresh AppState for each test, built on the Application without an activity.
        state = AppState(app)
    }

    @After
    fun tearDown() {
        // Waits for passes first, so none is still talking to the PC when it closes.
        awaitPasses()
        pc.close()
        phone.deleteRecursively()
    }

    private fun startPc(direction: String = "both", port: Int = 0) {
        // Port 0 lets the system pick a free port; passing an earlier port brings the PC back at
        // the same one.
        pc = StandInPc("Desk", folder.root, port, listOf(SyncItemInfo(item, direction)))
    }

    private fun pair(link: String = pc.link) {
        state.onLink(Uri.parse(link))
        state.confirmPair()
        // Pairing runs in the background; busy going false marks the end, whether it succeeded or
        // failed.
        waitFor { !state.busy }
    }

    /** Runs the job's pass; true when its progress notification showed. */
    private fun runJob(): Boolean {
        // buildService().create() gives a live PassJob; null params are enough because they only
        // go back to jobFinished.
        val job = Robolectric.buildService(PassJob::class.java).create().get()
        job.onStartJob(null)
        var progress = false
        // The progress notification is cancelled at the end of the job, so it is sampled on every
        // poll and remembered once seen.
        waitFor {
            progress = progress || notifications.getNotification(PassJob.PROGRESS_ID) != null
            shadowOf(job).isJobFinished
        }
        // The job can finish before AppState has picked up the result, so this waits for that too.
        waitFor { !state.busy }
        return progress
    }

    @Test
    fun pairsUnderThePcsOwnName() {
        startPc()
        // The link claims the name Other, but the PC's own name, Desk, is what AppState and
        // PcStore keep.
        pair(pc.link.replace("name=Desk", "name=Other"))
        assertEquals(Screen.Status, state.screen)
        assertEquals("Desk", state.pcName)
        assertEquals("Desk", store.pc!!.name)
        val identity = DeviceIdentity.keyManager()
        // The EC alias leads to the phone's identity; index 0 of the chain is its self-signed
        // certificate.
        val cert = identity.getCertificateChain(identity.chooseClientAlias(arrayOf("EC"), null, null))[0]
        // The PC recorded the phone under its deviceId with the same certificate fingerprint.
        assertEquals(DeviceIdentity.fingerprintOf(cert), pc.devices.getJSONObject(store.deviceId).getString("fingerprint"))
        assertNotNull(jobs.getPendingJob(Scheduler.PERIODIC_JOB))
    }

    @Test
    fun pairingFailuresBecomeMessages() {
        startPc()
        // Binds a free port, reads it and closes it, so nothing listens on that port afterwards.
        val closed = ServerSocket(0).use { it.localPort }
        // A PC, with the stand-in's key, whose answer breaks off mid-line.
        val cut = SSLContext.getInstance("TLSv1.3").apply { init(arrayOf(DeviceIdentity.keyManager(folder.root)), null, null) }
            .serverSocketFactory.createServerSocket(0, 1, LOOPBACK)
        // Reads one request line, writes a JSON answer cut short, then closes; this happens for
        // one connection only.
        thread { cut.use { it.accept().use { s -> s.inputStream.bufferedReader().readLine(); s.outputStream.write("{\"type\":\"pa".toByteArray()) } } }
        // A wrong fingerprint gives error_handshake; a closed port and a cut answer both give
        // error_unreachable; a wrong token gives error_token_invalid.
        for ((link, message) in listOf(
            pc.link.replace(Regex("fp=\\w+"), "fp=" + "0".repeat(64)) to "error_handshake",
            pc.link.replace(Regex("port=\\d+"), "port=$closed") to "error_unreachable",
            pc.link.replace(Regex("port=\\d+"), "port=${cut.localPort}") to "error_unreachable",
            pc.link.replace(Regex("token=\\w+"), "token=" + "x".repeat(32)) to "error_token_invalid",
        )) {
            pair(link)
            assertEquals(message, state.message)
            // Each failed attempt returns to Welcome.
            assertEquals(Screen.Welcome, state.screen)
        }
        pair()
        state.forgetPc()
        pair()
        // After pairing and forgetting, the same link is refused a second time with
        // error_pairing_closed.
        assertEquals("error_pairing_closed", state.message)
    }

    @Test
    fun syncNowCopiesBothWays() {
        File(phone, "from-phone.txt").writeText("phone")
        File(desk, "sub/from-pc.txt").apply { parentFile!!.mkdirs() }.writeText("pc")
        startPc()
        pair()
        denyFileAccess()
        state.syncNow()
        assertEquals("error_no_file_access", state.message)
        // Without file access, syncNow stops before scheduling the one-off job.
        assertNull(jobs.getPendingJob(Scheduler.NOW_JOB))

        // With the app op at its default mode, this grant restores all-files access.
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        state.syncNow()
        assertNotNull(jobs.getPendingJob(Scheduler.NOW_JOB))
        // True shows that the progress notification appeared while the job ran.
        assertTrue(runJob())
        assertEquals(Health.DONE, state.health)
        assertEquals("phone", File(desk, "from-phone.txt").readText())
        assertEquals("pc", File(phone, "sub/from-pc.txt").readText())
        // The file received from the PC is passed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("$phone/sub/from-pc.txt"))
    }

    @Test
    fun cancelledPassStillStopsServing() {
        startPc()
        pair()
        // A PC that takes the connection and answers nothing.
        ServerSocket(0, 1, LOOPBACK).use { silent ->
            store.moveTo("127.0.0.1", silent.localPort)
            // With serve true, the pass starts the SFTP server before it contacts the PC.
            val pass = CoroutineScope(Dispatchers.IO).launch { Pass.run(app, serve = true) }
            // Cancels as soon as the pass has connected and is waiting for an answer that never
            // comes.
            silent.accept().use { pass.cancel() }
            runBlocking { pass.join() }
        }
        // After cancelling, no Wi-Fi lock is still held.
        assertEquals(0, shadowOf(app.getSystemService(WifiManager::class.java)).activeLockCount)
        // A failed connect to PREFERRED_PORT shows the server was stopped.
        assertTrue(runCatching { Socket(LOOPBACK, SftpServer.PREFERRED_PORT).close() }.isFailure)
        // The shared pass state is back to its default.
        assertEquals(PassState(), Pass.state.value)
    }

    @Test
    fun reportInRefreshesItemsWithoutServing() {
        File(desk, "from-pc.txt").writeText("pc")
        startPc("toPhone")
        pair()
        // reportIn contacts the PC without serving, so only the items and health change.
        state.reportIn()
        waitFor { state.items.isNotEmpty() }
        assertEquals(listOf(SyncItemInfo(item, "toPhone")), state.items)
        assertEquals(Health.UP_TO_DATE, state.health)
        // The PC has a toPhone file, yet the phone folder stays empty.
        assertTrue(phone.list()!!.isEmpty())
    }

    @Test
    fun passOutcomes() {
        // The phone holds a folder where the PC's file would go.
        File(desk, "bad.txt").writeText("pc")
        // A folder where the file would go makes that one file fail, so errors is 1.
        File(phone, "bad.txt").mkdirs()
        startPc("toPhone")
        pair()
        runJob()
        assertEquals(Health.DONE_WITH_ERRORS, state.health)
        assertEquals(1, state.errors)

        // Moved: found by discovery, its new port stored.
        val port = pc.port
        pc.close()
        startPc("toPhone")
        state.reportIn()
        // Waits until discovery has stored the new port and the report is done.
        waitFor { store.pc!!.port == pc.port && !state.busy }
        assertEquals(Health.UP_TO_DATE, state.health)
        // Port 0 in startPc gave the restarted PC a different port.
        assertTrue(port != pc.port)

        // A host key other than the one sent at pairing: the PC can't log in.
        File(app.filesDir, "hostkey.pkcs8").delete()
        // The PC can't log in with the stored host key, so the pass ends incomplete.
        runJob()
        assertEquals(Health.INCOMPLETE, state.health)

        // A PC that no longer knows the phone.
        pc.close()
        // Removing its device list and restarting on the same port gives a PC that no longer knows
        // the phone.
        File(folder.root, "devices.json").delete()
        startPc("toPhone", pc.port)
        runJob()
        assertEquals(Health.REJECTED, state.health)

        // Gone: one unreachable notification a day.
        pc.close()
        // With the PC closed, the pass is unreachable and the first notice of the day shows.
        runJob()
        assertEquals(Health.UNREACHABLE, state.health)
        assertNotNull(notifications.getNotification(PassJob.UNREACHABLE_ID))
        notificationManager.cancelAll()
        // Within a day of the first notice, a second unreachable run raises none.
        runJob()
        assertNull(notifications.getNotification(PassJob.UNREACHABLE_ID))
    }

    private companion object {
        /**
         * Loopback only, so the sockets these tests open are not reachable from other hosts.
         */
        val LOOPBACK: InetAddress = InetAddress.getByName("127.0.0.1")
    }
}
