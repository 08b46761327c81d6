package app.ixvelia.mobile.core.ui

import androidx.compose.ui.graphics.Color

/** 品牌配色。 */
object IxveliaColors {
    // 品牌色
    val BrandBlack = Color(0xFF14181E)
    val BrandBlackStrong = Color(0xFF0B0D10)
    val BrandBlackSoft = Color(0xFF232933)
    val WarmWhite = Color(0xFFF4F6F8)
    val PureWhite = Color.White

    val BrandOrange = Color(0xFFF36A21)
    val BrandOrangePressed = Color(0xFFD95413)
    val BrandOrangeSoft = Color(0xFFFFF0E7)

    val Success = Color(0xFF3D8B65)
    val SuccessSoft = Color(0xFFEAF4EE)

    val Warning = Color(0xFFD89B32)
    val Danger = Color(0xFFD84A3A)

    // 浅色文字
    val TextPrimaryLight = Color(0xFF14181E)
    /**
     * TextPrimaryLight shares BrandBlack's value, but they are separate vals; editing one leaves
     * the other unchanged.
     */
    val TextSecondaryLight = Color(0xFF65707E)
    val TextTertiaryLight = Color(0xFF8C96A3)

    // 深色文字
    val TextPrimaryDark = Color(0xFFF2F4F7)
    val TextSecondaryDark = Color(0xFF9BA4B1)

    /**
     * Divider has one value for both themes; no dark variant exists here.
     */
    val Divider = Color(0xFFE0E5EC)

    // 深色模式卡片底色
    val DarkCard = Color(0xFF171B22)
}
