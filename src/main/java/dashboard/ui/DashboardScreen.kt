/*
 * Builds the bus dashboard home screen from lists, state and click callbacks supplied by the
 * caller, keeping only one remembered flag of its own. BusTheme wraps a Scaffold whose top bar is
 * the toolbar and whose body is a banner column holding a breaking news strip above a weighted
 * area of icon wall, promotion cards and main panel. Each callback is passed straight to the child
 * that raises it, so clicks reach the caller unchanged.
 */
package dashboard.ui

import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.R
import ads.AdConfig
import app.breakingnews.BreakingNewsFlipper
import app.bus.dashboard.HomeItem
import app.bus.dashboard.MenuEntry
import app.bus.dashboard.MenuState
import app.bus.dashboard.MessageKind
import app.bus.dashboard.Section
import app.collections.ItemList
import app.news.BreakingNewsItem
import app.settings.AppLaunchTimer
import app.ui2.BusBannerColumn
import bus.theme.BusTheme
import com.quatador.mobile.client.android.abu.bus.model.DashboardPromotion
import com.quatador.mobile.platform.phoenix.core.Account2 as c2_2

/**
 * Both banner parameters have defaults, so callers without a banner setup can leave them out; the
 * account goes only to the toolbar.
 */
@Composable
fun DashboardScreen(
    busBannerConfig: AdConfig? = null,
    showBusBanner: Boolean = false,
    toolbarItems: ItemList<MessageKind>,
    menuState: MenuState,
    breakingItems: ItemList<BreakingNewsItem>,
    icons: ItemList<MenuEntry>,
    account: c2_2?,
    promotions: ItemList<DashboardPromotion>?,
    mainPanelItem: ItemList<Section>,
    onToolbarItemClicked: (MessageKind) -> Unit,
    onMenuItemClicked: (HomeItem) -> Unit,
    onBreakingNewsClicked: (BreakingNewsItem) -> Unit,
    onIconWallActionClicked: (MenuEntry) -> Unit,
    onPromotionItemClicked: (DashboardPromotion) -> Unit,
    onPanelItemClicked: (Section) -> Unit,
) {
    BusTheme {
        Scaffold(
            topBar = {
                DashboardToolbar(
                    account = account,
                    toolbarItems = toolbarItems,
                    menuState = menuState,
                    onToolbarItemClicked = onToolbarItemClicked,
                    onMenuItemClicked = onMenuItemClicked,
                )
            },

            content = { innerPadding ->

                var isMenuOpened by remember { mutableStateOf(false) }

                BusBannerColumn(
                    modifier = Modifier
                        .padding(innerPadding)
                        // Records the launch scene once, on the first draw
                        .drawBehind {
                            // drawBehind runs on every draw pass, so this remembered flag is what
                            // limits logging to the first one; once it is true, later redraws skip
                            // the call. It is kept across recompositions but restarts at false if
                            // the content leaves composition.
                            if (!isMenuOpened) {
                                AppLaunchTimer.logScene("MainActivity")
                                isMenuOpened = true
                            }
                        },
                    config = busBannerConfig,
                    visible = showBusBanner,
                ) {
                    Column {
                        // The strip takes a fixed height from a dimension resource, so it keeps
                        // its size and stays out of the weight split below.
                        BreakingNewsFlipper(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(dimensionResource(R.dimen.breaking_news_height)),
                            items = breakingItems,
                            onItemClick = onBreakingNewsClicked
                        )

                        // Weight 1 gives this column all the height left under the news strip. Its
                        // children then share that height by their own weights.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                        ) {
                            // With no icons the wall is left out entirely, which also changes the
                            // panel's padding and sizing further down.
                            if (icons.isNotEmpty()) {
                                LauncherIconWall(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .weight(2f),
                                    icons = icons,
                                    onClick = onIconWallActionClicked
                                )
                            }
                            // If promotions is null, the row is still shown
                            // If promotions is empty list, promotions will not show
                            if (promotions == null || promotions.isNotEmpty()) {
                                // When all three rows show, weights 2, 1 and 3.2 split the column
                                // into 6.2 parts: the wall gets about 32%, these cards about 16%
                                // and the panel about 52%. Marking the cards as a traversal group
                                // makes accessibility services read them together before moving
                                // on.
                                DashboardWidgetCards(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .weight(1f)
                                        .semantics { isTraversalGroup = true },
                                    promotions = promotions,
                                    onPromotionItemClicked = onPromotionItemClicked
                                )
                            }

                            // The top padding is 4dp under the icon wall and 12dp when the wall is
                            // absent. Without icons the panel drops its 3.2 weight and uses
                            // fillMaxHeight instead.
                            DashboardPanel(
                                modifier = Modifier
                                    .padding(
                                        start = 16.dp,
                                        top = if (icons.isNotEmpty()) 4.dp else 12.dp,
                                        end = 16.dp,
                                        bottom = dimensionResource(R.dimen.dashboard_panel_bottom_padding)
                                    )
                                    .fillMaxWidth()
                                    .then(if (icons.isNotEmpty()) Modifier.weight(3.2f) else Modifier.fillMaxHeight()),
                                mainPanelItems = mainPanelItem,
                                onPanelItemClicked = onPanelItemClicked
                            )
                        }
                    }
                }
            }
        )
    }
}
