package me.zendevex.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.NavigationBarTabs(tab: MutableState<RootTab>) {
    NavigationBarItem(selected = tab.value == RootTab.MAP, onClick = { tab.value = RootTab.MAP }, icon = { Text("🗺️") }, label = { Text("地图") })
    NavigationBarItem(selected = tab.value == RootTab.GUIDE, onClick = { tab.value = RootTab.GUIDE }, icon = { Text("") }, label = { Text("导览") })
    NavigationBarItem(selected = tab.value == RootTab.ACCOUNT, onClick = { tab.value = RootTab.ACCOUNT }, icon = { Text("") }, label = { Text("账户") })
}
