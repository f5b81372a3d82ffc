/*
 * Describes the prompts the dashboard can show, each tagged with an integer code; Action variants
 * carry optional positive, negative and on-appear callbacks, ForceUpgrade carries its own two
 * callbacks, and the rest carry only data.
 */
package app.bus.dashboard

import app.upgrade.ForceUpgradeInfo
import com.quatador.mobile.client.android.abu.bus.core.region.RegionBlocker.BlockInfo
import promo.popup.PopUp

/**
 * Code values are Action 0, Notification 1, Idle 2, ForceUpgrade 3 and BlockUser 4, so a code
 * identifies the subtype except among Action variants.
 */
sealed class Prompt(open val code: Int) {

    /**
     * Every Action variant shares code 0, and each redeclares the callbacks as constructor
     * properties so they take part in its equals, hashCode and copy.
     */
    sealed class Action(
        open val onPositive: Function0<Unit>? = null,
        open val onNegative: Function0<Unit>? = null,
        open val onAppear: Function0<Unit>? = null
    ) : Prompt(0) {

        data class OfNotification(
            val bannerRes: Int?,
            val title: String,
            val description: String,
            val actionText: String,
            val cancelText: String,
            val deeplink: String,
            override val onPositive: Function0<Unit>? = null,
            override val onNegative: Function0<Unit>? = null,
            override val onAppear: Function0<Unit>? = null
        ) : Action(
            onPositive = onPositive,
            onNegative = onNegative,
            onAppear = onAppear
        )

        data class OfPopUp(
            val popUp: PopUp,
            override val onPositive: Function0<Unit>? = null,
            override val onNegative: Function0<Unit>? = null,
            override val onAppear: Function0<Unit>? = null
        ) : Action(
            onPositive = onPositive,
            onNegative = onNegative,
            onAppear = onAppear
        )
    }

    object Idle : Prompt(2)

    data class Notification(val title: String? = null, val body: String? = null) : Prompt(1)

    data class BlockUser(val blockInfo: BlockInfo) : Prompt(4)

    data class ForceUpgrade(
        val info: ForceUpgradeInfo,
        val onNegative: Function0<Unit>?,
        val onPositive: Function0<Unit>?
    ) : Prompt(3)
}
