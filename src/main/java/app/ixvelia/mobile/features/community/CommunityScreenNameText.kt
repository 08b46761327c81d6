package app.ixvelia.mobile.features.community

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import app.ixvelia.mobile.core.ui.IxveliaText

@Composable
private fun CommunityScreenNameText(name: String) {
    // When i and 3 equals 2 and the composer allows skipping, the name already shown is kept.
    // Mask 510 is 0b111111110, so every argument after name takes its default, which is why
    // zeros and nulls fill them.
    IxveliaText(name)
}
