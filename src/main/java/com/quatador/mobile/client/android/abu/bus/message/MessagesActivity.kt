package com.quatador.mobile.client.android.abu.bus.message

import android.os.Bundle
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import base.BaseComposeActivity
import com.quatador.mobile.client.android.abu.bus.browser.BrowserActivity
import app.util3.yi13nSend
import com.quatador.mobile.client.android.abu.bus.core.utils.extensions.yi13nSendScreenView
import com.quatador.mobile.client.android.abu.bus.model.Message
import config.AppConfig
import delegates.ActivityViewOwner
import delegates.ViewDelegate
import res.R
import tracking.Macro
import tracking.PageName
import tracking.ScreenId

class MessagesActivity : BaseComposeActivity(), MessagesFragment.MessageListener {

    private val toolBar: Toolbar by ViewDelegate(ActivityViewOwner(this)) { findViewById(R.id.toolbar) }

    override fun onMessageClicked(message: Message) {
        yi13nSend("topnews_news") {
            screen(ScreenId.TopNews)
            extras {
                put(Macro.SLK, message.title)
            }
        }
        BrowserActivity.start(this, url = message.url, openInApp = true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messages)

        // The layout must be inflated first, otherwise the toolbar lookup finds no view.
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
        // On recreation the fragment manager restores the existing fragment, so replacing only on
        // a fresh start keeps a second copy from being stacked.
        if (savedInstanceState == null) {
            val supportFragmentManager = supportFragmentManager
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, MessagesFragment.newInstance(AppConfig.getInstance().messagesConfig), "messages_fragment")
                .commit()
        }
    }

    /**
     * This runs on every resume, so coming back from the browser or any other activity logs the
     * screen view again.
     */
    override fun onResume() {
        super.onResume()
        yi13nSendScreenView(PageName.TopNews) {
            screen(ScreenId.TopNews)
        }
    }
}
