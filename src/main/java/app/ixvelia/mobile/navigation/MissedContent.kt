package app.ixvelia.mobile.navigation

import android.content.SharedPreferences

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.core.content.edit
import androidx.navigation.NavHostController

import app.ixvelia.mobile.core.ui.IxveliaButton
import app.ixvelia.mobile.core.ui.IxveliaText
import app.ixvelia.mobile.core.ui.IxveliaTopBar
import app.ixvelia.mobile.core.ui.IxveliaType

/**
 * Needs a ColumnScope receiver, so it can only be placed inside a column-like parent such as
 * IxveliaPage.
 */
@Composable
internal fun ColumnScope.MissedContent(prefs: SharedPreferences, nav: NavHostController) {
    IxveliaTopBar(title = "本次起势未完成")
    IxveliaText("坚持的意义，是愿意再开始一次。", style = IxveliaType.titleLarge)
    IxveliaText("等待下次起势。")
    IxveliaButton("回到起势", {
        // The "show-missed" flag is set false before navigating away.
        prefs.edit { putBoolean("show-missed", false) }
        navigateHome(nav)
    }, enabled = true)
}
