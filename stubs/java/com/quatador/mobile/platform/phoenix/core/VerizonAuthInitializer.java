// Stand-in for the carrier sign-in initializer that the account library starts at init. The
// carrier service is not rebuilt: starting it does nothing, so no carrier sign-in is offered.
package com.quatador.mobile.platform.phoenix.core;

import android.app.Application;

class VerizonAuthInitializer {
    private final Application application;

    VerizonAuthInitializer(Application application) {
        this.application = application;
    }

    void start3() {
    }
}
