/*
 * Wraps the PlanScreen preview from Kt4 in a Material3 Surface.
 */
package app.ixvelia.mobile.core.ui

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable

@Composable
fun ComposableSingletonsIxveliaPreviewsKt5() = Surface {
    ComposableSingletonsIxveliaPreviewsKt4()
}
