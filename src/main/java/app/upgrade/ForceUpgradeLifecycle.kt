/*
 * Registered as activity lifecycle callbacks, it checks the remote upgrade info each time a
 * BaseActivity is created and shows a prompt. MainActivity gets its own promo dialog; other
 * activities get a Material alert dialog. Choosing the upgrade opens the store and finishes the
 * activity. Skipping sets a flag held by this callback object, which hides later ignorable prompts
 * while non-ignorable ones keep appearing.
 */
package app.upgrade

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import app.base.BaseActivity
import app.bus.dialog.ChoiceDialogFragment
import app.misc.PlayStore
import app.resources2.ResourceIds2
import com.quatador.mobile.client.android.abu.bus.dashboard.MainActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class ForceUpgradeLifecycle : Application.ActivityLifecycleCallbacks {
    /**
     * Only ever set to true, never reset, so one skip hides ignorable prompts for the rest of this
     * instance's life.
     */
    private var ignored = false

    private fun openStoreAndFinish(
        lifecycle: ForceUpgradeLifecycle,
        activity: Activity
    ) {
        lifecycle.openStore(activity)
        activity.finish()
    }

    private fun markIgnoredIfAllowed(
        info: ForceUpgradeInfo,
        lifecycle: ForceUpgradeLifecycle
    ) {
        // For a non-ignorable upgrade the flag stays false here.
        info.ignorable.takeIf { it }?.let { lifecycle.ignored = true }
    }

    private fun markIgnoredOnDismiss(
        lifecycle: ForceUpgradeLifecycle,
        dialog: DialogInterface
    ) {
        // Runs on every dismissal, even after the upgrade button, but this has no effect on
        // non-ignorable upgrades because the show check reads the flag only when ignorable is
        // true.
        lifecycle.ignored = true
    }

    private fun onUpgradeClicked(
        lifecycle: ForceUpgradeLifecycle,
        activity: Activity,
        dialog: DialogInterface,
        which: Int
    ) {
        lifecycle.openStore(activity)
        activity.finish()
    }

    private fun onIgnoreClicked(
        lifecycle: ForceUpgradeLifecycle,
        dialog: DialogInterface,
        which: Int
    ) {
        lifecycle.ignored = true
    }

    private fun openStore(activity: Activity) {
        try {
            // If starting the store fails, for example because no app handles the URL, the error
            // is swallowed and the caller still finishes the activity.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PlayStore.storeUrl)))
        } catch (e: Exception) {
        }
    }

    /**
     * Example: with ignorable true and ignored false, takeUnless(false) keeps the info and the
     * prompt shows; after a skip, takeUnless(true) gives null and nothing shows.
     */
    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        // Activities that are not BaseActivity never get the prompt.
        if (activity !is BaseActivity) {
            return
        }

        // An ignorable upgrade is no longer shown once the user has skipped it
        ForceUpgradeInfo.fromConfig()
            ?.run { takeUnless { it.ignorable && ignored } }
            ?.let { upgrade ->
                if (activity is MainActivity) {
                    // The first callback upgrades and finishes; the second marks the prompt
                    // skipped only when the upgrade is ignorable.
                    activity.showPromoDialog(
                        upgrade,
                        {
                            openStoreAndFinish(this, activity)
                        },
                        {
                            markIgnoredIfAllowed(upgrade, this)
                        })
                } else {
                    // Cancelable follows ignorable, so a non-ignorable prompt has no back-press or
                    // outside-tap exit.
                    MaterialAlertDialogBuilder(activity)
                        .setCustomTitle(ChoiceDialogFragment.createTitleView(activity, upgrade.title))
                        .setMessage(upgrade.message)
                        .setCancelable(upgrade.ignorable)
                        .setOnDismissListener { dialog -> markIgnoredOnDismiss(this, dialog) }
                        .setPositiveButton(upgrade.confirm) { dialog, which ->
                            onUpgradeClicked(
                                this,
                                activity,
                                dialog,
                                which
                            )
                        }
                        .apply {
                            // The skip button is added only for ignorable upgrades.
                            if (upgrade.ignorable) {
                                setNegativeButton(ResourceIds2.ignoreUpgrade) { dialog, which ->
                                    onIgnoreClicked(
                                        this@ForceUpgradeLifecycle,
                                        dialog,
                                        which
                                    )
                                }
                            }
                        }
                        .show()
                }
            }
    }

    /**
     * The check runs only on creation, so a recreated activity, such as after rotation, shows the
     * prompt again unless it was skipped.
     */
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
