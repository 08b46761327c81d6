/*
 * Builds the community screen: a category filter row, an optional publish card, and a feed of
 * posts loaded page by page from the feed endpoint. The feed, cursor, busy flag and message are
 * MutableState holders created once in CommunityScreen and passed by reference to the top-level
 * refresh and run helpers and to the share and post pieces, so each of them reads and writes the
 * same feed. Post actions and feed loads go through run, which ignores a call while busy is set
 * and turns any failure into one shared message. Each post's media is fetched on its own, then
 * decoded as an image or handed to a video opener.
 */
package app.ixvelia.mobile.features.community

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ixvelia.mobile.core.data.NasClient
import app.ixvelia.mobile.core.model.User
import app.ixvelia.mobile.core.model.exerciseCatalog
import app.ixvelia.mobile.core.ui.ButtonVariant
import app.ixvelia.mobile.core.ui.IxveliaButton
import app.ixvelia.mobile.core.ui.IxveliaCard
import app.ixvelia.mobile.core.ui.IxveliaDialog
import app.ixvelia.mobile.core.ui.IxveliaPage
import app.ixvelia.mobile.core.ui.IxveliaTopBar
import app.ixvelia.mobile.core.ui.IxveliaType
import app.ixvelia.mobile.core.ui.BrandHero
import app.ixvelia.mobile.core.ui.IxveliaText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Each piece of state is kept as a MutableState object and read through a delegate, so the object
 * itself can be handed to refresh, run and CommunityShareContent while this screen still
 * recomposes on their writes.
 */
@Composable
fun CommunityScreen(user: User, onLogin: () -> Unit) {
    val context = LocalContext.current
    val client = remember { NasClient(context) }
    val scope = rememberCoroutineScope()
    // An empty category means all categories; the "全部" chip maps to it and becomes an empty
    // category parameter in the feed URL.
    val categoryState = remember { mutableStateOf("") }
    var category by categoryState
    val postsState = remember { mutableStateOf(listOf<JSONObject>()) }
    val posts by postsState
    val nextState = remember { mutableStateOf<String?>(null) }
    val next by nextState
    val messageState = remember { mutableStateOf("") }
    var message by messageState
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val content = remember { mutableStateOf("") }
    val project = remember { mutableStateOf("马步") }
    val selectedState = remember { mutableStateOf(listOf<Uri>()) }
    var selected by selectedState
    val showPublishState = remember { mutableStateOf(false) }
    var showPublish by showPublishState
    val projectMenu = remember { mutableStateOf(false) }
    // The photo picker keeps at most the first nine chosen items, while the video picker replaces
    // the selection with one item, or with an empty list when nothing is picked.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { selected = it.take(9) }
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { selected = listOfNotNull(it) }
    // Forwards to the top-level refresh with this screen's state holders, so appends and resets
    // always act on the shown feed.
    suspend fun refresh(append: Boolean = false) { refresh(client, user, categoryState, nextState, postsState, append) }
    // After any post action the feed is reloaded from the first page, since refresh runs without
    // append and drops the old cursor.
    suspend fun action(path: String, payload: JSONObject?) { client.api(user.id, path, "POST", payload); refresh() }
    suspend fun deletePost(post: JSONObject) {
        client.api(user.id, "/api/community/posts/${post.getString("id")}/delete", "POST", JSONObject())
        refresh()
    }
    fun run(task: suspend () -> Unit) { run(scope, busyState, messageState, task) }
    // Restarts whenever the category or user changes, reloading the first page for the new filter;
    // without a login it only sets the prompt message and loads nothing.
    LaunchedEffect(category, user.id) { if (client.authenticated(user.id)) run { refresh() } else message = "登录后，与大家一起起势" }
    IxveliaPage {
        // The action toggles the publish card for a logged-in user and otherwise asks for a login.
        IxveliaTopBar("圈子", actionLabel = "＋ 发布") { if (client.authenticated(user.id)) showPublish = !showPublish else onLogin() }
        BrandHero("circle", "一起起势，\n各自坚持。", "彼此看见，一起坚持")
        if (!client.authenticated(user.id)) IxveliaButton("登录起势账号", onLogin, Modifier.fillMaxWidth(), large = true)
        // A chip is selected when its mapped value equals the category, so choosing "全部" sets ""
        // and highlights only that chip.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            (listOf("全部") + exerciseCatalog).forEach { option ->
                FilterChip(category == (if (option == "全部") "" else option), { category = if (option == "全部") "" else option }, { Text(option, maxLines = 1, softWrap = false, overflow = TextOverflow.Visible) })
            }
        }
        if (showPublish) IxveliaCard(Modifier.fillMaxWidth()) {
            CommunityShareContent(scope, client, user, project, projectMenu, content, photoPicker, videoPicker, selectedState, busyState, showPublishState, messageState, categoryState, nextState, postsState)
        }
        if (message.isNotEmpty()) IxveliaText(message, style = IxveliaType.bodySmall)
        // Disabled while busy, which matches the guard in run so a tap cannot queue a second load.
        IxveliaButton("刷新动态", { run { refresh() } }, variant = ButtonVariant.Ghost, enabled = !busy && client.authenticated(user.id))
        if (posts.isEmpty() && client.authenticated(user.id)) IxveliaText("这里还很安静，分享你的第一次起势。")
        // Every post's callbacks are wrapped in run, so post actions share the screen's busy flag
        // and error message with feed loads.
        posts.forEach { post ->
            CommunityPost(
                post,
                client,
                user,
                { path, payload -> run { action(path, payload) } },
                { run { deletePost(post) } },
            )
        }
        // Shown only while the server has returned a cursor; append mode adds the next page to the
        // end of the current list.
        if (next != null) IxveliaButton("加载更多", { run { refresh(true) } }, enabled = !busy)
    }
}

