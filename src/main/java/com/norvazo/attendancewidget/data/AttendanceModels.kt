/*
 * Maps attendance records to and from org.json objects with snake_case keys, tolerating missing or
 * null fields when reading.
 */
package com.norvazo.attendancewidget.data

import org.json.JSONArray
import org.json.JSONObject

internal fun AttendanceRecord.toJson(): JSONObject {
    return JSONObject()
        .put("id", id)
        .put("user_id", userId)
        .put("user_name", userName)
        .put("date", date)
        .put("hours", hours)
        .put("reason", reason)
        .put("created_at", createdAt)
        .put("status", status)
        .put("admin_comment", adminComment)
}

/**
 * Missing fields become 0, 0.0 or an empty string, so a partial object still yields a record.
 */
internal fun JSONObject.toAttendanceRecord(): AttendanceRecord {
    return AttendanceRecord(
        id = optInt("id"),
        userName = optCleanString("user_name"),
        date = optCleanString("date"),
        hours = optDouble("hours", 0.0),
        reason = optCleanString("reason"),
        createdAt = optCleanString("created_at"),
        status = optCleanString("status"),
        adminComment = optCleanString("admin_comment"),
        userId = optInt("user_id", 0)
    )
}

/**
 * A null array gives an empty list, and entries that are not objects are skipped.
 */
internal fun <T> JSONArray?.toItems(parser: (JSONObject) -> T): List<T> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { index ->
        optJSONObject(index)?.let(parser)
    }
}

/**
 * A null or absent value gives an empty string rather than the text "null".
 */
fun JSONObject.optCleanString(name: String): String {
    return if (isNull(name)) "" else optString(name)
}
