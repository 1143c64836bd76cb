/*
 * Cleans a server address typed by the user into a base URL with no trailing slashes or "/api"
 * suffix. Blank input and a fixed set of older addresses fall back to DEFAULT_BASE_URL, and any
 * other value is returned as cleaned.
 */
package com.norvazo.attendancewidget.data

object BaseUrlNormalizer {
    const val DEFAULT_BASE_URL = "https://attendance.example/kq"

    fun normalize(raw: String): String {
        // Slashes are trimmed first so that input ending in "/api/" still matches the loop below.
        var normalized = raw.trim().trimEnd('/')
        // Strip any number of trailing "/api" segments
        while (normalized.endsWith("/api", ignoreCase = true)) {
            // For example, "x/kq/api//api" loses one "/api" and its slashes on each pass and ends
            // as "x/kq".
            normalized = normalized.dropLast(4).trimEnd('/')
        }
        // Known legacy addresses are mapped to the default base URL
        return when {
            // This also covers input that was only spaces, slashes or "/api" segments.
            normalized.isBlank() -> DEFAULT_BASE_URL
            normalized.equals("http://attendance.example:3000", ignoreCase = true) -> DEFAULT_BASE_URL
            normalized.equals("http://attendance.example:3000/kq", ignoreCase = true) -> DEFAULT_BASE_URL
            normalized.equals("https://attendance.example:3000", ignoreCase = true) -> DEFAULT_BASE_URL
            normalized.equals("https://attendance.example:3000/kq", ignoreCase = true) -> DEFAULT_BASE_URL
            normalized.equals("http://attendance.example", ignoreCase = true) -> DEFAULT_BASE_URL
            normalized.equals("https://attendance.example", ignoreCase = true) -> DEFAULT_BASE_URL
            else -> normalized
        }
    }
}
