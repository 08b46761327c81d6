package app.ixvelia.mobile.features.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ixvelia.mobile.core.model.SessionResult
import app.ixvelia.mobile.core.model.TrainingSession
import app.ixvelia.mobile.core.model.User
import app.ixvelia.mobile.core.ui.IxveliaIcon
import app.ixvelia.mobile.core.ui.IxveliaStat
import app.ixvelia.mobile.core.ui.IxveliaText
import app.ixvelia.mobile.core.ui.IxveliaType

// Content of the profile card: avatar and name (tap to edit), divider, then session totals.
@Composable
internal fun ColumnScope.ProfileCardContent(
    user: User,
    editing: MutableState<Boolean>,
    sessions: List<TrainingSession>,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
        // The avatar and the icon only set editing to true; nothing here resets it.
        UserAvatar(user, Modifier.size(72.dp).clickable { editing.value = true })
        // The weight takes the leftover width, keeping the icon at the row's end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            IxveliaText(user.name, style = IxveliaType.titleLarge)
            IxveliaText("我该起势了", color = MaterialTheme.colorScheme.onSurfaceVariant, style = IxveliaType.bodySmall)
        }
        IxveliaIcon(12, Modifier.size(22.dp).clickable { editing.value = true })
    }
    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = .5f))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround, verticalAlignment = Alignment.Top) {
        // Only sessions with result COMPLETED are counted, so other results don't add to this
        // figure; with no sessions it reads 0 次.
        IxveliaStat("完成", "${sessions.count { it.result == SessionResult.COMPLETED }} 次")
        // Sums effective seconds across all sessions, then divides by 60 for minutes. For example,
        // sessions of 90 and 30 seconds give 120 / 60 = 2 分钟.
        IxveliaStat("累计有效", "${sessions.sumOf { it.effectiveSeconds } / 60} 分钟")
    }
}
