package app.ixvelia.mobile.features.community

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import app.ixvelia.mobile.core.ui.IxveliaText

@Composable
private fun CommunityScreenTitleText(name: String) {
    // When i and 3 equals 2 and the composer allows skipping, the previous title is kept
    // without emitting it again.
    // Mask 510 is 0b111111110, so only name is passed and all later arguments take their
    // defaults.
    IxveliaText(name)
}
