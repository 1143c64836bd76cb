/*
 * Builds RemoteViews rows for two admin widget lists: one schedule row per AdminShiftDayRow and
 * one pending-approval row per PendingItem, coloured from a WidgetTheme. Both hide the divider at
 * position 0. Clicks use fill-in intents, which Android merges into the collection's
 * pending-intent template. Pending rows carry the kind, id and approval flag under
 * AttendanceWidgetUpdater's extra keys. pendingStableId derives an id from each item's kind and
 * id, so the same item keeps the same id across reloads.
 */
package com.norvazo.attendancewidget.widget

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.RemoteViews
import com.norvazo.attendancewidget.R
import com.norvazo.attendancewidget.data.AdminShiftDayRow
import com.norvazo.attendancewidget.data.PendingItem
import com.norvazo.attendancewidget.data.formatHours
import com.norvazo.attendancewidget.data.formatShortDate

object AdminListItemViews {
    fun buildScheduleItem(
        context: Context,
        row: AdminShiftDayRow,
        position: Int,
        theme: WidgetTheme,
    ): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.admin_shift_list_item)
        // The divider appears only above the second and later rows, so separators sit between rows
        // and never above the first.
        views.setViewVisibility(R.id.shift_item_divider, if (position == 0) GONE else VISIBLE)
        views.setInt(R.id.shift_item_divider, "setBackgroundColor", theme.line)

        views.setTextViewText(R.id.shift_item_date, row.dateLabel)
        // Today's date and weekday are drawn in teal so the current day stands out.
        views.setTextColor(R.id.shift_item_date, if (row.isToday) theme.teal else theme.fg)
        views.setTextViewText(R.id.shift_item_weekday, row.weekdayLabel)
        views.setTextColor(R.id.shift_item_weekday, if (row.isToday) theme.teal else theme.sub)
        // The weekday is hidden when its label is blank, which happens when the row's date could
        // not be parsed.
        views.setViewVisibility(
            R.id.shift_item_weekday,
            if (row.weekdayLabel.isNotBlank()) VISIBLE else GONE,
        )

        // bindShiftGroup hides each of the four groups whose names are empty, so a day with only
        // rest entries shows just the rest group.
        bindShiftGroup(
            views = views,
            groupId = R.id.shift_group_day,
            badgeId = R.id.shift_badge_day,
            namesId = R.id.shift_names_day,
            badgeText = "白",
            names = row.dayNames,
            badgeColor = theme.teal,
            badgeDrawable = theme.tealTagDrawable,
            namesColor = theme.body,
        )
        bindShiftGroup(
            views = views,
            groupId = R.id.shift_group_night,
            badgeId = R.id.shift_badge_night,
            namesId = R.id.shift_names_night,
            badgeText = "晚",
            names = row.nightNames,
            badgeColor = theme.blue,
            badgeDrawable = theme.blueTagDrawable,
            namesColor = theme.body,
        )
        bindShiftGroup(
            views = views,
            groupId = R.id.shift_group_rest,
            badgeId = R.id.shift_badge_rest,
            namesId = R.id.shift_names_rest,
            badgeText = "休",
            names = row.restNames,
            badgeColor = theme.slate,
            badgeDrawable = theme.slateTagDrawable,
            namesColor = theme.body,
        )
        // Unlike the fixed single-character badges above, the other group's badge text comes from
        // row.otherLabel.
        bindShiftGroup(
            views = views,
            groupId = R.id.shift_group_other,
            badgeId = R.id.shift_badge_other,
            namesId = R.id.shift_names_other,
            badgeText = row.otherLabel,
            names = row.otherNames,
            badgeColor = theme.amber,
            badgeDrawable = theme.amberTagDrawable,
            namesColor = theme.body,
        )

        // An empty fill-in intent makes the row clickable without adding any extras to the
        // template.
        views.setOnClickFillInIntent(R.id.shift_item_root, Intent())
        return views
    }

    fun buildPendingItem(
        context: Context,
        item: PendingItem,
        position: Int,
        theme: WidgetTheme,
        openAppPendingIntent: PendingIntent? = null,
    ): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.admin_pending_list_item)
        views.setViewVisibility(R.id.pending_item_divider, if (position == 0) GONE else VISIBLE)
        views.setInt(R.id.pending_item_divider, "setBackgroundColor", theme.line)

        // Only the kind "time_off" gets amber styling; any other kind is shown in teal.
        val isTimeOff = item.kind == "time_off"
        views.setTextViewText(R.id.pending_item_kind, item.kindText)
        views.setTextColor(R.id.pending_item_kind, if (isTimeOff) theme.amber else theme.teal)
        views.setInt(
            R.id.pending_item_kind,
            "setBackgroundResource",
            if (isTimeOff) theme.amberTagDrawable else theme.tealTagDrawable,
        )

        // The title reads "name · short date · hours h", with the date and hours formatted by
        // formatShortDate and formatHours.
        views.setTextViewText(
            R.id.pending_item_title,
            "${item.userName} · ${formatShortDate(item.date)} · ${formatHours(item.hours)}h",
        )
        views.setTextColor(R.id.pending_item_title, theme.fg)
        // A blank reason is replaced with "无事由" so the line never shows up empty.
        views.setTextViewText(R.id.pending_item_reason, item.reason.ifBlank { "无事由" })
        views.setTextColor(R.id.pending_item_reason, theme.sub)

        views.setTextColor(R.id.pending_item_approve, theme.approve)
        views.setInt(R.id.pending_item_approve, "setBackgroundResource", theme.approveBtnDrawable)
        views.setTextColor(R.id.pending_item_reject, theme.red)
        views.setInt(R.id.pending_item_reject, "setBackgroundResource", theme.rejectBtnDrawable)

        // setOnClickResponse and RemoteResponse exist only from API 31. On older versions, or when
        // no intent is given, the info area gets no click handler of its own.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && openAppPendingIntent != null) {
            views.setOnClickResponse(
                R.id.pending_item_info,
                RemoteViews.RemoteResponse.fromPendingIntent(openAppPendingIntent),
            )
        }

        // The approve and reject intents carry the same kind and id and differ only in
        // EXTRA_APPROVED.
        views.setOnClickFillInIntent(
            R.id.pending_item_approve,
            Intent()
                .putExtra(AttendanceWidgetUpdater.EXTRA_PENDING_KIND, item.kind)
                .putExtra(AttendanceWidgetUpdater.EXTRA_PENDING_ID, item.id)
                .putExtra(AttendanceWidgetUpdater.EXTRA_APPROVED, true),
        )
        views.setOnClickFillInIntent(
            R.id.pending_item_reject,
            Intent()
                .putExtra(AttendanceWidgetUpdater.EXTRA_PENDING_KIND, item.kind)
                .putExtra(AttendanceWidgetUpdater.EXTRA_PENDING_ID, item.id)
                .putExtra(AttendanceWidgetUpdater.EXTRA_APPROVED, false),
        )
        return views
    }

    // Kind flag in the high 32 bits, low 32 bits of the id below it.
    fun pendingStableId(item: PendingItem): Long {
        // time_off items get prefix 1 and every other kind gets 2. For example, time_off id 5
        // gives (1 shl 32) or 5 = 4294967301.
        val prefix = if (item.kind == "time_off") 1L else 2L
        // The mask keeps only the low 32 bits of the id, so a negative id such as -1 becomes
        // 0xffffffff instead of sign-extending into the prefix bits.
        return (prefix shl 32) or (item.id.toLong() and 0xffffffffL)
    }

    private fun bindShiftGroup(
        views: RemoteViews,
        groupId: Int,
        badgeId: Int,
        namesId: Int,
        badgeText: String,
        names: String,
        badgeColor: Int,
        badgeDrawable: Int,
        namesColor: Int,
    ) {
        // A blank names string hides the whole group and leaves the badge unset.
        if (names.isBlank()) {
            views.setViewVisibility(groupId, GONE)
            return
        }
        views.setViewVisibility(groupId, VISIBLE)
        views.setTextViewText(badgeId, badgeText)
        views.setTextColor(badgeId, badgeColor)
        views.setInt(badgeId, "setBackgroundResource", badgeDrawable)
        views.setTextViewText(namesId, names)
        views.setTextColor(namesId, namesColor)
    }
}
