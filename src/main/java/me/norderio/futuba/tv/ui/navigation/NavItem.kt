package me.norderio.futuba.tv.ui.navigation

/**
 * One entry of the side rail: the route it opens, its label and its icon.
 */
data class NavItem(val route: String, val label: String, val iconRes: Int)
