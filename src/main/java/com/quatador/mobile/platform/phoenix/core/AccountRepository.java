package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;

import java.util.Set;

/**
 * Interface for account listing, switching and
 * Intent creation for session switching
 */
public interface AccountRepository {
    /**
     * Method to get all the logged in accounts
     * @return set of all logged in accounts
     */
    Set<Account2> getAllAccounts();

    /**
     * Method to get an intent to switch the session to the given account
     */
    Intent createSwitchIntent(Context context, Account2 account);

    /**
     * get an account by username
     *
     * @param accountName username
     * @return {@link Account2}
     */
    Account2 getAccountByUsername(String accountName);
}
