package com.norvazo.attendancewidget.widget

/**
 * 위젯 테마 — 색/배경 drawable 묶음.
 */
data class WidgetTheme(
    val bg: Int,          // 위젯 배경
    val fg: Int,          // 제목/본문 중요
    val body: Int,        // 본문
    val sub: Int,         // 보조
    val chip: Int,        // 칩/카드 배경
    val line: Int,        // 구분선/테두리
    val teal: Int,
    val tealBg: Int,
    val amber: Int,
    val amberBg: Int,
    val blue: Int,
    val slate: Int,
    val red: Int,
    val redBg: Int,
    val pending: Int,     // 결재 대기 강조
    val approve: Int,     // 승인 버튼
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
