/*
 * Wraps HistoryPreviewContent in a Material3 Surface.
 */
package app.ixvelia.mobile.core.ui

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable

@Composable
fun HistoryPreviewSurface() = Surface {
    HistoryPreviewContent()
}
