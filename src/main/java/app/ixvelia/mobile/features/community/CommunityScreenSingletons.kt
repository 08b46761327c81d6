/*
 * Keeps the community screen's fixed labels and its overflow icon as composable lambdas on a
 * singleton object. Each lambda is created once, so every caller passes the same instance to slot
 * parameters across recompositions.
 */
package app.ixvelia.mobile.features.community

import androidx.compose.runtime.Composable
import app.ixvelia.mobile.core.ui.IxveliaIcon
import app.ixvelia.mobile.core.ui.IxveliaText

object CommunityScreenSingletons {
    /**
     * Each lambda takes no input and draws one hard-coded label or icon, so editing it here
     * changes every place that uses it.
     */
    internal val shareHint: @Composable () -> Unit = {
        IxveliaText("写下你的打卡")
    }
    internal val moreIcon: @Composable () -> Unit = {
        IxveliaIcon(icon = 15)
    }
    internal val deleteText: @Composable () -> Unit = {
        IxveliaText("删除动态")
    }
    internal val reportText: @Composable () -> Unit = {
        IxveliaText("举报动态")
    }
    internal val blockText: @Composable () -> Unit = {
        IxveliaText("屏蔽作者")
    }
    internal val commentHint: @Composable () -> Unit = {
        IxveliaText("说点什么")
    }
    /**
     * Shows the same text as reportText but is a separate instance; editing one leaves the other
     * unchanged.
     */
    internal val reportTitle: @Composable () -> Unit = {
        IxveliaText("举报动态")
    }
    internal val reportReasonLabel: @Composable () -> Unit = {
        IxveliaText("举报原因")
    }
}
