/*
 * Sends the widgets' action broadcasts straight to WidgetActionReceiver after a real login against
 * AttendanceServiceStandIn, then checks the redrawn widget, the saved dashboard and the status the
 * service recorded.
 */
package com.norvazo.attendancewidget.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.TextView
import com.norvazo.attendancewidget.R
import com.norvazo.attendancewidget.data.formatShortDate
import com.norvazo.attendancewidget.data.todayInChina
import com.norvazo.attendancewidget.eventually
import com.norvazo.attendancewidget.loginAs
import com.norvazo.attendancewidget.resetApp
import com.norvazo.attendancewidget.savedSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AttendanceServiceStandIn

/** The widgets' actions through WidgetActionReceiver, against the attendance service stand-in. */
@RunWith(RobolectricTestRunner::class)
class WidgetActionsTest {
    private val context = resetApp()
    private val service = AttendanceServiceStandIn()
    private val address = service.start()

    @After
    fun stop() = service.shutdown()

    /**
     * An explicit intent for the receiver, with the action and the extras each test adds.
     */
    private fun send(action: String, extras: Intent.() -> Unit) =
        context.sendBroadcast(Intent(context, WidgetActionReceiver::class.java).setAction(action).apply(extras))

    @Test
    fun quickTimeOffFromTheWidgetIsListedAsPending() {
        loginAs(address, "member")
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        // A time-off widget is created so there is a widget whose status line the action redraws.
        val id = manager.createWidget(TimeOffQuickWidgetReceiver::class.java, R.layout.timeoff_quick_widget)
        send(AttendanceWidgetUpdater.ACTION_TIME_OFF) { putExtra(AttendanceWidgetUpdater.EXTRA_HOURS, 2.0) }
        eventually {
            val status = manager.getViewFor(id).findViewById<TextView>(R.id.timeoff_quick_status)!!.text.toString()
            // Only the start is compared: the short date, the hours and the pending status.
            assertEquals(true, status.startsWith("${formatShortDate(todayInChina().toString())} · 2h · 待审批"))
        }
    }

    @Test
    fun adminApprovesAndRejectsFromTheWidget() {
        loginAs(address, "admin")
        val pending = savedSettings().dashboard!!.pendingItems
        // The admin account comes with two pending items from the service.
        assertEquals(2, pending.size)
        pending.forEachIndexed { index, item ->
            send(AttendanceWidgetUpdater.ACTION_APPROVE) {
                putExtra(AttendanceWidgetUpdater.EXTRA_PENDING_KIND, item.kind)
                putExtra(AttendanceWidgetUpdater.EXTRA_PENDING_ID, item.id)
                // The first item is approved and the second rejected.
                putExtra(AttendanceWidgetUpdater.EXTRA_APPROVED, index == 0)
            }
        }
        // Both leave the dashboard's pending list once the actions finish off the main thread.
        eventually { assertEquals(emptyList<Any>(), savedSettings().dashboard!!.pendingItems) }
        // Kind time_off maps to the service's time-off name; anything else is looked up as
        // overtime.
        val kinds = pending.map { if (it.kind == "time_off") "time-off" else "overtime" }
        assertEquals(listOf("approved", "rejected"), pending.indices.map { service.statusOf(kinds[it], pending[it].id) })
    }
}
