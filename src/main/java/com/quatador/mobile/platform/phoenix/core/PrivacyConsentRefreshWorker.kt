/*
 * Background job that waits for each active account's credentials and requests a privacy refresh
 * for it through the trap controller. It then requests one more refresh with no account. It logs a
 * start event and returns success once all these calls return.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

open class PrivacyConsentRefreshWorker (context: Context, workerParams: WorkerParameters) :
        Worker(context, workerParams) {
    override fun doWork(): Result {
        // refresh traps for every active account, then once without an account
        val accountManager = AuthManager.getInstance(applicationContext) as AuthManager
        val telemetry = Telemetry.getInstance()
        telemetry.logEvent("phnx_consent_refresh_job_start", null)
        for(account in accountManager.allAccounts) {
            if (account is AccountSession && account.isActive()) {
                // wait up to 1 minute for the account's credentials
                account.waitForCredentials(applicationContext, TimeUnit.MINUTES.toSeconds(1))
                accountManager.trapController.requestPrivacyRefresh(applicationContext, account)
            }
        }
        // Runs after the loop even when no account is active.
        accountManager.trapController.requestPrivacyRefresh(applicationContext, null)
        return Result.success()
    }
}
