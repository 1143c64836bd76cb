package com.norvazo.attendancewidget.widget

/**
 * A widget theme: its colours and its background drawables.
 */
data class WidgetTheme(
    val bg: Int,          // widget background
    val fg: Int,          // titles and key figures
    val body: Int,        // body text
    val sub: Int,         // secondary text
    val chip: Int,        // chip and card background
    val line: Int,        // dividers and borders
    val teal: Int,
    val tealBg: Int,
    val amber: Int,
    val amberBg: Int,
    val blue: Int,
    val slate: Int,
    val red: Int,
    val redBg: Int,
    val pending: Int,     // pending-approval accent
    val approve: Int,     // approve button
    val approveBg: Int,

    val bgDrawable: Int,
    val chipDrawable: Int,
    val subcardDrawable: Int,
    val pillDrawable: Int,
    val accentPillDrawable: Int,
    val okCircleDrawable: Int,
    val tealTagDrawable: Int,
    val amberTagDrawable: Int,
    val blueTagDrawable: Int,
    val slateTagDrawable: Int,
    val refreshDrawable: Int,
    val tealBtnDrawable: Int,
    val amberBtnDrawable: Int,
    val approveBtnDrawable: Int,
    val rejectBtnDrawable: Int,
)
