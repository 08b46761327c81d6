package app.ixvelia.mobile.core.data

/**
 * Holds the server base URL used for release checks and download URL checks.
 */
object CloudConfig {
    const val BASE_URL = "https://updates.example"
}
