/*
 * Holds one donation campaign decoded from a JSON object: a new instance starts with empty
 * strings, zero numbers and no subscription, and parseJson overwrites only the fields whose keys
 * are present and non-null. Amount limits come per currency (minLkr, maxLkr, minUsd, maxUsd)
 * beside the general minAmount and maxAmount, and names and descriptions come in three language
 * variants. A nested donationSubscription object is decoded by DonationSubscription.parseJson, and
 * setDonationSubscription can replace it afterwards.
 */
package app.model3;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Serializable as a whole, including the nested DonationSubscription, which implements
 * Serializable too.
 */
public class DonationCampaign implements Serializable {
    private static final String TAG = DonationCampaign.class.getSimpleName();
    private long                 id;
    private String               nameSi;
    private String               nameTa;
    private String               nameEn;
    private String               iconUrl;
    private String               textDescriptionSi;
    private String               textDescriptionTa;
    private String               textDescriptionEn;
    private String               imageUrl;
    private long                 startDate;
    private long                 endDate;
    private String               emails;
    private double               minAmount;
    private double               maxAmount;
    private double               lkrServiceFee;
    private String               bankAccountName;
    private String               bankAccountNumber;
    private String               bankCode;
    private String               lkrLink;
    private String               usdLink;
    private int                  recordStatus;
    private String               mobileNumber;
    private String               authorizationLetterUrl;
    private String               moreInfoUrl;
    private String               uniqueId;
    private double               minLkr;
    private double               maxLkr;
    private double               minUsd;
    private double               maxUsd;
    private long                 lastDonatedDate;
    private DonationSubscription donationSubscription;

    /**
     * donationSubscription is the only field left null, so callers of getDonationSubscription must
     * handle null until parseJson or the setter supplies an object.
     */
    public DonationCampaign() {
        id = 0;
        nameSi = "";
        nameTa = "";
        nameEn = "";
        iconUrl = "";
        textDescriptionSi = "";
        textDescriptionTa = "";
        textDescriptionEn = "";
        imageUrl = "";
        startDate = 0;
        endDate = 0;
        emails = "";
        minAmount = 0.0;
        maxAmount = 0.0;
        lkrServiceFee = 0.0;
        bankAccountName = "";
        bankAccountNumber = "";
        bankCode = "";
        lkrLink = "";
        usdLink = "";
        recordStatus = 0;
        mobileNumber = "";
        authorizationLetterUrl = "";
        moreInfoUrl = "";
        uniqueId = "";
        minLkr = 0.0;
        maxLkr = 0.0;
        minUsd = 0.0;
        maxUsd = 0.0;
        lastDonatedDate = 0;
        donationSubscription = null;
    }

    public String getAuthorizationLetterUrl() {
        return authorizationLetterUrl;
    }

