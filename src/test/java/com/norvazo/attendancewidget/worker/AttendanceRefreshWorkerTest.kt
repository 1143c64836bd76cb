package com.norvazo.attendancewidget.worker

import android.content.Context
import android.content.Intent
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.norvazo.attendancewidget.R
import com.norvazo.attendancewidget.data.AttendanceUser
import com.norvazo.attendancewidget.data.SettingsStore
import com.norvazo.attendancewidget.data.ShiftItem
import com.norvazo.attendancewidget.data.WidgetDashboard
import com.norvazo.attendancewidget.data.todayInChina
import com.norvazo.attendancewidget.eventually
import com.norvazo.attendancewidget.resetApp
import com.norvazo.attendancewidget.widget.AdminScheduleWidgetService
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class AttendanceRefreshWorkerTest {
    private val context: Context = resetApp()

    private fun works(): List<WorkInfo> =
        WorkManager.getInstance(context).getWorkInfosByTag(AttendanceRefreshWorker::class.java.name).get()

    @Test
    fun schedulesPeriodicRefreshAtTheSavedInterval() {
        AttendanceRefreshWorker.schedule(context, 30)
        val periodic = works().single()
        assertEquals(TimeUnit.MINUTES.toMillis(30), periodic.periodicityInfo!!.repeatIntervalMillis)
    }

    @Test
    fun oneTimeRefreshFailsWhileLoggedOutAndMarksTheAttempt() {
        AttendanceRefreshWorker.enqueueOneTime(context)
        eventually { assertEquals(WorkInfo.State.FAILED, works().single().state) }
        assertNotNull(runBlocking { SettingsStore(context).settings.first().lastAttemptAtMillis })
    }

    @Test
    fun throttledEnqueueSkipsASecondWithinTheMinute() {
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        AttendanceRefreshWorker.enqueueOneTimeThrottled(context)
        val first = works().map { it.id }
        AttendanceRefreshWorker.enqueueOneTimeThrottled(context)
        assertEquals(1, first.size)
        assertEquals(first, works().map { it.id })
    }

    @Test
    fun scheduleServiceGivesOneRowPerDayForAnAdmin() {
        val today = todayInChina()
        runBlocking {
            SettingsStore(context).saveSession(AttendanceUser(3, "admin", "admin"))
            SettingsStore(context).saveDashboard(
                WidgetDashboard(
                    shifts = listOf(
                        ShiftItem(1, today.toString(), "白班", "", "a"),
                        ShiftItem(2, today.toString(), "晚班", "", "b"),
                        ShiftItem(3, today.plusDays(1).toString(), "休息", "", "a"),
                    ),
                ),
            )
        }
        val service = Robolectric.buildService(AdminScheduleWidgetService::class.java).create().get()
        val factory = service.onGetViewFactory(Intent())
        factory.onDataSetChanged()
        assertEquals(2, factory.count)
        val row = factory.getViewAt(0).apply(context, null)
        assertEquals("今", row.findViewById<TextView>(R.id.shift_item_weekday)!!.text.toString())
        assertEquals("a", row.findViewById<TextView>(R.id.shift_names_day)!!.text.toString())
    }
}
