/*
 * Stands in for the backend's in-app loan (in-app credit) endpoints: the amounts and rate plans a
 * user may apply for (GET_INAPP_AMOUNTS_AND_TENURES), the agreement preview for a chosen plan
 * (GET_INAPP_LOAN_AGREEMENT_NEW) and the application itself (POST_APPLY_FOR_IN_APP_LOAN), whose
 * NIC and selfie images are the ones uploaded through /image/upload (PharmacyEndpoints.images).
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
    /** Applications: id, userId, fullName, nic, email, amount, terms, numOfInstallments, interestRate, total, images, status, createdDate. */
    public final List<JSONObject> applications = Collections.synchronizedList(new ArrayList<>());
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
            if (a.getLong("userId") == u.id && "PENDING".equals(a.getString("status"))) {
                return error("You already have a pending in-app credit request");
            }
        }
        JSONObject a = new JSONObject().put("id", ids.incrementAndGet()).put("userId", u.id)
                .put("fullName", BackendStub.plain(q.optString("fullname"))).put("nic", BackendStub.plain(q.optString("nic")))
                .put("email", BackendStub.plain(q.optString("email")))
                .put("images", new JSONArray().put(q.get("nicFrontImage")).put(q.get("nicBackImage")).put(q.get("profileImage")))
                .put("status", "PENDING").put("createdDate", System.currentTimeMillis());
        for (String key : new String[]{"amount", "terms", "numOfInstallments", "interestRate", "total"}) a.put(key, plan.get(key));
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
