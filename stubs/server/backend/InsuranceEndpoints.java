/*
 * Stands in for the backend's insurance endpoints: the insurance companies a premium is paid to
 * (GET_INSURANCE_COMPANY_LIST, from BackendStub.insuranceCompanies) and an insurance agent's wallet
 * top-up request (POST_REQUEST_INSURANCE_AGENT_TOPUP), filed with a payment slip uploaded earlier
 * (image/upload, PharmacyEndpoints.images) into BackendStub.agentTopupRequests. The premium itself
 * is paid through the checkout's payment endpoints (CheckoutEndpoints).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AppConstants;

public final class InsuranceEndpoints {

    private InsuranceEndpoints() {
    }

    public static void register(BackendStub b) {
        b.on("GET", AppConstants.GET_INSURANCE_COMPANY_LIST, r -> {
            if (r.user() == null) return BackendStub.invalidToken(true);
            JSONArray companies = new JSONArray();
            synchronized (b.insuranceCompanies) {
                for (JSONObject company : b.insuranceCompanies) companies.put(company);
            }
            return BackendStub.Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("data", companies));
        });
        b.on("POST", AppConstants.POST_REQUEST_INSURANCE_AGENT_TOPUP, r -> {
            BackendStub.User u = r.user();
            if (u == null) return BackendStub.invalidToken(false);
            JSONObject body = r.json();
            String error = !b.pharmacy.images.containsKey(body.optString("imageName")) ? "The payment slip was not uploaded."
                    : !(body.optDouble("amount", 0) > 0) ? "Enter an amount above zero." : null;
            if (error != null) return BackendStub.Res.json(new JSONObject().put("status", AppConstants.ERROR).put("data", error));
            b.agentTopupRequests.add(new JSONObject().put("userId", u.id).put("username", body.getString("username"))
                    .put("amount", body.getDouble("amount")).put("imageName", body.getString("imageName")));
            return BackendStub.Res.json(new JSONObject().put("status", AppConstants.SUCCESS));
        });
    }
}
