/*
 * A contract for asking the user to sign in from an activity, and for creating an Account2 client.
 */
package app.signin;

import android.app.Activity;
import android.content.Context;

import com.quatador.mobile.platform.phoenix.core.Account2;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface LoginHandler {
    void requestLogin(Activity activity, Function1<String, Unit> successCallback, Function1<String, Unit> accountChangedCallback);

    Account2 createClient(Context context);
}
