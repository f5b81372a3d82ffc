package com.quatador.mobile.client.android.abu.bus.ui

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import androidx.appcompat.widget.B_2
import androidx.lifecycle.h_2
import androidx.lifecycle.z_2
import app.settings.isChinese

class CounterTextView @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : B_2(context, attrs, defStyle), h_2 {
    /**
     * This handler is bound to the looper of the thread that constructs the view.
     */
    private val handler = Handler()
    private var lastUpdateTime = System.currentTimeMillis()
    private var autoRefresh = true

    private val ticker: Runnable = UpdateTicker()

    private fun updateText() {
        // Integer division truncates, so 2999 ms shows as 2.
        val updatedForSeconds = (System.currentTimeMillis() - lastUpdateTime) / 1000
        var prefix = "Updated for "

        if (isChinese()) {
            prefix = "於 "
            text = "$prefix$updatedForSeconds 秒前更新"
        } else {
            text = "$prefix$updatedForSeconds secs"
        }
    }

    /**
     * Stopping is permanent: autoRefresh is never set back to true, so n no longer restarts the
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

    override fun n(owner: z_2) {
        super.n(owner)
        if (autoRefresh) {
            // Clearing first means a repeated n leaves only one ticker chain.
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed(ticker, 0)
        }
    }

    override fun u(owner: z_2) {
        super.u(owner)
        handler.removeCallbacksAndMessages(null)
    }

    private inner class UpdateTicker : Runnable {
        override fun run() {
            updateText()
            // Removing before reposting keeps at most one pending tick.
            handler.removeCallbacks(this)
            handler.postDelayed(this, 1000)
        }
    }
}
