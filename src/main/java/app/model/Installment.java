/*
 * Serializable record of one numbered month's amounts (instalment, principal, interest, paid,
 * delayed interest), dueDate and paymentDate values, status flags and a list of slip strings.
 * fromJson fills it from JSON and getters then read it. Apart from setId, parsing is the only way
 * the fields change here. fromJson returns the same instance, so it can be chained after the
 * constructor.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Installment implements Serializable {
        private static final String TAG = Installment.class.getSimpleName();
        private int id;
        private int month;
        /**
         * Read with getDouble, while paymentDate and dueDate are read as long. A double holds a
         * whole number exactly up to 2^53.
         */
        private double createdDate;
        private int recordStatus;

        private double monthlyInstallment;
        private double principal;

        public ArrayList<String> getSlips() {
            return slips;
        }

        /**
         * Filled from the interestPayment key and exposed through getInterest.
         */
        private double interestPayment;
        private double principalPayment;
        private long paymentDate;
        private long dueDate;
        private double endingPrincipal;
        private double paidAmount;
        private boolean activeInstallment;
        private double delayedInterest;
        private boolean overdue;
        private String settledBy;

        /**
         * The only setter; a later fromJson that has an id key overwrites it.
         */
        public void setId(int id) {
            this.id = id;
        }

        /**
         * Starts empty and is never null. fromJson appends without clearing, so a second call on
         * the same instance adds the slips again.
         */
        private ArrayList<String> slips=new ArrayList<String>();

        public double getDelayedInterest() {
            return delayedInterest;
        }

        public long getDueDate() {
            return dueDate;
        }

        public int getId() {
            return id;
        }

        public int getMonth() {
            return month;
        }

        public double getMonthlyInstallment() {
            return monthlyInstallment;
        }

        public double getPaidAmount() {
            return paidAmount;
        }

        public long getPaymentDate() {
            return paymentDate;
        }

        public double getPrincipal() {
            return principal;
        }

        public double getInterest() {
            return interestPayment;
        }

        public int getRecordStatus() {
            return recordStatus;
        }

        /**
         * Only id, month and createdDate are checked just for presence. A JSON null on one of them makes the typed
         * getter throw, and parsing stops there: later keys keep their defaults and no error is
         * reported. All other keys also skip null. The order of
         * the checks therefore decides which fields survive a bad value.
         */
        public Installment fromJson(JSONObject json) {
            try {
                if (json.has("id")) {
                    id=json.getInt("id");
                }
                // For example, with {"id":5,"month":null,"recordStatus":2}, id becomes 5, getInt
                // throws on the null month, and recordStatus stays 0.
                if (json.has("month")) {
                    month=json.getInt("month");
                }
                if (json.has("createdDate")) {
                    createdDate=json.getDouble("createdDate");
                }
                if (json.has("recordStatus") && !json.isNull("recordStatus")) {
                    recordStatus=json.getInt("recordStatus");
                }
                if (json.has("monthlyInstallment") && !json.isNull("monthlyInstallment")) {
                    monthlyInstallment=json.getDouble("monthlyInstallment");
                }
                if (json.has("principal") && !json.isNull("principal")) {
                    principal=json.getDouble("principal");
                }
                if (json.has("interestPayment") && !json.isNull("interestPayment")) {
                    interestPayment=json.getDouble("interestPayment");
                }
                if (json.has("principalPayment") && !json.isNull("principalPayment")) {
                    principalPayment=json.getDouble("principalPayment");
                }
                if (json.has("paymentDate") && !json.isNull("paymentDate")) {
                    paymentDate=json.getLong("paymentDate");
                }
                if (json.has("dueDate") && !json.isNull("dueDate")) {
                    dueDate=json.getLong("dueDate");
                }
                if (json.has("endingPrincipal") && !json.isNull("endingPrincipal")) {
                    endingPrincipal=json.getDouble("endingPrincipal");
                }
                if (json.has("paidAmount") && !json.isNull("paidAmount")) {
                    paidAmount=json.getDouble("paidAmount");
                }
                if (json.has("activeInstallment") && !json.isNull("activeInstallment")) {
                    // activeInstallment and overdue use getBoolean. A value that is neither a
                    // boolean nor a "true"/"false" string throws and ends parsing at this key.
                    activeInstallment=json.getBoolean("activeInstallment");
                }
                // An exception partway through the array keeps the slips already appended. It also
                // skips overdue, delayedInterest and settledBy, which come after this block.
                if (json.has("slips") && !json.isNull("slips")) {
                    JSONArray jsonArray = json.getJSONArray("slips");
                    for (int i=0; i<jsonArray.length(); i++) {
                        slips.add(jsonArray.getString(i));
                    }
                }
                if (json.has("overdue") && !json.isNull("overdue")) {
                    overdue=json.getBoolean("overdue");
                }
                if (json.has("delayedInterest") && !json.isNull("delayedInterest")) {
                    delayedInterest=json.getDouble("delayedInterest");
                }
                if (json.has("settledBy") && !json.isNull("settledBy")) {
                    settledBy=json.getString("settledBy");
                }
            } catch (Exception e) {

            }
            return this;
        }

    public boolean isActiveInstallment() {
        return activeInstallment;
    }

    public boolean isOverdue() {
        return overdue;
    }

    /**
     * fromJson never reads these two flags and no setter exists here, so canPayByCard and
     * canPayByAccount return true for every parsed instance.
     */
    private boolean payByCard = true; public boolean canPayByCard() { return payByCard; }
    private boolean payByAccount = true; public boolean canPayByAccount() { return payByAccount; }
}
