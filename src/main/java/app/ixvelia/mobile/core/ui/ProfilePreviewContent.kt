/*
 * Shows ProfileScreen for the first mock user with four no-op callbacks; it throws if users is
 * empty.
 */
package app.ixvelia.mobile.core.ui

import androidx.compose.runtime.Composable
import app.ixvelia.mobile.core.data.MockData
import app.ixvelia.mobile.features.profile.ProfileScreen

@Composable
fun ProfilePreviewContent() = ProfileScreen(MockData.users.first(), {}, {}, {}, {})
