package app.config.yconfig;

import android.content.Context;

/**
 * Makes the requests of the config SDK: POST to the config server, or a bundled asset.
 */
public class RequestFactory {
    private final Context context;

    public RequestFactory(Context context) {
        this.context = context;
    }

    public ConfigRequest createTransport(String url, ConfigParameters params) {
        return new PostConfigFetcher(url, params, context);
    }

    public ConfigRequest create(String url, ConfigParameters params) {
        return createTransport(url, params);
    }

    public ConfigRequest createRequest(String assetName, Integer delayMillis) {
        return new AssetConfigFetcher(context, assetName, delayMillis == null ? 0 : delayMillis);
    }
}
