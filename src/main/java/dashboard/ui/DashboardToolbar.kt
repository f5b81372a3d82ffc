/*
 * Builds the dashboard's transparent top app bar, with a title, one action per toolbar entry and
 * an optional overflow menu. DashboardToolbar walks toolbarItems in order. It draws an email
 * button for Message and an avatar button, via ToolbarAccount, for Account, and both pass the
 * tapped entry to onToolbarItemClicked. The overflow button's open state is local remembered
 * state. Menu rows are labelled by the menuTitle extension, and picking a row reports it through
 * onMenuItemClicked and then closes the menu.
 */
package dashboard.ui

import android.content.Context
import android.widget.Toast
import app.bus.dashboard.HomeItem
import app.bus.dashboard.MenuState
import app.bus.dashboard.MessageKind
import app.bus.style.BarStyle
import app.bus.style.BusTopAppBar
import app.bus.ui.tooltipBox
import app.imageloader.CropCircleBorderTransform
import app.resources2.ColorResources
import app.resources2.DimenRes
import app.resources2.ResourceIds
import app.resources2.ResourceIds2
import app.util3.textUnitResource
import bus.theme.LocalColorScheme
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.bumptech.glide.integration.compose.placeholder
import com.quatador.mobile.client.android.abu.bus.model.DashboardPromotion
import com.quatador.mobile.platform.phoenix.core.Account2 as c2_2
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import kotlinx.collections.immutable.ImmutableList

@Composable
fun DashboardToolbar(
    account: c2_2?,
    toolbarItems: ImmutableList<MessageKind>,
    menuState: MenuState,
    onToolbarItemClicked: (MessageKind) -> Unit,
    onMenuItemClicked: (HomeItem) -> Unit
) {
    // Remembered, so the open or closed state survives recomposition. Only the overflow button,
    // the dismiss request and a row click change it.
    var menuExpanded by remember { mutableStateOf(false) }
    // Captured here because the click lambdas and menuTitle are not composable and cannot read
    // LocalContext themselves.
    val context = LocalContext.current
    BusTopAppBar(
        title = stringResource(ResourceIds2.toolbarTitle),
        style = BarStyle.Transparent,
        actions = {
        for (item in toolbarItems) {
            // Each entry yields one action button, in list order, so a repeated entry produces a
            // repeated button.
            when (item) {
                MessageKind.Message -> {
                    tooltipBox(
                        description = stringResource(ResourceIds2.messageLabel)
                    ) {
                        IconButton(
                            onClick = {
                                onToolbarItemClicked(item)
                            }
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Email,
                                contentDescription = null
                            )
                        }
                    }
                }
                MessageKind.Account -> {
                    // Read once so the tooltip and the avatar's content description always show
                    // the same text.
                    val accountTitle = stringResource(ResourceIds2.accountLabel)
                    tooltipBox(
                        description = accountTitle
                    ) {
                        ToolbarAccount(
                            account = account,
                            title = accountTitle,
                            onClick = {
                                onToolbarItemClicked(item)
                            }
                        )
                    }
                }
            }
        }
        if (menuState.menuItems.isNotEmpty()) {
            // The button is drawn only when at least one menu item exists. With an empty list
            // there is no overflow button at all, even while isMenuLoading is true.
            IconButton(
                onClick = {
                    if (menuState.isMenuLoading) {
                        // While the menu is still loading, a tap shows a short notice instead,
                        // and menuExpanded stays as it was.
                        Toast.makeText(context, ResourceIds2.menuLoading, Toast.LENGTH_SHORT).show()
                    } else {
                        // Toggling lets a second tap on the button close a menu that is already
                        // open.
                        menuExpanded = !menuExpanded
                    }
                }
            ) {
                // The DropdownMenu sits in the same Box as the icon, so it opens anchored to the
                // overflow button.
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        imageVector = Icons.Filled.MoreVert,
                        contentDescription = stringResource(ResourceIds2.moreOptions),
                        tint = Color.White
                    )
                    // Applied to both the menu container and every row so that the rows blend with
                    // the container around them.
                    val menuBackground = LocalColorScheme.current.menuBackground
                    DropdownMenu(
                        expanded = menuExpanded,
                        onDismissRequest = {
                            menuExpanded = false
                        },
                        modifier = Modifier.background(menuBackground)
                    ) {
                        // Rows follow the order of menuState.menuItems and are rebuilt if that
                        // list changes while the menu is open.
                        for (item in menuState.menuItems) {
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        text = item.menuTitle(context),
                                        fontSize = textUnitResource(DimenRes.menuItemTextSize)
                                    )
                                },
                                onClick = {
                                    onMenuItemClicked(item)
                                    menuExpanded = false
                                },
                                modifier = Modifier.background(menuBackground)
                            )
                        }
                    }
                }
            }
        }
    })
}

/**
 * Shows the active account's avatar as a circular image, or the default account icon, inside one
 * button. Both variants use title as their content description.
 */
@OptIn(ExperimentalGlideComposeApi::class)
@Composable
private fun ToolbarAccount(account: c2_2?, title: String, onClick: () -> Unit) {
    IconButton(
        onClick = onClick,
        content = {
            // Only an active account's avatar is shown; otherwise the default account icon.
            val avatarUrl = account?.takeIf { it.isActive() }?.getAvatarUrl()
            if (avatarUrl.isNullOrEmpty()) {
                // Reached for a null account, an inactive account, or a null or empty avatar URL.
                Icon(
                    painter = painterResource(ResourceIds.accountIcon),
                    contentDescription = title
                )
            } else {
                // Needed to resolve the border colour and width inside requestBuilderTransform,
                // which runs outside composition.
                val context = LocalContext.current
                // Loading and failure share one placeholder, so an unreachable URL looks the same
                // as an image still loading. The transform crops the image to a circle with a
                // border, whose width comes from getDimension in pixels.
                GlideImage(
                    model = avatarUrl,
                    contentDescription = title,
                    modifier = Modifier.size(dimensionResource(DimenRes.avatarSize)),
                    loading = placeholder(ResourceIds.avatarPlaceholder),
                    failure = placeholder(ResourceIds.avatarPlaceholder),
                    requestBuilderTransform = {
                        it.transform(
                            CropCircleBorderTransform(
                                ContextCompat.getColor(context, ColorResources.avatarBorder),
                                context.resources.getDimension(DimenRes.avatarBorderWidth)
                            )
                        )
                    }
                )
            }
        }
    )
}

/**
 * Because this is a when expression, the compiler requires every HomeItem subtype, and every
 * DashboardPromotion subtype, to be handled. Icon-wall rows use their item's string resource, and
 * the no-promotion and podcast rows use fixed strings. A normal promotion shows its name exactly
 * as stored.
 */
private fun HomeItem.menuTitle(context: Context) = when (this) {
    is HomeItem.IconWall -> context.getString(item.labelRes)
    is HomeItem.NoPromotion -> context.getString(ResourceIds2.noPromotionTitle)
    is HomeItem.Promotion -> when (val promotion = dashboardPromotion) {
        is DashboardPromotion.Podcast -> context.getString(ResourceIds2.podcastTitle)
        is DashboardPromotion.Normal -> promotion.name
    }
}
