/*
 * Drives a loyalty tree-planting screen: it loads the user's trees, picks which tree to show for
 * watering, records a watering and works out the account's terms-agreement state. fetchTrees
 * stores the list in trees, and findCurrentTreeFor turns that list into a TreeInfo that is posted
 * to treeInfo. watering and repickATree reuse the cached list, so neither shows fresh trees until
 * fetchTrees has completed. updateState posts Loading and then one resolved AccountState. Failures
 * reach errorType through a separate CoroutineExceptionHandler in each entry point.
 */
package com.quatador.mobile.client.android.abu.bus.loyalty.program

import app.account.AccountUseCase
import app.account.AccountUseCaseImpl
import app.account.ReloginFlow
import app.account.ValidateAccountUseCase
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatador.mobile.client.android.abu.bus.model.atos.agreed
import com.quatador.mobile.client.android.abu.bus.model.atos.isEmpty
import com.quatador.mobile.client.android.abu.bus.model.loyalty.DoActionPayload
import com.quatador.mobile.client.android.abu.bus.model.loyalty.LoyaltyException
import com.quatador.mobile.client.android.abu.bus.model.loyalty.isWaterSuccess
import com.quatador.mobile.platform.phoenix.core.Account2
import app.coroutines.AppDispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.logging.AppLogger
import app.loyalty.LoyaltyPlantProgramRepository as LoyaltyRepository
import app.tree.Tree

/**
 * Relogin handling comes from validateAccountUseCase and the account calls from accountHandler
 * through interface delegation, so getCurrentAccount below runs on those delegates.
 */
