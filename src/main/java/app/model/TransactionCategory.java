/*
 * Describes a transaction category with an id, names in three languages, a transaction type and
 * further integer codes, filled from JSON by fromJson or through setters. fromJson changes this
 * instance and returns it, and the setters can overwrite the id and names afterwards.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

public class TransactionCategory implements Serializable {

    private int categoryId = 0;

    public int getCategoryId() {
        return categoryId;
    }

    public String getEnglishName() {
        return englishName;
    }

    public String getSinhalaName() {
        return sinhalaName;
    }

    public String getTamilName() {
        return tamilName;
    }

    public int getTransactionType() {
        return transactionType;
    }

    private String englishName = "";
    private String sinhalaName = "";
    private String tamilName = "";

    private int transactionType = 0;
    /**
     * type, recordStatus and productId are parsed from JSON but have no getters.
     */
    private int type = 0;
    private int recordStatus = 0;
    private int productId = 0;

    public TransactionCategory(){

    }

    public TransactionCategory fromJson(JSONObject obj){
        try{
            // The JSON key id maps to categoryId. Each key is applied only when present and not
            // null, so absent keys keep their earlier values, whether defaults or values from the
            // setters.
            if(obj.has("id")&&!obj.isNull("id"))
                this.categoryId = obj.getInt("id");

            if(obj.has("nameEn")&&!obj.isNull("nameEn"))
                this.englishName = obj.getString("nameEn");

            if(obj.has("nameSi")&&!obj.isNull("nameSi"))
                this.sinhalaName = obj.getString("nameSi");

            if(obj.has("nameTa")&&!obj.isNull("nameTa"))
                this.tamilName = obj.getString("nameTa");

            if(obj.has("transactionType")&&!obj.isNull("transactionType"))
                this.transactionType = obj.getInt("transactionType");

            if(obj.has("type")&&!obj.isNull("type"))
                this.type = obj.getInt("type");

            if(obj.has("recordStatus")&&!obj.isNull("recordStatus"))
                this.recordStatus = obj.getInt("recordStatus");

            if(obj.has("productId")&&!obj.isNull("productId"))
                this.productId = obj.getInt("productId");

        }catch(Exception ex){
        }
        // Returns this after any exception, with keys before the failing one applied and the rest
        // unchanged.
        return this;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setEnglishName(String englishName) {
        this.englishName = englishName;
    }

    public void setSinhalaName(String sinhalaName) {
        this.sinhalaName = sinhalaName;
    }

    public void setTamilName(String tamilName) {
        this.tamilName = tamilName;
    }

}
