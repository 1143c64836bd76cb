/*
 * Shared widget provider that each receiver subclasses with its own kind. Enabling a widget and
 * every update both enqueue a one-time refresh through the worker. Updates then run under goAsync
 * on a shared IO scope. They read the settings once and redraw each requested widget ID through
 * the updater, using a target built from the concrete receiver class and its kind.
 */
package com.norvazo.attendancewidget.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import com.norvazo.attendancewidget.data.SettingsStore
import com.norvazo.attendancewidget.worker.AttendanceRefreshWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

open class BaseAttendanceWidgetReceiver(
    private val kind: AttendanceWidgetKind
) : AppWidgetProvider() {

    private companion object {
        /**
         * Lives in the companion so launched work is not tied to one receiver instance;
         * SupervisorJob stops one failed update from cancelling the others.
         */
        val widgetScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }

    internal val target: WidgetTarget
        get() = WidgetTarget(javaClass, kind)

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        AttendanceRefreshWorker.enqueueOneTimeThrottled(context)
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        AttendanceRefreshWorker.enqueueOneTimeThrottled(context)

        val pendingResult = goAsync()
        widgetScope.launch {
            try {
                val settings = SettingsStore(context).settings.first()
                for (appWidgetId in appWidgetIds) {
                    AttendanceWidgetUpdater.updateWidget(
                        context,
                        appWidgetManager,
                        appWidgetId,
                        settings,
                        target
                    )
                }
            } finally {
                // Finishing in finally releases the broadcast even when reading settings or
                // drawing a widget throws.
                pendingResult.finish()
            }
        }
    }
}
