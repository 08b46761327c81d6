/*
 * Draws a post's comment count inside a row as an icon, a fixed gap and a label.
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
import app.ixvelia.mobile.core.ui.IxveliaIcon
import app.ixvelia.mobile.core.ui.IxveliaText
import org.json.JSONObject

@Composable
internal fun RowScope.CommunityPostCommentsButton(post: JSONObject) {
    // The icon keeps its default tint, unlike the likes icon, which is tinted.
    IxveliaIcon(14, Modifier.size(19.dp))
    Spacer(Modifier.width(7.dp))
    // getJSONArray throws when the post has no "comments" array, so every post shown here must
    // carry one. The count is the array length, so three entries give the prefix followed by 3.
    val text = "评论 " + post.getJSONArray("comments").length()
    IxveliaText(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
}
