/*
 * Keeps the app's local data in memory and publishes a fresh ShellState after each change. Each
 * mutator replaces data with a modified copy and calls save, which writes to LocalStore before
 * republishing. Saving a plan also hands it to AlarmScheduler. refresh and record reread the store
 * first, so they pick up writes made outside this object.
 */
package app.ixvelia.mobile.features

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.ixvelia.mobile.core.alarm.AlarmScheduler
import app.ixvelia.mobile.core.data.LocalData
import app.ixvelia.mobile.core.data.LocalStore
import app.ixvelia.mobile.core.model.TrainingPlan
import app.ixvelia.mobile.core.model.TrainingSession
import app.ixvelia.mobile.core.model.User
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ShellViewModel(application: Application) : AndroidViewModel(application) {
    private val store = LocalStore(application)
    private var data: LocalData = store.read()
    private val mutable = MutableStateFlow(snapshot())
    val state: StateFlow<ShellState> = mutable.asStateFlow()

    private fun snapshot(): ShellState {
        // Falls back to the first user when no user matches the selected id; first() throws if the
        // user list is empty.
        val selected = data.users.firstOrNull { it.id == data.selectedUserId } ?: data.users.first()
        return ShellState(data.users, selected, data.plans, data.sessions)
    }

    private fun save() {
        store.write(data)
        mutable.value = snapshot()
    }

    fun selectUser(user: User) {
        data = data.copy(selectedUserId = user.id)
        save()
    }

    fun savePlan(plan: TrainingPlan) {
        // Drops any plan with the same id and then appends, so an edited plan moves to the end of
        // the list.
        data = data.copy(plans = data.plans.filterNot { it.id == plan.id } + plan)
        save()
        // togglePlan also goes through here, so disabled plans are passed to the scheduler too.
        AlarmScheduler(getApplication()).schedule(plan)
    }

    fun togglePlan(id: String, enabled: Boolean) {
        data.plans.find { it.id == id }?.let { savePlan(it.copy(enabled = enabled)) }
    }

    fun addUser(name: String) {
        if (name.isBlank()) return
        val user = User(UUID.randomUUID().toString(), name.trim())
        // A new user becomes the selected one straight away.
        data = data.copy(users = data.users + user, selectedUserId = user.id)
        save()
    }

    fun updateUser(user: User) {
        data = data.copy(users = data.users.map { if (it.id == user.id) user else it })
        save()
    }

    /** Reloads the stored data and republishes the state. */
    fun refresh() {
        data = store.read()
        mutable.value = snapshot()
    }

    fun record(session: TrainingSession) {
        // Build on the stored copy rather than the one held in memory.
        data = store.read()
        // Puts the newest session first, replaces any session with the same id, and keeps at most
        // 1000 entries, so the oldest drop off.
        data = data.copy(sessions = (listOf(session) + data.sessions.filterNot { it.id == session.id }).take(1_000))
        save()
    }
}
