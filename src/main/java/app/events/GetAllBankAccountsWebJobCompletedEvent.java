package app.events;

/**
 * Result of BankAccountsJob; the accounts themselves are cached in preferences.
 */
public class GetAllBankAccountsWebJobCompletedEvent {
    String bankAccounts;
    String status;

    public GetAllBankAccountsWebJobCompletedEvent(String bankAccounts, String status) {
        this.bankAccounts = bankAccounts;
        this.status = status;
    }

    public String getBankAccounts() {
        return bankAccounts;
    }

    public String getStatus() {
        return status;
    }
}
