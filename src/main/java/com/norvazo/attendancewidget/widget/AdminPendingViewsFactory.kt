/*
 * Supplies the pending-approval rows to a widget collection. onDataSetChanged reloads settings
 * into the items and theme fields, and getCount, getViewAt and getItemId all read that snapshot.
 * Each row is built by AdminListItemViews.buildPendingItem. Items are listed only for a logged-in
 * user whose role is "admin" or "approver".
 */
package com.norvazo.attendancewidget.widget

import android.content.Context
import android.os.Binder
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.norvazo.attendancewidget.R
import com.norvazo.attendancewidget.data.PendingItem
import com.norvazo.attendancewidget.data.SettingsStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class AdminPendingViewsFactory(
    private val context: Context,
) : RemoteViewsService.RemoteViewsFactory {
    private var items: List<PendingItem> = emptyList()
    private var theme: WidgetTheme = GRAPHITE

    override fun onCreate() {}

    override fun onDataSetChanged() {
        loadData()
    }

    override fun onDestroy() {
        items = emptyList()
    }

    override fun getCount(): Int = items.size

    override fun getViewAt(position: Int): RemoteViews {
        // A position outside the current snapshot returns an unbound layout instead of throwing.
        val item = items.getOrNull(position) ?: return RemoteViews(
            context.packageName,
            R.layout.admin_pending_list_item,
        )
        // No open-app intent is passed here, so the info area of these rows has no click response.
        return AdminListItemViews.buildPendingItem(context, item, position, theme)
    }

    override fun getLoadingView(): RemoteViews? = null

    override fun getViewTypeCount(): Int = 1

    /**
     * Ids come from pendingStableId, which matches hasStableIds returning true; the position is
     * used only when no item exists at that index.
     */
    override fun getItemId(position: Int): Long =
        items.getOrNull(position)?.let { AdminListItemViews.pendingStableId(it) } ?: position.toLong()

    override fun hasStableIds(): Boolean = true

    private fun loadData() {
        // Read settings with the app's own identity rather than the calling host's.
        val token = Binder.clearCallingIdentity()
        try {
            // Blocks until the settings flow emits its first value.
            val settings = runBlocking { SettingsStore(context).settings.first() }
            theme = resolveTheme(settings.themeKey)
            items = if (
                settings.isLoggedIn &&
                (settings.userRole == "admin" || settings.userRole == "approver")
            ) {
                settings.dashboard?.pendingItems.orEmpty()
            } else {
                emptyList()
            }
        } catch (_: Throwable) {
            items = emptyList()
        } finally {
            // Restoring in finally puts the caller identity back on both the success path and the
            // failure path.
            Binder.restoreCallingIdentity(token)
        }
    }
}
