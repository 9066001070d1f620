package app.events;

import java.util.List;
import app.cart.OngoingOrder;

/**
 * A page of past marketplace orders
 */
public class GetMarketplacePastOrdersWebJobCompletedEvent {
    String status;
    List<OngoingOrder> orders;

    public GetMarketplacePastOrdersWebJobCompletedEvent(String status, List<OngoingOrder> orders) {
        this.status = status;
        this.orders = orders;
    }

    public String getStatus() {
        return status;
    }

    public List<OngoingOrder> getOrders() {
        return orders;
    }
}
