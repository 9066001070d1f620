/*
 * Sends a question to a pharmacy, and when a file path is given it uploads that file first. onRun
 * builds the text parts and reads the access token. When there is a file, an asynchronous upload
 * runs first, and its returned name goes through submitUpload into postMultipart. With no file,
 * postMultipart is called at once with an empty name. postMultipart decrypts the reply using a key
 * built by stripAndReverse, unwraps it into JSON and posts a MessageResult on the EventBus. Error
 * outcomes post a MessageResult with the error status and null data, without throwing from the
 * callbacks.
 */
package app.jobs2;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import tgio.rncryptor.RNCryptorNative;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import app.jobs.BaseJob;

import app.config.AppConstants;
import app.config.CryptoUtils;

import api.ApiGenerator;
import api.UploadApi;

import app.medicine.data.MessageResult;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;
import retrofit2.Call;
import retrofit2.Callback;

/**
 * Job that optionally uploads a file, then submits a request for a pharmacy with the resulting
 * file name and posts a MessageResult.
 */
public class FileUploadJob extends BaseJob {

    private static final String TAG = "FileUploadJob";
    /**
     * Every instance shares this counter, and each construction increments it, so sequence is the
     * job's creation order. With jobs created as 1, 2 and 3, the counter reads 3 and only the
     * third passes the check in onRun.
     */
    private final static AtomicInteger jobCounter = new AtomicInteger(0);
    private final int sequence = jobCounter.incrementAndGet();

    private final String question;
    private final String filePath;
    private final int pharmacyId;
    private int retryCount;
    /**
     * Assigned at the start of each onRun and read later by postMultipart, so postMultipart may
     * only run after onRun has set it.
     */
    UploadApi uploadApi;

