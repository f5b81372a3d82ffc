/*
 * Starts the SDK at application launch and feeds remote configuration with device details. init
 * marks the SDK initialized and installs the bundled BouncyCastle provider when no security
 * provider is present. Outside instant apps, it creates the AuthManager, clears its device secret,
 * and queues account work on the shared executor: refreshing signed-in accounts, processing a
 * pending update, and copying device lock settings onto accounts. initRemote runs separately: it
 * sends build details to the config provider and, after a successful fetch, registers the client
 * when the registration feature is enabled. Startup time is measured and reported through
 * telemetry.
 */
package com.quatador.mobile.platform.phoenix.core;

import app.util2.SharedExecutor;

import crash.ErrorReporter;
import network.HttpClientBuilder;
import instantapps.InstantAppUtils;
import timing.TimingLogger;

import config.ConfigError;
import config.ConfigListener;
import config.ConfigProvider;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Initializes Phoenix: telemetry, BouncyCastle, account setup and device info.
 */
public class PhoenixInitializer {

    public static void init(Application application) {
        // p_dur spans the whole of init, while p_init_ms covers only the AuthManager creation,
        // which is skipped for instant apps.
        Telemetry.ElapsedTimer pDuration = new Telemetry.ElapsedTimer("p_dur");
        Telemetry.ElapsedTimer pInitDuration = new Telemetry.ElapsedTimer("p_init_ms");
        pDuration.start();

        PhoenixPreconditions.INSTANCE.setInitialized(true);
        ErrorReporter.setCustomKey("phoenix_android_sdk_ver", "8.40.0");

        if (!HttpClientBuilder.hasSecurityProvider()) {
            installBouncyCastle();
        }

        if (!InstantAppUtils.isInstantApp((application))) {
            pInitDuration.start();
            AuthManager authManager = (AuthManager) AuthManager.getInstance(application);
            pInitDuration.stop();

            authManager.clearDeviceSecret(application.getApplicationContext());

            // These calls only queue work on the shared executor, so init returns without waiting
            // for account setup.
            scheduleDeferredSetup(application, authManager);
            scheduleAccountSetup(application, authManager);

            VerizonAuthInitializer verizonInitializer = new VerizonAuthInitializer(application);
            verizonInitializer.start3();
        }

        pDuration.stop();
        Map<String, Object> map = new HashMap<>();
        map.put(pDuration.getName(), pDuration.getElapsedTime());
        map.put(pInitDuration.getName(), pInitDuration.getElapsedTime());

        Context context = application.getApplicationContext();
        // Debuggable builds log every cold start, while other builds pass the event through
        // sampled logging.
        if (PhoenixUtils.AppSecurity.isDebuggable(context)) {
            Telemetry.getInstance().logEvent("phnx_cold_start_time", map);
        } else {
            Telemetry.getInstance().logSampledEvent("phnx_cold_start_time", map, 5);
        }

        TimingLogger.logDuration("phoenix_init", pDuration.getElapsedTime());
    }

    private static void scheduleDeferredSetup(Application application, AuthManager authManager) {
        // Submitted as two separate tasks, so this code does not order them against each other.
        SharedExecutor.getInstance().execute(() -> refreshAccounts(authManager, application));
        SharedExecutor.getInstance().execute(() -> syncOnStart(authManager, application));
    }

    private static void scheduleAccountSetup(Application application, AuthManager authManager) {
        SharedExecutor.getInstance().execute(() -> applyDeviceSettings(authManager, application));
    }

