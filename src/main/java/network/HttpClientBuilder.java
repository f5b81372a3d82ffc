package network;

import java.io.IOException;
import java.security.Security;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class HttpClientBuilder {
    private static final OkHttpClient BASE_CLIENT = new OkHttpClient.Builder()
            .addInterceptor(HttpClientBuilder::toSignInServer).build();

    private HttpClientBuilder() {
    }

    /**
     * Builders share the base client's connection pool and dispatcher.
     */
    public static OkHttpClient.Builder newBuilder() {
        return BASE_CLIENT.newBuilder();
    }

    /**
     * With the bus.signin.url setting, requests to the sign-in hosts (login.<domain> and
     * <prefix>.login.<domain>) go to that address instead; unset, requests pass unchanged.
     */
    private static Response toSignInServer(Interceptor.Chain chain) throws IOException {
        HttpUrl target = HttpUrl.parse(System.getProperty("bus.signin.url", ""));
        HttpUrl url = chain.request().url();
        if (target == null || !(url.host().startsWith("login.") || url.host().contains(".login."))) {
            return chain.proceed(chain.request());
        }
        HttpUrl moved = url.newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build();
        return chain.proceed(chain.request().newBuilder().url(moved).build());
    }

    /**
     * True when the full BouncyCastle provider is already registered as "BC".
     */
    public static boolean hasSecurityProvider() {
        return Security.getProvider("BC") instanceof BouncyCastleProvider;
    }
}
