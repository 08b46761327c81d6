/*
 * Renders one post, held as a JSONObject, into the caller's column. Required fields are read with
 * getString and getJSONArray, so a missing key throws JSONException. All UI state (menu
 * visibility, delete and report flags, comment expansion and the comment draft) lives in
 * MutableState holders owned by the caller. Server actions go through the action callback, which
 * gets a path built from base plus a suffix and an optional JSON body.
 */
package app.ixvelia.mobile.features.community

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.ixvelia.mobile.core.data.NasClient
import app.ixvelia.mobile.core.model.User
import app.ixvelia.mobile.core.ui.ButtonVariant
import app.ixvelia.mobile.core.ui.IxveliaButton
import app.ixvelia.mobile.core.ui.IxveliaColors
import app.ixvelia.mobile.core.ui.IxveliaType
import app.ixvelia.mobile.core.ui.IxveliaText
import app.ixvelia.mobile.features.profile.UserAvatar

import org.json.JSONObject

// Card body of a community post: author header with menu, text, media, like/expand actions and comments.
@Composable
internal fun ColumnScope.CommunityPostContent(
    post: JSONObject,
    comment: MutableState<String>,
    action: (String, JSONObject?) -> Unit,
    base: String,
    user: User,
    options: MutableState<Boolean>,
    delete: MutableState<Boolean>,
    report: MutableState<Boolean>,
    client: NasClient,
    expanded: MutableState<Boolean>,
) {
    // The avatar reuses the current user's User with the post author's nickname and avatar swapped
    // in, and it falls back to "animal:cat" when "avatar" is absent. take(10) keeps only the first
    // ten characters of "created".
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) { UserAvatar(user.copy(name = post.getString("nickname"), avatar = post.optString("avatar","animal:cat")), Modifier.size(42.dp)); Column(Modifier.weight(1f)){ IxveliaText(post.getString("nickname"),style=IxveliaType.subtitle); IxveliaText("${post.getString("category")}圈 · ${post.getString("created").take(10)}",color=IxveliaColors.brandOrange,style=IxveliaType.caption) }
            // The Box anchors the dropdown to the button. options becomes true on tap and false on
            // dismiss, and the menu receives the delete and report flags to set.
            Box(contentAlignment = Alignment.TopStart){ IconButton(onClick={options.value=true}){ Icon(Icons.Filled.MoreVert,"帖子操作") }; DropdownMenu(expanded=options.value,onDismissRequest={options.value=false}){ CommunityPostMenuContent(post,action,base,options,delete,report) } } }
            // An empty text field skips the text block entirely.
            if(post.getString("text").isNotEmpty()) IxveliaText(post.getString("text"))
            // Each media entry must have "id" and "mime". The current user's id is passed to
            // CommunityMedia with the client.
            val media=post.getJSONArray("media"); for(i in 0 until media.length()){ val item=media.getJSONObject(i); CommunityMedia(client,user.id,item.getString("id"),item.getString("mime")) }
            // Liking sends base/like with a null body and changes no local state.
            Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.SpaceBetween,verticalAlignment=Alignment.Top){ TextButton(onClick={action("$base/like",null)}){ CommunityPostLikesButton(post) }; TextButton(onClick={expanded.value=!expanded.value}){ CommunityPostCommentsButton(post) } }
            // Typed input is cut to its first 500 characters. Sending is disabled while the draft
            // is blank, and the draft is cleared right after action is called.
            if(expanded.value){ val comments=post.getJSONArray("comments"); for(i in 0 until comments.length()){ val c=comments.getJSONObject(i); IxveliaText("${c.getString("nickname")}：${c.getString("text")}",style=IxveliaType.bodySmall) }; OutlinedTextField(comment.value,{comment.value=it.take(500)},Modifier.fillMaxWidth(),label={ IxveliaText("写评论") }); IxveliaButton("评论",{ action("$base/comments",JSONObject().put("nickname",user.name).put("text",comment.value)); comment.value="" },variant=ButtonVariant.Ghost,enabled=comment.value.isNotBlank()) }
}
