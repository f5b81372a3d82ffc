/*
 * Opens the account-key flow from a notification, either full screen or as a partial screen with a
 * close button. Intent extras are read before the parent's onCreate runs. The channel extra is
 * added to the start URL. The path extra goes into the inherited authPath. On each resume the
 * account for userName is looked up and its auth notification is cancelled. A new intent replaces
 * the stored one, reloads the extras and account, and reloads the sign-in page.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import io.embrace.android.embracesdk.ViewSwazzledHooks;

public class AccountKeyNotificationActivity extends AccountKeyActivity {

    /** Shows a 'partial' screen with a close button */
    private boolean showPartialScreen;

    /** Appended to the start url as the "channel" query parameter */
    private String channel;

    /**
     * Only assigned in partial-screen mode; it stays null in full-screen mode.
     */
    View closeButton;

    @Override
    public String getFlowName() {
        return AccountKeyNotificationActivity.class.getSimpleName();
    }

    @Override
    protected String getStartUrl() {
        // The parent's URL is kept and the channel is appended only when non-empty, so a null or
        // "" channel returns the parent URL as rebuilt by Uri.
        Uri.Builder builder = Uri.parse(super.getStartUrl()).buildUpon();
        if (!TextUtils.isEmpty(channel)) {
            builder.appendQueryParameter("channel", channel);
        }
        return builder.build().toString();
    }

    /**
     * Every call overwrites all three values, so a later intent without these extras resets them
     * to false and null.
     */
    private void loadIntentExtras() {
        showPartialScreen = getIntent().getBooleanExtra("show_partial_screen", false);
        authPath = getIntent().getStringExtra("path");
        channel = getIntent().getStringExtra("channel");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the flag, authPath and channel are already set when the
        // parent builds its view and start URL.
        loadIntentExtras();
        super.onCreate(savedInstanceState);

        if (showPartialScreen) {
            overridePendingTransition(ResourceIds.AnimResources.enterAnim, 0);
        }
    }

    @Override
    protected void setDefaultContentView() {
        if (this.showPartialScreen) {
            setContentLayout(ResourceIds.LayoutResources.partialScreen);
            closeButton = findViewById(ResourceIds.ViewResources.closeButton);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click goes to ViewSwazzledHooks first, then the screen closes through
                    // the overridden finish, which plays the exit transition.
                    ViewSwazzledHooks.OnClickListener._preOnClick(this, v);
                    finish();
                }
            });
        } else {
            super.setDefaultContentView();
        }


        // Applied in both branches, so the window fills the screen even for the partial layout.
        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes loadIntentExtras and the userName read below see the
        // new extras instead of the launching ones.
        setIntent(intent);
        loadIntentExtras();
        // String.valueOf turns a missing extra into the text "null", so userName is never null
        // here.
        userName = String.valueOf(getIntent().getStringExtra("userName"));
        loadAccount();

        loadSignInPage(getStartUrl());

    }

    @Override
    protected void onResume() {
        // Runs before super.onResume; an unknown userName sets account to null and cancels
        // nothing.
        loadAccountAndCancelNotification();
        super.onResume();
    }


    void loadAccountAndCancelNotification() {
        AccountRepository accountRepository = AuthManager.getInstance(this);
        account = accountRepository.getAccountByUsername(userName);
        if (account != null) {
            AuthNotificationHelper.cancelAuthNotification(this, account.getGuid());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void finish() {
        super.finish();

        // Pairs with the enter transition set in onCreate for the partial screen.
        if (showPartialScreen) {
            overridePendingTransition(0, ResourceIds.AnimResources.exitAnim);
        }

    }


}
