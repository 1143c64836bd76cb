/*
 * Builds each RemoteViewsService with Robolectric, takes its factory, and checks row counts, item
 * ids and inflated row text for saved sessions and dashboards.
 */
package com.norvazo.attendancewidget.widget

import android.content.Context
import android.content.Intent
import android.widget.RemoteViewsService
import android.widget.TextView
import com.norvazo.attendancewidget.R
import com.norvazo.attendancewidget.data.PendingItem
import com.norvazo.attendancewidget.data.ShiftItem
import com.norvazo.attendancewidget.data.WidgetDashboard
import com.norvazo.attendancewidget.data.todayInChina
import com.norvazo.attendancewidget.resetApp
import com.norvazo.attendancewidget.saveLogin
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The admin lists as widgets before Android 12 get them: through the RemoteViewsServices. */
@RunWith(RobolectricTestRunner::class)
class AdminListServicesTest {
    private val context: Context = resetApp()
    private val today = todayInChina()

    private fun factory(service: Class<out RemoteViewsService>, role: String, dashboard: WidgetDashboard): RemoteViewsService.RemoteViewsFactory {
        saveLogin(role, dashboard)
        // onDataSetChanged is called as a host would before reading rows; the session is saved
        // before it.
        return Robolectric.buildService(service).create().get().onGetViewFactory(Intent()).apply { onDataSetChanged() }
    }

    @Test
    fun scheduleListHasOneRowPerDayForAnAdmin() {
        val shifts = listOf(
            ShiftItem(1, today.toString(), "白班", "", "a"),
            ShiftItem(2, today.toString(), "晚班", "", "b"),
            ShiftItem(3, today.plusDays(1).toString(), "休息", "", "a"),
        )
        val rows = factory(AdminScheduleWidgetService::class.java, "admin", WidgetDashboard(shifts = shifts))
        // Three shifts on two days give two rows, one per day.
        assertEquals(2, rows.count)
        val row = rows.getViewAt(0).apply(context, null)
        // Row 0 is today, labelled with the today marker rather than a weekday.
        assertEquals("今", row.findViewById<TextView>(R.id.shift_item_weekday)!!.text.toString())
        // shift_names_day holds only a, the name on today's 白班 shift; b is on the other shift.
        assertEquals("a", row.findViewById<TextView>(R.id.shift_names_day)!!.text.toString())
        // A member session gets an empty list from the same shifts.
        assertEquals(0, factory(AdminScheduleWidgetService::class.java, "member", WidgetDashboard(shifts = shifts)).count)
    }

    @Test
    fun pendingListKeepsKindsApartInItsIds() {
        val items = listOf("time_off", "overtime").map { PendingItem(5, it, "li", today.toString(), 1.5, "", "") }
        val rows = factory(AdminPendingWidgetService::class.java, "approver", WidgetDashboard(pendingItems = items))
        // The expected ids are 1·2^32+5 and 2·2^32+5: both keep item id 5 in the low 32 bits and
        // differ above them by kind.
        assertEquals(listOf(4294967301L, 8589934597L), listOf(rows.getItemId(0), rows.getItemId(1)))
        val row = rows.getViewAt(1).apply(context, null)
        assertEquals("加班", row.findViewById<TextView>(R.id.pending_item_kind)!!.text.toString())
        // The title joins name, short date and hours as formatShortDate and formatHours produce
        // them.
        assertEquals("li · ${today.monthValue}/${today.dayOfMonth} · 1.5h", row.findViewById<TextView>(R.id.pending_item_title)!!.text.toString())
    }
}
