/*
 * Declares the overtime quick widget by handing its kind to the shared receiver.
 */
package com.norvazo.attendancewidget.widget

class OvertimeQuickWidgetReceiver : BaseAttendanceWidgetReceiver(AttendanceWidgetKind.OvertimeQuick)
