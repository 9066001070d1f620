// Stand-in for Branch Android SDK io.branch.referral.Branch (unserved): answers sessions with the link data it is given and keeps the links it made.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Branch {

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }

    private static Branch instance;
    private static JSONObject pendingLinkData;
    static final Map<String, JSONObject> createdLinks = new HashMap<>();

    private JSONObject latestParams = new JSONObject();
    private JSONObject firstParams;
    private String identity;
    private final Map<String, String> requestMetadata = new HashMap<>();

    private Branch() {
    }

    public static void enableLogging() {
    }

    public static synchronized Branch getAutoInstance(Context context) {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    public static synchronized Branch getInstance() {
        return instance;
    }

    public static InitSessionBuilder sessionBuilder(Activity activity) {
        return new InitSessionBuilder(activity);
    }

    /** Stand-in hook: the link data the next session reports, as if the app was opened from that link. */
    public static synchronized void setPendingLinkData(JSONObject linkData) {
        pendingLinkData = linkData;
    }

    public JSONObject getLatestReferringParams() {
        return latestParams;
    }

    public JSONObject getFirstReferringParams() {
        return firstParams == null ? new JSONObject() : firstParams;
    }

    public void setIdentity(String userIdentity) {
        identity = userIdentity;
    }

    public void setRequestMetadata(String key, String value) {
        requestMetadata.put(key, value);
    }

    /** Stand-in hook: remembers a link made by BranchUniversalObject so a session opened from it reports its data. */
    public static synchronized void registerLink(String url, JSONObject data) {
        createdLinks.put(url, data);
    }

    /** Link data: the pending data if set, else the data of a link made here, plus the link and its query. */
    private JSONObject openSession(Uri data) throws JSONException {
        JSONObject params = new JSONObject();
        JSONObject linkData;
        synchronized (Branch.class) {
            linkData = pendingLinkData;
            pendingLinkData = null;
            if (linkData == null && data != null) {
                linkData = createdLinks.get(data.toString());
            }
        }
        if (linkData != null) {
            for (Iterator<String> keys = linkData.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, linkData.get(key));
            }
        }
        if (data != null && data.isHierarchical()) {
            if (!params.has("~referring_link")) {
                params.put("~referring_link", data.toString());
            }
            for (String name : data.getQueryParameterNames()) {
                if (!params.has(name)) {
                    params.put(name, data.getQueryParameter(name));
                }
            }
        }
        boolean clicked = linkData != null || data != null;
        params.put("+clicked_branch_link", clicked);
        params.put("+is_first_session", firstParams == null);
        latestParams = params;
        if (firstParams == null) {
            firstParams = params;
        }
        return params;
    }

    public static class InitSessionBuilder {
        private final Activity activity;
        private BranchReferralInitListener callback;
        private Uri data;

        InitSessionBuilder(Activity activity) {
            this.activity = activity;
        }

        public InitSessionBuilder withCallback(BranchReferralInitListener callback) {
            this.callback = callback;
            return this;
        }

        public InitSessionBuilder withData(Uri data) {
            this.data = data;
            return this;
        }

        public void init() {
            start();
        }

        public void reInit() {
            start();
        }

        private void start() {
            final Branch branch = getAutoInstance(activity);
            final Uri uri = data != null ? data : (activity.getIntent() != null ? activity.getIntent().getData() : null);
            // The real SDK answers after a network round trip; the answer comes on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    JSONObject params;
                    BranchError error = null;
                    try {
                        params = branch.openSession(uri);
                    } catch (JSONException e) {
                        params = new JSONObject();
                        error = new BranchError(e.getMessage(), BranchError.ERR_BRANCH_INIT_FAILED);
                    }
                    if (callback != null) {
                        callback.onInitFinished(params, error);
                    }
                }
            });
        }
    }
}
