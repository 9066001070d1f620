package app.ewa.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The employee's earned wage access totals (earned, withdrawn, total for the month), the salary
 * account they are paid into and the employer.
 */
public class EwaStats implements Serializable {
    private double totalEarned;
    private double totalWithdrawn;
    private double totalForMonth;
    private String accountNumber = "";
    private String bankName = "";
    private CompanyDetails company;

    public double getTotalEarned() {
        return totalEarned;
    }

    public double getTotalWithdrawn() {
        return totalWithdrawn;
    }

    public double getTotalForMonth() {
        return totalForMonth;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getBankName() {
        return bankName;
    }

    public CompanyDetails getCompany() {
        return company;
    }

    /**
     * Absent or null keys keep their defaults; a wrong-typed value stops the parse there.
     */
    public EwaStats parseJson(JSONObject json) {
        try {
            if (json.has("totalEarned") && !json.isNull("totalEarned"))
                this.totalEarned = json.getDouble("totalEarned");
            if (json.has("totalWithdrawn") && !json.isNull("totalWithdrawn"))
                this.totalWithdrawn = json.getDouble("totalWithdrawn");
            if (json.has("totalForMonth") && !json.isNull("totalForMonth"))
                this.totalForMonth = json.getDouble("totalForMonth");
            if (json.has("accountNumber") && !json.isNull("accountNumber"))
                this.accountNumber = json.getString("accountNumber");
            if (json.has("bankName") && !json.isNull("bankName"))
                this.bankName = json.getString("bankName");
            if (json.has("company") && !json.isNull("company"))
                this.company = new CompanyDetails().fromJson(json.getJSONObject("company"));
        } catch (Exception ignored) {

        }
        return this;
    }
}
