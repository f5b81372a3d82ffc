package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.net.Uri;

/**
 * Decides whether the account web screens may load a URL: its host must be one of the identity
 * provider domains of the server settings, or a subdomain of one.
 */
final class HostValidator {

    private HostValidator() {
    }

    static boolean isAllowedHost(Context context, String url) {
        String host = url == null ? null : Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        for (String domain : new ServerConfig(context).getIdpDomains()) {
            if (host.equals(domain) || host.endsWith("." + domain)) {
                return true;
            }
        }
        return false;
    }
}
