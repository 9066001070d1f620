/*
 * Background task that asks the identity server to sign a certificate request for an existing
 * certificate serial, then reports the parsed certificate together with the request's key. execute
 * takes three arguments in order: the serial string, a CsrHolder and a SignCallback. Wrong types
 * or too few arguments fail in the casts, before the try block. The callback runs on the worker
 * thread, not the main thread. Any exception, including a missing field in the reply, is reported
 * as ERROR_EXCEPTION.
 */
package certificate;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import app.identity.Config;
import app.identity.ErrorCode;
import app.identity.ServerClient;

import listeners.SignCallback;

import crypto.CertificateParser;
import crypto.CsrHolder;

import org.json.JSONObject;

public class CertificateSignTask extends AsyncTask<Object, Void, Void> {

    @Override
    protected void onPreExecute() {
    }

    @SuppressLint("LongLogTag")
    @Override
    protected Void doInBackground(Object... svParam) {

        String uid = (String) svParam[0];
        CsrHolder csrHolder = (CsrHolder) svParam[1];
        SignCallback callback = (SignCallback) svParam[2];

        try {
            JSONObject request = new JSONObject();
            request.put("certificate_serial", uid);
            request.put("csr", csrHolder.getCsr());

            String url = Config.LC_SERVER_URL + "api/v2/client/certificate/sign";
            // Sent with PUT; the challenge-based signing task posts to the same path with POST.
            JSONObject jsonResponse = ServerClient.getInstance().sendRequest(url, request, "PUT");

            if (jsonResponse.getString("status").equals("success")) {
                JSONObject data = jsonResponse.getJSONObject("data");

                callback.onSuccess(CertificateParser.getInstance().parse(data), csrHolder.getKey());
            } else {
                callback.onError(
                        jsonResponse.getJSONObject("error").getInt("code"),
                        jsonResponse.getJSONObject("error").getString("message")
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
            String errorMsg = ErrorCode.ERROR_EXCEPTION.getMessage();
            Log.e("LPTrustedSDK", errorMsg);
            callback.onError(ErrorCode.ERROR_EXCEPTION.getCode(), errorMsg);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {

    }

}
