/*
 * Fetches the signed-in user's profile over HTTP, passes the response body through
 * CryptoUtils.decrypt, copies the profile fields into the app's private SharedPreferences, and
 * reports the outcome as a JsonLabel on the default EventBus. Each instance takes a sequence
 * number from a shared static counter, so that of several queued instances only the newest one
 * sends the request. onRun does all the work: it builds the request with the stored access token
 * and branches on the response's status or error field. On an invalid-token error it refreshes the
 * token through refreshAuthToken and calls itself once more, counting passes in retryCount.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.JsonLabel;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subscribers tell outcomes apart by the JsonLabel's second argument: SUCCESS with the data
 * object, ERROR, INVALID_TOKEN or TEMPORARILY_UNAVAILABLE, or null when an exception was caught.
 */
public class FetchProfileJob extends BaseJob {

   private static final String TAG = "FetchProfileJob";

   /**
    * prefs is assigned on every run before it is read, and editor is assigned only once a success
    * response is being stored.
    */
   private SharedPreferences prefs;
   private SharedPreferences.Editor editor;
   /**
    * Counts passes through onRun on this instance, including the recursive pass after a token
    * refresh. It starts at 0 and is never reset.
    */
   private int retryCount;

   /**
    * Shared by every instance of this class in the process; it counts constructions and is never
    * decremented.
    */
   private final static AtomicInteger instanceCounter = new AtomicInteger(0);
   /**
    * Fixed at construction: the first instance gets 1, the second 2, and so on, so the newest
    * instance's jobId equals the counter's current value.
    */
   private final int jobId = instanceCounter.incrementAndGet();

   @Override
   public void onAdded() {
   }

