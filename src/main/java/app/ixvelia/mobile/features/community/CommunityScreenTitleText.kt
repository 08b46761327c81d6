package app.ixvelia.mobile.features.community

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import app.ixvelia.mobile.core.ui.IxveliaVisualsKt

private class CommunityScreenTitleText(
    private val name: String
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, i: Int) {
        // When i and 3 equals 2 and the composer allows skipping, the previous title is kept
        // without emitting it again.
        if ((i and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                238784061,
                i,
                -1,
                "app.ixvelia.mobile.features.community.CommunityScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CommunityScreen.kt:44)"
            )
        }
        // Mask 510 is 0b111111110, so only name is passed and all later arguments take their
        // defaults.
        IxveliaVisualsKt.IxveliaText_gnPwJLE(name, null, 0L, null, 0L, null, null, 0, 0, composer, 0, 510)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

}
