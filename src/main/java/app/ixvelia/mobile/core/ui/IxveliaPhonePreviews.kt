package app.ixvelia.mobile.core.ui

import androidx.compose.ui.tooling.preview.Preview

/**
 * 手机预览组合注解。
 */
@Preview(name = "浅色", showBackground = true, showSystemUi = false)
@Preview(name = "深色", showBackground = true, showSystemUi = false)
annotation class IxveliaPhonePreviews
