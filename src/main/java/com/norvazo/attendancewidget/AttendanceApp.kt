/*
 * Registers, at process start, a runtime receiver for the device-unlock broadcast, and each unlock
 * asks the refresh worker for a throttled one-time attendance refresh.
 */
package com.norvazo.attendancewidget

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.core.content.ContextCompat

import com.norvazo.attendancewidget.worker.AttendanceRefreshWorker

class AttendanceApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Refresh attendance data when the user unlocks the device.
        val unlockReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                AttendanceRefreshWorker.enqueueOneTimeThrottled(applicationContext)
            }
        }
        // Because it is registered in code, the receiver only fires while the app process is
        // alive.
        ContextCompat.registerReceiver(
            this,
            unlockReceiver,
            IntentFilter(Intent.ACTION_USER_PRESENT),
            ContextCompat.RECEIVER_EXPORTED
        )
    }
}
