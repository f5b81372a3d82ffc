/*
 * Shows a bottom sheet for one route that asks the user to rate a problem by tapping one of up to
 * three image options. It can also show a pager of rating histograms, a favorite button and a link
 * to location settings. Factory.create packs every input into the fragment arguments through the
 * Bundle extension properties, and onViewCreated reads them back to bind the views and attach
 * click handlers. A tap on an option goes through reportProblem, which forwards the option's
 * rating to the hosting RouteActivityV2 when a question id and a stop are known, logs it and
 * dismisses. The disabled flag is set when no stop was passed, and from then on it blocks rating
 * and option restyling.
 */
package com.quatador.mobile.client.android.abu.bus.route

import app.analytics2.EventParam
import app.analytics2.SpaceId
import app.analytics2.ViewEvent
import app.params.QueryParams
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.fragment.app.setFragmentResult
import androidx.viewpager.widget.ViewPager
import app.resources2.ColorResources
import app.resources2.DimenRes
import app.resources2.LayoutIds
import app.resources2.ResourceIds
import app.resources2.ResourceIds2
import app.resources2.ViewIds
import app.bus.contract.BundleBooleanDelegate
import app.bus.contract.BundleIntDelegate
import app.bus.contract.BundleParcelableDelegate
import app.bus.contract.BundleParcelableListDelegate
import app.bus.contract.BundleStringDelegate
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.tabs.TabLayout
import com.quatador.mobile.client.android.abu.bus.model.GarlaDexQuestion
import com.quatador.mobile.client.android.abu.bus.model.GarlaDexResponse
import app.config.RemoteConfig
import coreresources.SharedColors
import app.util3.loadUrlInto
import app.util3.yi13nSend
import app.settings.GuideDialogs
import app.location.LocationHelper
import app.model.Stop
import app.view.reference.FragmentViewReferenceFactory
import app.view.reference.ViewReferenceDelegate

class GarlaDexDialogFragment : BottomSheetDialogFragment() {

    /**
     * OPTION1 to OPTION3 stand for the first three entries of the question's options list. DISABLE
     * matches none of them, so selecting it dims all three.
     */
    enum class ReportOption {
        OPTION1,
        OPTION2,
        OPTION3,
        DISABLE
    }

    companion object Factory {
        fun create(
            routeKey: Int,
            routeTitle: String,
            questionList: List<GarlaDexQuestion.GarlaDexQuestionData>,
            response: GarlaDexResponse?,
            stop: Stop?,
            dialogAction: String,
            favorite: Boolean
        ): GarlaDexDialogFragment {
            val fragment = GarlaDexDialogFragment()
            val bundle = Bundle()
            // The Bundle properties are member extensions of this class, so they are only in scope
            // with a fragment instance as receiver.
            with(fragment) {
                bundle.routeKey = routeKey
                bundle.routeTitle = routeTitle
                // The argument property is typed ArrayList, so the incoming list is copied into a
                // new one before being stored.
                val questions = ArrayList<GarlaDexQuestion.GarlaDexQuestionData>().also { it.addAll(questionList) }

                bundle.questions = questions
                bundle.stop = stop
                bundle.response = response
                bundle.actionKey = dialogAction
                bundle.isFavorite = favorite
            }
            fragment.arguments = bundle
            return fragment
        }

        private val TAG = GarlaDexDialogFragment::class.java.simpleName
    }

    /**
     * Each property reads and writes one key of the arguments Bundle. create writes them, and
     * onViewCreated and the click handlers read them.
     */
    private var Bundle.routeKey: Int by BundleIntDelegate("routeKey")
    private var Bundle.routeTitle: String by BundleStringDelegate("routeTitle")
    private var Bundle.questions: ArrayList<GarlaDexQuestion.GarlaDexQuestionData> by
        BundleParcelableListDelegate<GarlaDexQuestion.GarlaDexQuestionData>("garlaDexQuestions")
    private var Bundle.response: GarlaDexResponse? by BundleParcelableDelegate<GarlaDexResponse>("garlaDexResponses")
    private var Bundle.stop: Stop? by BundleParcelableDelegate<Stop>("stop")
    private var Bundle.actionKey: String by BundleStringDelegate("actionKey")
    private var Bundle.isFavorite: Boolean by BundleBooleanDelegate("favorite")

