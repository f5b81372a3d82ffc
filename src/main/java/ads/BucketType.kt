/*
 * Enumerates ad bucket kinds, each carrying an integer value, from 1000 for the default up to
 * 1003.
 */
package ads

enum class BucketType(val value: Int) {
    BUCKET_DEFAULT(1000),
    BUCKET_APPLY_STRATEGIES(1001),
    BUCKET_APPLY_STRATEGIES_AND_HYBRID_MODE(1002),
    BUCKET_APPLY_REFRESH_STRATEGY(1003);
    companion object {
        private val byValue = entries.associateBy(BucketType::value)
    }
}