    public FileUploadJob(String question, String filePath, int pharmacyId) {
        this.question = question;
        this.filePath = filePath;
        this.pharmacyId = pharmacyId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this type does any work.
        if (sequence != jobCounter.get()) {
            // A superseded job returns without posting any MessageResult, so listeners hear
            // nothing for it.
            return;
        }
        retryCount++;
        uploadApi = ApiGenerator.createService(UploadApi.class);

        // These four text parts are built once here and passed unchanged into the submit call,
        // whether or not a file is uploaded.
        RequestBody case_id = RequestBody.create(MediaType.parse("multipart/form-data"),
                "10");
        // A question equal to the empty string is sent as the plain text no_question. Any other
        // value, including whitespace, is encrypted with CryptoUtils first. A null question throws
        // here before any request is made.
        RequestBody req_msg = question.equalsIgnoreCase("") ? RequestBody.create(MediaType.parse("multipart/form-data"),
                "no_question") : RequestBody.create(MediaType.parse("multipart/form-data"),
                CryptoUtils.encrypt(question));
        RequestBody req_desc = RequestBody.create(MediaType.parse("multipart/form-data"),
                "2");
        RequestBody pharmacyIdString = RequestBody.create(MediaType.parse("multipart/form-data"),
                String.valueOf(pharmacyId));

        SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        // Falls back to an empty token when none is stored, and the same value goes to both the
        // upload call and the submit call.
        String oldSessionToken = prefs.getString(AppConstants.ACCESS_TOKEN, "");

        // An empty path skips the upload and submits straight away with an empty name, which
        // postMultipart turns into no_image. A null path throws here.
        if (!filePath.equalsIgnoreCase("")) {
            File file = new File(filePath);
            RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"),
                    file);
            // The form field is named file and carries the file's own name, so /sdcard/report.jpg
            // is sent as report.jpg.
            MultipartBody.Part fileUploadPart = MultipartBody.Part
                    .createFormData("file", file.getName(), requestBody);

            Call<JsonObject> callHttp = uploadApi.uploadFile(oldSessionToken,fileUploadPart);

            // enqueue is asynchronous, so onRun returns while the upload is still in flight, and
            // the submit starts later from this callback.
            callHttp.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (response.body() != null) {
                        // Only HTTP 200 goes on. The Gson body is turned back into text and
                        // reparsed as an org.json object so that status and data can be read.
                        if (response.code() == 200) {
                            try {
                                JSONObject responseObj = new JSONObject(response.body().toString());

                                if (responseObj.has("status") && responseObj.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    // data holds the server's name for the stored file, which
                                    // becomes the filename part of the submit request.
                                    String fileName = responseObj.getString("data");

                                    // Chains the second request from inside this callback, reusing
                                    // the token and text parts captured in onRun.
                                    submitUpload(FileUploadJob.this, fileName, oldSessionToken, case_id, req_msg, req_desc, pharmacyIdString);
                                } else {
                                    EventBus.getDefault().post(new MessageResult(AppConstants.ERROR, null));
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                EventBus.getDefault().post(new MessageResult(AppConstants.ERROR, null));
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                                EventBus.getDefault().post(new MessageResult(AppConstants.ERROR, null));
                            }


                        }
                    } else if (response.errorBody() != null) {
                        // The error body is only tried as JSON. Whether it parses or not, the
                        // outcome is the same error event.
                        try {
                            try {
                                // When the error body parses as JSON, an error event is posted.
                                JSONObject jObjError = new JSONObject(response.errorBody().string());
                                EventBus.getDefault().post(new MessageResult(AppConstants.ERROR, null));

                            } catch (JSONException e) {
                                e.printStackTrace();

                                EventBus.getDefault().post(new MessageResult(AppConstants.ERROR, null));

                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                                EventBus.getDefault().post(new MessageResult(AppConstants.ERROR, null));

                            }
                        } catch (Exception e) {
                            e.getMessage();
                            EventBus.getDefault().post(new MessageResult(AppConstants.ERROR, null));

                        }
                    } else {
                        EventBus.getDefault().post(new MessageResult(AppConstants.ERROR, null));

                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    // Reached on network failure or when the call cannot be carried out. No retry
                    // is made.
                    EventBus.getDefault().post(new MessageResult(AppConstants.ERROR, null));

                }
            });
        } else {
            postMultipart("",oldSessionToken,case_id,req_msg,req_desc,pharmacyIdString);
        }
    }

    /**
     * Sends the submit request with fileName, or with the text no_image when fileName is empty. It
     * then decrypts and unwraps the reply and posts a MessageResult. It reads uploadApi, so onRun
     * must have set it first.
     */
    private void postMultipart(String fileName,String oldSessionToken,RequestBody case_id,RequestBody req_msg,RequestBody req_desc,RequestBody pharmacyIdString) {

        RequestBody filename;

        if (!fileName.equalsIgnoreCase("")) {
            filename = RequestBody.create(MediaType.parse("multipart/form-data"),
                    fileName);
        } else {
            filename = RequestBody.create(MediaType.parse("multipart/form-data"),
                    "no_image");
        }

        Call<ResponseBody> call2 = uploadApi.submitRequest(oldSessionToken, case_id, req_msg, filename, req_desc, pharmacyIdString);

        call2.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call2, Response<ResponseBody> response) {
                try {

                    // body() is null for non-2xx replies, and the NullPointerException that
                    // follows falls into the RuntimeException catch below as an error event.
                    String data = response.body().string();

                    String fileURL = decodeResponse(FileUploadJob.this, data);
                    // The decrypted text is a quoted JSON string. Removing every backslash and
                    // then the first and last characters leaves the object, so "{\"a\":1}" becomes
                    // {"a":1}. Text shorter than two characters makes substring throw, which also
                    // ends as an error event.
                    String cleanString = fileURL.replace("\\", "");

                    String cleanString2 = cleanString.substring(1, cleanString.length() - 1);

                    JSONObject responseObj = new JSONObject(cleanString2);

                    if (responseObj.has("status") && responseObj.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                        String status = responseObj.getString("status");

                        if (status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                            // data must be a JSON object, and a missing key or an array throws
                            // JSONException and posts an error. The event carries the status
                            // exactly as the server sent it, so its case may differ from
                            // AppConstants.SUCCESS.
                            JSONObject data2 = responseObj.getJSONObject("data");

                            MessageResult event = new MessageResult(status, data2);
                            EventBus.getDefault().post(event);
                        } else {
                            EventBus.getDefault().post(new MessageResult(AppConstants.ERROR, null));
                        }

                    } else {
                        EventBus.getDefault().post(new MessageResult(AppConstants.ERROR, null));
                    }

                } catch (IOException | JSONException | RuntimeException e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new MessageResult(AppConstants.ERROR, null));
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call2, Throwable t) {
                EventBus.getDefault().post(new MessageResult(AppConstants.ERROR, null));
            }
        });
    }

    /**
     * Drops every e, m, 1, q, x, c, n, !, j and y in either case, then reverses the rest. For
     * example, Rocket loses c and e to give Rokt, which is returned as tkoR. Empty input returns
     * an empty string.
     */
    private String stripAndReverse(String s) {

        String returnedString = "";

        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (!("e".equalsIgnoreCase(String.valueOf(ch)) ||
                    "m".equalsIgnoreCase(String.valueOf(ch)) ||
                    "1".equalsIgnoreCase(String.valueOf(ch)) ||
                    "q".equalsIgnoreCase(String.valueOf(ch)) ||
                    "x".equalsIgnoreCase(String.valueOf(ch)) ||
                    "c".equalsIgnoreCase(String.valueOf(ch)) ||
                    "n".equalsIgnoreCase(String.valueOf(ch)) ||
                    "!".equalsIgnoreCase(String.valueOf(ch)) ||
                    "j".equalsIgnoreCase(String.valueOf(ch)) ||
                    "y".equalsIgnoreCase(String.valueOf(ch)))) {
                returnedString += ch;
            }
        }

        StringBuffer buf = new StringBuffer(returnedString);
        buf = buf.reverse();
        return buf.toString();

    }

    /**
     * Takes the raw encrypted response body and returns RNCryptorNative's decryption of it, under
     * a key rebuilt on every call.
     */
    private String decryptResponse(String jsonObject) {

        // The key is the constant with filler characters removed, reversed.
        String key = stripAndReverse("RNCRYPTOR_KEY_PLACEHOLDER");

        RNCryptorNative mCryptor = new RNCryptorNative();
        return mCryptor.decrypt(jsonObject, key);
    }

    /**
     * Runs decryptResponse on the given job, so the anonymous callback can reach it through
     * FileUploadJob.this.
     */
    private static String decodeResponse(FileUploadJob fileUploadJob, String data) {
        String returnedString = fileUploadJob.decryptResponse(data);
        return returnedString;
    }

    /**
     * Bridges the upload callback to postMultipart on the given job, forwarding every argument
     * unchanged.
     */
    private static void submitUpload(FileUploadJob fileUploadJob, String fileName, String oldSessionToken, RequestBody case_id, RequestBody req_msg, RequestBody req_desc, RequestBody pharmacyIdString) {
        fileUploadJob.postMultipart(fileName,oldSessionToken,case_id,req_msg,req_desc,pharmacyIdString);

    }


    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
