/*
 * Narrows the generic ad-load callback to results of type RewardedAd.
 */
package ads.rewarded;

import ads.AdLoadCallback;

public abstract class RewardedAdLoadCallback extends AdLoadCallback<RewardedAd> {}
