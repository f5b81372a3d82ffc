/*
 * Hosts a Compose screen that uploads locally stored favorites to the user's account and reports
 * the outcome back to the caller. A caller builds a MigrationObserver while its activity is being
 * created; the observer asks for login and then launches this activity through MigrationContract.
 * The activity starts the view model upload, reacts to the screen's buttons, and finishes with an
 * UploadResult stored under MIGRATION_STATUS. The contract turns that result into true only for
 * Skipped or Uploaded, and only then does the observer call onFinished.
 */
package com.quatador.mobile.client.android.abu.bus.core.favorites.migration

import app.analytics2.EventParam
import app.analytics2.SpaceId
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.quatador.mobile.client.android.abu.bus.core.account.AccountManager2 as AccountManager
import java.lang.ref.WeakReference
import app.migration.MigrateScreen
import app.migration.MigrationI13NPayload
import app.migration.MigrationViewModel
import resources.R
import app.settings.SettingsHelper
import app.bus.api.BusPreferenceClient.UploadResult
import app.util3.DismissListener
import app.util3.showOffsetToast
import app.util3.yi13nSend
import app.util3.yi13nSendScreenView

class MigrationActivity : AppCompatActivity() {
    private val viewModel: MigrationViewModel by viewModels()
    private var failure: UploadResult.Failure? = null
    /**
     * Evaluates to null when the extra is missing or is not a MigrationI13NPayload, which turns
     * off every analytics event below.
     */
    private val i13nPayload: MigrationI13NPayload? by lazy { intent.getParcelableExtra<Parcelable>(KEY_I13N_PAYLOAD) as? MigrationI13NPayload }
    private val spaceId: SpaceId? by lazy { i13nPayload?.spaceId }
    private val dismissListener = object : DismissListener {
        override fun onDismiss() {
            // Waits 300 ms after the toast is dismissed, then closes with Uploaded, so the toast
            // is seen before the screen goes away.
            Handler().postDelayed({ finishWith(UploadResult.Uploaded) }, 300)
        }
    }

