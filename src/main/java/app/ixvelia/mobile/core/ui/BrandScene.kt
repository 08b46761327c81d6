/*
 * Draws a decorative scene: a Box stacks a canvas of three fading orange arcs behind a padded
 * column holding a white subtitle and a secondary-colored body line.
 */
package app.ixvelia.mobile.core.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

@Composable
fun BrandScene() {
    Box {
        // matchParentSize sizes the canvas to the Box only after the Column is measured, so the
        // arcs never make the layout larger.
        Canvas(Modifier.matchParentSize()) {
            // Each pass fades the arc and shifts it left. For i=0 the alpha is .35, for i=1 it is
            // .27 and for i=2 it is .19, and each arc sits 18dp further left than the last.
            repeat(3) { i ->
                drawArc(
                    IxveliaColors.brandOrange.copy(alpha = .35f - i * .08f),
                    210f,
                    150f,
                    false,
                    topLeft = Offset(size.width * .65f - i * 18.dp.toPx(), -40.dp.toPx()),
                    size = Size(150.dp.toPx(), 150.dp.toPx()),
                    style = Stroke(12.dp.toPx()),
                )
            }
        }
        Column(
            Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            IxveliaText("从静止，到行动", color = Color.White, style = IxveliaType.subtitle)
            IxveliaText("今天，把这一刻留给自己。", color = IxveliaColors.textSecondaryDark, style = IxveliaType.bodySmall)
        }
    }
}
