/*
 * Groups a list of CartItem2 entries under a name; the list is stored by reference and returned by
 * getCategories.
 */
package app.events;

import java.util.List;

import app.cart.CartItem2;

public class NamedCategoryList {
    String name;
    List<CartItem2> categories;
    public NamedCategoryList(String name, List<CartItem2> categories) {
        this.name = name;
        this.categories = categories;
    }

    public List<CartItem2> getCategories() {
        return categories;
    }

    public String getName() {
        return name;
    }
}
