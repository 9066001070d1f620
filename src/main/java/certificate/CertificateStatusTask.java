/*
 * Background task that asks the identity server for the state of a certificate by its serial and
 * passes the state string to a StatusCallback. execute takes the serial and then the callback, and
 * the callback runs on the worker thread. A reply whose status is not exactly "success" is
 * reported with the server's error code and message. Any exception, such as a network failure or a
 * missing field, is reported as ERROR_EXCEPTION.
 */
package certificate;

import android.os.AsyncTask;
import android.util.Log;

import app.identity.Config;
import app.identity.ErrorCode;
import app.identity.ServerClient;

import callback.StatusCallback;

import org.json.JSONObject;

public class CertificateStatusTask extends AsyncTask<Object, Void, Void> {

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Object... svParam) {

        String uid = (String) svParam[0];
        StatusCallback callback = (StatusCallback) svParam[1];

        try {
            JSONObject request = new JSONObject();
            request.put("certificate_serial", uid);

            String url = Config.LC_SERVER_URL + "api/v2/client/certificate/status";
            JSONObject jsonResponse = ServerClient.getInstance().sendRequest(url, request, "POST");

            if (jsonResponse.getString("status").equals("success")) {
                JSONObject data = jsonResponse.getJSONObject("data");
                // The state is passed through as text, without checking its value.
                String status = data.getString("certificate_state");

                callback.onStatus(status);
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
