/*
 * Chooses the bucket type from the hybrid flag alone and never reads the scenario key.
 */
package ads

object BucketResolver {
    fun resolveBucket(scenarioKey: String, useHybridMode: Boolean): BucketType {
        return if(useHybridMode){
            BucketType.BUCKET_APPLY_STRATEGIES_AND_HYBRID_MODE
        } else {
            BucketType.BUCKET_APPLY_REFRESH_STRATEGY
        }
    }
}
