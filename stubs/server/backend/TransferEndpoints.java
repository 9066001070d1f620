/*
 * Stands in for the backend's local transfer endpoints: the banks a transfer may go to
 * (BackendStub.transferBanks, filtered by name) and the transfer fee tiers (BackendStub.transferFees),
 * the transfer's one-time code (sent to the user's phone: kept in the user's otp and key, as a
 * sign-in code is) and its check, the user's refunded transfers, and the transfer to a bank
 * account, paid from a linked account or from the account refunded money. A transfer checks the
 * password, the verified code, the bank and the user's limit (setting mt_user_max_amount), takes
 * its fee from the tier that holds the amount and is recorded with BackendStub.recordPayment.
 * Sending money to another user: the search for a user who receives money (a user whose extra
 * field receiveMoneyAccount holds the account and its fundTransferBank) and the payment to that
 * user's account, checked and recorded as a transfer is; whether the receiver may still be saved
 * as a favourite (not among the user's extra field sendMoneyFavourites).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;
import java.util.UUID;

import app.config.AppConstants;
import backend.BackendStub.Req;
import backend.BackendStub.Res;
import backend.BackendStub.User;

public final class TransferEndpoints {

    /** The product types a local bank transfer and money sent to a user are recorded under. */
    static final int FUND_TRANSFER = 120, SEND_MONEY = 60;

    private TransferEndpoints() {
    }

    public static void register(BackendStub b) {
        b.on("GET", AppConstants.GET_FUND_TRANSFER_FEES, r -> {
            if (r.user() == null) return BackendStub.invalidToken(true);
            synchronized (b.transferFees) {
                return Res.enc(StartEndpoints.success(new JSONArray(b.transferFees)));
            }
        });
        b.on("GET", AppConstants.GET_MONEY_TRANSFER_BANKS, r -> {
            if (r.user() == null) return BackendStub.invalidToken(true);
            String name = r.query("bankName") == null ? "" : r.query("bankName").toLowerCase(Locale.ENGLISH);
            JSONArray banks = new JSONArray();
            synchronized (b.transferBanks) {
                for (JSONObject bank : b.transferBanks) {
                    if (bank.optString("bankName").toLowerCase(Locale.ENGLISH).contains(name)) banks.put(bank);
                }
            }
            return Res.enc(StartEndpoints.success(banks));
        });
        b.on("GET", AppConstants.GET_MT_REFUNDS, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONArray refunds = u.extra.optJSONArray("transferRefunds");
            return Res.enc(StartEndpoints.success(refunds == null ? new JSONArray() : refunds));
        });
        b.on("POST", AppConstants.MT_REQUEST_OTP, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            synchronized (u) {
                u.otp = b.newOtp();
                u.key = UUID.randomUUID().toString();
                u.extra.put("transferOtpVerified", false);
                return Res.enc(StartEndpoints.success(new JSONObject().put("key", u.key)));
            }
        });
        b.on("POST", AppConstants.MT_OTP_VERIFY, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject body = r.json();
            synchronized (u) {
                if (u.key == null || !u.key.equals(body.optString("key"))) {
                    return Res.enc(new JSONObject().put("status", "expired_otp").put("data", ""));
                }
                if (u.otp == null || !u.otp.equals(body.optString("otp"))) {
                    return Res.enc(new JSONObject().put("status", "invalid_otp").put("data", ""));
                }
                u.otp = null;
                u.extra.put("transferOtpVerified", true);
                return Res.enc(StartEndpoints.success(""));
            }
        });
        b.on("POST", AppConstants.POSt_MONEY_TRANSFER_TO_ACCOUNT, r -> transfer(b, r, null, CheckoutEndpoints.ACCOUNT));
        b.on("POST", AppConstants.POST_MONEY_TRANSFER_TO_ACCOUNT_BY_POINTS, r -> transfer(b, r, "refundedMoneyJp", CheckoutEndpoints.ACCOUNT_REFUNDED_MONEY));
        b.on("POST", AppConstants.POST_SEARCH_RECEIVE_MONEY_USER, r -> {
            if (r.user() == null) return BackendStub.invalidToken(true);
            User found = b.users.get(BackendStub.plain(r.json().optString("username")));
            JSONObject account = found == null ? null : found.extra.optJSONObject("receiveMoneyAccount");
            JSONObject data = account == null ? new JSONObject()
                    : new JSONObject().put("displayName", found.name).put("fundTransferBank", account.getJSONObject("fundTransferBank"));
            return Res.enc(StartEndpoints.success(data));
        });
        b.on("POST", AppConstants.POST_SEND_MONEY_FAVORITES_VALIDATE, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            String number = r.json().optString("accountNumber");
            JSONArray saved = u.extra.optJSONArray("sendMoneyFavourites");
            for (int i = 0; saved != null && i < saved.length(); i++) {
                if (number.equals(saved.getJSONObject(i).optString("accountNumber"))) return failure("favourite_exists", null);
            }
            return Res.enc(StartEndpoints.success(""));
        });
        b.on("POST", AppConstants.POST_SEND_MONEY_BY_ACCOUNT, r -> sendMoney(b, r, null, CheckoutEndpoints.ACCOUNT));
        b.on("POST", AppConstants.POST_SEND_MONEY_BY_WALLET, r -> sendMoney(b, r, "refundedMoneyJp", CheckoutEndpoints.ACCOUNT_REFUNDED_MONEY));
    }

    /**
     * A transfer as TransferToAccountJob and ConfirmAndPayJob send it: encrypted JSON with
     * userEnteredPassword, jpAccountDeviceId, name, toAccountNumber, amount (rupees), bankId,
     * mobileNumber and reference. The reply's responseBody is the JSON of the transfer's reference
     * and time, which the success screen reads.
     */
    static Res transfer(BackendStub b, Req r, String source, int method) throws Exception {
        User u = r.user();
        if (u == null) return BackendStub.invalidToken(true);
        JSONObject body = r.json();
        if (!BackendStub.passwordOk(u, body.optString("userEnteredPassword"))) return failure("invalid_password", null);
        if (!u.extra.optBoolean("transferOtpVerified")) return failure("invalid_otp", null);
        if (method == CheckoutEndpoints.ACCOUNT
                && CheckoutEndpoints.find(u.accounts, body.optString("jpAccountDeviceId")) == null) {
            return failure("invalid_account_number", null);
        }
        JSONObject bank = CheckoutEndpoints.find(b.transferBanks, body.optString("bankId"));
        if (bank == null) return failure(AppConstants.ERROR, "Unknown bank");
        double amount = Double.parseDouble(body.getString("amount"));
        double limit = Double.parseDouble(String.valueOf(b.settings.getOrDefault(AppConstants.mt_user_max_amount, "0")));
        if (amount <= 0 || amount > limit) return failure(AppConstants.LIMIT_EXCEEDED, "The amount is over your transfer limit");
        double points = Math.round(amount * 100);
        JSONObject record = b.recordPayment(u, source, FUND_TRANSFER, method, body.optString("toAccountNumber"),
                points, fee(b, points));
        if (record == null) return failure(AppConstants.INSUFFICIENT_FUNDS, "Not enough balance");
        u.extra.put("transferOtpVerified", false);
        record.put("bankName", bank.optString("bankName")).put("name", body.optString("name"))
                .put("userReference", body.optString("reference")).put("recipientMobileNumber", body.optString("mobileNumber"));
        JSONObject details = new JSONObject().put("timestamp", record.getLong("createdDate"))
                .put("reference", record.getString("reference"))
                .put("mixpanel_data_beneficiary_registered_p2p", b.users.containsKey(body.optString("mobileNumber")))
                .put("mixpanel_data_sender_registered_p2p", true);
        return Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("responseBody", details.toString())
                .put("responseCode", 0).put("walletItemId", record.getLong("id"))
                .put("cashbackAmountInPoints", 0).put("surpriceAmountInPoints", 0));
    }

    /**
     * Money sent to a user as SendMoneyJob sends it: encrypted JSON with userEnteredPassword,
     * jpAccountDeviceId, mobileNumber (the receiver), amount (rupees) and reference. The receiver
     * must have an account to receive money.
     */
    static Res sendMoney(BackendStub b, Req r, String source, int method) throws Exception {
        User u = r.user();
        if (u == null) return BackendStub.invalidToken(true);
        JSONObject body = r.json();
        if (!BackendStub.passwordOk(u, body.optString("userEnteredPassword"))) return failure(AppConstants.ERROR, "Invalid password");
        if (method == CheckoutEndpoints.ACCOUNT
                && CheckoutEndpoints.find(u.accounts, body.optString("jpAccountDeviceId")) == null) {
            return failure(AppConstants.ERROR, "Unknown account");
        }
        User receiver = b.users.get(body.optString("mobileNumber"));
        JSONObject account = receiver == null ? null : receiver.extra.optJSONObject("receiveMoneyAccount");
        if (account == null) return failure(AppConstants.ERROR, "The receiver does not receive money");
        double amount = Double.parseDouble(body.getString("amount"));
        double limit = Double.parseDouble(String.valueOf(b.settings.getOrDefault(AppConstants.mt_user_max_amount, "0")));
        if (amount <= 0 || amount > limit) return failure(AppConstants.ERROR, "The amount is over your transfer limit");
        double points = Math.round(amount * 100);
        JSONObject record = b.recordPayment(u, source, SEND_MONEY, method, body.optString("mobileNumber"), points, fee(b, points));
        if (record == null) return failure(AppConstants.ERROR, "Not enough balance");
        record.put("name", receiver.name).put("userReference", body.optString("reference"))
                .put("toAccountNumber", account.optString("accountNumber"));
        JSONObject details = new JSONObject().put("timestamp", record.getLong("createdDate"))
                .put("reference", record.getString("reference"));
        return Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("responseBody", details.toString())
                .put("responseCode", 0).put("cashbackAmountInPoints", 0).put("surpriceAmountInPoints", 0));
    }

    /** The fee in points of a transfer of points: the transfer fee tier that holds it. */
    static double fee(BackendStub b, double points) {
        synchronized (b.transferFees) {
            for (JSONObject tier : b.transferFees) {
                if (points >= tier.optDouble("minAmountInPoints") && points <= tier.optDouble("maxAmountInPoints")) {
                    return tier.optDouble("convenienceFeeInPoints");
                }
            }
        }
        return 0;
    }

    private static Res failure(String status, String message) throws Exception {
        JSONObject o = new JSONObject().put("status", status);
        if (message != null) o.put("message", message);
        return Res.enc(o);
    }
}
