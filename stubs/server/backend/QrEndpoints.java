/*
 * Stands in for the backend's merchant QR payment endpoints: a QR code scanned in the app is paid
 * from in-app credit, refunded account money or a linked bank account. Each payment checks the
 * password entered, needs the merchant id the code carries, and is recorded with
 * BackendStub.recordPayment as a QR payment (type 140) to that merchant, moving the balance it
 * draws on and adding it to the user's history.
 */
package backend;

import org.json.JSONObject;

import app.config.AppConstants;
import backend.BackendStub.Req;
import backend.BackendStub.Res;
import backend.BackendStub.User;

public final class QrEndpoints {

    /** The transaction type the QR details screen pays under (its PAYMENT_TYPE). */
    static final int QR_PAYMENT = 140;

    private QrEndpoints() {
    }

    public static void register(BackendStub b) {
        b.on("PUT", AppConstants.INAPP_PAY_QR, r -> pay(b, r, "inAppCredits", CheckoutEndpoints.IN_APP_CREDIT));
        b.on("PUT", AppConstants.POST_ACCOUNT_REFUNDED_MONEY_QR_PAY, r -> pay(b, r, "refundedMoneyJp", CheckoutEndpoints.ACCOUNT_REFUNDED_MONEY));
        b.on("PUT", AppConstants.JUSTPAY_PAY_QR, r -> pay(b, r, null, CheckoutEndpoints.ACCOUNT));
    }

    /**
     * One QR payment as the QR jobs send it: an encrypted JSON body whose merchantId,
     * userEnteredPassword, qrCode, fullQr, reference (and accountId) are encrypted again; amount
     * in rupees.
     */
    static Res pay(BackendStub b, Req r, String source, int method) throws Exception {
        User u = r.user();
        if (u == null) return BackendStub.invalidToken(true);
        JSONObject body = r.json();
        if (!BackendStub.passwordOk(u, BackendStub.plain(body.optString("userEnteredPassword")))) {
            return answer(AppConstants.INVALID_PASSWORD, null);
        }
        String merchant = BackendStub.plain(body.optString("merchantId"));
        if (merchant == null || merchant.isEmpty()
                || method == CheckoutEndpoints.ACCOUNT && CheckoutEndpoints.find(BankAccountEndpoints.accounts(u), BackendStub.plain(body.optString("accountId"))) == null) {
            return answer("invalid_account_number", null);
        }
        double points = Math.round(Double.parseDouble(body.getString("amount")) * 100);
        double fee = CheckoutEndpoints.fee(b, QR_PAYMENT, method, merchant, points);
        JSONObject record = b.recordPayment(u, source, QR_PAYMENT, method, merchant, points, fee);
        return answer(record == null ? AppConstants.INSUFFICIENT_FUNDS : AppConstants.SUCCESS, record);
    }

    private static Res answer(String status, JSONObject record) throws Exception {
        return Res.enc(new JSONObject().put("status", status).put("data", new JSONObject()
                .put("code", record == null ? "" : record.optString("reference")).put("message", status)
                .put("shouldSaveContact", record != null).put("responseCode", record == null ? 1 : 0)));
    }
}
