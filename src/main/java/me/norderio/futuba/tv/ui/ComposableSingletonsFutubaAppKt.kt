/*
 * Builds the TV app's root screen: a navigation host with five routes, a side navigation rail that
 * opens on a D-pad left press, and a one-time first-launch dialog drawn over both. The state
 * navExpanded is shared by the key handler, the rail's expand callback, the animated content
 * padding, the scrim and the focus effect. A left press that cannot move focus any further sets it
 * to true and then requests focus through the shared FocusRequester; when it turns false, focus is
 * moved right again. The showFirstLaunch state comes from FirstLaunchPrefs, blocks the key handler
 * while it is true, and is cleared only by the dialog button.
 */
package me.norderio.futuba.tv.ui

import android.view.KeyEvent
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import me.norderio.futuba.tv.R
import me.norderio.futuba.tv.ui.downloads.DownloadsScreen
import me.norderio.futuba.tv.ui.home.HomeScreen
import me.norderio.futuba.tv.ui.navigation.NavItem
import me.norderio.futuba.tv.ui.navigation.SideNav
import me.norderio.futuba.tv.ui.search.SearchScreen
import me.norderio.futuba.tv.ui.settings.SettingsScreen
import me.norderio.futuba.tv.ui.share.ShareScreen

/**
 * Holds the composable lambdas as single shared instances. appScreen is the whole app screen.
 */
