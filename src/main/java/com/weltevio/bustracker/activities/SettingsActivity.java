/*
 * Builds the settings screen. The activity hosts a preference fragment in its frame layout and
 * watches the account state. When the current account becomes null, it shows a logout dialog the
 * user can't cancel, and it logs an event when a result comes back under that dialog's key. The
 * fragment inflates the preference XML and binds handlers that open other screens, subscribe to or
 * unsubscribe from push topics, clear stored data or start privacy links. Between onResume and
 * onPause it turns UpdateService status broadcasts into the information entry's summary and reacts
 * to loyalty preference changes. onPause also compares the language with the one captured at
 * creation to refresh the locale.
 */
package com.weltevio.bustracker.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.weltevio.bustracker.BaseApplication;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.services.UpdateService;
import app.estimation.AppPreferences;
import com.weltevio.bustracker.utils.AppSettings;
import com.weltevio.bustracker.utils.DataCleaner;
import com.weltevio.bustracker.utils.StorageUtils;
import com.quatador.mobile.client.android.abu.bus.browser.BrowserActivity;
import analytics.EventParams;
import com.quatador.mobile.client.android.abu.bus.common.analytics.model.params.TrackingScreen;
import com.quatador.mobile.client.android.abu.bus.common.analytics.model.params.TrackingSection;
import com.quatador.mobile.client.android.abu.bus.common.push.PushTopicManager;
import com.quatador.mobile.client.android.abu.bus.common.util.BuildType;
import com.quatador.mobile.client.android.abu.bus.common.util.WindowUtils;
import com.quatador.mobile.client.android.abu.bus.common.util.build.BuildTypeResolver;
import com.quatador.mobile.client.android.abu.bus.common.util.ext.ActivityUtils;
import com.quatador.mobile.client.android.abu.bus.common.util.ext.DialogUtils;
import com.quatador.mobile.client.android.abu.bus.common.util.ext.FragmentResultUtils;
import com.quatador.mobile.client.android.abu.bus.common.util.ext.LinkUtils;
import com.quatador.mobile.client.android.abu.bus.common.util.ext.ToastUtils;
import com.quatador.mobile.client.android.abu.bus.common.util.ext.TrackingUtils;
import com.quatador.mobile.client.android.abu.bus.config.FeatureFlags;
import com.quatador.mobile.client.android.abu.bus.core.account.BusAccountManager;
import com.quatador.mobile.client.android.abu.bus.core.favorites.migration.MigrationActivity;
import com.quatador.mobile.client.android.abu.bus.core.favorites.migration.MigrationTrackingInfo;
import com.quatador.mobile.client.android.abu.bus.favorites.FavoritesWidgetDialog;
import com.quatador.mobile.client.android.abu.bus.loyalty.reminder.LoyaltyReminderScheduler;
import com.quatador.mobile.client.android.abu.bus.loyalty.reminder.LoyaltyReminders;
import com.quatador.mobile.client.android.abu.bus.loyalty.reminder.LoyaltyRemindersActivity;
import com.quatador.mobile.client.android.abu.bus.metro.data.MetroDataStore;
import com.quatador.mobile.client.android.abu.bus.model.preference.RemotePreference;
import com.quatador.mobile.client.android.abu.bus.model.preference.RemotePreferenceKt;
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteBusGroup;
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteRouteGroup;
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteStopGroup;
import com.quatador.mobile.client.android.abu.bus.podcast.PodcastHistory;
import com.quatador.mobile.client.android.abu.bus.settings.SettingsViewModel;
import com.quatador.mobile.client.android.abu.bus.settings.colors.ColorActivity;
import com.quatador.mobile.client.android.abu.bus.sync.RemotePreferenceSync;
import com.quatador.mobile.client.android.abu.bus.ui.dialog.AlertDialogFragment;
import com.quatador.mobile.client.android.abu.bus.ui.view.ActionBarUtils;
import com.quatador.mobile.platform.phoenix.core.f6;
import com.quatador.mobile.platform.phoenix.core.t6;
import com.quatador.mobile.privacy.b0;
import com.quatador.mobile.privacy.c0;
import com.quatador.mobile.privacy.e0;
import com.quatador.mobile.privacy.r;
import com.quatador.mobile.privacy.v;
import com.quatador.mobile.privacy.y;
import com.yahoo.android.yconfig.ui.OptInActivity;
import com.yahoo.mobile.client.share.logging.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import nexti.android.bustaipei.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hosts SettingsFragment and reacts to account changes while the screen is alive. The preference
 * logic itself lives in the nested fragment.
 */
public class SettingsActivity extends BaseActivity {
    /**
     * Last account state seen by the observer, so that repeated deliveries of an equal state are
     * ignored. It starts null and is set in onCreate before observing.
     */
    private BusAccountManager.AccountState currentAccount;

    public SettingsActivity() {
        this.currentAccount = null;
    }

