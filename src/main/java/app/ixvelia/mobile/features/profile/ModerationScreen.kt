/*
 * Shows a moderation list of pending community reports for the given user, fetched through
 * NasClient, with two actions per report: take the post down and resolve the report, or resolve it
 * and keep the post. Every network action goes through runTask, which shares one busy flag that
 * disables all buttons. Each action ends by calling refreshReports, so the list is reloaded from
 * the server rather than edited locally.
 */
package app.ixvelia.mobile.features.profile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import app.ixvelia.mobile.core.data.NasClient
import app.ixvelia.mobile.core.ui.ButtonVariant
import app.ixvelia.mobile.core.ui.IxveliaButton
import app.ixvelia.mobile.core.ui.IxveliaCard
import app.ixvelia.mobile.core.ui.IxveliaPage
import app.ixvelia.mobile.core.ui.IxveliaText
import app.ixvelia.mobile.core.ui.IxveliaTopBar
import app.ixvelia.mobile.core.ui.IxveliaType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

@Composable
fun ModerationScreen(userId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val client = remember { NasClient(context) }
    val scope = rememberCoroutineScope()
    val reports = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val message = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Keyed on userId, so the list loads on first composition and loads again whenever userId
    // changes.
    LaunchedEffect(userId) { runTask(scope,busy,message){refreshReports(client,userId,reports)} }
    IxveliaPage {
        IxveliaTopBar("圈子管理","返回",onBack)
        IxveliaButton("刷新举报",{runTask(scope,busy,message){refreshReports(client,userId,reports)}},enabled=!busy.value)
        if (message.value.isNotEmpty()) IxveliaText(message.value)
        if (reports.value.isEmpty()) IxveliaText("暂无待处理举报")
        reports.value.forEach { report -> IxveliaCard(Modifier.fillMaxWidth()) {
            IxveliaText("${report.getString("nickname")} · ${report.getString("category")}",style=IxveliaType.title)
            IxveliaText(report.getString("text"))
            IxveliaText("举报原因："+report.getString("reason"))
            // The post is deleted before the report is resolved; if the delete throws, the resolve
            // call never runs, so the report stays pending and the error text is shown.
            IxveliaButton("下架并处理",{runTask(scope,busy,message){
                client.api(userId,"/api/community/posts/${report.getString("post_id")}","DELETE")
                client.api(userId,"/api/community/admin/reports/${report.getString("id")}/resolve","POST")
                refreshReports(client,userId,reports)
            }},variant=ButtonVariant.Danger,enabled=!busy.value)
            IxveliaButton("保留并处理",{runTask(scope,busy,message){
                client.api(userId,"/api/community/admin/reports/${report.getString("id")}/resolve","POST")
                refreshReports(client,userId,reports)
            }},variant=ButtonVariant.Secondary,enabled=!busy.value)
        }}
    }
}
// Runs the task while busy is set; any failure is reported through the message state, and a
// success clears it.
private fun runTask(scope:CoroutineScope,busy:MutableState<Boolean>,message:MutableState<String>,task:suspend()->Unit){
    // busy is set before the coroutine launches, so the buttons disable on the next recomposition;
    // finally clears it after both success and failure. Every Exception, including JSON errors,
    // produces the same message.
    busy.value=true;scope.launch{try{task();message.value=""}catch(e:Exception){message.value="需要管理员权限或网络暂不可用"}finally{busy.value=false}}
}
private suspend fun refreshReports(client:NasClient,userId:String,reports:MutableState<List<JSONObject>>){
    // getJSONArray throws if the payload has no "reports" array, and runTask turns that into the
    // error message.
    val payload=client.api(userId,"/api/community/admin/reports");val array=payload.getJSONArray("reports")
    // Assigning a new list to the state triggers recomposition; an empty array shows the
    // no-reports text.
    reports.value=List(array.length()){array.getJSONObject(it)}
}
