/*
 * Holds a client, a user and three screen states so that refresh can run later with them.
 */
package app.ixvelia.mobile.features.community

import androidx.compose.runtime.MutableState
import app.ixvelia.mobile.core.data.NasClient
import app.ixvelia.mobile.core.model.User
import org.json.JSONObject

private class CommunityScreenRefreshAction(
    private val client: NasClient,
    private val user: User,
    private val categoryState: MutableState<String>,
    private val nextState: MutableState<String?>,
    private val postsState: MutableState<List<JSONObject>>
) {
    /**
     * Suspends, so it must be called from a coroutine, and it forwards the captured values to
     * refresh unchanged.
     */
    suspend fun run() {
        refresh(
            client,
            user,
            categoryState,
            nextState,
            postsState
        )
    }

}
