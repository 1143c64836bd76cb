/*
 * Checks what each home-screen widget draws for a logged-out state, each role and different
 * pending counts, saving the session directly with saveLogin and adding widgets through
 * Robolectric's AppWidgetManager shadow. Checks read text and visibility from the view drawn for
 * the widget id and are retried through eventually. The last two tests cover the broadcast a quick
 * button sends and the role-based enabling of widget receivers.
 */
package com.norvazo.attendancewidget.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import com.norvazo.attendancewidget.R
import com.norvazo.attendancewidget.data.MonthlyStats
import com.norvazo.attendancewidget.data.PendingItem
import com.norvazo.attendancewidget.data.ShiftItem
import com.norvazo.attendancewidget.data.WidgetDashboard
import com.norvazo.attendancewidget.data.todayInChina
import com.norvazo.attendancewidget.eventually
import com.norvazo.attendancewidget.resetApp
import com.norvazo.attendancewidget.saveLogin
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val context: Context = resetApp()
    private val manager = shadowOf(AppWidgetManager.getInstance(context))
    private val today = todayInChina()

    /**
     * Adds a widget the way a launcher does; the app draws it on another thread, so the checks are
     * repeated on what it shows until they pass.
     */
    private fun add(receiver: Class<out AppWidgetProvider>, layout: Int, checks: (View) -> Unit) {
        // A new widget id per call, so several adds in one test never read an earlier widget's
        // view.
        val id = manager.createWidget(receiver, layout)
        eventually { checks(manager.getViewFor(id)) }
    }

    /**
     * A missing view makes !! throw NullPointerException, which eventually does not catch, so that
     * failure is not retried.
     */
    private fun text(view: View, id: Int) = view.findViewById<TextView>(id)!!.text.toString()

    private fun visible(view: View, id: Int) = view.findViewById<View>(id)!!.visibility == View.VISIBLE

    private fun pending(id: Int, kind: String) = PendingItem(id, kind, "li", today.toString(), 2.0, "", "2026-01-01T08:00")

    private fun admin(pendingItems: List<PendingItem>, checks: (View) -> Unit) {
        // Saved before the widget is added, so its first drawing already sees the admin role and
        // these items.
        saveLogin("admin", WidgetDashboard(pendingItems = pendingItems))
        add(AdminSummaryWidgetReceiver::class.java, R.layout.admin_summary_widget, checks)
    }

    @Test
    fun loggedOutWidgetsAskForLogin() {
        add(MemberSummaryWidgetReceiver::class.java, R.layout.member_summary_widget) {
            assertEquals("请先登录考勤", text(it, R.id.member_summary_title))
        }
        add(AdminSummaryCompactWidgetReceiver::class.java, R.layout.admin_summary_widget_4x3) {
            assertEquals("请先登录管理员", text(it, R.id.admin_summary_title))
        }
        add(OvertimeQuickWidgetReceiver::class.java, R.layout.overtime_quick_widget) {
            // Logged out, each widget shows its own login prompt; overtime_4 shows -- in place of
            // a value.
            assertEquals(listOf("请登录", "--"), listOf(text(it, R.id.overtime_quick_title), text(it, R.id.overtime_4)))
        }
    }

    @Test
    fun memberSummaryShowsStatsAndFourShiftSlots() {
        val types = listOf("白班", "晚班", "休息", "早班", "白班", "晚班")
        // The loop index is both shift id and day offset, so the six shifts cover today and the
        // next five days.
        saveLogin(
            "member",
            WidgetDashboard(
                stats = MonthlyStats(overtimeHours = 2.5, timeOffHours = 4.0, pendingOvertimeCount = 1),
                shifts = types.mapIndexed { day, type -> ShiftItem(day, today.plusDays(day.toLong()).toString(), type, "", "zhang") },
            ),
        )
        // Hours print through formatHours as 2.5h and 4h; with six shifts the badge expects 6 and
        // +2.
        add(MemberSummaryWidgetReceiver::class.java, R.layout.member_summary_widget) { view ->
            assertEquals(
                listOf("zhang考勤", "2.5h", "4h", "1", "近7日 6班 · +2", "白班"),
                listOf(
                    R.id.member_summary_title,
                    R.id.member_summary_overtime,
                    R.id.member_summary_timeoff,
                    R.id.member_summary_pending,
                    R.id.member_schedule_badge,
                    R.id.member_shift_type_4,
                ).map { text(view, it) },
            )
            // Day 0 is today, so the first slot's date ends with the today marker.
            assertEquals(true, text(view, R.id.member_shift_date_1).endsWith(" 今"))
        }
    }

    @Test
    fun adminPendingAreaFollowsTheNumberOfItems() {
        val areas = listOf(R.id.admin_pending_empty_bar, R.id.admin_pending_single_card, R.id.admin_pending_list_card)
        // Zero, one and two items each turn on a different area, and only that one is visible.
        admin(emptyList()) { view ->
            assertEquals(listOf(true, false, false), areas.map { visible(view, it) })
            assertEquals("暂无待审批申请", text(view, R.id.admin_pending_empty_text))
        }
        admin(listOf(pending(5, "time_off"))) { view ->
            assertEquals(listOf(false, true, false), areas.map { visible(view, it) })
            // A single item shows its kind and an approve button in the card.
            assertEquals(listOf("调休", "同意"), listOf(text(view, R.id.admin_pending_single_kind), text(view, R.id.admin_pending_single_approve)))
        }
        admin(listOf(pending(5, "time_off"), pending(6, "overtime"))) { view ->
            assertEquals(listOf(false, false, true), areas.map { visible(view, it) })
            // Two items switch to the scrolling list, whose badge carries the count.
            assertEquals("2 条待办 · 可滑动", text(view, R.id.admin_pending_list_badge))
        }
    }

    @Test
    fun widgetsOfTheOtherRoleSayTheyDoNotApply() {
        saveLogin("member", WidgetDashboard())
        // A member on an admin widget, and later an admin on a member widget, get a not-applicable
        // title with their role in the updated field.
        add(AdminSummaryWidgetReceiver::class.java, R.layout.admin_summary_widget) {
            assertEquals(listOf("当前账号不适用", "组员"), listOf(text(it, R.id.admin_summary_title), text(it, R.id.admin_summary_updated)))
        }
        saveLogin("admin", WidgetDashboard())
        add(MemberSummaryWidgetReceiver::class.java, R.layout.member_summary_widget) {
            assertEquals(listOf("当前账号不适用", "管理员"), listOf(text(it, R.id.member_summary_title), text(it, R.id.member_summary_updated)))
        }
    }

    @Test
    fun quickTimeOffButtonSendsItsHours() {
        saveLogin("member", WidgetDashboard())
        var button: View? = null
        add(TimeOffQuickWidgetReceiver::class.java, R.layout.timeoff_quick_widget) {
            assertEquals("4h", text(it, R.id.timeoff_4))
            // Kept from inside eventually so the click goes to the view drawn for the member
            // session.
            button = it.findViewById(R.id.timeoff_4)
        }
        // The broadcast the click sends is read back from the application's shadow.
        button!!.performClick()
        val sent = shadowOf(context as android.app.Application).broadcastIntents.last()
        assertEquals(AttendanceWidgetUpdater.ACTION_TIME_OFF, sent.action)
        // The extra carries 4.0 hours, matching the 4h label.
        assertEquals(4.0, sent.getDoubleExtra(AttendanceWidgetUpdater.EXTRA_HOURS, 0.0), 0.0)
    }

    @Test
    fun rolesSwitchWidgetReceiversOnAndOff() {
        fun state(receiver: Class<*>) = context.packageManager.getComponentEnabledSetting(ComponentName(context, receiver))
        // A member disables both admin receivers and keeps the time-off one; an admin disables the
        // member receiver and enables the admin one.
        AttendanceWidgetUpdater.applyRoleVisibility(context, "member")
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(AdminSummaryWidgetReceiver::class.java))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(AdminSummaryCompactWidgetReceiver::class.java))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(TimeOffQuickWidgetReceiver::class.java))
        AttendanceWidgetUpdater.applyRoleVisibility(context, "admin")
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(MemberSummaryWidgetReceiver::class.java))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(AdminSummaryWidgetReceiver::class.java))
    }
}

