/*
 * Bottom sheet that shows one collection tree's details: its name, its position and count, its
 * badge descriptions and its icon. newInstance stores the CollectionTree and a badge flag in the
 * arguments Bundle through private delegated Bundle properties. onViewCreated reads them back and
 * fills the views inflated by onCreateView. Each view is looked up through ViewReferenceDelegate
 * with a lambda that calls requireView(), so those lookups must run only while the fragment's view
 * exists, as they do in onViewCreated.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.view.isVisible
import app.bus.contract.BundleBooleanDelegate
import app.bus.contract.BundleParcelableDelegate
import app.bus.ui.BusBottomSheetFragment
import app.resources2.R
import app.util3.loadUrlInto
import app.view.reference.FragmentViewReferenceFactory
import app.view.reference.ViewReferenceDelegate
import com.quatador.mobile.client.android.abu.bus.model.loyalty.CollectionTree

class CollectionTreeFragment : BusBottomSheetFragment() {

    private val badgeTv by ViewReferenceDelegate(FragmentViewReferenceFactory(this)) {
        requireView().findViewById<TextView>(R.id.badge_tv)
    }
    private val nameTv by ViewReferenceDelegate(FragmentViewReferenceFactory(this)) {
        requireView().findViewById<TextView>(R.id.name_tv)
    }
    private val countTv by ViewReferenceDelegate(FragmentViewReferenceFactory(this)) {
        requireView().findViewById<TextView>(R.id.count_tv)
    }
    private val shortDescription1Tv by ViewReferenceDelegate(FragmentViewReferenceFactory(this)) {
        requireView().findViewById<TextView>(R.id.short_description1_tv)
    }
    private val numberTv by ViewReferenceDelegate(FragmentViewReferenceFactory(this)) {
        requireView().findViewById<TextView>(R.id.number_tv)
    }
    private val imageIv by ViewReferenceDelegate(FragmentViewReferenceFactory(this)) {
        requireView().findViewById<ImageView>(R.id.image_iv)
    }
    private val shortDescription2Tv by ViewReferenceDelegate(FragmentViewReferenceFactory(this)) {
        requireView().findViewById<TextView>(R.id.short_description2_tv)
    }
    private val descriptionTv by ViewReferenceDelegate(FragmentViewReferenceFactory(this)) {
        requireView().findViewById<TextView>(R.id.description_tv)
    }

    private val shortDescription1Gp by ViewReferenceDelegate(FragmentViewReferenceFactory(this)) {
        requireView().findViewById<Group>(R.id.short_description1_gp)
    }
    private val shortDescription2Gp by ViewReferenceDelegate(FragmentViewReferenceFactory(this)) {
        requireView().findViewById<Group>(R.id.short_description2_gp)
    }

    /**
     * Reads and writes the tree under the key "collectionTree"; the nullable type lets
     * onViewCreated skip binding when it is absent.
     */
    private var Bundle.tree: CollectionTree? by BundleParcelableDelegate<CollectionTree>("collectionTree")

    private var Bundle.shouldDisplayBadge: Boolean by BundleBooleanDelegate("shouldDisplayNewBadge")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.abu_bus_ui_feature_more_profile_card_tree_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When there are no arguments or no stored tree, nothing is bound and the inflated layout
        // is left unchanged.
        arguments?.tree?.let { collectionTree ->
            badgeTv.isVisible = arguments?.shouldDisplayBadge == true
            nameTv.text = collectionTree.tree.name
            countTv.text = resources.getString(R.string.abu_card_collection_tree_of, collectionTree.treeCount)
            // Pads the index to two digits: index 3 shows "03" and index 12 shows "12".
            numberTv.text = String.format("%02d", collectionTree.treeIndex)
            // The badge may be null; the three texts are then set to null and both groups below
            // are hidden.
            val badge = collectionTree.tree.badge
            descriptionTv.text = badge?.description
            shortDescription1Tv.text = badge?.shortDescription1
            shortDescription2Tv.text = badge?.shortDescription2
            imageIv.loadUrlInto(collectionTree.tree.iconUrl.orEmpty())
            // Each group is shown only when its short description is neither null nor empty, and
            // it toggles the visibility of all the views it references together.
            shortDescription1Gp.isVisible = badge?.shortDescription1.isNullOrEmpty().not()
            shortDescription2Gp.isVisible = badge?.shortDescription2.isNullOrEmpty().not()
        }
    }

    companion object {

        /**
         * The arguments Bundle is restored by the framework when the fragment is recreated, so the
         * tree and flag survive configuration changes.
         */
        fun newInstance(collectionTree: CollectionTree, shouldDisplayBadge: Boolean): CollectionTreeFragment {
            return CollectionTreeFragment().apply {
                val args = Bundle()
                args.tree = collectionTree
                args.shouldDisplayBadge = shouldDisplayBadge
                arguments = args
            }
        }
    }
}