    /**
     * Plain explicit intent with no extras; the screen needs no input to start.
     */
    public static Intent newIntent(final Context context) {
        return new Intent(context, SettingsActivity.class);
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Only Release builds go through WindowUtils.applyReleaseFlags; every other build type
        // keeps the default window.
        if (BuildTypeResolver.getBuildType() == BuildType.Release) {
            WindowUtils.applyReleaseFlags(this.getWindow());
        }
        this.setContentView(R.layout.activity_settings);
        ActivityUtils.setupToolbar(this, R.string.settings_title);
        // A non-null bundle means the activity is being recreated and the fragment manager
        // restores the existing fragment. Adding another here would stack a second
        // SettingsFragment in frame_layout.
        if (bundle == null) {
            final FragmentTransaction beginTransaction = this.getSupportFragmentManager().beginTransaction();
            beginTransaction.add(R.id.frame_layout, new SettingsFragment());
            beginTransaction.commit();
        }
        // getSupportActionBar can return null, so styling with the stored AppPreferences is
        // skipped in that case instead of failing.
        if (this.getSupportActionBar() != null) {
            ActionBarUtils.applyStyle(this.getSupportActionBar(), this, new AppPreferences(this));
        }
        // Seeds currentAccount with the LiveData's present value. LiveData hands its current value
        // to a new observer, and that first equal value is then skipped at the equals check below.
        this.currentAccount = (BusAccountManager.AccountState) BusAccountManager.getInstance(this).getAccountState().getValue();
        BusAccountManager.getInstance(this).getAccountState()
                .observe(this, new Observer<BusAccountManager.AccountState>()
                {
                    @Override
                    public void onChanged(final BusAccountManager.AccountState accountState) {
                        // Duplicate emissions stop here. For example, the initial delivery equals
                        // the snapshot taken in onCreate, so no dialog appears on open.
                        if (accountState.equals(currentAccount)) {
                            return;
                        }
                        currentAccount = accountState;
                        // A change that still leaves a current account, such as switching
                        // accounts, ends here. Only a null current account falls through to the
                        // dialog.
                        if (BusAccountManager.getInstance(SettingsActivity.this).getCurrentAccount(SettingsActivity.this) != null) {
                            return;
                        }
                        // The account was signed out while this screen is shown
                        DialogUtils.showDialog(new AlertDialogFragment.Builder("dialog_action_logout").setTitle(SettingsActivity.this.getString(R.string.settings_dialog_logout_title)).setDescription(SettingsActivity.this.getString(R.string.settings_dialog_logout_description)).setPositiveText(SettingsActivity.this.getString(R.string.settings_dialog_logout_positive)).setCancelable(false).build(), SettingsActivity.this.getSupportFragmentManager(), "dialog_logout_hint");
                    }
                });
        // Listens on the same "dialog_action_logout" key the dialog builder above is given, with
        // this activity as lifecycle owner. The result is therefore received only while the
        // activity is at least started.
        FragmentResultUtils.setResultListener(this.getSupportFragmentManager(), "dialog_action_logout", this, new Function1<Bundle, Unit>() {
            @Override
            public Unit invoke(final Bundle bundle) {
                // Logs "bus_account_logout" in the Settings section with one custom param,
                // "action" set to "igot". The bundle from the dialog isn't read.
                TrackingUtils.logEvent("bus_account_logout", new Function1<EventParams, Unit>() {
                    @Override
                    public Unit invoke(final EventParams params) {
                        params.setSection(TrackingSection.Settings);
                        final HashMap<String, String> hashMap = new HashMap<String, String>();
                        hashMap.put("action", "igot");
                        params.setCustomParams(hashMap);
                        return Unit.INSTANCE;
                    }
                });
                return Unit.INSTANCE;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from any screen opened here logs the Settings
        // screen again.
        TrackingUtils.logScreen(TrackingScreen.Settings, params -> {
            params.setSection(TrackingSection.Settings);
            return Unit.INSTANCE;
        });
    }

    /**
     * Preference screen for the activity. It also implements y, whose callbacks b and w are
     * overridden below, and it listens to shared preference changes while resumed.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat implements y, SharedPreferences.OnSharedPreferenceChangeListener
    {
        /**
         * Language read from AppPreferences in onCreatePreferences. onPause compares it with the
         * current language to detect a change.
         */
        private String initialSetting;
        /**
         * Set in onActivityCreated, which runs before onResume, where refreshMigrationState is
         * called on it.
         */
        private SettingsViewModel viewModel;
        /**
         * Built once in the constructor. It is registered in onResume and unregistered in onPause,
         * so status updates only reach a visible screen.
         */
        private BroadcastReceiver updateReceiver;

        /**
         * Building the receiver here means the same instance is used for every register and
         * unregister pair.
         */
        public SettingsFragment() {
            // Shows the data update status reported by UpdateService
            this.updateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    // A missing "Update" extra gives -1 and falls to the default branch, leaving s
                    // null.
                    final int intExtra = intent.getIntExtra("Update", -1);
                    final Resources resources = SettingsFragment.this.getResources();
                    String s;
                    // Maps the status code to summary text. For example, 3 gives
                    // pref_text_need_download, 2 gives pref_text_progressing and 0 gives the
                    // formatted version text. Codes outside 0–4 produce null.
                    switch (intExtra) {
                        default: {
                            s = null;
                            break;
                        }
                        case 4: {
                            s = resources.getString(R.string.pref_text_checking);
                            break;
                        }
                        case 3: {
                            s = resources.getString(R.string.pref_text_need_download);
                            break;
                        }
                        case 2: {
                            s = resources.getString(R.string.pref_text_progressing);
                            break;
                        }
                        case 1: {
                            s = resources.getString(R.string.pref_text_download_failed);
                            break;
                        }
                        case 0: {
                            s = SettingsFragment.this.getVersionText();
                            break;
                        }
                    }
                    // The summary is changed only for a known code, so an unknown code keeps the
                    // previous text. The information click handler reads this summary back to
                    // decide whether to start a download.
                    final Preference preference = SettingsFragment.this.findPreference("pref_information");
                    if (preference != null && s != null) {
                        preference.setSummary(s);
                    }
                }
            };
        }

        /**
         * Wires the debug entries found by key resource. Each listener returns false, so the
         * Preference goes on with its default click handling after the listener runs. Whether
         * these entries are shown is decided in onResume.
         */
        private void setupDebugPreferences(@NonNull final Context context) {
            this.findPreferenceByRes(R.string.key_debugging_upload_local_preference).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    // Reads the local favorites through RemotePreferenceKt.readFromLocal and
                    // passes them to RemotePreferenceSync.Companion.upload.
                    RemotePreferenceSync.Companion.upload(RemotePreferenceKt.readFromLocal(context));
                    return false;
                }
            });
            this.findPreferenceByRes(R.string.key_debugging_check_remote_preference).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    // Duration 0 is Toast.LENGTH_SHORT. The toast only reports whether
                    // hasRemoteData returned true.
                    if (!RemotePreferenceSync.Companion.hasRemoteData()) {
                        Toast.makeText(context, "no remote data", 0).show();
                    }
                    else {
                        Toast.makeText(context, "has remote data", 0).show();
                    }
                    return false;
                }
            });
            this.findPreferenceByRes(R.string.key_debugging_remove_remote_preference).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    // Uploads a RemotePreference built from three groups, each with an empty list
                    // and 0, through the same upload call the local upload uses.
                    RemotePreferenceSync.Companion.upload(new RemotePreference(new RemoteStopGroup(new ArrayList(), 0), new RemoteRouteGroup(new ArrayList(), 0), new RemoteBusGroup(new ArrayList(), 0)));
                    return false;
                }
            });
            this.findPreferenceByRes(R.string.key_debugging_send_favorite_widget_log).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    // log.txt sits in the app's private files directory. It is shared through a
                    // FileProvider content URI, because a raw file URI to private storage can't be
                    // handed to other apps. The authority from AppSettings has to match the
                    // provider the app declares.
                    final File file = new File(context.getFilesDir(), "log.txt");
                    final Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/*");
                    intent.putExtra("android.intent.extra.STREAM", FileProvider.getUriForFile(SettingsFragment.this.getContext(), AppSettings.getFileProviderAuthority(), file));
                    intent.putExtra("android.intent.extra.SUBJECT", "Sharing favorite widget log...");
                    intent.putExtra("android.intent.extra.TEXT", "Sharing favorite widget log...");
                    SettingsFragment.this.startActivity(Intent.createChooser(intent, "Sharing favorite widget log"));
                    return false;
                }
            });
            this.findPreferenceByRes(R.string.key_debugging_worker_info).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    // Opens LoyaltyRemindersActivity from the host activity.
                    SettingsFragment.this.getActivity().startActivity(new Intent(SettingsFragment.this.requireContext(), LoyaltyRemindersActivity.class));
                    return false;
                }
            });
            this.findPreferenceByRes(R.string.key_debugging_evaluate_bucket).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    // Opens OptInActivity from the host activity.
                    SettingsFragment.this.getActivity().startActivity(new Intent(SettingsFragment.this.requireContext(), OptInActivity.class));
                    return false;
                }
            });
        }

        /**
         * Called from onCreatePreferences and again on every onResume, so the entry's visibility
         * follows sign-in changes made elsewhere. The entry is shown only when the feature flag is
         * on and the e0 check on the current account, which may be null, passes. Otherwise it is
         * hidden and no listener is attached.
         */
        private void setupDoNotSellPreference(@NonNull final Context context) {
            final Preference preference = this.findPreference("pref_do_not_sell_my_personal_info_link");
            if (preference != null) {
                // The title comes from v.l, not from the XML.
                preference.setTitle(v.l(context));
                if (FeatureFlags.INSTANCE.isDoNotSellLinkEnabled() && e0.J(context).e(BusAccountManager.getInstance(context).getCurrentAccount(context))) {
                    preference.setVisible(true);
                    preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(final Preference preference) {
                            return SettingsFragment.this.onDoNotSellClicked(context, preference);
                        }
                    });
                }
                else {
                    preference.setVisible(false);
                }
            }
        }

        /**
         * Fills pref_text_version with two arguments: the installed versionName plus versionCode,
         * and the code stored in AppPreferences. For example, versionName "3.2", versionCode 45
         * and a stored 40 pass "3.2(45)" and 40.
         */
        private String getVersionText() {
            return String.format(this.getResources().getString(R.string.pref_text_version), this.getAppVersionName(), this.getStoredVersionCode());
        }

        /**
         * Returns an empty string when the fragment is detached or the package lookup fails, so
         * the format call always gets a non-null string.
         */
        @NonNull
        private String getAppVersionName() {
            if (this.getContext() != null) {
                final Context context = this.getContext();
                try {
                    final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    // Joins the name and the integer code as name(code).
                    return packageInfo.versionName + "(" + packageInfo.versionCode + ")";
                }
                catch (PackageManager.NameNotFoundException ex) {
                    return "";
                }
            }
            return "";
        }

        /**
         * 0 stands in for the stored code when no context is available.
         */
        private int getStoredVersionCode() {
            if (this.getContext() != null) {
                return new AppPreferences(this.getContext()).getVersionCode();
            }
            return 0;
        }

        /**
         * Shared lookup for the migration entry, used at inflation, by the migration-state
         * observer and in onResume.
         */
        @Nullable
        private Preference findMigrationPreference() {
            return this.findPreference("pref_migration");
        }

        /**
         * Builds an intent with r and launches it. When an account exists, its userId and userName
         * are given to the builder only if non-null, and the account object is passed as well.
         * With no account, the builder is used as created. Returning true marks the click as
         * handled.
         */
        private boolean onDoNotSellClicked(final Context context, final Preference preference) {
            final r linkBuilder = new r();
            final f6 account = BusAccountManager.getInstance(context).getCurrentAccount(context);
            if (account != null) {
                final String userId = account.c();
                final String userName = account.d();
                if (userId != null) {
                    linkBuilder.b(userId);
                }
                if (userName != null) {
                    linkBuilder.c(userName);
                }
                linkBuilder.d(account);
            }
            // linkBuilder.a may hand back null. startIntentSafely ignores null and discards any
            // launch exception.
            this.startIntentSafely(linkBuilder.a(context));
            return true;
        }

        /**
         * Clears the podcast history, then confirms with the clean_data_podcast toast. It returns
         * true so no default click handling follows.
         */
        private boolean clearPodcastHistory(final Preference preference) {
            PodcastHistory.clear();
            ToastUtils.show(this.getContext(), R.string.clean_data_podcast);
            return true;
        }

        /**
         * Starts the activity built by t6 with 100 only when the fragment is attached. The click
         * counts as handled either way.
         */
        private boolean openServiceTerms(final Context context, final Preference preference) {
            final Activity activity = this.getActivity();
            if (activity != null) {
                activity.startActivity(new t6().a(context, 100));
            }
            return true;
        }

        /**
         * Same as openServiceTerms but passes 101 to t6.
         */
        private boolean openPrivacyPolicy(final Context context, final Preference preference) {
            final Activity activity = this.getActivity();
            if (activity != null) {
                activity.startActivity(new t6().a(context, 101));
            }
            return true;
        }

        /**
         * Error feedback for b(Exception). runOnUiThread lets callers on any thread show the
         * toast. Nothing is shown if the fragment is detached.
         */
        private void showPlacePickerError() {
            final Activity hostActivity = this.getActivity();
            if (hostActivity != null) {
                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(hostActivity, hostActivity.getString(R.string.placepicker_dialog_error_title), 0).show();
                    }
                });
            }
        }

        /**
         * Resolves a string resource to a preference key and looks it up. It returns null when no
         * preference has that key. T is whatever the caller assigns to, so a wrong type fails with
         * ClassCastException at the caller.
         */
        protected <T extends Preference> T findPreferenceByRes(@StringRes final int n) {
            return this.findPreference(this.getString(n));
        }

        /**
         * Does nothing when detached. It fills the b0 builder from the current account in the same
         * way onDoNotSellClicked fills r, gives it this fragment through h, then passes the built
         * result to v.p.
         */
        public void openPrivacyDashboard() {
            final Context context = this.getContext();
            if (context != null) {
                final b0.a dashboardBuilder = b0.a(context);
                final f6 account = BusAccountManager.getInstance(context).getCurrentAccount(context);
                if (account != null) {
                    final String userId = account.c();
                    final String userName = account.d();
                    if (userId != null) {
                        dashboardBuilder.f(userId);
                    }
                    if (userName != null) {
                        dashboardBuilder.i(userName);
                    }
                    dashboardBuilder.j(account);
                }
                v.p(dashboardBuilder.h(this).g());
            }
        }

        /**
         * Null intents are ignored, and any exception from startActivity, such as no activity able
         * to handle the intent, is swallowed. A failed launch therefore leaves the screen
         * unchanged with no message.
         */
        protected void startIntentSafely(final Intent intent) {
            if (intent != null) {
                try {
                    this.startActivity(intent);
                }
                catch (Exception ex) {}
            }
        }

        /**
         * Every exception reported through b is turned into the place-picker error toast.
         */
        @Override
        public void b(final Exception ex) {
            this.showPlacePickerError();
        }

        /**
         * The ViewModel is scoped to this fragment, and the observer uses the view lifecycle, so
         * it is removed when the view is destroyed.
         */
        @Override
        public void onActivityCreated(@Nullable final Bundle bundle) {
            super.onActivityCreated(bundle);
            (this.viewModel = new ViewModelProvider(this).get(SettingsViewModel.class)).getMigrationState().observe(this.getViewLifecycleOwner(), new Observer<Boolean>() {
                @Override
                public void onChanged(final Boolean b) {
                    final Preference migrationPreference = SettingsFragment.this.findMigrationPreference();
                    final FragmentActivity activity = SettingsFragment.this.getActivity();
                    if (migrationPreference != null && activity != null) {
                        final boolean b2 = BusAccountManager.getInstance(activity).getCurrentAccount(activity) != null;
                        // Shown only when the migration state is false and an account is signed
                        // in. For example, false with an account shows the entry, while true, or
                        // no account, hides it.
                        migrationPreference.setVisible(!b && b2);
                    }
                }
            });
        }

        /**
         * Handles the ringtone picker started with request code 0. The result code isn't checked;
         * a missing data intent or a null picked URI keeps the stored ringtone.
         */
        @Override
        public void onActivityResult(final int n, final int n2, final Intent intent) {
            // Request code 0 is the ringtone picker
            if (n == 0 && intent != null) {
                // The picked URI is stored as a string in AppPreferences, the same value the
                // picker is opened with next time.
                final Uri uri = (Uri) intent.getParcelableExtra("android.intent.extra.ringtone.PICKED_URI");
                if (uri != null) {
                    new AppPreferences(this.getContext()).setAlarmRingtone(uri.toString());
                }
            }
        }

        /**
         * Builds the screen. Everything depends on a context, so a detached fragment returns
         * before inflating or binding anything.
         */
        @Override
        public void onCreatePreferences(final Bundle bundle, final String s) {
            if (this.getContext() == null) {
                return;
            }
            final Context context = this.getContext();
            // The language is captured before any change can be made on this screen; it is the
            // baseline onPause compares against.
            this.initialSetting = new AppPreferences(context).getLanguage();
            // Inflation has to come before every findPreference call below, which would otherwise
            // find nothing.
            this.addPreferencesFromResource(R.xml.preferences);
            this.findPreference("pref_account").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    final FragmentActivity activity = SettingsFragment.this.getActivity();
                    if (activity != null) {
                        final BusAccountManager accountManager = BusAccountManager.getInstance(activity);
                        // The account switcher opens only when someone is signed in and the
                        // account list is non-empty. Every other case goes to sign-in.
                        if (accountManager.getCurrentAccount(activity) != null && accountManager.getAccounts().size() != 0) {
                            accountManager.showAccountSwitcher(activity);
                        }
                        else {
                            accountManager.signIn(activity);
                        }
                    }
                    return false;
                }
            });
            this.findPreference("pref_account_manage").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    final FragmentActivity activity = SettingsFragment.this.getActivity();
                    BusAccountManager.getInstance(activity).manageAccounts(activity);
                    return true;
                }
            });
            this.findPreference("pref_account_key").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    final FragmentActivity activity = SettingsFragment.this.getActivity();
                    BusAccountManager.getInstance(activity).showAccountKey(activity);
                    return true;
                }
            });
            // Hidden at first; the migration-state observer and onResume decide whether it
            // appears.
            final Preference migrationPreference = this.findMigrationPreference();
            migrationPreference.setVisible(false);
            migrationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    final FragmentActivity activity = SettingsFragment.this.getActivity();
                    // Migration starts only while signed in, so a click after sign-out does
                    // nothing but still counts as handled.
                    if (activity != null && BusAccountManager.getInstance(activity).getCurrentAccount(activity) != null) {
                        MigrationActivity.start(activity, 0, new MigrationTrackingInfo(TrackingSection.Settings, TrackingScreen.Settings, null, "bus_remote_data_error", "bus_remote_error"), null);
                    }
                    return true;
                }
            });
            final Preference preference = this.findPreference("pref_color_theme");
            if (preference != null) {
                preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(final Preference preference) {
                        SettingsFragment.this.startActivity(new Intent(SettingsFragment.this.getContext(), ColorActivity.class));
                        return true;
                    }
                });
            }
            // Opens the system ringtone picker, preselecting the stored ringtone and hiding the
            // silent choice. The pick comes back in onActivityResult under request code 0.
            final Preference preference2 = this.findPreference("pref_alarm_ringtone");
            if (preference2 != null) {
                preference2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(final Preference preference) {
                        final Uri parse = Uri.parse(new AppPreferences(SettingsFragment.this.getContext()).getAlarmRingtone());
                        final String string = SettingsFragment.this.getResources().getString(R.string.pref_alarm_ringtone_title);
                        final Intent intent = new Intent("android.intent.action.RINGTONE_PICKER");
                        intent.putExtra("android.intent.extra.ringtone.TITLE", string);
                        intent.putExtra("android.intent.extra.ringtone.SHOW_SILENT", false);
                        intent.putExtra("android.intent.extra.ringtone.SHOW_DEFAULT", true);
                        intent.putExtra("android.intent.extra.ringtone.TYPE", 4);
                        intent.putExtra("android.intent.extra.ringtone.EXISTING_URI", parse);
                        SettingsFragment.this.startActivityForResult(intent, 0);
                        return true;
                    }
                });
            }
            // The toggle stores the new value synchronously with commit, then subscribes or
            // unsubscribes the breaking topic. If PushTopicManager reports an error, the opposite
            // value is written back. For example, turning it on stores true, and a failed
            // subscribe later stores false. Returning true lets the checkbox accept the change.
            final CheckBoxPreference checkBoxPreference = (CheckBoxPreference)this.findPreferenceByRes(R.string.key_notification_breaking);
            if (checkBoxPreference != null) {
                // The key string is captured once so the callbacks can write to the same
                // preference.
                final String string = this.getString(R.string.key_notification_breaking);
                checkBoxPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference preference, final Object o) {
                        final boolean b = (Boolean)o;
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(string, b).commit();
                        if (b) {
                            PushTopicManager.getInstance(context).subscribe(PushTopicManager.TOPIC_BREAKING, null, new PushTopicManager.Callback() {
                                @Override
                                public void onError(final int i, @NonNull final String s) {
                                    Log.f("SettingsActivity", "onError subscribe " + PushTopicManager.TOPIC_BREAKING);
                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(string, !b).commit();
                                }

                                @Override
                                public void onSuccess() {
                                }
                            });
                        }
                        else {
                            PushTopicManager.getInstance(context).unsubscribe(PushTopicManager.TOPIC_BREAKING, new PushTopicManager.Callback() {
                                @Override
                                public void onError(final int i, @NonNull final String s) {
                                    Log.f("SettingsActivity", "onError unsubscribe " + PushTopicManager.TOPIC_BREAKING);
                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(string, !b).commit();
                                }

                                @Override
                                public void onSuccess() {
                                }
                            });
                        }
                        return true;
                    }
                });
            }
            // Same store-then-subscribe pattern as the breaking toggle, for the operation topic.
            // newValue is cast to Boolean, so this entry must be a two-state preference.
            final Preference preferenceByRes = this.findPreferenceByRes(R.string.key_notification_operation);
            if (preferenceByRes != null) {
                final String string2 = this.getString(R.string.key_notification_operation);
                preferenceByRes.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference preference, final Object o) {
                        final boolean b = (Boolean)o;
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(string2, b).commit();
                        if (b) {
                            PushTopicManager.getInstance(context).subscribe(PushTopicManager.TOPIC_OPERATION, null, new PushTopicManager.Callback() {
                                @Override
                                public void onError(final int i, @NonNull final String s) {
                                    Log.f("SettingsActivity", "onError subscribe " + PushTopicManager.TOPIC_OPERATION);
                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(string2, !b).commit();
                                }

                                @Override
                                public void onSuccess() {
                                }
                            });
                        }
                        else {
                            PushTopicManager.getInstance(context).unsubscribe(PushTopicManager.TOPIC_OPERATION, new PushTopicManager.Callback() {
                                @Override
                                public void onError(final int i, @NonNull final String s) {
                                    Log.f("SettingsActivity", "onError unsubscribe " + PushTopicManager.TOPIC_OPERATION);
                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(string2, !b).commit();
                                }

                                @Override
                                public void onSuccess() {
                                }
                            });
                        }
                        return true;
                    }
                });
            }
            // Only visibility is set here; changes to the loyalty toggle are handled in
            // onSharedPreferenceChanged instead of a change listener.
            this.findPreferenceByRes(R.string.key_notification_loyalty_plant).setVisible(FeatureFlags.isLoyaltyPlantEnabled());
            final Preference preferenceByRes2 = this.findPreferenceByRes(R.string.key_notification_debug);
            // The debug topic toggle is shown and wired only in Debug builds or when
            // BaseApplication.isDebugEnabled(). Otherwise it is hidden with no listener.
            if (BuildTypeResolver.getBuildType() != BuildType.Debug && !BaseApplication.isDebugEnabled()) {
                if (preferenceByRes2 != null) {
                    preferenceByRes2.setVisible(false);
                }
            }
            else if (preferenceByRes2 != null) {
                preferenceByRes2.setVisible(true);
                final String string3 = this.getString(R.string.key_notification_debug);
                preferenceByRes2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference preference, final Object o) {
                        final boolean b = (Boolean)o;
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(string3, b).commit();
                        if (b) {
                            PushTopicManager.getInstance(context).subscribe(PushTopicManager.TOPIC_DEBUG, null, new PushTopicManager.Callback() {
                                @Override
                                public void onError(final int i, @NonNull final String s) {
                                    Log.f("SettingsActivity", "onError subscribe " + PushTopicManager.TOPIC_DEBUG);
                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(string3, !b).commit();
                                }

                                @Override
                                public void onSuccess() {
                                }
                            });
                        }
                        else {
                            PushTopicManager.getInstance(context).unsubscribe(PushTopicManager.TOPIC_DEBUG, new PushTopicManager.Callback() {
                                @Override
                                public void onError(final int i, @NonNull final String s) {
                                    Log.f("SettingsActivity", "onError unsubscribe " + PushTopicManager.TOPIC_DEBUG);
                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(string3, !b).commit();
                                }

                                @Override
                                public void onSuccess() {
                                }
                            });
                        }
                        return true;
                    }
                });
            }
            // Logs "setting_widget", then shows FavoritesWidgetDialog in the parent fragment
            // manager, which is the host activity's manager.
            final Preference preference3 = this.findPreference("pref_favorites_widget");
            if (preference3 != null) {
                preference3.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(final Preference preference) {
                        TrackingUtils.logEvent("setting_widget", new Function1<EventParams, Unit>() {
                            @Override
                            public Unit invoke(final EventParams params) {
                                params.setSection(TrackingSection.Settings);
                                return Unit.INSTANCE;
                            }
                        });
                        FavoritesWidgetDialog.newInstance().show(SettingsFragment.this.getParentFragmentManager(), null);
                        return true;
                    }
                });
            }
            // Clears stored data in order: DataCleaner clears and reloads, three price files in
            // the files directory are deleted if present, the "tpc" and "khc" metro data is
            // deleted and the cache is cleared. It then confirms with a toast and starts
            // UpdateService with false, the same call onResume makes.
            final Preference preference4 = this.findPreference("pref_clear_data");
            if (preference4 != null) {
                preference4.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(final Preference preference) {
                        // The click-time context is used here instead of the one captured at
                        // inflation.
                        final Context context = SettingsFragment.this.getContext();
                        final DataCleaner dataCleaner = DataCleaner.getInstance();
                        dataCleaner.clear(context);
                        dataCleaner.reload(context);
                        final String[] array = { "tcc_prices_v2.tmp", "tcc_prices_v2.zip", "tcc_prices_v2.mp3" };
                        // The loop bound of 3 matches the array length, and missing files are
                        // skipped.
                        for (int i = 0; i < 3; ++i) {
                            final File fileStreamPath = context.getFileStreamPath(array[i]);
                            if (fileStreamPath.exists()) {
                                fileStreamPath.delete();
                            }
                        }
                        MetroDataStore.delete(context, "tpc");
                        MetroDataStore.delete(context, "khc");
                        StorageUtils.clearCache(context, true);
                        ToastUtils.show(SettingsFragment.this.getContext(), R.string.clean_data_confirm_message);
                        UpdateService.startUpdate(context, false);
                        return true;
                    }
                });
            }
            // The information entry's summary is driven by updateReceiver.
            final Preference preference5 = this.findPreference("pref_information");
            if (preference5 != null) {
                preference5.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(final Preference preference) {
                        // Only the need-download text triggers a download. For example, after a
                        // broadcast with Update 3 the summary is pref_text_need_download, and a
                        // click calls startUpdate with true. Any other summary makes the click a
                        // no-op.
                        if (preference5.getSummary().equals(SettingsFragment.this.getString(R.string.pref_text_need_download))) {
                            UpdateService.startUpdate(context, true);
                        }
                        return true;
                    }
                });
            }
            final Preference preference6 = this.findPreference("pref_podcast_remove_history");
            if (preference6 != null) {
                preference6.setOnPreferenceClickListener(clicked -> this.clearPodcastHistory(clicked));
            }
            final Preference preference7 = this.findPreference("pref_send_feedback");
            if (preference7 != null) {
                preference7.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(final Preference preference) {
                        final FragmentActivity activity = SettingsFragment.this.getActivity();
                        if (activity != null) {
                            ActivityUtils.sendFeedback(activity, SettingsFragment.this.getString(R.string.pref_send_feedback));
                        }
                        return true;
                    }
                });
            }
            // Opens read_me_link in BrowserActivity with an empty title, only while attached.
            final Preference preference8 = this.findPreference("pref_read_me");
            if (preference8 != null) {
                preference8.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(final Preference preference) {
                        if (SettingsFragment.this.getActivity() != null) {
                            BrowserActivity.start(SettingsFragment.this.getActivity(), "", SettingsFragment.this.getResources().getString(R.string.read_me_link), false);
                        }
                        return true;
                    }
                });
            }
            // Opens NotificationActivity only while attached.
            final Preference preference9 = this.findPreference("pref_notification_center");
            if (preference9 != null) {
                preference9.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(final Preference preference) {
                        if (SettingsFragment.this.getActivity() != null) {
                            SettingsFragment.this.startActivity(new Intent(SettingsFragment.this.getActivity(), NotificationActivity.class));
                        }
                        return true;
                    }
                });
            }
            // The title comes from v.n. A click goes to openPrivacyDashboard, which handles a
            // missing context itself.
            final Preference preference10 = this.findPreference("pref_privacy_dashboard");
            preference10.setTitle(v.n(context));
            preference10.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    SettingsFragment.this.openPrivacyDashboard();
                    return true;
                }
            });
            final Preference preference11 = this.findPreference("pref_service");
            if (preference11 != null) {
                preference11.setOnPreferenceClickListener(clicked -> this.openServiceTerms(context, clicked));
            }
            final Preference preference12 = this.findPreference("pref_privacy");
            if (preference12 != null) {
                preference12.setOnPreferenceClickListener(clicked -> this.openPrivacyPolicy(context, clicked));
            }
            // First pass of the do-not-sell setup; onResume repeats it to pick up account changes.
            this.setupDoNotSellPreference(context);
            // Opens credits_link in BrowserActivity titled with pref_credits, only while attached.
            final Preference preference13 = this.findPreference("pref_credits");
            if (preference13 != null) {
                preference13.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(final Preference preference) {
                        if (SettingsFragment.this.getActivity() != null) {
                            BrowserActivity.start(SettingsFragment.this.getActivity(), SettingsFragment.this.getString(R.string.pref_credits), SettingsFragment.this.getString(R.string.credits_link), false);
                        }
                        return true;
                    }
                });
            }
            // Debug entries are wired on every build; hiding them in Release is left to onResume.
            this.setupDebugPreferences(context);
        }

        /**
         * Undoes onResume: unregisters the receiver and the shared-preference listener, and syncs
         * AppSettings. If the language differs from initialSetting, it refreshes the application
         * locale, reloads data through DataCleaner and shows the restart toast.
         */
        @Override
        public void onPause() {
            super.onPause();
            if (this.getContext() != null) {
                final Context context = this.getContext();
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this.updateReceiver);
                final AppPreferences appPreferences = new AppPreferences(this.getActivity());
                // For example, if initialSetting holds one language and another was chosen on this
                // screen, the strings differ and the locale refresh runs.
                if (!this.initialSetting.equals(appPreferences.getLanguage())) {
                    ((BaseApplication)this.getActivity().getApplication()).refreshLocale();
                    DataCleaner.getInstance().reload(context);
                    ToastUtils.show(this.getContext(), R.string.settings_toast_restart);
                }
                AppSettings.sync(context);
                this.getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            }
        }

        /**
         * Refreshes state on every return to the screen. The accounts category is shown only when
         * signed in, and the do-not-sell entry and migration state are re-evaluated. Release
         * builds hide the debugging group and the migration entry.
         */
        @Override
        public void onResume() {
            super.onResume();
            if (this.getContext() != null) {
                final Context context = this.getContext();
                this.findPreference("pref_category_accounts").setVisible(BusAccountManager.getInstance(context).getCurrentAccount(context) != null);
                // The receiver is registered before startUpdate, so status broadcasts caused by
                // that update arrive while the receiver is listening.
                LocalBroadcastManager.getInstance(context).registerReceiver(this.updateReceiver, new IntentFilter("com.weltevio.bustracker.services.updated"));
                UpdateService.startUpdate(context, false);
                this.setupDoNotSellPreference(this.requireContext());
                this.viewModel.refreshMigrationState();
                if (BuildTypeResolver.getBuildType() == BuildType.Release) {
                    final Preference preferenceByRes = this.findPreferenceByRes(R.string.key_debugging_setting);
                    if (preferenceByRes != null) {
                        preferenceByRes.setVisible(false);
                    }
                    final Preference migrationPreference = this.findMigrationPreference();
                    if (migrationPreference != null) {
                        migrationPreference.setVisible(false);
                    }
                }
            }
            // Rebinds the first item of the list so it is drawn again with current data.
            if (this.getListView().getAdapter() != null) {
                this.getListView().getAdapter().notifyItemChanged(0);
            }
            // Paired with the unregister in onPause, so loyalty preference changes are handled
            // only while the screen is resumed.
            this.getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        /**
         * Acts only when hosted by SettingsActivity and only for the loyalty key. When the
         * preference is enabled, it schedules a sign-in reminder if no account is signed in, or a
         * regular schedule if one is. When disabled, it cancels the scheduler.
         */
        @Override
        public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String s) {
            if (!(this.getActivity() instanceof SettingsActivity)) {
                return;
            }
            if (s.equals(this.getActivity().getString(R.string.key_notification_loyalty_plant))) {
                final boolean loyaltyPlantEnabled = new AppPreferences(this.getActivity()).isLoyaltyPlantEnabled();
                final LoyaltyReminderScheduler scheduler = LoyaltyReminders.getScheduler();
                if (loyaltyPlantEnabled) {
                    if (BusAccountManager.getInstance(this.getActivity()).getCurrentAccount(this.getActivity()) == null) {
                        scheduler.scheduleSignInReminder(this.getActivity());
                    }
                    else {
                        scheduler.schedule(this.getActivity());
                    }
                }
                else {
                    scheduler.cancel(this.getActivity());
                }
            }
        }

        /**
         * Callback w opens result.a through LinkUtils, only while the fragment is attached.
         */
        @Override
        public void w(final c0 result) {
            if (this.getActivity() != null) {
                LinkUtils.open(this.getActivity(), result.a);
            }
        }
    }
}
