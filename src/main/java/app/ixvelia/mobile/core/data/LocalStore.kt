package app.ixvelia.mobile.core.data

import android.content.Context
import app.ixvelia.mobile.core.model.User
import com.google.gson.Gson
import java.time.LocalDate
import java.util.UUID

/**
 * The app data as Gson JSON in the "ixvelia-local-v2" preferences, with the pending plan id, the day
 * it became pending ("pending-day", read by TaskAudit) and the active training's saved JSON.
 */
class LocalStore(context: Context) {
    private val prefs = context.getSharedPreferences("ixvelia-local-v2", Context.MODE_PRIVATE)
    private val gson = Gson()

    /** A first run stores and returns one trainer, selected, with no plans or sessions. */
    fun read(): LocalData {
        prefs.getString("data", null)?.let { return gson.fromJson(it, LocalData::class.java) }
        val user = User(UUID.randomUUID().toString(), "训练者")
        return LocalData(listOf(user), user.id, emptyList(), emptyList()).also(::write)
    }

    fun write(data: LocalData) = prefs.edit().putString("data", gson.toJson(data)).apply()

    fun pending(): String? = prefs.getString("pending", null)

    /** Setting an id also records today as its pending day; null clears both. */
    fun setPending(id: String?) = prefs.edit().apply {
        if (id == null) remove("pending").remove("pending-day")
        else putString("pending", id).putString("pending-day", LocalDate.now().toString())
    }.apply()

    fun active(): String? = prefs.getString("active", null)

    fun saveActive(json: String?) = prefs.edit().apply {
        if (json == null) remove("active") else putString("active", json)
    }.apply()
}
