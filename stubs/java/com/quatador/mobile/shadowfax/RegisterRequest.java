// Stand-in for the push messaging SDK (not served): a device registration request.
package com.quatador.mobile.shadowfax;

public class RegisterRequest {
    final boolean appNotificationEnabled;

    private RegisterRequest(boolean appNotificationEnabled) {
        this.appNotificationEnabled = appNotificationEnabled;
    }

    public static class Builder {
        private boolean appNotificationEnabled = true;

        public Builder enableAppNotification(boolean enabled) {
            appNotificationEnabled = enabled;
            return this;
        }

        public RegisterRequest build() {
            return new RegisterRequest(appNotificationEnabled);
        }
    }
}
