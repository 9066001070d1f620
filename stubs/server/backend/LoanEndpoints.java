/*
 * Stands in for the backend's in-app loan (in-app credit) endpoints: the amounts and rate plans a
 * user may apply for (GET_INAPP_AMOUNTS_AND_TENURES), the agreement preview for a chosen plan
 * (GET_INAPP_LOAN_AGREEMENT_NEW) and the application itself (POST_APPLY_FOR_IN_APP_LOAN), whose
 * NIC and selfie images are the ones uploaded through /image/upload (PharmacyEndpoints.images), and
 * the in-app credit summary of the loans screen (GET_INAPP_SUMMERY): the credit left and the latest
 * application. An application the reviewer made an offer on (loanStatus OFFERED) is accepted
 * (POST_ACCEPT_LOAN_OFFER: the credit is granted and its instalments are set, one a month) or
 * rejected with one of the rejectReasons (POST_REJECT_LOAN_OFFER, GET_LOAN_REJECT_REASONS); an
 * instalment due is paid from a linked bank account (PUT_INAPP_LOAN_PAYMENT_JP) or a saved card
 * (PUT_INAPP_LOAN_PAYMENT_CARD), password checked and recorded with recordPayment; or deposited
 * to one of the depositAccounts (GET_LOAN_PAY_TO_BANK_ACCOUNTS) and its slip uploaded
 * (PUT_LOAN_PAYMENT_SLIP_UPLOAD), kept on the loan's next instalment due for review; a loan by id
 * with its instalments and their slips (GET_IN_APP_LOAN_FOR_ID).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import app.config.AppConstants;
import backend.BackendStub.Req;
import backend.BackendStub.Res;
import backend.BackendStub.User;

public final class LoanEndpoints {

    /** Amounts offered: id, amount, recordStatus (1 marks the default). */
    public final List<JSONObject> amounts = Collections.synchronizedList(new ArrayList<>());
    /**
     * Tenures: inAppLoanRates (id, terms, interestRate, recordStatus 1 = default tenure,
     * displayValue, numOfDays) and availableInstallments (id, recordStatus, numOfInstallments,
     * inAppLoanRates with interestRate and numOfDays).
     */
    public final List<JSONObject> rates = Collections.synchronizedList(new ArrayList<>());
    /**
     * Applications, with the keys the app's loan model reads: id, loanId, userId, fullName, nic,
     * email, the three image names, amount, terms, interestRate, noOfInstalments, total,
     * loanStatus (PENDING until reviewed) and appliedDate.
     */
    public final List<JSONObject> applications = Collections.synchronizedList(new ArrayList<>());
    /** The loan status of an application waiting for review (the loans screen blocks applying). */
    public static final int PENDING = 3;
    /** Loan statuses as the loans screen reads them: an offer made, accepted (ongoing), rejected by the user. */
    public static final int OFFERED = 7, ONGOING = 1, OFFER_REJECTED = 8, COMPLETED = 4;
    /** Instalment record statuses: paid, due, and a deposit slip waiting for approval. */
    public static final int PAID = 1, DUE = 3, WAITING = 2;
    /** The reasons a user may reject an offer with: id, message. */
    public final List<JSONObject> rejectReasons = Collections.synchronizedList(new ArrayList<>());
    /** The accounts instalments may be deposited to: bankName, accountName, accountNumber, branch. */
    public final List<JSONObject> depositAccounts = Collections.synchronizedList(new ArrayList<>());
    /** Uploaded deposit slips by the name the upload returned. */
    public final java.util.Map<String, byte[]> slips = new java.util.concurrent.ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(7000);

    public static void register(BackendStub b) {
        LoanEndpoints s = b.loans;
        b.on("GET", AppConstants.GET_INAPP_AMOUNTS_AND_TENURES, r -> {
            if (r.user() == null) return BackendStub.invalidToken(false);
            JSONObject data = new JSONObject().put("amounts", new JSONArray(copy(s.amounts)))
                    .put("rates", new JSONArray(copy(s.rates)));
            return Res.json(StartEndpoints.success(data));
        });
        b.on("POST", AppConstants.GET_INAPP_LOAN_AGREEMENT_NEW, r -> {
            if (r.user() == null) return BackendStub.invalidToken(false);
            JSONObject q = r.json();
            JSONObject plan = s.plan(q.optString("amount"), q.optString("terms"), q.optInt("installments"));
            if (plan == null) return error("No such loan plan");
            String html = "<html><body><h3>In-app credit agreement</h3><p>" + q.optString("fullName")
                    + " (NIC " + q.optString("nic") + ") borrows LKR " + plan.getDouble("amount") + " for "
                    + plan.getInt("terms") + " months, repaid in " + plan.getInt("numOfInstallments")
                    + " instalments at " + plan.getDouble("interestRate") * 100 + "%: LKR "
                    + plan.getDouble("total") + " in all.</p></body></html>";
            return Res.json(StartEndpoints.success(html));
        });
        b.on("POST", AppConstants.POST_APPLY_FOR_IN_APP_LOAN, r -> s.apply(b, r));
        b.on("POST", AppConstants.POST_ACCEPT_LOAN_OFFER, s::accept);
        b.on("POST", AppConstants.POST_REJECT_LOAN_OFFER, s::reject);
        b.on("GET", AppConstants.GET_LOAN_REJECT_REASONS, r -> r.user() == null ? BackendStub.invalidToken(false)
                : Res.json(StartEndpoints.success(new JSONArray(copy(s.rejectReasons)))));
        b.on("PUT", AppConstants.PUT_INAPP_LOAN_PAYMENT_JP, r -> s.pay(b, r, false));
        b.on("PUT", AppConstants.PUT_INAPP_LOAN_PAYMENT_CARD, r -> s.pay(b, r, true));
        b.on("GET", AppConstants.GET_LOAN_PAY_TO_BANK_ACCOUNTS, r -> r.user() == null ? BackendStub.invalidToken(false)
                : Res.json(StartEndpoints.success(new JSONArray(copy(s.depositAccounts)))));
        b.on("PUT", AppConstants.PUT_LOAN_PAYMENT_SLIP_UPLOAD, s::slip);
        b.on("GET", AppConstants.GET_IN_APP_LOAN_FOR_ID, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(false);
            JSONObject loan = null;
            for (JSONObject a : copy(s.applications)) if (a.optLong("userId") == u.id && String.valueOf(a.optLong("id")).equals(r.query("loanId"))) loan = a;
            if (loan == null) return error("No such loan");
            JSONArray list = loan.optJSONArray("installments");
            long due = list == null || list.length() == 0 ? 0 : list.getJSONObject(list.length() - 1).getLong("dueDate");
            JSONObject details = new JSONObject().put("creditAmount", loan.get("amount")).put("totalAmount", loan.get("total")).put("dueDate", due);
            return Res.json(StartEndpoints.success(new JSONObject(loan.toString()).put("details", details)));
        });
        b.on("GET", AppConstants.GET_INAPP_SUMMERY, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(false);
            JSONObject latest = null;
            double purchased = 0;
            for (JSONObject a : copy(s.applications)) {
                if (a.getLong("userId") != u.id) continue;
                latest = a;
                if (a.getInt("loanStatus") == ONGOING || a.getInt("loanStatus") == COMPLETED) purchased += a.getDouble("amount");
            }
            double remaining = u.inAppCredits / 100;
            JSONObject data = new JSONObject().put("totalPurchased", purchased).put("totalUtilized", Math.max(0, purchased - remaining))
                    .put("remainingAmount", remaining).put("latestInAppCreditData", latest);
            return Res.json(StartEndpoints.success(data));
        });
    }

    /** The user's application of this id in this status, or null. */
    JSONObject application(User u, String id, int status) {
        for (JSONObject a : copy(applications)) {
            if (a.optLong("userId") == u.id && String.valueOf(a.optLong("id")).equals(id) && a.optInt("loanStatus") == status) return a;
        }
        return null;
    }

    /** Accepts the offer: the credit is granted and one instalment a month is set, the total shared out. */
    private Res accept(Req r) throws Exception {
        User u = r.user();
        if (u == null) return BackendStub.invalidToken(false);
        JSONObject a = application(u, r.json().optString("loanId"), OFFERED);
        if (a == null) return error("This offer is no longer available");
        long now = System.currentTimeMillis();
        int n = Math.max(1, a.getInt("noOfInstalments"));
        double each = Math.round(a.getDouble("total") / n * 100) / 100.0, principal = Math.round(a.getDouble("amount") / n * 100) / 100.0;
        JSONArray instalments = new JSONArray();
        for (int month = 1; month <= n; month++) {
            instalments.put(new JSONObject().put("id", ids.incrementAndGet()).put("month", month).put("recordStatus", DUE)
                    .put("monthlyInstallment", each).put("principal", principal)
                    .put("interestPayment", Math.round((each - principal) * 100) / 100.0).put("dueDate", now + month * 30L * 24 * 3600 * 1000).put("activeInstallment", month == 1));
        }
        synchronized (u) {
            u.inAppCredits += a.getDouble("amount") * 100;
        }
        a.put("loanStatus", ONGOING).put("approvedDate", now).put("installments", instalments);
        return Res.json(StartEndpoints.success(""));
    }

    private Res reject(Req r) throws Exception {
        User u = r.user();
        if (u == null) return BackendStub.invalidToken(false);
        JSONObject q = r.json();
        JSONObject a = application(u, q.optString("loanId"), OFFERED), reason = null;
        for (JSONObject candidate : copy(rejectReasons)) if (candidate.optString("id").equals(q.optString("reasonId"))) reason = candidate;
        if (a == null) return error("This offer is no longer available");
        if (reason == null) return error("Select a reason");
        a.put("loanStatus", OFFER_REJECTED).put("rejectReason", reason.getString("message"));
        return Res.json(StartEndpoints.success(""));
    }

    /**
     * Pays the ongoing loan's instalment named by its month (the loans and instalments screens) or
     * its id (the settle screen), from a linked account (by id, or by number from the settle screen)
     * or a saved card.
     */
    private Res pay(BackendStub b, Req r, boolean card) throws Exception {
        User u = r.user();
        if (u == null) return BackendStub.invalidToken(false);
        JSONObject q = r.json();
        String source = BackendStub.plain(q.optString("cardId")), month = BackendStub.plain(q.optString("loanInstallmentId"));
        if (!BackendStub.passwordOk(u, BackendStub.plain(q.optString("userEnteredPassword")))) return error("The password you entered is incorrect.");
        boolean known = CheckoutEndpoints.find(card ? u.cards : BankAccountEndpoints.accounts(u), source) != null;
        for (JSONObject account : card ? new ArrayList<JSONObject>() : BankAccountEndpoints.accounts(u)) known |= source.equals(account.optString("accountNumber"));
        if (!known) return error("The selected payment method is not available");
        JSONObject due = null, loan = null;
        int left = 0;
        for (JSONObject a : copy(applications)) {
            JSONArray list = a.optLong("userId") == u.id && a.optInt("loanStatus") == ONGOING ? a.optJSONArray("installments") : null;
            for (int i = 0; list != null && i < list.length(); i++) {
                if (list.getJSONObject(i).optInt("recordStatus") == DUE) left++;
                JSONObject instalment = list.getJSONObject(i);
                boolean named = String.valueOf(instalment.optInt("month")).equals(month) || String.valueOf(instalment.optLong("id")).equals(month);
                if (named && instalment.optInt("recordStatus") == DUE) {
                    due = list.getJSONObject(i);
                    loan = a;
                }
            }
        }
        if (due == null) return error("This instalment is not due");
        double amount = due.getDouble("monthlyInstallment") + due.optDouble("delayedInterest", 0);
        int type = Integer.parseInt(AppConstants.PRODUCT_TYPE_IN_APP_LOAN), method = card ? CheckoutEndpoints.CARD : CheckoutEndpoints.ACCOUNT;
        b.recordPayment(u, null, type, method, source, Math.round(amount * 100), CheckoutEndpoints.fee(b, type, method, source, Math.round(amount * 100)));
        long now = System.currentTimeMillis();
        due.put("recordStatus", PAID).put("paidAmount", amount).put("paymentDate", now).put("settledBy", card ? "CARD" : "ACCOUNT");
        if (left == 1) loan.put("loanStatus", COMPLETED);
        JSONObject paid = b.reward(u, Math.round(amount * 100), new JSONObject().put("paidDate", now));
        return Res.json(StartEndpoints.success(new JSONObject().put("data", paid)));
    }

    /** Keeps a deposit slip on the next instalment due of the user's ongoing loan of that id. */
    private Res slip(Req r) throws Exception {
        User u = r.user();
        if (u == null) return BackendStub.invalidToken(false);
        java.util.Map<String, Object> form = r.multipart();
        JSONObject loan = application(u, String.valueOf(form.get("loanInstallmentId")), ONGOING);
        JSONArray list = loan == null ? new JSONArray() : loan.getJSONArray("installments");
        JSONObject due = null;
        for (int i = list.length() - 1; i >= 0; i--) if (list.getJSONObject(i).optInt("recordStatus") == DUE) due = list.getJSONObject(i);
        if (due == null) return error("This loan has no instalment due");
        if (!(form.get("image") instanceof byte[]) || ((byte[]) form.get("image")).length == 0) return error("Attach the deposit slip");
        try {
            if (Double.parseDouble(String.valueOf(form.get("amount"))) <= 0) return error("Enter the amount you deposited");
        } catch (NumberFormatException e) {
            return error("Enter the amount you deposited");
        }
        String name = "slip-" + ids.incrementAndGet() + ".jpg";
        slips.put(name, (byte[]) form.get("image"));
        due.append("slips", name).put("recordStatus", WAITING);
        return Res.json(StartEndpoints.success(name));
    }

    private Res apply(BackendStub b, Req r) throws Exception {
        User u = r.user();
        if (u == null) return BackendStub.invalidToken(false);
        JSONObject q = r.json();
        JSONObject plan = plan(q.optString("amount"), BackendStub.plain(q.optString("terms")), q.optInt("numOfInstallments"));
        if (plan == null) return error("The selected loan plan is not available");
        for (String key : new String[]{"nicFrontImage", "nicBackImage", "profileImage"}) {
            if (!b.pharmacy.images.containsKey(q.optString(key))) return error("Please upload your NIC and selfie again");
        }
        for (JSONObject a : copy(applications)) {
            if (a.getLong("userId") == u.id && a.getInt("loanStatus") == PENDING) {
                return error("You already have a pending in-app credit request");
            }
        }
        long id = ids.incrementAndGet();
        JSONObject a = new JSONObject().put("id", id).put("loanId", "IAC" + id).put("userId", u.id)
                .put("fullName", BackendStub.plain(q.optString("fullname"))).put("nic", BackendStub.plain(q.optString("nic")))
                .put("email", BackendStub.plain(q.optString("email"))).put("nicFrontImage", q.get("nicFrontImage"))
                .put("nicBackImage", q.get("nicBackImage")).put("profileImage", q.get("profileImage"))
                .put("amount", plan.get("amount")).put("terms", plan.get("terms")).put("interestRate", plan.get("interestRate"))
                .put("noOfInstalments", plan.get("numOfInstallments")).put("total", plan.get("total"))
                .put("loanStatus", PENDING).put("appliedDate", System.currentTimeMillis());
        applications.add(a);
        return Res.json(StartEndpoints.success(new JSONObject().put("id", a.getLong("id"))));
    }

    /** The offered plan for this amount, tenure (months) and instalment count, with its total; or null. */
    JSONObject plan(String amount, String terms, int installments) throws Exception {
        double value;
        int months;
        try {
            value = Double.parseDouble(amount);
            months = Integer.parseInt(terms);
        } catch (NumberFormatException e) {
            return null;
        }
        boolean offered = false;
        for (JSONObject a : copy(amounts)) offered |= a.optDouble("amount") == value;
        if (!offered) return null;
        for (JSONObject rate : copy(rates)) {
            if (rate.getJSONObject("inAppLoanRates").optInt("terms") != months) continue;
            JSONArray plans = rate.optJSONArray("availableInstallments");
            for (int i = 0; plans != null && i < plans.length(); i++) {
                JSONObject p = plans.getJSONObject(i);
                if (p.optInt("numOfInstallments") != installments) continue;
                double interest = p.getJSONObject("inAppLoanRates").optDouble("interestRate");
                return new JSONObject().put("amount", value).put("terms", months).put("numOfInstallments", installments)
                        .put("interestRate", interest).put("total", value + value * interest);
            }
        }
        return null;
    }

    private static Res error(String message) throws Exception {
        return Res.json(new JSONObject().put("status", AppConstants.ERROR).put("data", new JSONObject().put("message", message)));
    }

    private static List<JSONObject> copy(List<JSONObject> list) {
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }
}
