/*
 * Plain serializable holder for an account number, name and branch, written and read through
 * setters and getters with no parsing. All three start null until set, and getMessage reads the
 * same field as getAccountName.
 */
package app.model;

import java.io.Serializable;

public class AccountInfo implements Serializable {

    private String accountNumber, accountName, branch;

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getAccountName() {
        return accountName;
    }

    /** The push handlers put the notification text in accountName. */
    public String getMessage() {
        return accountName;
    }

    public String getBranch() {
        return branch;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }
}
