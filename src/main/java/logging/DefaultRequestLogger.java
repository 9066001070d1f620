package logging;

import android.util.Log;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Writes each call to the Android log: method and URL, response code, duration and errors.
 */
public class DefaultRequestLogger implements RequestLogger {
    private static final String TAG = "RequestLogger";

    @Override
    public void logRequest(String id, Request request) {
        Log.d(TAG, id + " --> " + request.method() + " " + request.url());
    }

    @Override
    public void logResponse(String id, Response response) {
        Log.d(TAG, id + " <-- " + response.code() + " " + response.request().url());
    }

    @Override
    public void logDuration(String id, long millis) {
        Log.d(TAG, id + " took " + millis + " ms");
    }

    @Override
    public void logError(String id, Exception error) {
        Log.e(TAG, id + " failed", error);
    }
}
