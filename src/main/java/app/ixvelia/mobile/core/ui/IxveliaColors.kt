package app.ixvelia.mobile.core.ui

import androidx.compose.ui.graphics.Color

/** 品牌配色。 */
object IxveliaColors {
    // 品牌色
    val brandBlack = Color(0xFF14181E)
    val brandBlackStrong = Color(0xFF0B0D10)
    val brandBlackSoft = Color(0xFF232933)
    val warmWhite = Color(0xFFF4F6F8)
    val pureWhite = Color.White

    val brandOrange = Color(0xFFF36A21)
    val brandOrangePressed = Color(0xFFD95413)
    val brandOrangeSoft = Color(0xFFFFF0E7)

    val success = Color(0xFF3D8B65)
    val successSoft = Color(0xFFEAF4EE)

    val warning = Color(0xFFD89B32)
    val danger = Color(0xFFD84A3A)

    // 浅色文字
    /**
     * textPrimaryLight shares brandBlack's value, but they are separate vals; editing one leaves
     * the other unchanged.
     */
    val textPrimaryLight = Color(0xFF14181E)
    val textSecondaryLight = Color(0xFF65707E)
    val textTertiaryLight = Color(0xFF8C96A3)

    // 深色文字
    val textPrimaryDark = Color(0xFFF2F4F7)
    val textSecondaryDark = Color(0xFF9BA4B1)

    /**
     * divider has one value for both themes; no dark variant exists here.
     */
    val divider = Color(0xFFE0E5EC)

    // 深色模式卡片底色
    val darkCard = Color(0xFF171B22)
}
