/*
 * Holds three fixed WidgetTheme values built once as top-level vals, plus a function that picks
 * one of them by WidgetThemeKey. Each value pairs a colour palette with drawable resource IDs, and
 * each ID's name ends in the same theme suffix as the value that holds it. The colours are parsed
 * from hex strings with Color.parseColor when the top-level properties are first initialised, so a
 * malformed literal would throw an IllegalArgumentException at that point rather than at draw
 * time. Callers hold a key and call resolveTheme to get the shared instance; no theme is built per
 * call.
 */
package com.norvazo.attendancewidget.widget

import android.graphics.Color

import com.norvazo.attendancewidget.R

/**
 * The three widget themes.
 * Graphite = muted dark, Warm = light cream, Navy = deep navy.
 * Each theme has its own background drawables (`@drawable/widget_bg_navy` etc.) and colour palette.
 */
val GRAPHITE = WidgetTheme(
    bg = Color.parseColor("#1E2027"),
    fg = Color.parseColor("#ECEEF4"),
    body = Color.parseColor("#C5CAD6"),
    sub = Color.parseColor("#7D8699"),
    chip = Color.parseColor("#15171D"),
    line = Color.parseColor("#262936"),
    teal = Color.parseColor("#5EEAD4"),
    tealBg = Color.parseColor("#122F29"),
    amber = Color.parseColor("#FBBF24"),
    amberBg = Color.parseColor("#2E220E"),
    blue = Color.parseColor("#60A5FA"),
    slate = Color.parseColor("#94A3B8"),
    red = Color.parseColor("#F87171"),
    redBg = Color.parseColor("#321C1E"),
    pending = Color.parseColor("#A78BFA"),
    approve = Color.parseColor("#5EEAD4"),
    approveBg = Color.parseColor("#1E3A2F"),

    bgDrawable = R.drawable.widget_bg_graphite,
    chipDrawable = R.drawable.widget_chip_graphite,
    subcardDrawable = R.drawable.widget_subcard_graphite,
    pillDrawable = R.drawable.widget_pill_graphite,
    accentPillDrawable = R.drawable.widget_accent_pill_graphite,
    okCircleDrawable = R.drawable.widget_ok_circle_graphite,
    tealTagDrawable = R.drawable.widget_teal_tag_graphite,
    amberTagDrawable = R.drawable.widget_amber_tag_graphite,
    blueTagDrawable = R.drawable.widget_blue_tag_graphite,
    slateTagDrawable = R.drawable.widget_slate_tag_graphite,
    refreshDrawable = R.drawable.widget_refresh_graphite,
    tealBtnDrawable = R.drawable.widget_teal_btn_graphite,
    amberBtnDrawable = R.drawable.widget_amber_btn_graphite,
    approveBtnDrawable = R.drawable.widget_approve_btn_graphite,
    rejectBtnDrawable = R.drawable.widget_reject_btn_graphite,
)

/**
 * WARM fills the same fields as GRAPHITE, so code that reads a theme works the same whichever one
 * it gets. Here approveBg and tealBg use the same hex string, so approve and teal backgrounds look
 * the same in this theme.
 */
