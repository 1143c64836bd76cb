/*
 * Handles login, refresh and request submission for the attendance widget. It checks the stored
 * configuration, calls AttendanceClient, and saves the results through SettingsStore and
 * SecureTokenStore. loginAndRefresh saves the config and token, schedules the background worker,
 * and then runs refreshNow, which reads the base URL and token back from storage. refreshNow
 * fetches the current user, builds a WidgetDashboard shaped by that user's role, stores it and
 * redraws every widget. Failures inside its fetch are saved as an error text and rethrown. The
 * submit and approve calls each end with refreshNow so the widgets show the change.
 */
package com.norvazo.attendancewidget.data

import android.content.Context
import com.norvazo.attendancewidget.widget.AttendanceWidgetUpdater
import com.norvazo.attendancewidget.worker.AttendanceRefreshWorker
import java.time.LocalDate
import kotlinx.coroutines.flow.first

/**
 * Every store, the worker scheduling and each widget update use the application context, not the
 * context the caller passed in.
 */
class AttendanceRepository(context: Context) {
    private val appContext = context.applicationContext
    private val settingsStore = SettingsStore(appContext)
    private val tokenStore = SecureTokenStore(appContext)
    private val client = AttendanceClient()

    /**
     * All validation runs before anything is written, so rejected input leaves stored settings
     * untouched. The config and token must be saved before refreshNow, because refreshNow reads
     * both only from storage.
     */
    suspend fun loginAndRefresh(
        baseUrl: String,
        username: String,
        password: String,
        refreshMinutes: Int
    ): WidgetDashboard {
        val normalizedBaseUrl = SettingsStore.normalizeBaseUrl(baseUrl)
        if (normalizedBaseUrl.isBlank()) throw MissingConfigException("请先填写后端地址")
        if (!isAllowedBaseUrl(normalizedBaseUrl)) throw MissingConfigException("后端地址必须使用 HTTPS")
        if (username.isBlank()) throw MissingConfigException("请先填写用户名")
        if (password.isBlank()) throw MissingConfigException("请先填写密码")

        settingsStore.saveConfig(normalizedBaseUrl, refreshMinutes)
        val result = client.login(normalizedBaseUrl, username, password)
        tokenStore.saveToken(result.token)
        settingsStore.saveSession(result.user)
        AttendanceWidgetUpdater.applyRoleVisibility(appContext, result.user.role)
        // The same refreshMinutes value goes to both saveConfig and the worker schedule.
        AttendanceRefreshWorker.schedule(appContext, refreshMinutes)
        return refreshNow()
    }

    /**
     * markAttempt runs before any check, so an attempt is recorded even when
     * MissingConfigException is thrown. Those early throws happen outside the try, so no error
     * text is saved and the widgets are not redrawn for them.
     */
    suspend fun refreshNow(): WidgetDashboard {
        settingsStore.markAttempt()
        val settings = settingsStore.settings.first()
        val baseUrl = settings.baseUrl
        val token = tokenStore.getToken()

        if (baseUrl.isBlank()) throw MissingConfigException("请先填写后端地址")
        if (!isAllowedBaseUrl(baseUrl)) throw MissingConfigException("后端地址必须使用 HTTPS")
        if (token.isBlank()) throw MissingConfigException("请先登录保存 Token")

        // The user is fetched first so that widget visibility and the dashboard both use the
        // server's current role rather than the cached session.
        return try {
            val user = client.getMe(baseUrl, token)
            settingsStore.saveSession(user)
            AttendanceWidgetUpdater.applyRoleVisibility(appContext, user.role)
            val dashboard = fetchDashboard(baseUrl, token, user)
            settingsStore.saveDashboard(dashboard)
            AttendanceWidgetUpdater.updateAllWidgets(appContext)
            dashboard
        } catch (error: AttendanceHttpException) {
            // Only status 401 counts as an expired session. It clears the token and session and
            // resets visibility with an empty role, just as logout does. Any other status keeps
            // the login and stores the exception message.
            val sessionExpired = error.statusCode == 401
            if (sessionExpired) {
                tokenStore.clearToken()
                settingsStore.clearSession()
                AttendanceWidgetUpdater.applyRoleVisibility(appContext, "")
            }
            settingsStore.saveError(if (sessionExpired) "登录已过期，请重新登录" else error.message ?: "刷新失败")
            AttendanceWidgetUpdater.updateAllWidgets(appContext)
            throw error
        } catch (error: Exception) {
            settingsStore.saveError(error.message ?: "刷新失败")
            AttendanceWidgetUpdater.updateAllWidgets(appContext)
            throw error
        }
    }

