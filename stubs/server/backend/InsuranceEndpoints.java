/*
 * Stands in for the backend's insurance endpoints: the insurance companies a premium is paid to
 * (GET_INSURANCE_COMPANY_LIST, from BackendStub.insuranceCompanies). The premium itself is paid
 * through the checkout's payment endpoints (CheckoutEndpoints).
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
    }
}
