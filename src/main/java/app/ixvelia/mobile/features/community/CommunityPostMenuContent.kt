package app.ixvelia.mobile.features.community

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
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
        // The delete lambda captures only the states, so it is remembered once and reused on
        // every recomposition.
        // The options menu closes before the delete flag is raised.
        DropdownMenuItem(CommunityScreenSingletons.lambda_3, { optionsState.value = false; deleteState.value = true })
    } else {
        DropdownMenuItem(CommunityScreenSingletons.lambda_4, { optionsState.value = false; reportState.value = true })
        // Unlike delete and report, block captures action and base, so its lambda is rebuilt
        // when either changes; a kept lambda would call the old callback or URL.
        DropdownMenuItem(CommunityScreenSingletons.lambda_5, { onBlockClick(action, base, optionsState) })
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
