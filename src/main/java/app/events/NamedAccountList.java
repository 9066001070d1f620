/*
 * Groups an ArrayList of CategoryStats under a name; the constructor stores the list itself, so
 * later edits by either side are shared.
 */
package app.events;

import java.util.ArrayList;

import app.model2.CategoryStats;

public class NamedAccountList {
    String name;
    ArrayList<CategoryStats> accounts;
    public NamedAccountList(String name, ArrayList<CategoryStats> accounts) {
        this.name = name;
        this.accounts = accounts;
    }

    public ArrayList<CategoryStats> getAccounts() {
        return accounts;
    }


    public String getName() {
        return name;
    }
}
