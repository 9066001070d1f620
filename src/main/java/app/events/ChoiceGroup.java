/*
 * Bundles a label with an ArrayList of ChoiceOption entries.
 */
package app.events;

import java.util.ArrayList;
import app.ewa.model.ChoiceOption;

public class ChoiceGroup {
    String label;
    ArrayList<ChoiceOption> choices;
    public ChoiceGroup(String l, ArrayList<ChoiceOption> c){
        label = l;
        // The list reference is stored as passed, so later changes made by the caller show through
        // getChoices.
        choices = c;
    }

    public ArrayList<ChoiceOption> getChoices() {
        return choices;
    }

    public String getLabel() {
        return label;
    }
}
