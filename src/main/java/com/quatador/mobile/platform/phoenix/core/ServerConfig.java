/*
 * Holds the OAuth endpoints, client id, callback URL and identity-provider domains for one server,
 * and is passed between components as a Parcelable. The values come from app metadata, string
 * resources and a stored host prefix. The constructor derives the host once with buildHost, and
 * the URI getters combine that host with fixed paths.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.util2.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Contains server configuration settings for application.
 */
public class ServerConfig implements Parcelable {
    private String serverHost;
    private String authorizePath;
    private String tokenPath;
    private String clientId;
    private String callbackUrl;
    private List<String> idpDomains;
    private static final long cacheDuration = TimeUnit.DAYS.toMillis(7);

    /**
     * Builds <prefix>.login.<tld>. The prefix is the shared-preference value stored under the key
     * named by a string resource, and defaults to api. Example: with no stored prefix and tld
     * example.com the result is api.login.example.com; a blank tld gives an empty string.
     */
    static String buildHost(Context cxt) {
        String hostKey;
        try {
            hostKey = cxt.getString(StringResourceIds.serverPrefixKey);
        } catch (IndexOutOfBoundsException | Resources.NotFoundException e) {
            // A missing key resource is logged and replaced by fixed text that serves as the
            // preference key. The prefix then falls back to api unless something was stored under
            // that text.
            String errString = "phx_oath_idp_server_prefix_key not found with id: " + StringResourceIds.serverPrefixKey;
            Telemetry.getInstance().logMessage("phnx_resource_not_found", errString);
            //keep going to avoid exception
            hostKey = "Prefix key not exists";
        }
        String tld = PhoenixUtils.AppMetadata.getMetaDataOrResource(cxt, "phoenix_oath_idp_top_level_domain", PhoenixUtils.AppMetadata.domainResId);
        String defaultPrefix = "api";
        SharedPreferences manager = PreferenceManager.getDefaultSharedPreferences(cxt);
        String prefix = manager.getString(hostKey, defaultPrefix);

        if (Utils.isNullOrBlankOrNullText(tld)) {
            // return empty string if tld is empty
            return "";
        } else {
            // Two-step format: the first call yields a pattern such as api.login.%s, and the
            // second fills in the tld.
            String login = String.format("%s.%s", prefix, "login.%s");
            return String.format(Locale.US, login, tld);
        }
    }

    /**
     * Same tld lookup as buildHost but without the prefix: example.com gives login.example.com,
     * and a blank tld gives an empty string.
     */
    static String buildLoginHost(Context cxt) {
        String tld = PhoenixUtils.AppMetadata.getMetaDataOrResource(cxt, "phoenix_oath_idp_top_level_domain", PhoenixUtils.AppMetadata.domainResId);

        if (Utils.isNullOrBlankOrNullText(tld)) {
            // return empty string if tld is empty
            return "";
        } else {
            return String.format("login.%s", tld);
        }
    }

    ServerConfig(Context cxt) {
        this.serverHost = ServerConfig.buildHost(cxt);
        this.authorizePath = "/oauth2/request_auth";
        this.tokenPath = "/oauth2/get_token";
        BaseBundle bundle =  PhoenixUtils.AppMetadata.getMetaData(cxt);
        // clientId is assigned inside the condition: the metadata value is used when present and
        // non-empty, otherwise the string resource.
        if (bundle == null
                || TextUtils.isEmpty(clientId = bundle.getString("phoenix_client_id"))) {

            clientId = cxt.getString(StringResourceIds.defaultClientId); // fallback
        }

        if (bundle == null
                || TextUtils.isEmpty(
                        bundle.getString("phoenix_oath_idp_top_level_domain"))) {

            callbackUrl = cxt.getString(StringResourceIds.defaultCallbackUrl);
        } else {
            this.callbackUrl = new Uri.Builder()
                    .scheme("https")
                    .authority(this.serverHost)
                    .appendEncodedPath(clientId)
                    .appendEncodedPath("callback/auth")
                    .toString();
        }

        Resources res = cxt.getResources();
        // Domains come from a string-array resource, and Arrays.asList gives a fixed-size list.
        idpDomains = Arrays.asList(res.getStringArray(ResIds.idpDomains));
    }

    public String getClientId() {
        return this.clientId;
    }

    public String getHost() {
        return this.serverHost;
    }

    /**
     * The authorize URI gets the theming parameters added by ApiUriBuilder; the token and revoke
     * URIs are built without them.
     */
    public Uri buildAuthorizeUri(Context context) {
        Uri.Builder builder = new Uri.Builder()
                 .scheme("https")
                 .authority(this.serverHost)
                 .path(this.authorizePath);
        return new ApiUriBuilder(builder).buildThemedUri(context).build();
    }

    public static final Creator<ServerConfig> CREATOR = new Creator<ServerConfig>() {
        @Override
        public ServerConfig createFromParcel(Parcel in) {
            return new ServerConfig(in);
        }

        @Override
        public ServerConfig[] newArray(int size) {
            return new ServerConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public Uri getCallbackUri() {
        return Uri.parse(callbackUrl);
    }

    public Uri getRevokeUri() {
        return new Uri.Builder()
                .scheme("https")
                .authority(serverHost)
                .path("/oauth2/revoke")
                .build();
    }

    /** Scopes the server grants on top of the ones every sign-in asks for; none are configured. */
    public List<String> getScopes() {
        return new java.util.ArrayList<>();
    }

    public List<String> getIdpDomains() {
        return idpDomains;
    }

    public Uri getTokenUri() {
        return new Uri.Builder()
                .scheme("https")
                .authority(this.serverHost)
                .path(this.tokenPath)
                .build();
    }

    /**
     * Field order here must match the Parcel constructor exactly, since the values are read back
     * by position.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(serverHost);
        out.writeString(authorizePath);
        out.writeString(tokenPath);
        out.writeString(clientId);
        out.writeString(callbackUrl);
        out.writeStringList(idpDomains);
    }

    protected ServerConfig(Parcel in) {
        serverHost = in.readString();
        authorizePath = in.readString();
        tokenPath = in.readString();
        clientId = in.readString();
        callbackUrl = in.readString();
        idpDomains = in.createStringArrayList();
    }
}