   @Override
   public void onRun() throws Throwable {
      // Only the most recently created instance does the request
      if (instanceCounter.get() != 0 && jobId != instanceCounter.get()) {
         return;
      }
      // Incremented before the request, so the first pass sees 1 and a recursive pass after a
      // token refresh sees 2.
      retryCount++;

      try {
         // A new client with 60-second connect, read and write timeouts is built on every pass,
         // including the recursive one.
         OkHttpClient okHttpClient = new OkHttpClient.Builder()
                 .connectTimeout(60, TimeUnit.SECONDS)
                 .readTimeout(60, TimeUnit.SECONDS)
                 .writeTimeout(60, TimeUnit.SECONDS)
                 .build();

         prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
         // The request sends the device id from CryptoUtils as the device_uuid query parameter. It
         // sends the stored ACCESS_TOKEN as the authorization header, or an empty string when no
         // token is stored.
         String url = AppConstants.BASE_URL + AppConstants.PROFILE_API + "?device_uuid=" + CryptoUtils.getDeviceId(getApplicationContext());
         // The whole body is read as a string and decrypted before any check. Any exception while
         // calling, reading or decrypting reaches the outer handler, which posts JsonLabel(null,
         // null).
         String json = CryptoUtils.decrypt(okHttpClient
                 .newCall(new Request.Builder()
                         .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                         .get()
                         .url(url)
                         .build())
                 .execute()
                 .body()
                 .string());

         Log.d(TAG, "PROFILE_API url: " + url);
         Log.d(TAG, "PROFILE_API Response: " + json);

         if (json != null) {
            // The marker is searched for anywhere in the decrypted text before JSON parsing, and a
            // match is reported with the TEMPORARILY_UNAVAILABLE label.
            if (!json.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
               try {
                  JSONObject response = new JSONObject(json);

                  // Only a status equal to SUCCESS, ignoring case, stores the profile; any other
                  // status posts ERROR. Replies without a status are checked for an invalid-token
                  // error further down.
                  if (response.has("status")) {
                     String status = response.getString("status");
                     if (status != null && status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                        // getJSONObject throws if data is absent, which lands in the catch below
                        // and posts JsonLabel(null, null) with nothing committed.
                        JSONObject data = response.getJSONObject("data");

                        //Encrypted
                        String phoneNumber = CryptoUtils.decrypt(data.getString("phoneNumber"));
                        // Like phoneNumber, the id field arrives encrypted inside the already
                        // decrypted body, so it goes through decrypt a second time.
                        String id = CryptoUtils.decrypt(data.getString("id"));

                        // All writes collect in one editor and reach storage only at commit below.
                        // A required field that fails before then leaves the stored profile
                        // unchanged.
                        editor = prefs.edit();
                        editor.putString(AppConstants.USER_MOBILE_NUMBER, phoneNumber);
                        editor.putString("USER_ID", id);

                        // email falls back to an empty string when missing or JSON null. The next
                        // five fields have no fallback, so a missing one throws and abandons the
                        // whole update.
                        String email = (data.has("email") && (!data.isNull("email"))) ? data.getString("email") : "";
                        Boolean emailVerifed = data.getBoolean("emailVerifed");
                        Boolean passwordEntered = data.getBoolean("userEnteredPassword");
                        int securityOption = data.getInt("securityOption");
                        String imageUrl = data.getString("imageUrl");
                        String role = data.getString("role");

                        // A missing or null countryCode stores the fixed default shown.
                        if ((data.has("countryCode")) && (!data.isNull("countryCode"))) {
                           editor.putString(AppConstants.COUNTRY_CODE, data.getString("countryCode"));
                        } else {
                           editor.putString(AppConstants.COUNTRY_CODE, "+94");
                        }

                        // These checks test only has, so a key present with a JSON null value
                        // reaches getBoolean, which throws into the outer catch.
                        if ((data.has(AppConstants.SHOW_LOANS))) {
                           editor.putBoolean(AppConstants.SHOW_LOANS, data.getBoolean(AppConstants.SHOW_LOANS));
                        } else {
                           editor.putBoolean(AppConstants.SHOW_LOANS, false);
                        }

                        if ((data.has(AppConstants.FIRST_TIME_INAPP_LOAN))) {
                           editor.putBoolean(AppConstants.FIRST_TIME_INAPP_LOAN, data.getBoolean(AppConstants.FIRST_TIME_INAPP_LOAN));
                        } else {
                           editor.putBoolean(AppConstants.FIRST_TIME_INAPP_LOAN, false);
                        }

                        if ((data.has(AppConstants.SHOW_INAPP_CREDIT_LOAN))) {
                           editor.putBoolean(AppConstants.SHOW_INAPP_CREDIT_LOAN, data.getBoolean(AppConstants.SHOW_INAPP_CREDIT_LOAN));
                        } else {
                           editor.putBoolean(AppConstants.SHOW_INAPP_CREDIT_LOAN, false);
                        }

                        if ((data.has(AppConstants.INAPP_CREDIT_LOAN_ACTIVE))) {
                           editor.putBoolean(AppConstants.INAPP_CREDIT_LOAN_ACTIVE, data.getBoolean(AppConstants.INAPP_CREDIT_LOAN_ACTIVE));
                        } else {
                           editor.putBoolean(AppConstants.INAPP_CREDIT_LOAN_ACTIVE, false);
                        }

                        if ((data.has(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS))) {
                           editor.putString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, data.getString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS));
                        } else {
                           // When absent, null is put for this key, and on Android putString with
                           // null removes the key.
                           editor.putString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, null);
                        }

                        if ((data.has(AppConstants.FIRST_TIME_MONEY_TRANSFER))) {
                           editor.putBoolean(AppConstants.FIRST_TIME_MONEY_TRANSFER, data.getBoolean(AppConstants.FIRST_TIME_MONEY_TRANSFER));
                        } else {
                           editor.putBoolean(AppConstants.FIRST_TIME_MONEY_TRANSFER, false);
                        }

                        // This key has no else branch, so when it is absent the previously stored
                        // value stays.
                        if (data.has("walletTopUpRequestEnabled")) {
                           editor.putBoolean("walletTopUpRequestEnabled", data.getBoolean("walletTopUpRequestEnabled"));
                        }

                        // The menu list is stored as its raw string, and a missing or null value
                        // clears it to empty.
                        if ((data.has("dashboardMenuItemList")) && (!data.isNull("dashboardMenuItemList"))) {
                           editor.putString("dashboardMenuItemList", data.getString("dashboardMenuItemList"));
                        } else {
                           editor.putString("dashboardMenuItemList", "");
                        }

                        if (data.has("hasAddedAccountToReceiveMoney")) {
                           editor.putBoolean("hasAddedAccountToReceiveMoney", data.getBoolean("hasAddedAccountToReceiveMoney"));
                        } else {
                           editor.putBoolean("hasAddedAccountToReceiveMoney", false);
                        }

                        if (data.has("cardPaymentAddtionalCostReminder")) {
                           editor.putInt("cardPaymentAddtionalCostReminder", data.getInt("cardPaymentAddtionalCostReminder"));
                        } else {
                           editor.putInt("cardPaymentAddtionalCostReminder", 0);
                        }

                        editor.putString(AppConstants.USER_IMAGE_URL, imageUrl);
                        editor.putString(AppConstants.USER_ROLE, role);
                        editor.putString(AppConstants.USER_EMAIL, email);
                        editor.putBoolean(AppConstants.USER_EMAIL_VERIFIED, emailVerifed);
                        editor.putBoolean(AppConstants.USER_ENTERED_PASSWORD, passwordEntered);
                        editor.putInt(AppConstants.USER_SECURITY_OPTION, securityOption);

                        // The array is stored as JSON text. A failure reading it is swallowed so
                        // the rest of the profile is still saved, and a missing key leaves earlier
                        // stored options in place.
                        if ((data.has("paymentOptions")) && (!data.isNull("paymentOptions"))) {
                           try {
                              JSONArray paymentOptionsArray = data.getJSONArray("paymentOptions");
                              editor.putString("USER_PAYMENT_OPTIONS", paymentOptionsArray.toString());
                           } catch (Exception ignored) {
                           }

                        }
                        // A missing name makes getString throw, which abandons the update before
                        // commit.
                        String name = data.getString("name");
                        if (name != null) {
                           editor.putString(AppConstants.USER_NAME, name);
                        }

                        if ((data.has(AppConstants.isSMHEnabled)) && (!data.isNull(AppConstants.isSMHEnabled))) {
                           editor.putBoolean(AppConstants.isSMHEnabled, data.getBoolean(AppConstants.isSMHEnabled));
                        } else {
                           editor.putBoolean(AppConstants.isSMHEnabled, false);
                        }

                        // Every field in this block is optional. The first exception inside it
                        // skips the block's remaining fields, but values already put, including
                        // those above, are still committed.
                        try {
                           // Fields here without an else branch keep their previously stored value
                           // when absent or null, rather than being reset.
                           if ((data.has("showDashboardOverlay")) && (!data.isNull("showDashboardOverlay"))) {
                              editor.putBoolean("showDashboardOverlay", data.getBoolean("showDashboardOverlay"));
                           }

                           if ((data.has("dashboardOverlayMessageEn")) && (!data.isNull("dashboardOverlayMessageEn"))) {
                              editor.putString("dashboardOverlayMessageEn", data.getString("dashboardOverlayMessageEn"));
                           }

                           if ((data.has("dashboardOverlayMessageSi")) && (!data.isNull("dashboardOverlayMessageSi"))) {
                              editor.putString("dashboardOverlayMessageSi", data.getString("dashboardOverlayMessageSi"));
                           }

                           if ((data.has("dashboardOverlayMessageTa")) && (!data.isNull("dashboardOverlayMessageTa"))) {
                              editor.putString("dashboardOverlayMessageTa", data.getString("dashboardOverlayMessageTa"));
                           }

                           if ((data.has("dashboardOverlayType")) && (!data.isNull("dashboardOverlayType"))) {
                              editor.putInt("dashboardOverlayType", data.getInt("dashboardOverlayType"));
                           }

                           if ((data.has("ezcashNumber")) && (!data.isNull("ezcashNumber"))) {
                              editor.putString("ezcashNumber", data.getString("ezcashNumber"));
                           }

                           if ((data.has("pbUser")) && (!data.isNull("pbUser"))) {
                              editor.putBoolean("pbUser", data.getBoolean("pbUser"));
                           }

                           if ((data.has("jpReloadServiceFeeEnabled")) && (!data.isNull("jpReloadServiceFeeEnabled"))) {
                              editor.putBoolean("jpReloadServiceFeeEnabled", data.getBoolean("jpReloadServiceFeeEnabled"));
                           } else {
                              editor.putBoolean("jpReloadServiceFeeEnabled", false);
                           }

                           if ((data.has("marketplaceShopRequested")) && (!data.isNull("marketplaceShopRequested"))) {
                              editor.putBoolean("marketplaceShopRequested", data.getBoolean("marketplaceShopRequested"));
                           } else {
                              editor.putBoolean("marketplaceShopRequested", false);
                           }

                           if ((data.has("marketplaceShopAdded")) && (!data.isNull("marketplaceShopAdded"))) {
                              editor.putBoolean("marketplaceShopAdded", data.getBoolean("marketplaceShopAdded"));
                           } else {
                              editor.putBoolean("marketplaceShopAdded", false);
                           }

                           if ((data.has("freePostAvailable")) && (!data.isNull("freePostAvailable"))) {
                              editor.putBoolean("freePostAvailable", data.getBoolean("freePostAvailable"));
                           } else {
                              editor.putBoolean("freePostAvailable", false);
                           }

                           if ((data.has("cardPaymentAddtionalCostReminder")) && (!data.isNull("cardPaymentAddtionalCostReminder"))) {
                              editor.putInt("cardPaymentAddtionalCostReminder", data.getInt("cardPaymentAddtionalCostReminder"));
                           }

                           if ((data.has("ewaCompanyId")) && (!data.isNull("ewaCompanyId"))) {
                              editor.putInt("ewaCompanyId", data.getInt("ewaCompanyId"));
                           } else {
                              editor.putInt("ewaCompanyId", 0);
                           }

                           if (data.has("ongoingInAppCredit") && (!data.isNull("ongoingInAppCredit"))) {
                              Log.d(TAG, "hasOngoingInApp: " + data.getBoolean("ongoingInAppCredit"));
                              editor.putBoolean("ongoingInAppCredit", data.getBoolean("ongoingInAppCredit"));
                           }

                           // Only the first entry of userJobs is read. An empty or missing list
                           // resets USER_JOB_ID to 0 but leaves the stored pharmacy name and
                           // online status as they were.
                           if (data.has("userJobs") && (!data.isNull("userJobs"))) {
                              JSONArray jobArray = data.getJSONArray("userJobs");
                              if(jobArray.length() > 0) {
                                 // The cast throws if the first element is not an object, which
                                 // ends the optional block.
                                 JSONObject job = (JSONObject) jobArray.get(0);
                                 if (job.has("profileJob") && (!job.isNull("profileJob"))) {
                                    JSONObject profileJob = job.getJSONObject("profileJob");
                                    if (profileJob.has("id") && (!profileJob.isNull("id"))) {
                                       editor.putInt(AppConstants.USER_JOB_ID, profileJob.getInt("id"));
                                    }
                                 }
                                 if (job.has("additionalDataField1") && (!job.isNull("additionalDataField1"))) {
                                    editor.putString(AppConstants.USER_JOB_PHARMACY_NAME, job.getString("additionalDataField1"));
                                 }
                                 if (job.has("online") && (!job.isNull("online"))) {
                                    editor.putBoolean(AppConstants.USER_JOB_ONLINE_STATUS, job.getBoolean("online"));
                                 }
                              } else {
                                 editor.putInt(AppConstants.USER_JOB_ID, 0);
                              }
                           } else {
                              editor.putInt(AppConstants.USER_JOB_ID, 0);
                           }
                        } catch (Exception ignored) {
                        }

                        // This flag is cleared only on the success path.
                        editor.putBoolean(AppConstants.IS_FIRST_TIME_LOGIN, false);
                        // commit writes synchronously before the post, so a subscriber reacting to
                        // the SUCCESS label reads the new values.
                        editor.commit();
                        // The label carries the data object as parsed, so phoneNumber and id in it
                        // are still in their encrypted form.
                        EventBus.getDefault().post(new JsonLabel(data, AppConstants.SUCCESS));
                     } else {
                        EventBus.getDefault().post(new JsonLabel(null, AppConstants.ERROR));
                     }
                  } else if (response.has("error") && response.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                     // On the first pass retryCount is 1, so an invalid-token reply allows one
                     // refresh and a second pass. If that pass also gets an invalid token,
                     // retryCount is 2 and ERROR is posted instead.
                     if (retryCount < 2) {
                        // Refresh the token and run again
                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                        // A null refresh result or a non-SUCCESS status posts INVALID_TOKEN
                        // without rerunning.
                        if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                           // The recursive pass repeats the newest-instance check, builds a new
                           // client and re-reads the access token from preferences. It posts its
                           // own event, so this pass posts nothing more.
                           onRun();
                        } else {
                           EventBus.getDefault().post(new JsonLabel(null, AppConstants.INVALID_TOKEN));
                        }
                     } else {
                        EventBus.getDefault().post(new JsonLabel(null, AppConstants.ERROR));
                     }
                  } else {
                     // A reply with neither a status nor an invalid-token error counts as ERROR.
                     EventBus.getDefault().post(new JsonLabel(null, AppConstants.ERROR));
                  }
               } catch (Exception e) {
                  e.printStackTrace();
                  // Parsing and storage failures are reported with a null label, which is distinct
                  // from ERROR.
                  EventBus.getDefault().post(new JsonLabel( null, null));
               }
            } else {
               EventBus.getDefault().post(new JsonLabel( null, AppConstants.TEMPORARILY_UNAVAILABLE));
            }
         } else {
            EventBus.getDefault().post(new JsonLabel( null, AppConstants.ERROR));
         }
      } catch (Exception ex) {
         EventBus.getDefault().post(new JsonLabel( null, null));
      }
   }

   @Override
   protected void onCancel(int cancelReason, Throwable throwable) {
   }

   @Override
   protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
      // onRun catches every Exception itself, so a Throwable reaches here only if it is not an
      // Exception.
      return null;
   }
}
