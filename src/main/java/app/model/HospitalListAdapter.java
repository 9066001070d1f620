/*
 * Holds one borrower's profile and loan record built from a JSON object: identity and image
 * strings, bank account fields, status codes, the amount, term and date numbers, lists of
 * Installment and LoanDocument objects, a LoanOffer and a CreditDetails. parse fills all of it,
 * reusing CreditDetails.parse and the fromJson methods of the nested types. The getters expose
 * only the loan figures, the id, the loan id, the installments and the details, not the personal
 * or bank fields.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HospitalListAdapter implements Serializable {

    private static final String TAG = HospitalListAdapter.class.getSimpleName();

    private int id = 0;
    /**
     * These string fields start as empty strings, so a key missing from the JSON leaves "" rather
     * than null.
     */
    private String fullName = "",
            nic = "",
            nicFrontImage = "",
            nicBackImage = "",
            billImage = "",
            address = "";

    private String profileImage = "";
    private boolean userDataVerified = false;
    private String accountName = "", accountNumber = "", bankName = "", branch = "";
    private int repaymentMethod = 0;
    private int loanStatus = 0;
    private String loanId = "";
    /**
     * The constructor body is empty. The field initializers written below it still run before that
     * body, as Java runs all initializers first.
     */
    public HospitalListAdapter() {

    }

    private double amount = 0.00D;
    private int terms = 0;
    private double appliedDate = 0.0D;
    private double approvedDate = 0.0D;
    private double maturityDate = 0.0D;
    /**
     * parse appends to this list instead of replacing it. Parsing two JSON objects into one
     * instance therefore keeps the installments of both, in order.
     */
    private ArrayList<Installment> installments = new ArrayList<>();

    /**
     * userLoanDocuments is appended to in the same way as installments.
     */
    private ArrayList<LoanDocument> userLoanDocuments = new ArrayList<>();
    /**
     * Stays null unless the JSON holds a non-null userLoanOffer object.
     */
    private LoanOffer userLoanOffer = null;
    private double interestRate = 0.0D;
    /**
     * Null until a non-null details key is parsed, so callers of getDetails need a null check.
     */
    private CreditDetails details = null;

    private int noOfInstalments = 0;

    public double getAmount() {
        return amount;
    }

    public double getAppliedDate() {
        return appliedDate;
    }

    public int getId() {
        return id;
    }

    public CreditDetails getDetails() {
        return details;
    }

    /**
     * Returns the internal list itself, so a caller that adds to it changes this object.
     */
    public ArrayList<Installment> getInstallments() {
        return installments;
    }

    public double getInterestRate() {
        return interestRate;
    }

    public String getLoanId() {
        return loanId;
    }

    public int getLoanStatus() {
        return loanStatus;
    }

    public int getNoOfInstalments() {
        return noOfInstalments;
    }

    public int getTerms() {
        return terms;
    }

    /**
     * Fills this instance in place and returns it. A missing or null key leaves its field as it
     * is; the first exception stops parsing, leaving every later field at its default.
     */
    public HospitalListAdapter parse(JSONObject jsonObject) {
        try {
            // A JSON null id is skipped, like the other guarded keys below.
            if (jsonObject.has("id") && !jsonObject.isNull("id")) {
                this.id = jsonObject.getInt("id");
            }
            // getString does not return null here, so a JSON null for these keys is checked with
            // isNull.
            if (jsonObject.has("fullName") && !jsonObject.isNull("fullName")) {
                this.fullName = jsonObject.getString("fullName");
            }

            if (jsonObject.has("nic") && !jsonObject.isNull("nic")) {
                this.nic = jsonObject.getString("nic");
            }
            if (jsonObject.has("nicFrontImage") && !jsonObject.isNull("nicFrontImage")) {
                this.nicFrontImage = jsonObject.getString("nicFrontImage");
            }

            if (jsonObject.has("nicBackImage") && !jsonObject.isNull("nicBackImage")) {
                this.nicBackImage = jsonObject.getString("nicBackImage");
            }

            if (jsonObject.has("billImage") && !jsonObject.isNull("billImage")) {
                this.billImage = jsonObject.getString("billImage");
            }

            if (jsonObject.has("address") && !jsonObject.isNull("address")) {
                this.address = jsonObject.getString("address");
            }
            if (jsonObject.has("profileImage") && !jsonObject.isNull("profileImage")) {
                this.profileImage = jsonObject.getString("profileImage");
            }
            if (jsonObject.has("userDataVerified") && !jsonObject.isNull("userDataVerified")) {
                this.userDataVerified = jsonObject.getBoolean("userDataVerified");
            }
            if (jsonObject.has("accountName") && !jsonObject.isNull("accountName")) {
                this.accountName = jsonObject.getString("accountName");
            }
            if (jsonObject.has("accountNumber") && !jsonObject.isNull("accountNumber")) {
                this.accountNumber = jsonObject.getString("accountNumber");
            }
            if (jsonObject.has("bankName") && !jsonObject.isNull("bankName")) {
                this.bankName = jsonObject.getString("bankName");
            }
            if (jsonObject.has("branch") && !jsonObject.isNull("branch")) {
                this.branch = jsonObject.getString("branch");
            }
            // These numeric keys skip a JSON null value as well.
            if (jsonObject.has("repaymentMethod") && !jsonObject.isNull("repaymentMethod")) {
                this.repaymentMethod = jsonObject.getInt("repaymentMethod");
            }
            if (jsonObject.has("loanStatus") && !jsonObject.isNull("loanStatus")) {
                this.loanStatus = jsonObject.getInt("loanStatus");
            }
            if (jsonObject.has("amount") && !jsonObject.isNull("amount")) {
                this.amount = jsonObject.getDouble("amount");
            }
            if (jsonObject.has("terms") && !jsonObject.isNull("terms")) {
                this.terms = jsonObject.getInt("terms");
            }
            if (jsonObject.has("appliedDate") && !jsonObject.isNull("appliedDate")) {
                this.appliedDate = jsonObject.getDouble("appliedDate");
            }

            // isNull comes before has here. org.json's isNull is also true for a missing key, so
            // the result matches the has-first checks elsewhere.
            if (!jsonObject.isNull("approvedDate") && jsonObject.has("approvedDate")) {
                this.approvedDate = jsonObject.getLong("approvedDate");
            }
            if (!jsonObject.isNull("maturityDate") && jsonObject.has("maturityDate")) {
                this.maturityDate = jsonObject.getDouble("maturityDate");
            }

            // Each array element becomes an Installment through fromJson and is appended in array
            // order. An element that is not an object makes getJSONObject throw, which ends parse
            // with the earlier elements already added. For example, [obj, 5, obj] adds one
            // installment.
            if (!jsonObject.isNull("installments")
                    && jsonObject.has("installments")
                    && jsonObject.getJSONArray("installments") != null)
            {
                JSONArray installmentsArray = jsonObject.getJSONArray("installments");
                for (int i = 0; i < installmentsArray.length(); i++) {
                    Installment installment = new Installment().fromJson(installmentsArray.getJSONObject(i));
                    this.installments.add(installment);
                }
            }
            // A JSON null loanId is skipped here.
            if (jsonObject.has("loanId") && !jsonObject.isNull("loanId")) {
                this.loanId = jsonObject.getString("loanId");
            }
            // Documents go through the same loop. The same case [obj, 5, obj] adds one document
            // and skips interestRate, details and noOfInstalments.
            if (!jsonObject.isNull("userLoanDocuments") && jsonObject.has("userLoanDocuments")) {
                JSONArray loanDocs = jsonObject.getJSONArray("userLoanDocuments");

                for (int i = 0; i < loanDocs.length(); i++) {
                    LoanDocument loanDocument = new LoanDocument().fromJson(loanDocs.getJSONObject(i));
                    this.userLoanDocuments.add(loanDocument);
                }
            }

            // A fresh LoanOffer is built from the nested object. A value that is not an object
            // throws, leaving the fields below at their defaults.
            if (!jsonObject.isNull("userLoanOffer") && jsonObject.has("userLoanOffer")) {
                this.userLoanOffer = new LoanOffer().fromJson(jsonObject.getJSONObject("userLoanOffer"));
            }

            if (jsonObject.has("interestRate") && !jsonObject.isNull("interestRate")) {
                this.interestRate = jsonObject.getDouble("interestRate");
            }
            if (jsonObject.has("details") && !jsonObject.isNull("details")) {
                // CreditDetails.parse catches its own errors, so a bad value inside details stops
                // only that nested parse, and the outer parse goes on to noOfInstalments.
                this.details = new CreditDetails().parse(jsonObject.getJSONObject("details"));
            }

            // This key is read last. For example, an amount of "abc" throws at getDouble, so this
            // field stays 0 even when its key is present.
            if (jsonObject.has("noOfInstalments") && !jsonObject.isNull("noOfInstalments")) {
                this.noOfInstalments = jsonObject.getInt("noOfInstalments");
            }

        } catch (Exception ignored) {

        }
        return this;
    }
}
