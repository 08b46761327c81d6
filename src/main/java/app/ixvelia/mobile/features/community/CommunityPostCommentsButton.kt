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
import app.ixvelia.mobile.core.ui.IxveliaVisualsKt
import org.json.JSONObject

private class CommunityPostCommentsButton(
    private val post: JSONObject
) : Function3<RowScope, Composer, Int, Unit> {

    override fun invoke(rowScope: RowScope, composer: Composer, i: Int) {
        if ((i and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                199293703,
                i,
                -1,
                "app.ixvelia.mobile.features.community.CommunityPost.<anonymous>.<anonymous>.<anonymous> (CommunityScreen.kt:84)"
            )
        }
        // Tint 0L with mask 4 (bit 2) leaves the icon's tint at its default, unlike the likes
        // icon, which is tinted.
        IxveliaVisualsKt.IxveliaIcon_FNF3uiM(
            14,
            SizeKt.size_3ABfNKs(Modifier, Dp.constructor_impl(19f)),
            0L,
            composer,
            54,
            4
        )
        SpacerKt.Spacer(SizeKt.width_3ABfNKs(Modifier, Dp.constructor_impl(7f)), composer, 6)
        // getJSONArray throws JSONException when "comments" is missing or not an array, unlike the
        // opt reads in the likes row. Three entries read "评论 3".
        val text = "评论 " + post.getJSONArray("comments").length()
        val color = MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.`$stable`).getOnSurfaceVariant_0d7_KjU()
        IxveliaVisualsKt.IxveliaText_gnPwJLE(text, null, color, null, 0L, null, null, 0, 0, composer, 0, 506)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

}
