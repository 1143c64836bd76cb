/*
 * Feeds a widget's collection view with one item per day of admin shifts. The host calls
 * onDataSetChanged, which reloads settings synchronously, picks a theme and fills rows only for
 * logged-in admin or approver users. getCount, getViewAt and getItemId then read that cached list.
 * A failure while loading leaves the list empty instead of propagating.
 */
package com.norvazo.attendancewidget.widget

import android.content.Context
import android.os.Binder
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.norvazo.attendancewidget.R
import com.norvazo.attendancewidget.data.AdminShiftDayRow
import com.norvazo.attendancewidget.data.SettingsStore
import com.norvazo.attendancewidget.data.WidgetShiftFormatter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

internal class AdminScheduleViewsFactory(
    private val context: Context
) : RemoteViewsService.RemoteViewsFactory {

    /**
     * Replaced whole by loadData; every read method indexes into it, so positions outside it are
     * tolerated through getOrNull.
     */
    private var rows: List<AdminShiftDayRow> = emptyList()
    private var theme: WidgetTheme = GRAPHITE

    override fun onCreate() {
    }

    override fun onDataSetChanged() {
        loadData()
    }

    override fun onDestroy() {
        rows = emptyList()
    }

    override fun getCount(): Int = rows.size

    override fun getViewAt(position: Int): RemoteViews {
        // A position past the end of rows yields a blank item layout rather than an exception.
        val row = rows.getOrNull(position)
            ?: return RemoteViews(
                context.packageName,
                R.layout.admin_shift_list_item
            )

        return AdminListItemViews.buildScheduleItem(
            context = context,
            row = row,
            position = position,
            theme = theme
        )
    }

    override fun getLoadingView(): RemoteViews? = null

    override fun getViewTypeCount(): Int = 1

    override fun getItemId(position: Int): Long {
        val row = rows.getOrNull(position)
        // Using the date's hash keeps an item's ID the same across reloads, as hasStableIds
        // promises; it falls back to the position when no row exists.
        return row?.date?.hashCode()?.toLong() ?: position.toLong()
    }

    override fun hasStableIds(): Boolean = true

    private fun loadData() {
        // Called over binder by the host; read settings under the app's own identity.
        val token = Binder.clearCallingIdentity()
        try {
            runCatching {
                // onDataSetChanged may block, so the first emitted settings value is awaited
                // synchronously here.
                val settings = runBlocking {
                    SettingsStore(context).settings.first()
                }

                theme = resolveTheme(settings.themeKey)

                // For example, a logged-in "approver" gets rows, while a logged-out "admin" gets
                // none.
                val isAdmin = settings.isLoggedIn &&
                    (settings.userRole == "admin" || settings.userRole == "approver")

                rows = if (isAdmin) {
                    WidgetShiftFormatter.groupAdminShiftsByDay(
                        settings.dashboard?.shifts ?: emptyList()
                    )
                } else {
                    emptyList()
                }
            }.onFailure {
                rows = emptyList()
            }
        } finally {
            Binder.restoreCallingIdentity(token)
        }
    }
}
