package app.ixvelia.mobile.features.community

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import app.ixvelia.mobile.core.ui.IxveliaVisualsKt

private class CommunityScreenNameText(
    private val name: String
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, i: Int) {
        // When i and 3 equals 2 and the composer allows skipping, the name already shown is kept.
        if ((i and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1738421785,
                i,
                -1,
                "app.ixvelia.mobile.features.community.CommunityScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CommunityScreen.kt:48)"
            )
        }
        // Mask 510 is 0b111111110, so every argument after name takes its default, which is why
        // zeros and nulls fill them.
        IxveliaVisualsKt.IxveliaText_gnPwJLE(name, null, 0L, null, 0L, null, null, 0, 0, composer, 0, 510)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

}
