/*
 * Pairs a name with a list of RecipientProfile levels; the fields are package-private, so code in
 * app.events can modify them without the getters.
 */
package app.events;

import app.model.RecipientProfile;

import java.util.List;

public class NamedLevelList {

    String name;
    List<RecipientProfile> levels;

    public NamedLevelList(String name, List<RecipientProfile> levels) {

            this.name = name;
            this.levels = levels;
    }

    public List<RecipientProfile> getLevels() {
        return this.levels;
    }

    public String getName() {
        return this.name;
    }
}
