/*
 * Packages a community feed refresh as a suspend () -> Unit value, binding the client, user and
 * three feed states once at construction.
 */
package app.ixvelia.mobile.features.community

import androidx.compose.runtime.MutableState

import app.ixvelia.mobile.core.data.NasClient
import app.ixvelia.mobile.core.model.User

import org.json.JSONObject

internal class CommunityRefreshAction(
    private val client: NasClient,
    private val user: User,
    private val categoryState: MutableState<String>,
    private val nextState: MutableState<String?>,
    private val postsState: MutableState<List<JSONObject>>,
) : suspend () -> Unit {
    /**
     * Each call reruns refresh with the same bound client, user and state objects.
     */
    override suspend fun invoke() {
        refresh(client, user, categoryState, nextState, postsState)
    }
}
