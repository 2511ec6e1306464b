package com.mivilin.transidentity

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalHapticFeedback

/**
 * Accueil : les cinq onglets et la barre du bas. The unread count is fetched when the screen opens
 * and shown as a badge on Messages.
 */
@Composable
fun HomeScreen(go: (Screen) -> Unit) {
    val recs = rememberRecords()
    val tabs = remember { listOf(
        TabItem("Accueil", Icons.Outlined.Home, Icons.Filled.Home),
        TabItem("Opérations", Icons.AutoMirrored.Outlined.List, Icons.AutoMirrored.Filled.List),
        TabItem("Stats", Icons.Outlined.DateRange, Icons.Filled.DateRange),
        TabItem("Messages", Icons.Outlined.Email, Icons.Filled.Email),
        TabItem("Plus", Icons.Outlined.Menu, Icons.Filled.Menu),
    ) }
    val haptic = LocalHapticFeedback.current
    val tab = NavState.tab
    LaunchedEffect(Unit) {
        // Offline or expired: the badge keeps its last count.
        try { homeScreenRefreshUnread() } catch (_: Exception) { }
    }
    Scaffold(bottomBar = {
        NavigationBar {
            tabs.forEachIndexed { i, t ->
                val selected = i == tab
                val scale = animateFloatAsState(if (selected) 1.12f else 1f, label = "tabScale")
                val badge = if (i == 3) Msg.unread.intValue else 0
                NavigationBarItem(
                    selected = selected,
                    onClick = AppBottomBarTabAction(i, tab, haptic, HomeScreenTabSelect),
                    icon = {
                        BadgedBox(
                            badge = { if (badge > 0) with(NavItemBadgeContent(badge)) { invoke() } },
                            modifier = Modifier.graphicsLayer(TabButtonGraphicsLayer(scale)),
                        ) { with(NavItemIcon(if (selected) t.filled else t.outline)) { invoke() } }
                    },
                    label = { Text(t.label) },
                )
            }
        }
    }) { pad ->
        AnimatedContent(
            targetState = tab,
            modifier = Modifier.padding(pad).fillMaxSize(),
            transitionSpec = HomeScreenTabTransition,
            label = "tab",
        ) { t -> HomeScreenTabContent(go, recs)(this, t) }
    }
}
