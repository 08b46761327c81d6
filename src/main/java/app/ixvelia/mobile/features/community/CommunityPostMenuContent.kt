/*
 * Fills a post's dropdown menu. The author's own post gets a delete entry, and any other post gets
 * report and block entries. Delete and report close the menu through optionsState and raise their
 * own flag for the caller, while block acts at once.
 */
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

@Composable
internal fun ColumnScope.CommunityPostMenuContent(
    post: JSONObject,
    action: (String, JSONObject?) -> Unit,
    base: String,
    optionsState: MutableState<Boolean>,
    deleteState: MutableState<Boolean>,
    reportState: MutableState<Boolean>
) {
    // optBoolean defaults to false, so a post without "mine" is treated as someone else's.
    if (post.optBoolean("mine")) {
        DropdownMenuItem(CommunityScreenSingletons.deleteText, { optionsState.value = false; deleteState.value = true })
    } else {
        DropdownMenuItem(CommunityScreenSingletons.reportText, { optionsState.value = false; reportState.value = true })
        DropdownMenuItem(CommunityScreenSingletons.blockText, { onBlockClick(action, base, optionsState) })
    }
}

/**
 * Closes the menu first, then calls the action with base plus "/block" and null as the second
 * argument. For example, base "p/7" gives "p/7/block".
 */
private fun onBlockClick(function: (String, JSONObject?) -> Unit, url: String, state: MutableState<Boolean>) {
    state.value = false
    function.invoke(url + "/block", null)
}
