package app.debug

import android.content.Context
import app.network.Environment
import app.settings.SettingsHelper
import com.quatador.mobile.shadowfax.Association
import com.quatador.mobile.shadowfax.GetSubscriptionRequest
import com.quatador.mobile.shadowfax.IRequestCallback
import com.quatador.mobile.shadowfax.RegisterRequest
import com.quatador.mobile.shadowfax.Shadowfax
import com.quatador.mobile.shadowfax.SubscribeRequest
import com.quatador.mobile.shadowfax.Subscription
import com.quatador.mobile.shadowfax.fcm.ShadowfaxFCMNotificationModule
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Gets all the associations.
 * This is an async call.
 * the onSuccess callback will be triggered with a List<Association> object.
 */

suspend fun fetchAssociations(module: ShadowfaxFCMNotificationModule): ApiResult<List<Association>> {
    // Exactly one of the two callbacks must fire, and only once. A second resume throws
    // IllegalStateException. If no callback fires, the caller stays suspended, because
    // suspendCoroutine does not react to cancellation.
    return suspendCoroutine { cont ->
        module.getAssociations(object : IRequestCallback.GetAssociationCallback {
            override fun onError(errorCode: Int, errorMsg: String) {
                // Failures come back as ApiResult.Fail carrying the module's code and message
                // instead of being thrown.
                cont.resume(ApiResult.Fail(errorCode, errorMsg))
            }

            override fun onSuccess(result: List<Association>) {
                cont.resume(ApiResult.Success(result))
            }

        })
    }
}

fun Context.getEnvironmentId(): Int {
    // The when has no else branch, so a new Environment value will not compile until it is given
    // an id here.
    return when (SettingsHelper(applicationContext).apiEnvironment) {
        Environment.Production -> 1
        Environment.Staging -> 2
    }
}

/**
 * Gets all the subscriptions by AccessToken.
 * This is an async call.
 * the onSuccess callback will be triggered with a List<Subscription> object.
 */

suspend fun getSubscriptionsByAccessToken(module: ShadowfaxFCMNotificationModule, authInfo: ShadowFaxAuthInfo): ApiResult<List<Subscription>> {

    val builder = GetSubscriptionRequest.Builder()
    builder.setAssociationWithAccessToken(authInfo.accountNameSpace, authInfo.accountToken)
    return fetchSubscriptions(module, builder.build())
}

/**
 * Gets all the subscriptions by association type and value.
 * This is an async call.
 * the onSuccess callback will be triggered with a List<Subscription> object.
 */
suspend fun getSubscriptionsByTypeAndValue(module: ShadowfaxFCMNotificationModule, associationType: String?, associationValue: String?): ApiResult<List<Subscription>> {
    val builder = GetSubscriptionRequest.Builder()
    // If either value is null or empty, the request is built without any association.
    if(associationType?.isNotEmpty() == true && associationValue?.isNotEmpty() == true ) {
        builder.setAssociationWithTypeAndValue(associationType,associationValue)
    }
    return fetchSubscriptions(module, builder.build())
}
private suspend fun fetchSubscriptions(module: ShadowfaxFCMNotificationModule,request: GetSubscriptionRequest): ApiResult<List<Subscription>> {
    return suspendCoroutine { cont ->
        module.getSubscriptions(request, object : IRequestCallback.IGetSubscriptionCallback {
            override fun onError(errorCode: Int, errorMsg: String) {
                cont.resume(ApiResult.Fail(errorCode, errorMsg))
            }

            override fun onSuccess(result: MutableList<Subscription>) {
                cont.resume(ApiResult.Success(result))
            }
        })
    }
}

/**
 * Subscribes to and unsubscribes from tags in one request.
 * This is an async call.
 *
 * If you need to specific the association, then need to attach the authinfo here.
 * The display names index should be parallel with the tag names one.
 *
 * If you only want to unsubscribe with tag, just can remove the subscribe section and just keep the unsubscribe part, and vice versa.
 *
 */
suspend fun manageSubscriptions(
        module: ShadowfaxFCMNotificationModule,
        subscribeTags: SubscriptionTags?,
        unsubscribeTags: SubscriptionTags?,
        authInfo: ShadowFaxAuthInfo?
): ApiResult<Unit> {

    val subscribeRequestBuilder = SubscribeRequest.Builder()
    // Auth is attached only when authInfo is given; otherwise the request carries none.
    authInfo?.let {
        subscribeRequestBuilder.setAccessTokenForAuth(authInfo.accountNameSpace, authInfo.accountToken)
    }
    // Display names pair with tag names by index, and a missing or shorter list yields null. For
    // example, tags [a, b] with names [A] sends b without a display name.
    subscribeTags?.labels?.forEachIndexed { index, tagName ->
        subscribeRequestBuilder.addSubscribeTag(tagName, subscribeTags.categories?.getOrNull(index))
        // This is logged while the request is being built, before it is sent, so it is logged even
        // when the request later fails.
        logPermissionChanged(true,tagName)
    }

    unsubscribeTags?.labels?.forEach { tagName->
        subscribeRequestBuilder.addUnsubscribeTag(tagName)
        logPermissionChanged(false,tagName)

    }

    return suspendCoroutine { cont ->
        module.manageSubscriptions(
            subscribeRequestBuilder.build(),
            ResumingRequestCallback(cont)
        )
    }
}

/**
 * Registers the device with the Shadowfax backend.
 * This is an async call.
 */
suspend fun registerDevice(module: ShadowfaxFCMNotificationModule,request: RegisterRequest): ApiResult<Unit> {
    return suspendCoroutine { cont ->
        module.register(
            request,
            ResumingRequestCallback(cont)
        )
    }
}

suspend fun registerWithAppNotification(module: ShadowfaxFCMNotificationModule, notificationEnabled: Boolean):ApiResult<Unit>{
    val request = RegisterRequest.Builder()
        .enableAppNotification(notificationEnabled)
        .build()
    return registerDevice(module,request)
}

suspend fun awaitTokenChange(module: ShadowfaxFCMNotificationModule, tokenListenerName:String){
    // Suspends until the next token change, with no timeout. A change that happens before the
    // listener is registered is not seen.
    return suspendCoroutine {  cont->
        val listener = object : Shadowfax.TokenChangeListener{
            override fun onTokenChange(pushToken:String){
                // Removing the listener on the first change keeps later changes from resuming the
                // continuation a second time.
                module.unRegisterTokenChangeListener(tokenListenerName)
                cont.resume(Unit)
            }
        }
        module.registerTokenChangeListener(tokenListenerName,listener)
    }

}
