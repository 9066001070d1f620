/*
 * Stands in for the backend's local transfer endpoints: the banks a transfer may go to
 * (BackendStub.transferBanks, filtered by name) and the transfer fee tiers (BackendStub.transferFees),
 * the transfer's one-time code (sent to the user's phone: kept in the user's otp and key, as a
 * sign-in code is) and its check, the user's refunded transfers and the account refunded money
 * balance (points, plain JSON as PointsBalanceJob reads it), and the transfer to a bank
 * account, paid from a linked account or from the account refunded money. A transfer checks the
 * password, the verified code, the bank and the user's limit (setting mt_user_max_amount), takes
 * its fee from the tier that holds the amount and is recorded with BackendStub.recordPayment.
 * Sending money to another user: the search for a user who receives money (a user whose extra
 * field receiveMoneyAccount holds the account and its fundTransferBank) and the payment to that
 * user's account, checked and recorded as a transfer is; whether the receiver may still be saved
 * as a favourite (not among the user's extra field sendMoneyFavourites).
 * A local transfer's payee saved as a favourite (User.favourites, type 2 "B2B" with searchType 3,
 * the favourites search's transfer list): its check (not saved yet), its save (the bank from
 * transferBanks), the list by transfer types and its deletion.
 * Receiving money: the user's linked accounts that receive money, the money received (each sent
 * to the user is kept in the receiver's extra field receivedMoney, newest first: the recent ones,
 * all of them by sender number and dates in pages of ten, and for export), and the sender notified
 * of it or reminded, marked on the record.
 * A request to be paid (pay link, LKR): into one of the user's accounts that receive money, kept
 * in the user's extra field payRequests and, when the payer is a user, in the payer's
 * payRequestsReceived; a request read by its id (a request-to-pay link) with the payee's name, mobile
 * number and the bank code of the account. A USD pay link's fee: the foreign transfers' USD fee
 * tier of the amount.
 * A credit card bill settled (bank to card) from a linked account or the account refunded money:
 * password, account, bank and limit checked, the transfer fee tier's fee, recorded as type 152.
 * The get paid leaderboard: the QR payments (type 140) all users made, summed by the merchant they
 * paid, highest first (the top ten), the signed-in user's own entry highlighted. The get paid
 * favourites (accounts paid to, User.favourites entries with searchType "getPaid"): checked (not
 * saved yet), saved, listed in pages of ten and deleted. The saved reload numbers (User.favourites
 * of type 1) in pages of ten, for the favourites manage screen.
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
    static final int FUND_TRANSFER = 120, SEND_MONEY = 60, CARD_SETTLEMENT = 152;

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
        b.on("GET", AppConstants.GET_MONEY_TRANSFER_POINTS_BALANCE, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(false);
            return Res.json(StartEndpoints.success(u.refundedMoneyJp));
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
        b.on("POST", AppConstants.POST_CHECK_MONEY_TRANSFER_FAVORITES, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            return Res.enc(new JSONObject().put("status", savedPayee(u, r.json().optString("accountNumber")) == null
                    ? AppConstants.SUCCESS : AppConstants.ERROR));
        });
        b.on("POST", AppConstants.POST_SAVE_FAVORITE_FOR_MONEY_TRANSFER, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject body = r.json();
            JSONObject bank = CheckoutEndpoints.find(b.transferBanks, body.optString("bankId"));
            if (bank == null || body.optString("alias").trim().isEmpty()) return failure(AppConstants.ERROR, "Unknown bank or no name");
            u.favourites.remove(savedPayee(u, body.optString("accountNumber")));
            u.favourites.add(0, new JSONObject().put("id", b.ids.incrementAndGet()).put("type", 2).put("searchType", 3)
                    .put("alias", body.getString("alias")).put("accountName", body.optString("accountName"))
                    .put("accountNumber", body.getString("accountNumber")).put("productId", bank.getInt("id"))
                    .put("fundTransferBank", bank).put("bankName", bank.optString("bankName")));
            return Res.enc(StartEndpoints.success(u.favourites.size()));
        });
        b.on("GET", AppConstants.GET_ALL_FAVORITES_FOR_MONEY_TRANSFER, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            String types = "," + r.query("transferTypeList") + ",";
            JSONArray list = new JSONArray();
            synchronized (u.favourites) {
                for (JSONObject f : u.favourites) {
                    if (f.optInt("searchType") == 3 && types.contains("," + f.optInt("type") + ",")) list.put(f);
                }
            }
            return Res.enc(StartEndpoints.success(list));
        });
        b.on("DELETE", AppConstants.DELETE_FAVORITE_FOR_MONEY_TRANSFER, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            String id = r.json().optString("id");
            boolean removed = u.favourites.removeIf(f -> f.optInt("searchType") == 3 && f.optString("id").equals(id));
            return Res.enc(new JSONObject().put("status", removed ? AppConstants.SUCCESS : AppConstants.ERROR));
        });
        b.on("POST", AppConstants.GET_RECEIVE_MONEY_ACCOUNTS, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONArray accounts = new JSONArray();
            for (JSONObject a : BankAccountEndpoints.accounts(u)) if (a.optBoolean("receiveMoneyEnabled")) accounts.put(a);
            return Res.enc(StartEndpoints.success(new JSONObject().put("accountNumberPojo", accounts)));
        });
        b.on("GET", AppConstants.GET_RECEIVE_MONEY_RECENT_HISTORY, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONArray received = u.extra.optJSONArray("receivedMoney"), recent = new JSONArray();
            for (int i = 0; received != null && i < received.length() && i < 10; i++) recent.put(received.get(i));
            return Res.enc(StartEndpoints.success(recent));
        });
        b.on("GET", AppConstants.GET_RECEIVE_MONEY_HISTORY_ALL, r -> receivedMoney(r, r.query("pageNo")));
        b.on("GET", AppConstants.GET_RECEIVE_MONEY_HISTORY_ALL_TO_EXPORT, r -> receivedMoney(r, null));
        b.on("POST", AppConstants.POST_MONEY_RECEIVED_REMINDER, r -> markReceived(r, "notifiedSender", false));
        b.on("POST", AppConstants.POST_SEND_MONEY_REMINDER, r -> markReceived(r, "reminderSent", true));
        b.on("POST", AppConstants.POST_RTP_REQUEST, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject body = r.json();
            JSONObject account = CheckoutEndpoints.find(BankAccountEndpoints.accounts(u), body.optString("accountId"));
            double amount = body.optDouble("amount", 0);
            if (account == null || !account.optBoolean("receiveMoneyEnabled")) return failure(AppConstants.ERROR, "Unknown account");
            if (amount <= 0) return failure(AppConstants.ERROR, "Invalid amount");
            String payer = body.optString("mobileNumber");
            JSONObject request = new JSONObject().put("id", b.ids.incrementAndGet()).put("amount", amount).put("payer", payer)
                    .put("payee", u.mobile).put("description", body.optString("description"))
                    .put("accountNumber", account.optString("accountNumber")).put("createdDate", System.currentTimeMillis());
            synchronized (u) {
                u.extra.put("payRequests", list(u, "payRequests").put(request));
            }
            User to = b.users.get(payer);
            if (to != null) {
                synchronized (to) {
                    to.extra.put("payRequestsReceived", list(to, "payRequestsReceived").put(request));
                }
            }
            return Res.enc(StartEndpoints.success(String.valueOf(request.getLong("id"))));
        });
        b.on("GET", AppConstants.GET_RTP_REQUEST, r -> {
            if (r.user() == null) return BackendStub.invalidToken(true);
            for (User payee : b.users.values()) {
                JSONArray requests = list(payee, "payRequests");
                for (int i = 0; i < requests.length(); i++) {
                    JSONObject request = requests.getJSONObject(i);
                    if (!request.optString("id").equals(r.query("id"))) continue;
                    String bankCode = "";
                    for (JSONObject a : BankAccountEndpoints.accounts(payee)) {
                        if (a.optString("accountNumber").equals(request.optString("accountNumber"))) bankCode = a.optString("bankCode");
                    }
                    return Res.enc(StartEndpoints.success(new JSONObject(request.toString()).put("name", payee.name)
                            .put("mobileNumber", payee.mobile).put("bankCode", bankCode)));
                }
            }
            return failure(AppConstants.ERROR, "Unknown request");
        });
        b.on("POST", AppConstants.POST_SETTLE_CREDIT_CARD_BY_ACCOUNT, r -> settleCard(b, r, null, CheckoutEndpoints.ACCOUNT));
        b.on("POST", AppConstants.POST_SETTLE_CREDIT_CARD_BY_WALLET, r -> settleCard(b, r, "refundedMoneyJp", CheckoutEndpoints.ACCOUNT_REFUNDED_MONEY));
        b.on("GET", AppConstants.GET_GET_PAID_LEADERBOARD, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            java.util.Map<String, Double> takings = new java.util.HashMap<>();
            for (User payer : b.users.values()) {
                synchronized (payer.transactions) {
                    for (JSONObject t : payer.transactions) {
                        if (t.optInt("transactionType") != QrEndpoints.QR_PAYMENT) continue;
                        takings.merge(t.optString("mobileOrAccountNumber"), t.optDouble("reloadOrUtilityPaymentAmountInPoints") / 100, Double::sum);
                    }
                }
            }
            java.util.List<String> merchants = new java.util.ArrayList<>(takings.keySet());
            merchants.sort((x, y) -> Double.compare(takings.get(y), takings.get(x)));
            JSONArray board = new JSONArray();
            for (String merchant : merchants.subList(0, Math.min(10, merchants.size()))) {
                User owner = b.users.get(merchant);
                board.put(new JSONObject().put("id", board.length() + 1).put("username", merchant)
                        .put("displayName", owner == null ? JSONObject.NULL : owner.name).put("amountInLkr", takings.get(merchant))
                        .put("highlight", merchant.equals(u.mobile)));
            }
            return Res.enc(StartEndpoints.success(board));
        });
        b.on("POST", AppConstants.POST_VALIDATE_GET_PAID_FAVOURITES, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            String number = r.json().optString("accountNumber");
            boolean saved = false;
            synchronized (u.favourites) {
                for (JSONObject f : u.favourites) saved |= "getPaid".equals(f.optString("searchType")) && number.equals(f.optString("accountNumber"));
            }
            return Res.enc(new JSONObject().put("status", saved ? AppConstants.ERROR : AppConstants.SUCCESS));
        });
        b.on("POST", AppConstants.POST_SAVE_GET_PAID_FAVOURITES, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject payee = r.json();
            if (payee.optString("accountNumber").isEmpty()) return failure(AppConstants.ERROR, "No account number");
            u.favourites.add(0, payee.put("id", b.ids.incrementAndGet()).put("searchType", "getPaid"));
            return Res.enc(StartEndpoints.success(u.favourites.size()));
        });
        b.on("GET", AppConstants.GET_GET_PAID_FAVOURITES, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            int skip = Integer.parseInt(r.query("pageNo")) * 10;
            JSONArray page = new JSONArray();
            synchronized (u.favourites) {
                for (JSONObject f : u.favourites) {
                    if ("getPaid".equals(f.optString("searchType")) && skip-- <= 0 && page.length() < 10) page.put(f);
                }
            }
            return Res.enc(StartEndpoints.success(page));
        });
        b.on("DELETE", AppConstants.DELETE_GET_PAID_FAVOURITE, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            String id = r.json().optString("id");
            boolean removed = u.favourites.removeIf(f -> "getPaid".equals(f.optString("searchType")) && f.optString("id").equals(id));
            return Res.enc(new JSONObject().put("status", removed ? AppConstants.SUCCESS : AppConstants.ERROR));
        });
        b.on("GET", AppConstants.GET_SAVED_PREPAID_NUMBERS, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            int skip = Integer.parseInt(r.query("pageNo")) * 10;
            JSONArray page = new JSONArray();
            synchronized (u.favourites) {
                for (JSONObject f : u.favourites) {
                    if (f.optInt("searchType", f.optInt("type")) == 1 && skip-- <= 0 && page.length() < 10) page.put(f);
                }
            }
            return Res.enc(StartEndpoints.success(page));
        });
        b.on("GET", AppConstants.GET_USD_PAY_LINK_FEES, r -> {
            if (r.user() == null) return BackendStub.invalidToken(true);
            Double fee = ForeignTransferEndpoints.fee("USD", Double.parseDouble(r.query("amount")));
            return fee == null ? failure(AppConstants.ERROR, "No fee for this amount") : Res.enc(StartEndpoints.success(fee));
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
                && CheckoutEndpoints.find(BankAccountEndpoints.accounts(u), body.optString("jpAccountDeviceId")) == null) {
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
        return Res.enc(b.reward(u, points, new JSONObject().put("status", AppConstants.SUCCESS).put("responseBody", details.toString())
                .put("responseCode", 0).put("walletItemId", record.getLong("id"))));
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
                && CheckoutEndpoints.find(BankAccountEndpoints.accounts(u), body.optString("jpAccountDeviceId")) == null) {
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
        synchronized (receiver) {
            JSONArray received = receiver.extra.optJSONArray("receivedMoney"), now = new JSONArray();
            now.put(new JSONObject().put("id", record.getLong("id")).put("createdDateTimestamp", record.getLong("createdDate"))
                    .put("amount", amount).put("fromAccount", body.optString("jpAccountDeviceId")).put("mobileNumber", u.mobile)
                    .put("description", body.optString("reference")).put("reference", record.getString("reference"))
                    .put("notifiedSender", 0).put("reminderSent", 0));
            for (int i = 0; received != null && i < received.length(); i++) now.put(received.get(i));
            receiver.extra.put("receivedMoney", now);
        }
        JSONObject details = new JSONObject().put("timestamp", record.getLong("createdDate"))
                .put("reference", record.getString("reference"));
        return Res.enc(b.reward(u, points, new JSONObject().put("status", AppConstants.SUCCESS).put("responseBody", details.toString())
                .put("responseCode", 0)));
    }

    /**
     * The money the user received whose sender's number holds the mobileNumber query and whose
     * date lies within fromDate and toDate (yyyy/MM/dd, either may be empty): the page of ten the
     * page number names, or all when it is null.
     */
    static Res receivedMoney(Req r, String pageNo) throws Exception {
        User u = r.user();
        if (u == null) return BackendStub.invalidToken(true);
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);
        String number = r.query("mobileNumber") == null ? "" : r.query("mobileNumber");
        String from = r.query("fromDate"), to = r.query("toDate");
        long after = from == null || from.isEmpty() ? Long.MIN_VALUE : day.parse(from).getTime();
        long before = to == null || to.isEmpty() ? Long.MAX_VALUE : day.parse(to).getTime() + 86400000L;
        JSONArray received = list(u, "receivedMoney"), found = new JSONArray();
        int skip = pageNo == null ? 0 : Integer.parseInt(pageNo) * 10;
        for (int i = 0; i < received.length(); i++) {
            JSONObject m = received.getJSONObject(i);
            long at = m.optLong("createdDateTimestamp");
            if (!m.optString("mobileNumber").contains(number) || at < after || at >= before) continue;
            if (skip-- <= 0 && (pageNo == null || found.length() < 10)) found.put(m);
        }
        return Res.enc(StartEndpoints.success(found));
    }

    /**
     * Marks the flag on the money received that the request's id names; an unknown id is refused.
     * The notice to the sender is answered in plain JSON, as MoneyReceivedReminderJob reads it.
     */
    static Res markReceived(Req r, String flag, boolean encrypted) throws Exception {
        User u = r.user();
        if (u == null) return BackendStub.invalidToken(encrypted);
        String id = r.json().optString("id");
        JSONArray received = u.extra.optJSONArray("receivedMoney");
        for (int i = 0; received != null && i < received.length(); i++) {
            if (received.getJSONObject(i).optString("id").equals(id)) {
                received.getJSONObject(i).put(flag, 1);
                JSONObject done = StartEndpoints.success("");
                return encrypted ? Res.enc(done) : Res.json(done);
            }
        }
        JSONObject refused = new JSONObject().put("status", AppConstants.ERROR).put("data", new JSONObject().put("message", "No such transfer"));
        return encrypted ? Res.enc(refused) : Res.json(refused);
    }

    /** The user's extra field of the name, a list (empty when none). */
    static JSONArray list(User u, String name) {
        JSONArray l = u.extra.optJSONArray(name);
        return l == null ? new JSONArray() : l;
    }

    /** The user's saved transfer payee of the account number, or null. */
    static JSONObject savedPayee(User u, String accountNumber) {
        synchronized (u.favourites) {
            for (JSONObject f : u.favourites) {
                if (f.optInt("searchType") == 3 && f.optString("accountNumber").equals(accountNumber)) return f;
            }
        }
        return null;
    }

    /**
     * A card bill settled as SettleCreditCardJob sends it: encrypted JSON with userEnteredPassword,
     * jpAccountDeviceId (the linked account, by account only), name, toAccountNumber (the card),
     * amount (rupees), bankId (the card's bank) and reference. Refusals carry a message.
     */
    static Res settleCard(BackendStub b, Req r, String source, int method) throws Exception {
        User u = r.user();
        if (u == null) return BackendStub.invalidToken(true);
        JSONObject body = r.json();
        if (!BackendStub.passwordOk(u, body.optString("userEnteredPassword"))) return failure(AppConstants.ERROR, "Invalid password");
        if (method == CheckoutEndpoints.ACCOUNT
                && CheckoutEndpoints.find(BankAccountEndpoints.accounts(u), body.optString("jpAccountDeviceId")) == null) {
            return failure(AppConstants.ERROR, "Unknown account");
        }
        if (CheckoutEndpoints.find(b.transferBanks, body.optString("bankId")) == null) return failure(AppConstants.ERROR, "Unknown bank");
        double amount = Double.parseDouble(body.getString("amount"));
        double limit = Double.parseDouble(String.valueOf(b.settings.getOrDefault(AppConstants.mt_user_max_amount, "0")));
        if (amount <= 0 || amount > limit) return failure(AppConstants.ERROR, "The amount is over your transfer limit");
        double points = Math.round(amount * 100);
        JSONObject record = b.recordPayment(u, source, CARD_SETTLEMENT, method, body.optString("toAccountNumber"), points, fee(b, points));
        if (record == null) return failure(AppConstants.ERROR, "Not enough balance");
        record.put("name", body.optString("name")).put("userReference", body.optString("reference"));
        return Res.enc(b.reward(u, points, new JSONObject().put("status", AppConstants.SUCCESS).put("data", record.getString("reference"))));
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
