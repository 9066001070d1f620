package app.events;

/**
 * Result of ProductDetailsJob: the quantity in the cart.
 */
public class ProductQuantityEvent {
    String status;
    int quantity;

    public ProductQuantityEvent(String status, int quantity) {
        this.status = status;
        this.quantity = quantity;
    }

    public String getStatus() {
        return status;
    }

    public int getQuantity() {
        return quantity;
    }
}
