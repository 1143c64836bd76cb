/*
 * Serializes the widget's cached dashboard to a JSON string and rebuilds it from one, using
 * org.json. toJson writes the stats, shifts, pending items and the two recent record lists under
 * snake_case keys, and fromJsonOrNull reads the same keys back. SettingsStore stores the string
 * and parses it on every settings emission, so both sides must stay in step.
 */
package com.norvazo.attendancewidget.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Every field has a default, so a dashboard built with no arguments holds zero stats and empty
 * lists.
 */
data class WidgetDashboard(
    val stats: MonthlyStats = MonthlyStats(),
    val shifts: List<ShiftItem> = emptyList(),
    val pendingItems: List<PendingItem> = emptyList(),
    val recentTimeOffItems: List<AttendanceRecord> = emptyList(),
    val recentOvertimeItems: List<AttendanceRecord> = emptyList(),
) {
    /**
     * Key names here must match the ones read in fromJsonOrNull exactly; a stats key renamed on
     * one side silently reads back as its default of 0 or 0.0 instead of failing.
     */
    fun toJson(): String =
        JSONObject()
            .put(
                "stats",
                JSONObject()
                    .put("month_label", stats.monthLabel)
                    .put("user_count", stats.userCount)
                    .put("overtime_hours", stats.overtimeHours)
                    .put("time_off_hours", stats.timeOffHours)
                    .put("pending_overtime_count", stats.pendingOvertimeCount)
                    .put("pending_time_off_count", stats.pendingTimeOffCount),
            )
            .put(
                "shifts",
                JSONArray().apply {
                    // Each shift is written as a flat object, in list order.
                    shifts.forEach { item ->
                        put(
                            JSONObject()
                                .put("id", item.id)
                                .put("date", item.date)
                                .put("shift_type", item.shiftType)
                                .put("note", item.note)
                                .put("user_name", item.userName),
                        )
                    }
                },
            )
            .put(
                "pending_items",
                JSONArray().apply {
                    pendingItems.forEach { item ->
                        put(
                            JSONObject()
                                .put("id", item.id)
                                .put("kind", item.kind)
                                .put("user_name", item.userName)
                                .put("date", item.date)
                                .put("hours", item.hours)
                                .put("reason", item.reason)
                                .put("created_at", item.createdAt),
                        )
                    }
                },
            )
            .put(
                "recent_timeoff_items",
                JSONArray().apply {
                    // The record lists delegate to AttendanceRecord.toJson and are read back
                    // through toAttendanceRecord, so that pair sets the format of each record.
                    recentTimeOffItems.forEach { put(it.toJson()) }
                },
            )
            .put(
                "recent_overtime_items",
                JSONArray().apply {
                    recentOvertimeItems.forEach { put(it.toJson()) }
                },
            )
            .toString()

    companion object {
        fun fromJsonOrNull(raw: String?): WidgetDashboard? {
            // Null, empty and whitespace-only strings return null before any parsing.
            if (raw.isNullOrBlank()) return null

            // Any exception thrown while parsing, including one from a malformed string or from a
            // record conversion, produces null instead of a partial dashboard.
            return runCatching {
                val json = JSONObject(raw)
                // A missing or non-object stats entry becomes an empty object, so each stat reads
                // its default; for example, an absent overtime_hours gives 0.0.
                val stats = json.optJSONObject("stats") ?: JSONObject()
                // Item ids use optInt without a default, which yields 0 when the key is missing or
                // not numeric.
                WidgetDashboard(
                    stats = MonthlyStats(
                        monthLabel = stats.optCleanString("month_label"),
                        userCount = stats.optInt("user_count", 0),
                        overtimeHours = stats.optDouble("overtime_hours", 0.0),
                        timeOffHours = stats.optDouble("time_off_hours", 0.0),
                        pendingOvertimeCount = stats.optInt("pending_overtime_count", 0),
                        pendingTimeOffCount = stats.optInt("pending_time_off_count", 0),
                    ),
                    shifts = json.optJSONArray("shifts").toItems { item ->
                        ShiftItem(
                            id = item.optInt("id"),
                            date = item.optCleanString("date"),
                            shiftType = item.optCleanString("shift_type"),
                            note = item.optCleanString("note"),
                            userName = item.optCleanString("user_name"),
                        )
                    },
                    pendingItems = json.optJSONArray("pending_items").toItems { item ->
                        PendingItem(
                            id = item.optInt("id"),
                            kind = item.optCleanString("kind"),
                            userName = item.optCleanString("user_name"),
                            date = item.optCleanString("date"),
                            hours = item.optDouble("hours", 0.0),
                            reason = item.optCleanString("reason"),
                            createdAt = item.optCleanString("created_at"),
                        )
                    },
                    recentTimeOffItems = json.optJSONArray("recent_timeoff_items").toItems { item ->
                        item.toAttendanceRecord()
                    },
                    recentOvertimeItems = json.optJSONArray("recent_overtime_items").toItems { item ->
                        item.toAttendanceRecord()
                    },
                )
            }.getOrNull()
        }
    }
}
