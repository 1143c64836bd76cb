package com.norvazo.attendancewidget.data

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * The delegate keeps one DataStore per process for the "attendance_widget" file.
 */
internal val Context.attendanceDataStore: DataStore<Preferences> by preferencesDataStore(name = "attendance_widget")
