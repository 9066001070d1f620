package app.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Despite its name, this is a loan record parsed from JSON, with no adapter behaviour shown.
 */
public class HospitalListAdapter implements Serializable {

    private static final String TAG = "z0";

    private int id = 0;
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
     * The constructor sits among the field declarations; fields declared after it are still
     * initialised first.
     */
    public HospitalListAdapter() {

    }

    private double amount = 0.00D;
    private int terms = 0;
    private double appliedDate = 0.0D;
    private double approvedDate = 0.0D;
    private double maturityDate = 0.0D;
    /**
     * The lists start empty and parse adds to them, so calling parse twice on one instance doubles
     * the entries.
     */
    private ArrayList<Installment> installments = new ArrayList<>();

    private ArrayList<LoanDocument> userLoanDocuments = new ArrayList<>();
    private LoanOffer userLoanOffer = null;
    private double interestRate = 0.0D;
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
     * Fills this instance in place and returns it. Null checks are not uniform here, and the first
     * exception stops parsing, leaving every later field at its default.
     */
    public HospitalListAdapter parse(JSONObject jsonObject) {
        try {
            // There is no isNull check, so a JSON null id throws and skips every later field.
            if (jsonObject.has("id")) {
                this.id = jsonObject.getInt("id");
            }
            // getString does not return null here; a JSON null for these keys ends parsing through
            // the catch.
            if (jsonObject.has("fullName") && jsonObject.getString("fullName") != null) {
                this.fullName = jsonObject.getString("fullName");
            }

            if (jsonObject.has("nic") && jsonObject.getString("nic") != null) {
                this.nic = jsonObject.getString("nic");
            }
            if (jsonObject.has("nicFrontImage") && jsonObject.getString("nicFrontImage") != null) {
                this.nicFrontImage = jsonObject.getString("nicFrontImage");
            }

            if (jsonObject.has("nicBackImage") && jsonObject.getString("nicBackImage") != null) {
                this.nicBackImage = jsonObject.getString("nicBackImage");
            }

            if (jsonObject.has("billImage") && jsonObject.getString("billImage") != null) {
                this.billImage = jsonObject.getString("billImage");
            }

            if (jsonObject.has("address") && jsonObject.getString("address") != null) {
                this.address = jsonObject.getString("address");
            }
            if (jsonObject.has("profileImage") && jsonObject.getString("profileImage") != null) {
                this.profileImage = jsonObject.getString("profileImage");
            }
            if (jsonObject.has("userDataVerified") && !jsonObject.isNull("userDataVerified")) {
                this.userDataVerified = jsonObject.getBoolean("userDataVerified");
            }
            if (jsonObject.has("accountName") && jsonObject.getString("accountName") != null) {
                this.accountName = jsonObject.getString("accountName");
            }
            if (jsonObject.has("accountNumber") && jsonObject.getString("accountNumber") != null) {
                this.accountNumber = jsonObject.getString("accountNumber");
            }
            if (jsonObject.has("bankName") && jsonObject.getString("bankName") != null) {
                this.bankName = jsonObject.getString("bankName");
            }
            if (jsonObject.has("branch") && jsonObject.getString("branch") != null) {
                this.branch = jsonObject.getString("branch");
            }
            // These numeric keys have no null check either, so a null value aborts parsing here.
            if (jsonObject.has("repaymentMethod")) {
                this.repaymentMethod = jsonObject.getInt("repaymentMethod");
            }
            if (jsonObject.has("loanStatus")) {
                this.loanStatus = jsonObject.getInt("loanStatus");
            }
            if (jsonObject.has("amount")) {
                this.amount = jsonObject.getDouble("amount");
            }
            if (jsonObject.has("terms")) {
                this.terms = jsonObject.getInt("terms");
            }
            if (jsonObject.has("appliedDate")) {
                this.appliedDate = jsonObject.getDouble("appliedDate");
            }

            // isNull is also true for a missing key, so the has() check after it adds nothing.
            if (!jsonObject.isNull("approvedDate") && jsonObject.has("approvedDate")) {
                // Read as a long and then widened to double, so any fractional part is lost,
                // unlike maturityDate.
                this.approvedDate = jsonObject.getLong("approvedDate");
            }
            if (!jsonObject.isNull("maturityDate") && jsonObject.has("maturityDate")) {
                this.maturityDate = jsonObject.getDouble("maturityDate");
            }

            // getJSONArray throws instead of returning null, so the third check is only reached
            // when the value really is an array.
            if (!jsonObject.isNull("installments")
                    && jsonObject.has("installments")
                    && jsonObject.getJSONArray("installments") != null)
            {
                JSONArray installmentsArray = jsonObject.getJSONArray("installments");
                for (int i = 0; i < installmentsArray.length(); i++) {
                    // One bad element stops the loop, keeping the installments already added and
                    // skipping all later keys.
                    Installment installment = new Installment().fromJson(installmentsArray.getJSONObject(i));
                    this.installments.add(installment);
                }
            }
            // A JSON null loanId throws here.
            if (jsonObject.has("loanId")) {
                this.loanId = jsonObject.getString("loanId");
            }
            if (!jsonObject.isNull("userLoanDocuments") && jsonObject.has("userLoanDocuments")) {
                JSONArray loanDocs = jsonObject.getJSONArray("userLoanDocuments");

                for (int i = 0; i < loanDocs.length(); i++) {
                    LoanDocument loanDocument = new LoanDocument().fromJson(loanDocs.getJSONObject(i));
                    this.userLoanDocuments.add(loanDocument);
                }
            }

            if (!jsonObject.isNull("userLoanOffer") && jsonObject.has("userLoanOffer")) {
                this.userLoanOffer = new LoanOffer().fromJson(jsonObject.getJSONObject("userLoanOffer"));
            }

            if (jsonObject.has("interestRate")) {
                this.interestRate = jsonObject.getDouble("interestRate");
            }
            // CreditDetails.parse catches its own errors, so only a non-object "details" value
            // aborts parsing here.
            if (jsonObject.has("details") && !jsonObject.isNull("details")) {
                this.details = new CreditDetails().parse(jsonObject.getJSONObject("details"));
            }

            if (jsonObject.has("noOfInstalments") && !jsonObject.isNull("noOfInstalments")) {
                this.noOfInstalments = jsonObject.getInt("noOfInstalments");
            }

        } catch (Exception ignored) {

        }
        return this;
    }
}
