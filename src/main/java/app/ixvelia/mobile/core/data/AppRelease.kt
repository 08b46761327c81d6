/*
 * Describes one release: version code, name, download URL, hash and byte size.
 */
package app.ixvelia.mobile.core.data

data class AppRelease(
    val code: Int,
    val name: String,
    val url: String,
    val sha: String,
    val bytes: Long
)
