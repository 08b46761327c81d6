/*
 * Wraps PlanPreviewContent in a Material3 Surface.
 */
package app.ixvelia.mobile.core.ui

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable

@Composable
fun PlanPreviewSurface() = Surface {
    PlanPreviewContent()
}
