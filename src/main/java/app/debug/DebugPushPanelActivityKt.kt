/*
 * Shows a debug screen with the device's push token, the subscriptions registered for that token
 * and, for each association, its own subscriptions. The token arrives through a one-shot flow
 * turned into Compose state, while subscriptions and associations are fetched once in a launched
 * effect and written into two text states. Those states start as a placeholder and are replaced by
 * a readable text, a failure message or "null". The private helpers only format API results into
 * multiline strings for plain Text composables.
 */
package app.debug

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.logging.AppLogger
import app.util3.getCurrentAccount
import app.util3.launchSafely
import com.google.firebase.messaging.FirebaseMessaging
import com.quatador.mobile.shadowfax.Association
import com.quatador.mobile.shadowfax.Subscription
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import app.debug.MessengerManager as ShadowfaxManager

@Composable
internal fun showDebugPushPanelScreen() = DebugPushPanelScreen()

@Composable
private fun DebugPushPanelScreen() {
    // Starts as an empty string and switches to the token once the flow emits it, so the first
    // frames show a blank token.
    val pushToken by getPushToken().collectAsStateWithLifecycle("")
    // Sits in the composable body, so it logs again on every recomposition and not just once.
    AppLogger.debug("DebugPushPanelActivity", "push token: $pushToken")

    var subscriptions by remember { mutableStateOf("fetching ...") }
    var associate by remember { mutableStateOf("fetching ...") }

    val guid = getCurrentAccount(LocalContext.current)?.guid

    val coroutineScope = rememberCoroutineScope()

    // Keying on Unit runs the fetch once while the screen stays in composition, and the
    // associations call starts only after the subscriptions call has returned.
    LaunchedEffect(Unit) {
        coroutineScope.launchSafely {
            // Both arguments are null here, unlike in toText, where an association's type and
            // value are passed.
            subscriptions = when (val result = ShadowfaxManager.getSubscriptionsByToken(null, null)) {
                is ApiResult.Success -> describeSubscriptions(result.result)
                is ApiResult.Fail -> "getSubscription failed: " + describeFailure(result)
                null -> "null"
            }
            // A successful result with a null list is treated as empty, so it shows "empty".
            associate = when (val result = ShadowfaxManager.getAssociations()) {
                is ApiResult.Success -> toText(result.result ?: emptyList(), guid)
                is ApiResult.Fail -> "getAssociate failed: " + describeFailure(result)
                null -> "null"
            }
        }
    }

    val scrollState = rememberScrollState()
    Column(modifier = Modifier.padding(12.dp).verticalScroll(scrollState)) {
        Text("push token", fontWeight = FontWeight.Bold)
        SelectionContainer {
            Text(pushToken)
        }
        Spacer(Modifier.height(12.dp))
        Text("subscriptions", fontWeight = FontWeight.Bold)
        Text(subscriptions)
        Spacer(Modifier.height(12.dp))
        Text("associate", fontWeight = FontWeight.Bold)
        Text(associate)
    }
}

// Emits the current FCM token once and then closes.
private fun getPushToken(): Flow<String> = callbackFlow {
    FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
        trySend(token)
        close()
    }
    // Keeps the flow open until the success listener calls close(). If the token task fails, the
    // flow is never closed and the token stays blank.
    awaitClose { }
}

// Lists the subscriptions of every association; "guid" associations are queried with the account's guid when known.
private suspend fun toText(
    associations: List<Association>,
    guid: String?
): String {
    if (associations.isEmpty()) {
        return "empty"
    }
    // Associations are queried one after another. A non-success result concatenates as "null"
    // under that association's header.
    return associations.map { association ->
        val result = if (association.type == "guid" && guid != null) {
            // Used only for "guid" associations when an account guid is available, and passes a
            // fixed provider string.
            ShadowfaxManager.getSubscriptionsByAuth(ShadowFaxAuthInfo(guid, "yahoo"))
        } else {
            ShadowfaxManager.getSubscriptionsByToken(association.type, association.value)
        }
        "associate " + association.type + " " + association.value + "\n" +
                (result as? ApiResult.Success)?.result?.joinToString("\n") { it.tag }
    }.joinToString("\n") { it }
}

private fun describeFailure(
    resultState: ApiResult.Fail<*>
): String {
    // The message and the error code are placed on two lines, for example "timeout\n504".
    return resultState.errorMessage + "\n" + resultState.requestErrorCode
}

private fun describeSubscriptions(
    list: List<Subscription>
): String {
    return if (list.isEmpty()) {
        "empty"
    } else {
        // Each entry spans two lines, such as "tag: a \ndisplayName: b", and entries are separated
        // by newlines.
        list.joinToString("\n") { "tag: " + it.tag + " \ndisplayName: " + it.displayName }
    }
}
