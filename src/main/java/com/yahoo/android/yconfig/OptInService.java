/*
 * Bound service through which a caller signed with one specific certificate changes experiment
 * opt-in state in ConfigJsonStore. Each transaction first maps the calling UID to a package whose
 * signature matches YSAPP_CERT, and returns false if none matches. Otherwise it reads one Bundle
 * from the parcel, and its command string selects opt-in, opt-out or cleanup. A bundle with no
 * command is handled as an opt-in. Each store change is posted to one single-thread executor, so
 * changes run one at a time in the order they arrive, and onDestroy shuts that executor down.
 */
package com.yahoo.android.yconfig;

import config.ConfigProvider;
import storage.ConfigJsonStore;
import util.ConfigUtils;
import app.logging.AppLogger;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

import com.yahoo.android.yconfig.internal.YConfigManager;

import java.security.AccessController;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * OptInService for performing opt in operations in YConfig
 */
public class OptInService extends Service {

    /**
     * Bundle keys read from each transaction: the command here, then the experiment name and the
     * bucket on the next two lines.
     */
    private static final String OPT_IN_COMMAND = "_yconfigoptincommand";
    private static final String OPT_IN_EXP = "_yconfigoptinexp";
    private static final String OPT_IN_BUCKET = "_yconfigoptinbucket";
    /**
     * Extras key under which onBind looks for the caller's Messenger.
     */
    private static final String MESSENGER_KEY_OPT_IN_SERVICE = "MESSENGER";

    // Signing certificate a caller must have to be served
    private static final String YSAPP_CERT = "30820333308202f102044b887daa300b06072a8648ce3804030500307f310b3009060355040613025553311330110603550408130a43616c69666f726e6961311230100603550407130953756e6e7976616c6531143012060355040a0c0b5961686f6f2120496e632e31163014060355040b0c0d5961686f6f21206d6f62696c653119301706035504030c105961686f6f21206d6f62696c65204341301e170d3130303232373032303432365a170d3430303232363032303432365a307f310b3009060355040613025553311330110603550408130a43616c69666f726e6961311230100603550407130953756e6e7976616c6531143012060355040a0c0b5961686f6f2120496e632e31163014060355040b0c0d5961686f6f21206d6f62696c653119301706035504030c105961686f6f21206d6f62696c65204341308201b83082012c06072a8648ce3804013082011f02818100fd7f53811d75122952df4a9c2eece4e7f611b7523cef4400c31e3f80b6512669455d402251fb593d8d58fabfc5f5ba30f6cb9b556cd7813b801d346ff26660b76b9950a5a49f9fe8047b1022c24fbba9d7feb7c61bf83b57e7c6a8a6150f04fb83f6d3c51ec3023554135a169132f675f3ae2b61d72aeff22203199dd14801c70215009760508f15230bccb292b982a2eb840bf0581cf502818100f7e1a085d69b3ddecbbcab5c36b857b97994afbbfa3aea82f9574c0b3d0782675159578ebad4594fe67107108180b449167123e84c281613b7cf09328cc8a6e13c167a8b547c8d28e0a3ae1e2bb3a675916ea37f0bfa213562f1fb627a01243bcca4f1bea8519089a883dfe15ae59f06928b665e807b552564014c3bfecf492a03818500028181009927bea77680905b22a0da8806087c8bc97332bac16527d0d6aaafcce7d0425db9ef357ef2a85cba985636a98b4364a052130913b3859787b416d06b87a0dd3e0b65c74b67876687439ed444a1f1d95f1d0acc64d6ac6598d59abd5495452660c0b273bbb26d15e52dd14295b414d49160a91aebc3ca6242d660e8905b10ad1b300b06072a8648ce3804030500032f00302c0214346ed096f5206e9ba969235f426676f100cf7eaf02141c1d9e87cab2b668cb0c16e5cf3096f3459f9b3b";

    private static String logTag = OptInService.class.getSimpleName();

    /**
     * The one binder instance returned by every onBind that gets an intent; its onTransact does
     * all the work.
     */
    final Binder binder = new OptInBinder();

    /**
     * A single worker thread runs tasks one after another in submission order. After shutdown in
     * onDestroy, execute throws RejectedExecutionException, which each caller catches and logs.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Assigned only in onBind, and only when the caller passes the signature check.
     */
    private Messenger messenger;

    /**
     * Runs on the executor thread when a cleanup command arrives. It removes the "optin" entry and
     * then clears the whole store, and it logs at error level every time.
     */
    private void cleanupOptIn() {
        // Clean up the opt in setup
        ConfigJsonStore.remove("optin");
        ConfigJsonStore.clear();
        AppLogger.error(logTag, "Opt in setup has been cleaned up");
    }
    

