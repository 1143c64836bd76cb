/*
 * Refreshes attendance data in the background through WorkManager, as a periodic job and a one-off
 * job, each under a unique name so that a new request takes the old one's place. The worker only
 * calls AttendanceRepository.refreshNow and turns a thrown exception into a failed result. The
 * throttle keeps its last accepted time in memory, so it starts over with each process.
 */
package com.norvazo.attendancewidget.worker

import android.content.Context
import android.os.SystemClock

import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.norvazo.attendancewidget.data.AttendanceRepository

import java.util.concurrent.TimeUnit

/**
 * Runs one refresh; refreshNow already saves any error and redraws the widgets.
 */
class AttendanceRefreshWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = try {
        AttendanceRepository(applicationContext).refreshNow()
        Result.success()
    } catch (error: Exception) {
        // Failure asks WorkManager for no retry; the next scheduled or enqueued run tries again.
        Result.failure()
    }

    companion object {
        private const val PERIODIC_WORK = "attendance_refresh_periodic"
        private const val ONE_TIME_WORK = "attendance_refresh_now"
        private const val THROTTLE_MILLIS = 60_000L

        private var lastThrottledEnqueueAt: Long? = null

        /**
         * WorkManager does not run periodic work more often than every 15 minutes, the same floor
         * SettingsStore.saveConfig keeps.
         */
        fun schedule(context: Context, refreshMinutes: Int) {
            val request = PeriodicWorkRequestBuilder<AttendanceRefreshWorker>(
                refreshMinutes.coerceAtLeast(15).toLong(),
                TimeUnit.MINUTES,
            ).build()
            // Calling again with a new interval cancels the existing periodic request and enqueues
            // this one.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_WORK,
                ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
                request,
            )
        }

        fun enqueueOneTime(context: Context) {
            WorkManager.getInstance(context).enqueueUniqueWork(
                ONE_TIME_WORK,
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<AttendanceRefreshWorker>().build(),
            )
        }

        /**
         * Unlocks and widget updates come in bursts, so only the first enqueue in a minute is kept.
         */
        fun enqueueOneTimeThrottled(context: Context) {
            val now = SystemClock.elapsedRealtime()
            // The check and the store share one lock, so two callers at once cannot both pass.
            synchronized(this) {
                val last = lastThrottledEnqueueAt
                // elapsedRealtime ignores wall-clock changes: with last at 100000, a call at
                // 130000 is dropped and one at 160000 goes through.
                if (last != null && now - last < THROTTLE_MILLIS) return
                lastThrottledEnqueueAt = now
            }
            enqueueOneTime(context)
        }
    }
}