    /**
     * Each view is found lazily through requireView, so these fields may only be touched while the
     * fragment has a view, from onViewCreated until the view is destroyed.
     */
    private val titleTv: TextView by ViewReferenceDelegate(FragmentViewReferenceFactory(this)) {
        requireView().findViewById<TextView>(ViewIds.title)
    }
    private val favoriteTv: TextView by ViewReferenceDelegate(FragmentViewReferenceFactory(this)) {
        requireView().findViewById<TextView>(ViewIds.favorite)
    }
    private val option1Tv: TextView by ViewReferenceDelegate(FragmentViewReferenceFactory(this)) {
        requireView().findViewById<TextView>(ViewIds.option1Text)
    }
    private val questionTitleTv: TextView by ViewReferenceDelegate(FragmentViewReferenceFactory(this)) {
        requireView().findViewById<TextView>(ViewIds.questionTitle)
    }
    private val option1Iv: ImageView by ViewReferenceDelegate(FragmentViewReferenceFactory(this)) {
        requireView().findViewById<ImageView>(ViewIds.option1Image)
    }
    private val option2Tv: TextView by ViewReferenceDelegate(FragmentViewReferenceFactory(this)) {
        requireView().findViewById<TextView>(ViewIds.option2Text)
    }
    private val option2Iv: ImageView by ViewReferenceDelegate(FragmentViewReferenceFactory(this)) {
        requireView().findViewById<ImageView>(ViewIds.option2Image)
    }
    private val option3Tv: TextView by ViewReferenceDelegate(FragmentViewReferenceFactory(this)) {
        requireView().findViewById<TextView>(ViewIds.option3Text)
    }
    private val option3Iv: ImageView by ViewReferenceDelegate(FragmentViewReferenceFactory(this)) {
        requireView().findViewById<ImageView>(ViewIds.option3Image)
    }
    private val locationTv: TextView by ViewReferenceDelegate(FragmentViewReferenceFactory(this)) {
        requireView().findViewById<TextView>(ViewIds.locationText)
    }
    private val locationGroup: Group by ViewReferenceDelegate(FragmentViewReferenceFactory(this)) {
        requireView().findViewById<Group>(ViewIds.locationGroup)
    }
    private val questionGroup: Group by ViewReferenceDelegate(FragmentViewReferenceFactory(this)) {
        requireView().findViewById<Group>(ViewIds.questionGroup)
    }
    private val histogramGroup: Group by ViewReferenceDelegate(FragmentViewReferenceFactory(this)) {
        requireView().findViewById<Group>(ViewIds.histogramGroup)
    }
    private val infoIv: ImageView by ViewReferenceDelegate(FragmentViewReferenceFactory(this)) {
        requireView().findViewById<ImageView>(ViewIds.infoImage)
    }

    private var selectedOption: ReportOption? = null
    /**
     * Becomes true in showDisabledMessage. After that, reportProblem and setSelectedOption return
     * at once.
     */
    private var disabled = false
    /**
     * Space id attached to the cancel, open and rating events.
     */
    private val screen = SpaceId.BusRouteV2

