/*
 * Holds the app's shared sizing tokens: spacing steps, corner radii and layout sizes as Dp values,
 * and animation durations as const Int milliseconds.
 */
package app.ixvelia.mobile.core.ui

import androidx.compose.ui.unit.dp

object IxveliaDimensions {
    // 间距基线：4 / 8 / 12 / 16 / 20 / 24 / 32 / 40 / 48 / 64
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val page = 20.dp
    val xl = 24.dp
    val xxl = 32.dp
    val space40 = 40.dp
    val space48 = 48.dp
    val space64 = 64.dp

    // 圆角
    val cardRadius = 24.dp
    val buttonRadius = 18.dp
    val controlRadius = 14.dp

    // 尺寸
    val maxWidth = 600.dp
    val buttonHeight = 56.dp
    val trainingButtonHeight = 64.dp

    // 动效时长：按压 150ms，页面阶段切换 350ms，状态变化 220ms
    const val pressMillis = 150
    /**
     * Durations are Int milliseconds because tween takes durationMillis as an Int, as IxveliaCard
     * does with stateMillis.
     */
    const val stageMillis = 350
    /**
     * Drives IxveliaCard's animateContentSize tween.
     */
    const val stateMillis = 220
}
