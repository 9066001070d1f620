package app.identity;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

import org.json.JSONObject;

import crypto.CryptoHelper;
import wg.a0_2;
import wg.c0_2;
import wg.d0_2;
import wg.y_2;

/**
 * Single shared client; getInstance is not synchronized, so first calls from two threads could
 * each create one.
 */
public class ServerClient {
    private static ServerClient instance;
    private SecretKey secretKey;

    public static ServerClient getInstance() {
        if (instance == null) {
            instance = new ServerClient();
        }

        return instance;
    }

    public  JSONObject sendRequest(String requestURL, JSONObject inputJson, String method) throws Exception {
        y_2 JSON = y_2.g(Config.MEDIA_TYPE);

        // These fields are added to the caller's JSONObject itself, so the caller's object is
        // changed too; they go in before encryption so they travel inside the encrypted payload.
        inputJson.put("device_id", Config.DEVICE_ID);
        inputJson.put("platform", Config.PLATFORM);
        inputJson.put("package", Config.PACKAGE);
        inputJson.put("justpay_code", Config.SELECTED_JP_CODE);

        // A fresh key is made per call and kept in the field; the response is decrypted with it,
        // so two overlapping calls on the shared instance would decrypt with whichever key was
        // stored last.
        secretKey = CryptoHelper.getInstance().generateSecretKey();
        String encryptedRequest = CryptoHelper.getInstance().encrypt(secretKey, inputJson.toString());

        JSONObject request = new JSONObject();
        request.put("data", encryptedRequest);

        if(Config.debug) {
            Log.e("Server URL", requestURL);
            Log.e("Request", inputJson.toString());
            Log.e("Request(Enc)", request.toString());
        }

        a0_2 okHttpClient = new a0_2();

        a0_2.a_2 httpClientBuilder = new a0_2.a_2();
        httpClientBuilder.d(30, TimeUnit.SECONDS);
        httpClientBuilder.I(30, TimeUnit.SECONDS);
        httpClientBuilder.O(30, TimeUnit.SECONDS);
        httpClientBuilder.J(true);

        d0_2 body = d0_2.d(JSON, request.toString());

        c0_2.a_2 httpRequestBuilder = new c0_2.a_2();

        c0_2 httpRequest;

        // Only the exact string "PUT" selects the other builder call; any other value, including
        // null or lowercase, takes the else branch.
        if ("PUT".equals(method)) {
            httpRequest = httpRequestBuilder.s(requestURL)
                    .k(body)
                    .b();

        } else {
            httpRequest = httpRequestBuilder.s(requestURL)
                    .j(body)
                    .b();

        }

        a0_2 httpClient = httpClientBuilder.c();
        String jsonData = httpClient.b(httpRequest).i().a().E();

        if(Config.debug) {
            Log.e("Response", jsonData);
        }

        JSONObject response = new JSONObject(jsonData);

        // Decrypt data.
        if (response.getString(Config.STATUS).equals(Config.SUCCESS) && response.has(Config.DATA)) {
            String responseData = response.getString(Config.DATA);
            JSONObject data = CryptoHelper.getInstance().decryptJson(responseData, secretKey.getEncoded());

            if(Config.debug) {
                Log.e("Response Decrypted", data.toString());
            }
            // The encrypted string is replaced by the decrypted object under the same key, so
            // callers read data as a JSONObject.
            response.remove(Config.DATA);
            response.put(Config.DATA, data);
        }

        return response;
    }
}
