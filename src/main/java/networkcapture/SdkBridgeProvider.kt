/*
 * Hands out one bridge instance, built when this object initializes.
 */
package networkcapture

object SdkBridgeProvider {

    private var bridge: SdkBridge = AccountHttpClient()

    @JvmStatic
    val sdkBridge: SdkBridge
        get() = bridge
}