    /**
     * Runs when the user cancels the sheet, for example by pressing back or tapping outside. It
     * does not run when dismiss is called in code, so option taps, settings and favorite clicks
     * never log a cancel.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        yi13nSend("report_problem_action") { trackCancel(this) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutIds.garlaDexDialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both values come through a safe call and are null when the fragment has no arguments. In
        // that case nothing is bound and no click handler is set.
        val routeKey = arguments?.routeKey
        val routeTitle = arguments?.routeTitle
        if (routeKey == null || routeTitle == null) return

        val questions = arguments?.questions.orEmpty()
        val stop = arguments?.stop
        bindQuestions(questions, stop)

        val response = arguments?.response
        // Only the first question is shown and charted, and reportProblem also reads index 0, so a
        // rating always refers to this question.
        val question = questions.getOrNull(0)
        setupRatingChart(response, question)

        titleTv.text = routeTitle
        // Selecting the view is what lets a marquee-ellipsized TextView scroll; the question title
        // gets the same treatment below.
        titleTv.isSelected = true

        // A missing arguments Bundle counts as not favorite.
        updateFavoriteView(arguments?.isFavorite ?: false)
        // routeKey is non-null here because of the early return above, and the !! in
        // onRouteResultClick relies on that.
        favoriteTv.setOnClickListener { v -> onRouteResultClick(this, routeKey, v) }

        questionTitleTv.isSelected = true
        option2Iv.setOnClickListener { v -> onOption2Click(this, v) }
        option1Iv.setOnClickListener { v -> onOption1Click(this, v) }
        option3Iv.setOnClickListener { v -> onOption3Click(this, v) }
        locationTv.setOnClickListener { v -> onLocationSettingsClick(this, v) }
        infoIv.setOnClickListener { v -> onInfoClick(this, v) }

        // Logs the sheet being shown as a "bus_issue" action.
        yi13nSend("report_problem_action") { trackIssueAction(this) }
    }

    private fun bindQuestions(
        questionList: List<GarlaDexQuestion.GarlaDexQuestionData>,
        stop: Stop?
    ) {
        // With no question the whole question group is hidden. updateLocationState still runs
        // afterwards and can write the unavailable message.
        val question = questionList.getOrNull(0)
        if (question == null) {
            setQuestionVisible(false)
        } else {
            questionTitleTv.text = question.title
            bindOption(question, option1Iv, option1Tv, ReportOption.OPTION1)
            bindOption(question, option2Iv, option2Tv, ReportOption.OPTION2)
            bindOption(question, option3Iv, option3Tv, ReportOption.OPTION3)
        }
        updateLocationState(stop)
    }

    private fun bindOption(
        question: GarlaDexQuestion.GarlaDexQuestionData,
        imageView: ImageView,
        textView: TextView,
        option: ReportOption
    ) {
        // Maps OPTION1 to 0, OPTION2 to 1 and OPTION3 to 2. DISABLE would also fall to 0, but
        // bindQuestions never passes it.
        val index = when (option) {
            ReportOption.OPTION2 -> 1
            ReportOption.OPTION3 -> 2
            else -> 0
        }
        // A question with fewer options leaves the missing slots with an empty url, a null tag and
        // null text. For example, two options leave option 3 unbound.
        val optionData = question.options?.getOrNull(index)

        val url = optionData?.image ?: ""
        imageView.loadUrlInto(url)
        // The tag carries the option's rating value to the click handler. The handler ignores the
        // tap when the tag is not an Int, for example when it is null.
        imageView.tag = optionData?.ratingValue
        textView.text = optionData?.title
    }

    private fun setupRatingChart(
        response: GarlaDexResponse?,
        question: GarlaDexQuestion.GarlaDexQuestionData?
    ) {
        // These views use the same lazy delegate as the fields, but they only live for this call.
        val chartVp: ViewPager by ViewReferenceDelegate(FragmentViewReferenceFactory(this)) {
            requireView().findViewById<ViewPager>(ViewIds.chartPager)
        }
        val chartTl: TabLayout by ViewReferenceDelegate(FragmentViewReferenceFactory(this)) {
            requireView().findViewById<TabLayout>(ViewIds.chartTabs)
        }
        val timeZoneTv: TextView by ViewReferenceDelegate(FragmentViewReferenceFactory(this)) {
            requireView().findViewById<TextView>(ViewIds.timeZoneText)
        }

        val isReportHistogramEnabled = RemoteConfig.isReportHistogramEnabled
        // The chart is hidden when the remote flag is off, when either input is missing, or when
        // isDisplay is explicitly false. A null isDisplay still shows it.
        if (!isReportHistogramEnabled || response == null || question == null || response.isDisplay == false
        ) {
            setVisibleForHistogram(false)

        } else {
            // A null index defaults to the first histogram. With three histograms and
            // currentRatingIndex 1, the time label uses histogram 1's alias and tab 1 is selected.
            // An index of 5 gives an empty alias and selects no tab, because getTabAt returns null
            // when the index is out of range.
            val historyRatingIndex = response.currentRatingIndex ?: 0
            val alias = response.ratingHistograms?.getOrNull(historyRatingIndex)?.alias ?: ""
            timeZoneTv.text = getString(ResourceIds2.reportTimeFormat, alias)

            // Pages are created with childFragmentManager, so the chart fragments belong to this
            // dialog rather than to the activity.
            val adapter = RatingPagerAdapter(childFragmentManager, response, question)
            chartVp.adapter = adapter
            // setupWithViewPager builds one tab per page, titled by getPageTitle.
            chartTl.setupWithViewPager(chartVp)
            selectTabLater(chartVp, chartTl, historyRatingIndex)
        }
    }

    private fun selectTabLater(chartVp: ViewPager, chartTl: TabLayout, currentIndex: Int) {
        // Defers the spacing and tab selection to a later pass of the UI thread's message queue,
        // after the current binding work has finished.
        chartVp.post {
            applyTabSpacing(chartTl, currentIndex)
        }
    }

    private fun applyTabSpacing(
        tabLayout: TabLayout,
        currentIndex: Int
    ) {
        // Treats the TabLayout's first child as the strip that holds one view per tab, and each
        // tab view's params as LinearLayout params. Any other view structure makes these casts
        // throw.
        val tabStrip = tabLayout.getChildAt(0) as ViewGroup
        for (i in 0 until tabStrip.childCount) {
            val tabView = tabStrip.getChildAt(i)
            val lp = tabView?.layoutParams as LinearLayout.LayoutParams
            // Only the end margin changes, and every tab, including the last, gets the same tab
            // spacing dimension.
            lp.marginEnd = resources.getDimensionPixelSize(DimenRes.tabSpacing)
            tabView.layoutParams = lp
            tabLayout.requestLayout()
        }

        val tab = tabLayout.getTabAt(currentIndex)
        tab?.select()
    }

    /**
     * Builds one GarlaDexFragment page per histogram in the response, and each page is given the
     * same question.
     */
    class RatingPagerAdapter(
        fm: FragmentManager,
        private val response: GarlaDexResponse,
        private val question: GarlaDexQuestion.GarlaDexQuestionData
    ) : FragmentStatePagerAdapter(fm, 1) {

        // Page count
        override fun getCount(): Int {
            return response.ratingHistograms?.size ?: 0
        }

        // Fragment for the page
        override fun getItem(position: Int): Fragment {
            // The pager only asks for positions below getCount, so get never runs on a null list
            // here.
            return GarlaDexFragment.newInstance(response.ratingHistograms?.get(position), question)
        }

        // Page title
        override fun getPageTitle(position: Int): CharSequence? {
            return response.ratingHistograms?.get(position)?.alias
        }
    }

