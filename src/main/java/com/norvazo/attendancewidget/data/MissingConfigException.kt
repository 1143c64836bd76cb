/*
 * Signals missing configuration, so handlers for IllegalStateException also catch it.
 */
package com.norvazo.attendancewidget.data

class MissingConfigException(message: String) : IllegalStateException(message)
