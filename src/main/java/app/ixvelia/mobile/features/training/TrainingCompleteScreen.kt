/*
 * Shows the end-of-session summary built from a TrainingUi, with one set of texts for the
 * EmergencyEnd state and another for every other state. The large timer shows effective time, and
 * a row below shows elapsed time and the penalty. Both the system back press and the first button
 * call onDone, so leaving the screen goes through one path, while the second button calls
 * onHistory.
 */
package app.ixvelia.mobile.features.training

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.ixvelia.mobile.core.model.TrainingState
import app.ixvelia.mobile.core.model.timeText
import app.ixvelia.mobile.core.ui.ButtonVariant
import app.ixvelia.mobile.core.ui.IxveliaButton
import app.ixvelia.mobile.core.ui.IxveliaColors
import app.ixvelia.mobile.core.ui.IxveliaPage
import app.ixvelia.mobile.core.ui.IxveliaStat
import app.ixvelia.mobile.core.ui.IxveliaText
import app.ixvelia.mobile.core.ui.IxveliaTheme
import app.ixvelia.mobile.core.ui.IxveliaType

/**
 * Every wording choice tests ui.state != EmergencyEnd, so any other state, not only a normal
 * finish, gets the check mark and the "completed and saved" texts. The penalty stat uses integer
 * division by 60 and drops any remainder, so a penalty of 150 shows "2 分钟" and a penalty of 59
 * shows "0 分钟".
 */
@Composable fun TrainingCompleteScreen(ui:TrainingUi,onDone:()->Unit,onHistory:()->Unit){BackHandler(onBack=onDone);IxveliaTheme(true){IxveliaPage{Spacer(Modifier.height(24.dp));IxveliaText(if(ui.state!=TrainingState.EmergencyEnd)"✓" else "—",Modifier.align(Alignment.CenterHorizontally),IxveliaColors.brandOrange,IxveliaType.displayTimer);IxveliaText(if(ui.state!=TrainingState.EmergencyEnd)"训练完成" else "本次起势未完成",Modifier.align(Alignment.CenterHorizontally),style=IxveliaType.titleLarge);IxveliaText(timeText(ui.effective),Modifier.align(Alignment.CenterHorizontally),style=IxveliaType.displayTimer);IxveliaText("马步",Modifier.align(Alignment.CenterHorizontally),style=IxveliaType.subtitle);HorizontalDivider(color=IxveliaColors.brandBlackSoft);Row(Modifier.fillMaxWidth(),Arrangement.SpaceBetween, Alignment.Top){IxveliaStat("实际用时",timeText(ui.elapsed));IxveliaStat("加时","${ui.penalty/60} 分钟")};IxveliaText(if(ui.state!=TrainingState.EmergencyEnd)"今天，做到了。" else "坚持的意义，是愿意再开始一次。",style=IxveliaType.title);IxveliaText(if(ui.state!=TrainingState.EmergencyEnd)"本次训练已保存在手机上。" else "等待下次起势，已完成的时间会保留。",color=IxveliaColors.textSecondaryDark,style=IxveliaType.bodySmall);IxveliaButton("完成",onDone,Modifier.fillMaxWidth(),enabled=true);IxveliaButton("查看记录",onHistory,Modifier.fillMaxWidth(),ButtonVariant.Secondary)}}}
