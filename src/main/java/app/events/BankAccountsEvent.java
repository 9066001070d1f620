package app.events;

/**
 * Result of GetBankAccountsJob: the accounts as JSON.
 */
public class BankAccountsEvent {
    String accountsJson;
    String status;

    public BankAccountsEvent(String accountsJson, String status) {
        this.accountsJson = accountsJson;
        this.status = status;
    }

    public String getAccountsJson() {
        return accountsJson;
    }

    public String getStatus() {
        return status;
    }
}
