package app.ixvelia.mobile.features.community

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import app.ixvelia.mobile.core.ui.IxveliaColors
import app.ixvelia.mobile.core.ui.IxveliaVisualsKt
import org.json.JSONObject

/**
 * Like row: icon 13 in brand orange when the post is liked, otherwise in the theme's
 * onSurfaceVariant, followed by the label.
 */
private class CommunityPostLikesButton(
    private val post: JSONObject
) : Function3<RowScope, Composer, Int, Unit> {

    override fun invoke(rowScope: RowScope, composer: Composer, i: Int) {
        if ((i and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1023056560,
                i,
                -1,
                "app.ixvelia.mobile.features.community.CommunityPost.<anonymous>.<anonymous>.<anonymous> (CommunityScreen.kt:83)"
            )
        }
        val modifier = SizeKt.size_3ABfNKs(Modifier, Dp.constructor_impl(19f))
        // The tint choice is wrapped in its own group because the theme lookup happens on only one
        // branch.
        composer.startReplaceGroup(-2124992384)
        val tint = if (post.optBoolean("liked")) IxveliaColors.iNSTANCE.getBrandOrange_0d7_KjU() else MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.`$stable`).getOnSurfaceVariant_0d7_KjU()
        composer.endReplaceGroup()
        IxveliaVisualsKt.IxveliaIcon_FNF3uiM(13, modifier, tint, composer, 54, 0)
        SpacerKt.Spacer(SizeKt.width_3ABfNKs(Modifier, Dp.constructor_impl(7f)), composer, 6)
        // optInt gives 0 when "likes" is absent, so such a post reads "赞 0". A liked post with 5
        // likes reads "已赞 5".
        val text = (if (post.optBoolean("liked")) "已赞 " else "赞 ") + post.optInt("likes")
        val color = MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.`$stable`).getOnSurfaceVariant_0d7_KjU()
        // Mask 506 is 0b111111010, so only text and color are passed and every other argument
        // keeps its default.
        IxveliaVisualsKt.IxveliaText_gnPwJLE(text, null, color, null, 0L, null, null, 0, 0, composer, 0, 506)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

}
