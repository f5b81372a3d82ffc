package interceptor2;

import async.Promise;

import message.Request;
import message.Response;

import java.io.Closeable;

/**
 * An {@link Interceptor2} that takes handlers and can be shut down and closed.
 * Unless overridden, {@link #intercept(Request)} returns {@link Response#success()}.
 */
public interface ManagedInterceptor extends Interceptor2, Closeable {
    /**
     * Shuts this interceptor down.
     *
     * @return the shutdown promise
     */
    Promise shutdown();

    /**
     * Adds a handler to this interceptor.
     *
     * @param handler the handler to add
     */
    void addHandler(BuildType handler);

    /**
     * Answers success for every request without looking at it. Implementations that act on
     * requests must override this.
     */
    @Override
    default Response intercept(Request request) {
        return Response.success();
    }
}
