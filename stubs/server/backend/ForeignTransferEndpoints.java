/*
 * Stands in for the backend's foreign fund transfer endpoints (money sent from a card abroad to a
 * bank account in Sri Lanka): the exchange rate of a currency (RATES, one row a currency, its id
 * checked when a transfer is sent) and all of them, the service fee of an amount (the FEES tier of
 * the currency that holds it), the user's refunded foreign transfers (User.extra foreignRefunds),
 * the card payment's session (PUT_CREATE_AND_UPDATE_SESSION_FMT) and the 3-D Secure page it opens
 * (at PAGE, which CardEndpoints' 3-D Secure page hands its sessions on to), and the transfer itself: the
 * password, the authenticated session of that card (for the amount or more), the rate and the total limit
 * (setting foreign_mt_total_limit) are checked, each beneficiary whose bank is one of
 * BackendStub.transferBanks is paid, and the payment is recorded with BackendStub.recordPayment;
 * one whose bank is not served is kept as a refunded transfer, which is refunded to the card or
 * sent again (to the same or another account). A paid beneficiary is saved as a favourite (kept
 * with User.favourites as type 6), listed in pages of ten and removed.
 * A USD pay link (SM2SL): a user's request for an amount to one of their linked accounts, read
 * by id, paid once through the same session and recorded for the payer.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import app.config.AppConstants;
import backend.BackendStub.Req;
import backend.BackendStub.Res;
import backend.BackendStub.User;

public final class ForeignTransferEndpoints {

    /** The product type a foreign transfer is recorded under. */
    static final int FOREIGN_TRANSFER = 150;
    /** The favourites type (GET_ALL_FAVOURITES) of a foreign transfer's beneficiary. */
    static final int FAVOURITE_TYPE = 6;
    /** The 3-D Secure page of a foreign card payment, served in the card issuer's place. */
    public static final String PAGE = "/smh/3ds";
    /** ExchangeRate JSON: id, currencyCode, lkrAmount (rupees for one unit), createdDate, recordStatus. */
    public static final List<JSONObject> RATES = Collections.synchronizedList(new ArrayList<>());
    /** Service fee tiers: currencyCode, minAmount, maxAmount (inclusive) and fee, in the currency. */
    public static final List<JSONObject> FEES = Collections.synchronizedList(new ArrayList<>());
    /** Card payment sessions by order id: user, cardId, amount, currency, sessionId, authenticated. */
    static final Map<String, JSONObject> SESSIONS = new ConcurrentHashMap<>();
    /** USD pay link requests by id: requester, account, amount, description, paid. */
    public static final Map<String, JSONObject> REQUESTS = new ConcurrentHashMap<>();

    private ForeignTransferEndpoints() {
    }

    public static void register(BackendStub b) throws Exception {
        synchronized (RATES) {
            String[][] rates = {{"USD", "300.00"}, {"GBP", "380.00"}, {"EUR", "325.00"}};
            if (RATES.isEmpty()) {
                for (int i = 0; i < rates.length; i++) {
                    RATES.add(new JSONObject().put("id", i + 1).put("currencyCode", rates[i][0])
                            .put("lkrAmount", Double.parseDouble(rates[i][1])).put("createdDate", System.currentTimeMillis())
                            .put("recordStatus", "1").put("appliedDate", ""));
                }
            }
        }
        synchronized (FEES) {
            if (FEES.isEmpty()) {
                for (String code : new String[]{"USD", "GBP", "EUR"}) {
                    FEES.add(new JSONObject().put("currencyCode", code).put("minAmount", 0).put("maxAmount", 200).put("fee", 5));
                    FEES.add(new JSONObject().put("currencyCode", code).put("minAmount", 200.01).put("maxAmount", 1000).put("fee", 10));
                }
            }
        }
        b.settings.putIfAbsent("fmt_country_codes", "USD,GBP,EUR");
        b.settings.putIfAbsent(AppConstants.fmt_min_amount, 50);
        b.settings.putIfAbsent(AppConstants.fmt_max_amount, 500);
        b.settings.putIfAbsent(AppConstants.foreign_mt_total_limit, 1000);
        b.on("GET", AppConstants.GET_FOREIGN_MT_EXCHANGE_RATES, r -> {
            if (r.user() == null) return BackendStub.invalidToken(true);
            JSONObject rate = rate(r.query("cc"));
            return rate == null ? failure(AppConstants.ERROR, "Unknown currency") : Res.enc(StartEndpoints.success(rate));
        });
        b.on("GET", AppConstants.GET_FOREIGN_MT_CURRENCIES, r -> {
            if (r.user() == null) return BackendStub.invalidToken(true);
            synchronized (RATES) {
                return Res.enc(StartEndpoints.success(new JSONArray(RATES)));
            }
        });
        b.on("GET", AppConstants.GET_FMT_FEE, r -> {
            if (r.user() == null) return BackendStub.invalidToken(true);
            Double fee = fee(r.query("currency_code"), Double.parseDouble(r.query("total_amount")));
            return fee == null ? failure(AppConstants.ERROR, "No fee for this amount") : Res.enc(StartEndpoints.success(fee));
        });
        b.on("GET", AppConstants.GET_FOREIGN_MT_REFUNDS, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONArray refunds = u.extra.optJSONArray("foreignRefunds");
            return Res.enc(StartEndpoints.success(refunds == null ? new JSONArray() : refunds));
        });
        b.on("PUT", AppConstants.PUT_CREATE_AND_UPDATE_SESSION_FMT, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject in = r.json();
            String cardId = BackendStub.plain(in.optString("cardId"));
            if (CheckoutEndpoints.find(u.cards, cardId) == null && CheckoutEndpoints.find(u.foreignCards, cardId) == null) {
                return Res.enc(new JSONObject().put("status", AppConstants.ERROR).put("data", "Unknown card"));
            }
            String orderId = "SMH" + b.ids.incrementAndGet();
            JSONObject session = new JSONObject().put("user", u.mobile).put("cardId", cardId)
                    .put("amount", Double.parseDouble(BackendStub.plain(in.optString("amount"))))
                    .put("currency", BackendStub.plain(in.optString("currency")))
                    .put("sessionId", UUID.randomUUID().toString().replace("-", "")).put("tnxId", "T" + orderId)
                    .put("authenticated", false);
            SESSIONS.put(orderId, session);
            b.threeDsPages.put(session.getString("sessionId"), PAGE);
            return Res.enc(StartEndpoints.success(new JSONObject().put("sessionId", session.getString("sessionId"))
                    .put("tnxId", session.getString("tnxId")).put("orderId", orderId)));
        });
        b.on("GET", PAGE, r -> {
            JSONObject session = SESSIONS.get(String.valueOf(r.query("orderId")));
            if (session == null || !session.getString("sessionId").equals(r.query("sessionId"))) {
                return CardEndpoints.page("This session has expired.", "");
            }
            return CardEndpoints.page("Confirm " + session.getString("currency") + " " + session.get("amount"),
                    "<form method=\"post\" action=\"" + b.baseUrl() + PAGE + "\">"
                    + "<input type=\"hidden\" name=\"orderId\" value=\"" + r.query("orderId") + "\">"
                    + "<input name=\"cvv\" placeholder=\"CVV\"><button type=\"submit\">Pay</button></form>");
        });
        b.on("POST", PAGE, r -> {
            Map<String, String> form = r.form();
            JSONObject session = SESSIONS.get(String.valueOf(form.get("orderId")));
            if (session == null || !String.valueOf(form.get("cvv")).matches("\\d{3,4}")) {
                return CardEndpoints.finish(AppConstants.FAILURE);
            }
            session.put("authenticated", true);
            return CardEndpoints.finish(AppConstants.SUCCESS);
        });
        b.on("POST", AppConstants.POST_FOREIGN_MT_TRANSFER, r -> send(b, r, null));
        b.on("POST", AppConstants.POST_FMT_REFUND + "*", r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject refund = takeRefund(u, r.path.substring(r.path.lastIndexOf('/') + 1));
            if (refund == null) return failure(AppConstants.ERROR, "This transfer cannot be refunded");
            return Res.enc(StartEndpoints.success(beneficiary(refund.optString("beneficiaryAccountName"),
                    refund.optString("beneficiaryAccountNumber"), refund.optString("beneficiaryBankCode"),
                    refund.optString("beneficiaryBankName"), "REFUNDED")).put("message", "Refunded to your card"));
        });
        b.on("PUT", AppConstants.PUT_FOREIGN_MT_SAVE_FAVOURITES, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject in = r.json();
            JSONObject paid = CheckoutEndpoints.find(u.transactions, in.optString("foreign_cash_transfer_push_id"));
            if (paid == null || paid.optInt("transactionType") != FOREIGN_TRANSFER) return failure(AppConstants.ERROR, "Unknown transfer");
            u.favourites.add(new JSONObject().put("id", b.ids.incrementAndGet()).put("type", FAVOURITE_TYPE)
                    .put("accountName", in.optString("nick_name")).put("beneficiaryAccountName", paid.optString("name"))
                    .put("beneficiaryAccountNumber", paid.optString("mobileOrAccountNumber"))
                    .put("beneficiaryBankCode", paid.optString("bankCode")).put("beneficiaryBankName", paid.optString("bankName"))
                    .put("mobileNumber", paid.optString("recipientMobileNumber")));
            return Res.enc(StartEndpoints.success("saved"));
        });
        b.on("GET", AppConstants.GET_FOREIGN_MT_SAVE_FAVOURITES, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            int from = Integer.parseInt(r.query("page_no") == null ? "0" : r.query("page_no")) * 10;
            JSONArray page = new JSONArray();
            int matched = 0;
            synchronized (u.favourites) {
                for (JSONObject f : u.favourites) {
                    if (f.optInt("type") == FAVOURITE_TYPE && matched++ >= from && page.length() < 10) page.put(f);
                }
            }
            return Res.enc(StartEndpoints.success(page));
        });
        b.on("DELETE", AppConstants.DELETE_FOREIGN_MT_FAVOURITES + "*", r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject favourite = CheckoutEndpoints.find(u.favourites, r.path.substring(r.path.lastIndexOf('/') + 1));
            if (favourite == null || favourite.optInt("type") != FAVOURITE_TYPE) return failure(AppConstants.ERROR, "Unknown favourite");
            u.favourites.remove(favourite);
            return Res.enc(StartEndpoints.success(""));
        });
        b.on("POST", AppConstants.POST_FMT_RESEND + "*", r -> resend(b, r, null));
        b.on("POST", AppConstants.POST_FMT_RESEND_NEW_ACCOUNT + "*", r -> resend(b, r, r.json()));
        b.on("POST", AppConstants.POST_SM2SL_REQUEST, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject in = r.json();
            JSONObject account = CheckoutEndpoints.find(BankAccountEndpoints.accounts(u), in.optString("accountId"));
            if (account == null) return Res.enc(new JSONObject().put("status", AppConstants.ERROR).put("data", 0));
            String id = String.valueOf(b.ids.incrementAndGet());
            REQUESTS.put(id, new JSONObject().put("requester", u.mobile).put("account", account)
                    .put("amount", in.getDouble("amount")).put("description", in.optString("description")).put("paid", false));
            return Res.enc(StartEndpoints.success(id));
        });
        b.on("GET", AppConstants.GET_SM2SL_REQUEST, r -> {
            if (r.user() == null) return BackendStub.invalidToken(true);
            JSONObject request = REQUESTS.get(String.valueOf(r.query("id")));
            if (request == null || request.getBoolean("paid")) return failure(AppConstants.ERROR, "This request is no longer open");
            User requester = b.users.get(request.getString("requester"));
            JSONObject account = request.getJSONObject("account");
            return Res.enc(StartEndpoints.success(new JSONObject().put("amount", request.getDouble("amount"))
                    .put("accountNumber", account.optString("accountNumber")).put("bankCode", account.optInt("bankCode"))
                    .put("displayName", requester.name).put("description", request.optString("description"))
                    .put("user", new JSONObject().put("username", requester.mobile))));
        });
        b.on("POST", AppConstants.POST_SMH_PAY_LINK_SEND, r -> {
            if (r.user() == null) return BackendStub.invalidToken(true);
            JSONObject body = r.json();
            String account = body.getJSONArray("beneficiaries").getJSONObject(0).optString("account_number");
            synchronized (REQUESTS) {
                for (JSONObject request : REQUESTS.values()) {
                    if (!request.getBoolean("paid") && request.getDouble("amount") == body.optDouble("total_amount")
                            && request.getJSONObject("account").optString("accountNumber").equals(account)) {
                        return send(b, r, request);
                    }
                }
            }
            return failure(AppConstants.ERROR, "This request is no longer open");
        });
    }

    /**
     * A transfer as ForeignMtTransferJob and PaymentSubmitJob send it: encrypted JSON with
     * userEnteredPassword, card_id, total_amount (in the session's currency), beneficiaries
     * (beneficiary_name, account_number, bank_code, bank_name, amount, mobile_number, note),
     * exchangeRateId and orderId (the authenticated card session). A pay link's request is marked paid.
     */
    static Res send(BackendStub b, Req r, JSONObject request) throws Exception {
        User u = r.user();
        if (u == null) return BackendStub.invalidToken(true);
        JSONObject body = r.json();
        if (!BackendStub.passwordOk(u, BackendStub.plain(body.optString("userEnteredPassword")))) {
            return failure(AppConstants.ERROR, "Invalid password");
        }
        JSONObject session = SESSIONS.get(body.optString("orderId"));
        double total = body.optDouble("total_amount");
        if (session == null || !session.getString("user").equals(u.mobile) || !session.getBoolean("authenticated")
                || !session.getString("cardId").equals(body.optString("card_id")) || total > session.getDouble("amount")) {
            return failure(AppConstants.ERROR, "The card payment was not authorised");
        }
        JSONObject rate = rate(session.getString("currency"));
        if (rate == null || (request == null && rate.getInt("id") != body.optInt("exchangeRateId"))) {
            return failure(AppConstants.ERROR, "The exchange rate has changed, please try again");
        }
        if (total > b.settingInt(AppConstants.foreign_mt_total_limit, 1000)) {
            return failure(AppConstants.LIMIT_EXCEEDED, "The amount is over your transfer limit");
        }
        SESSIONS.remove(body.optString("orderId"));
        JSONArray paid = new JSONArray(), failed = new JSONArray();
        JSONArray beneficiaries = body.getJSONArray("beneficiaries");
        for (int i = 0; i < beneficiaries.length(); i++) {
            JSONObject in = beneficiaries.getJSONObject(i);
            JSONObject bank = null;
            synchronized (b.transferBanks) {
                for (JSONObject candidate : b.transferBanks) {
                    if (candidate.optString("bankCode").equals(in.optString("bank_code"))) bank = candidate;
                }
            }
            JSONObject out = beneficiary(in.optString("beneficiary_name"), in.optString("account_number"), in.optString("bank_code"),
                    in.optString("bank_name"), bank == null ? "FAILED" : "SENT");
            // a pay link's payer is shown no fee (its screen has no fee tiers), so none is taken
            double amount = in.optDouble("amount"), fee = request != null || fee(session.getString("currency"), amount) == null ? 0
                    : fee(session.getString("currency"), amount);
            double lkr = rate.getDouble("lkrAmount");
            if (bank == null) {
                long id = b.ids.incrementAndGet();
                synchronized (u) {
                    JSONArray refunds = u.extra.optJSONArray("foreignRefunds");
                    u.extra.put("foreignRefunds", (refunds == null ? new JSONArray() : refunds).put(new JSONObject().put("id", id)
                            .put("parentId", id).put("beneficiaryAccountName", in.optString("beneficiary_name"))
                            .put("beneficiaryAccountNumber", in.optString("account_number"))
                            .put("beneficiaryBankCode", in.optString("bank_code")).put("beneficiaryBankName", in.optString("bank_name"))
                            .put("amount", amount).put("lkrAmount", (amount - fee) * lkr).put("rateOfferred", lkr)
                            .put("currencyCode", session.getString("currency")).put("note", in.optString("note"))
                            .put("mobileNumber", in.optString("mobile_number")).put("recordStatus", "FAILED")
                            .put("createdDate", System.currentTimeMillis()).put("refundable", true).put("serviceFeeToRefund", fee)
                            .put("foreignCashTransferPull", new JSONObject().put("serviceFee", fee).put("totalAmount", amount))));
                }
                failed.put(out.put("foreign_cash_transfer_push_id", id));
                continue;
            }
            JSONObject record = b.recordPayment(u, null, FOREIGN_TRANSFER, CheckoutEndpoints.CARD, in.optString("account_number"),
                    Math.round((amount - fee) * lkr * 100), Math.round(fee * lkr * 100));
            record.put("name", in.optString("beneficiary_name")).put("bankName", bank.optString("bankName"))
                    .put("bankCode", bank.optString("bankCode")).put("recipientMobileNumber", in.optString("mobile_number"))
                    .put("currencyCode", session.getString("currency")).put("foreignAmount", amount);
            out.put("foreign_cash_transfer_push_id", record.getLong("id"));
            paid.put(out);
        }
        if (request != null && paid.length() > 0) request.put("paid", true);
        return Res.enc(StartEndpoints.success(new JSONObject().put("successBeneficiaryResponseDTOList", paid)
                .put("failedBeneficiaryResponseDTOList", failed)));
    }

    /**
     * A refunded transfer sent again (BeneficiaryValidationJob: to the same account;
     * ResendAccountJob: to the account its JSON names, at the rupee amount it was refunded at),
     * paid when the bank is served and recorded as a foreign transfer.
     */
    static Res resend(BackendStub b, Req r, JSONObject to) throws Exception {
        User u = r.user();
        if (u == null) return BackendStub.invalidToken(true);
        String id = r.path.substring(r.path.lastIndexOf('/') + 1);
        JSONObject refund = takeRefund(u, id);
        if (refund == null) return failure(AppConstants.ERROR, "This transfer cannot be sent again");
        if (to == null) {
            to = new JSONObject().put("beneficiary_name", refund.optString("beneficiaryAccountName"))
                    .put("account_number", refund.optString("beneficiaryAccountNumber"))
                    .put("bank_code", refund.optString("beneficiaryBankCode")).put("bank_name", refund.optString("beneficiaryBankName"));
        }
        JSONObject bank = null;
        synchronized (b.transferBanks) {
            for (JSONObject candidate : b.transferBanks) {
                if (candidate.optString("bankCode").equals(to.optString("bank_code"))) bank = candidate;
            }
        }
        JSONObject out = beneficiary(to.optString("beneficiary_name"), to.optString("account_number"), to.optString("bank_code"),
                to.optString("bank_name"), bank == null ? "FAILED" : "SENT");
        if (bank == null) {
            synchronized (u) {
                u.extra.getJSONArray("foreignRefunds").put(refund);
            }
            return Res.enc(StartEndpoints.success(new JSONObject().put("successBeneficiaryResponseDTOList", new JSONArray())
                    .put("failedBeneficiaryResponseDTOList", new JSONArray().put(out))));
        }
        double fee = refund.getJSONObject("foreignCashTransferPull").optDouble("serviceFee");
        JSONObject record = b.recordPayment(u, null, FOREIGN_TRANSFER, CheckoutEndpoints.CARD, to.optString("account_number"),
                Math.round(refund.getDouble("lkrAmount") * 100), Math.round(fee * refund.optDouble("rateOfferred") * 100));
        record.put("name", to.optString("beneficiary_name")).put("bankName", bank.optString("bankName"));
        return Res.enc(StartEndpoints.success(new JSONObject().put("successBeneficiaryResponseDTOList", new JSONArray().put(out))
                .put("failedBeneficiaryResponseDTOList", new JSONArray())));
    }

    /** Removes and returns the user's refunded transfer of that id, or null. */
    private static JSONObject takeRefund(User u, String id) throws Exception {
        synchronized (u) {
            JSONArray refunds = u.extra.optJSONArray("foreignRefunds");
            for (int i = 0; refunds != null && i < refunds.length(); i++) {
                if (refunds.getJSONObject(i).optString("id").equals(id)) return (JSONObject) refunds.remove(i);
            }
        }
        return null;
    }

    /** A beneficiary as the transfer replies list it (Beneficiary JSON). */
    private static JSONObject beneficiary(String name, String account, String bankCode, String bankName, String status) throws Exception {
        return new JSONObject().put("beneficiary_account_name", name).put("beneficiary_account_number", account)
                .put("beneficiary_bank_code", bankCode).put("beneficiary_bank_name", bankName)
                .put("is_favourite", false).put("record_status", status);
    }

    /** The rate of a currency, or null. */
    static JSONObject rate(String currency) throws Exception {
        synchronized (RATES) {
            for (JSONObject rate : RATES) if (rate.optString("currencyCode").equalsIgnoreCase(currency)) return rate;
        }
        return null;
    }

    /** The service fee of an amount: the tier of its currency that holds it, or null. */
    static Double fee(String currency, double amount) throws Exception {
        synchronized (FEES) {
            for (JSONObject tier : FEES) {
                if (tier.optString("currencyCode").equalsIgnoreCase(currency) && amount >= tier.optDouble("minAmount")
                        && amount <= tier.optDouble("maxAmount")) {
                    return tier.optDouble("fee");
                }
            }
        }
        return null;
    }

    private static Res failure(String status, String message) throws Exception {
        return Res.enc(new JSONObject().put("status", status).put("message", message));
    }
}
