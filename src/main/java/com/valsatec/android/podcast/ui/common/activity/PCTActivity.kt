/*
 * Hosts one of four fragment pages, chosen by PageType. The companion builders put the page type,
 * ids and deeplink flag into intent extras. onCreate reads those extras once to add the first
 * page. showPage later swaps in further pages and pushes each one on the back stack, so Back
 * returns through them in order. createPage is the single place that maps a type to a fragment.
 */
package com.valsatec.android.podcast.ui.common.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import app.podcast.detail.PodcastDetailFragment
import discover.DiscoverFragment
import app.episodes.EpisodeAudioFragment
import podcast.R
import search.SearchControlFragment
import app.submodule.PCTUi.PageType

class PCTActivity : AppCompatActivity() {
    private lateinit var container: CoordinatorLayout

    /**
     * episodeId is used only for AUDIO, and podcastId only for AUDIO and PODCAST. fromDeeplink
     * becomes the discover or follow button flag on those two pages.
     */
    private fun createPage(type: PageType,
                           episodeId: String,
                           podcastId: String,
                           fromDeeplink: Boolean): Fragment = when(type) {
        PageType.AUDIO -> EpisodeAudioFragment.newInstance(episodeId = episodeId, podcastId = podcastId, showDiscoverButton = fromDeeplink)
        PageType.DISCOVER -> DiscoverFragment.newInstance()
        PageType.PODCAST -> PodcastDetailFragment.newInstance(podcastId = podcastId, showFollowButton = fromDeeplink)
        PageType.SEARCH -> SearchControlFragment.create()
    }

    fun showPage(pageType: PageType, episodeId: String = "", podcastId: String = "", fromDeeplink: Boolean = false) {
        val page = createPage(pageType, episodeId = episodeId, podcastId = podcastId, fromDeeplink = fromDeeplink)
        supportFragmentManager.beginTransaction().apply {
            // The fragment is tagged with its simple class name, such as EpisodeAudioFragment.
            replace(container.id, page, page.javaClass.simpleName)
            // Every shown page shares this back stack name. Pressing Back pops the last replace
            // and restores the page before it.
            addToBackStack("PCT_BACKSTACK")
        }.commit()
    }

    // region Lifecycle Management
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pct)
        container = findViewById(R.id.container)

        // On recreation the fragment manager restores the existing fragments itself. Adding the
        // first page again would stack a duplicate.
        if (savedInstanceState != null) { return }

        val podcastId = intent.getStringExtra("key_podcast_id") ?: ""
        val episodeId = intent.getStringExtra("key_episode_id") ?: ""
        // The intent must carry key_page_type, as every companion builder sets it. A missing value
        // makes this cast throw.
        val type = intent.getSerializableExtra("key_page_type") as PageType
        val fromDeepLink = intent.getBooleanExtra("key_from_deeplink", false)

        val page = createPage(type, episodeId, podcastId, fromDeepLink)
        supportFragmentManager.beginTransaction().apply {
            // The first page is added without a back stack entry, so Back on it leaves the
            // activity.
            add(container.id, page, page.javaClass.simpleName)
        }.commit()
    }
    // endregion

    // region Static Functions
    companion object {
        fun createAudioIntent(context: Context, episodeId: String, podcastId: String, fromDeeplink: Boolean): Intent {
            val intent = Intent(context, PCTActivity::class.java)
            intent.putExtra("key_page_type", PageType.AUDIO)
            intent.putExtra("key_podcast_id", podcastId)
            intent.putExtra("key_episode_id", episodeId)
            intent.putExtra("key_from_deeplink", fromDeeplink)
            return intent
        }

        fun createPodcastIntent(context: Context, podcastId: String, fromDeeplink: Boolean): Intent {
            val intent = Intent(context, PCTActivity::class.java)
            intent.putExtra("key_page_type", PageType.PODCAST)
            intent.putExtra("key_podcast_id", podcastId)
            intent.putExtra("key_from_deeplink", fromDeeplink)
            return intent
        }

        fun createDiscoverIntent(context: Context, fromDeeplink: Boolean = false): Intent {
            val intent = Intent(context, PCTActivity::class.java)
            intent.putExtra("key_page_type", PageType.DISCOVER)
            intent.putExtra("key_from_deeplink", fromDeeplink)
            return intent
        }

        /**
         * No deeplink flag is stored here, so onCreate reads the false default.
         */
        fun createSearchIntent(context: Context): Intent {
            val intent = Intent(context, PCTActivity::class.java)
            intent.putExtra("key_page_type", PageType.SEARCH)
            return intent
        }
    }
    // endregion
}
