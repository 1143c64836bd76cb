/*
 * Persists configuration, the signed-in user, the cached dashboard, refresh status and theme in
 * one Preferences DataStore, and exposes them as a single AppSettings flow. Each suspend setter
 * runs one atomic edit, and the flow emits a fresh AppSettings after each commit. Reads apply
 * defaults and cleanup, so consumers see normalized values rather than raw stored ones.
 */
package com.norvazo.attendancewidget.data

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import com.norvazo.attendancewidget.widget.WidgetThemeKey

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * This is declared once at top level so every SettingsStore in the process shares one DataStore
 * for this file; opening a second DataStore on the same file is an error.
 */
internal val Context.attendanceDataStore: DataStore<Preferences> by preferencesDataStore(name = "attendance_widget")

class SettingsStore(context: Context) {
    private val appContext = context.applicationContext
    private val dataStore: DataStore<Preferences> = appContext.attendanceDataStore

    // userId is stored as a plain Int where 0 or below means no user; a missing key reads as 0 and
    // maps to null.
    val settings: Flow<AppSettings> = dataStore.data.map { prefs ->
        val rawUserId = prefs[USER_ID] ?: 0
        // An absent theme reads as ordinal 0, the first declared WidgetThemeKey, and an ordinal
        // past the last entry falls back to GRAPHITE. An unparsable dashboard string becomes null
        // rather than failing the flow.
        AppSettings(
            baseUrl = normalizeBaseUrl(prefs[BASE_URL] ?: ""),
            refreshMinutes = prefs[REFRESH_MINUTES] ?: 15,
            userId = rawUserId.takeIf { it > 0 },
            userName = prefs[USER_NAME] ?: "",
            userRole = prefs[USER_ROLE] ?: "",
            dashboard = WidgetDashboard.fromJsonOrNull(prefs[DASHBOARD_JSON]),
            lastError = prefs[LAST_ERROR],
            lastSuccessAtMillis = prefs[LAST_SUCCESS_AT],
            lastAttemptAtMillis = prefs[LAST_ATTEMPT_AT],
            themeKey = WidgetThemeKey.entries.getOrElse(prefs[THEME_KEY] ?: 0) { WidgetThemeKey.GRAPHITE },
        )
    }

    suspend fun saveConfig(baseUrl: String, refreshMinutes: Int) {
        dataStore.edit { prefs ->
            prefs[BASE_URL] = normalizeBaseUrl(baseUrl)
            // Intervals below 15 minutes are raised, so 5 becomes 15, which matches the read
            // default.
            prefs[REFRESH_MINUTES] = refreshMinutes.coerceAtLeast(15)
        }
    }

    suspend fun saveSession(user: AttendanceUser) {
        dataStore.edit { prefs ->
            prefs[USER_ID] = user.id
            prefs[USER_NAME] = user.name
            prefs[USER_ROLE] = user.role
            prefs.remove(LAST_ERROR)
        }
    }

    // This drops the user and cached dashboard data but keeps the base URL, refresh interval,
    // theme, last error and last attempt time.
    suspend fun clearSession() {
        dataStore.edit { prefs ->
            prefs.remove(USER_ID)
            prefs.remove(USER_NAME)
            prefs.remove(USER_ROLE)
            prefs.remove(DASHBOARD_JSON)
            prefs.remove(LAST_SUCCESS_AT)
        }
    }

    // The status timestamps are split between methods: an attempt stamps LAST_ATTEMPT_AT,
    // saveDashboard stamps LAST_SUCCESS_AT and clears the error, and saveError records the message
    // and stamps the attempt again.
    suspend fun markAttempt() {
        dataStore.edit { prefs ->
            prefs[LAST_ATTEMPT_AT] = System.currentTimeMillis()
        }
    }

    suspend fun saveDashboard(dashboard: WidgetDashboard) {
        dataStore.edit { prefs ->
            prefs[DASHBOARD_JSON] = dashboard.toJson()
            prefs[LAST_SUCCESS_AT] = System.currentTimeMillis()
            prefs.remove(LAST_ERROR)
        }
    }

    suspend fun saveError(message: String) {
        dataStore.edit { prefs ->
            prefs[LAST_ERROR] = message
            prefs[LAST_ATTEMPT_AT] = System.currentTimeMillis()
        }
    }

    suspend fun saveTheme(key: WidgetThemeKey) {
        dataStore.edit { prefs ->
            prefs[THEME_KEY] = key.ordinal
        }
    }

    companion object {
        const val DEFAULT_BASE_URL = "https://attendance.example/kq"

        fun normalizeBaseUrl(raw: String): String = BaseUrlNormalizer.normalize(raw)

        private val BASE_URL = stringPreferencesKey("base_url")
        private val REFRESH_MINUTES = intPreferencesKey("refresh_minutes")
        private val USER_ID = intPreferencesKey("user_id")
        private val USER_NAME = stringPreferencesKey("user_name")
        private val USER_ROLE = stringPreferencesKey("user_role")
        private val DASHBOARD_JSON = stringPreferencesKey("dashboard_json")
        private val LAST_ERROR = stringPreferencesKey("last_error")
        private val LAST_SUCCESS_AT = longPreferencesKey("last_success_at")
        private val LAST_ATTEMPT_AT = longPreferencesKey("last_attempt_at")
        private val THEME_KEY = intPreferencesKey("theme_key")
    }
}
