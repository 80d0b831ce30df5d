package me.zendevex.mobile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier

/**
 * The root screen: the chosen tab above the bottom bar, with the error and the open spot as dialogs.
 */
@Composable
fun RootScreen(store: AppStore) {
    val tab = rememberSaveable { mutableStateOf(RootTab.MAP) }
    Scaffold(bottomBar = { NavigationBar { NavigationBarTabs(tab) } }) { padding ->
        Column(Modifier.padding(padding)) {
            if (store.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            when (tab.value) {
                RootTab.MAP -> MapScreen(store)
                RootTab.GUIDE -> GuideScreen(store)
                RootTab.ACCOUNT -> AccountScreen(store)
            }
        }
    }
    store.error?.let {
        AlertDialog(clearErrorAction(store), { TextButton(clearErrorAction(store)) { Text("知道了") } }, text = { Text(it) })
    }
    store.selectedSpot?.let { spot ->
        AlertDialog(store::closeSpot, { TextButton(store::closeSpot) { Text("关闭") } }, title = { Text(spot.name) }, text = {
            Text(listOf("${spot.level} ${spot.categoryCN}", "${spot.province} ${spot.city} ${spot.county}", spot.address, spot.description)
                .joinToString("\n"))
        })
    }
}

@Composable
private fun RowScope.NavigationBarTabs(tab: MutableState<RootTab>) {
    NavigationBarItem(selected = tab.value == RootTab.MAP, onClick = { tab.value = RootTab.MAP }, icon = { Text("🗺️") }, label = { Text("地图") })
    NavigationBarItem(selected = tab.value == RootTab.GUIDE, onClick = { tab.value = RootTab.GUIDE }, icon = { Text("") }, label = { Text("导览") })
    NavigationBarItem(selected = tab.value == RootTab.ACCOUNT, onClick = { tab.value = RootTab.ACCOUNT }, icon = { Text("") }, label = { Text("账户") })
}
