/*
 * Stands in for the backend's checkout endpoints, the payments that top-up, bills and the
 * services share: card (challenge check, then the card payment), bank account (JustPay mandate),
 * loyalty points (LPG), in-app credit, PayMaster points, card and account refunded money, and the
 * eZ Cash wallet (pay, then the status check), plus the user's linked bank accounts. Each payment
 * checks the password the user entered, computes its fee from the settings and fee tiers this
 * stand-in served, and is recorded with BackendStub.recordPayment, which moves the balance it
 * draws on and adds it to the user's history.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

import app.config.AppConstants;
import backend.BackendStub.Req;
import backend.BackendStub.Res;
import backend.BackendStub.User;

public final class CheckoutEndpoints {

    /** Payment methods as recorded in a transaction's paymentMethod. */
    static final int CARD = 1, ACCOUNT = 2, LOYALTY_POINTS = 3, IN_APP_CREDIT = 4, PAYMASTER_POINTS = 5,
            REFUNDED_MONEY = 6, ACCOUNT_REFUNDED_MONEY = 7, EZ_CASH = 8;

    private CheckoutEndpoints() {
    }

    public static void register(BackendStub b) {
        b.on("POST", AppConstants.LPG_PAY, r -> pay(b, r, "loyaltyPoints", LOYALTY_POINTS));
        b.on("POST", AppConstants.INAPP_CREDIT_PAY, r -> pay(b, r, "inAppCredits", IN_APP_CREDIT));
        b.on("POST", AppConstants.POST_PP_PAY, r -> pay(b, r, "paymasterPoints", PAYMASTER_POINTS));
        b.on("POST", AppConstants.POST_REFUNDED_MONEY_PAY, r -> pay(b, r, "refundedMoney", REFUNDED_MONEY));
        b.on("POST", AppConstants.POST_ACCOUNT_REFUNDED_MONEY_PAY, r -> pay(b, r, "refundedMoneyJp", ACCOUNT_REFUNDED_MONEY));
        b.on("PUT", AppConstants.JUSTPAY_PAY, r -> pay(b, r, null, ACCOUNT));
        b.on("PUT", AppConstants.MPG_TRANSACTION_PAY, r -> pay(b, r, null, CARD));
        b.on("PUT", AppConstants.POST_EZCASH_PAY, r -> pay(b, r, null, EZ_CASH));
        b.on("POST", AppConstants.POST_CHALLENGE_API, r -> {
            User u = r.user();
            if (u == null) return Res.json(401, new JSONObject().put("status", AppConstants.ERROR).put("error", AppConstants.INVALID_TOKEN));
            JSONObject body = r.json();
            boolean known = find(u.cards, BackendStub.plain(body.optString("cardId"))) != null;
            return Res.json(new JSONObject().put("status", known ? AppConstants.SUCCESS : AppConstants.ERROR)
                    .put("data", known ? AppConstants.PROCEED : "invalid_card"));
        });
        b.on("POST", AppConstants.POST_EZCASH_PAYMENT_CHECK, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject payment = find(u.transactions, BackendStub.plain(r.json().optString("id")));
            String status = payment == null ? AppConstants.ERROR : "ez_cash_payment_request_completed";
            return Res.enc(new JSONObject().put("status", status)
                    .put("data", reply(payment == null ? "" : payment.optString("reference"), status, payment)));
        });
        b.on("POST", AppConstants.GET_ALL_USER_BANK_ACCOUNTS, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONArray accounts;
            synchronized (u.accounts) {
                accounts = new JSONArray(u.accounts);
            }
            return Res.enc(StartEndpoints.success(new JSONObject().put("accountNumberPojo", accounts)));
        });
    }

    /**
     * One payment as the checkout's jobs send it: an encrypted JSON body whose productId,
     * accountOrMobileNumber, promoCode, userEnteredPassword (and cardId, accountId) are encrypted
     * again; amount in rupees. The reply, encrypted, carries status and the data every job reads.
     */
    static Res pay(BackendStub b, Req r, String source, int method) throws Exception {
        User u = r.user();
        if (u == null) return BackendStub.invalidToken(true);
        JSONObject body = r.json();
        String account = BackendStub.plain(body.optString("accountOrMobileNumber"));
        if (!BackendStub.passwordOk(u, BackendStub.plain(body.optString("userEnteredPassword")))) {
            return answer(AppConstants.INVALID_PASSWORD, null);
        }
        if (method == CARD && find(u.cards, BackendStub.plain(body.optString("cardId"))) == null
                || method == ACCOUNT && find(u.accounts, BackendStub.plain(body.optString("accountId"))) == null) {
            return answer("invalid_account_number", null);
        }
        int type = Integer.parseInt(body.optString("paymentType", "0").trim());
        double points = Math.round(Double.parseDouble(body.getString("amount")) * 100);
        double fee = fee(b, type, method, account, points);
        JSONObject record = b.recordPayment(u, source, type, method, account, points, fee);
        return answer(record == null ? AppConstants.INSUFFICIENT_FUNDS : AppConstants.SUCCESS, record);
    }

    /**
     * The fee in points of paying points with method: none for points, credit and wallets; a
     * reload (type 1) takes the operator's card or account fee setting; other payments the fee
     * tier (GET_UTIL_FEES) that holds the amount.
     */
    static double fee(BackendStub b, int type, int method, String account, double points) {
        if (method != CARD && method != ACCOUNT && method != REFUNDED_MONEY && method != ACCOUNT_REFUNDED_MONEY) return 0;
        boolean byAccount = method == ACCOUNT || method == ACCOUNT_REFUNDED_MONEY;
        if (type == AppConstants.RELOAD_CODE) {
            String telco = telco(b, account);
            return telco == null ? 0 : b.settingInt("prepaid_package_payment_" + (byAccount ? "jp" : "card") + "_fee_" + telco, 0);
        }
        synchronized (b.utilFees) {
            for (JSONObject tier : b.utilFees) {
                if (points >= tier.optDouble("minAmountInPoints") && points <= tier.optDouble("maxAmountInPoints")) {
                    return tier.optDouble("convenienceFeeInPoints");
                }
            }
        }
        return 0;
    }

    /** The operator whose prefixes (setting allowed_prepaid_mobile_number_codes) hold the number. */
    private static String telco(BackendStub b, String number) {
        try {
            String local = number.replaceAll("[^0-9]", "");
            local = local.startsWith("94") ? "0" + local.substring(2) : local;
            JSONObject codes = new JSONObject(String.valueOf(b.settings.get(AppConstants.allowed_prepaid_mobile_number_codes)));
            for (Iterator<String> it = codes.keys(); it.hasNext(); ) {
                String name = it.next();
                if (codes.get(name).toString().contains(local.substring(0, 3))) return name.toLowerCase();
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private static Res answer(String status, JSONObject record) throws Exception {
        String reference = record == null ? "" : record.optString("reference");
        return Res.enc(new JSONObject().put("status", status).put("data", reply(reference, status, record)));
    }

    /** The data every payment job reads, whatever the status. */
    private static JSONObject reply(String code, String message, JSONObject record) throws Exception {
        return new JSONObject().put("code", code).put("message", message).put("shouldSaveContact", record != null)
                .put("responseCode", record == null ? 1 : 0).put("cashbackAmountInPoints", 0)
                .put("surpriceAmountInPoints", 0).put("reference", record == null ? "" : record.optString("id"));
    }

    /** The stored entry (card, account, transaction) whose id is id, or null. */
    static JSONObject find(java.util.List<JSONObject> list, String id) {
        synchronized (list) {
            for (JSONObject o : list) {
                if (o.optString("id").equals(id)) return o;
            }
        }
        return null;
    }
}
