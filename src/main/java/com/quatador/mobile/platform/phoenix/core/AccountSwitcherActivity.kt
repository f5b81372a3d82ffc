/*
 * Shows the device's accounts in a list and acts on the adapter's callbacks, because the activity
 * registers itself as the adapter's listener. onCreate builds the toolbar, the list, an adapter
 * over the shared accountList, the progress dialog and the back handling. onStart registers a
 * receiver for the SSO-finished broadcast and onStop unregisters it. onResume and each matching
 * broadcast reload the list from the account repository. Sign-in is started for a result, and a
 * successful result closes the switcher.
 */
package com.quatador.mobile.platform.phoenix.core

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import phoenix.R

class AccountSwitcherActivity : BaseActivity(), AuthCallback {

    class IntentBuilder {
        private val intent = Intent()
        fun build(context: Context) = intent.apply {
            setClass(context, AccountSwitcherActivity::class.java)
        }
    }

    private lateinit var authManager: AccountRepository
    private lateinit var recyclerView: RecyclerView
    lateinit var toolbar: Toolbar
    internal lateinit var adapter: AccountSwitcherAdapter
    /**
     * This is the same list instance that is handed to the adapter in onCreate, so reloadAccounts
     * refills it in place rather than replacing it.
     */
    lateinit var accountList: ArrayList<Account2>
    lateinit var accountBroadcastReceiver: BroadcastReceiver
    private lateinit var progressDialog:Dialog
    private val backCallback = CancelCallback(this)
    val currentAccountName
        get() = CurrentAccount.get(applicationContext)

    private fun createAdapter(accountList: ArrayList<Account2>): AccountSwitcherAdapter {
        return AccountSwitcherAdapter(
            accountList = accountList,
            adapterType = AccountSwitcherAdapter.AdapterType.ACCOUNT_SWITCHER,
            context = applicationContext
        )
    }

    private fun registerAccountReceiver() {
        accountBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The filter already limits the receiver to this action, and the check repeats
                // that limit inside onReceive.
                if (intent.action == "com.quatador.mobile.phoenix.accounts.sso.finished") {
                    // Skips the reload once the activity is closing, so the list and adapter are
                    // not touched during teardown.
                    if (!isFinishing) {
                        reloadAccounts()
                    }
                }
            }
        }
        val filter = IntentFilter("com.quatador.mobile.phoenix.accounts.sso.finished")
        // On API 33 and above the receiver is registered as not exported, so other apps cannot
        // deliver this broadcast to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                accountBroadcastReceiver,
                filter,
                android.content.Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            registerReceiver(accountBroadcastReceiver, filter)
        }
    }

    private fun setupToolbar() {
        toolbar = findViewById(R.id.phoenix_toolbar)
        setSupportActionBar(toolbar)

        // Up navigation only closes the switcher and does not log the cancel event that back does.
        toolbar.setNavigationOnClickListener { onToolbarNavigationClick(this, it) }

        supportActionBar?.run {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }
    }

    private fun onToolbarNavigationClick(activity: AccountSwitcherActivity, it: View) {
        activity.finish()
    }

    override fun onFailure(account: Account2) {
        finish()
    }

    fun checkCurrentAccount() {
        val authManager = AuthManager.getInstance(applicationContext) as AuthManager
        // With no accounts left, the stored current account is cleared and the activity finishes;
        // the method still goes on to the next check.
        if (accountList.isEmpty()) {
            CurrentAccount.set(applicationContext, "")
            finish()
        }

        // For example, if the stored name belongs to an account that was removed elsewhere, the
        // lookup is not found in the reloaded list and the stored name is cleared.
        if (!currentAccountName.isBlank() &&
            !accountList.contains(authManager.getAccountByUsername(currentAccountName))) {
            CurrentAccount.set(applicationContext, "")
        }

    }

    fun reloadAccounts() {
        // Clearing and refilling keeps the object the adapter already holds; checkCurrentAccount
        // runs on the new contents before the adapter is told to redraw.
        accountList.clear()
        accountList.addAll(authManager.allAccounts)
        checkCurrentAccount()
        adapter.updateAccounts(accountList)
    }

    override fun onCancel() {
        if (!isFinishing) {
            // The dialog shown by onReset is dismissed here, and both steps are skipped while the
            // activity is finishing.
            progressDialog!!.dismiss()
        }
    }

    override fun onSignIn() {
        val intent = SignInIntentBuilder().resolveIntent(this)
        // Request code 9000 is matched in onActivityResult to close the switcher after a
        // successful sign-in.
        startActivityForResult(intent, 9000)
    }

    override fun onUrl(username: String) {
        DialogHelper.showInvalidAccountAlert(this, username)
    }

    override fun onSuccess(account: Account2) {
        startActivity(account.username?.let { AccountKeyIntentBuilder(it).buildIntent(this) })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only an OK result for the sign-in request finishes the activity; every other result,
        // including the manage-accounts request 4321, just reaches super.
        if (requestCode == 9000 && resultCode == RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data)
            finish()
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_switcher)
        setupToolbar()
        recyclerView = findViewById(R.id.phoenix_account_switcher_recycler)
        authManager = AuthManager.getInstance(this)
        accountList = ArrayList(authManager.allAccounts)
        adapter = createAdapter(accountList)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter.setListener(this)
        progressDialog = DialogUtils.createDialog(this).apply {
            this.setCanceledOnTouchOutside(false) }
        Telemetry.getInstance().logEvent("phnx_account_switcher_shown", null)
        // Back presses go to CancelCallback, which logs the cancellation and finishes this
        // activity.
        onBackPressedDispatcher.addCallback(this, backCallback)
    }

    override fun onResume() {
        super.onResume()
        reloadAccounts()
    }

    override fun onStart() {
        super.onStart()
        // Registration here pairs with the unregister call in onStop, so the receiver is live only
        // while the activity is started.
        registerAccountReceiver()
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(accountBroadcastReceiver)
    }

    override fun onUpdate(account: Account2) {
        startActivity(account.username?.let { AccountInfoIntentBuilder(it).build(this) })
    }

    override fun onFinish() {
        Telemetry.getInstance().logEvent("phnx_account_switcher_manage_accounts_selected", null)
        startActivityForResult(
            ManageAccountsIntentBuilder().withDismissOnNewAccount().buildIntent(this), 4321)
    }

    override fun onReset() {
        if (!isFinishing) {
            progressDialog!!.show()
        }
    }

}
