/*
 * Fetches loyalty data through LoyaltyService, calling getOrThrow on each response so that a
 * failed call reaches the caller as an exception. fetchTrees narrows the challenge list to ongoing
 * challenges that have every required field, and builds one Tree for each, with levels ordered by
 * ChallengeLevelComparator. The latest completed tree ID is kept in AppPreferences through
 * getTreeId and setTreeId.
 */
package app.loyalty

import app.estimation.AppPreferences
import app.network.retrofit.LoyaltyService
import app.network.retrofit.LoyaltyServiceProvider
import app.tree.Tree
import com.quatador.mobile.client.android.abu.bus.model.Crumb
import com.quatador.mobile.client.android.abu.bus.model.atos.ATOS
import com.quatador.mobile.client.android.abu.bus.model.loyalty.Challenges
import com.quatador.mobile.client.android.abu.bus.model.loyalty.DoActionPayload
import com.quatador.mobile.client.android.abu.bus.model.loyalty.DoActionResult

/**
 * The shared provider instance is used unless another LoyaltyService is passed in.
 */
class LoyaltyPlantProgramRepository(private val service: LoyaltyService = LoyaltyServiceProvider.service) {

    /**
     * Check loyalty ATOS
     */

    suspend fun checkATOS(): ATOS {
        // getOrThrow returns the ATOS on success and throws otherwise, so callers must handle the
        // exception.
        return service.getTermsOfService()!!.getOrThrow()
    }

    /**
     * Do loyalty check-in
     */
    suspend fun doActionCheckIn(payload: DoActionPayload): DoActionResult {
        return service.doAction(payload)!!.getOrThrow()
    }

    /**
     * Takes the same payload as doActionCheckIn but sends it to the service's dry-run call.
     */
    suspend fun dryRunCheckIn(payload: DoActionPayload): DoActionResult{
        return service.doActionDryRun(payload)!!.getOrThrow()
    }

    /**
     * Get current loyalty check-in trees
     */
    suspend fun fetchTrees(): List<Tree> {
        // A null challenge list yields an empty tree list.
        val challenges = service.getChallenges()!!.getOrThrow().challenges ?: emptyList()
        val trees = mutableListOf<Tree>()
        challenges.forEach  { challenge ->
            val id = challenge.defaultChallengeLevelId?: return@forEach
            val maxExecTimes = challenge.maxExecutionTimes?: return@forEach
            val currentExecTimes = challenge.currentExecutionTimes?: return@forEach
            val degree = challenge.degree?: return@forEach
            val state = challenge.state?: return@forEach
            val treeName = challenge.name?: return@forEach
            val treeTag = challenge.tag?: return@forEach
            // Levels end up in descending degree order with null degrees last; for example,
            // degrees 1, null, 3 become 3, 1, null.
            val challengeLevels = (challenge.challengeLevels?: emptyList())
                .sortedWith(ChallengeLevelComparator())
            // Holds one URL for each level whose first badge has a first icon, so iconUrl below
            // comes from the highest-degree such level.
            val rewardsAssets = challengeLevels
                .mapNotNull { it.rewardBadges?.getOrNull(0)?.icons?.getOrNull(0)?.url }
            // A challenge in any state other than ONGOING adds no tree.
            val tree:Tree? = if (state == Challenges.STATE.ONGOING) {
                // Picks the highest-degree level with a non-null badge list; if that list is
                // empty, badge is null as well.
                val unclaimedChallengeLevel = challengeLevels
                    .firstOrNull { it.rewardBadges != null }
                val badge = unclaimedChallengeLevel?.rewardBadges?.firstOrNull()
                // takeIf drops the tree when its treeTag is null.
                Tree(
                    id = id,
                    currentExecutionTimes = currentExecTimes,
                    maxExecutionTimes = maxExecTimes,
                    name = treeName,
                    tag = treeTag,
                    iconUrl = rewardsAssets.getOrNull(0),
                    // the badge is built even when the level has no badge, leaving its fields empty
                    badge = Tree.Badge(
                        id = badge?.id,
                        description = badge?.getLongDescription(),
                        name = badge?.name,
                        iconUrl = badge?.icons?.firstOrNull()?.url,
                        shortDescription1 = badge?.getShortDescription1(),
                        shortDescription2 = badge?.getShortDescription2(),
                    ),
                    greetings = badge?.getGreetings() ?: emptyList(),
                    degree = degree,
                ).takeIf { it.treeTag != null }
            } else {
                null
            }
            tree?.let { trees.add(it) }
        }

        return trees
    }

    /**
     * Get latest completed loyalty tree ID
     */
    fun getTreeId(): String? {
        // Reads the ID last written by setTreeId.
        return AppPreferences.latestCompletedTreeId
    }

    /**
     * Save latest completed loyalty tree ID
     */
    fun setTreeId(treeId: String) {
        AppPreferences.latestCompletedTreeId = treeId
    }

    suspend fun getCrumb():Crumb{
        return service.getCrumb()!!.getOrThrow()
    }

    private class ChallengeLevelComparator: Comparator<Challenges.Challenge.ChallengeLevel>{
        override fun compare(c1: Challenges.Challenge.ChallengeLevel, c2: Challenges.Challenge.ChallengeLevel): Int {
            // The arguments are swapped to sort in descending order, and a null degree counts as
            // Int.MIN_VALUE.
            return compareValues(c2.degree?: Int.MIN_VALUE, c1.degree?: Int.MIN_VALUE)
        }

    }
}
