/*
 * Background task that sends a server-issued challenge with a certificate signing request, then
 * reports the parsed certificate together with the key held by the CsrHolder. execute takes the
 * challenge string, a CsrHolder and a SignCallback, in that order. It mirrors the serial-based
 * signing task but sends a challenge with POST instead of a serial with PUT. The callback runs on
 * the worker thread. Any exception, including a reply with no status or data field, is reported as
 * ERROR_EXCEPTION.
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

public class ChallengeSignTask extends AsyncTask<Object, Void, Void> {

    @Override
    protected void onPreExecute() {
    }

    @SuppressLint("LongLogTag")
    @Override
    protected Void doInBackground(Object... svParam) {

        String challenge = (String) svParam[0];
        CsrHolder csrHolder = (CsrHolder) svParam[1];
        SignCallback callback = (SignCallback) svParam[2];

        try {
            JSONObject request = new JSONObject();
            request.put("challenge", challenge);
            request.put("csr", csrHolder.getCsr());

            String url = Config.LC_SERVER_URL + "api/v2/client/certificate/sign";
            JSONObject jsonResponse = ServerClient.getInstance().sendRequest(url, request, "POST");

            if (jsonResponse.getString("status").equals("success")) {
                JSONObject data = jsonResponse.getJSONObject("data");

                // The key passed on comes from the holder, not the server, so the caller receives
                // the certificate and the key paired with the submitted request in one call.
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
