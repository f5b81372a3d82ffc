package com.quatador.mobile.platform.phoenix.delight;

import android.content.Context;
import android.content.Intent;

/**
 * Builds the intent of the celebration screen for an event. This app ships no celebration
 * screens, so there is none to open and the account screens carry on without one.
 */
public class DelightIntentBuilder {
    public Intent build(Context context, DelightEvent event) {
        return null;
    }
}
