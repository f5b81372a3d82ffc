/*
 * Runs the search screen: a toolbar, a search bar and a child container whose content follows the
 * activity-scoped SearchViewModel. Each edit in the bar goes to the view model, which stores the
 * keyword and sets HINT. A search or enter key release submits the keyword, which sets RESULT. The
 * state observer swaps ENTRY or RESULT child fragments into the container, and the keyword
 * observer writes the saved keyword back into the bar. setupSearchBar must run before
 * observeViewModel, because both observers use the lateinit searchBarView.
 */
package search

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.valsatec.android.podcast.ui.search.SearchBarView
import podcast.R.id as IdRes
import podcast.R.layout as LayoutIds
import podcast.R.string as Strings
import podcast.tracking.SearchAssistPage
import page.BasePageFragment
import app.uistate.DefaultPodcastUiState
import app.uistate.PodcastUiState
import search2.SearchFragment

class SearchControlFragment : BasePageFragment(), SearchFragment.SearchHost {

    companion object {
        fun create() = SearchControlFragment()
    }

    private lateinit var searchBarView: SearchBarView

    /**
     * Scoped to the activity, so keyword and state outlive this fragment's view.
     */
    private val viewModel by lazy {
        return@lazy ViewModelProvider(requireActivity()).get(SearchViewModel::class.java)
    }

    /**
     * Caches the EntryFragment so every ENTRY transition reuses one instance for this fragment's
     * lifetime.
     */
    private var currentFragment: Fragment? = null

    private val recentSearches = SearchAssistPage()
    /**
     * Focuses the search input the first time the window gains focus, then unregisters itself so
     * later focus gains leave the input alone.
     */
    private val windowFocusListener = object : ViewTreeObserver.OnWindowFocusChangeListener {
        override fun onWindowFocusChanged(hasFocus: Boolean) {
            if (hasFocus) {
                searchBarView.focusSearchInput()
                activity?.window?.decorView?.viewTreeObserver?.removeOnWindowFocusChangeListener(this)
            }
        }
    }

    /**
     * When the input gains focus it also asks for the keyboard and refreshes the clear button.
     */
    private val focusChangeListener: View.OnFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
        if (hasFocus) {
            showKeyboard()
            searchBarView.updateClearVisibility()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(LayoutIds.fragmentSearchControl, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar(view)
        setupSearchBar(view)
        observeViewModel()
        // Sets ENTRY only when no state was saved, so a restored RESULT state is kept.
        viewModel.ensureEntryState()
        // Registered here and removed in onDestroyView, so it spans one view lifetime.
        activity?.window?.decorView?.viewTreeObserver?.addOnWindowFocusChangeListener(windowFocusListener)
    }

    /**
     * Hides the keyboard through whichever view currently has focus in the activity; if nothing
     * has focus, only the search bar's focus is cleared.
     */
    private fun clearSearchFocus() {
        activity?.let {
            val imm = it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            it.currentFocus?.let { view ->
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }

        searchBarView.clearFocus()
    }

    private fun observeViewModel() {
        viewModel.state.observe(viewLifecycleOwner) { state ->
            Log.d("SearchControlFragment", "initViewModelObserver state " + state)
            // The keyword is read when the state changes, so RESULT shows whatever was last saved.
            val keyword = viewModel.keyword.value

            when (state) {
                SearchViewModel.SearchState.ENTRY -> showStateFragment(SearchViewModel.SearchState.ENTRY, keyword)
                SearchViewModel.SearchState.RESULT -> {
                    // Results hide the keyboard and the clear button before the result fragment is
                    // shown.
                    clearSearchFocus()
                    searchBarView.hideClearButton()
                    showStateFragment(SearchViewModel.SearchState.RESULT, keyword)
                }
                // HINT is set on every keyword change and leaves the current child fragment in
                // place.
                SearchViewModel.SearchState.HINT -> Unit
            }
        }

        // use the live data to update the text field value if needed
        viewModel.keyword.observe(viewLifecycleOwner) { keyword ->
            if (searchBarView.getText() != keyword) {
                searchBarView.setText(keyword)
                // Puts the cursor at the end of the restored text, or at 0 for null.
                searchBarView.setSelection(keyword?.length ?: 0)
            }
            searchBarView.updateClearVisibility()
        }
    }

    private fun setupSearchBar(view: View) {
        searchBarView = view.findViewById(IdRes.searchBarView)
        searchBarView.setOnInputFocusChangeListener(focusChangeListener)
        searchBarView.setHintText(Strings.searchHint)
        // The listener returns the view model's result, so the key is consumed only when a
        // non-blank keyword is submitted; the keyword is logged before submission.
        searchBarView.setEditTextOnKeyListener { view, keyCode, event ->
            return@setEditTextOnKeyListener viewModel.onKeyPressed(keyCode, event) {
                recentSearches.logSearchKeyword(it)
            }
        }

        searchBarView.addTextWatcher(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every change, including the programmatic setText above, is passed to the view
                // model.
                viewModel.onTextChanged(s)
            }
        })
    }

