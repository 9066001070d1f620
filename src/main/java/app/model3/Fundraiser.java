/*
 * Holds one fundraiser decoded from a JSON object: bank details, target, current and pending USD
 * amounts, names and descriptions in three language variants, per-currency limits, a join-request
 * status, an admin flag, a share link and a list of Donor objects. The constructor sets empty
 * strings, zeros, false and an empty list. parseJson fills only keys that are present and non-null
 * and hands each donor entry to Donor.parseJson. setUniqueId lets a caller set the identifier
 * before or after parsing.
 */
package app.model3;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serializable along with its ArrayList of Donor, whose elements implement Serializable too.
 */
public class Fundraiser implements Serializable {
    private static final String TAG = Fundraiser.class.getSimpleName();
    private long       id;
    private String     bankAccountNumber;
    private String     bankCode;
    private String     bankAccountName;
    private String     bankBranch;
    /**
     * Kept as a string read with getString, whereas DonationCampaign stores its endDate as a long.
     */
    private String     endDate;
    private double     targetAmount;
    private double     currentAmount;
    private double pendingUsdAmount;
    private String     nameEn;
    private String     nameSi;
    private String     nameTa;
    private String     descriptionEn;
    private String     descriptionSi;
    private String     descriptionTa;
    private String     imageUrl;
    private String introVideoUrl;
    private String     organizerName;
    private int        type;
    private double     maxUsd;
    private double maxLkr;
    private double minLkr;
    private double     minUsd;
    private String     uniqueId;
    private int        joinRequestStatus;
    private boolean    admin;
    private String     shareLink;

    /**
     * Created once in the constructor and only ever appended to by parseJson; getTop3Donors hands
     * out this same list, so changes a caller makes to it show up in this object.
     */
    private ArrayList<Donor> top3Donors;

    /**
     * Strings start as "" and the donor list as empty, so getters return non-null values unless
     * setUniqueId is given null.
     */
    public Fundraiser() {
        id = 0;
        bankAccountNumber = "";
        bankCode = "";
        bankAccountName = "";
        bankBranch = "";
        endDate = "";
        targetAmount = 0;
        currentAmount = 0;
        pendingUsdAmount = 0.0;
        nameEn = "";
        nameSi = "";
        nameTa = "";
        descriptionEn = "";
        descriptionSi = "";
        descriptionTa = "";
        imageUrl = "";
        introVideoUrl = "";
        organizerName = "";
        type = 0;
        maxUsd = 0;
        minUsd = 0;
        maxLkr = 0.0;
        minLkr = 0.0;
        uniqueId = "";
        joinRequestStatus = 0;
        admin = false;
        shareLink = "";
        top3Donors = new ArrayList<>();
    }

    public boolean isAdmin() {
        return admin;
    }

    /**
     * A later parseJson whose JSON has a non-null uniqueId overwrites the value set here.
     */
    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getBankAccountName() {
        return bankAccountName;
    }

    public String getBankAccountNumber() {
        return bankAccountNumber;
    }

    public String getBankCode() {
        return bankCode;
    }

    public double getCurrentAmount() {
        return currentAmount;
    }

    public String getDescriptionEn() {
        return descriptionEn;
    }

    public String getDescriptionSi() {
        return descriptionSi;
    }

