package com.quatador.mobile.platform.phoenix.core;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;

/**
 * This class is derived from {@link SecurityException} and contains references to {@link AccountManager} in the
 * Android OS. {@link AuthenticatorSecurityException} message is appended with the authenticator types registered with
 * the AccountManager instance
 */
public class AuthenticatorSecurityException extends SecurityException {

  private final AccountManager accountManager;

  /**
   * Wraps the original exception as its cause. The manager is kept so the message can list the
   * registered authenticators.
   */
  AuthenticatorSecurityException(SecurityException e, AccountManager manager) {
    super(e);
    accountManager = manager;
  }

  /**
   * @return {@link String} with information related to Phoenix authenticator registration with
   * the {@link AccountManager} of the OS
   */
  String describeAuthenticators() {
    // Queries AccountManager on every call, so the text reflects the current installs.
    AuthenticatorDescription[] providers = accountManager.getAuthenticatorTypes();
    StringBuilder msg = new StringBuilder();
    msg.append("Other authenticators registered with AccountManager are: \n");
    for (AuthenticatorDescription description : providers) {
      // The first authenticator of a matching type stops the loop and returns advice naming its
      // package. Types seen before it are not included.
      if (description.type.startsWith("com.yahoo.mobile.client.share.account")
          || description.type.startsWith("com.quatador.mobile.phoenix")) {
        return "If seeing error message \\'caller uid is different than the authenticator\\'s uid\\',\\n\n" +
            "        compare current application\\'s signing certificate against " + description.packageName + "\\'s signing certificate\\n\n" +
            "        If they are different, try uninstalling " + description.packageName + " and running your application again.\\n\n" +
            "        You cannot have two apps on the device signed with different certificates.\\n See \n" +
            "https://git.example/mobile-platforms/phoenix-android#securityexception-on-debug-builds \n" +
            "for more information";
      }
      msg.append("\t");
      msg.append(description.type);
      msg.append("\n");
    }
    // Reached only when no matching type is registered; it lists every registered type, one per
    // tab-indented line.
    return "Authenticator for account type 'com.yahoo.mobile.client.share.account' or 'com.quatador.mobile.phoenix' not found.\n" + msg.toString();
  }

  @Override
  public String getMessage() {
    // Builds the authenticator description each time the message is read.
    return super.getMessage() + "\n" + describeAuthenticators();
  }
}
