/*
 * Sends a payload as a POST to the given path, then refreshes the shared category, next and posts
 * states.
 */
package app.ixvelia.mobile.features.community

import androidx.compose.runtime.MutableState

import app.ixvelia.mobile.core.data.NasClient
import app.ixvelia.mobile.core.model.User

import org.json.JSONObject

suspend fun submitPost(
    client: NasClient,
    user: User,
    path: String,
    payload: JSONObject,
    category: MutableState<String>,
    next: MutableState<String?>,
    posts: MutableState<List<JSONObject>>,
) {
    client.api(user.id, path, "POST", payload)
    // Refresh runs only after the request returns, and without the extra true argument that
    // reloadPosts passes.
    refresh(client, user, category, next, posts)
}
