package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;

/**
 * Base class for loading "optional" module classes using name.
 */
class ComponentIntentBase {

    /**
     * Throws ClassNotFoundException when the named class is absent, so subclasses can map that to
     * a module-missing error.
     */
    Intent setClassByName(Context mContext, Intent intent, String className) throws ClassNotFoundException{
        return intent.setClass(mContext, Class.forName(className));
    }
}
