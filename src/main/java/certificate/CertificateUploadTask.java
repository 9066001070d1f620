/*
 * Background task that registers a PEM-encoded certificate with the identity server under the
 * given id. On success it returns the caller's own Certificate2 object, not anything from the
 * reply. execute takes four arguments in order: id string, PEM string, Certificate2 and
 * CertificateCallback. The callback runs on the worker thread. Server errors pass through with
 * their code and message, and any exception becomes ERROR_EXCEPTION.
 */
package certificate;

import android.os.AsyncTask;
import android.util.Log;

import app.identity.Config;
import app.identity.ErrorCode;
import app.identity.ServerClient;

import callback.CertificateCallback;

import crypto.Certificate2;

import org.json.JSONObject;

public class CertificateUploadTask extends AsyncTask<Object, Void, Void> {

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Object... svParam) {

        String uid = (String) svParam[0];
        String pem = (String) svParam[1];
        Certificate2 cert = (Certificate2) svParam[2];
        CertificateCallback callback = (CertificateCallback) svParam[3];

        try {
            JSONObject request = new JSONObject();
            request.put("certificate_pem", pem);
            request.put("certificate_id", uid);

            String url = Config.LC_SERVER_URL + "api/v2/client/certificate";
            JSONObject jsonResponse = ServerClient.getInstance().sendRequest(url, request, "POST");

            if (jsonResponse.getString("status").equals("success")) {
                // The reply's data is not read; success depends only on the status field.
                callback.onSuccess(cert);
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
