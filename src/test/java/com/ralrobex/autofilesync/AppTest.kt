/*
 * Robolectric UI tests that drive MainActivity through the welcome, link and status flows, plus
 * helpers that PcTest shares. prepared() wraps each activity rule: static state is reset before
 * launch, and any pass still running is waited out afterwards, because the pass started on resume
 * can outlive the test. waitFor pumps the main looper while it polls. denyFileAccess sets the app
 * op so that all-files access reads as missing. Status tests seed PcStore and the periodic job
 * before the activity starts.
 */
package com.ralrobex.autofilesync

import android.app.AppOpsManager
import android.app.Application
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.ralrobex.autofilesync.link.PairedPc
import com.ralrobex.autofilesync.link.PcStore
import com.ralrobex.autofilesync.link.SyncItemInfo
import com.ralrobex.autofilesync.work.Pass
import com.ralrobex.autofilesync.work.Scheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

/**
 * The Application of the running test, read fresh on each access.
 */
val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * Sets up what Robolectric leaves out or keeps from an earlier test, then runs [before], then [rule]
 * starts the activity.
 */
fun prepared(rule: TestRule, before: () -> Unit = {}): RuleChain = RuleChain.outerRule(object : ExternalResource() {
    override fun before() {
        // Environment.isExternalStorageManager() reads the first external folder.
        ShadowEnvironment.addExternalDir("emulated")
        // The ViewModel factory keeps the first test's Application in a static field.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // Runs after the resets and before the activity starts, so the activity's first
        // composition sees what the test stored.
        before()
    }

    // RuleChain makes this the outer rule, so this runs only after the activity rule has closed.
    override fun after() = awaitPasses()
}).around(rule)

/** Runs the main looper until [done]. */
fun waitFor(done: () -> Boolean) {
    // A 30-second ceiling; check throws IllegalStateException with "timed out" once it passes.
    val end = System.currentTimeMillis() + 30_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // idle runs the queued main-looper tasks, so main-thread work posted by background passes
        // lands while waiting; the sleep gives other threads time.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Waits until the last pass lets go of its lock, which outlives the test: a pass without a PC does nothing else. */
fun awaitPasses() {
    // Clearing the PC also leaves no pairing behind for the next test.
    PcStore(app).pc = null
    // Runs on IO so this thread stays free to pump the main looper in waitFor.
    val probe = CoroutineScope(Dispatchers.IO).async { Pass.run(app, false) }
    waitFor { probe.isCompleted }
}

/** Robolectric allows every app op; at the default mode the permission decides, which isn't granted. */
fun denyFileAccess() = app.getSystemService(AppOpsManager::class.java)!!.setMode(
    AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_DEFAULT)

/**
 * A pairing link with port 9, a 64-digit hex fingerprint, a 32-character token, a loopback
 * address, and the name My%20Desk, which Confirm shows as "My Desk".
 */
const val LINK = "https://pairing-host.example/pair#v=1&port=9&fp=" +
    "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef" +
    "&token=0123456789abcdefABCDEFGHIJKLMNOP&addr=127.0.0.1&name=My%20Desk"

/** Without a paired PC: the start, scanning and a pairing link. */
@RunWith(RobolectricTestRunner::class)
class WelcomeTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rule = prepared(compose)

    /**
     * Finds the node whose text is the resolved string resource with these arguments.
     */
    private fun text(id: Int, vararg args: Any) = compose.onNodeWithText(app.getString(id, *args))

    @Test
    fun scannedCodeOpensConfirmOrRaisesMessageAndCancelGoesBack() {
        text(R.string.welcome_title).assertExists()
        text(R.string.scan_button).performClick()
        text(R.string.scan_hint).assertExists()
        val state = ViewModelProvider(compose.activity)[AppState::class.java]
        // A link with only v=1 is expected to be rejected with error_code_invalid.
        compose.runOnUiThread { state.onScanned("https://pairing-host.example/pair#v=1") }
        // Lets the LaunchedEffect show the toast and call messageShown.
        compose.waitForIdle()
        assertEquals(app.getString(R.string.error_code_invalid), ShadowToast.getTextOfLatestToast())
        // A null message shows that messageShown ran after the toast.
        assertNull(state.message)
        compose.runOnUiThread { state.onScanned(LINK) }
        text(R.string.confirm_text, "My Desk").assertExists()
        // Cancel from Confirm leads back to Welcome.
        text(R.string.cancel).performClick()
        text(R.string.welcome_title).assertExists()
    }
}