    /**
     * Backs up device lock settings to any account sessions that haven't been backed up yet.
     */
    private static void applyDeviceSettings(final AuthManager authManager, final Application application) {
        // Every account must be an AccountSession, or the casts throw ClassCastException.
        List<Account2> allAccounts = authManager.getAllAccounts2();
        List<Account2> notBackedUpAccounts = new ArrayList<>();
        for (Account2 a : allAccounts) {
            AccountSession account = (AccountSession) a;
            if (!account.isSecurityParameterBackedUp()) {
                notBackedUpAccounts.add(a);
            }
        }
        // Lock settings are read only when at least one account still needs them, and only once
        // for all such accounts.
        if (!notBackedUpAccounts.isEmpty()) {
            final AppLockManager lockMgr = AppLockManager.getInstance();
            final boolean isAccountLockEnabled = lockMgr.isAccountLockEnabled(application);
            final boolean isAppLockEnabled = lockMgr.isAppLockEnabled(application);
            final long appLockTimeInterval = lockMgr.getLockInterval(application);
            final long appLockBackgroundTime = lockMgr.getBackgroundTime(application);
            for (Account2 a : notBackedUpAccounts) {
                AccountSession account = (AccountSession) a;
                // Checked again because the flag may have been set between the two loops; an
                // account already backed up keeps its own settings.
                if (!account.isSecurityParameterBackedUp()) {
                    account.setAccountLockEnabled(isAccountLockEnabled);
                    account.setAppLockEnabled(isAppLockEnabled);
                    account.setAppLockTimeInterval(appLockTimeInterval);
                    account.setAppLockBackgroundTime(appLockBackgroundTime);
                    // Setting the flag last marks the account as done, so later runs of this
                    // method skip it.
                    account.setSecurityParameterBackedUp(true);
                }
            }
        }
    }

    private static void refreshAccounts(AuthManager authManager, Application application) {
        // The three steps run in order within one task, so sessions start only after initAccounts
        // has run on the same account list.
        List<Account2> accountList = authManager.getSignedInAccounts();
        authManager.initAccounts(application, accountList);
        authManager.startAccountSessions(application, accountList);
        authManager.registerDeviceForAccountsIfRequired(application, accountList);
    }

    private static void syncOnStart(AuthManager authManager, Application application) {
        authManager.processPendingUpdate(application);
    }

    public static void initRemote(final Application application) {
        RemoteConfig.getInstance(application.getApplicationContext()).markMigrationDone();

        ConfigProvider configProvider = ConfigProvider.getInstance(application.getApplicationContext());
        configProvider.setParameter("phnx.manufacturer", Build.MANUFACTURER);
        configProvider.setParameter("phnx.brand", Build.BRAND);
        configProvider.setParameter("phnx.model", Build.MODEL);
        configProvider.setParameter("phnx.cpuabi", Build.CPU_ABI);
        configProvider.setParameter("phnx.device", Build.DEVICE);
        configProvider.setParameter("phnx.board", Build.BOARD);
        // Errors and start events are ignored. The client is registered only after a successful
        // fetch, on the shared executor rather than the listener's thread.
        configProvider.fetch(new ConfigListener() {
            @Override
            public void onError(ConfigError error) {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess() {
                SharedExecutor.getInstance().execute(() -> registerClient(application));
            }
        });
    }

    private static void registerClient(final Application application) {
        // registerClient is reached only from a successful fetch in initRemote, and it starts
        // registration only when remote config enables the client registration feature.
        if (RemoteConfig.getInstance(application.getApplicationContext()).isFeatureEnabled(RemoteConfig.FeatureFlag.DCR_CLIENT_REGISTRATION)) {
            StartupInitializer initializer = StartupInitializer.getInstance();
            initializer.start(application.getApplicationContext());
        }
    }

    /**
     * Removes any registered "BC" provider and inserts the bundled BouncyCastle provider in its place.
     */
    private static void installBouncyCastle() {
        // The loop keeps the index of the last provider named "BC", or -1 when there is none.
        Provider[] providers = Security.getProviders();

        int insertPosition = -1;
        for (int i = 0; i < providers.length; i++) {
            if ("BC".equals(providers[i].getName())) {
                insertPosition = i;
            }
        }

        // Holding the Security class lock makes the removal and insertion one step for other code
        // that locks the same class.
        synchronized (Security.class) {
            Security.removeProvider("BC");
            Provider bc = new BouncyCastleProvider();
            // insertProviderAt counts positions from 1, so index + 1 puts the new provider back in
            // the slot of the removed one: BC at index 2 goes back to position 3. With no BC
            // present the position is 0, which is out of range, so the provider is added at the
            // end of the list.
            Security.insertProviderAt(bc, insertPosition + 1);
        }
    }
}
