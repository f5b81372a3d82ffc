/*
 * Feeds a RecyclerView with account rows plus fixed action rows (manage accounts, account key,
 * sign in), shown either as a switcher that is always expanded or as a sidebar list that collapses
 * to the current account. The adapter keeps the account list sorted with the current account
 * first, and keeps int arrays of action view types; getItemCount and getItemViewType derive every
 * row from these, and onBindViewHolder hands the matching account to each holder.
 * onAttachedToRecyclerView must run before the list is counted, since it fills the collapsed array
 * and sets the expanded flag and icon visibilities that holders read while binding. Clicks in the
 * inner holders go to a weakly held AuthCallback, and picking a non-current account stores it as
 * current and re-sorts the list.
 */
package com.quatador.mobile.platform.phoenix.core

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.PorterDuff
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.embrace.android.embracesdk.ViewSwazzledHooks
import java.lang.ref.WeakReference
import java.util.Locale
import app.res.LayoutIds
import app.res.StringIds

// View types: 1 active account, 2 manage accounts, 3 inactive account, 4 account key, 5 sign in
internal class AccountSwitcherAdapter(accountList: List<Account2>, private val adapterType: AdapterType, context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Once attached, kept in sortAccounts order, so index 0 is the current account whenever that
     * account is present.
     */
    private var accounts: List<Account2> = accountList
    /**
     * Used for strings and account lookups; onAttachedToRecyclerView replaces it with the
     * application context of the RecyclerView.
     */
    private var appContext: Context = context.applicationContext
    /**
     * Held weakly so the adapter does not keep the callback alive, and every click reads it
     * through get()?, so a collected callback makes clicks do nothing. A click before setListener
     * throws, because the lateinit is still unset.
     */
    lateinit var accountSwitcherAdapterListener: WeakReference<AuthCallback>
    /**
     * Set true on attach in ACCOUNT_SWITCHER mode; afterwards only the sidebar's arrow or row body
     * flips it, through toggleAndAnimate.
     */
    var isExpanded = false
        private set
    /**
     * Copied into each active-account row on bind; 0 equals View.VISIBLE, so both icons show until
     * onAttachedToRecyclerView sets the mode's values.
     */
    private var checkMarkVisibility = 0
    private var arrowVisibility = 0
    /**
     * Row types shown while collapsed; position 0 is always the active row for accounts[0].
     */
    private lateinit var itemsForCollapsedList: IntArray
    /**
     * Row types appended after the account rows while expanded.
     */
    private lateinit var extraItemsForExpandedList: IntArray

    internal enum class AdapterType {
        ACCOUNT_SWITCHER, ACCOUNT_SIDEBAR_FRAGMENT
    }

    fun setListener(listener: AuthCallback) {
        accountSwitcherAdapterListener = WeakReference(listener)
    }

    /**
     * The account key row (type 4) follows the active row only when isSignedOut is false: signed
     * out gives [1], otherwise [1, 4].
     */
    fun updateCollapsedItems() {
        itemsForCollapsedList = if (isSignedOut) {
            intArrayOf(1)
        } else {
            intArrayOf(1, 4)
        }
    }

    /**
     * Manage accounts (2) always ends the expanded list; account key (4) is added only when the
     * current account is in the list and isSignedOut is false. It depends on the list, so
     * updateAccounts calls it again.
     */
    fun updateExpandedItems() {
        extraItemsForExpandedList = if (isCurrentAccountMissing || isSignedOut) {
            intArrayOf(2)
        } else {
            intArrayOf(2, 4)
        }
    }

    /**
     * True whenever isAccountKeyActivityAvailable returns false; evaluated on every read, not
     * cached.
     */
    val isSignedOut: Boolean
        get() = !PhoenixUtils.ClassUtils.isAccountKeyActivityAvailable()

    /**
     * Only the expanded array is built here; itemsForCollapsedList stays unset until
     * updateCollapsedItems runs on attach.
     */
    init {
        updateExpandedItems()
    }

    /**
     * Only flips the flag; the caller must notify the adapter, as toggleAndAnimate does.
     */
    fun toggleExpanded() {
        isExpanded = !isExpanded
    }

    /**
     * Re-sorts so the new current account moves to index 0, recomputes the expanded extras, then
     * redraws every row.
     */
    fun updateAccounts(accountList: List<Account2>) {
        accounts = sortAccounts(accountList)
        updateExpandedItems()
        notifyDataSetChanged()
    }

    /**
     * With no accounts, or in a sidebar whose list lacks the current account, only the single
     * sign-in row is shown. Otherwise an expanded list of 3 accounts with extras [2, 4] has 5
     * rows, and a collapsed list has 1 or 2.
     */
    override fun getItemCount(): Int =
        if (accounts.isEmpty() || adapterType == AdapterType.ACCOUNT_SIDEBAR_FRAGMENT && isCurrentAccountMissing) {
            emptyViewTypes.size
        } else when {
            isExpanded -> accounts.size + extraItemsForExpandedList.size
            else       -> itemsForCollapsedList.size
        }

    /**
     * Must follow the same branches as getItemCount, so that every position counted there has a
     * type.
     */
    override fun getItemViewType(position: Int): Int =
        if (accounts.isEmpty() || adapterType == AdapterType.ACCOUNT_SIDEBAR_FRAGMENT && isCurrentAccountMissing) {
            emptyViewTypes[position]
        } else when {
            isExpanded -> getExpandedItemType(position)
            else       -> itemsForCollapsedList[position]
        }

    /**
     * Recomputed on each read from the stored username, so it changes as soon as CurrentAccount
     * changes.
     */
    private val isCurrentAccountMissing: Boolean
        get() = !containsCurrentAccount(accounts)

    /**
     * Account positions give 1 for the account whose username matches the current one, ignoring
     * case, and 3 for the others; later positions index the extras. Example: with 3 accounts and
     * extras [2, 4], positions 3 and 4 give types 2 and 4.
     */
    private fun getExpandedItemType(position: Int): Int = when {
        position < accounts.size -> {
            when {
                !accounts[position].username.isNullOrEmpty() && accounts[position].username.equals(CurrentAccount.get(appContext), ignoreCase = true) -> 1
                else                                                                                                                                   -> 3
            }
        }
        else                     -> extraItemsForExpandedList[position - accounts.size]
    }

    /**
     * Re-sorts and rebuilds both type arrays, since the current account may have changed since
     * construction, then fixes the mode. The switcher shows every account with check marks and no
     * arrow; the sidebar starts collapsed with an arrow.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        appContext = recyclerView.context.applicationContext
        accounts = sortAccounts(accounts)
        updateCollapsedItems()
        updateExpandedItems()

        when (adapterType) {
            AdapterType.ACCOUNT_SWITCHER      -> {
                isExpanded = true
                arrowVisibility = View.GONE
                checkMarkVisibility = View.VISIBLE
            }
            AdapterType.ACCOUNT_SIDEBAR_FRAGMENT -> {
                isExpanded = false
                arrowVisibility = View.VISIBLE
                checkMarkVisibility = View.GONE
            }
        }
    }

    /**
     * Types 2 and 5 need no data, because their holders set themselves up at creation. The account
     * key row always binds accounts[0], the current account after sorting, whatever its own
     * position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            // In the collapsed layout, position 0 maps to accounts[0], which sorting makes the
            // current account.
            1 -> (holder as AccountViewHolder).bind(accounts[position])
            4 -> (holder as AccountKeyViewHolder).bindAccount(accounts[0])
            3 -> (holder as InactiveAccountViewHolder).bind(accounts[position])
        }
    }

    /**
     * Action rows 2 and 4 inflate the same layout; their holders' init blocks set the label, icon
     * and click handling that tell them apart. Any other type throws IllegalArgumentException.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val isSidebarFragment = adapterType == AdapterType.ACCOUNT_SIDEBAR_FRAGMENT
        return when (viewType) {
            2 -> ManageAccountsViewHolder(
                inflater.inflate(
                    if (isSidebarFragment) LayoutIds.sidebar_account_action else LayoutIds.switcher_account_action, parent, false
                )
            )
            5 -> SignInViewHolder(
                inflater.inflate(
                    if (isSidebarFragment) LayoutIds.sidebar_sign_in else LayoutIds.switcher_sign_in, parent, false
                )
            )
            1 -> AccountViewHolder(
                inflater.inflate(
                    if (isSidebarFragment) LayoutIds.sidebar_active_account else LayoutIds.switcher_active_account, parent, false
                )
            )
            3 -> InactiveAccountViewHolder(
                inflater.inflate(
                    if (isSidebarFragment) LayoutIds.sidebar_inactive_account else LayoutIds.switcher_inactive_account, parent, false
                )
            )
            4 -> AccountKeyViewHolder(
                inflater.inflate(
                    if (isSidebarFragment) LayoutIds.sidebar_account_action else LayoutIds.switcher_account_action, parent, false
                )
            )
            else -> throw IllegalArgumentException("Invalid View Type")
        }
    }

    /**
     * Puts an account matching the current username first, then orders the rest by lowercase
     * username, and returns a new list. Example: with current "b@x", the input [Carl, a@x, B@X]
     * gives [B@X, a@x, Carl].
     */
    fun sortAccounts(accountList: List<Account2>): List<Account2> {
        return accountList.sortedWith { lhs: Account2, rhs: Account2 ->
            when {
                isCurrentAccount(lhs) -> -1
                isCurrentAccount(rhs) -> 1
                else -> compareAccounts(lhs, rhs)
            }
        }
    }

    /**
     * Case-insensitive; a null username never matches.
     */
    private fun isCurrentAccount(account: Account2): Boolean {
        return CurrentAccount.get(appContext).equals(account.username, ignoreCase = true)
    }

    /**
     * Row whose click calls onFinish on the callback.
     */
    internal inner class ManageAccountsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        override fun onClick(view: View) {
            ViewSwazzledHooks.OnClickListener._preOnClick(this, view)
            accountSwitcherAdapterListener.get()?.onFinish()
        }

        /**
         * Label and icon are set once here rather than on bind, since the row shows no account
         * data. The icon background is tinted with the theme's icon_background_color using
         * SRC_ATOP.
         */
        init {
            val manageAccountText = itemView.findViewById<TextView>(ViewIds.item_label)
            manageAccountText.text = appContext.getString(StringIds.manage_accounts)
            val manageAccountsImage = itemView.findViewById<ImageView>(ViewIds.item_icon)
            manageAccountsImage.setImageResource(DrawableIds.ic_manage_accounts)
            itemView.setOnClickListener(this)
            val accentColor =
                UiUtils.ThemeUtils.resolveThemeAttribute(manageAccountsImage.context, AttrIds.icon_background_color)
            val background = itemView.findViewById<View>(ViewIds.item_icon_background)
            background.background.setColorFilter(accentColor.data, PorterDuff.Mode.SRC_ATOP)
        }
    }

    /**
     * Only the sign-up view listens for clicks, and a click calls onSignIn.
     */
    internal inner class SignInViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        override fun onClick(view: View) {
            ViewSwazzledHooks.OnClickListener._preOnClick(this, view)
            accountSwitcherAdapterListener.get()?.onSignIn()
        }

        private val signInView: TextView = itemView.findViewById(ViewIds.account_sign_in)
        private val signUpView: View = itemView.findViewById(ViewIds.account_sign_in_sign_up)

        init {
            val signInText = appContext.getString(StringIds.phoenix_sign_in)
            val signUpText = appContext.getString(StringIds.phoenix_sign_up)
            // Non-breaking spaces keep the sign-up label on one line
            val signUpSpecialChar = signUpText
                .trim { it <= ' ' }
                .replace("\\s".toRegex(), "\u00a0")
            signInView.text = String.format("%1\$s / %2\$s", signInText, signUpSpecialChar)
            // The spoken description joins both labels with a space instead of the slash.
            signInView.contentDescription = "$signInText $signUpSpecialChar"
            signUpView.setOnClickListener(this)
            signUpView.setBackgroundResource(DrawableIds.sign_up_background)
        }
    }

    /**
     * Account key row: in the switcher its icon background is hidden, while in the sidebar it is
     * tinted like the manage row.
     */
    internal inner class AccountKeyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        override fun onClick(view: View) {
            ViewSwazzledHooks.OnClickListener._preOnClick(this, view)
            // An active account goes to onSuccess and an inactive one sends its username to onUrl;
            // before bindAccount runs, the account is null and a click does nothing.
            accountSwitcherAdapterListener.get()?.let {
                if (account == null || account!!.isActive) {
                    account?.let { accountSwitcherAdapterListener.get()?.onSuccess(it) }
                } else {
                    account?.username?.let { accountSwitcherAdapterListener.get()?.onUrl(it) }
                }
            }
        }

        /**
         * Set by bindAccount from accounts[0] each time the row binds.
         */
        private var account: Account2? = null
        fun bindAccount(account: Account2) {
            this.account = account
        }

        init {
            val accountKeyText = itemView.findViewById<TextView>(ViewIds.item_label)
            accountKeyText.text = appContext.getString(StringIds.account_key)
            val accountKeyImage = itemView.findViewById<ImageView>(ViewIds.item_icon)
            accountKeyImage.setImageResource(DrawableIds.ic_account_key)
            itemView.setOnClickListener(this)
            val accentColor =
                UiUtils.ThemeUtils.resolveThemeAttribute(accountKeyImage.context, AttrIds.icon_background_color)
            val background = itemView.findViewById<View>(ViewIds.item_icon_background)
            if (adapterType == AdapterType.ACCOUNT_SWITCHER) {
                background.visibility = View.GONE
            } else {
                background.background.setColorFilter(accentColor.data, PorterDuff.Mode.SRC_ATOP)
            }
        }
    }

    /**
     * Row for the current account; in the sidebar its arrow or body also toggles collapse.
     */
    internal inner class AccountViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        private val nameView: TextView
        private val emailView: TextView
        private val avatarView: ImageView
        private val namesLayout: LinearLayout
        private val checkView: ImageView
        private val alertView: ImageView
        private val arrowView: ImageView
        private val infoView: TextView
        private var boundAccount: Account2? = null
        private var arrowAnimator: ObjectAnimator? = null
        private val contextRef: WeakReference<Context>
        private val itemRootView: View
        /**
         * The name line prefers displayName, then idToken2, then the username; in the last case
         * the email line becomes INVISIBLE, which keeps its space in the layout. Visibility is
         * reset to VISIBLE first because a recycled holder may have hidden it.
         */
        private fun bindNames(account: Account2) {
            val email = account.username
            emailView.visibility = View.VISIBLE
            if (!account.displayName.isNullOrEmpty()) {
                nameView.text = account.displayName
                emailView.text = email
            } else if (!account.idToken2.isNullOrEmpty()) {
                nameView.text = account.idToken2
                emailView.text = email
            } else {
                nameView.text = email
                emailView.visibility = View.INVISIBLE
            }
        }

        /**
         * The arrow turns 180 degrees over 200 ms: from 0 to 180 when expanded, from 180 to 360
         * when collapsed, and 360 looks the same as 0. One animator is created lazily and reused
         * with new values; bind calls this too, so every rebind replays the turn.
         */
        private fun animateArrow() {
            val start = if (isExpanded) 0f else 180f
            val end = start + 180f
            val animator = arrowAnimator
            if (animator == null) {
                arrowAnimator = ObjectAnimator.ofFloat(arrowView, "rotation", start, end)
                arrowAnimator?.duration = 200L
            } else {
                animator.setFloatValues(start, end)
            }
            arrowAnimator?.start()
        }

        /**
         * The flag flips first so that the redraw counts rows for the new state and animateArrow
         * picks the angles for it.
         */
        private fun toggleAndAnimate() {
            toggleExpanded()
            notifyDataSetChanged()
            animateArrow()
        }

        /**
         * An arrow click always toggles. For an active or unbound account, the info view calls
         * onUpdate, and a row-body click toggles only in the sidebar, doing nothing in the
         * switcher. Any click on an inactive account, the alert icon included, sends its username
         * to onUrl.
         */
        override fun onClick(view: View) {
            ViewSwazzledHooks.OnClickListener._preOnClick(this, view)
            when {
                view === arrowView -> toggleAndAnimate()
                boundAccount == null || boundAccount!!.isActive -> when(view) {
                    infoView -> boundAccount?.let { accountSwitcherAdapterListener.get()?.onUpdate(it) }
                    else -> if (adapterType === AdapterType.ACCOUNT_SIDEBAR_FRAGMENT && view === itemRootView) toggleAndAnimate()
                }
                else -> {
                    boundAccount?.username?.let { accountSwitcherAdapterListener.get()?.onUrl(it) }
                }
            }
        }

        /**
         * Returns early when the username is null or empty or the context is gone. Otherwise it
         * applies the mode's check-mark and arrow visibility and loads the avatar with the shared
         * HTTP client. It then anchors the names block to the start of the alert icon for an
         * inactive account, of the arrow in the sidebar, or of the check mark in the switcher.
         */
        fun bind(account: Account2) {
            val email = account.username
            val ctx = contextRef.get()
            if (email.isNullOrEmpty() || ctx == null) return
            checkView.visibility = checkMarkVisibility
            arrowView.visibility = arrowVisibility
            arrowView.setOnClickListener(this)
            boundAccount = account
            bindNames(account)
            val client = AccountHttpClient.getInstance(ctx).client
            ImageLoader.load(client, ctx, boundAccount?.avatarUrl, avatarView)
            val params = namesLayout.layoutParams as RelativeLayout.LayoutParams
            itemRootView.setOnClickListener(this)
            itemRootView.contentDescription = account.username + "," + itemView.context.getString(CoreStringIds.account_switch_hint)
            animateArrow()
            when {
                !account.isActive -> {
                    alertView.visibility = View.VISIBLE
                    params.addRule(RelativeLayout.START_OF, ViewIds.account_alert)
                }
                adapterType == AdapterType.ACCOUNT_SIDEBAR_FRAGMENT -> {
                    alertView.visibility = View.GONE
                    params.addRule(RelativeLayout.START_OF, ViewIds.account_arrow)
                }
                else -> {
                    alertView.visibility = View.GONE
                    params.addRule(RelativeLayout.START_OF, ViewIds.account_check_mark)
                }
            }
            alertView.setOnClickListener(this)
        }

        /**
         * The info view listener is set once here; the row, arrow and alert listeners are set in
         * bind.
         */
        init {
            nameView = itemView.findViewById(ViewIds.account_name)
            emailView = itemView.findViewById(ViewIds.account_email)
            avatarView = itemView.findViewById(ViewIds.account_profile_image)
            namesLayout = itemView.findViewById(ViewIds.account_names)
            checkView = itemView.findViewById(ViewIds.account_check_mark)
            alertView = itemView.findViewById(ViewIds.account_alert)
            arrowView = itemView.findViewById(ViewIds.account_arrow)
            infoView = itemView.findViewById(ViewIds.account_info)
            infoView.setOnClickListener(this)

            // Held weakly so the holder does not keep the context alive; bind returns early once
            // the context is cleared.
            contextRef = WeakReference(itemView.context)
            itemRootView = itemView
        }
    }

    /**
     * Row for each non-current account in the expanded list; clicking it makes that account
     * current, first running a profile task for the signed-in account when there is one.
     */
    internal inner class InactiveAccountViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        /**
         * An inactive account goes to onUrl. Otherwise, given a valid position and a network, the
         * signed-in account's profile task runs between onReset and onCancel; success or a 401 or
         * 403 error still switches, and other errors show a dialog on the main thread. With no
         * signed-in account the switch happens at once, and with no network a dialog shows and
         * nothing else happens.
         */
        override fun onClick(view: View) {
            ViewSwazzledHooks.OnClickListener._preOnClick(this, view)
            val position = adapterPosition
            // Captured now because bind may replace boundAccount before the asynchronous callback
            // runs.
            val clickedAccount = boundAccount
            if (boundAccount != null && !boundAccount!!.isActive) {
                boundAccount?.username?.let { accountSwitcherAdapterListener.get()?.onUrl(it) }
            } else if (position != RecyclerView.NO_POSITION) {
                if (!AccountHttpClient.isNetworkConnected(view.context)) {
                    DialogHelper.showTitledMessageFromContext(
                        view.context,
                        view.context.getString(CoreStringIds.error_dialog_title),
                        view.context.getString(CoreStringIds.no_network_message)
                    )
                    return
                }

                val account = signedInAccount
                if (account != null) {
                    PhoenixUtils.Logger2.debug("DISASSOCIATE", "In Switcher: " + account.username)
                    onSwitchRequested()
                    account.executeProfileTask(
                        view.context,
                        object : ResultCallback {
                            override fun onSuccess() {
                                dismiss()
                                postPickAccount(view, position, clickedAccount)
                            }

                            override fun onError(errorCode: Int) {
                                dismiss()
                                if (errorCode == 401 || errorCode == 403) {
                                    postPickAccount(view, position, clickedAccount)
                                } else {
                                    Handler(Looper.getMainLooper())
                                        .post {
                                            DialogHelper.showTitledMessageFromContext(
                                                view.context,
                                                view.context.getString(CoreStringIds.error_dialog_title),
                                                view.context.getString(CoreStringIds.generic_error_message)
                                            )
                                        }
                                }
                            }
                        }
                    )
                } else {
                    postPickAccount(view, position, clickedAccount)
                }
            }
        }

        private fun onSwitchRequested() {
            accountSwitcherAdapterListener.get()?.onReset()
        }

        private fun dismiss() {
            accountSwitcherAdapterListener.get()?.onCancel()
        }

        /**
         * Set only by bind, and left unchanged when bind returns early.
         */
        var boundAccount: Account2? = null
            private set
        private val contextRef: WeakReference<Context>
        /**
         * Same order as in AccountViewHolder: displayName, then idToken2, then the username alone.
         */
        private fun bindNames(account: Account2) {
            val email = account.username
            if (!account.displayName.isNullOrEmpty()) {
                nameView.text = account.displayName
                emailView.text = email
            } else if (!account.idToken2.isNullOrEmpty()) {
                nameView.text = account.idToken2
                emailView.text = email
            } else {
                nameView.text = email
                emailView.visibility = View.INVISIBLE
            }
        }

        private val nameView: TextView
        private val emailView: TextView
        private val alertView: ImageView
        private val avatarView: ImageView
        private val namesLayout: LinearLayout
        private val itemRootView: View
        /**
         * Like AccountViewHolder.bind without arrow or check mark; an active account's names block
         * aligns to account_end_anchor instead.
         */
        fun bind(account: Account2) {
            val email = account.username
            val ctx = contextRef.get()

            if (email.isNullOrEmpty() || ctx == null) return
            boundAccount = account
            bindNames(account)
            val client = AccountHttpClient.getInstance(ctx).client
            ImageLoader.load(client, ctx, boundAccount?.avatarUrl, avatarView)
            itemRootView.setOnClickListener(this)
            itemRootView.contentDescription = account.username + "," + itemView.context.getString(CoreStringIds.account_switch_hint)
            val params = namesLayout.layoutParams as RelativeLayout.LayoutParams

            when {
                !account.isActive -> {
                    alertView.visibility = View.VISIBLE
                    params.addRule(RelativeLayout.START_OF, ViewIds.account_alert)
                }
                else              -> {
                    alertView.visibility = View.GONE
                    params.addRule(RelativeLayout.ALIGN_END, ViewIds.account_end_anchor)
                }
            }

            alertView.setOnClickListener(this)
        }

        /**
         * Posts to the main looper so the switch runs on the UI thread even when called from the
         * task's callback. It logs the pick, stores the username, and re-sorts through
         * updateAccounts so the new current account moves to index 0 and the rows change type. It
         * then passes the clicked account to onFailure.
         */
        private fun postPickAccount(view: View, position: Int, oldAccount: Account2?) {
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                val telemetry = Telemetry.getInstance()
                telemetry.logEvent("phnx_account_switcher_account_picked", null)
                // The username set as current comes from the account captured at click time; a
                // null username is stored as an empty string.
                CurrentAccount.set(view.context, oldAccount?.username ?: "")
                updateAccounts(accounts)
                oldAccount?.let { accountSwitcherAdapterListener.get()?.onFailure(it) }
            }
        }

        /**
         * Session for the stored current username, or null when no name is stored. The cast is
         * non-null, so a stored name that yields null or a non-AccountSession throws.
         */
        val signedInAccount: AccountSession?
            get() {
                val name = savedAccountName
                return when {
                    !name.isNullOrEmpty() -> AuthManager.getInstance(appContext).getAccountByUsername(name) as AccountSession
                    else                  -> null
                }
            }
        /**
         * Read from AccountUtils.getCurrentUsername on every access.
         */
        val savedAccountName: String?
            get() = AccountUtils.getCurrentUsername(appContext)

        init {
            contextRef = WeakReference(itemView.context)
            nameView = itemView.findViewById(ViewIds.account_name)
            emailView = itemView.findViewById(ViewIds.account_email)
            alertView = itemView.findViewById(ViewIds.account_alert)
            avatarView = itemView.findViewById(ViewIds.account_profile_image)
            namesLayout = itemView.findViewById(ViewIds.account_names)

            itemRootView = itemView
        }
    }

    /**
     * Looks up the Account2 for the current username and tests membership with List.contains, so
     * the result depends on Account2 equality with the object AuthManager returns.
     */
    private fun containsCurrentAccount(list: List<Account2>): Boolean {
        return list.contains(AuthManager.getInstance(appContext).getAccountByUsername(currentAccount))
    }

    /**
     * Lowercasing with Locale.ROOT keeps the order independent of the device locale, and
     * compareValues ranks a null username before any other. Example: "Bob" against "alice"
     * compares "bob" to "alice", so alice sorts first.
     */
    private fun compareAccounts(lhs: Account2, rhs: Account2) = compareValues(lhs.username?.lowercase(Locale.ROOT), rhs.username?.lowercase(Locale.ROOT))
    private val currentAccount: String get() = CurrentAccount.get(appContext)

    companion object {
        // A single sign-in row (type 5), used whenever the account list itself is not shown.
        private val emptyViewTypes = intArrayOf(5)
    }
}
