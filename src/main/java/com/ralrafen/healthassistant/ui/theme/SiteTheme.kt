package com.ralrafen.healthassistant.ui.theme

import kotlinx.serialization.Serializable

/**
 * 主题调色板的结构化协议：模式（缺省为 "system"）及 light / dark 两套配色。
 */
@Serializable
data class SiteTheme(
    val mode: String = "system",
    val light: SitePalette,
    val dark: SitePalette,
)
