/*
 * Lists selectable exercise names and provides date helpers that map a session to its local
 * calendar day and decide whether a plan is due on a given date.
 */
package app.ixvelia.mobile.core.model

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

val exerciseCatalog = listOf(
    "马步", "俯卧撑", "冥想", "跑步", "快走", "靠墙蹲", "深蹲", "平板支撑", "弓步蹲",
    "臀桥", "提踵", "卷腹", "开合跳", "跳绳", "登山跑", "波比跳", "引体向上", "骑行", "拉伸", "瑜伽",
    "游泳", "太极", "八段锦", "高抬腿", "鸟狗式", "死虫式", "侧平板", "仰卧举腿", "攀爬",
    "羽毛球", "篮球", "足球", "乒乓球", "网球",
)

fun sessionDay(s: TrainingSession): LocalDate? = runCatching {
    // Uses the device's zone, so the same instant may land on different days. An unparseable time
    // yields null instead of throwing.
    Instant.parse(s.startTime).atZone(ZoneId.systemDefault()).toLocalDate()
}.getOrNull()

fun plannedOn(p: TrainingPlan, date: LocalDate): Boolean {
    // Day numbers follow ISO order, 1 for Monday to 7 for Sunday.
    if (!p.enabled || date.dayOfWeek.value !in p.repeatDays) return false
    // A missing or unparseable start date counts as today, so such a plan is never due on past
    // dates.
    val start = p.startsOn?.runCatching { LocalDate.parse(this) }?.getOrNull() ?: LocalDate.now()
    return start <= date
}

// Both forms are called; the JVM names keep them apart.
@JvmName("sessionDayOf")
fun TrainingSession.sessionDay(): LocalDate? = sessionDay(this)

@JvmName("plannedOnDate")
fun TrainingPlan.plannedOn(date: LocalDate): Boolean = plannedOn(this, date)
