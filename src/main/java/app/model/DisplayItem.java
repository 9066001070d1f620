/*
 * Describes one selectable display entry: an id, a sort order, an amount, a type, a list of
 * LoanPlan options, and text in three languages. The constructor fixes everything except the
 * selection flag. getDisplayValue picks one text per call and logs which branch it took.
 */
package app.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

public class DisplayItem implements Serializable {
    private static final String TAG = DisplayItem.class.getSimpleName();
    private boolean selected;
    private int id;
    private int sortOrder;
    private double amount;
    private int type;
    /**
     * The constructor replaces this initializer with whatever list it receives, including null.
     */
    private ArrayList<LoanPlan> options = new ArrayList<>();
    private String englishValue;
    private String sinhalaValue;
    private String tamilValue;

    public ArrayList<LoanPlan> getOptions() {
        return options;
    }

    public String getEnglishValue() {
        return englishValue;
    }

    // language 16: Sinhala, 17: Tamil, otherwise English
    public String getDisplayValue(int language){
        // Checks 16 before 17, and any other code, such as 0, returns englishValue. The chosen
        // value may be null because the constructor stores its arguments without checks.
        if (language == 16) {
            Log.d(TAG, "getDisplayValue Si: ");
            return sinhalaValue;
        }
        if (language == 17){
            Log.d(TAG, "getDisplayValue Ta: ");
            return tamilValue;
        }
        Log.d(TAG, "getDisplayValue En: ");
        return englishValue;
    }

    public int getId() {
        return id;
    }

    public double getAmount() {
        return amount;
    }

    public int getType() {
        return type;
    }

    public int getSortOrder() {
        return sortOrder;
    }
    public void setSelected(boolean selected) {
        this.selected=selected;
    }

    public DisplayItem(int id, int sortOrder,double amount, int type, ArrayList<LoanPlan> options, String engValue, String sinValue, String tamilValue){
        this.id = id;
        this.sortOrder = sortOrder;
        this.amount = amount;
        this.type = type;
        this.options = options;
        this.englishValue = engValue;
        this.sinhalaValue = sinValue;
        this.tamilValue = tamilValue;
    }
}
