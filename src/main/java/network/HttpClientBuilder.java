package network;

import java.security.Security;

import okhttp3.OkHttpClient;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class HttpClientBuilder {
    private static final OkHttpClient BASE_CLIENT = new OkHttpClient();

    private HttpClientBuilder() {
    }

    /**
     * Builders share the base client's connection pool and dispatcher.
     */
    public static OkHttpClient.Builder newBuilder() {
        return BASE_CLIENT.newBuilder();
    }

    /**
     * True when the full BouncyCastle provider is already registered as "BC".
     */
    public static boolean hasSecurityProvider() {
        return Security.getProvider("BC") instanceof BouncyCastleProvider;
    }
}
