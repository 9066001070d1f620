package app.ewa.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * An employer enrolled in earned wage access: its id, the e-mail domain its employees register
 * with, and its logo's file name.
 */
public class CompanyDetails implements Serializable {
    private long companyId;
    private String emailDomain = "";
    private String logoImage = "";

    public long getCompanyId() {
        return companyId;
    }

    public String getEmailDomain() {
        return emailDomain;
    }

    public String getLogoImage() {
        return logoImage;
    }

    /**
     * Absent or null keys keep their defaults; a wrong-typed value stops the parse there.
     */
    public CompanyDetails fromJson(JSONObject json) {
        try {
            if (json.has("id") && !json.isNull("id"))
                this.companyId = json.getLong("id");
            if (json.has("emailDomain") && !json.isNull("emailDomain"))
                this.emailDomain = json.getString("emailDomain");
            if (json.has("logoImage") && !json.isNull("logoImage"))
                this.logoImage = json.getString("logoImage");
        } catch (Exception ignored) {

        }
        return this;
    }
}
