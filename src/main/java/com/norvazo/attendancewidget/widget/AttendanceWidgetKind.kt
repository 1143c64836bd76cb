/*
 * Lists the widget variants; each receiver subclass passes exactly one to the base receiver.
 */
package com.norvazo.attendancewidget.widget

enum class AttendanceWidgetKind {
    MemberSummary,
    TimeOffQuick,
    OvertimeQuick,
    AdminSummary,
    AdminSummaryCompact
}
