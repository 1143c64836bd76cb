/*
 * Robolectric tests of when AttendanceRefreshWorker work reaches WorkManager. Each test starts
 * from the context resetApp returns and triggers scheduling, either directly or by broadcast. It
 * then reads the WorkInfo list under the worker's tag, wrapping the checks in eventually where the
 * result only appears after the work or a receiver runs.
 */
package com.norvazo.attendancewidget.worker

import android.content.Context
import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.norvazo.attendancewidget.eventually
import com.norvazo.attendancewidget.resetApp
import com.norvazo.attendancewidget.savedSettings
import com.norvazo.attendancewidget.widget.AttendanceWidgetUpdater
import com.norvazo.attendancewidget.widget.WidgetActionReceiver
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class AttendanceRefreshWorkerTest {
    private val context: Context = resetApp()

    /**
     * WorkManager tags each request with its worker's class name, so this finds the worker's
     * requests whatever name they were enqueued under.
     */
    private fun works(): List<WorkInfo> =
        WorkManager.getInstance(context).getWorkInfosByTag(AttendanceRefreshWorker::class.java.name).get()

    @Test
    fun schedulesPeriodicRefreshAtTheSavedInterval() {
        AttendanceRefreshWorker.schedule(context, 30)
        val periodic = works().single()
        // 30 minutes is 1,800,000 ms. single() also fails if schedule left more than one request
        // under the tag.
        assertEquals(TimeUnit.MINUTES.toMillis(30), periodic.periodicityInfo!!.repeatIntervalMillis)
    }

    @Test
    fun oneTimeRefreshFailsWhileLoggedOutAndMarksTheAttempt() {
        AttendanceRefreshWorker.enqueueOneTime(context)
        eventually { assertEquals(WorkInfo.State.FAILED, works().single().state) }
        // Checked after FAILED is reached, so the attempt time must be saved even when the run
        // fails.
        assertNotNull(savedSettings().lastAttemptAtMillis)
    }

    @Test
    fun throttledEnqueueSkipsASecondWithinTheMinute() {
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        AttendanceRefreshWorker.enqueueOneTimeThrottled(context)
        val first = works().map { it.id }
        AttendanceRefreshWorker.enqueueOneTimeThrottled(context)
        assertEquals(1, first.size)
        // Unchanged ids show the second call neither added nor replaced work.
        assertEquals(first, works().map { it.id })
    }

    @Test
    fun unlockAndTheWidgetRefreshButtonEnqueueARefresh() {
        ShadowSystemClock.advanceBy(Duration.ofHours(2))
        context.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        eventually { assertEquals(1, works().size) }
        val afterUnlock = works().map { it.id }
        context.sendBroadcast(Intent(context, WidgetActionReceiver::class.java).setAction(AttendanceWidgetUpdater.ACTION_REFRESH))
        // Cancelled requests are left out, so this passes whether the refresh button replaces the
        // unlock's work or adds to it.
        eventually { assertNotEquals(afterUnlock, works().filter { it.state != WorkInfo.State.CANCELLED }.map { it.id }) }
    }
}
