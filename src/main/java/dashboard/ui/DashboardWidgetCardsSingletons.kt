/*
 * Builds two composable lambdas once, in the object's initializer. The first hands the string it
 * receives to Glide as the image model and runs with a B.c_2 receiver. The second stacks three
 * drawWidgetCards calls and one styled text line in a single Column. Those calls receive a long
 * normal promotion, a null list, and a mixed list of podcast and normal items. Every
 * onPromotionClick handler is an empty lambda, so clicking a card changes nothing.
 */
package dashboard.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.quatador.mobile.client.android.abu.bus.model.DashboardPromotion
import kotlinx.collections.immutable.toImmutableList
import theme.LocalAppColors
import theme.LocalAppTypography

/**
 * GlideImage is part of Glide's experimental Compose API, and this opt-in on the object covers the
 * GlideImage call inside lambda1.
 */
@OptIn(ExperimentalGlideComposeApi::class)
object DashboardWidgetCardsSingletons {

        /**
         * Exposed as a static field through JvmField; callers must supply a B.c_2 receiver and one
         * String argument.
         */
        @JvmField
        val lambda1: @Composable B.c_2.(String) -> Unit
        @JvmField
        val lambda2: @Composable () -> Unit

        init {
                // The parameter named title is passed as the Glide model, so this string is what
                // Glide loads. The null contentDescription leaves the image without an
                // accessibility label.
                lambda1 = { title: String ->
                        GlideImage(model = title, contentDescription = null)
                }

                lambda2 = {
                        Column(Modifier) {
                                // First case: a single Normal promotion with long text in a
                                // full-width card. "this is title " is 14 characters, so 10
                                // repeats give a 140-character title, and "this is description "
                                // (20 characters) repeated 3 times gives 60.
                                drawWidgetCards(
                                        modifier = Modifier.fillMaxWidth(),
                                        promotions =
                                                listOf(
                                                        DashboardPromotion.Normal(
                                                                title = "this is title ".repeat(10),
                                                                description = "this is description ".repeat(3),
                                                                imageUrl = "icon",
                                                                actionText = "home action",
                                                                url = "url",
                                                                stringExtraMap = "name"
                                                        ),
                                                ).toImmutableList(),
                                        onPromotionClick = {}
                                )
                                // Second case: promotions is nullable, and this call passes null
                                // itself rather than an empty list, with the same full-width
                                // modifier as the first case.
                                drawWidgetCards(
                                        modifier = Modifier.fillMaxWidth(),
                                        promotions = null,
                                        onPromotionClick = {}
                                )
                                // Third case: uses the bare Modifier instead of fillMaxWidth, and
                                // a three-item list ordered Podcast, Normal, Podcast. The first
                                // podcast keeps a 22-character title, while the last repeats that
                                // title 10 times to reach 220 characters and repeats its artist
                                // name too. Short and long podcast entries therefore sit in one
                                // list, with a repeated non-Latin normal item between them.
                                drawWidgetCards(
                                        modifier = Modifier,
                                        promotions =
                                                listOf(
                                                        DashboardPromotion.Podcast(
                                                                title = "this is podcast title ",
                                                                artistName = "植樹造林7000棵",
                                                                imageUrl = "coverUrl",
                                                                detailUrl = "url",
                                                                stringExtraMap = "name",
                                                                podcastPayload = DashboardPromotion.Podcast.PodcastPayload.Podcast("podcastId"),
                                                        ),
                                                        DashboardPromotion.Normal(
                                                                title = "Acme與你一起造林 ".repeat(10),
                                                                description = "植樹造林7000棵 ".repeat(3),
                                                                imageUrl = "icon",
                                                                actionText = "home action",
                                                                url = "url",
                                                                stringExtraMap = "name"
                                                        ),
                                                        DashboardPromotion.Podcast(
                                                                title = "this is podcast title ".repeat(10),
                                                                artistName = "this is podcast artistName ".repeat(10),
                                                                imageUrl = "coverUrl",
                                                                detailUrl = "url",
                                                                stringExtraMap = "name",
                                                                podcastPayload = DashboardPromotion.Podcast.PodcastPayload.Podcast("podcastId"),
                                                        ),
                                                ).toImmutableList(),
                                        onPromotionClick = {}
                                )
                                // The last child of the Column, placed below the three card
                                // groups. It copies the current LocalAppTypography body style and
                                // overrides its color with the theme's textPrimary and its size
                                // with 16 sp. The background comes from Color.h() and the weight
                                // from FontWeight.b().
                                Text(
                                        text = "Acme與你一起造林",
                                        modifier = Modifier.background(Color.h()),
                                        style = LocalAppTypography.current.body.copy(
                                                color = LocalAppColors.current.textPrimary,
                                                fontSize = 16.sp,
                                                fontWeight = FontWeight.b()
                                        )
                                )
                        }
                }
        }
}
