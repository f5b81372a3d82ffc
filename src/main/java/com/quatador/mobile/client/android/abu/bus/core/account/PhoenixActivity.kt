/*
 * Runs the Phoenix account screens from a short-lived activity and passes their outcome to
 * AccountManager2. Callers use the companion launch functions, which start this activity with an
 * action string in its extras. onCreate reads that action and starts the matching Phoenix screen
 * through one of four result launchers. Each result is tagged with a request code (100 sign-in,
 * 101 management, 102 switcher, 103 re-sign-in) and handed to AccountManager2.onActivityResult
 * before this activity finishes. The account key action needs no result.
 */
package com.quatador.mobile.client.android.abu.bus.core.account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.signin.SignInBundle
import app.util3.ActivityStarter
import com.quatador.mobile.platform.phoenix.core.AccountSwitcherActivity
import com.quatador.mobile.platform.phoenix.core.AccountKeyIntentBuilder as n2_2
import com.quatador.mobile.platform.phoenix.core.ManageAccountsIntentBuilder as p2_2
import com.quatador.mobile.platform.phoenix.core.SignInIntentBuilder as t0_2
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts

/**
 * An empty activity that starts the Phoenix flows and hands their results to [AccountManager2].
 */
class PhoenixActivity : AppCompatActivity() {
    companion object {
        /**
         * Each handler fixes the request code that AccountManager2.onActivityResult expects for
         * its flow.
         */
        private fun onSignInResult(activity: PhoenixActivity, signInResult: ActivityResult) =
            activity.handleResult(100, signInResult)

        private fun onReSignInResult(activity: PhoenixActivity, reSignResult: ActivityResult) =
            activity.handleResult(103, reSignResult)

        private fun onManagementResult(activity: PhoenixActivity, mgmtResult: ActivityResult) =
            activity.handleResult(101, mgmtResult)

        private fun onSwitcherResult(activity: PhoenixActivity, switcherResult: ActivityResult) =
            activity.handleResult(102, switcherResult)

        // private functions

        private fun buildExtras(action: String): Bundle = Bundle().apply {
            SignInBundle.setAction(this, action)
        }

        /**
         * The action is the only extra, and onCreate reads it back with SignInBundle.getAction.
         */
        private fun launchWithAction(action: String, context: Context) {
            val intent = Intent(context, PhoenixActivity::class.java)
            intent.putExtras(buildExtras(action))
            ActivityStarter.start(context, intent)
        }


        /**
         * launch account switcher
         *
         * @param context frag or activity
         */
        fun launchSwitcher(context: Context) = launchWithAction("action.account.switcher", context)

        /**
         * launch account key
         *
         * @param context frag or activity
         */
        fun launchAccountKey(context: Context) =
            launchWithAction("action.account.key", context)

        /**
         * launch account management
         *
         * @param context frag or activity
         */
        fun launchManagement(context: Context) =
            launchWithAction("action.management", context)

        /**
         * launch sign in
         *
         * @param context frag or activity
         */
        fun launchSignIn(context: Context) = launchWithAction("action.sign.in", context)

        /**
         * launch an positive re-signin process
         */
        fun launchReSignIn(context: Context, userName: String?) {
            val intent = Intent(context, PhoenixActivity::class.java)
            val bundle = buildExtras("action.re.sign.in")
            // A null or empty name adds no hint, so the re-sign-in screen opens without a
            // prefilled user.
            if (!userName.isNullOrEmpty()) {
                SignInBundle.setLoginHint(bundle, userName)
            }
            intent.putExtras(bundle)
            ActivityStarter.start(context, intent)
        }
    }

    /**
     * The launchers are registered as properties, during construction, because AndroidX requires
     * registration before the activity reaches STARTED and throws otherwise.
     */
    private val signInLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        onSignInResult(this, it)
    }

    private val reSignInLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        onReSignInResult(this, it)
    }

    private val managementLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        onManagementResult(this, it)
    }

    private val switcherLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        onSwitcherResult(this, it)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = getIntent()?.extras
        // Missing extras or an unknown action start nothing.
        when (extras?.let { SignInBundle.getAction(it) }) {
            "action.sign.in" -> signInLauncher.launch(t0_2().resolveIntent(this))
            "action.re.sign.in" -> {
                // The hint is read back from the same extras that launchReSignIn wrote, and is
                // applied only when non-empty.
                val userName = intent?.extras?.let { SignInBundle.getLoginHint(it) }
                val intentBuilder = t0_2()
                if (!userName.isNullOrEmpty()) {
                    intentBuilder.setLoginHint(userName)
                }
                reSignInLauncher.launch(intentBuilder.resolveIntent(this))
            }
            "action.management" -> managementLauncher.launch(
                p2_2().withDismissOnNewAccount().buildIntent(this)
            )
            "action.account.switcher" -> switcherLauncher.launch(AccountSwitcherActivity.IntentBuilder().build(this))
            "action.account.key" -> {
                // The account key screen starts without a result launcher, so AccountManager2 is
                // not notified. With no signed-in name nothing is started, and this activity
                // finishes either way.
                val accountManager = AccountManager2.from(this)
                accountManager.getCurrentAccountName(this)?.let {
                    val builder = n2_2(it)
                    val intent = builder.buildIntent(this)
                    startActivity(intent)
                }
                finish()
            }
        }
    }

    // private functions

    private fun handleResult(requestCode: Int, result: ActivityResult) {
        // In onActivityResult the request code decides whether the pending callback is cancelled
        // and whether account state is force-refreshed; finishing afterwards removes this
        // intermediate activity.
        val accountManager = AccountManager2.from(this)
        accountManager.onActivityResult(requestCode, result.resultCode, this)
        finish()
    }
}
