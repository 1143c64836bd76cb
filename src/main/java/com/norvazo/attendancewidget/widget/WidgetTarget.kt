/*
 * Pairs an app widget provider class with an attendance widget kind.
 */
package com.norvazo.attendancewidget.widget

import android.appwidget.AppWidgetProvider

data class WidgetTarget(
    val receiverClass: Class<out AppWidgetProvider>,
    val kind: AttendanceWidgetKind,
)
