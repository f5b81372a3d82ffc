/*
 * Shows message lists in a ViewPager with one tab per message type, styled from the saved theme
 * preferences. Tapping a message logs an event with its title and opens its URL in the in-app
 * browser with the toolbar hidden. With a single message type the tab strip is hidden and that
 * tab's title becomes the action bar title.
 */
package com.weltevio.bustracker.activities

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import bus.core.i13n.event.model.I13nElementId
import bus.core.i13n.event.model.I13nScreenId
import bus.core.i13n.event.model.I13nSpaceId
import bus.core.util.I13nTracker
import com.weltevio.bustracker.activities.base.BaseActivity
import com.weltevio.bustracker.fragments.MessagesFragment
import app.estimation.AppPreferences
import com.quatador.mobile.client.android.abu.bus.browser.BrowserActivity
import com.quatador.mobile.client.android.abu.bus.model.Message
import com.quatador.mobile.client.android.abu.bus.ui.TabLayout
import com.quatador.mobile.client.android.abu.bus.ui.view.ThemeUtils
import com.yahoo.mobile.client.android.libs.planeswalker.viewfinder.a
import com.yahoo.mobile.client.android.libs.planeswalker.viewfinder.d_2
import common.resources.resString
import nexti.android.bustaipei.R

class MessagesActivity : BaseActivity(), MessagesFragment.MessageClickListener {
    /**
     * Each lookup lambda depends on the layout that onCreate sets, so these properties are read
     * only after setContentView.
     */
    private val toolBar: Toolbar by d_2(a(this)) { findViewById<Toolbar>(R.id.tool_bar_activity_messages) }
    private val viewPager: ViewPager by d_2(a(this)) { findViewById<ViewPager>(R.id.view_pager_activity_messages) }
    private val tabLayout: TabLayout by d_2(a(this)) { findViewById<TabLayout>(R.id.tab_layout_activity_messages) }

    override fun onMessageClicked(message: Message) {
        I13nTracker.logEvent("topnews_news") {
            setSpaceId(I13nSpaceId.TopNews)
            params {
                // The message title is logged under the SLK element id.
                put(I13nElementId.SLK, message.title)
            }
        }
        BrowserActivity.start(this@MessagesActivity, url = message.url, isHideToolbar = true)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_messages)
        val pref = AppPreferences(this)
        setSupportActionBar(toolBar)
        supportActionBar?.apply {
            setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP or ActionBar.DISPLAY_SHOW_TITLE)
            ThemeUtils.styleActionBar(this, this@MessagesActivity, pref)
        }
        tabLayout.setupWithViewPager(viewPager)
        ThemeUtils.styleTabLayout(tabLayout, pref)
        // messagesTypes and tabTitles are matched by index, one type per tab. Each list has one
        // entry here, so the else branch runs: the tab strip is gone and the title is the
        // headline-news tab title.
        val messagesTypes = listOf(
                R.string.headline_news_list_id.resString()
        )
        val tabTitles = listOf(
                R.string.messages_tab_headline_news.resString()
        )
        if (tabTitles.size > 1) {
            tabLayout.visibility = View.VISIBLE
            supportActionBar?.title = R.string.dashboard_toolbar_messages.resString()
        } else {
            tabLayout.visibility = View.GONE
            // The generic messages title is used only when tabTitles is empty.
            supportActionBar?.title = tabTitles.firstOrNull() ?: R.string.dashboard_toolbar_messages.resString()
        }
        viewPager.adapter = MessagesPagerAdapter(messagesTypes, tabTitles, supportFragmentManager)
        viewPager.adapter?.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()
        // Logged on every resume, so returning to this screen counts as a new screen view.
        I13nTracker.logScreen(I13nScreenId.TopNews) {
            setScreenSpaceId(I13nSpaceId.TopNews)
        }
    }
}
