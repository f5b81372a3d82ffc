package com.quatador.mobile.platform.phoenix.core

import android.accounts.Account
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AccountSwitcherJobTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun switcherListsTheSignedInAccount() {
        AccountSession.initKeys(context)
        val manager = (AuthManager.getInstance(context) as AuthManager).accountManager
        val account = Account("rider@example.com", context.getString(res.R.string.phoenix_account_type_id))
        manager.addAccountExplicitly(account, null, null)
        val session = AccountSession(manager, account)
        session.setUsername("rider@example.com")
        session.setFullName("Rider One")
        session.setAppEnabled(true)
        session.setIdentityCookies("""[{"name":"T","value":"z=1","domain":".portal.example"}]""")

        val activity = Robolectric.buildActivity(AccountSwitcherActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(res.R.id.phoenix_account_switcher_recycler)!!
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)

        assertTrue(texts(list).joinToString(), texts(list).any { it.contains("Rider One") || it.contains("rider@example.com") })
    }

    @Test
    fun manageAccountsListsTheSignedInAccount() {
        AccountSession.initKeys(context)
        val manager = (AuthManager.getInstance(context) as AuthManager).accountManager
        val account = Account("rider@example.com", context.getString(res.R.string.phoenix_account_type_id))
        manager.addAccountExplicitly(account, null, null)
        val session = AccountSession(manager, account)
        session.setUsername("rider@example.com")
        session.setFullName("Rider One")
        session.setIdentityCookies("""[{"name":"T","value":"z=1","domain":".portal.example"}]""")

        val intent = ManageAccountsIntentBuilder().buildIntent(context)
        val activity = Robolectric.buildActivity(ManageAccountsActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(res.R.id.phnx_accounts_list)!!
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)

        assertTrue(texts(list).joinToString(), texts(list).any { it.contains("Rider One") || it.contains("rider@example.com") })
    }
}
