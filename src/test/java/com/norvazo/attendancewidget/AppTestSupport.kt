package com.norvazo.attendancewidget

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.norvazo.attendancewidget.data.AppSettings
import com.norvazo.attendancewidget.data.AttendanceRepository
import com.norvazo.attendancewidget.data.AttendanceUser
import com.norvazo.attendancewidget.data.SettingsStore
import com.norvazo.attendancewidget.data.WidgetDashboard
import com.norvazo.attendancewidget.data.attendanceDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import stubs.AndroidKeyStoreStandIn

/**
 * What each test needs before the app's code runs: the device keystore stand-in, a WorkManager
 * that runs work on the calling thread, and settings emptied (the DataStore outlives a test).
 */
fun resetApp(): Context {
    AndroidKeyStoreStandIn.install()
    val context = ApplicationProvider.getApplicationContext<Context>()
    WorkManagerTestInitHelper.initializeTestWorkManager(
        context,
        Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
    )
    runBlocking { context.attendanceDataStore.edit { it.clear() } }
    return context
}

fun savedSettings(): AppSettings =
    runBlocking { SettingsStore(ApplicationProvider.getApplicationContext()).settings.first() }

/** Saves a session of user 7, "zhang", with this role and dashboard, as a refresh leaves them. */
fun saveLogin(role: String, dashboard: WidgetDashboard) = runBlocking {
    val settingsStore = SettingsStore(ApplicationProvider.getApplicationContext())
    settingsStore.saveSession(AttendanceUser(7, "zhang", role))
    settingsStore.saveDashboard(dashboard)
}

/** Logs in to the service stand-in, whose passwords are the account name and "123". */
fun loginAs(address: String, name: String) = runBlocking {
    AttendanceRepository(ApplicationProvider.getApplicationContext()).loginAndRefresh(address, name, "${name}123", 15)
}

/** Waits for work that the app hands to other threads (DataStore, widget and action scopes). */
fun eventually(timeoutMillis: Long = 10_000, check: () -> Unit) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        try {
            org.robolectric.shadows.ShadowLooper.idleMainLooper()
            return check()
        } catch (error: AssertionError) {
            if (System.currentTimeMillis() > end) throw error
            Thread.sleep(50)
        }
    }
}
