/*
 * Text view showing the whole seconds passed since a given time, refreshed once a second while its
 * lifecycle owner is started. It must be added as an observer to a lifecycle for onStart and
 * onStop to run the ticker. setLastUpdateTime resets the base time and redraws at once.
 */
package com.quatador.mobile.client.android.abu.bus.ui

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.settings.AppEnvironment

class CounterTextView @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : AppCompatTextView(context, attrs, defStyle), DefaultLifecycleObserver {
    /**
     * Bound to the looper of the thread that builds the view.
     */
    private val handler = Handler()
    private var lastUpdateTime = System.currentTimeMillis()
    private var autoRefresh = true

    private val ticker: Runnable = UpdateTicker()

    private fun updateText() {
        // Integer division floors, so 2,999 ms shows 2.
        val updatedForSeconds = (System.currentTimeMillis() - lastUpdateTime) / 1000
        var prefix = "Updated for "

        if (AppEnvironment.isChinese()) {
            prefix = "於 "
            text = "$prefix$updatedForSeconds 秒前更新"
        } else {
            text = "$prefix$updatedForSeconds secs"
        }
    }

    /**
     * Stopping is permanent: autoRefresh is never set back to true, so onStart no longer restarts the
     * ticker.
     */
    fun stopUpdates() {
        autoRefresh = false
        handler.removeCallbacksAndMessages(null)
    }

    fun setLastUpdateTime(lastUpdateTime: Long) {
        this.lastUpdateTime = lastUpdateTime
        updateText()
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        if (autoRefresh) {
            // Clearing first means a repeated onStart leaves only one ticker chain.
            handler.removeCallbacksAndMessages(null)
            // A zero delay draws at once; the ticker then repeats every 1000 ms.
            handler.postDelayed(ticker, 0)
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        handler.removeCallbacksAndMessages(null)
    }

    private inner class UpdateTicker : Runnable {
        override fun run() {
            updateText()
            // Removing before reposting keeps exactly one pending tick.
            handler.removeCallbacks(this)
            handler.postDelayed(this, 1000)
        }
    }
}
