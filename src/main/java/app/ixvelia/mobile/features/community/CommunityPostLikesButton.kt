/*
 * Draws a post's like state inside a row: an icon tinted by whether the viewer liked the post, a
 * fixed gap and a label with the like count.
 */
package app.ixvelia.mobile.features.community

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.ixvelia.mobile.core.ui.IxveliaColors
import app.ixvelia.mobile.core.ui.IxveliaIcon
import app.ixvelia.mobile.core.ui.IxveliaText
import org.json.JSONObject

@Composable
internal fun RowScope.CommunityPostLikesButton(post: JSONObject) {
    // optBoolean returns false when "liked" is absent, so such posts get the neutral tint.
    val tint = if (post.optBoolean("liked")) IxveliaColors.brandOrange else MaterialTheme.colorScheme.onSurfaceVariant
    IxveliaIcon(13, Modifier.size(19.dp), tint)
    Spacer(Modifier.width(7.dp))
    // optInt returns 0 for a missing or non-numeric "likes". For example, liked true and likes 4
    // give "已赞 4".
    val text = (if (post.optBoolean("liked")) "已赞 " else "赞 ") + post.optInt("likes")
    IxveliaText(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
}
