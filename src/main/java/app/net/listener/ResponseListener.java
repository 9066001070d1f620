/*
 * Callbacks for an HTTP exchange: JSON text with its request or response, an error with its
 * exception, and progress chunks.
 */
package app.net.listener;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

public interface ResponseListener {

    void onResponse(String jsonResponse, Request httpRequest) throws IOException;

    void onError(String message, Exception ex);

    void onResponseData(String jsonResponse, Response httpResponse) throws IOException;

    void onProgress(String chunkContent, long contentLength);
}