    private fun trackCancel(event: ViewEvent) {
        event.setSpaceId(screen)
        // The extras lambda receives the event's query params, which get the "cancel" action.
        event.extras { addCancelExtras(this) }
    }

    private fun addCancelExtras(extras: QueryParams) {
        extras.putFromPathKey(EventParam.ACTION, "cancel")
    }

    /**
     * ratingValue is what the click handler read from the image tag. The same tag is cast again
     * for the activity call, so both carry the same number. If the question id or stop is missing,
     * or the host is not RouteActivityV2, the rating is not sent, but the event is still logged
     * and the sheet still dismisses.
     */
    private fun reportProblem(optImage: View, ratingValue: Int) {
        if (disabled) return
        val question = arguments?.questions?.getOrNull(0)
        val questionId = question?.questionId
        val stop = arguments?.stop
        if (questionId != null && stop != null) {
            (activity as? RouteActivityV2)?.rateGarlaDex(
                questionId, optImage.tag as Int,
                stop.stopId, stop.pathId
            )
        }
        // The logged action is the rating value as a string, so rating 3 logs "3".
        yi13nSend("report_problem_action") { trackReportAction(this, ratingValue) }
        dismiss()
    }

    private fun trackReportAction(event: ViewEvent, index: Int) {
        event.setSpaceId(screen)
        event.extras { addReportActionExtras(index, this) }
    }

    private fun addReportActionExtras(index: Int, extras: QueryParams) {
        extras.putFromPathKey(EventParam.ACTION, index.toString())
    }

    /**
     * routeKey is the non-null value captured in onViewCreated.
     */
    private fun onRouteResultClick(fragment: GarlaDexDialogFragment, routeKey: Int?, event: View) {
        fragment.sendRouteResult(routeKey!!)
    }

    private fun onOption2Click(fragment: GarlaDexDialogFragment, event: View) {
        // A missing or non-Int tag ends the handler before reportProblem is called.
        fragment.reportProblem(fragment.option2Iv, fragment.option2Iv.tag as? Int ?: return)
    }

    private fun onOption1Click(fragment: GarlaDexDialogFragment, event: View) {
        fragment.reportProblem(fragment.option1Iv, fragment.option1Iv.tag as? Int ?: return)
    }

    private fun onOption3Click(fragment: GarlaDexDialogFragment, event: View) {
        fragment.reportProblem(fragment.option3Iv, fragment.option3Iv.tag as? Int ?: return)
    }

    private fun onLocationSettingsClick(fragment: GarlaDexDialogFragment, event: View) {
        // Logs the settings tap with only a space id and no action extra.
        yi13nSend("bus_location_services") { addLocationExtras(this) }
        val intent = Intent().apply {
            // Opens this app's system details page, where location permission can be granted; the
            // sheet closes right after.
            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            data = Uri.fromParts("package", fragment.context?.packageName, null)
        }
        fragment.startActivity(intent)
        fragment.dismiss()
    }

    private fun addLocationExtras(event: ViewEvent) {
        event.setSpaceId(SpaceId.BusRouteV2)
    }

