/*
 * Holds an id, a reference, and lists of installments and documents. Only the id and the reference
 * can be set, and the two lists start empty with no accessor.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class LoanSummary implements Serializable {
    private static final String TAG = LoanSummary.class.getSimpleName();
    private ArrayList<Installment> installments = new ArrayList<>();

    private ArrayList<LoanDocument> documents = new ArrayList<>();
    private int id;
    private String reference;

    public LoanSummary() {

    }

    public void setId(int id) {
        this.id = id;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }
}
