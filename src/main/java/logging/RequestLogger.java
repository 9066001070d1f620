package logging;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Receives each HTTP call seen by interceptor.RequestIdInterceptor, keyed by its request id.
 */
public interface RequestLogger {

    void logRequest(String id, Request request);

    void logResponse(String id, Response response);

    void logDuration(String id, long millis);

    void logError(String id, Exception error);
}
