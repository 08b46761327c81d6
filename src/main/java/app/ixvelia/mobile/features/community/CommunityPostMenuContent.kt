package app.ixvelia.mobile.features.community

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.AndroidMenu_androidKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import org.json.JSONObject

/**
 * Dropdown body for one post. Posts flagged "mine" offer only delete; all others offer report and
 * block.
 */
private class CommunityPostMenuContent(
    private val post: JSONObject,
    private val action: (String, JSONObject?) -> Unit,
    private val base: String,
    private val optionsState: MutableState<Boolean>,
    private val deleteState: MutableState<Boolean>,
    private val reportState: MutableState<Boolean>
) : Function3<ColumnScope, Composer, Int, Unit> {

    override fun invoke(dropdownMenuScope: ColumnScope, composer: Composer, i: Int) {
        if ((i and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1971835065,
                i,
                -1,
                "app.ixvelia.mobile.features.community.CommunityPost.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CommunityScreen.kt:76)"
            )
        }
        if (post.optBoolean("mine")) {
            // Each branch has its own replace group, so switching between mine and not-mine
            // discards the other branch's remembered lambdas instead of reusing them.
            composer.startReplaceGroup(1117489373)
            val deleteText = `ComposableSingletons$CommunityScreenKt`.INSTANCE.`getLambda_3$app_release`()
            composer.startReplaceGroup(1117490519)
            val options = optionsState
            val delete = deleteState
            // The delete lambda captures only the states, so it is remembered once and reused on
            // every recomposition.
            var remembered = composer.rememberedValue()
            if (remembered == Composer.Empty) {
                // The options menu closes before the delete flag is raised.
                remembered = { options.value = false; delete.value = true; Unit }
                composer.updateRememberedValue(remembered)
            }
            val onDelete = remembered as () -> Unit
            composer.endReplaceGroup()
            AndroidMenu_androidKt.DropdownMenuItem(deleteText, onDelete, null, null, null, false, null, null, null, composer, 54, 508)
            composer.endReplaceGroup()
        } else {
            composer.startReplaceGroup(282521074)
            val reportText = `ComposableSingletons$CommunityScreenKt`.INSTANCE.`getLambda_4$app_release`()
            composer.startReplaceGroup(1117493335)
            val options = optionsState
            val report = reportState
            var remembered = composer.rememberedValue()
            if (remembered == Composer.Empty) {
                remembered = { options.value = false; report.value = true; Unit }
                composer.updateRememberedValue(remembered)
            }
            val onReport = remembered as () -> Unit
            composer.endReplaceGroup()
            AndroidMenu_androidKt.DropdownMenuItem(reportText, onReport, null, null, null, false, null, null, null, composer, 54, 508)
            val blockText = `ComposableSingletons$CommunityScreenKt`.INSTANCE.`getLambda_5$app_release`()
            composer.startReplaceGroup(1117495462)
            // Unlike delete and report, block captures action and base, so its lambda is rebuilt
            // when either changes; a kept lambda would call the old callback or URL.
            val changed = composer.changed(action) or composer.changed(base)
            val onAction = action
            val url = base
            val optionsForBlock = optionsState
            var rememberedBlock = composer.rememberedValue()
            if (changed || rememberedBlock == Composer.Empty) {
                rememberedBlock = { onBlockClick(onAction, url, optionsForBlock); Unit }
                composer.updateRememberedValue(rememberedBlock)
            }
            val onBlock = rememberedBlock as () -> Unit
            composer.endReplaceGroup()
            AndroidMenu_androidKt.DropdownMenuItem(blockText, onBlock, null, null, null, false, null, null, null, composer, 6, 508)
            composer.endReplaceGroup()
        }
        if (isTraceInProgress()) {
            traceEventEnd()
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

}
