package com.norvazo.attendancewidget.widget

/** Widget theme key. */
enum class WidgetThemeKey { GRAPHITE, WARM, NAVY }
