/*
 * Mutable holder for a person's identity, document image, address and bank account strings. It
 * also holds six more strings: key, appDate, appDay, specializationId, hosTown and doctorNotes.
 * Every field starts null, and values arrive only through setters, as there is no parsing here.
 * FaqSection carries one instance alongside its items.
 */
package app.model;

import java.io.Serializable;

public class PersonalDetails implements Serializable {

    /**
     * name, nic, nicFrontImage and address have setters but no getters, so they can be written but
     * not read back through this class. The account and image fields have both.
     */
    private String name, nic, nicFrontImage, nicBackImage, billImage, profileImage, address, accountName, accountNumber, bankName, branch;

    public PersonalDetails() {

    }

    public String getAccountName() {
        return accountName;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getBranch() {
        return branch;
    }

    public String getBillImage() {
        return billImage;
    }

    public String getNicBackImage() {
        return nicBackImage;
    }

    public String getBankName() {
        return bankName;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public void setNic(String nic) {
        this.nic = nic;
    }

    public void setNicFrontImage(String nicFrontImage) {
        this.nicFrontImage = nicFrontImage;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public void setBillImage(String billImage) {
        this.billImage = billImage;
    }

    public void setNicBackImage(String nicBackImage) {
        this.nicBackImage = nicBackImage;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    /**
     * These six fields are declared after the methods, which does not change their null defaults.
     * Of them, only specializationId and doctorNotes have getters, and key, appDate, appDay and
     * hosTown can only be set.
     */
    private String key;

    private String appDate;

    private String appDay;

    private String specializationId;

    private String hosTown;

    private String doctorNotes;

    public void setKey(String key) {
        this.key = key;
    }

    public void setAppDate(String appDate) {
        this.appDate = appDate;
    }

    public void setAppDay(String appDay) {
        this.appDay = appDay;
    }

    public void setSpecializationId(String specializationId) {
        this.specializationId = specializationId;
    }

    public void setHosTown(String hosTown) {
        this.hosTown = hosTown;
    }

    public void setDoctorNotes(String doctorNotes) {
        this.doctorNotes = doctorNotes;
    }

    public String getSpecializationId() {
        return specializationId;
    }

    public String getDoctorNotes() {
        return doctorNotes;
    }
}
