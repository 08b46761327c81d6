/*
 * Renders two profile card bodies: a read-only summary and an editor. The summary shows the user
 * and totals derived from the session list, and tapping the avatar or the icon sets the caller's
 * editing flag. ProfileEditCard builds the editor holder afresh from the caller's MutableState
 * objects, and its Content reads the name and saving states, so changes to either recompose it.
 * All three save actions pass a copied User to saveProfile with the same client, scope, notice and
 * saving states, and while saving is true every button and avatar tile is disabled.
 */
package app.ixvelia.mobile.features.profile

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.ixvelia.mobile.core.data.NasClient
import app.ixvelia.mobile.core.model.SessionResult
import app.ixvelia.mobile.core.model.TrainingSession
import app.ixvelia.mobile.core.model.User
import app.ixvelia.mobile.core.ui.ButtonVariant
import app.ixvelia.mobile.core.ui.IxveliaButton
import app.ixvelia.mobile.core.ui.IxveliaIcon
import app.ixvelia.mobile.core.ui.IxveliaStat
import app.ixvelia.mobile.core.ui.IxveliaText
import app.ixvelia.mobile.core.ui.IxveliaType
import kotlinx.coroutines.CoroutineScope

// Content of the profile card: avatar and name (tap to edit), divider, then session totals.
@Composable
internal fun ColumnScope.ProfileCardContent(
    user: User,
    editing: MutableState<Boolean>,
    sessions: List<TrainingSession>,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
        // Only sets editing to true; nothing in this card sets it back to false.
        UserAvatar(user, Modifier.size(72.dp).clickable { editing.value = true })
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            IxveliaText(user.name, style = IxveliaType.titleLarge)
            IxveliaText("我该起势了", color = MaterialTheme.colorScheme.onSurfaceVariant, style = IxveliaType.bodySmall)
        }
        IxveliaIcon(12, Modifier.size(22.dp).clickable { editing.value = true })
    }
    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = .5f))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround, verticalAlignment = Alignment.Top) {
        // Counts only sessions whose result is COMPLETED; any other result is left out of this
        // total.
        IxveliaStat("完成", "${sessions.count { it.result == SessionResult.COMPLETED }} 次")
        // Sums effectiveSeconds over all sessions and then divides by 60; with whole-number
        // seconds the division truncates, so 150 seconds shows as 2 and 59 seconds as 0.
        IxveliaStat("累计有效", "${sessions.sumOf { it.effectiveSeconds } / 60} 分钟")
    }
}

/**
 * Holds no state of its own: every value is a reference passed in by ProfileEditCard, which builds
 * a new instance on each composition, so whatever must survive recomposition has to live in the
 * caller's MutableState objects.
 */
private class ProfileEditCardContent(
    private val user: User,
    private val nameState: MutableState<String>,
    private val onSave: (User) -> Unit,
    private val client: NasClient,
    private val scope: CoroutineScope,
    private val noticeState: MutableState<String>,
    private val savingState: MutableState<Boolean>,
    private val picker: ManagedActivityResultLauncher<String, Uri?>,
    private val editingState: MutableState<Boolean>
) {
    /**
     * A ColumnScope extension, so it can only be called inside a Column scope, as ProfileEditCard
     * does; the weight modifiers below depend on the Row scopes they sit in.
     */
    @Composable
    fun ColumnScope.Content() {
        OutlinedTextField(
            nameState.value,
            // Names are capped at 20 characters
            { nameState.value = it.take(20) },
            Modifier.fillMaxWidth(),
            label = { Text("名字") },
            singleLine = true
        )
        IxveliaButton(
            "保存名字",
            {
                // Trims the name before saving, so "  Ann " is stored as "Ann"; because isNotBlank
                // gates the button, the trimmed name is never empty.
                saveProfile(onSave, client, scope, noticeState, savingState, user.copy(name = nameState.value.trim()))
                // Only the name button clears editingState; picking an avatar saves but leaves the
                // editor open.
                editingState.value = false
            },
            Modifier.fillMaxWidth(),
            enabled = nameState.value.isNotBlank() && !savingState.value
        )
        IxveliaButton(
            "从相册选择头像",
            { picker.launch("image/*") },
            Modifier.fillMaxWidth(),
            variant = ButtonVariant.Secondary,
            enabled = !savingState.value
        )
        IxveliaText("选一个小伙伴", style = IxveliaType.subtitle)
        // Splits the avatars into rows of four, so ten avatars give rows of 4, 4 and 2, and
        // SpaceEvenly spreads the shorter last row across the width.
        animalAvatars.chunked(4).forEach { row ->
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceEvenly) {
                // Each element is destructured into a name and a label; the name becomes the saved
                // "animal:" value and picks the drawing, while the label is only displayed.
                row.forEach { (name, label) ->
                    Column(
                        Modifier
                            .width(64.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .clickable(enabled = !savingState.value) {
                                // Saves the whole user copy with only the avatar changed; any
                                // unsaved edit in the name field is not included.
                                saveProfile(onSave, client, scope, noticeState, savingState, user.copy(avatar = "animal:$name"))
                            }
                            .padding(5.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        AnimalAvatar(name, Modifier.size(48.dp))
                        IxveliaText(label, style = IxveliaType.caption)
                    }
                }
            }
        }
        Row {
            // Four built-in avatars, each saved as "builtin:" followed by the character, with
            // weight 1f giving the buttons equal widths.
            listOf("势", "山", "风", "火").forEach {
                IxveliaButton(
                    it,
                    { saveProfile(onSave, client, scope, noticeState, savingState, user.copy(avatar = "builtin:$it")) },
                    Modifier.weight(1f),
                    variant = ButtonVariant.Ghost,
                    enabled = !savingState.value
                )
            }
        }
    }
}

// The edit card in the profile body: the class above composed with the caller's states.
@Composable
internal fun ColumnScope.ProfileEditCard(
    name: MutableState<String>,
    onSave: (User) -> Unit,
    client: NasClient,
    scope: CoroutineScope,
    user: User,
    picker: ManagedActivityResultLauncher<String, Uri?>,
    notice: MutableState<String>,
    saving: MutableState<Boolean>,
    editing: MutableState<Boolean>,
) = with(ProfileEditCardContent(user, name, onSave, client, scope, notice, saving, picker, editing)) { Content() }
