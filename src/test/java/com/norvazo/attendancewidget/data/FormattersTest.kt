/*
 * Pins the output of the data package's formatters, the status and kind labels, and
 * BaseUrlNormalizer on fixed inputs.
 */
package com.norvazo.attendancewidget.data

import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Test

class FormattersTest {
    private fun record(status: String) = AttendanceRecord(1, "a", "2026-01-02", 1.0, "", "", status)
    private fun pending(kind: String) = PendingItem(1, kind, "a", "2026-01-02", 1.0, "", "")

    @Test
    fun formatsHoursTimesAndMonths() {
        assertEquals("1.5", formatHours(1.5))
        // 2.04 rounds to 2.0, so no fraction is printed.
        assertEquals("2", formatHours(2.04))
        // 08:05 in Shanghai, so the expected string does not depend on the test machine's zone.
        val millis = ZonedDateTime.of(2026, 1, 2, 8, 5, 0, 0, ZoneId.of("Asia/Shanghai")).toInstant().toEpochMilli()
        assertEquals("08:05", formatWidgetTime(millis))
        assertEquals("", formatWidgetTime(null))
        assertEquals("2026年1月", formatMonthLabel(LocalDate.of(2026, 1, 20)))
    }

    @Test
    fun namesStatusesAndKinds() {
        // An unknown status is expected to pass through as its raw value.
        assertEquals(listOf("待审批", "已通过", "已驳回", "other"), listOf("pending", "approved", "rejected", "other").map { record(it).statusText })
        assertEquals("调休", pending("time_off").kindText)
        assertEquals("加班", pending("overtime").kindText)
    }

    @Test
    fun normalizesBaseUrls() {
        // A trailing /api/ or slash and surrounding spaces are expected to be stripped; blank
        // input and the http address below fall back to DEFAULT_BASE_URL.
        assertEquals("https://host/kq", BaseUrlNormalizer.normalize("https://host/kq/api/"))
        assertEquals("https://host/kq", BaseUrlNormalizer.normalize(" https://host/kq/ "))
        assertEquals(BaseUrlNormalizer.DEFAULT_BASE_URL, BaseUrlNormalizer.normalize("http://attendance.example:3000/kq/"))
        assertEquals(BaseUrlNormalizer.DEFAULT_BASE_URL, BaseUrlNormalizer.normalize(""))
    }
}
