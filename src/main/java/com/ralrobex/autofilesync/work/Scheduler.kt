/*
 * Turns the pairing state and stored settings into JobScheduler jobs for PassJob. While a PC is
 * paired, a periodic job runs every hour, and a one-off job runs on request. Both jobs are built
 * by job() under fixed ids, so scheduling again replaces the earlier job with the same id.
 */
package com.ralrobex.autofilesync.work

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import com.ralrobex.autofilesync.link.PcStore

/** Plans the passes that [PassJob] runs. */
object Scheduler {
    const val PERIODIC_JOB = 1
    const val NOW_JOB = 2
    private const val INTERVAL_MS = 60 * 60 * 1000L

    /** One periodic pass while a PC is paired, under the stored settings; none without. */
    fun ensure(context: Context) {
        val jobs = context.getSystemService(JobScheduler::class.java) ?: return
        val store = PcStore(context)
        // With no paired PC, the periodic job is cancelled, so no pass runs unpaired.
        if (store.pc == null) {
            jobs.cancel(PERIODIC_JOB)
            return
        }
        jobs.schedule(job(context, PERIODIC_JOB)
            .setPeriodic(INTERVAL_MS)
            .setRequiredNetworkType(if (store.wifiOnly) JobInfo.NETWORK_TYPE_UNMETERED else JobInfo.NETWORK_TYPE_ANY)
            .setRequiresCharging(store.chargingOnly)
            .build())
    }

    /** One pass at once. */
    fun runNow(context: Context) {
        val jobs = context.getSystemService(JobScheduler::class.java) ?: return
        // A deadline of 0 lets the job run as soon as the system can start it.
        jobs.schedule(job(context, NOW_JOB).setOverrideDeadline(0).build())
    }

    private fun job(context: Context, id: Int) = JobInfo.Builder(id, ComponentName(context, PassJob::class.java))
}
