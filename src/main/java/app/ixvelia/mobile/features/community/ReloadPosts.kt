package app.ixvelia.mobile.features.community

import androidx.compose.runtime.MutableState

import app.ixvelia.mobile.core.data.NasClient
import app.ixvelia.mobile.core.model.User

import org.json.JSONObject

suspend fun reloadPosts(
    client: NasClient,
    user: User,
    category: MutableState<String>,
    next: MutableState<String?>,
    posts: MutableState<List<JSONObject>>,
) {
    // Unlike submit and delete, this passes true as the extra append argument.
    refresh(client, user, category, next, posts, true)
}
