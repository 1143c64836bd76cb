/*
 * Declares the compact admin summary widget by handing its kind to the shared receiver.
 */
package com.norvazo.attendancewidget.widget

class AdminSummaryCompactWidgetReceiver : BaseAttendanceWidgetReceiver(
    AttendanceWidgetKind.AdminSummaryCompact
)
