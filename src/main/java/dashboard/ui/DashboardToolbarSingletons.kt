/*
 * Builds two composable lambdas once, in the object's initializer. The first is an icon that pairs
 * the dashboard toolbar drawable with the toolbar title string as its content description. The
 * second renders DashboardToolbar with fixed sample data and empty click handlers.
 */
package dashboard.ui

import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.quatador.mobile.client.android.abu.bus.R
import app.bus.dashboard.HomeItem
import app.bus.dashboard.MenuState
import app.bus.dashboard.MessageKind
import kotlinx.collections.immutable.toImmutableList

object DashboardToolbarSingletons {

        /**
         * Because of JvmField, Java callers read this as a plain static field with no getter, and
         * it is assigned once, in init.
         */
        @JvmField
        val toolbarIcon: @Composable () -> Unit
        @JvmField
        val toolbarPreview: @Composable () -> Unit

        init {
                toolbarIcon = {
                        Icon(
                                painter = painterResource(R.drawable.ic_dashboard_toolbar),
                                contentDescription = stringResource(R.string.dashboard_toolbar_title)
                        )
                }

                // Passes null as the first argument, two toolbar items, and a menu with loading
                // off that holds a single NoPromotion item.
                toolbarPreview = {
                        DashboardToolbar(
                                null,
                                toolbarItems = listOf(MessageKind.Message, MessageKind.Account).toImmutableList(),
                                menuState = MenuState(isMenuLoading = false, listOf(HomeItem.NoPromotion).toImmutableList()),
                                onToolbarItemClicked = {},
                                onMenuItemClicked = {}
                        )
                }
        }


}
