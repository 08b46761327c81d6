/*
 * Fetches a media file through the NAS client, wraps it in a FileProvider content URI and opens it
 * with any app that handles ACTION_VIEW for that MIME type, reporting progress and failure through
 * the shared message state.
 */
package app.ixvelia.mobile.features.community

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import app.ixvelia.mobile.core.data.NasClient

internal class CommunityMediaVideoOpener(
    private val message: MutableState<String>,
    private val client: NasClient,
    private val userId: String,
    private val id: String,
    private val mime: String,
    private val context: Context
) {
    suspend fun run() {
        message.value = "正在准备视频…"
        try {
            val file = client.media(userId, id, mime)
            // If no FileProvider is declared with this authority, getUriForFile throws and the
            // catch block sets the failure text.
            val uri = FileProvider.getUriForFile(context, context.packageName + ".updates", file)
            context.startActivity(
                Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
            message.value = ""
        } catch (_: Throwable) {
            message.value = "视频暂不可用或没有播放器"
        }
    }

}