internal object `ComposableSingletons$FutubaAppKt` {
    /**
     * Used as the dialog button's content; the near-black text is set against the light 0xFFE6E6E6
     * button container.
     */
    internal var firstLaunchOkLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.first_launch_ok), color = Color(0xFF111111))
    }

    internal var appScreen: @Composable () -> Unit = {
        val context = LocalContext.current
        val navController = rememberNavController()
        val backStack by navController.currentBackStackEntryAsState()
        val selectedRoute = backStack?.destination?.route
        val navExpanded = remember {
            // Starts false, so the rail starts collapsed; remember keeps it across recompositions
            // but not across activity recreation.
            mutableStateOf(false)
        }
        val focusRequester = remember {
            // Passed to SideNav; the key handler calls requestFocus on it right after expanding
            // the rail.
            FocusRequester()
        }
        val focusManager = LocalFocusManager.current
        val showFirstLaunch = remember {
            // Prefs are read only when this state is first created, so a later markShown affects
            // the live screen only through the assignment in the button.
            mutableStateOf(!FirstLaunchPrefs.isShown(context))
        }
        // Hand focus back to the content once the side navigation collapses.
        LaunchedEffect(navExpanded.value) {
            // The effect also runs on first composition, when the value is false, so a move right
            // is also attempted at startup.
            if (!navExpanded.value) {
                focusManager.moveFocus(FocusDirection.Right)
            }
        }
        val navWidth by animateDpAsState(
            if (navExpanded.value) 220.dp + 40.dp else 56.dp + 28.dp,
            label = "navWidth"
        )
        Surface(
            modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
            content = {
                Box(
                    modifier = Modifier.fillMaxSize().onKeyEvent { event ->
                        if (showFirstLaunch.value) {
                            // Returning false leaves the key unconsumed, so the left-press check
                            // below never opens the rail while the dialog is up.
                            return@onKeyEvent false
                        }
                        if (navExpanded.value) {
                            // While the rail is open it handles its own keys; this stops a left
                            // press from trying to expand it again.
                            return@onKeyEvent false
                        }
                        // Pressing left where focus cannot move further left opens the side navigation.
                        if (event.nativeKeyEvent.action == KeyEvent.ACTION_DOWN &&
                            event.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                        ) {
                            // moveFocus returns false when nothing focusable lies to the left,
                            // which is the only case that opens the rail; the left press is
                            // consumed either way.
                            if (!focusManager.moveFocus(FocusDirection.Left)) {
                                navExpanded.value = true
                                focusRequester.requestFocus()
                            }
                            true
                        } else {
                            // Key-up events and every other key pass through untouched.
                            false
                        }
                    }
                ) {
                    // Content shifts right instead of sitting under the rail: navWidth animates
                    // between 84dp (56 + 28) when collapsed and 260dp (220 + 40) when expanded.
                    Box(modifier = Modifier.fillMaxSize().padding(start = navWidth)) {
                        if (navExpanded.value) {
                            // Half-transparent scrim over the content while the rail is open; it
                            // is drawn before the NavHost inside this Box.
                            Box(modifier = Modifier.fillMaxSize().background(Color(0x80000000)))
                        }
                        // Route strings here must match the NavItem routes below and the popUpTo
                        // target, or navigation to them fails.
                        NavHost(navController = navController, startDestination = "home") {
                            composable("home") {
                                // Arguments are positional: the first callback opens downloads,
                                // the second opens search.
                                HomeScreen({ navController.navigate("downloads") }, { navController.navigate("search") })
                            }
                            composable("downloads") {
                                // Back actions on the inner screens just pop the back stack,
                                // returning to whatever entry is beneath.
                                DownloadsScreen({ navController.popBackStack() })
                            }
                            composable("search") {
                                SearchScreen({ navController.popBackStack() })
                            }
                            composable("settings") {
                                // Share is reached only from settings, since it has no rail entry.
                                SettingsScreen({ navController.popBackStack() }, { navController.navigate("share") })
                            }
                            composable("share") {
                                ShareScreen({ navController.popBackStack() })
                            }
                        }
                    }
                    // Rail order is search, home, downloads; settings sits in the separate bottom
                    // list.
                    val items = listOf(
                        NavItem("search", stringResource(R.string.nav_search), android.R.drawable.ic_menu_search),
                        NavItem("home", stringResource(R.string.nav_home), R.drawable.ic_menu_home),
                        NavItem("downloads", stringResource(R.string.nav_downloads), R.drawable.ic_download)
                    )
                    val bottomItems = listOf(
                        NavItem("settings", stringResource(R.string.nav_settings), R.drawable.ic_settings)
                    )
                    // The selected route falls back to an empty string before the back stack has
                    // an entry, so no item matches then.
                    SideNav(
                        items,
                        bottomItems,
                        selectedRoute.orEmpty(),
                        { route ->
                            if (route != selectedRoute) {
                                // Choosing the current route does nothing. Otherwise the stack is
                                // popped back to home, saving the popped screens' state, and the
                                // target's saved state is restored. For example, home, then
                                // downloads, then settings from the rail leaves home and settings
                                // on the stack, and returning to downloads restores its earlier
                                // state.
                                navController.navigate(route) {
                                    launchSingleTop = true
                                    popUpTo("home") {
                                        saveState = true
                                    }
                                    restoreState = true
                                }
                            }
                        },
                        Modifier.align(Alignment.CenterStart),
                        { expanded -> navExpanded.value = expanded },
                        navExpanded.value,
                        focusRequester
                    )
                    // Composed after the NavHost and SideNav in the same Box, so it draws above
                    // both; the 0xCC scrim is darker than the rail's 0x80 one.
                    if (showFirstLaunch.value) {
                        Box(modifier = Modifier.fillMaxSize().background(Color(0xCC000000)))
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Card(
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 80.dp),
                                shape = RoundedCornerShape(22.dp),
                                content = {
                                    Column(
                                        modifier = Modifier.background(Color(0xFF1A1A1A)).padding(horizontal = 32.dp, vertical = 28.dp),
                                        verticalArrangement = Arrangement.Top,
                                        horizontalAlignment = Alignment.Start
                                    ) {
                                        Text(
                                            text = stringResource(R.string.first_launch_title),
                                            modifier = Modifier.fillMaxWidth(),
                                            color = Color.White,
                                            textAlign = TextAlign.Center,
                                            style = MaterialTheme.typography.titleLarge
                                        )
                                        Spacer(modifier = Modifier.height(12.dp))
                                        Text(
                                            text = stringResource(R.string.first_launch_body),
                                            modifier = Modifier.fillMaxWidth(),
                                            color = Color(0xFFB6B6B6),
                                            textAlign = TextAlign.Center,
                                            style = MaterialTheme.typography.bodyMedium
                                        )
                                        Spacer(modifier = Modifier.height(20.dp))
                                        // markShown persists the choice for later launches, and
                                        // clearing the state removes the overlay and re-enables
                                        // the left-press handler.
                                        Button(
                                            onClick = {
                                                FirstLaunchPrefs.markShown(context)
                                                showFirstLaunch.value = false
                                            },
                                            modifier = Modifier.align(Alignment.CenterHorizontally),
                                            shape = RoundedCornerShape(20.dp),
                                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE6E6E6)),
                                            content = `ComposableSingletons$FutubaAppKt`.firstLaunchOkLabel
                                        )
                                    }
                                }
                            )
                        }
                    }
                }
            }
        )
    }
}
