package interceptor2;

import message.Request;
import message.Response;

/**
 * Intercepts a {@link Request} and returns the {@link Response} to go on with.
 */
@FunctionalInterface
public interface Interceptor2 {
    /**
     * @param request the request being intercepted
     * @return the response to go on with
     */
    Response intercept(Request request);
}
