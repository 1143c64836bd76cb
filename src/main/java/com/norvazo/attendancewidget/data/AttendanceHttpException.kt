/*
 * An IOException that also carries the HTTP status code.
 */
package com.norvazo.attendancewidget.data

import java.io.IOException

class AttendanceHttpException(val statusCode: Int, message: String) : IOException(message)