/** A pairing link in the starting intent. */
@RunWith(RobolectricTestRunner::class)
class LinkTest {
    /**
     * The scenario starts with a VIEW intent carrying LINK, so onCreate finds it as intent data.
     * The lambda gives the compose rule the activity from the scenario.
     */
    private val compose = AndroidComposeTestRule(ActivityScenarioRule<MainActivity>(
        Intent(Intent.ACTION_VIEW, Uri.parse(LINK)).setClassName("com.ralrobex.autofilesync", MainActivity::class.java.name)
    )) { rule -> var activity: MainActivity? = null; rule.scenario.onActivity { activity = it }; activity!! }
    @get:Rule val rule = prepared(compose)

    @Test
    fun pairingLinkOpensConfirm() {
        compose.onNodeWithText(app.getString(R.string.confirm_text, "My Desk")).assertExists()
    }
}

/** With a paired PC: the Status screen and its actions. */
@RunWith(RobolectricTestRunner::class)
class StatusTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    private val store get() = PcStore(app)
    private val jobs get() = app.getSystemService(JobScheduler::class.java)!!

    /**
     * Runs before launch, so the first Status composition shows these values and the periodic job
     * already exists.
     */
    @get:Rule val rule = prepared(compose) {
        // A closed port: the pass on resume finds no PC, which the screen doesn't need.
        store.pc = PairedPc("Desk", "a".repeat(64), listOf("127.0.0.1"), 9)
        // The direction "odd" exercises the fallback that prints an unknown code as it is.
        store.items = listOf(SyncItemInfo("Photos", "toPc"), SyncItemInfo("Music", "both"), SyncItemInfo("Notes", "odd"))
        // Schedules the periodic job under the stored settings, which the second test then checks.
        Scheduler.ensure(app)
        // Makes the access card show on Status.
        denyFileAccess()
    }

    private fun text(id: Int, vararg args: Any) = compose.onNodeWithText(app.getString(id, *args))

    @Test
    fun showsPcAndItemsWithTheirDirections() {
        text(R.string.status_connected, "Desk").assertExists()
        compose.onNodeWithText("Photos: " + app.getString(R.string.direction_to_pc)).assertExists()
        compose.onNodeWithText("Music: " + app.getString(R.string.direction_both)).assertExists()
        compose.onNodeWithText("Notes: odd").assertExists()
    }

    @Test
    fun opensAccessStoresSettingsAndForgets() {
        // Drops activities started earlier, so nextStartedActivity is the settings screen.
        shadowOf(app).clearNextStartedActivities()
        text(R.string.access_button).performScrollTo().performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started.action)
        assertEquals("package:${app.packageName}", started.dataString)

        // Unmetered before the toggles, so wifiOnly starts out true.
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, jobs.getPendingJob(Scheduler.PERIODIC_JOB)!!.networkType)
        // Each tap flips the stored setting and reschedules; the job read after the taps reflects
        // both changes.
        text(R.string.setting_wifi_only).performScrollTo().performClick()
        text(R.string.setting_charging_only).performScrollTo().performClick()
        assertFalse(store.wifiOnly)
        assertTrue(store.chargingOnly)
        val job = jobs.getPendingJob(Scheduler.PERIODIC_JOB)!!
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.networkType)
        assertTrue(job.isRequireCharging)

        text(R.string.forget_pc).performScrollTo().performClick()
        text(R.string.welcome_title).assertExists()
        assertNull(store.pc)
        // Forgetting the PC also cancels the periodic job.
        assertNull(jobs.getPendingJob(Scheduler.PERIODIC_JOB))
    }
}
