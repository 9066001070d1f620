package app.events;

/**
 * The fund transfer loyalty points balance.
 */
public class FundTransferPointsBalanceEvent {
    String status;
    double balance;

    public FundTransferPointsBalanceEvent(String status, double balance) {
        this.status = status;
        this.balance = balance;
    }

    public String getStatus() {
        return status;
    }

    public double getBalance() {
        return balance;
    }
}
