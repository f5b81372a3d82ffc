package com.quatador.mobile.platform.phoenix.core;

import java.util.List;

/**
 *  AccountListCallback for getting accounts
 */
public interface AccountListCallback {
    /**
     * called on success, with the list of accounts
     */
    void onSuccess(List<AccountGroup> accounts);

    /**
     * called on error
     */
    void onError(int error);
}
