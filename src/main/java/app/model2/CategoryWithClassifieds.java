/*
 * Pairs one Category with a list of Classified entries. The constructor keeps both references as
 * passed, so later changes to the caller's list show through getClassifieds.
 */
package app.model2;

import java.io.Serializable;
import java.util.ArrayList;

public class CategoryWithClassifieds implements Serializable {
    private Category category;
    private ArrayList<Classified> classifieds;

    public CategoryWithClassifieds(Category category, ArrayList<Classified> classifieds) {
        this.category = category;
        this.classifieds = classifieds;
    }

    public Category getCategory() {
        return category;
    }

    public ArrayList<Classified> getClassifieds() {
        return classifieds;
    }
}
