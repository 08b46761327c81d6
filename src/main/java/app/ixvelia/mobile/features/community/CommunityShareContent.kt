/*
 * Renders the share form inside a column: a project picker backed by a dropdown, a text field,
 * photo and video pickers, a media summary and a publish button. Every value lives in a
 * MutableState passed in by the caller, so this composable only reads and writes those states.
 * Publishing builds a CommunityPostSubmitter from the states and hands it to run with the scope
 * and busy flag. The submitter also receives the category, next and posts states that drive the
 * feed.
 */
package app.ixvelia.mobile.features.community

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.ixvelia.mobile.core.data.NasClient
import app.ixvelia.mobile.core.model.User
import app.ixvelia.mobile.core.ui.ButtonVariant
import app.ixvelia.mobile.core.ui.IxveliaButton
import app.ixvelia.mobile.core.ui.IxveliaText
import app.ixvelia.mobile.core.ui.IxveliaType

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

@Composable
internal fun ColumnScope.CommunityShareContent(
    scope: CoroutineScope,
    client: NasClient,
    user: User,
    projectState: MutableState<String>,
    menuState: MutableState<Boolean>,
    contentState: MutableState<String>,
    photosLauncher: ManagedActivityResultLauncher<String, List<@JvmWildcard Uri>>,
    videoLauncher: ManagedActivityResultLauncher<String, Uri?>,
    selectedState: MutableState<List<Uri>>,
    busyState: MutableState<Boolean>,
    publishState: MutableState<Boolean>,
    messageState: MutableState<String>,
    categoryState: MutableState<String>,
    nextState: MutableState<String?>,
    postsState: MutableState<List<JSONObject>>,
) {
    IxveliaText("分享这一次起势", style = IxveliaType.title)
    // Box anchors the DropdownMenu to the project button so the menu opens beside it; the button
    // only sets menuState to true.
    Box {
        IxveliaButton(
            "项目 · ${projectState.value}",
            onClick = { menuState.value = true },
            variant = ButtonVariant.Secondary,
        )
        // Menu visibility follows menuState, dismissing resets it to false, and the menu is
        // limited to 320dp tall so a long project list stays within that height.
        DropdownMenu(
            expanded = menuState.value,
            onDismissRequest = { menuState.value = false },
            modifier = Modifier.heightIn(max = 320.dp),
            content = { CommunityScreenDropdownMenuContent(projectState, menuState) },
        )
    }
    OutlinedTextField(
        value = contentState.value,
        // Post text is capped at 2000 characters.
        onValueChange = { contentState.value = it.take(2000) },
        modifier = Modifier.fillMaxWidth(),
        label = CommunityScreenSingletons.shareHint,
    )
    Row {
        IxveliaButton(
            "选择照片",
            onClick = { photosLauncher.launch("image/*") },
            variant = ButtonVariant.Ghost,
        )
        IxveliaButton(
            "选择视频",
            onClick = { videoLauncher.launch("video/mp4") },
            variant = ButtonVariant.Ghost,
        )
    }
    // The count reflects selectedState only; the nine-photo and 60-second limits appear as text
    // and are not enforced in this function.
    IxveliaText(
        "已选 ${selectedState.value.size} 项 · 最多9张照片或1段60秒视频",
        style = IxveliaType.caption,
    )
    // The clear button appears only when media is selected, and it replaces the list with an empty
    // one.
    if (selectedState.value.isNotEmpty()) {
        IxveliaButton(
            "清除媒体",
            onClick = { selectedState.value = emptyList() },
            variant = ButtonVariant.Ghost,
        )
    }
    // Enabled when not busy and there is non-blank text or at least one media item, so
    // whitespace-only text with no media keeps it disabled. While busy, the label switches to the
    // progress text. A new submitter is built on each click from the current state objects.
    IxveliaButton(
        if (busyState.value) {
            "正在发布…"
        } else {
            "发布到${projectState.value} 圈"
        },
        onClick = {
            val publish = CommunityPostSubmitter(
                client,
                user,
                selectedState,
                projectState,
                contentState,
                publishState,
                messageState,
                categoryState,
                nextState,
                postsState,
            )
            run(scope, busyState, messageState, publish)
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busyState.value && (
            contentState.value.isNotBlank() ||
                !selectedState.value.isEmpty()
        ),
    )
}
