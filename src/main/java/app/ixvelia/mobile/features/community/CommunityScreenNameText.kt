/*
 * Private composable that shows a name through IxveliaText. Because it is file-private, only this
 * file can call it.
 */
package app.ixvelia.mobile.features.community

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import app.ixvelia.mobile.core.ui.IxveliaText

@Composable
private fun CommunityScreenNameText(name: String) {
    IxveliaText(name)
}
