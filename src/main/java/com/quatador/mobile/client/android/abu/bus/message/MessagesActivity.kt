/*
 * Shows a list of messages in a view-based layout, with a toolbar acting as the action bar.
 * onCreate inflates the layout, gives the toolbar up navigation and a title, and adds a
 * MessagesFragment built from the remote config's top-news list id. The fragment reports taps
 * through MessageListener; each tap logs an analytics event with the message title, then opens the
 * message URL in BrowserActivity. onResume logs a screen view each time the screen comes back to
 * the foreground.
 */
package com.quatador.mobile.client.android.abu.bus.message

import android.os.Bundle
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import base.BaseComposeActivity
import com.quatador.mobile.client.android.abu.bus.browser.BrowserActivity
import app.util3.yi13nSend
import app.util3.yi13nSendScreenView
import com.quatador.mobile.client.android.abu.bus.model.Message
import app.config.RemoteConfig
import delegates.ActivityViewOwner
import delegates.ViewDelegate
import res.R
import app.analytics2.ParamKey as Macro
import app.analytics2.Screen as PageName
import app.analytics2.SpaceId as ScreenId

class MessagesActivity : BaseComposeActivity(), MessagesFragment.MessageListener {

    /**
     * The lookup lambda calls findViewById, so toolBar must not be read before setContentView has
     * run in onCreate.
     */
    private val toolBar: Toolbar by ViewDelegate(ActivityViewOwner(this)) { findViewById(R.id.toolbar) }

    override fun onMessageClicked(message: Message) {
        yi13nSend("topnews_news") {
            setSpaceId(ScreenId.TopNews)
            extras {
                put(Macro.SLK, message.title)
            }
        }
        BrowserActivity.openCustomTitle(this, url = message.url)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messages)

        setSupportActionBar(toolBar)
        val ac = supportActionBar
        ac?.let {
            it.apply {
                setDisplayOptions(
                    ActionBar.DISPLAY_HOME_AS_UP or ActionBar.DISPLAY_SHOW_TITLE
                )
                title = getString(R.string.messages_title)
            }
        }
        // Runs only on a fresh start: after recreation the fragment manager restores the tagged
        // fragment, which is kept rather than replaced by a new instance.
        if (savedInstanceState == null) {
            val supportFragmentManager = supportFragmentManager
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, MessagesFragment.newInstance(RemoteConfig.newsList.topNewsListId), "messages_fragment")
                .commit()
        }
    }

    override fun onResume() {
        super.onResume()
        yi13nSendScreenView(PageName.TopNews) {
            setSpaceId(ScreenId.TopNews)
        }
    }
}
