/*
 * Builds the app's standard card: a rounded, bordered Material3 Surface that takes its colors from
 * the current MaterialTheme and holds caller content in a padded Column. Its shadow follows the
 * LocalIxveliaDark flag.
 */
package app.ixvelia.mobile.core.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Card container: content stacks in a Column with 18dp padding and 12dp gaps, and size changes
 * animate over IxveliaDimensions.stateMillis (220ms).
 */
@Composable
fun IxveliaCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // The Surface uses this one shape for both the clip and the border, so changing cardRadius
    // changes both.
    val shape = RoundedCornerShape(IxveliaDimensions.cardRadius)
    val containerColor = MaterialTheme.colorScheme.surface
    val borderColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.75f)
    val isDarkTheme = LocalIxveliaDark.current
    // 浅色模式 1dp 阴影；深色模式无阴影，只靠描边区分卡片
    val elevation = if (isDarkTheme) 0.dp else 1.dp

    // tonalElevation stays at 0dp so Material3 adds no tint and the fill is exactly
    // colorScheme.surface. animateContentSize is chained after the caller's modifier.
    Surface(
        modifier = modifier.animateContentSize(
            animationSpec = tween(IxveliaDimensions.stateMillis)
        ),
        shape = shape,
        color = containerColor,
        border = BorderStroke(0.8.dp, borderColor),
        tonalElevation = 0.dp,
        shadowElevation = elevation
    ) {
        // The padding is applied inside the Surface, so it sits within the border and the clip.
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
            content = content
        )
    }
}
