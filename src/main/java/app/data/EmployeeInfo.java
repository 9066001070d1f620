package app.data;

import java.io.Serializable;

import org.json.JSONObject;

import app.ewa.model.CompanyDetails;
import app.model.Bank;

/**
 * An employee's earned wage access registration as the employer and the employee see it, filled
 * from JSON by fromJson.
 */
public class EmployeeInfo implements Serializable {
    private long employeeId;
    private String empId = "";
    private String fullName = "";
    private String nic = "";
    private String email = "";
    private String accountNumber = "";
    private int bankId;
    private Bank bank;
    private double monthlySalary;
    private double eligibleAmount;
    private String selfieImage = "";
    private int recordStatus;
    private long date;
    private CompanyDetails ewaCompany;
    private User user;

    /** The app user behind a registration: the id the EWA jobs take and the user name. */
    public static class User implements Serializable {
        private long employeeId;
        private String username = "";

        public long getEmployeeId() {
            return employeeId;
        }

        public String getUsername() {
            return username;
        }
    }

    /** The registration's id, which the approve, reject and register jobs take. */
    public long getEmployeeId() {
        return employeeId;
    }

    /** The employee number the employer gave. */
    public String getEmpId() {
        return empId;
    }

    public String getFullName() {
        return fullName;
    }

    public String getNic() {
        return nic;
    }

    public String getEmail() {
        return email;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public int getBankId() {
        return bankId;
    }

    public Bank getBank() {
        return bank;
    }

    public double getMonthlySalary() {
        return monthlySalary;
    }

    public double getEligibleAmount() {
        return eligibleAmount;
    }

    public String getSelfieImage() {
        return selfieImage;
    }

    public int getRecordStatus() {
        return recordStatus;
    }

    public long getDate() {
        return date;
    }

    public CompanyDetails getEwaCompany() {
        return ewaCompany;
    }

    public User getUser() {
        return user;
    }

    /**
     * Absent or null keys keep their defaults; a wrong-typed value stops the parse there.
     */
    public EmployeeInfo fromJson(JSONObject json) {
        try {
            if (json.has("id") && !json.isNull("id"))
                this.employeeId = json.getLong("id");
            if (json.has("empId") && !json.isNull("empId"))
                this.empId = json.getString("empId");
            if (json.has("fullName") && !json.isNull("fullName"))
                this.fullName = json.getString("fullName");
            if (json.has("nic") && !json.isNull("nic"))
                this.nic = json.getString("nic");
            if (json.has("email") && !json.isNull("email"))
                this.email = json.getString("email");
            if (json.has("accountNumber") && !json.isNull("accountNumber"))
                this.accountNumber = json.getString("accountNumber");
            if (json.has("bankId") && !json.isNull("bankId"))
                this.bankId = json.getInt("bankId");
            if (json.has("bank") && !json.isNull("bank"))
                this.bank = new Bank().parseJson(json.getJSONObject("bank"));
            if (json.has("monthlySalary") && !json.isNull("monthlySalary"))
                this.monthlySalary = json.getDouble("monthlySalary");
            if (json.has("eligibleAmount") && !json.isNull("eligibleAmount"))
                this.eligibleAmount = json.getDouble("eligibleAmount");
            if (json.has("selfieImage") && !json.isNull("selfieImage"))
                this.selfieImage = json.getString("selfieImage");
            if (json.has("recordStatus") && !json.isNull("recordStatus"))
                this.recordStatus = json.getInt("recordStatus");
            if (json.has("createdDate") && !json.isNull("createdDate"))
                this.date = json.getLong("createdDate");
            if (json.has("ewaCompany") && !json.isNull("ewaCompany"))
                this.ewaCompany = new CompanyDetails().fromJson(json.getJSONObject("ewaCompany"));
            if (json.has("user") && !json.isNull("user")) {
                JSONObject userJson = json.getJSONObject("user");
                this.user = new User();
                if (userJson.has("id") && !userJson.isNull("id"))
                    this.user.employeeId = userJson.getLong("id");
                if (userJson.has("username") && !userJson.isNull("username"))
                    this.user.username = userJson.getString("username");
            }
        } catch (Exception ignored) {

        }
        return this;
    }
}
