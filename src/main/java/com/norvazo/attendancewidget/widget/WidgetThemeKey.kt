package com.norvazo.attendancewidget.widget

/** 위젯 테마 키. */
enum class WidgetThemeKey { GRAPHITE, WARM, NAVY }
