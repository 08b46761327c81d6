package app.ixvelia.mobile.features.community

import androidx.compose.runtime.Composable
import app.ixvelia.mobile.core.ui.IxveliaIcon
import app.ixvelia.mobile.core.ui.IxveliaText

/**
 * Each lambda is a val on an object, so one instance is built once and shared by every caller.
 */
object CommunityScreenSingletons {
    internal val lambda_1: @Composable () -> Unit = {
        IxveliaText("写下你的打卡")
    }
    internal val lambda_2: @Composable () -> Unit = {
        IxveliaIcon(icon = 15)
    }
    internal val lambda_3: @Composable () -> Unit = {
        IxveliaText("删除动态")
    }
    internal val lambda_4: @Composable () -> Unit = {
        IxveliaText("举报动态")
    }
    internal val lambda_5: @Composable () -> Unit = {
        IxveliaText("屏蔽作者")
    }
    internal val lambda_6: @Composable () -> Unit = {
        IxveliaText("说点什么")
    }
    /**
     * Shows the same text as lambda_4 but is a separate instance; editing one leaves the other
     * unchanged.
     */
    internal val lambda_7: @Composable () -> Unit = {
        IxveliaText("举报动态")
    }
    internal val lambda_8: @Composable () -> Unit = {
        IxveliaText("举报原因")
    }
}
