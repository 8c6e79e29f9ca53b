/*
 * Fixed set of bottom tabs, each binding a navigation key to a filled Material icon and a label
 * lookup key; enum entries keep declaration order, stations first and settings last.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.LocalBar
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SpaceDashboard
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.navigation3.runtime.NavKey

/**
 * route is typed as NavKey, so any key object can serve as a tab destination; labelKey holds a
 * lookup key such as nav_bar rather than display text.
 */
enum class BottomTab(val route: NavKey, val icon: ImageVector, val labelKey: String) {
    STATIONS(StationsRoute, Icons.Filled.GridView, "nav_stations"),
    BAR(BarRoute, Icons.Filled.LocalBar, "nav_bar"),
    DASHBOARD(DashboardRoute, Icons.Filled.SpaceDashboard, "nav_dashboard"),
    REPORTS(ReportsRoute, Icons.Filled.BarChart, "nav_reports"),
    SETTINGS(SettingsRoute, Icons.Filled.Settings, "nav_settings"),
}
