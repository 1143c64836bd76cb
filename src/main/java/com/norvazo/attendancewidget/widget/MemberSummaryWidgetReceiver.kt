/*
 * Declares the member summary widget by handing its kind to the shared receiver.
 */
package com.norvazo.attendancewidget.widget

class MemberSummaryWidgetReceiver : BaseAttendanceWidgetReceiver(AttendanceWidgetKind.MemberSummary)