    private fun setupToolbar(view: View) {
        val toolbar = view.findViewById<Toolbar>(IdRes.toolbar)
        val backIcon = toolbar.navigationIcon
        // Mutating first lets the white filter change only this toolbar's icon, not other
        // drawables sharing its state.
        val wrapDrawable = backIcon?.mutate()
        wrapDrawable?.colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }
    }

    private fun showKeyboard() {
        // Without an activity or a focused view, no keyboard is requested.
        val activity = this.activity ?: return
        activity.currentFocus?.let {
            val inputMethodManager = this.requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.showSoftInput(it, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun showStateFragment(state: SearchViewModel.SearchState, keyword: String?) {
        val fragment = when (state) {
            // ENTRY reuses the cached instance, creating it on first use.
            SearchViewModel.SearchState.ENTRY -> currentFragment ?: EntryFragment().also { currentFragment = it }
            // RESULT with a null keyword gives no fragment, so the container is left as is;
            // otherwise an existing fragment tagged RESULT is reused and only its keyword changes.
            SearchViewModel.SearchState.RESULT -> keyword?.let {
                (childFragmentManager.findFragmentByTag(state.name) as? SearchFragment
                        ?: SearchFragment.newInstance(it)).also {
                    it.updateKeyword(keyword)
                }
            }
            else -> null
        }

        fragment?.let {
            val manager = childFragmentManager
            val transact = manager.beginTransaction()
            // Current active fragment
            val current = manager.findFragmentById(IdRes.fragmentContainer)
            // The first fragment goes in without a back stack entry; later fragments are tagged
            // with the state name and pushed onto the back stack.
            if (current == null) {
                transact.replace(IdRes.fragmentContainer, it, state.name).commit()
            } else {
                // Check if it has been added
                if (manager.findFragmentByTag(state.name) == null) {
                    transact.replace(IdRes.fragmentContainer, it, state.name).addToBackStack(state.name).commit()
                } else {
                    // With flag 0, entries above the named one are popped and the named entry
                    // stays, bringing the already-added fragment back to the front.
                    manager.popBackStack(state.name, 0)
                }
            }
        }
    }

    override fun onDestroyView() {
        // Removes the focus listener in case it never fired, so it does not outlive this view.
        activity?.window?.decorView?.viewTreeObserver?.removeOnWindowFocusChangeListener(windowFocusListener)
        super.onDestroyView()
    }

    override fun createUiState(): PodcastUiState = DefaultPodcastUiState()

    /**
     * Logs a screen view for the assist page unless results are showing.
     */
    override fun logScreenViewIfNotResult() {
        if (viewModel.state.value != SearchViewModel.SearchState.RESULT) {
            recentSearches.logScreenView()
        }
    }
}
