package app.transport;

import android.content.Context;

import com.quatador.mobile.platform.phoenix.core.PhoenixUtils.Logger2;

import okhttp3.Interceptor;

/**
 * A singleton that provides access to the {@link Interceptor} instance that
 * can be attached to an {@link okhttp3.OkHttpClient}.
 * <p>
 * In this build no interceptor is created, so {@link #getInterceptor()}
 * returns {@code null}.
 */
public class FlipperInterceptorProvider {
    /*
     * The singleton instance of this class.
     */
    private static FlipperInterceptorProvider instance;

    /*
     * The Flipper interceptor instance.
     */
    private Interceptor interceptor = null;

    /**
     * Private constructor to ensure no instances can be created other than the
     * singleton instance that's managed within this class.
     */
    private FlipperInterceptorProvider(Context context) {
    }

    /**
     * Access the singleton instance of this class.
     *
     * @return A non-null instance of this class.
     */
    public synchronized static FlipperInterceptorProvider getInstance(Context context) {
        // Only the first caller's context reaches the constructor, which ignores it; contexts
        // passed on later calls are dropped.
        if (instance == null) {
            instance = new FlipperInterceptorProvider(context);
        }

        return instance;
    }

    /**
     * Access the Flipper interceptor.
     *
     * @return The interceptor, {@code null} in this build.
     */
    public Interceptor getInterceptor() {
        // Nothing ever assigns the interceptor, so callers must handle a null result.
        Logger2.verbose("+++", "getFbflipperInterceptor(), in release folder "
                +"BuildConfig.DEBUG:false; fbflipperInterceptor:"+interceptor);
        return interceptor;
    }
}
