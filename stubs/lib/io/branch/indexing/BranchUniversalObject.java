// Stand-in for Branch Android SDK io.branch.indexing.BranchUniversalObject (unserved): builds a short link from the object and its link properties.
package io.branch.indexing;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

public class BranchUniversalObject {

    public enum CONTENT_INDEX_MODE { PUBLIC }

    static final String LINK_BASE = "https://app.link/";

    private String canonicalIdentifier;
    private String title;
    private CONTENT_INDEX_MODE indexMode = CONTENT_INDEX_MODE.PUBLIC;
    private ContentMetadata metadata = new ContentMetadata();

    public BranchUniversalObject setCanonicalIdentifier(String canonicalIdentifier) {
        this.canonicalIdentifier = canonicalIdentifier;
        return this;
    }

    public BranchUniversalObject setTitle(String title) {
        this.title = title;
        return this;
    }

    public BranchUniversalObject setContentIndexingMode(CONTENT_INDEX_MODE indexMode) {
        this.indexMode = indexMode;
        return this;
    }

    public BranchUniversalObject setContentMetadata(ContentMetadata metadata) {
        this.metadata = metadata;
        return this;
    }

    /**
     * The link is https://app.link/ followed by the canonical identifier; its data (the custom
     * metadata, title, channel and feature) is what a session opened from it reports.
     */
    public void generateShortUrl(Context context, LinkProperties linkProperties, final Branch.BranchLinkCreateListener callback) {
        String url = null;
        BranchError error = null;
        if (canonicalIdentifier == null || canonicalIdentifier.isEmpty()) {
            error = new BranchError("Trouble creating a URL: no canonical identifier.", -105);
        } else {
            url = LINK_BASE + Uri.encode(canonicalIdentifier);
            try {
                JSONObject data = new JSONObject();
                for (Map.Entry<String, String> entry : metadata.getCustomMetadata().entrySet()) {
                    data.put(entry.getKey(), entry.getValue());
                }
                data.put("$canonical_identifier", canonicalIdentifier);
                data.put("$og_title", title);
                data.put("$publicly_indexable", indexMode == CONTENT_INDEX_MODE.PUBLIC);
                if (linkProperties != null) {
                    data.put("~channel", linkProperties.getChannel());
                    data.put("~feature", linkProperties.getFeature());
                }
                data.put("~referring_link", url);
                Branch.registerLink(url, data);
            } catch (JSONException e) {
                url = null;
                error = new BranchError(e.getMessage(), -105);
            }
        }
        final String result = url;
        final BranchError resultError = error;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onLinkCreate(result, resultError);
                }
            });
        }
    }
}