    private fun onInfoClick(fragment: GarlaDexDialogFragment, event: View) {
        // Shows the response guide anchored to the info icon, but only while the fragment is
        // attached to an activity.
        fragment.activity?.let {
            GuideDialogs.showGuideOnce(
                it,
                fragment.dialog?.window,
                fragment.infoIv, GuideDialogs.GuideType.ROUTE_REPORT_RESPONSE
            )
        }
    }

    private fun trackIssueAction(event: ViewEvent) {
        event.setSpaceId(screen)
        event.extras { addIssueExtras(this) }
    }

    private fun addIssueExtras(extras: QueryParams) {
        extras.putFromPathKey(EventParam.ACTION, "bus_issue")
    }

    /**
     * The location prompt is shown exactly when location permission is missing. A null stop means
     * no rating can be sent, so the options are disabled and the unavailable message replaces the
     * question title.
     */
    private fun updateLocationState(stop: Stop?) {
        val context = requireContext()
        setLocationVisible(!LocationHelper.hasLocationPermission(context))
        if (stop == null) {
            showDisabledMessage(resources.getText(ResourceIds2.reportUnavailable).toString())
        }
    }

    /**
     * The order matters: setSelectedOption returns early once disabled is true, so it must run
     * first for all three options to be dimmed.
     */
    private fun showDisabledMessage(string: String) {
        questionTitleTv.text = string
        setSelectedOption(ReportOption.DISABLE)
        disabled = true
    }

    private fun setOptionStyle(enable: Boolean, imageView: ImageView, textView: TextView) {
        // Returns without styling when the fragment has no context.
        val context = context ?: return
        if (enable) {
            // Enabled options get full opacity and the enabled text color. Disabled ones are drawn
            // at half opacity with the shared disabled color.
            textView.setTextColor(context.getResources().getColor(ColorResources.optionEnabledText))
            imageView.alpha = 1.0F
        } else {
            textView.setTextColor(context.getResources().getColor(SharedColors.optionDisabledText))
            imageView.alpha = 0.5F
        }
    }

    private fun setVisibleForHistogram(visible: Boolean) {
        // GONE rather than INVISIBLE, so a hidden group takes no space in the layout.
        histogramGroup.setVisibility(if (visible) View.VISIBLE else View.GONE)
    }

    private fun setLocationVisible(visible: Boolean) {
        locationGroup.setVisibility(if (visible) View.VISIBLE else View.GONE)
    }

    private fun setQuestionVisible(visible: Boolean) {
        questionGroup.setVisibility(if (visible) View.VISIBLE else View.GONE)
    }

    /**
     * Each option is styled as enabled only if it is the selected one, so DISABLE dims all three.
     */
    private fun setSelectedOption(selectedOption: ReportOption) {
        if (disabled) return

        this.selectedOption = selectedOption
        setOptionStyle(selectedOption == ReportOption.OPTION1, option1Iv, option1Tv)
        setOptionStyle(selectedOption == ReportOption.OPTION2, option2Iv, option2Tv)
        setOptionStyle(selectedOption == ReportOption.OPTION3, option3Iv, option3Tv)
    }

    private fun updateFavoriteView(favorite: Boolean) {
        if (favorite) {
            // The "on" icon is used as the resource stands. The "off" icon is mutated before
            // tinting so the tint does not change other users of the same drawable.
            favoriteTv.setCompoundDrawablesWithIntrinsicBounds(ResourceIds.favoriteOn, 0, 0, 0)
            favoriteTv.setText(ResourceIds2.favoriteOnLabel)
        } else {
            // Without a context the favorite view is left as it was.
            val context = context ?: return
            val drawable = ContextCompat.getDrawable(context, ResourceIds.favoriteOff)?.mutate()
            drawable?.setTint(ContextCompat.getColor(context, SharedColors.favoriteIconTint))
            favoriteTv.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
            favoriteTv.setText(ResourceIds2.favoriteOffLabel)
        }
    }

    /**
     * Send routeKey result back to caller.
     */
    private fun sendRouteResult(routeKey: Int) {
        // The result is sent only when create was given a non-empty action key, and the caller
        // must listen under that key. For example, key "fav" and route 42 deliver a Bundle with
        // routeKey set to 42. The sheet is dismissed either way.
        arguments?.actionKey?.let {
            if (it.isNotEmpty()) {
                val result = Bundle().apply {
                    putInt("routeKey", routeKey)
                }
                setFragmentResult(it, result)
            }
        }
        dismiss()
    }

}
