/*
 * Background task that exchanges a challenge string for an identity record. It posts the
 * challenge, parses the reply's data with IdentityParser and passes the result to an
 * IdentityCallback. execute takes the challenge and then the callback, and the callback runs on
 * the worker thread.
 */
package certificate;

import android.os.AsyncTask;
import android.util.Log;

import app.identity.Config;
import app.identity.ErrorCode;
import app.identity.ServerClient;

import callback.IdentityCallback;

import crypto.IdentityParser;

import java.io.IOException;

import org.json.JSONObject;

public class IdentityTask extends AsyncTask<Object, Void, Void> {

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Object... param) {

        String challenge = (String) param[0];
        IdentityCallback callback = (IdentityCallback) param[1];

        try {
            JSONObject request = new JSONObject();
            request.put("challenge", challenge);


            String url = Config.LC_SERVER_URL + "api/v2/client/identity";
            JSONObject jsonResponse = ServerClient.getInstance().sendRequest(url, request, "POST");

            if (jsonResponse.getString("status").equals("success")) {
                JSONObject data = jsonResponse.getJSONObject("data");
                callback.onSuccess(IdentityParser.getInstance().parse(data));
            } else {
                callback.onError(
                        jsonResponse.getJSONObject("error").getInt("code"),
                        jsonResponse.getJSONObject("error").getString("message")
                );
            }

        } catch (IOException e) {
            // An IOException raised while sending the request or reading the reply is reported as
            // ERROR_SERVER_API. This catch must stay ahead of the general one, because a catch for
            // Exception placed first would make it unreachable and fail to compile.
            e.printStackTrace();
            String errorMsg = ErrorCode.ERROR_SERVER_API.getMessage();
            Log.e("LPTrustedSDK", errorMsg);
            callback.onError(ErrorCode.ERROR_SERVER_API.getCode(), errorMsg);
        } catch (Exception e) {
            // Other failures, such as a missing status or data field, map to ERROR_EXCEPTION.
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
