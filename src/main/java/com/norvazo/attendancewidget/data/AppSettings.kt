/*
 * Snapshot of stored settings, the logged-in user, the cached dashboard and the last refresh
 * outcome, with defaults for a fresh install.
 */
package com.norvazo.attendancewidget.data

import com.norvazo.attendancewidget.widget.WidgetThemeKey

data class AppSettings(
    val baseUrl: String = SettingsStore.DEFAULT_BASE_URL,
    val refreshMinutes: Int = 15,
    val userId: Int? = null,
    val userName: String = "",
    val userRole: String = "",
    val dashboard: WidgetDashboard? = null,
    val lastError: String? = null,
    val lastSuccessAtMillis: Long? = null,
    val lastAttemptAtMillis: Long? = null,
    val themeKey: WidgetThemeKey = WidgetThemeKey.GRAPHITE
) {
    /**
     * A stored id alone is not enough: a blank role counts as logged out.
     */
    val isLoggedIn: Boolean
        get() = userId != null && userRole.isNotBlank()
}
