/*
 * Fills a column with sample training UI: a top bar, a timer given 102, and a GOOD pose status
 * line.
 */
package app.ixvelia.mobile.core.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.ixvelia.mobile.core.model.PoseQuality

@Composable
internal fun ColumnScope.TrainingPreviewContent() {
    IxveliaTopBar(title = "马步")
    IxveliaTimer(102)
    IxveliaTrainingStatus(PoseQuality.GOOD, "很好，保持")
}
