package com.quatador.mobile.platform.phoenix.delight;

/**
 * The moments at which the account screens may show a celebration screen.
 */
public enum DelightEvent {
    ACCOUNT_TOGGLE_ON,
    MEMBER_CENTER_TENURE
}
