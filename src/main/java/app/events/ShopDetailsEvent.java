package app.events;

import app.cart.MarketplaceShop;

/**
 * Result of ShopDetailsJob
 */
public class ShopDetailsEvent {
    String status;
    MarketplaceShop shop;
    boolean paidSubscription;
    boolean debt;
    double subscriptionFee;

    public ShopDetailsEvent(String status, MarketplaceShop shop, boolean paidSubscription, boolean debt, double subscriptionFee) {
        this.status = status;
        this.shop = shop;
        this.paidSubscription = paidSubscription;
        this.debt = debt;
        this.subscriptionFee = subscriptionFee;
    }

    public String getStatus() {
        return status;
    }

    public MarketplaceShop getShop() {
        return shop;
    }
}