    override fun finish() {
        super.finish()
        // Passes 0 for both animations so the screen closes with no transition, using the API 34
        // call when available and the older one otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0 , 0)
        } else {
            @Suppress("DEPRECATION")
            overridePendingTransition(0 , 0)
        }
    }

    override fun onBackPressed() {
        // do nothing (prevent back off the screen during migration)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only an intent built by createIntent carries ACTION_MIGRATE; any other or missing action
        // finishes at once without uploading.
        when (intent?.extras?.getString(KEY_ACTION)) {
            ACTION_MIGRATE -> viewModel.uploadLocalIfUserLogin(this)
            else -> finish()
        }
        setContent {
            val context = this@MigrationActivity
            val uiState = viewModel.uiState.collectAsStateWithLifecycle()
            // Each analytics event below is sent only when its event name is non-empty and spaceId
            // is non-null, since return@let skips the send. A retry uploads again and keeps the
            // screen open, while cancel and dismiss close with whatever is in failure.
            MigrateScreen(
                uiState = uiState,
                color = Color(SettingsHelper(context).appColorDark2),
                onSkipped = { finishWith(UploadResult.Skipped) },
                onUploaded  = { context.showOffsetToast(context.getString(R.string.migration_toast), true, offsetPx = context.intent?.getIntExtra(KEY_TOAST_MARGIN_BOTTOM, 0) ?: 0, anchorView = null, dismissListener = dismissListener) },
                onDismissOverLimit = {
                    i13nPayload?.eventNameDataOverLimit?.takeIf { it.isNotEmpty() }?.let { sendActionEvent(it, spaceId ?: return@let, "igot") }
                    finishWith(failure)
                },
                onPositive = {
                    i13nPayload?.eventNameMigrateFail?.takeIf { it.isNotEmpty() }?.let { sendActionEvent(it, spaceId ?: return@let, "retry") }
                    viewModel.uploadLocalIfUserLogin(context)
                },
                onNegative = {
                    i13nPayload?.eventNameMigrateFail?.takeIf { it.isNotEmpty() }?.let { sendActionEvent(it, spaceId ?: return@let, "cancel") }
                    finishWith(failure)
                }
            )
        }
    }

    /**
     * The action string, for example "retry", is stored under EventParam.ACTION in the event's
     * extras.
     */
    private fun sendActionEvent(eventName: String, spaceId: SpaceId, action: String) {
        yi13nSend(eventName) {
            setSpaceId(spaceId)
            extras { putFromPathKey(EventParam.ACTION, action) }
        }
    }

    override fun onResume() {
        super.onResume()
        // Sends a screen view on every resume, but only when both spaceId and screenName are
        // present.
        val id = spaceId ?: return
        i13nPayload?.screenName?.let { name -> yi13nSendScreenView(name) { setSpaceId(id) } }
    }

    private fun finishWith(result: UploadResult?) {
        // A null result sets no result, so the caller gets the default cancelled code and the
        // contract returns false.
        result?.let { setResult(RESULT_OK, Intent().putExtra(MIGRATION_STATUS, it)) }
        finish()
    }

    /**
     * Must be constructed before the activity reaches STARTED, because the launcher is registered
     * in onCreate and registerForActivityResult fails after that point.
     */
    class MigrationObserver(activity: ComponentActivity, private val onFinished: (() -> Unit)? = null) : DefaultLifecycleObserver {
        /**
         * Held weakly so the observer does not keep a destroyed activity alive.
         */
        private val context = WeakReference(activity)
        private var launcher: ActivityResultLauncher<MigrationContract.Input>? = null

        init {
            activity.lifecycle.addObserver(this)
        }

        override fun onCreate(owner: LifecycleOwner) {
            super.onCreate(owner)
            // onFinished runs only when the contract returns true, meaning the user skipped or the
            // upload succeeded.
            context.get()?.let { c ->
                launcher = c.registerForActivityResult(MigrationContract()) { result -> if (result) onFinished?.invoke() }
            }
        }

        override fun onDestroy(owner: LifecycleOwner) {
            super.onDestroy(owner)
            // After destruction the launcher is null, so a pending login callback launches
            // nothing.
            launcher = null
        }

        /**
         * The migration screen opens only from the login success callback and only while the
         * launcher is registered.
         */
        fun requestLoginAndMigrate(margin: Int, yi13nPayload: MigrationI13NPayload) {
            context.get()?.let { c ->
                AccountManager.getInstance(c).requestLogin(c, { launcher?.launch(MigrationContract.Input(margin, yi13nPayload)) }, null)
            }
        }
    }


    companion object {
        private const val MIGRATION_STATUS = "migrationStatus"
        private const val KEY_ACTION = "key.action"
        private const val KEY_TOAST_MARGIN_BOTTOM = "key.toast.margin.bottom"
        private const val KEY_I13N_PAYLOAD = "key.i13n.payload"
        private const val ACTION_MIGRATE = "action.migrate"

        /**
         * All three extras go into one bundle, which onCreate, the toast callback and the lazy
         * payload read back.
         */
        private fun createIntent(context: Context, toastMarginBottom: Int, i13nPayload: MigrationI13NPayload) =
            Intent(context, MigrationActivity::class.java).apply {
                val bundle = Bundle()
                bundle.putString(KEY_ACTION, ACTION_MIGRATE)
                bundle.putParcelable(KEY_I13N_PAYLOAD, i13nPayload)
                bundle.putInt(KEY_TOAST_MARGIN_BOTTOM, toastMarginBottom)
                putExtras(bundle)
            }

        /**
         * A missing or unreadable status is handled like Failure, so both give false.
         */
        private fun hasFinished(intent: Intent?): Boolean = when(intent?.extras?.get(MIGRATION_STATUS) as? UploadResult) {
            is UploadResult.Skipped -> true
            is UploadResult.Uploaded -> true
            is UploadResult.Failure, null -> false
        }
    }

    private class MigrationContract() : ActivityResultContract<MigrationContract.Input, Boolean>() {
        override fun createIntent(context: Context, input: Input): Intent =
            MigrationActivity.createIntent(context, input.toastMarginBottom, input.i13NPayload)

        /**
         * For example, RESULT_OK with Uploaded gives true, while RESULT_OK with Failure, or a
         * cancelled result, gives false.
         */
        override fun parseResult(resultCode: Int, intent: Intent?) =
            resultCode == RESULT_OK && hasFinished(intent)

        data class Input(
            val toastMarginBottom: Int,
            val i13NPayload: MigrationI13NPayload
        )
    }
}
