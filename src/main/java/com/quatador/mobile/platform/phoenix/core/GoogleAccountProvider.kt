/*
 * Runs a Google sign-in round trip and reports the outcome to a SuccessCallback. getSignInIntent
 * builds a client from the app's client ID resource and scope array. The caller launches that
 * intent and passes the returned intent to handleSignInIntent. The result becomes a MapPair of
 * header and body maps for onAccount, or an error code for onError. The Google client is signed
 * out afterwards either way.
 */
package com.quatador.mobile.platform.phoenix.core

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.OnCompleteListener

/**
 * Handles Google account sign-in and passes the resulting tokens to the [SuccessCallback].
 */
open class GoogleAccountProvider(private val listener: SuccessCallback) {

    /**
     * Receives each handled sign-in result: onAccount with the token maps on success, or onError
     * with a status code and message.
     */
    interface SuccessCallback {
        // returned account if succeed.
        fun onAccount(account: MapPair)

        // occurs when google sign in is fail
        fun onError(err: Int, msg: String?)
    }
    companion object {
        /**
         * Requests an ID token and a server auth code for the same client ID, plus email and
         * profile. The builder is returned unbuilt so getClient can add scopes.
         */
        private fun buildSignInOptions(clientId: String): GoogleSignInOptions.Builder {
            val builder = GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN
            )
                .requestIdToken(clientId)
                .requestServerAuthCode(clientId)
                .requestEmail()
                .requestProfile()
            return builder
        }
    }
    open fun getClient(activity: Activity): GoogleSignInClient {
        val clientID = activity.resources.getString(R.string.GOOGLE_OAUTH_CLIENT_ID)
        val scopes = activity.resources.getStringArray(R.array.GPST_REQUEST_SCOPES)
        val builder = buildSignInOptions(clientID)
        // Each entry of the scope array resource becomes an extra requested scope. An empty array
        // leaves only the default sign-in scopes.
        scopes.forEach {
            builder.requestScopes(
                Scope(it)
            )
        }
        // A new client is built on every call, so signOut gets a client configured from the same
        // resources as sign-in.
        return GoogleSignIn.getClient(activity, builder.build())
    }

    open fun getSignInIntent(activity: Activity): Intent {
        return getClient(activity).signInIntent
    }

    open fun getAccount(
        completedTask: Task<GoogleSignInAccount>
    ): GoogleSignInAccount? {
        // getResult throws ApiException when the task failed, and handleSignInResult turns that
        // into an onError call.
        return completedTask.getResult(ApiException::class.java)
    }

    open fun handleSignInIntent(activity: Activity, intent: Intent) {
        // Reads the sign-in outcome carried by the intent returned from the sign-in activity.
        val task = GoogleSignIn.getSignedInAccountFromIntent(intent)
        handleSignInResult(activity, task)
    }

    // Handles the sign-in result and signs the user out of the Google client afterwards
    private fun handleSignInResult(
        activity: Activity,
        task: Task<GoogleSignInAccount>
    ) {
        try {
            val account = getAccount(task)
            if (account != null) {
                submitAccount(account)
                Telemetry.getInstance().logEvent(
                    "phnx_gpst_sign_in_google_success",
                    null
                )
                PhoenixUtils.Logger2.verbose(
                    "GoogleAccountProvider",
                    "Get token successfully"
                )
            } else {
                PhoenixUtils.Logger2.verbose(
                    "GoogleAccountProvider",
                    "Google Account is null"
                )
                // A null account is reported with a fixed code and message through the same
                // callback as API failures.
                listener.onError(
                    12500,
                    "no google account signs in"
                )
            }
        } catch (e: ApiException) {
            listener.onError(e.statusCode, e.message)
            PhoenixUtils.Logger2.warn(
                "GoogleAccountProvider",
                "ApiException: ${e.statusCode}"
            )
        } finally {
            // Runs after success, a null account and ApiException alike.
            signOut(activity)
        }
    }

    open fun submitAccount(googleAccount: GoogleSignInAccount) {
        // A missing token, auth code or email becomes an empty string, so neither map holds null.
        // The ID token goes in the header map and the auth code and email go in the body map.
        val idToken = googleAccount.idToken.orEmpty()
        val header = HashMap<String, String>().apply {
            put("x-google-id-token", idToken)
        }
        val body = HashMap<String, String>().apply {
            put("authCode", googleAccount.serverAuthCode.orEmpty())
            put("username", googleAccount.email.orEmpty())
        }
        val result = MapPair(header, body)
        listener.onAccount(result)
    }

    open fun signOut(activity: Activity) {
        // Sign-out is asynchronous, so this returns before it finishes; the completion listener
        // only logs.
        getClient(activity).signOut()
            .addOnCompleteListener(object : OnCompleteListener<Void> {
                override fun onComplete(task: Task<Void>) {
                    PhoenixUtils.Logger2.verbose(
                        "GoogleAccountProvider",
                        "Sign out user successfully"
                    )
                }
            })
    }
}
