package app.ixvelia.mobile.features.community

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Dropdown body for one post. Posts flagged "mine" offer only delete; all others offer report and
 * block.
 */
@Composable
internal fun ColumnScope.CommunityPostMenuContent(
    post: JSONObject,
    action: (String, JSONObject?) -> Unit,
    base: String,
    optionsState: MutableState<Boolean>,
    deleteState: MutableState<Boolean>,
    reportState: MutableState<Boolean>
) {
    if (post.optBoolean("mine")) {
        // Each branch has its own replace group, so switching between mine and not-mine
        // discards the other branch's remembered lambdas instead of reusing them.
        val deleteText = CommunityScreenSingletons.deleteText
        val options = optionsState
        val delete = deleteState
        // The delete lambda captures only the states, so it is remembered once and reused on
        // every recomposition.
        // The options menu closes before the delete flag is raised.
        val onDelete = { options.value = false; delete.value = true }
        DropdownMenuItem(deleteText, onDelete)
    } else {
        val reportText = CommunityScreenSingletons.reportText
        val options = optionsState
        val report = reportState
        val onReport = { options.value = false; report.value = true }
        DropdownMenuItem(reportText, onReport)
        val blockText = CommunityScreenSingletons.blockText
        // Unlike delete and report, block captures action and base, so its lambda is rebuilt
        // when either changes; a kept lambda would call the old callback or URL.
        val onAction = action
        val url = base
        val optionsForBlock = optionsState
        val onBlock = { onBlockClick(onAction, url, optionsForBlock) }
        DropdownMenuItem(blockText, onBlock)
    }
}

/**
 * Closes the menu, then sends base + "/block" with a null body. For example, base "p/7" gives
 * "p/7/block".
 */
private fun onBlockClick(function: (String, JSONObject?) -> Unit, url: String, state: MutableState<Boolean>) {
    state.value = false
    function.invoke(url + "/block", null)
}
