/*
 * Chooses the home tab body from the tab index. Indexes 0 to 3 each map to a fixed tab, and any
 * other value, negative ones included, shows MoreTab. StatsTab gets only the records, and
 * MessagesTab gets only nav.
 */
package com.mivilin.transidentity

internal class HomeScreenTabContent(
    private val nav: (Screen) -> Unit,
    private val recs: List<org.json.JSONObject>,
) : @androidx.compose.runtime.Composable (androidx.compose.animation.AnimatedContentScope, Int) -> Unit {

    @androidx.compose.runtime.Composable
    override fun invoke(
        animatedContent: androidx.compose.animation.AnimatedContentScope,
        tab: Int,
    ) {
        when (tab) {
                0 -> DashboardTab(nav, recs)
                1 -> OpsTab(nav, recs)
                2 -> StatsTab(recs)
                3 -> MessagesTab(nav)
                else -> MoreTab(nav)
            }
    }
}
