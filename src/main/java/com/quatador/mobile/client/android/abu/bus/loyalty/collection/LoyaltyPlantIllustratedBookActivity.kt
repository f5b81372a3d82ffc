/*
 * Shows the user's plant collection as a three-column grid under two header counts. The tree list
 * arrives as an intent extra and reaches CollectionViewModel through its factory. The view model's
 * LiveData then drives bindCollectionData, which fills the grid through showCollection and styles
 * the header totals. Tapping a tree always opens CollectionTreeFragment. When the tree has a new
 * badge and a positive count, the tap also sends a "tree_intro" event and asks the view model to
 * collect it. Each resume sends a screen view tagged with the same spaceId.
 */
package com.quatador.mobile.client.android.abu.bus.loyalty.collection

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics2.Screen
import app.analytics2.ScreenView
import app.analytics2.SpaceId
import app.analytics2.ViewEvent
import ads.AdConfig
import app.base.BaseActivity
import app.resources2.ColorResources
import app.resources2.LayoutIds
import app.resources2.ResourceIds2
import app.resources2.ViewIds
import app.tree.Tree
import app.ui.CollectionTreeFragment
import app.ui.applyToolbarInsets
import app.util3.applyAbsoluteSize
import app.util3.applyColorSpan
import app.util3.launchActivity
import app.util3.toArrayList
import app.util3.yi13nSend
import app.util3.yi13nSendScreenView
import app.view.reference.bind
import com.quatador.mobile.client.android.abu.bus.core.ui.BusToolbar
import com.quatador.mobile.client.android.abu.bus.model.loyalty.CollectionTree

class LoyaltyPlantIllustratedBookActivity : BaseActivity() {
    private val toolBar by bind<BusToolbar>(ViewIds.abu_bus_loyalty_illustrated_book_toolbar)

    override fun createBannerConfig(): AdConfig? = null

    companion object Companion {
        fun start(
            context: Context,
            trees: List<Tree>?,
        ) {
            val intent = Intent(context, LoyaltyPlantIllustratedBookActivity::class.java)
            // A null list stores a null extra, which createViewModelFactory turns into an empty
            // list.
            intent.putExtra("tree_list", trees?.toArrayList())
            context.launchActivity(intent)
        }

        private fun applyScreenSpaceId(
            activity: LoyaltyPlantIllustratedBookActivity,
            screenView: ScreenView,
        ) {
            screenView.setSpaceId(activity.spaceId)
        }

        private fun applySpaceId(
            activity: LoyaltyPlantIllustratedBookActivity,
            viewEvent: ViewEvent,
        ) {
            viewEvent.setSpaceId(activity.spaceId)
        }

        private fun bindCollectionData(
            activity: LoyaltyPlantIllustratedBookActivity,
            data: CollectionViewModel.CollectionData,
        ) {
            with(activity) {
                // This line and showCollection each set a three-column grid only when none exists,
                // so either can run first without replacing it.
                if (collectionRl.layoutManager == null) collectionRl.layoutManager = GridLayoutManager(this, 3)
                showCollection(data.collectionTreeList)

                // Update header
                val greenColor = ContextCompat.getColor(activity, ColorResources.loyalty_highlight)
                val totalString = resources.getString(ResourceIds2.loyalty_total_plant_amount, data.totalTreePlantAmount.toString())
                val spannableText =
                    SpannableString(totalString).apply {
                        // The colour and size spans cover just the final character, the range from
                        // length - 1 to length.
                        applyColorSpan(greenColor, length - 1, length)
                        applyAbsoluteSize(14, length - 1, length)
                    }
                findViewById<TextView>(ViewIds.abu_bus_loyalty_total_plant_amount).text = spannableText

                val totalCount = data.collectionTreeList.size
                val collectedString =
                    activity.getString(ResourceIds2.loyalty_collected_amount, data.collectedAmount.toString(), totalCount.toString())
                val collectedSpan =
                    SpannableString(collectedString).apply {
                        // The span covers the last (digits of totalCount + 2) characters. With 24
                        // trees and a 20-character string, that is 2 + 2 = 4 characters, from
                        // index 16 to 20.
                        applyColorSpan(greenColor, length - totalCount.toString().length - 2, length)
                        applyAbsoluteSize(18, length - totalCount.toString().length - 2, length)
                    }
                findViewById<TextView>(ViewIds.abu_bus_loyalty_collected_amount).text = collectedSpan
            }
        }

        private fun createViewModelFactory(activity: LoyaltyPlantIllustratedBookActivity): ViewModelProvider.Factory {
            // A missing extra, or one that is not a List, falls back to an empty list, so the
            // factory always receives a non-null list.
            val treeList = activity.intent?.extras?.get("tree_list") as? List<Tree> ?: emptyList()
            return CollectionViewModel.CollectionViewModelFactory(treeList)
        }
    }

    private val collectionRl by bind<RecyclerView>(ViewIds.abu_bus_loyalty_illustrated_book_collection)

    /**
     * viewModels builds the factory lazily on first access, which happens in loadCollection, after
     * the intent is available.
     */
    private val collectionViewModel: CollectionViewModel by viewModels { createViewModelFactory(this) }

    private val spaceId = SpaceId.TreeCollection

    /**
     * The adapter and its click listener are created once. Later emissions go through
     * updateCollection on the existing adapter instead of replacing it.
     */
    private fun showCollection(data: List<CollectionTree>) {
        if (collectionRl.layoutManager == null) collectionRl.layoutManager = GridLayoutManager(this, 3)
        val adapter = collectionRl.adapter
        if (adapter !is CollectionAdapter) {
            collectionRl.adapter =
                CollectionAdapter(
                    data,
                    object : CollectionViewHolder.OnTreeClickListener {
                        override fun onTreeClick(badge: CollectionTree) {
                            // The fragment is shown on every tap and also receives the flag. The
                            // flag is true only for a tree with a new badge and a treeCount above
                            // zero.
                            val isClickEnabled = badge.shouldDisplayNewBadge && (badge.treeCount > 0)
                            CollectionTreeFragment.newInstance(badge, isClickEnabled).show(supportFragmentManager, "tag")
                            if (isClickEnabled) {
                                yi13nSend("tree_intro") {
                                    applySpaceId(this@LoyaltyPlantIllustratedBookActivity, this)
                                }
                                // A null tree or badge sends id 0.
                                collectionViewModel.collectTree(badge.tree?.badge?.id ?: 0)
                            }
                        }
                    },
                )
        } else {
            adapter.updateCollection(data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.abu_bus_activity_loyalty_plant_illustrated_book)

        applyToolbarInsets(toolBar, findViewById(ViewIds.abu_bus_loyalty_illusterated_book_content))

        loadCollection()
    }

    private fun loadCollection() {
        // Only exceptions thrown synchronously by load, or while registering the observer, are
        // caught here, and in that case the screen closes. The observer is bound to this
        // activity's lifecycle, so updates stop once it is destroyed.
        try {
            collectionViewModel.load()
            // Subscribe to ViewModel LiveData
            collectionViewModel.data.observe(this) { data ->
                bindCollectionData(this, data)
            }
        } catch (exception: Exception) {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Sent on every resume, including on return from another screen, not just once per
        // creation.
        yi13nSendScreenView(Screen.TreeCollection) {
            applyScreenSpaceId(this@LoyaltyPlantIllustratedBookActivity, this)
        }
    }
}
