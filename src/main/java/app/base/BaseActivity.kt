/*
 * Wraps each layout given to setContentView in a banner layout, unless a subclass returns null
 * from createBannerConfig. The page goes into a weighted slot of a LinearLayout, and a
 * BannerFragment is placed in the banner container under a fixed tag, which updateBanner later
 * looks up. It also installs a toolbar as the action bar and turns the home button into back
 * navigation.
 */
package app.base

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import app.logging.AppLogger
import app.resources2.LayoutIds
import app.resources2.ViewIds
import app.view.reference.ActivityViewReferenceFactory
import app.view.reference.ViewReferenceDelegate
import ads.AdConfig
import com.quatador.mobile.client.android.abu.bus.ads.BannerFragment

abstract class BaseActivity : AppCompatActivity() {
    companion object {
        private val TAG = BaseActivity::class.java.canonicalName
    }

    /**
     * setContentView reads this only after setting LayoutIds.bannerActivity, so that layout must
     * contain ViewIds.container.
     */
    private val container: LinearLayout by ViewReferenceDelegate(ActivityViewReferenceFactory(this)) {
        findViewById(ViewIds.container)
    }

    /**
     * Returning null makes setContentView use the given layout directly, with no banner.
     */
    open fun createBannerConfig(): AdConfig? = AdConfig()

    @SuppressLint("WrongViewCast")
    fun findFragmentContainer(): View? = findViewById(ViewIds.bannerContainer)

    /**
     * Yields 0 when the banner container is missing, and also before layout, while the view's
     * height is still 0.
     */
    fun getContainerHeight(): Int = findFragmentContainer()?.height ?: 0

    /**
     * Does nothing until the transaction from setContentView has run, since commit() executes it
     * later, or when the tagged fragment is not a BannerFragment.
     */
    fun updateBanner() {
        val fm = supportFragmentManager.findFragmentByTag("BaseActivity.BannerTag") as? BannerFragment
        fm?.refreshBanner()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home still falls through to super, whose result is returned.
        if (item.itemId == android.R.id.home) onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    override fun setContentView(layoutResID: Int) {
        val config: AdConfig? = createBannerConfig()

        if (config == null) {
            super.setContentView(layoutResID)
        } else {
            super.setContentView(LayoutIds.bannerActivity)
            // Inflating without attaching, then adding at index 0 with height 0 and weight 1, lets
            // the page take whatever height the other children leave.
            LayoutInflater.from(this)
                .inflate(layoutResID, container, false)
                .also { view ->
                    container.addView(view, 0,
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            0
                        ).also { it.weight = 1f })
                }

            supportFragmentManager.beginTransaction()
                .replace(ViewIds.bannerContainer, BannerFragment
                    .newInstance(enablePadding = config.enablePadding),
                    "BaseActivity.BannerTag")
                .commit()
        }

        // Any exception while installing the toolbar is logged and swallowed, so a layout without
        // a usable toolbar still opens.
        try {
            setSupportActionBar(findViewById(ViewIds.toolbar))
            supportActionBar?.setDisplayOptions(12)
        } catch (e: Exception) {
            AppLogger.debug(TAG, "Cannot find toolbar at ${this.javaClass.canonicalName}")
        }
    }
}
