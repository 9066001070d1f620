/*
 * Downloads a PDF over HTTP GET into the public Downloads directory and reports the outcome
 * through DownloadCallback. The constructor starts an AsyncTask at once. onPreExecute shows a
 * modal progress dialog, doInBackground sends the request with a stored token and streams the body
 * into a new timestamped file, and onPostExecute dismisses the dialog and calls the callback. The
 * inner task and the outer object share fileName and progressDialog.
 */
package com.zenvinix.mobile.custom;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;

import app.config.AppConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class ReceiptPdfDownloader {
    private static final String TAG = "Download Task";
    private final Context context;
    /**
     * Set on the background thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns.
     */
    private String fileName = "";
    private final DownloadCallback callback;
    private String url;
    private String baseName;
    private ProgressDialog progressDialog;

    /**
     * Creating the object is what starts the download, and no method has to be called afterward.
     * AsyncTask requires execute to run on the main thread, so construct it there.
     */
    public ReceiptPdfDownloader(Context context, String url, String baseName, DownloadCallback callback) {

        this.context = context;
        this.callback = callback;
        this.url = url;
        this.baseName = baseName;
        new DownloadAsyncTask().execute();
    }

    private class DownloadAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * A null value at onPostExecute means the download failed, and a non-null value means the
         * file was written.
         */
        File outputFile = null;

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                URL downloadUrl = new URL(url);
                HttpURLConnection c = (HttpURLConnection) downloadUrl.openConnection();
                // The token comes from private shared preferences and is sent under the header
                // name held in AppConstants.AUTHORIZATION.
                SharedPreferences shared = context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
                String token = shared.getString(AppConstants.ACCESS_TOKEN, "");
                c.addRequestProperty(AppConstants.AUTHORIZATION, token);
                c.addRequestProperty("Content-Type", "application/pdf");
                c.setRequestMethod("GET");
                c.connect();
                c.getResponseCode();


                // The millisecond suffix makes each name differ. For example, base name receipt at
                // time 123456789 gives receipt_123456789.pdf.
                fileName = baseName + "_" + new Date().getTime() + ".pdf";
                outputFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
                if (!outputFile.exists()) {
                    outputFile.createNewFile();
                }


                // Each finally closes its own stream even when a read or write throws. The input
                // stream closes first, then the file.
                FileOutputStream fos = new FileOutputStream(outputFile);
                try {
                    InputStream is = c.getInputStream();
                    try {
                        byte[] buffer = new byte[1024];
                        int count = 0;
                        // read returns -1 at end of stream, and only the count bytes actually read are
                        // written.
                        while ((count = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, count);
                        }
                    } finally {
                        is.close();
                    }
                } finally {
                    fos.close();
                }

            } catch (Exception e) {
                progressDialog.dismiss();
                e.printStackTrace();
                // Clearing the file here sends onPostExecute down the failure path, even if bytes
                // were already written.
                outputFile = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if (outputFile != null) {
                    progressDialog.dismiss();
                    callback.onSuccess(outputFile, fileName);
                } else {

                    // On failure, the dialog stays up for 3000 ms before it is dismissed and
                    // onFailure runs. On success, the callback runs immediately.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();
                            callback.onFailure();
                        }
                    }, 3000);

                }
            } catch (Exception e) {
                e.printStackTrace();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        progressDialog.dismiss();
                        callback.onFailure();
                    }
                }, 3000);
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the dialog exists by the time the
            // later steps dismiss it. setCancelable(false) keeps the user from closing it
            // mid-download.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Downloading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    public interface DownloadCallback {
        void onSuccess(File pdf, String fileName);

        void onFailure();
    }

}
