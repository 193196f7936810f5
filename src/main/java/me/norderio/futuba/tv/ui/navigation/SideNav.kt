/*
 * Draws a TV side navigation rail that widens from 84dp to 260dp and fades in its labels while
 * expanded. SideNav stacks the main items, a flexible gap and then the footer items, and records
 * in focusedIndex which button holds focus. That index, unless expandedOverride is set, decides
 * expanded, which drives the width and alpha animations and is reported through onExpandedChange.
 * Main and footer buttons share one list of focus requesters, with footer items numbered after the
 * main ones, so on expansion focus can jump to the button for currentRoute. NavButton draws one
 * row with an ImageView icon and a text label.
 */
package me.norderio.futuba.tv.ui.navigation

import android.view.KeyEvent
import android.widget.ImageView
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun SideNav(
    items: List<NavItem>,
    footerItems: List<NavItem> = emptyList(),
    currentRoute: String,
    onNavigate: (String) -> Unit,
    modifier: Modifier = Modifier,
    onExpandedChange: (Boolean) -> Unit = {},
    expandedOverride: Boolean? = null,
    focusRequester: FocusRequester? = null
) {
    // -1 means no rail button has focus. Otherwise it is the combined index, with main items first
    // and footer items after them.
    var focusedIndex by remember { mutableStateOf(-1) }
    // A non-null override decides the state. Otherwise the rail is expanded exactly while one of
    // its buttons holds focus, so the buttons stay focusable while it is collapsed.
    val expanded = expandedOverride ?: (focusedIndex >= 0)
    val navWidth by animateDpAsState(targetValue = if (expanded) 260.dp else 84.dp, label = "navWidth")
    val labelAlpha by animateFloatAsState(targetValue = if (expanded) 1f else 0f, label = "labelAlpha")

    // This also fires on first composition. Key and click handlers call onExpandedChange(false)
    // directly as well, so a caller can receive false twice.
    LaunchedEffect(expanded) {
        onExpandedChange(expanded)
    }

    val totalCount = items.size + footerItems.size
    // The list is rebuilt only when either size changes. It always holds at least one requester,
    // even with no items. For example, 3 main items plus 1 footer item give requesters 0..3.
    val focusRequesters = remember(items.size, footerItems.size) {
        List(totalCount.coerceAtLeast(1)) { FocusRequester() }
    }
    // If no route matches, this falls back to 0, so the first main item takes focus on expansion.
    // With main routes a, b and footer route s, currentRoute s gives index 2.
    val selectedIndex = remember(items.size, footerItems.size, currentRoute) {
        (items + footerItems).indexOfFirst { it.route == currentRoute }.coerceAtLeast(0)
    }

    // This reruns when expansion starts or the selected route changes, moving focus onto the
    // current page's button.
    LaunchedEffect(expanded, selectedIndex) {
        if (expanded && selectedIndex in focusRequesters.indices) {
            focusRequesters[selectedIndex].requestFocus()
        }
    }

    Column(
        modifier = modifier
            .width(navWidth)
            .fillMaxHeight()
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .focusable(enabled = expanded)
            .onPreviewKeyEvent { event ->
                if (!expanded) return@onPreviewKeyEvent false
                // Only key-down is consumed, so the matching key-up passes through untouched.
                if (event.nativeKeyEvent.action != KeyEvent.ACTION_DOWN) return@onPreviewKeyEvent false
                // Up, down, left, enter and other keys fall through to the buttons for normal
                // focus movement and clicks.
                if (event.nativeKeyEvent.keyCode != KeyEvent.KEYCODE_DPAD_RIGHT &&
                    event.nativeKeyEvent.keyCode != KeyEvent.KEYCODE_BACK
                ) {
                    return@onPreviewKeyEvent false
                }
                // Clearing the index ends focus-driven expansion. Under an override, the caller
                // decides through the callback. Returning true consumes the key so it reaches no
                // later handler.
                focusedIndex = -1
                onExpandedChange(false)
                true
            }
            .padding(start = 24.dp, top = 24.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // This weighted spacer and the one after the main items split the free height equally. The
        // main group sits midway above the footer block, which ends at the bottom.
        Spacer(modifier = Modifier.weight(1f))
        
        // Each main item's index is its slot in both focusRequesters and focusedIndex. Without an
        // override, buttons stay enabled while collapsed so focus can enter the rail. With an
        // override, they are enabled only while expanded.
        items.forEachIndexed { index, item ->
            NavButton(
                label = item.label,
                iconRes = item.iconRes,
                labelAlpha = labelAlpha,
                selected = item.route == currentRoute,
                enabled = expanded || expandedOverride == null,
                modifier = Modifier.focusRequester(focusRequesters[index]),
                onFocusChanged = { focused ->
                    focusedIndex = if (focused) {
                        index
                    } else if (focusedIndex == index) {
                        -1
                    } else {
                        // A blur only clears the index if this button owned it. If another
                        // button's focus event arrives first, its newer index survives.
                        focusedIndex
                    }
                },
                onClick = {
                    onNavigate(item.route)
                    focusedIndex = -1
                    onExpandedChange(false)
                }
            )
            // Spacing goes only between items, so no gap trails the last one.
            if (index != items.lastIndex) {
                Spacer(modifier = Modifier.height(14.dp))
            }
        }

        Spacer(modifier = Modifier.weight(1f))

        footerItems.forEachIndexed { index, item ->
            val globalIndex = items.size + index
            // Footer buttons use globalIndex, offset by the main item count. With 3 main items,
            // the first footer button uses requester 3. Clicking navigates and then collapses, as
            // the main buttons do.
            NavButton(
                label = item.label,
                iconRes = item.iconRes,
                labelAlpha = labelAlpha,
                selected = item.route == currentRoute,
                enabled = expanded || expandedOverride == null,
                modifier = Modifier.focusRequester(focusRequesters[globalIndex]),
                onFocusChanged = { focused ->
                    focusedIndex = if (focused) {
                        globalIndex
                    } else if (focusedIndex == globalIndex) {
                        -1
                    } else {
                        focusedIndex
                    }
                },
                onClick = {
                    onNavigate(item.route)
                    focusedIndex = -1
                    onExpandedChange(false)
                }
            )
            if (index != footerItems.lastIndex) {
                Spacer(modifier = Modifier.height(14.dp))
            }
        }
    }
}

@Composable
private fun NavButton(
    label: String,
    iconRes: Int,
    labelAlpha: Float,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onFocusChanged: (Boolean) -> Unit,
    onClick: () -> Unit
) {
    // The local flag picks colours. Focus or selection gives a light background with dark text and
    // icon, and otherwise the background is transparent with light text.
    var focused by remember { mutableStateOf(false) }
    val bg = if (focused || selected) Color(0xFFE6E6E6) else Color.Transparent
    val textColor = if (focused || selected) Color(0xFF111111) else Color(0xFFDDDDDD)
    val iconTint = if (focused || selected) Color(0xFF111111) else Color(0xFFBBBBBB)

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(56.dp)
            .onFocusChanged {
                // The local state is updated before SideNav is told, and both use the focus state
                // of the focusable that follows in the chain.
                focused = it.isFocused
                onFocusChanged(it.isFocused)
            }
            .background(bg, RoundedCornerShape(18.dp))
            .focusable(enabled = enabled)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The icon is a platform ImageView loaded from a drawable resource id. The factory runs
        // once, so update reapplies the tint whenever focus or selection changes iconTint.
        AndroidView(
            factory = { context ->
                ImageView(context).apply {
                    setImageResource(iconRes)
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                    imageTintList = android.content.res.ColorStateList.valueOf(iconTint.toArgb())
                }
            },
            modifier = Modifier.width(28.dp).height(28.dp),
            update = { view ->
                view.imageTintList = android.content.res.ColorStateList.valueOf(iconTint.toArgb())
            }
        )
        // Alpha is applied in a graphics layer, so the fade skips relayout, and the label keeps
        // its layout space while invisible.
        Text(
            text = label,
            color = textColor,
            modifier = Modifier.graphicsLayer { alpha = labelAlpha },
            style = MaterialTheme.typography.bodyLarge
        )
    }
}
