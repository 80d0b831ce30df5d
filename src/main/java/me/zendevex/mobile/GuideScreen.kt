/*
 * Renders the guide tab as one lazy list over AppStore state: the guide list, then, when a guide
 * is open, its editor, one card per item, the totals, the chat log and a message box. Field edits
 * stay in local Compose state. Guide saves go through an explicit button, while each item change
 * is handed to queueItemSave. Item cards keep their own copy keyed by item id, so a server refresh
 * of the same item does not overwrite fields being typed.
 */
package me.zendevex.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The 导览 tab: the guides, the open guide's editor, its items by day, the totals and the chat.
 */
@Composable
fun GuideScreen(store: AppStore) {
    // Text returns Unit, so when signed out this shows only the prompt and ends the composable.
    if (store.user == null) return Text("请先在账户页登录", Modifier.padding(16.dp))
    val detail = store.detail
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Button(store::createGuide) { Text("新建") } }
        // Keyed by id so each row keeps its state when guides are added or removed.
        items(store.guides, key = { it.id }) { guide ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton({ store.selectGuide(guide.id) }, Modifier.weight(1f)) {
                    // The open guide's row is marked; with no detail, no row is.
                    Text(if (guide.id == detail?.guide?.id) "▶ ${guide.title}" else guide.title)
                }
                TextButton({ store.deleteGuide(guide.id) }) { Text("删除") }
            }
        }
        // Stops adding items, but the guide list above still shows.
        if (detail == null) return@LazyColumn
        // The key embeds the whole Guide, so a save that changes any field recreates the editor
        // and its remembered fields reload from the new values.
        item(key = "editor ${detail.guide}") { GuideEditor(store, detail.guide) }
        items(detail.items, key = { it.id }) { ItemEditor(store, detail.guide.members, it) }
        item { Button({ store.addItem() }) { Text("添加安排") } }
        item { Text("总花费 ${detail.totalCost} 元　" + detail.totals.joinToString("，") { "${it.name} ${it.amount}" }) }
        // Any role other than "user" is labelled as the assistant.
        items(store.messages) { Text((if (it.role == "user") "我：" else "助手：") + it.content) }
        item {
            var text by remember { mutableStateOf("") }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(text, { text = it }, Modifier.weight(1f), label = { Text("问问 AI") })
                // The box clears right after the send is requested.
                Button({ store.sendMessage(text); text = "" }) { Text("发送") }
            }
        }
    }
}

@Composable
private fun GuideEditor(store: AppStore, guide: Guide) {
    // These are initial values only; later changes to guide reach this editor through the key at
    // the call site.
    var title by remember { mutableStateOf(guide.title) }
    var members by remember { mutableStateOf(guide.members.joinToString(", ")) }
    var start by remember { mutableStateOf(guide.startDate) }
    var end by remember { mutableStateOf(guide.endDate) }
    Column {
        OutlinedTextField(title, { title = it }, label = { Text("标题") })
        OutlinedTextField(members, { members = it }, label = { Text("成员（逗号分隔）") })
        Row {
            OutlinedTextField(start, { start = it }, Modifier.weight(1f), label = { Text("开始日期") })
            OutlinedTextField(end, { end = it }, Modifier.weight(1f), label = { Text("结束日期") })
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Splits on ASCII and full-width commas, trims, and drops blanks: "甲，乙, ,丙" becomes
            // [甲, 乙, 丙].
            Button({ store.saveGuide(title, members.split(',', '，').map { it.trim() }.filter { it.isNotEmpty() }, start, end) }) {
                Text("保存")
            }
            OutlinedButton(store::deleteCurrentGuide) { Text("删除攻略") }
        }
    }
}

@Composable
private fun ItemEditor(store: AppStore, members: List<String>, saved: GuideItem) {
    // Keyed by saved.id, so a refreshed copy of the same item leaves local edits alone, while a
    // different id starts from the new item.
    var item by remember(saved.id) { mutableStateOf(saved) }
    // Every change updates the card at once and passes the whole edited item to the store.
    fun edit(next: GuideItem) {
        item = next
        store.queueItemSave(next)
    }
    Card {
        Column(Modifier.padding(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Non-numeric or empty input sets day 1, so clearing the field shows 1.
                OutlinedTextField("${item.dayNo}", { edit(item.copy(dayNo = it.toIntOrNull() ?: 1)) }, Modifier.width(88.dp), label = { Text("第几天") })
                DayPeriod.entries.forEach { period ->
                    FilterChip(DayPeriod.from(item) == period, { edit(item.copy(startTime = period.start, endTime = period.end)) }, { Text(period.label) })
                }
            }
            OutlinedTextField(item.activity, { edit(item.copy(activity = it)) }, label = { Text("活动") })
            OutlinedTextField(item.locationName, { edit(item.copy(locationName = it)) }, label = { Text("地点") })
            // Shown truncated to a whole number, so 12.5 shows as 12; unparseable input stores
            // 0.0.
            OutlinedTextField("${item.cost.toInt()}", { edit(item.copy(cost = it.toDoubleOrNull() ?: 0.0)) }, label = { Text("花费") })
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                members.forEach { name ->
                    val on = name in item.costBearers
                    // Tapping removes a bearer who is on the list and appends one who is not.
                    FilterChip(on, { edit(item.copy(costBearers = if (on) item.costBearers - name else item.costBearers + name)) }, { Text(name) })
                }
            }
            OutlinedTextField(item.note, { edit(item.copy(note = it)) }, label = { Text("备注") })
            // Shares come from saved, the store's copy, so they reflect the last stored state
            // rather than unsaved local edits.
            Text("分摊：" + saved.shares.joinToString("，") { "${it.name} ${it.amount}" })
            ItemPhotos(store, saved)
            TextButton({ store.deleteItem(item.id) }) { Text("删除安排") }
        }
    }
}
