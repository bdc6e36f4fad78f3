package com.ralrafen.healthassistant.ui.theme

import kotlinx.serialization.Serializable

/**
 * 单个模式（light / dark）的配色，共 9 个颜色值。
 *
 * 角色：
 *  - accent       : 强调色
 *  - onAccent     : accent 之上的前景
 *  - bg           : 页面背景
 *  - surface      : 表面
 *  - surfaceVariant: 细分表面
 *  - border       : 分隔线 / 描边
 *  - text         : 主文字
 *  - textSub      : 次级文字
 *  - textMuted    : 弱化文字
 */
@Serializable
data class SitePalette(
    val accent: String,
    val onAccent: String,
    val bg: String,
    val surface: String,
    val surfaceVariant: String,
    val border: String,
    val text: String,
    val textSub: String,
    val textMuted: String,
) {
    /** 所有颜色值都须匹配 [SiteThemeRules.HEX]。 */
    fun isValid(): Boolean = listOf(
        accent, onAccent, bg, surface, surfaceVariant, border, text, textSub, textMuted,
    ).all { SiteThemeRules.HEX.matches(it) }
}
