/*
 * Runs the widget's button broadcasts on a shared IO coroutine scope and uses goAsync to keep each
 * broadcast alive until its work ends. A refresh action enqueues a one-time worker. The approve,
 * overtime and time-off actions read intent extras and call the repository. Any exception is saved
 * as an error message and all widgets are redrawn. The pending result is finished on every path.
 */
package com.norvazo.attendancewidget.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.norvazo.attendancewidget.data.AttendanceRepository
import com.norvazo.attendancewidget.data.SettingsStore
import com.norvazo.attendancewidget.worker.AttendanceRefreshWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class WidgetActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync lets the work outlive onReceive, but the returned result must be finished
        // exactly once, which the finally block does.
        val pendingResult = goAsync()
        actionScope.launch {
            try {
                when (intent.action) {
                    AttendanceWidgetUpdater.ACTION_REFRESH -> {
                        AttendanceRefreshWorker.enqueueOneTime(context)
                    }

                    // Both an explicit approve and a click on the pending list resolve a pending item.
                    AttendanceWidgetUpdater.ACTION_APPROVE,
                    AttendanceWidgetUpdater.ACTION_PENDING_LIST_CLICK,
                    -> {
                        // A missing id reads as 0, so the check below skips intents that lack an
                        // id or kind. For example, id 0 or a blank kind does nothing.
                        val pendingId = intent.getIntExtra(AttendanceWidgetUpdater.EXTRA_PENDING_ID, 0)
                        val pendingKind = intent.getStringExtra(AttendanceWidgetUpdater.EXTRA_PENDING_KIND).orEmpty()
                        if (pendingId > 0 && pendingKind.isNotBlank()) {
                            // A missing approved extra counts as a rejection (false).
                            val approved = intent.getBooleanExtra(AttendanceWidgetUpdater.EXTRA_APPROVED, false)
                            AttendanceRepository(context).approvePending(pendingKind, pendingId, approved)
                        }
                    }

                    AttendanceWidgetUpdater.ACTION_OVERTIME -> {
                        val repository = AttendanceRepository(context)
                        // A missing hours extra becomes 0.0 and is passed on unchecked.
                        val hours = intent.getDoubleExtra(AttendanceWidgetUpdater.EXTRA_HOURS, 0.0)
                        repository.submitOvertime(hours)
                    }

                    AttendanceWidgetUpdater.ACTION_TIME_OFF -> {
                        val repository = AttendanceRepository(context)
                        val hours = intent.getDoubleExtra(AttendanceWidgetUpdater.EXTRA_HOURS, 0.0)
                        repository.submitTimeOff(hours)
                    }
                }
            } catch (error: Exception) {
                // The fallback text is used when the exception carries no message.
                SettingsStore(context).saveError(error.message ?: "操作失败")
                // Widgets are redrawn here only on the failure path.
                AttendanceWidgetUpdater.updateAllWidgets(context)
            } finally {
                pendingResult.finish()
            }
        }
    }

    private companion object {
        /**
         * SupervisorJob keeps one failed launch from cancelling this scope, which every receiver
         * instance shares.
         */
        val actionScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
