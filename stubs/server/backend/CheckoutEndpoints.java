/*
 * Stands in for the backend's checkout endpoints, the payments that top-up, bills and the
 * services share: card (challenge check, then the card payment), bank account (JustPay mandate),
 * loyalty points (LPG), in-app credit, PayMaster points, card and account refunded money, and the
 * eZ Cash wallet (pay, then the status check; the merchant invoice its web payment posts). A card the
 * issuer enrolled in 3-D Secure (stored with threeDs) is refused BLOCKED until it passed the card
 * gateway's 3-D Secure step: a gateway session opened, updated with the card, then authenticated
 * (the session and 3-D Secure calls of both gateways the card checkout uses). Each payment
 * checks the password the user entered, computes its fee from the settings and fee tiers this
 * stand-in served, and is recorded with BackendStub.recordPayment, which moves the balance it
 * draws on and adds it to the user's history.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import app.config.AppConstants;
import backend.BackendStub.Req;
import backend.BackendStub.Res;
import backend.BackendStub.User;

public final class CheckoutEndpoints {

    /** Payment methods as recorded in a transaction's paymentMethod (AppConstants.TRANSACTION_FILTER_* 1-4; 5-9 as CryptoUtils names them). */
    static final int CARD = 2, ACCOUNT = 3, LOYALTY_POINTS = 1, IN_APP_CREDIT = 4, PAYMASTER_POINTS = 5,
            REFUNDED_MONEY = 6, ACCOUNT_REFUNDED_MONEY = 7, EZ_CASH = 8;

    /** Open card gateway sessions: session id -> [user, card id once the session is updated with a card]. */
    private static final Map<String, Object[]> SESSIONS = new ConcurrentHashMap<>();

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
            JSONObject card = find(u.cards, BackendStub.plain(body.optString("cardId")));
            return Res.json(new JSONObject().put("status", card != null ? AppConstants.SUCCESS : AppConstants.ERROR)
                    .put("data", card == null ? "invalid_card" : enrolled(card) ? AppConstants.CHALLENGE_PAYMENT : AppConstants.PROCEED));
        });
        for (String path : new String[]{AppConstants.CARGILLS_MPG_SESSION_V2, AppConstants.MPG_SESSION, AppConstants.MPG_SESSION_COM}) {
            b.on("POST", path, r -> {
                User u = r.user();
                if (u == null) return BackendStub.invalidToken(true);
                String session = UUID.randomUUID().toString().replace("-", "");
                SESSIONS.put(session, new Object[]{u, null});
                u.extra.put("gatewaySession", session);
                return Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("data", BackendStub.encrypt(session)));
            });
        }
        String[][] updates = {{"PUT", AppConstants.MPG_CARGILLS_SESSION_UPDATE_WITH_CARD_V2}, {"POST", AppConstants.MPG_SESSION_UPDATE},
                {"POST", AppConstants.MPG_SESSION_UPDATE_COM}};
        for (String[] update : updates) {
            b.on(update[0], update[1], r -> {
                User u = r.user();
                if (u == null) return BackendStub.invalidToken(true);
                JSONObject in = r.json();
                Object[] session = SESSIONS.get(BackendStub.plain(in.optString("sessionId")));
                String cardId = BackendStub.plain(in.optString("cardId"));
                boolean ok = session != null && session[0] == u && find(u.cards, cardId) != null;
                if (ok) session[1] = cardId;
                return Res.enc(new JSONObject().put("status", ok ? AppConstants.SUCCESS : AppConstants.ERROR));
            });
        }
        for (String path : new String[]{AppConstants.MPG_CARGILLS_PAYMENT_3DS_V2, AppConstants.MPG_BOC_3DS, AppConstants.MPG_3DS_COM}) {
            b.on("PUT", path, r -> {
                User u = r.user();
                if (u == null) return BackendStub.invalidToken(true);
                // The 3-D Secure jobs send no ids: the step authenticates the user's last session.
                Object[] session = SESSIONS.remove(u.extra.optString("gatewaySession"));
                JSONObject card = session == null || session[1] == null ? null : find(u.cards, (String) session[1]);
                if (card != null) card.put("threeDsPassed", true);
                return Res.enc(new JSONObject().put("status", card != null ? AppConstants.SUCCESS : AppConstants.ERROR));
            });
        }
        b.on("POST", AppConstants.POST_EZCASH_PAYMENT_CHECK, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject payment = find(u.transactions, BackendStub.plain(r.json().optString("id")));
            String status = payment == null ? AppConstants.ERROR : "ez_cash_payment_request_completed";
            return Res.enc(new JSONObject().put("status", status)
                    .put("data", reply(payment == null ? "" : payment.optString("reference"), status, payment)));
        });
        b.on("POST", "/ezcash/invoice", r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(false);
            JSONObject invoice = new JSONObject().put("invoiceId", "EZ" + System.nanoTime()).put("userId", u.id)
                    .put("amount", r.json().getString("amount"));
            return new Res(200, "text/plain", BackendStub.encrypt(invoice.toString()));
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
                || method == ACCOUNT && find(BankAccountEndpoints.accounts(u), BackendStub.plain(body.optString("accountId"))) == null) {
            return answer("invalid_account_number", null);
        }
        if (method == CARD && enrolled(find(u.cards, BackendStub.plain(body.optString("cardId"))))) return answer("BLOCKED", null);
        int type = Integer.parseInt(body.optString("paymentType", "0").trim());
        double points = Math.round(Double.parseDouble(body.getString("amount")) * 100);
        double fee = fee(b, type, method, account, points);
        JSONObject record = b.recordPayment(u, source, type, method, account, points, fee);
        // The PayMaster points and eZ Cash jobs read no reward from the answer: the surprise stays for the next payment.
        if (record != null && method != PAYMASTER_POINTS && method != EZ_CASH) b.reward(u, points, record);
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
                .put("responseCode", record == null ? 1 : 0).put("cashbackAmountInPoints", record == null ? 0 : record.optDouble("cashbackAmountInPoints", 0))
                .put("surpriceAmountInPoints", record == null ? 0 : record.optDouble("surpriceAmountInPoints", 0)).put("reference", record == null ? "" : record.optString("id"));
    }

    /** A card the issuer enrolled in 3-D Secure that has not passed the gateway's 3-D Secure step yet. */
    private static boolean enrolled(JSONObject card) {
        return card.optBoolean("threeDs") && !card.optBoolean("threeDsPassed");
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
