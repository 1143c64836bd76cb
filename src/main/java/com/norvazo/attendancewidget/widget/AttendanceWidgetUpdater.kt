/*
 * Builds and pushes the RemoteViews for five home-screen widget kinds from the cached AppSettings,
 * and switches the widget receivers on or off for the signed-in role. The five kinds are a member
 * summary, time-off and overtime quick buttons, and full and compact admin summaries.
 * updateAllWidgets reads one settings snapshot, finds every placed instance of each receiver in
 * targets and hands it to updateWidget, which picks a builder by kind. Each builder branches on
 * login state and userRole, fills in text and visibility, attaches PendingIntents that either open
 * MainActivity or broadcast an action with extras to WidgetActionReceiver, and finally applies the
 * theme. Request codes are kept distinct per button so that the system does not merge those
 * PendingIntents. On Android 12 and later the admin lists are filled inline, while earlier
 * versions bind them to list services keyed by widget id.
 */
package com.norvazo.attendancewidget.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.RemoteViews

import com.norvazo.attendancewidget.MainActivity
import com.norvazo.attendancewidget.R
import com.norvazo.attendancewidget.data.AppSettings
import com.norvazo.attendancewidget.data.AttendanceRecord
import com.norvazo.attendancewidget.data.PendingItem
import com.norvazo.attendancewidget.data.SettingsStore
import com.norvazo.attendancewidget.data.WidgetDashboard
import com.norvazo.attendancewidget.data.WidgetShiftFormatter
import com.norvazo.attendancewidget.data.formatHours
import com.norvazo.attendancewidget.data.formatShortDate
import com.norvazo.attendancewidget.data.formatWidgetTime

import kotlinx.coroutines.flow.first

object AttendanceWidgetUpdater {
    /**
     * Action strings are set on the broadcasts built below and sent to WidgetActionReceiver.
     * REFRESH, TIME_OFF, OVERTIME and APPROVE come from single-button PendingIntents, and
     * PENDING_LIST_CLICK is the template action for rows of the admin pending list.
     */
    const val ACTION_REFRESH = "com.norvazo.attendancewidget.action.REFRESH"
    const val ACTION_TIME_OFF = "com.norvazo.attendancewidget.action.TIME_OFF"
    const val ACTION_OVERTIME = "com.norvazo.attendancewidget.action.OVERTIME"
    const val ACTION_APPROVE = "com.norvazo.attendancewidget.action.APPROVE"
    const val ACTION_PENDING_LIST_CLICK = "com.norvazo.attendancewidget.action.PENDING_LIST_CLICK"
    /**
     * Extra keys carried by those broadcasts: EXTRA_HOURS holds a Double from the quick buttons,
     * and the other three hold the pending item's kind, its id and the approve-or-reject decision.
     */
    const val EXTRA_HOURS = "extra_hours"
    const val EXTRA_PENDING_KIND = "extra_pending_kind"
    const val EXTRA_PENDING_ID = "extra_pending_id"
    const val EXTRA_APPROVED = "extra_approved"

    /**
     * Pairs each widget receiver class with the kind that selects its builder. Both
     * updateAllWidgets and applyRoleVisibility walk this list, so a new widget kind must be added
     * here to be updated or toggled. The when in buildRemoteViews has no else branch, so it also
     * has to gain a case.
     */
    private val targets = listOf(
        WidgetTarget(MemberSummaryWidgetReceiver::class.java, AttendanceWidgetKind.MemberSummary),
        WidgetTarget(TimeOffQuickWidgetReceiver::class.java, AttendanceWidgetKind.TimeOffQuick),
        WidgetTarget(OvertimeQuickWidgetReceiver::class.java, AttendanceWidgetKind.OvertimeQuick),
        WidgetTarget(AdminSummaryWidgetReceiver::class.java, AttendanceWidgetKind.AdminSummary),
        WidgetTarget(AdminSummaryCompactWidgetReceiver::class.java, AttendanceWidgetKind.AdminSummaryCompact),
    )

    /**
     * Suspends until the settings flow emits once, then renders every placed widget from that
     * single snapshot, so all instances show the same data. Instances are looked up per receiver,
     * and a receiver with no placed widgets yields no ids and is passed over.
     */
    suspend fun updateAllWidgets(context: Context) {
        val appContext = context.applicationContext
        val manager = AppWidgetManager.getInstance(appContext)
        val settings = SettingsStore(appContext).settings.first()
        targets.forEach { target ->
            manager.getAppWidgetIds(ComponentName(appContext, target.receiverClass)).forEach { id ->
                updateWidget(appContext, manager, id, settings, target)
            }
        }
    }

    /**
     * Enables or disables each widget receiver component by role. member keeps the three personal
     * widgets, admin keeps the two admin summaries, and approver or any other value enables all
     * five.
     */
    fun applyRoleVisibility(context: Context, role: String) {
        val appContext = context.applicationContext
        val pm = appContext.packageManager
        targets.forEach { target ->
            val visible = when (role) {
                "member" -> target.kind in setOf(
                    AttendanceWidgetKind.MemberSummary,
                    AttendanceWidgetKind.TimeOffQuick,
                    AttendanceWidgetKind.OvertimeQuick,
                )
                "admin" -> target.kind in setOf(
                    AttendanceWidgetKind.AdminSummary,
                    AttendanceWidgetKind.AdminSummaryCompact,
                )
                "approver" -> true
                else -> true
            }
            // Example: with role admin, MemberSummaryWidgetReceiver resolves to DISABLED while
            // AdminSummaryWidgetReceiver resolves to ENABLED.
            val state = if (visible) {
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            } else {
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            }
            // DONT_KILL_APP keeps the app process alive while a component's state changes. The
            // call runs for every target on each invocation, even when the state is already what
            // is requested.
            pm.setComponentEnabledSetting(
                ComponentName(appContext, target.receiverClass),
                state,
                PackageManager.DONT_KILL_APP,
            )
        }
    }

