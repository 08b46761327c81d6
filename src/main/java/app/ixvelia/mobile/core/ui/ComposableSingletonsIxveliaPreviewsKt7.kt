/*
 * Wraps the HistoryScreen preview from Kt6 in a Material3 Surface.
 */
package app.ixvelia.mobile.core.ui

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable

@Composable
fun ComposableSingletonsIxveliaPreviewsKt7() = Surface {
    ComposableSingletonsIxveliaPreviewsKt6()
}