    public String getDescriptionTa() {
        return descriptionTa;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getIntroVideoUrl() {
        return introVideoUrl;
    }

    public int getJoinRequestStatus() {
        return joinRequestStatus;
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

    public String getNameEn() {
        return nameEn;
    }

    public String getNameSi() {
        return nameSi;
    }

    public String getNameTa() {
        return nameTa;
    }

    public String getOrganizerName() {
        return organizerName;
    }

    public double getPendingUsdAmount() {
        return pendingUsdAmount;
    }

    public String getShareLink() {
        return shareLink;
    }

    public double getTargetAmount() {
        return targetAmount;
    }

    /**
     * Never null, since the constructor creates the list; it is empty when no donors were parsed.
     */
    public ArrayList<Donor> getTop3Donors() {
        return top3Donors;
    }

    public int getType() {
        return type;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * Follows the same pattern as the other models: one try around all reads, defaults kept for
     * absent or null keys, and this returned for chaining. If type holds a non-numeric string,
     * getInt throws, and maxUsd through top3Donors are skipped while earlier fields stay set. A
     * null json is caught on the first has call and leaves the object unchanged.
     */
    public Fundraiser parseJson(JSONObject json) {
        try {
            if (json.has("id") && !json.isNull("id")) {
                id = json.getLong("id");
            }

            if (json.has("bankAccountNumber") && !json.isNull("bankAccountNumber")) {
                bankAccountNumber = json.getString("bankAccountNumber");
            }

            if (json.has("bankCode") && !json.isNull("bankCode")) {
                bankCode = json.getString("bankCode");
            }

            if (json.has("bankAccountName") && !json.isNull("bankAccountName")) {
                bankAccountName = json.getString("bankAccountName");
            }

            if (json.has("bankBranch") && !json.isNull("bankBranch")) {
                bankBranch = json.getString("bankBranch");
            }

            if (json.has("endDate") && !json.isNull("endDate")) {
                endDate = json.getString("endDate");
            }

            if (json.has("targetAmount") && !json.isNull("targetAmount")) {
                targetAmount = json.getDouble("targetAmount");
            }

            if (json.has("currentAmount") && !json.isNull("currentAmount")) {
                currentAmount = json.getDouble("currentAmount");
            }

            if (json.has("pendingUsdAmount") && !json.isNull("pendingUsdAmount")) {
                pendingUsdAmount = json.getDouble("pendingUsdAmount");
            }

            if (json.has("nameEn") && !json.isNull("nameEn")) {
                nameEn = json.getString("nameEn");
            }

            if (json.has("nameSi") && !json.isNull("nameSi")) {
                nameSi = json.getString("nameSi");
            }

            if (json.has("nameTa") && !json.isNull("nameTa")) {
                nameTa = json.getString("nameTa");
            }

            if (json.has("descriptionEn") && !json.isNull("descriptionEn")) {
                descriptionEn = json.getString("descriptionEn");
            }

            if (json.has("descriptionSi") && !json.isNull("descriptionSi")) {
                descriptionSi = json.getString("descriptionSi");
            }

            if (json.has("descriptionTa") && !json.isNull("descriptionTa")) {
                descriptionTa = json.getString("descriptionTa");
            }

            if (json.has("imageUrl") && !json.isNull("imageUrl")) {
                imageUrl = json.getString("imageUrl");
            }

            if (json.has("introVideoUrl") && !json.isNull("introVideoUrl")) {
                introVideoUrl = json.getString("introVideoUrl");
            }

            if (json.has("organizerName") && !json.isNull("organizerName")) {
                organizerName = json.getString("organizerName");
            }

            if (json.has("type") && !json.isNull("type")) {
                type = json.getInt("type");
            }

            if (json.has("maxUsd") && !json.isNull("maxUsd")) {
                maxUsd = json.getDouble("maxUsd");
            }

            if (json.has("minUsd") && !json.isNull("minUsd")) {
                minUsd = json.getDouble("minUsd");
            }

            if (json.has("maxLkr") && !json.isNull("maxLkr")) {
                maxLkr = json.getDouble("maxLkr");
            }

            if (json.has("minLkr") && !json.isNull("minLkr")) {
                minLkr = json.getDouble("minLkr");
            }

            if (json.has("uniqueId") && !json.isNull("uniqueId")) {
                uniqueId = json.getString("uniqueId");
            }

            if (json.has("joinRequestStatus") && !json.isNull("joinRequestStatus")) {
                joinRequestStatus = json.getInt("joinRequestStatus");
            }

            // Read with getBoolean; stays false when the key is missing or null.
            if (json.has("admin") && !json.isNull("admin")) {
                admin = json.getBoolean("admin");
            }

            if (json.has("shareLink") && !json.isNull("shareLink")) {
                shareLink = json.getString("shareLink");
            }

            // The loop appends every element the array holds, with no cap at three, and does not
            // clear the list first, so calling parseJson twice with the same JSON lists each donor
            // twice. If an element is not a JSON object, getJSONObject throws, the loop stops, and
            // donors added before it stay in the list.
            if (json.has("top3Donors") && !json.isNull("top3Donors")) {
                JSONArray list = json.getJSONArray("top3Donors");
                for (int i = 0; i < list.length(); i++) {
                    top3Donors.add(new Donor().parseJson(list.getJSONObject(i)));
                }
            }
        } catch (Exception ignored) {
        }
        // Returned even when an exception was swallowed, so a partly filled object looks the same
        // to the caller as a full one.
        return this;
    }
}