/**
 * Shows one post card with its delete and report dialogs. The comment draft and sending flag are
 * keyed by post id, so they reset when a different post lands at this position, while the dialog,
 * expand and option flags are kept per position. Report and delete both end by reloading the feed
 * through the screen's callbacks.
 */
@Composable
private fun CommunityPost(post: JSONObject, client: NasClient, user: User, action: (String, JSONObject?) -> Unit, onDelete: () -> Unit) {
    val id = post.getString("id")
    val comment = remember(id) { mutableStateOf("") }
    val reportState = remember { mutableStateOf(false) }
    var reportOpen by reportState
    val deleteState = remember { mutableStateOf(false) }
    var deleteOpen by deleteState
    var reportReason by remember { mutableStateOf("") }
    var sendingComment by remember(id) { mutableStateOf(false) }
    val expanded = remember { mutableStateOf(false) }
    val options = remember { mutableStateOf(false) }
    // Shared prefix for this post's endpoints, for example "/api/community/posts/42/report" for id
    // 42.
    val base = "/api/community/posts/$id"
    IxveliaCard(Modifier.fillMaxWidth()) {
        CommunityPostContent(post, comment, action, base, user, options, deleteState, reportState, client, expanded)
    }
    // The dialog is closed before onDelete runs, so it is already gone when the reload triggered
    // by the delete finishes.
    if (deleteOpen) IxveliaDialog("删除这条动态？", "删除后将不再显示在圈子中。", "删除", { deleteOpen = false; onDelete() }, { deleteOpen = false }, danger = true)
    // The reason is cut to 200 characters as it is typed, and submit stays disabled while it is
    // blank.
    if (reportOpen) AlertDialog(
        onDismissRequest = { reportOpen = false },
        title = { Text("举报动态") },
        text = { OutlinedTextField(reportReason, { reportReason = it.take(200) }, label = { Text("举报原因") }) },
        confirmButton = { IxveliaButton("提交", { reportOpen = false; action("$base/report", JSONObject().put("reason", reportReason)) }, enabled = reportReason.isNotBlank()) },
        dismissButton = { IxveliaButton("取消", { reportOpen = false }, variant = ButtonVariant.Ghost) },
    )
}

/**
 * Loads one attachment. Types starting with "image" are fetched into a file and decoded whenever
 * the id changes; any other type shows a play button that launches the video opener. Failures are
 * reported through the status caption instead of being thrown.
 */
@Composable
internal fun CommunityMedia(client: NasClient, userId: String, id: String, type: String) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var image by remember(id) { mutableStateOf<Bitmap?>(null) }
    val statusState = remember { mutableStateOf("") }
    val status by statusState
    if (type.startsWith("image")) {
        LaunchedEffect(id) {
            try {
                // inSampleSize 2 halves each dimension, so a 4000x3000 photo decodes as 2000x1500
                // and uses a quarter of the memory.
                image = BitmapFactory.decodeFile(client.media(userId, id, type).path, BitmapFactory.Options().apply { inSampleSize = 2 })
            } catch (_: Throwable) { statusState.value = "图片暂不可用" }
        }
        // Nothing is drawn until decoding succeeds, and the height is capped at 420dp so tall
        // photos do not take over the feed.
        image?.let { Image(it.asImageBitmap(), "打卡照片", Modifier.fillMaxWidth().heightIn(max = 420.dp)) }
    } else IxveliaButton("播放视频", { scope.launch { CommunityMediaVideoOpener(statusState, client, userId, id, type, context).run() } }, variant = ButtonVariant.Secondary)
    if (status.isNotEmpty()) IxveliaText(status, style = IxveliaType.caption)
}

// The screen's one feed load; the publish and delete pieces call it with the screen's states.
internal suspend fun refresh(client: NasClient, user: User, categoryState: MutableState<String>, nextState: MutableState<String?>, postsState: MutableState<List<JSONObject>>, append: Boolean = false) {
    val category by categoryState
    var next by nextState
    var posts by postsState
    // The cursor is read once before the request, so the URL and the later update of next start
    // from the same value.
    val before = next
    // The before parameter is sent only when appending with a known cursor; a plain refresh always
    // asks for the first page of the category.
    val url = "/api/community/feed?category=${URLEncoder.encode(category, "UTF-8")}" +
        if (append && before != null) "&before=${URLEncoder.encode(before, "UTF-8")}" else ""
    val body = client.api(user.id, url)
    val array = body.getJSONArray("posts")
    val loaded = (0 until array.length()).map { array.getJSONObject(it) }
    // Appending adds the new page after the posts already shown, while a reset replaces the whole
    // list.
    posts = if (append) posts + loaded else loaded
    // An empty or "null" cursor means there is no further page
    next = body.optString("next").takeIf { it.isNotEmpty() && it != "null" }
}

/**
 * Sets busy before launching the task, so a second call made before the coroutine starts returns
 * at once. The finally block clears busy after both success and failure. A failure only overwrites
 * the message, and a success leaves the old message in place.
 */
internal fun run(scope: CoroutineScope, busyState: MutableState<Boolean>, messageState: MutableState<String>, task: suspend () -> Unit) {
    var busy by busyState
    var message by messageState
    if (busy) return; busy = true; scope.launch {
        try { task() } catch (_: Exception) { message = "操作未完成，请检查登录、网络或媒体大小后重试" } finally { busy = false }
    }
}
