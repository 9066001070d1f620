package app.model;

import java.io.Serializable;

/**
 * The user's wallet balances as the balance jobs read them, as text: loyalty points, in-app
 * credits, PayMaster points (vouchers) and refunded money.
 */
public class Coupon implements Serializable {
    private String loyaltyPoints;
    private String inAppCredits;
    private String paymasterPoints;
    private String refundedMoney;

    public Coupon(String loyaltyPoints, String inAppCredits, String paymasterPoints, String refundedMoney) {
        this.loyaltyPoints = loyaltyPoints;
        this.inAppCredits = inAppCredits;
        this.paymasterPoints = paymasterPoints;
        this.refundedMoney = refundedMoney;
    }

    /** Loyalty points balance. */
    public String getAmount() {
        return loyaltyPoints;
    }

    /** PayMaster points (voucher) balance. */
    public String getBalance() {
        return paymasterPoints;
    }
}
