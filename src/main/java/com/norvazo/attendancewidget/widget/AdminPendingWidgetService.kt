package com.norvazo.attendancewidget.widget

import android.content.Intent
import android.widget.RemoteViewsService

/**
 * Hands the admin pending list its rows before Android 12, where the widget binds it by intent.
 */
class AdminPendingWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = AdminPendingViewsFactory(applicationContext)
}