    /**
     * Null unless the JSON carried a non-null donationSubscription object or
     * setDonationSubscription was given one.
     */
    public DonationSubscription getDonationSubscription() {
        return donationSubscription;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Filled from the JSON key lastDoantedDate, not lastDonatedDate; 0 when that key is absent or
     * null.
     */
    public long getLastDonatedDate() {
        return lastDonatedDate;
    }

    public String getLkrLink() {
        return lkrLink;
    }

    public double getMaxLkr() {
        return maxLkr;
    }

    public double getMaxUsd() {
        return maxUsd;
    }

    public double getMinLkr() {
        return minLkr;
    }

    public double getMinUsd() {
        return minUsd;
    }

    public String getMoreInfoUrl() {
        return moreInfoUrl;
    }

    public String getNameEn() {
        return nameEn;
    }

    public String getNameSi() {
        return nameSi;
    }

    public String getNameTa() {
        return nameTa;
    }

    public String getTextDescriptionEn() {
        return textDescriptionEn;
    }

    public String getTextDescriptionSi() {
        return textDescriptionSi;
    }

    public String getTextDescriptionTa() {
        return textDescriptionTa;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * Reads keys in the order written, each guarded by has and isNull, all inside one try block,
     * and returns this for chaining. A failing read stops the rest: if startDate holds a
     * non-numeric string, getLong throws, the catch swallows it, and endDate through
     * lastDonatedDate keep their prior values, while the names and descriptions read before it
     * stay set. A null json makes the first has call throw, which is caught too, leaving the
     * object unchanged. Nothing is reset first, so a second call keeps values for keys the new
     * JSON omits.
     */
    public DonationCampaign parseJson(JSONObject json) {
        try {
            if (json.has("id") && !json.isNull("id")) {
                // The id is read with getLong, so an id beyond the int range is kept as sent.
                id = json.getLong("id");
            }

            if (json.has("nameSi") && !json.isNull("nameSi")) {
                nameSi = json.getString("nameSi");
            }

            if (json.has("nameTa") && !json.isNull("nameTa")) {
                nameTa = json.getString("nameTa");
            }

            if (json.has("nameEn") && !json.isNull("nameEn")) {
                nameEn = json.getString("nameEn");
            }

            if (json.has("iconUrl") && !json.isNull("iconUrl")) {
                iconUrl = json.getString("iconUrl");
            }

            if (json.has("textDescriptionSi") && !json.isNull("textDescriptionSi")) {
                textDescriptionSi = json.getString("textDescriptionSi");
            }

            if (json.has("textDescriptionEn") && !json.isNull("textDescriptionEn")) {
                textDescriptionEn = json.getString("textDescriptionEn");
            }

            if (json.has("textDescriptionTa") && !json.isNull("textDescriptionTa")) {
                textDescriptionTa = json.getString("textDescriptionTa");
            }

            if (json.has("imageUrl") && !json.isNull("imageUrl")) {
                imageUrl = json.getString("imageUrl");
            }

            if (json.has("startDate") && !json.isNull("startDate")) {
                startDate = json.getLong("startDate");
            }

            if (json.has("endDate") && !json.isNull("endDate")) {
                endDate = json.getLong("endDate");
            }

            if (json.has("emails") && !json.isNull("emails")) {
                emails = json.getString("emails");
            }

            if (json.has("minAmount") && !json.isNull("minAmount")) {
                minAmount = json.getDouble("minAmount");
            }

            if (json.has("maxAmount") && !json.isNull("maxAmount")) {
                maxAmount = json.getDouble("maxAmount");
            }

            if (json.has("lkrServiceFee") && !json.isNull("lkrServiceFee")) {
                lkrServiceFee = json.getDouble("lkrServiceFee");
            }

            if (json.has("bankAccountName") && !json.isNull("bankAccountName")) {
                bankAccountName = json.getString("bankAccountName");
            }

            if (json.has("bankAccountNumber") && !json.isNull("bankAccountNumber")) {
                bankAccountNumber = json.getString("bankAccountNumber");
            }

            if (json.has("bankCode") && !json.isNull("bankCode")) {
                bankCode = json.getString("bankCode");
            }

            if (json.has("lkrLink") && !json.isNull("lkrLink")) {
                lkrLink = json.getString("lkrLink");
            }

            if (json.has("usdLink") && !json.isNull("usdLink")) {
                usdLink = json.getString("usdLink");
            }

            if (json.has("recordStatus") && !json.isNull("recordStatus")) {
                recordStatus = json.getInt("recordStatus");
            }

            if (json.has("mobileNumber") && !json.isNull("mobileNumber")) {
                mobileNumber = json.getString("mobileNumber");
            }

            if (json.has("authorizationLetterUrl") && !json.isNull("authorizationLetterUrl")) {
                authorizationLetterUrl = json.getString("authorizationLetterUrl");
            }

            if (json.has("moreInfoUrl") && !json.isNull("moreInfoUrl")) {
                moreInfoUrl = json.getString("moreInfoUrl");
            }

            if (json.has("uniqueId") && !json.isNull("uniqueId")) {
                uniqueId = json.getString("uniqueId");
            }

            if (json.has("minLkr") && !json.isNull("minLkr")) {
                minLkr = json.getDouble("minLkr");
            }

            if (json.has("maxLkr") && !json.isNull("maxLkr")) {
                maxLkr = json.getDouble("maxLkr");
            }

            if (json.has("minUsd") && !json.isNull("minUsd")) {
                minUsd = json.getDouble("minUsd");
            }

            if (json.has("maxUsd") && !json.isNull("maxUsd")) {
                maxUsd = json.getDouble("maxUsd");
            }

            // The nested parseJson catches its own errors, so here only getJSONObject can throw,
            // when the value is not an object; that skips lastDonatedDate, which is read after
            // this block. A parsed object replaces any subscription set earlier through the
            // setter.
            if (json.has("donationSubscription") && !json.isNull("donationSubscription")) {
                donationSubscription = new DonationSubscription().parseJson(
                        json.getJSONObject("donationSubscription"));
            }

            // The key is spelled lastDoantedDate; a payload that sends only lastDonatedDate is not
            // read, and the field keeps its prior value, 0 on a fresh instance.
            if (json.has("lastDoantedDate") && !json.isNull("lastDoantedDate")) {
                lastDonatedDate = json.getLong("lastDoantedDate");
            }
        } catch (Exception ignored) {
        }
        // Returned even after a swallowed exception, so the caller cannot tell a partial parse
        // from a full one.
        return this;
    }

    /**
     * Replaces the subscription outright, null included; a later parseJson whose JSON has a
     * non-null donationSubscription replaces it again.
     */
    public void setDonationSubscription(DonationSubscription donationSubscription) {
        this.donationSubscription = donationSubscription;
    }
}
