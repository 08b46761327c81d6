/*
 * Plain user record; createdAt defaults to today's local date in ISO-8601 form.
 */
package app.ixvelia.mobile.core.model

import java.time.LocalDate

data class User(
    val id: String,
    val name: String,
    val avatar: String? = null,
    val createdAt: String = LocalDate.now().toString(),
)