    /**
     * Exceptions from refreshNow pass through here, so an exception does not by itself mean the
     * submission failed.
     */
    suspend fun submitTimeOff(hours: Double) {
        val (baseUrl, token) = requireReady()
        client.submitTimeOff(baseUrl, token, hours)
        refreshNow()
    }

    suspend fun submitOvertime(hours: Double) {
        val (baseUrl, token) = requireReady()
        client.submitOvertime(baseUrl, token, hours)
        refreshNow()
    }

    /**
     * kind and id are passed on unchanged. The dashboard's PendingItem kinds are "time_off" and
     * "overtime".
     */
    suspend fun approvePending(kind: String, id: Int, approved: Boolean) {
        val (baseUrl, token) = requireReady()
        client.approvePending(baseUrl, token, kind, id, approved)
        refreshNow()
    }

    /**
     * Logout is local only and makes no server call.
     */
    suspend fun logout() {
        tokenStore.clearToken()
        settingsStore.clearSession()
        AttendanceWidgetUpdater.applyRoleVisibility(appContext, "")
        AttendanceWidgetUpdater.updateAllWidgets(appContext)
    }

    /**
     * Checks only that the base URL and token are non-blank, and returns them as a pair for
     * destructuring.
     */
    private suspend fun requireReady(): Pair<String, String> {
        val settings = settingsStore.settings.first()
        val token = tokenStore.getToken()
        if (settings.baseUrl.isBlank()) throw MissingConfigException("请先填写后端地址")
        if (token.isBlank()) throw MissingConfigException("请先登录")
        return settings.baseUrl to token
    }

    private fun isAllowedBaseUrl(baseUrl: String): Boolean =
        baseUrl.startsWith("https://", ignoreCase = true)