    /**
     * Returns the first package under the calling UID that has any signature whose char-string
     * form equals YSAPP_CERT. Several packages can share one UID, so each one is checked in turn.
     * It returns null when AccessController gives no context, when there is no PackageManager,
     * when the UID has no packages, or when nothing matches. A package that cannot be found is
     * logged and skipped.
     */
    private String findCallerPackage() {
        // Binder.getCallingUid names the remote caller only while an incoming transaction is being
        // handled; outside one it reports this process's own UID.
        int callerUid = Binder.getCallingUid();

        if (AccessController.getContext() == null) {
            return null;
        }

        PackageManager pm = this.getBaseContext().getPackageManager();
        if (pm == null) {
            return null;
        }

        String[] packageNames = pm.getPackagesForUid(callerUid);
        if (packageNames != null && packageNames.length > 0) {
            for (int index = 0; index < packageNames.length; index++) {
                PackageInfo pi = null;
                try {
                    // GET_SIGNATURES is what fills pi.signatures; without that flag the array is
                    // null and no package could ever match.
                    pi = pm.getPackageInfo(packageNames[index], PackageManager.GET_SIGNATURES);
                } catch (PackageManager.NameNotFoundException e) {
                    AppLogger.error(logTag, "Select action rejected");
                }

                if (pi != null && pi.signatures != null && pi.signatures.length > 0) {
                    for (int i = 0; i < pi.signatures.length; i++) {
                        // toCharsString gives the hex text form of the certificate bytes, which is
                        // the same form as the YSAPP_CERT constant.
                        if (YSAPP_CERT.equals(pi.signatures[i].toCharsString())) {
                            return packageNames[index];
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Handles every incoming call regardless of its code; what happens is decided by the bundle
     * contents, not by the transaction code.
     */
    class OptInBinder extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // A caller that fails the check gets false, which tells the binder framework the code
            // was not handled. Nothing is read from data in that case.
            if (ConfigUtils.isNullOrEmpty(findCallerPackage())) {
                return false;
            }

            // The whole request is one Bundle, which the caller must write as the first item in
            // the parcel.
            Bundle optIn = data.readBundle();
            String command = optIn.getString(OPT_IN_COMMAND);
            // With no command, the experiment name and bucket are still queued as an opt-in, and
            // the upgrade message below is logged as well.
            if (ConfigUtils.isNullOrEmpty(command)) {
                final String expName = optIn.getString(OPT_IN_EXP);
                final String bucket = optIn.getString(OPT_IN_BUCKET);

                try {
                    // The work is queued instead of run inline, so the binder thread returns at
                    // once. The store changes later on the executor thread, and the reply carries
                    // no result of that change.
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            YConfigManager configManager = (YConfigManager)ConfigProvider.
                                    getInstance(getApplicationContext());
                            ConfigJsonStore.optIn(expName, bucket);
                        }
                    });
                } catch (RejectedExecutionException e) {
                    AppLogger.error(logTag, "Opt-in action rejected");
                }

                AppLogger.error(logTag, "Please upgrade to the latest data debugger in dogfood");
                // The base Binder.onTransact handles only its reserved transaction codes and
                // returns false for any other code.
                return super.onTransact(code, data, reply, flags);
            }

            // A String switch matches with equals. An unrecognised command queues nothing and
            // falls through to the base call below.
            switch (command) {
                case "optin":
                    final String expName = optIn.getString(OPT_IN_EXP);
                    final String bucket = optIn.getString(OPT_IN_BUCKET);
                    try {
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                YConfigManager configManager = (YConfigManager)ConfigProvider.
                                        getInstance(getApplicationContext());
                                ConfigJsonStore.optIn(expName, bucket);
                            }
                        });
                    } catch (RejectedExecutionException e) {
                        AppLogger.error(logTag, "Opt-in action rejected");
                    }
                    break;

                case "optout":
                    // Opt-out reads the same two keys as opt-in and differs only in calling
                    // ConfigJsonStore.optOut.
                    final String expNameOut = optIn.getString(OPT_IN_EXP);
                    final String bucketOut = optIn.getString(OPT_IN_BUCKET);
                    try {
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                YConfigManager configManager = (YConfigManager)ConfigProvider.
                                        getInstance(getApplicationContext());
                                ConfigJsonStore.optOut(expNameOut, bucketOut);
                            }
                        });
                    } catch (RejectedExecutionException e) {
                        AppLogger.error(logTag, "Opt-in action rejected");
                    }
                    break;

                // Cleanup is queued on the executor, so it runs after opt-in or opt-out tasks
                // queued earlier.
                case "cleanup":
                    try {
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                cleanupOptIn();
                            }
                        });
                    } catch (RejectedExecutionException e) {
                        AppLogger.error(logTag, "Cleanup action rejected");
                    }
                    break;
            }

            return super.onTransact(code, data, reply, flags);
        }
    }

    /**
     * Any non-null intent gets the shared binder. The caller check here only decides whether the
     * Messenger extra is kept, not whether binding succeeds. A null intent returns null, which
     * refuses the bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null) {
            Bundle extra = intent.getExtras();
            if (!ConfigUtils.isNullOrEmpty(findCallerPackage())) {
                messenger = (Messenger) extra.get(MESSENGER_KEY_OPT_IN_SERVICE);
            }
            return binder;
        }

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // shutdown lets tasks already queued finish but rejects any new ones.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed after being
        // started.
        return START_STICKY;
    }
}
