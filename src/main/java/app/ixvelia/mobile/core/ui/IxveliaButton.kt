/*
 * Draws a Material3 button whose look is computed from the variant, the large flag, the dark-mode
 * local and the live pressed state. One MutableInteractionSource is shared: the Button writes
 * press events into it and collectIsPressedAsState reads them back, so the background colour and
 * the scale both animate while a finger is down. A click plays haptic feedback first and then
 * calls onClick. The label is wrapped in a CompositionLocal flag that is true only for a large
 * Primary button.
 */
package app.ixvelia.mobile.core.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun IxveliaButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: ButtonVariant = ButtonVariant.Primary,
    large: Boolean = false,
    enabled: Boolean = true,
) {
    // 是否暗色模式（决定非 large 主按钮的底色和文字色）
    val isDark = LocalIxveliaDark.current

    // 交互状态：按下态（用于反馈变色和缩放）
    val interactionSource = remember { MutableInteractionSource() }
    // This stays false unless the same source is handed to Button below; once it is, a press sets
    // it true and a release or cancel sets it back to false.
    val isPressed by interactionSource.collectIsPressedAsState()

    // 按钮底色：
    //   - Primary + large(全宽主按钮)：按下时用品牌色 Orange Pressed → 松开回到 Orange
    //   - Primary + !large：亮色 brandBlack / 暗色 textPrimaryDark
    //   - 其他(次按钮等)：Transparent
    // 用 animateColorAsState 做 0.15s 渐变反馈
    val backgroundColor by animateColorAsState(
        targetValue = when (variant) {
            ButtonVariant.Primary -> {
                if (large) {
                    // Only this branch depends on isPressed, so a large Primary button both
                    // darkens and shrinks when pressed, while every other button only shrinks.
                    if (isPressed) IxveliaColors.brandOrangePressed else IxveliaColors.brandOrange
                } else {
                    // 非 large 主按钮：不随按压变色
                    // 暗色模式下改用 textPrimaryDark
                    if (isDark) IxveliaColors.textPrimaryDark else IxveliaColors.brandBlack
                }
            }
            else -> Color.Transparent
        },
        animationSpec = tween(durationMillis = IxveliaDimensions.pressMillis),
        label = "按钮反馈",
    )

    // 按压缩放动画：
    //   - 按下：缩小到 0.96
    //   - 松开：回到 1.0
    // 用 animateFloatAsState 做 0.15s 缩放，与色彩反馈同步
    val scale by animateFloatAsState(
        targetValue = if (isPressed) 0.96f else 1.0f,
        animationSpec = tween(durationMillis = IxveliaDimensions.pressMillis),
        label = "按压缩放",
    )

    // 按钮文字颜色：
    //   - Primary + !large 且暗色：brandBlack
    //   - 其余 Primary：warmWhite
    //   - Secondary(次按钮)：onBackground
    //   - 危险变体(删除等)：警示色
    val contentColor = when (variant) {
        ButtonVariant.Primary -> if (!large && isDark) IxveliaColors.brandBlack
            else IxveliaColors.warmWhite
        ButtonVariant.Secondary -> MaterialTheme.colorScheme.onBackground
        // Danger falls into the Transparent background branch above and gets no border, so this
        // text colour is what marks it.
        ButtonVariant.Danger -> IxveliaColors.danger
        else -> MaterialTheme.colorScheme.onBackground
    }

    // 触觉反馈：点击按钮时微振动
    val haptic = androidx.compose.ui.platform.LocalHapticFeedback.current

    // Only the container and content colours are overridden, so when enabled is false the Button
    // uses the ButtonDefaults disabled colours and the animated background is not shown.
    Button(
        onClick = {
            haptic.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.TextHandleMove)
            onClick()
        },
        modifier = modifier
            .scale(scale)                     // 按压缩放动画（0.96f）
            .heightIn(min = if (large) IxveliaDimensions.buttonHeight else 52.dp),
        enabled = enabled,
        shape = androidx.compose.foundation.shape.RoundedCornerShape(IxveliaDimensions.buttonRadius),
        colors = ButtonDefaults.buttonColors(
            containerColor = backgroundColor,
            contentColor = contentColor,
        ),
        border = if (variant == ButtonVariant.Secondary) {
            // Only Secondary gets an outline, because its background is also transparent.
            androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
        } else null,
        contentPadding = androidx.compose.foundation.layout.PaddingValues(
            horizontal = 20.dp,
            vertical = 12.dp,
        ),
        interactionSource = interactionSource,
    ) {
        // large 主按钮时通过 LocalBrandOnAccent 告知文字处于品牌色底上
        CompositionLocalProvider(LocalBrandOnAccent provides (large && variant == ButtonVariant.Primary)) {
            // Being inside the provider, only this text sees the accent flag, which is true for a
            // large Primary and false for every other combination.
            IxveliaText(
                text = text,
                style = IxveliaType.buttonText,
            )
        }
    }
}
