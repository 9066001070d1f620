/*
 * Sends one encrypted JSON request to the server and returns the parsed response with its data
 * field decrypted. The caller's JSON gets device and app fields from Config, is encrypted with a
 * fresh key through CryptoHelper, wrapped as a data field, and sent with 30-second timeouts. On a
 * success status that carries data, the same key decrypts that data and the response's string is
 * replaced by the decrypted object. Config must be filled by DeviceIdentityManager.initialize
 * first, and every exception reaches the caller.
 */
package app.identity;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

import org.json.JSONObject;

import crypto.CryptoHelper;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

public class ServerClient {
    private static ServerClient instance;

    public static ServerClient getInstance() {
        if (instance == null) {
            instance = new ServerClient();
        }

        return instance;
    }

    /**
     * Any method other than exactly "PUT" is sent as POST; for example "put" or "GET" both send
     * POST.
     */
    public  JSONObject sendRequest(String requestURL, JSONObject inputJson, String method) throws Exception {
        MediaType JSON = MediaType.parse(Config.MEDIA_TYPE);

        // These puts change the caller's own JSONObject, so it still holds the four added keys
        // after the call returns.
        inputJson.put("device_id", Config.DEVICE_ID);
        inputJson.put("platform", Config.PLATFORM);
        inputJson.put("package", Config.PACKAGE);
        inputJson.put("justpay_code", Config.SELECTED_JP_CODE);

        // A fresh key is made per call and kept in a local variable; the response is decrypted
        // with it, so overlapping calls on the shared instance each decrypt with their own key.
        SecretKey secretKey = CryptoHelper.getInstance().generateSecretKey();
        String encryptedRequest = CryptoHelper.getInstance().encrypt(secretKey, inputJson.toString());

        JSONObject request = new JSONObject();
        request.put("data", encryptedRequest);

        if(Config.debug) {
            Log.e("Server URL", requestURL);
            Log.e("Request", inputJson.toString());
            Log.e("Request(Enc)", request.toString());
        }

        OkHttpClient okHttpClient = new OkHttpClient();

        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        httpClientBuilder.connectTimeout(30, TimeUnit.SECONDS);
        httpClientBuilder.readTimeout(30, TimeUnit.SECONDS);
        httpClientBuilder.writeTimeout(30, TimeUnit.SECONDS);
        httpClientBuilder.retryOnConnectionFailure(true);

        RequestBody body = RequestBody.create(JSON, request.toString());

        Request.Builder httpRequestBuilder = new Request.Builder();

        Request httpRequest;

        if ("PUT".equals(method)) {
            httpRequest = httpRequestBuilder.url(requestURL)
                    .put(body)
                    .build();

        } else {
            httpRequest = httpRequestBuilder.url(requestURL)
                    .post(body)
                    .build();

        }

        OkHttpClient httpClient = httpClientBuilder.build();
        // execute blocks until the response arrives, so this must run off Android's main thread.
        // Whatever the HTTP status, the body is read as text; a body that is not a JSON object
        // makes the constructor below throw to the caller.
        String jsonData = httpClient.newCall(httpRequest).execute().body().string();

        if(Config.debug) {
            Log.e("Response", jsonData);
        }

        JSONObject response = new JSONObject(jsonData);

        // Decrypt data.
        if (response.getString(Config.STATUS).equals(Config.SUCCESS) && response.has(Config.DATA)) {
            String responseData = response.getString(Config.DATA);
            // Decrypts with the raw bytes of the key made for this call, so only a response to
            // this request can be read with it.
            JSONObject data = CryptoHelper.getInstance().decryptJson(responseData, secretKey.getEncoded());

            if(Config.debug) {
                Log.e("Response Decrypted", data.toString());
            }
            response.remove(Config.DATA);
            response.put(Config.DATA, data);
        }

        return response;
    }
}