    /**
     * Pushes one widget's views. Because the builder gets the real widgetId here, the admin list
     * adapters before Android 12 are bound to their services; buildLoadingViews passes an invalid
     * id instead and leaves them unbound.
     */
    fun updateWidget(
        context: Context,
        manager: AppWidgetManager,
        widgetId: Int,
        settings: AppSettings,
        target: WidgetTarget,
    ) {
        // The new views, including any remote adapters, are sent before the list data is
        // invalidated below.
        manager.updateAppWidget(widgetId, buildRemoteViews(context, settings, target, widgetId))
        // Before Android 12 the admin lists are backed by RemoteViewsServices and must be refreshed explicitly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // Only the two admin kinds carry the schedule and pending lists, so the other kinds
            // need no data-change notification.
            when (target.kind) {
                AttendanceWidgetKind.AdminSummary,
                AttendanceWidgetKind.AdminSummaryCompact,
                -> {
                    manager.notifyAppWidgetViewDataChanged(widgetId, R.id.admin_schedule_list)
                    manager.notifyAppWidgetViewDataChanged(widgetId, R.id.admin_pending_list)
                }
                else -> Unit
            }
        }
    }

    /**
     * Produces a placeholder view by overriding lastError with a refreshing message on a copy of
     * the settings. That text only appears where a builder prints lastError, which here is the
     * logged-out branch of the member and admin summaries. Logged-in states render normally from
     * the cached dashboard.
     */
    fun buildLoadingViews(
        context: Context,
        settings: AppSettings,
        target: WidgetTarget,
    ): RemoteViews {
        return buildRemoteViews(
            context,
            settings.copy(lastError = "刷新中..."),
            target,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        )
    }

    private fun buildRemoteViews(
        context: Context,
        settings: AppSettings,
        target: WidgetTarget,
        widgetId: Int,
    ): RemoteViews {
        // Both admin kinds share one builder, which tells them apart through target.
        return when (target.kind) {
            AttendanceWidgetKind.MemberSummary -> buildMemberSummary(context, settings)
            AttendanceWidgetKind.TimeOffQuick -> buildTimeOffQuick(context, settings)
            AttendanceWidgetKind.OvertimeQuick -> buildOvertimeQuick(context, settings)
            AttendanceWidgetKind.AdminSummary,
            AttendanceWidgetKind.AdminSummaryCompact,
            -> buildAdminSummary(context, settings, target, widgetId)
        }
    }

    /**
     * Member summary with three states. A logged-out user sees placeholders and a login prompt,
     * member or approver sees month stats and up to four shift slots, and any other role, such as
     * admin, sees a role-mismatch message. Tapping the root opens the app with request code 10,
     * and the refresh button broadcasts ACTION_REFRESH with code 11.
     */
    private fun buildMemberSummary(
        context: Context,
        settings: AppSettings,
    ): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.member_summary_widget)
        val theme = resolveTheme(settings.themeKey)
        bindOpenApp(views, context, R.id.member_summary_root, 10)
        views.setOnClickPendingIntent(
            R.id.member_summary_refresh,
            refreshPendingIntent(context, 11),
        )

        val dashboard = settings.dashboard
        when {
            // Login is checked before role, so a logged-out user gets the login prompt whatever
            // role is stored. The updated line falls back to a fixed text when lastError is null.
            !settings.isLoggedIn -> {
                views.setTextViewText(R.id.member_summary_title, "请先登录考勤")
                views.setTextViewText(R.id.member_summary_updated, settings.lastError ?: "未登录")
                views.setTextViewText(R.id.member_summary_overtime, "--")
                views.setTextViewText(R.id.member_summary_timeoff, "--")
                views.setTextViewText(R.id.member_summary_pending, "--")
                views.setTextViewText(R.id.member_schedule_badge, "未登录")
                // Message states hide the slot grid and show the plain text view instead. Every
                // branch sets both visibilities, so the grid and the text view are never shown
                // together.
                views.setViewVisibility(R.id.member_shift_grid, GONE)
                views.setViewVisibility(R.id.member_summary_shifts, VISIBLE)
                views.setTextViewText(R.id.member_summary_shifts, "请打开 App 登录保存后再刷新，登录后展示当月考勤与近 7 日排班。")
                // hasMessageOnly = true draws the message in the muted sub color.
                applyThemeToMemberSummary(views, theme, hasMessageOnly = true)
            }
            // approver shares the member view, and applyRoleVisibility leaves all widgets enabled
            // for approver, so such accounts can use both the personal and the admin widgets.
            settings.userRole == "member" || settings.userRole == "approver" -> {
                bindStats(views, dashboard, settings)
                views.setTextViewText(
                    R.id.member_summary_title,
                    "${settings.userName.ifBlank { "我的" }}考勤",
                )
                bindMemberShifts(views, dashboard, theme)
                // The shift text is muted only when no shifts exist, which matches the empty
                // message that bindMemberShifts sets.
                applyThemeToMemberSummary(views, theme, hasMessageOnly = dashboard?.shifts.orEmpty().isEmpty())
            }
            else -> {
                views.setTextViewText(R.id.member_summary_title, "当前账号不适用")
                views.setTextViewText(R.id.member_summary_updated, "管理员")
                views.setTextViewText(R.id.member_summary_overtime, "--")
                views.setTextViewText(R.id.member_summary_timeoff, "--")
                views.setTextViewText(R.id.member_summary_pending, "--")
                views.setTextViewText(R.id.member_schedule_badge, "角色不符")
                views.setViewVisibility(R.id.member_shift_grid, GONE)
                views.setViewVisibility(R.id.member_summary_shifts, VISIBLE)
                views.setTextViewText(R.id.member_summary_shifts, "当前为管理员账号，请添加「管理员工作台」组件。")
                applyThemeToMemberSummary(views, theme, hasMessageOnly = true)
            }
        }
        return views
    }

    /**
     * Shows at most seven shifts from the dashboard but has only four slots, so the badge carries
     * the count. With no shifts it swaps the grid for an empty message.
     */
    private fun bindMemberShifts(views: RemoteViews, dashboard: WidgetDashboard?, theme: WidgetTheme) {
        val shifts = dashboard?.shifts.orEmpty()
            .take(7)
        when {
            shifts.isEmpty() -> {
                views.setTextViewText(R.id.member_schedule_badge, "暂无")
                views.setViewVisibility(R.id.member_shift_grid, GONE)
                views.setViewVisibility(R.id.member_summary_shifts, VISIBLE)
                views.setTextViewText(R.id.member_summary_shifts, "近 7 日暂无个人排班安排")
            }
            else -> {
                // Worked example: 6 shifts give total 6, so the badge reads 近7日 6班 · +2, with two
                // shifts not shown. 3 shifts give 共 3 班 and slot four is hidden below. Because
                // take(7) caps the list, the hidden count is at most 3.
                val total = shifts.size
                // Only four slots are shown; the badge reports how many shifts are hidden.
                views.setTextViewText(
                    R.id.member_schedule_badge,
                    if (total > 4) {
                        "近7日 ${total}班 · +${total - 4}"
                    } else {
                        "共 ${total} 班"
                    },
                )
                views.setViewVisibility(R.id.member_shift_grid, VISIBLE)
                views.setViewVisibility(R.id.member_summary_shifts, GONE)
                // Local holder for the three view ids of one slot: its container, its date text
                // and its type text.
                data class Slot(val slot: Int, val dateId: Int, val typeId: Int)
                val slots = listOf(
                    Slot(R.id.member_shift_slot_1, R.id.member_shift_date_1, R.id.member_shift_type_1),
                    Slot(R.id.member_shift_slot_2, R.id.member_shift_date_2, R.id.member_shift_type_2),
                    Slot(R.id.member_shift_slot_3, R.id.member_shift_date_3, R.id.member_shift_type_3),
                    Slot(R.id.member_shift_slot_4, R.id.member_shift_date_4, R.id.member_shift_type_4),
                )
                slots.forEachIndexed { index, slot ->
                    val shift = shifts.getOrNull(index)
                    // Slots beyond the number of shifts are hidden, and the labelled return skips
                    // the styling for them.
                    if (shift == null) {
                        views.setViewVisibility(slot.slot, GONE)
                        return@forEachIndexed
                    }
                    views.setViewVisibility(slot.slot, VISIBLE)
                    // The slot background is set on each visible slot because the theme picks the
                    // drawable at runtime.
                    views.setInt(slot.slot, "setBackgroundResource", theme.subcardDrawable)
                    val weekday = WidgetShiftFormatter.formatWeekdayShort(shift.date)
                    // When the formatter yields no weekday, only the short date is shown, with no
                    // trailing space.
                    val dateLabel = if (weekday.isNotBlank()) {
                        "${formatShortDate(shift.date)} $weekday"
                    } else {
                        formatShortDate(shift.date)
                    }
                    val typeLabel = WidgetShiftFormatter.formatMemberShiftBadge(shift.shiftType)
                    views.setTextViewText(slot.dateId, dateLabel)
                    // A weekday label of 今 (today) marks today's slot, which is drawn in teal
                    // instead of the foreground color.
                    views.setTextColor(slot.dateId, if (weekday == "今") theme.teal else theme.fg)
                    views.setTextViewText(slot.typeId, typeLabel)
                    // The color follows the formatted label, not the raw shiftType. The three
                    // listed labels (rest, night shift, day shift) get slate, blue and teal, and
                    // every other label falls to amber.
                    views.setTextColor(
                        slot.typeId,
                        when (typeLabel) {
                            "休息" -> theme.slate
                            "晚班" -> theme.blue
                            "白班" -> theme.teal
                            else -> theme.amber
                        },
                    )
                }
            }
        }
    }

    /**
     * Time-off quick widget with four buttons for 1, 2, 4 and 8 hours plus a card listing up to
     * two recent time-off requests. Only member or approver gets submitting buttons. Any other
     * role gets dashes on the buttons, and those buttons open the app instead of broadcasting.
     */
    private fun buildTimeOffQuick(
        context: Context,
        settings: AppSettings,
    ): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.timeoff_quick_widget)
        val theme = resolveTheme(settings.themeKey)
        bindOpenApp(views, context, R.id.timeoff_quick_root, 20)
        val hourButtonIds = listOf(R.id.timeoff_1, R.id.timeoff_2, R.id.timeoff_4, R.id.timeoff_8)
        // The recent card opens the app with code 29 in both branches.
        views.setOnClickPendingIntent(R.id.timeoff_recent_card, openAppPendingIntent(context, 29))
        // The gate checks userRole alone; isLoggedIn only chooses the title and status wording
        // inside the gated branch.
        if (settings.userRole != "member" && settings.userRole != "approver") {
            views.setTextViewText(R.id.timeoff_quick_title, if (settings.isLoggedIn) "需组员" else "请登录")
            hourButtonIds.forEachIndexed { index, id ->
                views.setTextViewText(id, "--")
                // Request codes 120 to 123, one per button, keep these open-app intents apart from
                // the root (20) and the recent card (29).
                views.setOnClickPendingIntent(id, openAppPendingIntent(context, 120 + index))
            }
            views.setTextViewText(
                R.id.timeoff_quick_status,
                if (settings.isLoggedIn) "仅组员或审核员可快捷提交调休" else "登录后可快捷提交调休",
            )
            // Gated look: muted sub text on plain chip backgrounds, and hasRecords false also
            // mutes the status text.
            applyThemeToQuickButtons(
                views,
                hourButtonIds,
                theme.sub,
                theme.chipDrawable,
                R.id.timeoff_quick_title,
                R.id.timeoff_quick_hint,
                R.id.timeoff_recent_card,
                R.id.timeoff_quick_status,
                hasRecords = false,
                theme,
                R.id.timeoff_quick_root,
            )
            return views
        }
        views.setTextViewText(R.id.timeoff_quick_title, "调休快捷")
        listOf("1h", "2h", "4h", "8h").zip(hourButtonIds).forEach { (text, id) ->
            views.setTextViewText(id, text)
        }
        // Each button gets its own broadcast carrying its hour value. quickPendingIntent derives
        // distinct request codes from the hours: 1010, 1020, 1040 and 1080.
        listOf(
            1.0 to R.id.timeoff_1,
            2.0 to R.id.timeoff_2,
            4.0 to R.id.timeoff_4,
            8.0 to R.id.timeoff_8,
        ).forEach { (hours, id) ->
            views.setOnClickPendingIntent(id, quickPendingIntent(context, ACTION_TIME_OFF, hours))
        }
        // A null dashboard or a null recentTimeOffItems both become an empty list, which yields
        // the no-recent message.
        val recent = settings.dashboard?.recentTimeOffItems.orEmpty()
        views.setTextViewText(R.id.timeoff_quick_status, buildRecentRecordText(recent, "调休"))
        applyThemeToQuickButtons(
            views,
            hourButtonIds,
            theme.amber,
            theme.amberBtnDrawable,
            R.id.timeoff_quick_title,
            R.id.timeoff_quick_hint,
            R.id.timeoff_recent_card,
            R.id.timeoff_quick_status,
            hasRecords = recent.isNotEmpty(),
            theme,
            R.id.timeoff_quick_root,
        )
        return views
    }

    /**
     * Same structure as the time-off widget, with six buttons (1, 2, 4, 5, 6 and 8 hours),
     * ACTION_OVERTIME, teal styling, and request codes 30, 39 and 220 to 225 for the open-app
     * intents.
     */
    private fun buildOvertimeQuick(
        context: Context,
        settings: AppSettings,
    ): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.overtime_quick_widget)
        val theme = resolveTheme(settings.themeKey)
        bindOpenApp(views, context, R.id.overtime_quick_root, 30)
        val hourButtonIds = listOf(
            R.id.overtime_1,
            R.id.overtime_2,
            R.id.overtime_4,
            R.id.overtime_5,
            R.id.overtime_6,
            R.id.overtime_8,
        )
        views.setOnClickPendingIntent(R.id.overtime_recent_card, openAppPendingIntent(context, 39))
        if (settings.userRole != "member" && settings.userRole != "approver") {
            views.setTextViewText(R.id.overtime_quick_title, if (settings.isLoggedIn) "需组员" else "请登录")
            hourButtonIds.forEachIndexed { index, id ->
                views.setTextViewText(id, "--")
                views.setOnClickPendingIntent(id, openAppPendingIntent(context, 220 + index))
            }
            views.setTextViewText(
                R.id.overtime_quick_status,
                if (settings.isLoggedIn) "仅组员或审核员可快捷提交加班" else "登录后可快捷提交加班",
            )
            applyThemeToQuickButtons(
                views,
                hourButtonIds,
                theme.sub,
                theme.chipDrawable,
                R.id.overtime_quick_title,
                R.id.overtime_quick_hint,
                R.id.overtime_recent_card,
                R.id.overtime_quick_status,
                hasRecords = false,
                theme,
                R.id.overtime_quick_root,
            )
            return views
        }
        views.setTextViewText(R.id.overtime_quick_title, "加班快捷")
        listOf("1h", "2h", "4h", "5h", "6h", "8h").zip(hourButtonIds).forEach { (text, id) ->
            views.setTextViewText(id, text)
        }
        // Overtime request codes come out as 2010, 2020, 2040, 2050, 2060 and 2080, apart from the
        // time-off codes that start from 1000.
        listOf(
            1.0 to R.id.overtime_1,
            2.0 to R.id.overtime_2,
            4.0 to R.id.overtime_4,
            5.0 to R.id.overtime_5,
            6.0 to R.id.overtime_6,
            8.0 to R.id.overtime_8,
        ).forEach { (hours, id) ->
            views.setOnClickPendingIntent(id, quickPendingIntent(context, ACTION_OVERTIME, hours))
        }
        val recent = settings.dashboard?.recentOvertimeItems.orEmpty()
        views.setTextViewText(R.id.overtime_quick_status, buildRecentRecordText(recent, "加班"))
        applyThemeToQuickButtons(
            views,
            hourButtonIds,
            theme.teal,
            theme.tealBtnDrawable,
            R.id.overtime_quick_title,
            R.id.overtime_quick_hint,
            R.id.overtime_recent_card,
            R.id.overtime_quick_status,
            hasRecords = recent.isNotEmpty(),
            theme,
            R.id.overtime_quick_root,
        )
        return views
    }

    /**
     * Builds both admin sizes. compact picks the 4x3 layout, shorter texts and request base 50
     * instead of 40. Offsets from the base are 0 for the root, 1 for refresh, 7 for list item
     * taps, 8 for the schedule template and 9 for the pending template, so the two sizes never
     * share a request code.
     */
    private fun buildAdminSummary(
        context: Context,
        settings: AppSettings,
        target: WidgetTarget,
        widgetId: Int,
    ): RemoteViews {
        val compact = target.kind == AttendanceWidgetKind.AdminSummaryCompact
        val layout = if (compact) R.layout.admin_summary_widget_4x3 else R.layout.admin_summary_widget
        val requestBase = if (compact) 50 else 40
        val views = RemoteViews(context.packageName, layout)
        val theme = resolveTheme(settings.themeKey)
        bindOpenApp(views, context, R.id.admin_summary_root, requestBase)
        views.setOnClickPendingIntent(
            R.id.admin_summary_refresh,
            refreshPendingIntent(context, requestBase + 1),
        )
        views.setTextViewText(
            R.id.admin_schedule_title,
            if (compact) "近 7 日排班" else "班组近 7 日排班",
        )
        // Logged out wins over role. Only admin and approver reach the dashboard branch, and any
        // other role is shown a hint to add the member widget.
        when {
            !settings.isLoggedIn -> {
                bindAdminEmptyState(
                    views,
                    title = "请先登录管理员",
                    updated = settings.lastError ?: "未登录",
                    scheduleBadge = "未登录",
                    scheduleEmpty = "请先打开 App 登录管理员，登录后显示排班与审批。",
                    pendingEmptyText = "登录后可快速审批",
                )
                applyThemeToAdminSummary(views, theme, singlePendingKind = null)
            }
            settings.userRole != "admin" && settings.userRole != "approver" -> {
                bindAdminEmptyState(
                    views,
                    title = "当前账号不适用",
                    updated = "组员",
                    scheduleBadge = "角色不符",
                    scheduleEmpty = "当前是组员账号，请添加组员考勤组件。",
                    pendingEmptyText = "仅管理员/审核员可用",
                )
                applyThemeToAdminSummary(views, theme, singlePendingKind = null)
            }
            else -> {
                val dashboard = settings.dashboard
                val stats = dashboard?.stats
                // The formatter groups shifts into day entries, so the badge and the list rows
                // count days, not shifts.
                val shiftDays = WidgetShiftFormatter.groupAdminShiftsByDay(dashboard?.shifts.orEmpty())
                val pendingItems = dashboard?.pendingItems.orEmpty()
                views.setTextViewText(
                    R.id.admin_summary_title,
                    if (settings.userRole == "approver") "审核工作台" else "管理员工作台",
                )
                views.setTextViewText(R.id.admin_summary_updated, formatWidgetTime(settings.lastSuccessAtMillis))
                views.setTextViewText(R.id.admin_summary_users, (stats?.userCount ?: 0).toString())
                views.setTextViewText(
                    R.id.admin_summary_overtime,
                    "${formatHours(stats?.overtimeHours ?: 0.0)}h",
                )
                views.setTextViewText(
                    R.id.admin_summary_timeoff,
                    "${formatHours(stats?.timeOffHours ?: 0.0)}h",
                )
                // Uses the pending total from stats and falls back to the number of loaded items
                // when stats is missing.
                views.setTextViewText(
                    R.id.admin_summary_pending_count,
                    (stats?.pendingTotal ?: pendingItems.size).toString(),
                )

                if (shiftDays.isEmpty()) {
                    views.setTextViewText(R.id.admin_schedule_badge, "暂无")
                    views.setViewVisibility(R.id.admin_schedule_list, GONE)
                    views.setViewVisibility(R.id.admin_schedule_empty, VISIBLE)
                    views.setTextViewText(R.id.admin_schedule_empty, "近 7 日暂无班组排班")
                } else {
                    // Example: 5 days give 5 天 · 可滑动, adding a scroll hint from three days up; 2
                    // days give just 2 天.
                    views.setTextViewText(
                        R.id.admin_schedule_badge,
                        "${shiftDays.size} 天${if (shiftDays.size >= 3) " · 可滑动" else ""}",
                    )
                    views.setViewVisibility(R.id.admin_schedule_list, VISIBLE)
                    views.setViewVisibility(R.id.admin_schedule_empty, GONE)
                    // On Android 12 and later the rows are built here and embedded in the
                    // RemoteViews with no service involved. Each row's stable id is the hash of
                    // its date string.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        val scheduleItems = RemoteViews.RemoteCollectionItems.Builder()
                            .setHasStableIds(true)
                            .setViewTypeCount(1)
                        shiftDays.forEachIndexed { index, day ->
                            scheduleItems.addItem(
                                day.date.hashCode().toLong(),
                                AdminListItemViews.buildScheduleItem(context, day, index, theme),
                            )
                        }
                        views.setRemoteAdapter(R.id.admin_schedule_list, scheduleItems.build())
                    } else if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                        // Earlier versions bind the list to a RemoteViewsService through an intent
                        // carrying the widget id. Without a real id, as in the loading views, the
                        // list is left unbound.
                        val scheduleIntent = Intent(context, AdminScheduleWidgetService::class.java).apply {
                            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                            // Encoding the intent into its own data URI makes intents for
                            // different widget ids compare as different, since extras are ignored
                            // when intents are matched. Each widget therefore gets its own
                            // adapter.
                            data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
                        }
                        views.setRemoteAdapter(R.id.admin_schedule_list, scheduleIntent)
                    }
                    // Template for schedule row taps. It opens MainActivity and is created mutable
                    // so that fill-in intents from the rows can be merged into it.
                    views.setPendingIntentTemplate(
                        R.id.admin_schedule_list,
                        PendingIntent.getActivity(
                            context,
                            requestBase + 8,
                            Intent(context, MainActivity::class.java),
                            mutablePendingFlags(),
                        ),
                    )
                }

                // Three layouts for pending work: an empty bar for none, a single card with direct
                // approve and reject buttons for exactly one, and a scrollable list for two or
                // more. Each case sets all three visibilities.
                when (pendingItems.size) {
                    0 -> {
                        views.setViewVisibility(R.id.admin_pending_empty_bar, VISIBLE)
                        views.setViewVisibility(R.id.admin_pending_single_card, GONE)
                        views.setViewVisibility(R.id.admin_pending_list_card, GONE)
                        views.setTextViewText(
                            R.id.admin_pending_empty_text,
                            if (compact) "暂无待审批" else "暂无待审批申请",
                        )
                    }
                    1 -> {
                        val item = pendingItems.first()
                        views.setViewVisibility(R.id.admin_pending_empty_bar, GONE)
                        views.setViewVisibility(R.id.admin_pending_single_card, VISIBLE)
                        views.setViewVisibility(R.id.admin_pending_list_card, GONE)
                        views.setTextViewText(R.id.admin_pending_single_badge, "1 条待办")
                        views.setTextViewText(R.id.admin_pending_single_kind, item.kindText)
                        views.setTextViewText(
                            R.id.admin_pending_single_title,
                            "${item.userName} · ${formatShortDate(item.date)} · ${formatHours(item.hours)}h",
                        )
                        // A blank reason is replaced by a no-reason placeholder.
                        views.setTextViewText(
                            R.id.admin_pending_single_reason,
                            item.reason.ifBlank { "无事由" },
                        )
                        // Approve and reject get separate broadcasts with rowNumber 1, and their
                        // request codes differ by the decision offset in approvePendingIntent.
                        views.setOnClickPendingIntent(
                            R.id.admin_pending_single_approve,
                            approvePendingIntent(context, item, approved = true, rowNumber = 1),
                        )
                        views.setOnClickPendingIntent(
                            R.id.admin_pending_single_reject,
                            approvePendingIntent(context, item, approved = false, rowNumber = 1),
                        )
                    }
                    else -> {
                        views.setViewVisibility(R.id.admin_pending_empty_bar, GONE)
                        views.setViewVisibility(R.id.admin_pending_single_card, GONE)
                        views.setViewVisibility(R.id.admin_pending_list_card, VISIBLE)
                        // Example: stats reports 5 while 3 items are loaded, so the badge shows 5;
                        // with stats missing and 3 items it shows 3. Taking the larger value keeps
                        // the count from falling below the rows actually listed.
                        val pendingTotal = maxOf(stats?.pendingTotal ?: 0, pendingItems.size)
                        views.setTextViewText(
                            R.id.admin_pending_list_badge,
                            "$pendingTotal 条待办 · 可滑动",
                        )
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // A single open-app PendingIntent (base + 7) is shared by every row
                            // builder.
                            val itemTapPending = openAppPendingIntent(context, requestBase + 7)
                            val pendingItemsCollection = RemoteViews.RemoteCollectionItems.Builder()
                                .setHasStableIds(true)
                                .setViewTypeCount(1)
                            pendingItems.forEachIndexed { index, item ->
                                pendingItemsCollection.addItem(
                                    AdminListItemViews.pendingStableId(item),
                                    AdminListItemViews.buildPendingItem(
                                        context,
                                        item,
                                        index,
                                        theme,
                                        itemTapPending,
                                    ),
                                )
                            }
                            views.setRemoteAdapter(R.id.admin_pending_list, pendingItemsCollection.build())
                        } else if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                            // Same service binding as the schedule list, keyed by widget id and
                            // made distinct through the data URI.
                            val pendingListIntent = Intent(context, AdminPendingWidgetService::class.java).apply {
                                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                                data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
                            }
                            views.setRemoteAdapter(R.id.admin_pending_list, pendingListIntent)
                        }
                        // Row clicks broadcast ACTION_PENDING_LIST_CLICK to WidgetActionReceiver.
                        // The template is mutable so that each row's fill-in intent can add its
                        // own extras.
                        views.setPendingIntentTemplate(
                            R.id.admin_pending_list,
                            PendingIntent.getBroadcast(
                                context,
                                requestBase + 9,
                                Intent(context, WidgetActionReceiver::class.java)
                                    .setAction(ACTION_PENDING_LIST_CLICK),
                                mutablePendingFlags(),
                            ),
                        )
                    }
                }
                // singleOrNull is non-null only when there is exactly one item, so the kind tag
                // styling follows that item; with zero or several items it takes the teal style.
                applyThemeToAdminSummary(views, theme, singlePendingKind = pendingItems.singleOrNull()?.kind)
            }
        }
        return views
    }

    /**
     * Shared placeholder for the logged-out and wrong-role states. Stats become dashes, the
     * schedule list is replaced by the given message, and the pending area shows only the empty
     * bar with the given text.
     */
    private fun bindAdminEmptyState(
        views: RemoteViews,
        title: String,
        updated: String,
        scheduleBadge: String,
        scheduleEmpty: String,
        pendingEmptyText: String,
    ) {
        views.setTextViewText(R.id.admin_summary_title, title)
        views.setTextViewText(R.id.admin_summary_updated, updated)
        views.setTextViewText(R.id.admin_summary_users, "--")
        views.setTextViewText(R.id.admin_summary_overtime, "--")
        views.setTextViewText(R.id.admin_summary_timeoff, "--")
        views.setTextViewText(R.id.admin_summary_pending_count, "--")
        views.setTextViewText(R.id.admin_schedule_badge, scheduleBadge)
        views.setViewVisibility(R.id.admin_schedule_list, GONE)
        views.setViewVisibility(R.id.admin_schedule_empty, VISIBLE)
        views.setTextViewText(R.id.admin_schedule_empty, scheduleEmpty)
        views.setViewVisibility(R.id.admin_pending_empty_bar, VISIBLE)
        views.setViewVisibility(R.id.admin_pending_single_card, GONE)
        views.setViewVisibility(R.id.admin_pending_list_card, GONE)
        views.setTextViewText(R.id.admin_pending_empty_text, pendingEmptyText)
    }

    /**
     * Fills the member stats chips. A missing dashboard or stats shows 0h, 0h and 0 rather than
     * dashes, and the updated line shows the time of the last success.
     */
    private fun bindStats(
        views: RemoteViews,
        dashboard: WidgetDashboard?,
        settings: AppSettings,
    ) {
        val stats = dashboard?.stats
        views.setTextViewText(
            R.id.member_summary_updated,
            formatWidgetTime(settings.lastSuccessAtMillis),
        )
        views.setTextViewText(
            R.id.member_summary_overtime,
            "${formatHours(stats?.overtimeHours ?: 0.0)}h",
        )
        views.setTextViewText(
            R.id.member_summary_timeoff,
            "${formatHours(stats?.timeOffHours ?: 0.0)}h",
        )
        views.setTextViewText(R.id.member_summary_pending, (stats?.pendingTotal ?: 0).toString())
    }

    /**
     * Returns up to two recent records joined by a newline, each as date · hours h · status, with
     * · reason appended only when the reason is not blank. Null or empty input returns the
     * no-recent message for the given label.
     */
    private fun buildRecentRecordText(items: List<AttendanceRecord>?, label: String): String {
        val records = items.orEmpty().take(2)
        if (records.isEmpty()) return "最近暂无${label}申请"
        return records.joinToString("\n") { item ->
            val reason = item.reason.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""
            "${formatShortDate(item.date)} · ${formatHours(item.hours)}h · ${item.statusText}$reason"
        }
    }

    /**
     * Thin wrapper; the request code the caller passes is what keeps each widget's root intent
     * separate.
     */
    private fun bindOpenApp(views: RemoteViews, context: Context, rootId: Int, requestCode: Int) {
        views.setOnClickPendingIntent(rootId, openAppPendingIntent(context, requestCode))
    }

    /**
     * All open-app intents have the same target and no extras, so they would resolve to one shared
     * PendingIntent if their request codes did not differ.
     */
    private fun openAppPendingIntent(context: Context, requestCode: Int): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
        return PendingIntent.getActivity(context, requestCode, intent, pendingFlags())
    }

    /**
     * The refresh buttons use codes 11, 41 and 51. They share action and target, so only their
     * codes keep them apart.
     */
    private fun refreshPendingIntent(context: Context, requestCode: Int): PendingIntent {
        val intent = Intent(context, WidgetActionReceiver::class.java).setAction(ACTION_REFRESH)
        return PendingIntent.getBroadcast(context, requestCode, intent, pendingFlags())
    }

    private fun quickPendingIntent(context: Context, action: String, hours: Double): PendingIntent {
        // Request code is 1000 for time off or 2000 otherwise, plus the hours in tenths,
        // truncated: time-off 4.0 gives 1040 and overtime 5.0 gives 2050. Without distinct codes,
        // FLAG_UPDATE_CURRENT would overwrite one button's hours extra with another's, since
        // extras are not part of intent matching.
        val requestCode = (if (action == ACTION_TIME_OFF) 1000 else 2000) + (hours * 10).toInt()
        val intent = Intent(context, WidgetActionReceiver::class.java)
            .setAction(action)
            .putExtra(EXTRA_HOURS, hours)
        return PendingIntent.getBroadcast(context, requestCode, intent, pendingFlags())
    }

    private fun approvePendingIntent(
        context: Context,
        item: PendingItem,
        approved: Boolean,
        rowNumber: Int,
    ): PendingIntent {
        // Request code encodes kind, id, row and decision so the PendingIntents stay distinct.
        val kindBase = if (item.kind == "time_off") 0 else 500_000
        // Worked example: a time_off item with id 5, approved from row 1, gives 0 + 3000 + 50 + 1
        // = 3051, and rejecting it adds 100000 for 103051. Any other kind starts from 500000, so
        // the same id approved gives 503051.
        val requestCode = kindBase + 3000 + item.id * 10 + rowNumber + if (approved) 0 else 100_000
        val intent = Intent(context, WidgetActionReceiver::class.java)
            .setAction(ACTION_APPROVE)
            .putExtra(EXTRA_PENDING_KIND, item.kind)
            .putExtra(EXTRA_PENDING_ID, item.id)
            .putExtra(EXTRA_APPROVED, approved)
        return PendingIntent.getBroadcast(context, requestCode, intent, pendingFlags())
    }

    /**
     * Immutable because these intents are complete when created. FLAG_UPDATE_CURRENT replaces the
     * extras of an existing PendingIntent that has the same request code and intent.
     */
    private fun pendingFlags(): Int {
        return PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    }

    /**
     * Used only for the collection templates, which take fill-in data from rows. FLAG_MUTABLE
     * exists only from Android 12; before that, PendingIntents are mutable unless FLAG_IMMUTABLE
     * is set, so the plain flag is enough there.
     */
    private fun mutablePendingFlags(): Int {
        var flags = PendingIntent.FLAG_UPDATE_CURRENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = flags or PendingIntent.FLAG_MUTABLE
        }
        return flags
    }

    /**
     * Called after the content is bound. It sets the root, chip and badge backgrounds and the text
     * colors from the theme, and mutes the shift text when it only carries a message.
     */
    private fun applyThemeToMemberSummary(
        views: RemoteViews,
        theme: WidgetTheme,
        hasMessageOnly: Boolean,
    ) {
        views.setInt(R.id.member_summary_root, "setBackgroundResource", theme.bgDrawable)
        views.setTextColor(R.id.member_summary_title, theme.fg)
        views.setTextColor(R.id.member_summary_updated, theme.sub)
        views.setTextColor(R.id.member_summary_refresh, theme.teal)
        views.setInt(R.id.member_summary_refresh, "setBackgroundResource", theme.refreshDrawable)
        listOf(
            R.id.member_chip_overtime,
            R.id.member_chip_timeoff,
            R.id.member_chip_pending,
            R.id.member_schedule_card,
        ).forEach { id ->
            views.setInt(id, "setBackgroundResource", theme.chipDrawable)
        }
        views.setTextColor(R.id.member_summary_overtime_label, theme.sub)
        views.setTextColor(R.id.member_summary_overtime, theme.teal)
        views.setTextColor(R.id.member_summary_timeoff_label, theme.sub)
        views.setTextColor(R.id.member_summary_timeoff, theme.amber)
        views.setTextColor(R.id.member_summary_pending_label, theme.sub)
        views.setTextColor(R.id.member_summary_pending, theme.pending)
        views.setTextColor(R.id.member_schedule_title, theme.sub)
        views.setTextColor(R.id.member_schedule_badge, theme.sub)
        views.setInt(R.id.member_schedule_badge, "setBackgroundResource", theme.pillDrawable)
        views.setTextColor(
            R.id.member_summary_shifts,
            if (hasMessageOnly) theme.sub else theme.body,
        )
    }

    /**
     * Styles a quick widget. Callers choose the button text color and background: the muted chip
     * style for the gated state, or amber or teal buttons for the active one.
     */
    private fun applyThemeToQuickButtons(
        views: RemoteViews,
        buttonIds: List<Int>,
        textColor: Int,
        bgDrawable: Int,
        titleId: Int,
        hintId: Int,
        recentCardId: Int,
        statusId: Int,
        hasRecords: Boolean,
        theme: WidgetTheme,
        rootId: Int,
    ) {
        views.setInt(rootId, "setBackgroundResource", theme.bgDrawable)
        views.setTextColor(titleId, theme.fg)
        views.setTextColor(hintId, theme.sub)
        views.setInt(recentCardId, "setBackgroundResource", theme.chipDrawable)
        // The status text uses the body color only when there are records to list.
        views.setTextColor(statusId, if (hasRecords) theme.body else theme.sub)
        buttonIds.forEach { id ->
            views.setTextColor(id, textColor)
            views.setInt(id, "setBackgroundResource", bgDrawable)
        }
    }

    /**
     * Styles every section of the admin layout, including hidden ones, so whichever pending view
     * is visible already matches the theme. The single-item kind tag is amber for time_off and
     * teal otherwise, including when singlePendingKind is null.
     */
    private fun applyThemeToAdminSummary(
        views: RemoteViews,
        theme: WidgetTheme,
        singlePendingKind: String?,
    ) {
        views.setInt(R.id.admin_summary_root, "setBackgroundResource", theme.bgDrawable)
        views.setTextColor(R.id.admin_summary_title, theme.fg)
        views.setTextColor(R.id.admin_summary_updated, theme.sub)
        views.setTextColor(R.id.admin_summary_refresh, theme.teal)
        views.setInt(R.id.admin_summary_refresh, "setBackgroundResource", theme.refreshDrawable)
        listOf(
            R.id.admin_chip_users,
            R.id.admin_chip_overtime,
            R.id.admin_chip_timeoff,
            R.id.admin_chip_pending,
            R.id.admin_schedule_card,
            R.id.admin_pending_empty_bar,
            R.id.admin_pending_single_card,
            R.id.admin_pending_list_card,
        ).forEach { id ->
            views.setInt(id, "setBackgroundResource", theme.chipDrawable)
        }
        views.setTextColor(R.id.admin_summary_users_label, theme.sub)
        views.setTextColor(R.id.admin_summary_users, theme.fg)
        views.setTextColor(R.id.admin_summary_overtime_label, theme.sub)
        views.setTextColor(R.id.admin_summary_overtime, theme.teal)
        views.setTextColor(R.id.admin_summary_timeoff_label, theme.sub)
        views.setTextColor(R.id.admin_summary_timeoff, theme.amber)
        views.setTextColor(R.id.admin_summary_pending_count_label, theme.sub)
        views.setTextColor(R.id.admin_summary_pending_count, theme.pending)
        views.setTextColor(R.id.admin_schedule_title, theme.sub)
        views.setTextColor(R.id.admin_schedule_badge, theme.sub)
        views.setInt(R.id.admin_schedule_badge, "setBackgroundResource", theme.pillDrawable)
        views.setTextColor(R.id.admin_schedule_empty, theme.sub)
        views.setTextColor(R.id.admin_pending_empty_title, theme.sub)
        views.setTextColor(R.id.admin_pending_empty_check, theme.teal)
        views.setInt(R.id.admin_pending_empty_check, "setBackgroundResource", theme.okCircleDrawable)
        views.setTextColor(R.id.admin_pending_empty_text, theme.sub)
        views.setTextColor(R.id.admin_pending_single_section_title, theme.sub)
        views.setTextColor(R.id.admin_pending_single_badge, theme.pending)
        views.setInt(R.id.admin_pending_single_badge, "setBackgroundResource", theme.accentPillDrawable)
        val kindIsTimeOff = singlePendingKind == "time_off"
        views.setTextColor(
            R.id.admin_pending_single_kind,
            if (kindIsTimeOff) theme.amber else theme.teal,
        )
        views.setInt(
            R.id.admin_pending_single_kind,
            "setBackgroundResource",
            if (kindIsTimeOff) theme.amberTagDrawable else theme.tealTagDrawable,
        )
        views.setTextColor(R.id.admin_pending_single_title, theme.fg)
        views.setTextColor(R.id.admin_pending_single_reason, theme.sub)
        views.setTextColor(R.id.admin_pending_single_approve, theme.approve)
        views.setInt(R.id.admin_pending_single_approve, "setBackgroundResource", theme.approveBtnDrawable)
        views.setTextColor(R.id.admin_pending_single_reject, theme.red)
        views.setInt(R.id.admin_pending_single_reject, "setBackgroundResource", theme.rejectBtnDrawable)
        views.setTextColor(R.id.admin_pending_list_title, theme.sub)
        views.setTextColor(R.id.admin_pending_list_badge, theme.pending)
        views.setInt(R.id.admin_pending_list_badge, "setBackgroundResource", theme.accentPillDrawable)
    }
}
