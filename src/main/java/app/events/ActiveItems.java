/*
 * Holds a name, a list of PaymentCard items and an active flag, all set once by the constructor
 * and read back through getters.
 */
package app.events;

import app.model.PaymentCard;
import java.util.List;

public class ActiveItems {
    String name;
    List<PaymentCard> items;
    boolean active;
    public ActiveItems(String n, List<PaymentCard> s, boolean a){
        name = n;
        items = s;
        active = a;
    }

    public List<PaymentCard> getItems() {
        return items;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }
}
