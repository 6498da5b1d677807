/*
 * Runs one serving pass as a JobService. onStartJob makes the two channels and launches Pass.run
 * on a coroutine. It mirrors the pass's progress callback into one ongoing notification, then
 * removes that notification and reports the job finished. An UNREACHABLE outcome can also raise a
 * problems notification, limited by a time stamp kept in PcStore. The scope lives as long as the
 * service and is cancelled in onDestroy.
 */
package com.ralrobex.autofilesync.work

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobService
import com.ralrobex.autofilesync.R
import com.ralrobex.autofilesync.link.PcStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Runs a serving pass off the main thread, with a progress notification while it runs. */
class PassJob : JobService() {

    /**
     * SupervisorJob keeps a failure in one launched pass from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onStartJob(params: JobParameters?): Boolean {
        val notifications = getSystemService(NotificationManager::class.java)!!
        // Creating the channels on every start is harmless; a channel that already exists keeps
        // its importance.
        notifications.createNotificationChannel(NotificationChannel(
            CHANNEL_PROGRESS, getString(R.string.channel_progress), NotificationManager.IMPORTANCE_LOW))
        notifications.createNotificationChannel(NotificationChannel(
            CHANNEL_PROBLEMS, getString(R.string.channel_problems), NotificationManager.IMPORTANCE_DEFAULT))
        scope.launch {
            notifications.notify(PROGRESS_ID, progress(getString(R.string.syncing_start), 0, 0))
            // The callback runs on the pass's thread, and each call replaces the single progress
            // notification under PROGRESS_ID.
            val state = Pass.run(this@PassJob, serve = true) { done, total ->
                notifications.notify(PROGRESS_ID, progress(getString(R.string.syncing, done, total), done, total))
            }
            notifications.cancel(PROGRESS_ID)
            if (state.outcome == Outcome.UNREACHABLE) notifyUnreachable(notifications)
            // False means the job is not retried; the periodic job comes back on its own schedule.
            jobFinished(params, false)
        }
        // True tells the system the work goes on in the coroutine, so jobFinished must be called
        // when it ends.
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean = true

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun progress(text: String, done: Int, total: Int): Notification =
        Notification.Builder(this, CHANNEL_PROGRESS)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setProgress(total, done, total == 0)
            .setOngoing(true)
            .build()

    /** At most once a day. */
    private fun notifyUnreachable(notifications: NotificationManager) {
        val store = PcStore(this)
        val now = System.currentTimeMillis()
        // For example, if the last notice was 20 hours ago, 72,000,000 ms is below 86,400,000, so
        // the notice is skipped.
        if (now - store.unreachableNotified < DAY_MS) return
        // The time is stored before notifying, so the next unreachable pass within a day stays
        // silent.
        store.unreachableNotified = now
        notifications.notify(UNREACHABLE_ID, Notification.Builder(this, CHANNEL_PROBLEMS)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.notify_unreachable))
            .build())
    }

    companion object {
        const val CHANNEL_PROGRESS = "progress"
        const val CHANNEL_PROBLEMS = "problems"
        const val PROGRESS_ID = 1
        const val UNREACHABLE_ID = 2
        private const val DAY_MS = 86_400_000L
    }
}