class LoyaltyPlantProgramViewModel(
    private val repository: LoyaltyRepository = LoyaltyRepository(),
    private val validateAccountUseCase: ValidateAccountUseCase = ValidateAccountUseCase(),
    private val accountHandler: AccountUseCase = AccountUseCaseImpl()
) : ViewModel(), ReloginFlow by validateAccountUseCase, AccountUseCase by accountHandler {

    companion object {
        private const val TAG = "LoyaltyPlantProgramViewModel"
    }

    enum class ErrorType {
        WATER_ERROR,
        FETCH_TREE_ERROR
    }

    data class TreeInfo(
        val currentTree: Tree?,
        val previousTree: Tree?,
        val userEngageDayAmount: Int,
        val userPlantedTreeAmount: Int
    )

    /**
     * Each state carries the account it was resolved for; only NoAccount has none, and Loading,
     * Forbidden and Failed accept a null account.
     */
    sealed class AccountState(open val currentAccount: Account2?) {

        data class ATOSOther(
            val title: String,
            val text: String,
            val btnMoreText: String,
            val btnMoreUrl: String,
            val btnCloseText: String,
            override val currentAccount: Account2
        ) : AccountState(currentAccount)

        data class ATOSNeedUserAgree(override val currentAccount: Account2, val url: String) : AccountState(currentAccount)
        data class ATOSAgreed(override val currentAccount: Account2) : AccountState(currentAccount)
        class Loading(currentAccount: Account2?) : AccountState(currentAccount)
        class Forbidden(currentAccount: Account2?) : AccountState(currentAccount)
        class Failed(currentAccount: Account2?) : AccountState(currentAccount)

        object NoAccount : AccountState(null)
    }


    /**
     * Repository calls are moved onto this I/O dispatcher with withContext, and results are
     * published with postValue, which works from any thread.
     */
    private val dispatcher: CoroutineDispatcher = AppDispatchers.io

    private val mutableAccountState = MutableLiveData<AccountState>()

    private val mutableTreeInfo = MutableLiveData<TreeInfo>()

    private val mutableErrorType = MutableLiveData<ErrorType>()

    val errorType: LiveData<ErrorType> = mutableErrorType

    /**
     * Only fetchTrees and watering replace this list, and it stays empty until the first fetch
     * succeeds, so repickATree before that finds no tree.
     */
    var trees: List<Tree> = emptyList()
        private set

    private fun postError(type: ErrorType) {
        mutableErrorType.postValue(type)
    }

    private fun postWaterError() {
        postError(ErrorType.WATER_ERROR)
    }

    val treeInfo: LiveData<TreeInfo> = mutableTreeInfo

    val accountState: LiveData<AccountState> = mutableAccountState

    /**
     * Only logs the throwable, so a failure in repickATree, its only user, posts no ErrorType.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        AppLogger.errorThrowable(TAG, throwable)
    }


    private suspend fun findCurrentTreeFor(list: List<Tree>, previousPickedTreeId: String?): TreeInfo {
        // Step 1. Get user engaged days.
        val userEngageDayAmount = list.sumOf { tree ->
            tree.currentExecutionTimes
        }

        // Step 2. Count fully planted trees
        val userPlantedTreeAmount = list.count { tree ->
            tree.currentExecutionTimes >= tree.maxExecutionTimes
        }

        // Step 3. Get next or current tree waiting for watering
        var currentTree = list
            .filter {
                // Example with (current, max) pairs (3,3), (0,5), (2,5): engaged days is 5,
                // planted trees is 1, and the unfinished trees are (0,5) and (2,5).
                it.currentExecutionTimes < it.maxExecutionTimes
            }.let { trees ->
                when {
                    // In that example (2,5) is chosen because it is the first with progress; if
                    // every unfinished tree is still at 0, one is picked at random.
                    trees.isNotEmpty() -> trees.firstOrNull {
                        it.currentExecutionTimes != 0
                    } ?: trees[trees.indices.random()]
                    else -> null
                }
            }

        //step4. override via previous remembered tree id
        if (!previousPickedTreeId.isNullOrEmpty()) {
            // A remembered id wins even over a full tree, which keeps a just-completed tree on
            // screen; an id that matches nothing leaves the earlier choice.
            list.firstOrNull {
                it.id == previousPickedTreeId
            }?.let {
                currentTree = it
            }
        }

        // With no unfinished tree and no matching remembered id, the dry-run check is skipped and
        // the counts are still returned.
        if (currentTree == null) {
            return TreeInfo(null, null, userEngageDayAmount, userPlantedTreeAmount)
        }

        //step5. set tree waterable
        return repository.dryRunCheckIn(
            DoActionPayload(
                measurementId = currentTree!!.treeTag.orEmpty()
            )
        ).run {
            // The tree is marked waterable only when the dry run reports a non-null, non-zero
            // completedChallengeCount; previousTree is left null for callers to fill.
            currentTree!!.copy(
                waterable = completedChallengeCount?.let { it != 0 } ?: false
            )
        }.let {
            TreeInfo(
                currentTree = it,
                previousTree = null,
                userEngageDayAmount = userEngageDayAmount,
                userPlantedTreeAmount = userPlantedTreeAmount
            )
        }
    }

    /**
     * The remembered tree id from the repository feeds the override step, and a failure in either
     * the fetch or the pick posts FETCH_TREE_ERROR.
     */
    fun fetchTrees() {
        val handler = CoroutineExceptionHandler { _, _ ->
            postError(ErrorType.FETCH_TREE_ERROR)
        }

        viewModelScope.launch(handler) {
            trees = withContext(dispatcher) {
                repository.fetchTrees()
            }

            withContext(dispatcher) {
                findCurrentTreeFor(trees, repository.getTreeId())
            }.also {
                mutableTreeInfo.postValue(it)
            }
        }
    }

    fun updateState() {
        val handler = CoroutineExceptionHandler { _, error ->
            val account = getCurrentAccount()

            // A LoyaltyException with code 403 becomes Forbidden; any other failure, including a
            // failure in checkATOS, becomes Failed.
            if ((error as? LoyaltyException)?.errorCode == 403) {
                AccountState.Forbidden(account)
            } else {
                AccountState.Failed(account)
            }.also { mutableAccountState.postValue(it) }
        }

        viewModelScope.launch(handler) {
            val account = getCurrentAccount()
            // Observers always see Loading first, then the resolved state, or Forbidden or Failed
            // from the handler.
            mutableAccountState.postValue(AccountState.Loading(account))
            withContext(dispatcher) {
                when {
                    account == null -> {
                        AccountState.NoAccount
                    }
                    else -> {
                        repository.checkATOS().run {
                            when {
                                this.agreed() -> AccountState.ATOSAgreed(account)
                                // An empty agreement result asks the user to agree, falling back
                                // to an empty url when none is given.
                                this.isEmpty() -> AccountState.ATOSNeedUserAgree(account, this.url ?: "")
                                else -> AccountState.ATOSOther(this.title ?: "",
                                                               this.text ?: "",
                                                               this.btnMoreText ?: "",
                                                               this.url ?: "",
                                                               this.btnCloseText ?: "",
                                                               account)
                            }
                        }
                    }
                }
            }.let {
                mutableAccountState.postValue(it)
            }
        }

    }

    /**
     * Clearing the stored id and passing an empty one skips the override, so the choice falls back
     * to progress or a random pick, while previousTree keeps the tree that was shown.
     */
    fun repickATree() {
        repository.setTreeId("")

        viewModelScope.launch(exceptionHandler) {
            withContext(dispatcher) {
                findCurrentTreeFor(trees, "").run {
                    copy(
                        previousTree = mutableTreeInfo.value?.currentTree
                    )
                }
            }.also {
                mutableTreeInfo.postValue(it)
            }
        }
    }

    fun watering(targetTree: Tree) {
        val handler = CoroutineExceptionHandler { _, _ ->
            postWaterError()
        }

        viewModelScope.launch(handler) {
            val response = withContext(dispatcher) {
                repository.doActionCheckIn(DoActionPayload(targetTree.treeTag.orEmpty(), repository.getCrumb().crumb ?: ""))
            }

            // A failed watering refetches everything instead of posting an error, so the list
            // matches the server again.
            if (!isWaterSuccess(response)) {
                fetchTrees()
            } else {
                repository.setTreeId("")
                val index = trees.indexOfFirst {
                    // The watered tree is located by tag, while remembering and the override step
                    // use id.
                    it.tag == targetTree.tag
                }

                if (index != -1) {
                    // step 1. add one point to the current tree.
                    val updatedTarget = trees[index].advance()

                    // step 2. update trees with new information, current tree has been watered.
                    val list = trees.toMutableList()
                    list[index] = updatedTarget

                    // step 3. update trees, and remember the tree if it is full.
                    trees = list.toList()
                    // The id is stored only when the watering completes the tree, so a later
                    // fetchTrees still shows that full tree.
                    if (updatedTarget.isMaxed) {
                        repository.setTreeId(updatedTarget.id)
                    }
                } else {
                    // When the tree is missing from the cache, the error is posted, yet the next
                    // tree is still picked below.
                    postWaterError()
                }
                // step 4. find the tree to water next.
                findCurrentTreeFor(trees, targetTree.id).run {
                    copy(
                        previousTree = mutableTreeInfo.value?.currentTree
                    )
                }.also {
                    mutableTreeInfo.postValue(it)
                }
            }
        }
    }

    /**
     * Exposes the validation use case's state directly, so its values come from that use case and
     * not from this class.
     */
    fun validationState(): LiveData<ValidateAccountUseCase.ValidationState?> =
        validateAccountUseCase.state
    }