val WARM = WidgetTheme(
    bg = Color.parseColor("#F7F6F3"),
    fg = Color.parseColor("#1C1B18"),
    body = Color.parseColor("#3F3C36"),
    sub = Color.parseColor("#827C72"),
    chip = Color.parseColor("#ECEAE3"),
    line = Color.parseColor("#DFDCD3"),
    teal = Color.parseColor("#157A5A"),
    tealBg = Color.parseColor("#D5F3E6"),
    amber = Color.parseColor("#B45309"),
    amberBg = Color.parseColor("#FCEBC8"),
    blue = Color.parseColor("#1D4ED8"),
    slate = Color.parseColor("#4B5563"),
    red = Color.parseColor("#B91C1C"),
    redBg = Color.parseColor("#FADBD8"),
    pending = Color.parseColor("#6D28D9"),
    approve = Color.parseColor("#0F6B4E"),
    approveBg = Color.parseColor("#D5F3E6"),

    bgDrawable = R.drawable.widget_bg_warm,
    chipDrawable = R.drawable.widget_chip_warm,
    subcardDrawable = R.drawable.widget_subcard_warm,
    pillDrawable = R.drawable.widget_pill_warm,
    accentPillDrawable = R.drawable.widget_accent_pill_warm,
    okCircleDrawable = R.drawable.widget_ok_circle_warm,
    tealTagDrawable = R.drawable.widget_teal_tag_warm,
    amberTagDrawable = R.drawable.widget_amber_tag_warm,
    blueTagDrawable = R.drawable.widget_blue_tag_warm,
    slateTagDrawable = R.drawable.widget_slate_tag_warm,
    refreshDrawable = R.drawable.widget_refresh_warm,
    tealBtnDrawable = R.drawable.widget_teal_btn_warm,
    amberBtnDrawable = R.drawable.widget_amber_btn_warm,
    approveBtnDrawable = R.drawable.widget_approve_btn_warm,
    rejectBtnDrawable = R.drawable.widget_reject_btn_warm,
)

/**
 * In NAVY, teal and approve share one colour string, and blue and slate use the same values as in
 * GRAPHITE. Only the palette and the navy-suffixed drawables set this theme apart.
 */
val NAVY = WidgetTheme(
    bg = Color.parseColor("#0F172A"),
    fg = Color.parseColor("#F1F5F9"),
    body = Color.parseColor("#CBD5E1"),
    sub = Color.parseColor("#7B8FA8"),
    chip = Color.parseColor("#17233A"),
    line = Color.parseColor("#243451"),
    teal = Color.parseColor("#38BDF8"),
    tealBg = Color.parseColor("#0C2E4A"),
    amber = Color.parseColor("#FB923C"),
    amberBg = Color.parseColor("#3A1F0D"),
    blue = Color.parseColor("#60A5FA"),
    slate = Color.parseColor("#94A3B8"),
    red = Color.parseColor("#FCA5A5"),
    redBg = Color.parseColor("#3E151B"),
    pending = Color.parseColor("#C084FC"),
    approve = Color.parseColor("#38BDF8"),
    approveBg = Color.parseColor("#0C4A6E"),

    bgDrawable = R.drawable.widget_bg_navy,
    chipDrawable = R.drawable.widget_chip_navy,
    subcardDrawable = R.drawable.widget_subcard_navy,
    pillDrawable = R.drawable.widget_pill_navy,
    accentPillDrawable = R.drawable.widget_accent_pill_navy,
    okCircleDrawable = R.drawable.widget_ok_circle_navy,
    tealTagDrawable = R.drawable.widget_teal_tag_navy,
    amberTagDrawable = R.drawable.widget_amber_tag_navy,
    blueTagDrawable = R.drawable.widget_blue_tag_navy,
    slateTagDrawable = R.drawable.widget_slate_tag_navy,
    refreshDrawable = R.drawable.widget_refresh_navy,
    tealBtnDrawable = R.drawable.widget_teal_btn_navy,
    amberBtnDrawable = R.drawable.widget_amber_btn_navy,
    approveBtnDrawable = R.drawable.widget_approve_btn_navy,
    rejectBtnDrawable = R.drawable.widget_reject_btn_navy,
)

/**
 * Maps a key to its widget theme.
 */
fun resolveTheme(key: WidgetThemeKey): WidgetTheme {
    // GRAPHITE has no branch of its own and is reached through else. Any enum constant without an
    // explicit branch therefore gets GRAPHITE, including any constant later added to
    // WidgetThemeKey. Because of the else, the compiler does not flag a missing branch when a
    // constant is added.
    return when (key) {
        // The branches return the top-level instances themselves. For example, two calls with
        // WidgetThemeKey.WARM return the same WARM reference, not a copy.
        WidgetThemeKey.WARM -> WARM
        // NAVY maps to its own val, and only GRAPHITE and unlisted keys reach the fallback below.
        WidgetThemeKey.NAVY -> NAVY
        else -> GRAPHITE
    }
}
