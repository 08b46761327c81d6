/*
 * Submits a community post by uploading each selected Uri, sending the collected upload ids with
 * the project and text, then resetting the compose form and reloading the list through refresh.
 */
package app.ixvelia.mobile.features.community

import android.net.Uri
import androidx.compose.runtime.MutableState
import app.ixvelia.mobile.core.data.NasClient
import app.ixvelia.mobile.core.model.User
import org.json.JSONArray
import org.json.JSONObject

internal class CommunityPostSubmitter(
    private val client: NasClient,
    private val user: User,
    private val selected: MutableState<List<Uri>>,
    private val project: MutableState<String>,
    private val content: MutableState<String>,
    private val publish: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val category: MutableState<String>,
    private val next: MutableState<String?>,
    private val posts: MutableState<List<JSONObject>>
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Ids keep selection order, and an empty selection sends an empty media array.
        val media = JSONArray()
        for (selectedItem in selected.value) {
            media.put(client.upload(user.id, selectedItem).getString("id"))
        }
        // The post's category field takes project.value, while the category state only feeds
        // refresh.
        client.api(
            user.id,
            "/api/community/posts",
            "POST",
            JSONObject()
                .put("category", project.value)
                .put("nickname", user.name)
                .put("text", content.value)
                .put("media", media)
        )
        // These resets run only after every upload and the POST succeed, so an exception keeps the
        // draft intact.
        selected.value = emptyList()
        content.value = ""
        publish.value = false
        message.value = "已发布"
        refresh(client, user, category, next, posts)
    }
}
