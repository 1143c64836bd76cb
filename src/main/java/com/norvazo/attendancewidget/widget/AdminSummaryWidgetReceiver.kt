/*
 * Declares the full admin summary widget; all behavior comes from the base receiver.
 */
package com.norvazo.attendancewidget.widget

class AdminSummaryWidgetReceiver : BaseAttendanceWidgetReceiver(AttendanceWidgetKind.AdminSummary)
