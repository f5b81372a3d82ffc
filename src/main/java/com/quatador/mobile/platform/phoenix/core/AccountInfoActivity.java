/*
 * Shows one signed-in account's profile screen, where the user can change the avatar and open the
 * account's sections. The account is looked up by the username passed in the launching intent, and
 * looked up again in every onStart. A new avatar goes from a camera or gallery result, through an
 * optional crop activity, into AvatarManager.BitmapLoadTask and then AvatarUploadTask, and ends in
 * showAvatarDrawable. The section list is loaded when the screen starts and cleared when it
 * pauses. A chosen section is kept in pendingHref and openInBrowser, which survive recreation, so
 * a later device-lock result can still open it.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quatador.mobile.platform.phoenix.delight.DelightEvent;
import com.quatador.mobile.platform.phoenix.delight.DelightIntentBuilder;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;


public class AccountInfoActivity extends BaseActivity implements AccountListAdapter2.OnAccountSelectedListener {
    /**
     * Parsed again on every isAllowedHost call. Each entry accepts that exact host or any
     * subdomain of it when a section is opened in the browser.
     */
    static String allowedHostsJson = "[\"portal.example\",\"partner.example\"]";
    AccountSession account;
    TextView nameView;
    TextView usernameView;
    ImageView avatarImage;
    ImageView editIcon;
    ProgressBar progressBar;
    Toolbar toolbar;
    AccountListAdapter2 groupAdapter;
    Dialog progressDialog;
    /**
     * Callback shared by camera, gallery and crop results: onStart dims the avatar, onSuccess
     * uploads the decoded bitmap, and onFailure and onCancel log the cancellation and restore the
     * avatar.
     */
    AvatarManager.AvatarCallback uploadListener;
    AvatarManager.BitmapLoadTask uploadTask;
    /**
     * Section link and browser flag from the last onAccountSelected call, saved in
     * onSaveInstanceState so the result for request code 456 can still open the link after the
     * activity is recreated.
     */
    String pendingHref;
    boolean openInBrowser = false;
    AvatarManager avatarUploader;
    String accountUserName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutAndViewIds.activityAccountInfo);
        accountUserName = getIntent().getStringExtra("com.quatador.mobile.platform.phoenix.core_account_user_name");
        account = (AccountSession) AuthManager.getInstance(this).getAccountByUsername(accountUserName);
        nameView = findViewById(ViewIds.accountName);
        usernameView = findViewById(ViewIds.accountUsername);

        // With no account the screen shows an error dialog and skips the rest of setup; onStart
        // then finds no account and finishes.
        if (account == null) {
            showErrorDialog("Invalid Account. Cannot populate the account info");
            return;
        }

        toolbar = findViewById(ViewIds.toolbar);
        setupToolbar();

        // initialize views
        avatarUploader = new AvatarManager(this);
        avatarImage = findViewById(ViewIds.accountImage);
        avatarImage.setContentDescription(getString(StringResourceIds.avatarDescription));
        String avatarUri = account.getImageUri();
        // No image request is made when the helper rejects the stored URI, so the avatar view
        // keeps its current drawable.
        if (!app.util2.Utils.isNullOrBlankOrNullText(avatarUri)) {
            ImageLoader.load(AccountHttpClient.getInstance(this).getClient(), this, avatarUri, avatarImage);
        }
        editIcon = findViewById(ViewIds.accountImageEdit);
        avatarImage.setOnClickListener(this::onAvatarClick);

        RecyclerView groupView = findViewById(ViewIds.accountInfoList);
        groupView.setLayoutManager(new LinearLayoutManager(groupView.getContext()));
        groupView.setAdapter(groupAdapter = new AccountListAdapter2(this));
        progressBar = findViewById(ViewIds.accountImageProgress);
        updateEditIconVisibility();
        // Upload pipeline order: onStart runs before any decoding so the avatar is dimmed while it
        // works, and onSuccess hands the bitmap to uploadAvatar, whose own callbacks restore or
        // replace the avatar.
        uploadListener = new AvatarManager.AvatarCallback() {
            @Override
            public void onFailure() {
                Telemetry.getInstance().logEvent("phnx_acc_img_upload_cancelled", null);
                resetAvatarState();
            }

            @Override
            public void onSuccess(Bitmap bitmap) {
                uploadAvatar(bitmap);
            }

            @Override
            public void onCancel() {
                Telemetry.getInstance().logEvent("phnx_acc_img_upload_cancelled", null);
                resetAvatarState();
            }

            @Override
            public void onStart() {
                dimAvatar();
            }
        };
        Telemetry.getInstance().logEvent("phnx_acc_info_shown", null);
    }

    /**
     * The list is emptied here and refilled by loadGroups in the next onStart, so each return to
     * the screen shows freshly fetched groups.
     */
    @Override
    protected void onPause() {
        super.onPause();
        groupAdapter.clear();
    }

    private void onAvatarClick(View v) {
        showPhotoOptions();
    }

    /**
     * The edit badge shows only for an active account that holds identity cookies. INVISIBLE
     * rather than GONE keeps the layout from shifting when it toggles.
     */
    public void updateEditIconVisibility() {
        if (account.hasIdentityCookies() && account.isActive()) {
            editIcon.setVisibility(View.VISIBLE);
        } else {
            editIcon.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 234 is the request code used by requestCameraPermission. An empty result array means the
        // request was cancelled, and it counts as a denial.
        if (requestCode == 234) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCameraIntent(this);
            } else {
                Toast.makeText(this, getString(StringResourceIds.cameraPermissionDenied), Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * When the manifest does not declare CAMERA, the capture intent is launched with no runtime
     * check. Only a declared permission is checked here and requested when it has not been
     * granted.
     */
    void startCamera(@NonNull Context context) {
        if (!UiUtils.hasManifestPermission(context, Manifest.permission.CAMERA)) {
            launchCameraIntent(context);
        } else {
            if (hasCameraPermission()) {
                launchCameraIntent(context);
            } else {
                requestCameraPermission();
            }
        }
    }

    void requestCameraPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA},
                234);
    }

    boolean hasCameraPermission() {
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Restores the section link and browser flag written by onSaveInstanceState under the same
     * keys, so a pending device-lock result can still use them.
     */
    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        pendingHref = savedInstanceState.getString("accountInfoItemUri");
        openInBrowser = savedInstanceState.getBoolean("accountInfoItemOpenInBrowser", false);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("accountInfoItemUri", pendingHref);
        outState.putBoolean("accountInfoItemOpenInBrowser", openInBrowser);
    }

    /**
     * Looks the account up again because it may have been removed or signed out while the screen
     * was hidden. An inactive account gets the sign-in dialog instead of loading groups.
     */
    @Override
    protected void onStart() {
        super.onStart();
        AccountSession a = (AccountSession) AuthManager.getInstance(this).getAccountByUsername(accountUserName);
        account = a;
        if (a == null) {
            finish();
            return;
        }
        if (!account.isActive()) {
            showSignInDialog(account.getUsername());
        } else {
            updateAccountLabels();
            loadGroups();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        dismissProgressDialog();
    }

    /**
     * Dispatches on result code first. On RESULT_OK, 123 (camera) and 345 (gallery) go to
     * cropping, 567 (crop) uploads the cropped image, and 456 (system lock) opens the pending
     * section with client auth "1".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent resultIntent) {
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case 123:
                        // fall through
                    case 345:
                        handlePickedImage(this, resultIntent);
                        progressBar.setVisibility(View.VISIBLE);
                        break;
                    case 567:
                        uploadFromIntent(resultIntent, true);
                        break;
                    case 456:
                        openMemberCenter(pendingHref,"1");
                        break;
                    default:
                        progressBar.setVisibility(View.GONE);
                }
                break;
            default:
                // A non-OK crop result that still carries an intent uploads the image it points to
                // with fromCamera false. Any other non-OK result runs the cancel path through
                // hideUploadProgress.
                if (requestCode == 567 && resultIntent != null) {
                    uploadFromIntent(resultIntent, false);
                } else {
                    hideUploadProgress();
                }
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    /**
     * Resolves the image URI from the result intent and decodes it at the uploader's output size.
     * The bitmap arrives in uploadListener.onSuccess.
     */
    void uploadFromIntent(@NonNull Intent intent, boolean fromCamera) {
        uploadTask = new AvatarManager.BitmapLoadTask(uploadListener, fromCamera, avatarUploader.resolveResultUri(intent), avatarUploader.outputSize);
        uploadTask.execute(this);
    }

    /**
     * Dims the avatar first, then sends the image to the crop activity when one can handle the
     * intent and the screen is not finishing. Otherwise it skips cropping and uploads the picked
     * image directly.
     */
    void handlePickedImage(@NonNull Context context, @NonNull Intent intent) {
        if (uploadListener != null) {
            uploadListener.onStart();
        }

        Uri uri = avatarUploader.resolveResultUri(intent);
        if (app.util2.Utils.isEmptyUri(uri)) {
            Toast.makeText(this, getString(StringResourceIds.imageLoadFailed), Toast.LENGTH_LONG).show();
            return;
        }

        Intent cropIntent = avatarUploader.createCropIntent(context, uri);
        ComponentName componentName = cropIntent.resolveActivity(context.getPackageManager());
        if (componentName != null && !isFinishing()) {
            startActivityForResult(cropIntent, 567);
        } else {
            uploadFromIntent(intent, false);
        }
    }

    /**
     * Uploads under the current username and account type. On failure it restores the avatar and
     * shows the server message, but only while the activity is still alive.
     */
    void uploadAvatar(@NonNull Bitmap bitmap) {
        new AvatarUploadTask(bitmap).execute(getApplicationContext(), account.getUsername(), new AvatarUploadTask.UploadCallback() {
            @Override
            public void onSuccess(@NonNull String imageUri) {
                onUploadSuccess(imageUri, bitmap);
            }

            @Override
            public void onFailure(int code, @NonNull String message) {
                Telemetry.getInstance().logEvent("phnx_acc_img_upload_failure", null);
                if (!isFinishing()) {
                    resetAvatarState();
                    DialogHelper.showMessageDialog(AccountInfoActivity.this, message, false);
                }
            }
        }, account.getAccountType());
    }

    /**
     * Stores the new image URI on the account before any UI work, so the account keeps it even
     * when the screen is finishing and only the avatar state is reset.
     */
    void onUploadSuccess(@NonNull String imageUri, @NonNull Bitmap bitmap) {
        account.setImageUri(imageUri);
        Telemetry.getInstance().logEvent("phnx_acc_img_upload_success", null);
        if (avatarImage != null && !isFinishing()) {
            BitmapUtil avatarDrawableFactory = BitmapUtil.getInstance();
            androidx.core.graphics.drawable.RoundedBitmapDrawable drawable = avatarDrawableFactory.createRoundedDrawable(AccountInfoActivity.this, bitmap);
            AccountInfoActivity.this.showAvatarDrawable(drawable);
        } else {
            resetAvatarState();
        }
    }

    /**
     * Shows the rounded avatar at full opacity, deletes the temporary capture and crop files, and
     * hides the progress bar. A null drawable or a finishing screen falls back to
     * resetAvatarState.
     */
    void showAvatarDrawable(@Nullable androidx.core.graphics.drawable.RoundedBitmapDrawable drawable) {
        if (avatarImage != null && drawable != null && !isFinishing()) {
            avatarImage.setImageDrawable(drawable);
            avatarImage.setAlpha(1f);
            updateEditIconVisibility();
            avatarUploader.deleteTempFiles();
            progressBar.setVisibility(View.GONE);
        } else {
            resetAvatarState();
        }
    }

    /**
     * The dialog is created lazily, kept for reuse, and made hard to dismiss by an outside touch.
     * Repeat calls while it is showing do nothing.
     */
    void showProgressDialog() {
        if (!isFinishing()) {
            if (progressDialog == null) {
                progressDialog = DialogUtils.createDialog(this);
                progressDialog.setCanceledOnTouchOutside(false);
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    protected void dismissProgressDialog() {
        if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Common cleanup after a cancel or failure: it restores opacity, removes temporary files,
     * hides the progress bar and re-evaluates the edit badge.
     */
    void resetAvatarState() {
        if (avatarImage != null && !isFinishing()) {
            avatarImage.setAlpha(1f);
            avatarUploader.deleteTempFiles();
            progressBar.setVisibility(View.GONE);
            updateEditIconVisibility();
        }
    }

    /**
     * Reversed by resetAvatarState or showAvatarDrawable, which restore alpha 1 and the edit
     * badge.
     */
    void dimAvatar() {
        avatarImage.setAlpha(0.3f);
        editIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * Besides hiding the bar, this runs uploadListener.onCancel, which logs a cancellation and
     * resets the avatar. The biometric callbacks also call it.
     */
    void hideUploadProgress() {
        progressBar.setVisibility(View.GONE);
        if (uploadListener != null) {
            uploadListener.onCancel();
        }
    }

    /**
     * Account callbacks are posted to the UI thread before they touch views. On success the groups
     * fill the list and the profile is reloaded; on error the list is emptied and the code is
     * mapped to a dialog.
     */
    private void loadGroups() {
        showProgressDialog();
        account.executeTask(this, new AccountListCallback() {
            @Override
            public void onSuccess(@NonNull final List<AccountGroup> groups) {
                runOnUiThread(() -> notifySuccess(groups));
            }

            void notifySuccess(@NonNull List<AccountGroup> groups) {
                dismissProgressDialog();
                groupAdapter.setItems(groups);
                groupAdapter.notifyDataSetChanged();
                reloadAccount();
            }

            @Override
            public void onError(final int errorCode) {
                runOnUiThread(() -> notifyError(errorCode));
            }

            void notifyError(int errorCode) {
                Telemetry.getInstance().logEvent("phnx_acc_info_groups_error", null);
                dismissProgressDialog();
                groupAdapter.clear();
                handleErrorCode(errorCode);
            }
        });
    }

    /**
     * Profile refresh errors are ignored, so the labels keep their earlier values. On success the
     * labels are redrawn and the delight screen may be shown.
     */
    private void reloadAccount() {
        account.refreshProfile(this, new ResultCallback2() {
            @Override
            public void onSuccess() {
                runOnUiThread(this::refreshUi);
            }

            @Override
            public void onError(int code, @NonNull String message) {
                // ignore.
            }

            private void refreshUi() {
                updateAccountLabels();
                showDelightIfAvailable();
            }
        });
    }

    void updateAccountLabels() {
        String displayName = UiUtils.getDisplayName(account);
        nameView.setText(displayName);
        nameView.setContentDescription(getString(StringResourceIds.nameDescription) + " " + displayName);
        usernameView.setText(account.getUsername());
        usernameView.setContentDescription(getString(StringResourceIds.usernameDescription) + " " + account.getUsername());
    }

    /**
     * Maps error codes to dialogs: -21 asks the user to sign in again, 1 and HTTP 403 show a
     * brand-specific message, -24 and 2300 show the network error, 2303 shows the settings prompt,
     * and anything else gets the generic error.
     */
    void handleErrorCode(int errorCode) {
        if (errorCode == -21) {
            showSignInDialog(account.getUsername());
        } else if (errorCode == 1 || errorCode == HttpURLConnection.HTTP_FORBIDDEN) {
            showErrorDialog(buildErrorMessage(account.getBrand()));
        } else if (errorCode == -24 || errorCode == 2300) {
            showErrorDialog(getString(StringResourceIds.networkError));
        } else if (errorCode == 2303) {
            showFallbackDialog();
        } else {
            showErrorDialog(getString(StringResourceIds.genericError));
        }
    }

    /**
     * Sections of type ENHANCED need device authentication when the device has a secure lock, and
     * then open with client auth "1". On an unsecured device they open with "0", and other types
     * pass null.
     */
    @Override
    public void onAccountSelected(String metaType, String path, boolean openInBrowser) {
        pendingHref = path;
        this.openInBrowser = openInBrowser;
        Map<String,Object> m = new HashMap<>();
        m.put("p_path", path);
        Telemetry telemetry = Telemetry.getInstance();
        telemetry.logEvent("phnx_acc_section_launched", m);
        AppLockManager appLockManager = AppLockManager.getInstance();
        if ("ENHANCED".equals(metaType)) {
            if (appLockManager.isDeviceSecure(this)) {
                startBiometricAuth(appLockManager);
            } else {
                openMemberCenter(pendingHref, "0");
            }
        } else {
            openMemberCenter(pendingHref,null);
        }
    }

    /**
     * API 29 and up use the biometric prompt callback. Older versions start the system lock
     * screen, whose result comes back in onActivityResult as request code 456.
     */
    private void startBiometricAuth(AppLockManager appLockManager) {
        if (Build.VERSION.SDK_INT >= 29) {
            appLockManager.authenticateWithBiometrics(this, createBiometricCallback());
        } else {
            appLockManager.authenticateWithSystemLock(this, 456);
        }
    }

    /**
     * Only a success opens the pending section, with client auth "1". An error or a failed attempt
     * runs hideUploadProgress and opens nothing.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    @NonNull
    BiometricPrompt.AuthenticationCallback createBiometricCallback() {
        return new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                hideUploadProgress();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                openMemberCenter(pendingHref,"1");
            }

            @Override
            public void onAuthenticationFailed() {
                hideUploadProgress();
            }
        };
    }

    @Deprecated
    Intent buildDelightIntent() {
        DelightIntentBuilder builder = new DelightIntentBuilder();
        return builder.build(this, DelightEvent.MEMBER_CENTER_TENURE);
    }

    /**
     * setSupportActionBar must run first so getSupportActionBar returns this toolbar's action bar.
     * The navigation button closes the screen.
     */
    void setupToolbar() {
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener(this::onNavigateUp);
    }

    private void onNavigateUp(View v) {
        finish();
    }

    void showFallbackDialog() {
        DialogHelper.showSettingsPrompt(this);
    }

    void showErrorDialog(final String message) {
        DialogHelper.showMessageDialog(this, message, true);
    }

    /**
     * Option order matters: onPhotoOptionSelected treats index 0 as the camera and any other index
     * as the gallery.
     */
    void showPhotoOptions() {
        List<String> options = new ArrayList<>();
        options.add(getString(StringResourceIds.takePhoto));
        options.add(getString(StringResourceIds.chooseFromGallery));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, LayoutAndViewIds.photoOptionItem, options);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(null)
                .setOnCancelListener(DialogInterface::cancel)
                .setAdapter(adapter, this::onPhotoOptionSelected);
        builder.create().show();
    }

    void pickFromGallery() {
        startActivityForResult(avatarUploader.createPickIntent(), 345);
    }

    private void onPhotoOptionSelected(DialogInterface dialog, int which) {
        if (which == 0) {
            startCamera(this);
        } else {
            pickFromGallery();
        }
    }

    /**
     * The dialog cannot be dismissed by back or an outside touch, and both buttons finish this
     * screen. The positive button also opens sign-in prefilled with the username.
     */
    void showSignInDialog(final String userName) {
        final Dialog dialog = new Dialog(this);
        DialogUtils.setupTextDialog(dialog,
                getString(StringResourceIds.signInDialogTitle),
                getString(StringResourceIds.signInDialogMessage),
                getString(StringResourceIds.signInDialogPositive),
                v -> onSignInAgainClicked(dialog, userName, v),
                getString(StringResourceIds.signInDialogNegative), v -> onDialogCancelClicked(dialog, v));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void onSignInAgainClicked(Dialog dialog, String userName, View v) {
        dialog.dismiss();
        openSecurityPage(userName);
        finish();
    }

    private void onDialogCancelClicked(Dialog dialog, View v) {
        dialog.dismiss();
        finish();
    }

    /**
     * The OriginData extra tells the sign-in flow which screen launched it.
     */
    void openSecurityPage(String userName) {
        Intent signInIntent = new SignInIntentBuilder()
                .setLoginHint(userName)
                .buildIntent(this);
        signInIntent.putExtra("com.quatador.mobile.platform.phoenix.core.OriginData", "AccountInfoActivity");
        startActivity(signInIntent);
    }

    /**
     * The class check comes first, so buildDelightIntent only runs when the delight classes are
     * available. The flag is switched off before the screen starts, so each account sees it at
     * most once.
     */
    void showDelightIfAvailable() {
        if (PhoenixUtils.ClassUtils.isClassAvailable("com.quatador.mobile.platform.phoenix.delight.DelightIntentBuilder")) {
            Intent i = buildDelightIntent();
            if (i != null && account.isDelightEnabledForType(DelightEvent.MEMBER_CENTER_TENURE.toString())) {
                Map<String, Object> m = new HashMap<>();
                m.put("p_delight_type", DelightEvent.MEMBER_CENTER_TENURE.toString());
                Telemetry telemetry = Telemetry.getInstance();
                telemetry.logEvent("phnx_delight_present", m);
                account.setDelightEnabledForType(DelightEvent.MEMBER_CENTER_TENURE.toString(), false);
                startActivity(i);
            }
        }
    }

    /**
     * Capture results return as request code 123. When no app handles the intent, or the screen is
     * finishing, a toast is shown instead.
     */
    void launchCameraIntent(@NonNull Context context) {
        Intent intent = avatarUploader.createCaptureIntent(context);

        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        if (componentName != null && !isFinishing()) {
            startActivityForResult(intent, 123);
        } else {
            Toast.makeText(
                    this,
                    getString(StringResourceIds.cameraUnavailable),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Opens in MemberCenterActivity with the link, client auth flag and username unless the
     * section asked for the browser. A browser link must pass isAllowedHost; otherwise the generic
     * error is shown.
     */
    void openMemberCenter(String url, String clientAuthCheckEnabled) {
        if (!openInBrowser) {
            Intent intent = new Intent(this, MemberCenterActivity.class);
            intent.putExtra("href", url);
            intent.putExtra("clientAuth", clientAuthCheckEnabled);
            intent.putExtra("userName", account.getUsername());
            startActivity(intent);
        } else if (isAllowedHost(url)){
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } else {
            showErrorDialog(getString(StringResourceIds.genericError));
        }
    }

    /**
     * Suffix matching needs the dot. With "portal.example" listed, "portal.example" and
     * "a.portal.example" match, but "xportal.example" does not. A URL with no host, or a JSON
     * parse error, returns false.
     */
    boolean isAllowedHost(String url) {
        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            if (host == null) {
                return false;
            }
            JSONArray allowedHosts = new JSONArray(allowedHostsJson);
            for (int i = 0; i < allowedHosts.length(); i++) {
                String allowedHost = allowedHosts.optString(i);
                // match the host itself or one of its subdomains
                if (host.equals(allowedHost) || host.endsWith("." + allowedHost)) {
                    return true;
                }
            }
        } catch (JSONException e) {
            // ignore
        }
        return false;
    }

    /**
     * Pairs the two resource arrays by index, so brandNames must be at least as long as
     * brandCodes, and a repeated code keeps its last name. An unknown brand gets only the base
     * message; a known one also gets the brand name and app label.
     */
    String buildErrorMessage(String brand) {
        String[] brandCodes = getResources().getStringArray(ResIds.brandCodes);
        String[] brandNames = getResources().getStringArray(ResIds.brandNames);

        Map<String, String> brandMap = new HashMap<>();
        for (int i = 0; i < brandCodes.length; i++) {
            brandMap.put(brandCodes[i], brandNames[i]);
        }

        if (!brandMap.containsKey(brand)) {
            return getString(StringResourceIds.accountErrorMessage);
        } else {
            return getString(StringResourceIds.accountErrorMessage) + " " + getString(StringResourceIds.accountErrorDetail, brandMap.get(brand), AccountUtils.getAppLabel(this));
        }
    }
}
