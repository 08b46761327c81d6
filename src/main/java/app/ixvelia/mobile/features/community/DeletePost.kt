/*
 * Deletes one community post on the server, then refreshes the shared list state.
 */
package app.ixvelia.mobile.features.community

import androidx.compose.runtime.MutableState

import app.ixvelia.mobile.core.data.NasClient
import app.ixvelia.mobile.core.model.User

import org.json.JSONObject

suspend fun deletePost(
    client: NasClient,
    user: User,
    post: JSONObject,
    category: MutableState<String>,
    next: MutableState<String?>,
    posts: MutableState<List<JSONObject>>,
) {
    // getString throws JSONException before any request is sent if the post has no id.
    client.api(user.id, "/api/community/posts/${post.getString("id")}", "DELETE")
    refresh(client, user, category, next, posts)
}
