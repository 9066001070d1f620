/*
 * Holds a name and three ShopCategory lists; getters exist for the name and the steps.
 */
package app.events;

import java.util.ArrayList;

import app.cart.ShopCategory;

public class RouteSet {
    String name;
    ArrayList<ShopCategory> steps;
    ArrayList<ShopCategory>alternates;
    ArrayList<ShopCategory>backups;
    /**
     * The three lists share a type, so argument order alone decides which field each one lands in.
     */
    public RouteSet(String name, ArrayList<ShopCategory> steps, ArrayList<ShopCategory> alternates, ArrayList<ShopCategory> backups) {
        this.name = name;
        this.steps = steps;
        this.alternates = alternates;
        this.backups = backups;
    }

    public ArrayList<ShopCategory> getSteps() {
        return steps;
    }

    public String getName() {
        return name;
    }
}
