/*
 * Groups an ArrayList of Category entries under a name; getBookings returns the stored list, not a
 * copy.
 */
package app.events;

import java.util.ArrayList;

import app.model2.Category;

public class NamedBookingList {
    String name;
    ArrayList<Category> bookings;
    public NamedBookingList(String name, ArrayList<Category> bookings) {
        this.name=name;
        this.bookings=bookings;
    }

    public ArrayList<Category> getBookings() {
        return bookings;
    }

    public String getName() {
        return name;
    }
}
