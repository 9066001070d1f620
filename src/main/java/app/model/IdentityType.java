/*
 * Holds one identity type received as JSON: an id, En, Si and Ta names, several boolean
 * requirement and enable flags, image-description texts, and the label and hint of one additional
 * data field, each in En, Si and Ta. fromJson copies matching keys into the fields and returns the
 * same instance, and the getters and is-methods then expose them. String fields start as "" and
 * booleans as false. A key that is absent or JSON null therefore gives "" or false from its
 * getter, never null, because getString does not return null.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

public class IdentityType implements Serializable {
    private int typeId = 0;
    private String name = "";
    private String nameSi = "";
    private String nameTa = "";
    /**
     * Read with getLong, so timestamps beyond the int range fit. It stays 0 when the key is
     * missing.
     */
    private long createdDate = 0;
    private int recordStatus = 0;
    /**
     * These flags only report what the JSON said; nothing in this class acts on them. Each stays
     * false when its key is absent or null.
     */
    private boolean nicRequired = false;
    private boolean imageVerificationRequired = false;
    private boolean nicImageVerificationRequired = false;
    private String imageDescriptionEn = "";
    private String imageDescriptionSi = "";
    private String imageDescriptionTa = "";
    private boolean addressEnabled = false;
    /**
     * The label and hint strings below are parsed whatever this flag says, so a caller must check
     * isAdditionalDataField1Enabled itself before showing them.
     */
    private boolean additionalDataField1Enabled = false;
    private String additionalDataField1En = "";
    private String additionalDataField1Si = "";
    private String additionalDataField1Ta = "";
    private String additionalDataField1HintEn = "";
    private String additionalDataField1HintSi = "";
    private String additionalDataField1HintTa = "";

    public String getAdditionalDataField1En() {
        return additionalDataField1En;
    }

    public String getAdditionalDataField1HintEn() {
        return additionalDataField1HintEn;
    }

    public String getAdditionalDataField1HintSi() {
        return additionalDataField1HintSi;
    }

    public String getAdditionalDataField1HintTa() {
        return additionalDataField1HintTa;
    }

    public String getAdditionalDataField1Si() {
        return additionalDataField1Si;
    }

    public String getAdditionalDataField1Ta() {
        return additionalDataField1Ta;
    }

    public int getTypeId() {
        return typeId;
    }

    public String getImageDescriptionEn() {
        return imageDescriptionEn;
    }

    public String getImageDescriptionSi() {
        return imageDescriptionSi;
    }

    public String getImageDescriptionTa() {
        return imageDescriptionTa;
    }

    public String getName() {
        return name;
    }

    public String getNameSi() {
        return nameSi;
    }

    public String getNameTa() {
        return nameTa;
    }

    /**
     * Because each key is read only when present and non-null, calling this on an already-filled
     * instance overwrites just the keys the new JSON carries. Any exception is swallowed and stops
     * reading at that key: a null json, or a flag value getBoolean cannot turn into a boolean.
     * Fields read before that key keep their new values, and the rest keep their old ones. The
     * instance is returned in every case.
     */
    public IdentityType fromJson(JSONObject json) {
        try {
            if (json.has("id") && !json.isNull("id"))
                this.typeId = json.getInt("id");
            if (json.has("name") && !json.isNull("name"))
                this.name = json.getString("name");
            if (json.has("nameSi") && !json.isNull("nameSi"))
                this.nameSi = json.getString("nameSi");
            if (json.has("nameTa") && !json.isNull("nameTa"))
                this.nameTa = json.getString("nameTa");
            if (json.has("createdDate") && !json.isNull("createdDate"))
                this.createdDate = json.getLong("createdDate");
            if (json.has("recordStatus") && !json.isNull("recordStatus"))
                this.recordStatus = json.getInt("recordStatus");
            if (json.has("nicRequired") && !json.isNull("nicRequired"))
                this.nicRequired = json.getBoolean("nicRequired");
            if (json.has("imageVerificationRequired") && !json.isNull("imageVerificationRequired"))
                this.imageVerificationRequired = json.getBoolean("imageVerificationRequired");
            if (json.has("nicImageVerificationRequired") && !json.isNull("nicImageVerificationRequired"))
                this.nicImageVerificationRequired = json.getBoolean("nicImageVerificationRequired");
            if (json.has("imageDescriptionEn") && !json.isNull("imageDescriptionEn"))
                this.imageDescriptionEn = json.getString("imageDescriptionEn");
            if (json.has("imageDescriptionSi") && !json.isNull("imageDescriptionSi"))
                this.imageDescriptionSi = json.getString("imageDescriptionSi");
            if (json.has("imageDescriptionTa") && !json.isNull("imageDescriptionTa"))
                this.imageDescriptionTa = json.getString("imageDescriptionTa");

            // These keys are read after the image descriptions, so a failure on an earlier key
            // leaves addressEnabled and every additional-field value at its prior value.
            if (json.has("addressEnabled") && !json.isNull("addressEnabled"))
                this.addressEnabled = json.getBoolean("addressEnabled");
            if (json.has("additionalDataField1Enabled") && !json.isNull("additionalDataField1Enabled"))
                this.additionalDataField1Enabled = json.getBoolean("additionalDataField1Enabled");
            if (json.has("additionalDataField1En") && !json.isNull("additionalDataField1En"))
                this.additionalDataField1En = json.getString("additionalDataField1En");
            if (json.has("additionalDataField1Si") && !json.isNull("additionalDataField1Si"))
                this.additionalDataField1Si = json.getString("additionalDataField1Si");
            if (json.has("additionalDataField1Ta") && !json.isNull("additionalDataField1Ta"))
                this.additionalDataField1Ta = json.getString("additionalDataField1Ta");
            if (json.has("additionalDataField1HintEn") && !json.isNull("additionalDataField1HintEn"))
                this.additionalDataField1HintEn = json.getString("additionalDataField1HintEn");
            if (json.has("additionalDataField1HintSi") && !json.isNull("additionalDataField1HintSi"))
                this.additionalDataField1HintSi = json.getString("additionalDataField1HintSi");
            if (json.has("additionalDataField1HintTa") && !json.isNull("additionalDataField1HintTa"))
                this.additionalDataField1HintTa = json.getString("additionalDataField1HintTa");
        } catch (Exception ignored) {

        }
        return this;
    }


    public boolean isAdditionalDataField1Enabled() {
        return additionalDataField1Enabled;
    }

    public boolean isAddressEnabled() {
        return addressEnabled;
    }

    public boolean isImageVerificationRequired() {
        return imageVerificationRequired;
    }

    public boolean isNicImageVerificationRequired() {
        return nicImageVerificationRequired;
    }

    public boolean isNicRequired() {
        return nicRequired;
    }
}
