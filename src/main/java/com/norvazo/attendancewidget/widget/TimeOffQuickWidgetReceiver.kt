/*
 * Declares the time-off quick widget by handing its kind to the shared receiver.
 */
package com.norvazo.attendancewidget.widget

class TimeOffQuickWidgetReceiver : BaseAttendanceWidgetReceiver(AttendanceWidgetKind.TimeOffQuick)