    /**
     * Date bounds example: for any day in March, monthStart is March 1, monthEndExclusive is April
     * 1 and yearStart is January 1 of the same year.
     */
    private suspend fun fetchDashboard(
        baseUrl: String,
        token: String,
        user: AttendanceUser
    ): WidgetDashboard {
        val today = todayInChina()
        val monthStart = LocalDate.of(today.year, today.monthValue, 1)
        val monthEndExclusive = monthStart.plusMonths(1)
        val yearStart = LocalDate.of(today.year, 1, 1)
        val monthLabel = formatMonthLabel(today)
        val summary = client.fetchSummary(baseUrl, token)
        val approvedTimeOff: List<AttendanceRecord>
        val approvedOvertime: List<AttendanceRecord>
        val pendingTimeOff: List<AttendanceRecord>
        val pendingOvertime: List<AttendanceRecord>
        val recentTimeOffItems: List<AttendanceRecord>
        val recentOvertimeItems: List<AttendanceRecord>

        // Members get one fetch per kind from yearStart, which is split locally by status. Their
        // recent items are the first two in the order the server returns them. Other roles fetch
        // approved records since yearStart, but pending records with no start date, so older
        // pending requests are included.
        if (user.role == "member") {
            val allTimeOff = client.fetchTimeOff(baseUrl, token, startDate = yearStart)
            val allOvertime = client.fetchOvertime(baseUrl, token, startDate = yearStart)
            approvedTimeOff = allTimeOff.filter { it.status == "approved" }
            approvedOvertime = allOvertime.filter { it.status == "approved" }
            pendingTimeOff = allTimeOff.filter { it.status == "pending" }
            pendingOvertime = allOvertime.filter { it.status == "pending" }
            recentTimeOffItems = allTimeOff.take(2)
            recentOvertimeItems = allOvertime.take(2)
        } else {
            approvedTimeOff = client.fetchTimeOff(
                baseUrl,
                token,
                status = "approved",
                startDate = yearStart
            )
            approvedOvertime = client.fetchOvertime(
                baseUrl,
                token,
                status = "approved",
                startDate = yearStart
            )
            pendingTimeOff = client.fetchTimeOff(baseUrl, token, status = "pending")
            pendingOvertime = client.fetchOvertime(baseUrl, token, status = "pending")

            // Approvers see their own pending and approved records merged, newest date first with
            // ties broken by createdAt, and two are kept. Any role other than member or approver
            // gets empty recent lists.
            if (user.role == "approver") {
                val recentPendingTimeOff = pendingTimeOff.filter { it.userId == user.id }
                val recentApprovedTimeOff = approvedTimeOff.filter { it.userId == user.id }
                val recentPendingOvertime = pendingOvertime.filter { it.userId == user.id }
                val recentApprovedOvertime = approvedOvertime.filter { it.userId == user.id }
                recentTimeOffItems = (recentPendingTimeOff + recentApprovedTimeOff)
                    .sortedWith(compareByDescending<AttendanceRecord> { it.date }.thenByDescending { it.createdAt })
                    .take(2)
                recentOvertimeItems = (recentPendingOvertime + recentApprovedOvertime)
                    .sortedWith(compareByDescending<AttendanceRecord> { it.date }.thenByDescending { it.createdAt })
                    .take(2)
            } else {
                recentTimeOffItems = emptyList()
                recentOvertimeItems = emptyList()
            }
        }

        // Approvers cannot review their own requests
        val reviewablePendingTimeOff = if (user.role == "approver") {
            pendingTimeOff.filter { it.userId != user.id }
        } else {
            pendingTimeOff
        }
        val reviewablePendingOvertime = if (user.role == "approver") {
            pendingOvertime.filter { it.userId != user.id }
        } else {
            pendingOvertime
        }

        // Monthly hours count only approved records whose date falls in the current month.
        // userCount falls back to 1 when the summary has no usable total_users.
        val stats = MonthlyStats(
            monthLabel = monthLabel,
            userCount = summary.optInt("total_users", 1),
            overtimeHours = filterInMonth(approvedOvertime, monthStart, monthEndExclusive).sumOf { it.hours },
            timeOffHours = filterInMonth(approvedTimeOff, monthStart, monthEndExclusive).sumOf { it.hours },
            pendingOvertimeCount = reviewablePendingOvertime.size,
            pendingTimeOffCount = reviewablePendingTimeOff.size
        )

        // The shift range is today plus six days. Members are capped at 7 entries, while other
        // roles keep everything returned.
        val shifts = client.fetchShifts(baseUrl, token, today, today.plusDays(6)).let { items ->
            if (user.role == "member") items.take(7) else items
        }
        // Pending items appear only for admin and approver. They are sorted newest createdAt
        // first, then by date, and capped at 20. The stats counts use the uncapped lists, so 15
        // pending time-off and 10 pending overtime give counts of 15 and 10 but only 20 items.
        return WidgetDashboard(
            stats = stats,
            shifts = shifts,
            pendingItems = if (user.role == "admin" || user.role == "approver") {
                (reviewablePendingTimeOff.map { it.toPendingItem("time_off") } +
                    reviewablePendingOvertime.map { it.toPendingItem("overtime") })
                    .sortedWith(compareByDescending<PendingItem> { it.createdAt }.thenByDescending { it.date })
                    .take(20)
            } else {
                emptyList()
            },
            recentTimeOffItems = recentTimeOffItems,
            recentOvertimeItems = recentOvertimeItems
        )
    }

    /**
     * Dates are parsed with LocalDate.parse. A date that fails to parse drops the record instead
     * of throwing. The range includes monthStart and excludes monthEndExclusive.
     */
    private fun filterInMonth(
        items: List<AttendanceRecord>,
        monthStart: LocalDate,
        monthEndExclusive: LocalDate
    ): List<AttendanceRecord> = items.filter { item ->
        val date = runCatching { LocalDate.parse(item.date) }.getOrNull()
        date != null && !date.isBefore(monthStart) && date.isBefore(monthEndExclusive)
    }

    /**
     * A blank userName is replaced with a placeholder text. The caller's kind argument tells the
     * time-off and overtime entries apart once the two lists are merged.
     */
    private fun AttendanceRecord.toPendingItem(kind: String) = PendingItem(
        id = id,
        kind = kind,
        userName = userName.ifBlank { "未知" },
        date = date,
        hours = hours,
        reason = reason,
        createdAt = createdAt
    )
}
