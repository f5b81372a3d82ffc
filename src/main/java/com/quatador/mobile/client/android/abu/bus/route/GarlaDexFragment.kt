/*
 * Shows how riders answered a route question as a rating histogram, or shows a no-data state
 * instead. newInstance stores the histogram and the question data in the arguments Bundle through
 * parcelable-backed extension properties, and onViewCreated reads them back from there. The list
 * is shown only when the histogram is marked for display and both the histogram and the option
 * list are non-empty. The view fields are looked up lazily with requireView, so they may only be
 * read after onCreateView has returned a view.
 */
package com.quatador.mobile.client.android.abu.bus.route

import app.garladex.ui.RatingHistogramAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bus.contract.BundleParcelableDelegate
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.model.GarlaDexQuestion
import com.quatador.mobile.client.android.abu.bus.model.GarlaDexResponse
import com.quatador.mobile.client.android.abu.bus.model.getMostVotedOption
import app.view.reference.FragmentViewReferenceFactory
import app.view.reference.ViewReferenceDelegate

class GarlaDexFragment : Fragment() {

    // Creates a new instance and passes the data through setArguments()
    companion object Factory {
        private val logTag: String = GarlaDexFragment::class.java.simpleName

        /**
         * Either argument may be null, and onViewCreated treats a missing histogram or question as
         * no data.
         */
        fun newInstance(
            histogram: GarlaDexResponse.RatingHistograms?,
            garlaDexQuestion: GarlaDexQuestion.GarlaDexQuestionData?
        ): GarlaDexFragment {
            return GarlaDexFragment().apply {
                arguments = Bundle().also {
                    it.responseHistogram = histogram
                    it.questions = garlaDexQuestion
                }
            }
        }
    }

    // arg 向 fragment 傳資料
    private var Bundle.responseHistogram: GarlaDexResponse.RatingHistograms? by BundleParcelableDelegate<GarlaDexResponse.RatingHistograms>(
        "responseHistogram"
    )

    /**
     * The Bundle key "responseQuestion" is what is actually stored, so changing that string breaks
     * reading arguments saved under the old key.
     */
    private var Bundle.questions: GarlaDexQuestion.GarlaDexQuestionData? by BundleParcelableDelegate<GarlaDexQuestion.GarlaDexQuestionData>(
        "responseQuestion"
    )

    // view
    private val titleTv: TextView by ViewReferenceDelegate(FragmentViewReferenceFactory(this)) {
        // requireView throws if there is no view yet or any more, so touch these fields only
        // inside the view lifecycle.
        requireView().findViewById<TextView>(R.id.tv_title)
    }

    private val statusTv: TextView by ViewReferenceDelegate(FragmentViewReferenceFactory(this)) {
        requireView().findViewById<TextView>(R.id.tv_status)
    }

    private val answerRv: RecyclerView by ViewReferenceDelegate(FragmentViewReferenceFactory(this)) {
        requireView().findViewById<RecyclerView>(R.id.rv_answer)
    }

    private val emptyIv: ImageView by ViewReferenceDelegate(FragmentViewReferenceFactory(this)) {
        requireView().findViewById<ImageView>(R.id.iv_empty)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_route_report, container, false)
    }

    // nullable 的 arg
    // 1. Question arg
    // 2. Histogram arg
    // Histogram arg 會拆成兩種狀況
    // 2.1 有資料得情況
    // 2.2 沒有資料的情況 (no data)
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val histograms = arguments?.responseHistogram
        val garlaDexHistogramData = histograms?.histogram
        val garlaDexQuestionList = arguments?.questions?.options
        // A missing histogram or a null display flag both count as hidden.
        val isDisplay = histograms?.isDisplay ?: false
        val appContext = requireContext()

        // All three checks must pass: for example, isDisplay true with an empty option list still
        // falls through to the no-data branch.
        if (isDisplay && !garlaDexHistogramData.isNullOrEmpty() && !garlaDexQuestionList.isNullOrEmpty()) {
            emptyIv.visibility = View.GONE
            answerRv.visibility = View.VISIBLE
            titleTv.text = appContext.getString(R.string.route_report_title)

            // table adapter
            val mostVoteValueForDisplay = garlaDexHistogramData.getMostVotedOption()
            // The first option whose ratingValue matches is used; if none matches, the status text
            // is set to an empty string.
            statusTv.text =
                garlaDexQuestionList.firstOrNull { it.ratingValue == mostVoteValueForDisplay }
                    ?.title ?: ""
            // The adapter also gets the total vote count and the most-voted value, so it can
            // render each row relative to those.
            answerRv.adapter = RatingHistogramAdapter(
                garlaDexHistogramData,
                garlaDexQuestionList,
                appContext,
                histograms?.count,
                mostVoteValueForDisplay
            )

            // Without a layout manager the RecyclerView lays out no rows, and LinearLayoutManager
            // gives a vertical list.
            answerRv.layoutManager = LinearLayoutManager(appContext)
        } else {
            // statusTv is not touched here, so it keeps whatever text the layout gives it.
            titleTv.text = appContext.getString(R.string.route_report_no_data)
            emptyIv.visibility = View.VISIBLE
            answerRv.visibility = View.GONE
            return
        }
    }
}
