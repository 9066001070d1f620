/*
 * Stands in for the backend's bank-account linking (JustPay direct-debit mandate) endpoints: the
 * JustPay banks (BackendStub.banks), the user's JustPay details, the JustPay user, the device's
 * signature, the account's creation with a random verification amount, its verification and
 * resend, the challenge for the device identity (issued through IdentityEndpoints), the mandate's
 * signing result, the account's activation by the device signature, the account holder's selfie,
 * deletion, and the list of the user's linked accounts (BackendStub.User.bankAccounts).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import app.config.AppConstants;

public final class BankAccountEndpoints {

    private static final AtomicLong IDS = new AtomicLong(5000);
    private static final Random RANDOM = new Random();

    private BankAccountEndpoints() {
    }

    public static void register(BackendStub b) throws Exception {
        IdentityEndpoints identity = IdentityEndpoints.register(b);
        b.on("GET", AppConstants.GET_JUST_PAY_BANKS, r -> {
            if (r.user() == null) return BackendStub.invalidToken(false);
            JSONArray banks = new JSONArray();
            synchronized (b.banks) {
                for (JSONObject bank : b.banks) banks.put(bank);
            }
            return BackendStub.Res.json(ok(banks));
        });
        b.on("GET", AppConstants.GET_JP_USER_DETAILS, r -> {
            BackendStub.User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject jp = u.extra.optJSONObject("jpUser"), data = new JSONObject();
            if (jp != null) {
                data.put("jpUserId", jp.getString("jpUserId")).put("jpUserEmail", BackendStub.encrypt(jp.getString("email")))
                        .put("jpUserNic", BackendStub.encrypt(jp.getString("nic")))
                        .put("jpFirstName", BackendStub.encrypt(jp.getString("firstName")))
                        .put("jpLastName", BackendStub.encrypt(jp.getString("lastName")));
            }
            return BackendStub.Res.enc(ok(data));
        });
        b.on("POST", AppConstants.POST_JUST_PAY_USER_CREATE, r -> {
            BackendStub.User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject in = plain(r.json()), jp = u.extra.optJSONObject("jpUser");
            if (jp != null && !jp.getString("nic").equalsIgnoreCase(in.getString("nic"))) {
                return BackendStub.Res.enc(error("The NIC does not match the one registered for this user", 409));
            }
            if (jp == null) {
                jp = new JSONObject().put("jpUserId", "JP" + IDS.incrementAndGet());
                u.extra.put("jpUser", jp);
            }
            for (String k : new String[]{"firstName", "lastName", "nic", "email", "phoneNumber"}) jp.put(k, in.getString(k));
            return BackendStub.Res.enc(ok(BackendStub.encrypt(jp.getString("jpUserId"))));
        });
        b.on("POST", AppConstants.POST_JUST_PAY_DEVICE_SIGNATURE, r -> {
            BackendStub.User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject in = plain(r.json()), jp = jpUser(u, in.getString("jpUserId"));
            if (jp == null) return BackendStub.Res.enc(error("Unknown JustPay user", 404));
            jp.put("deviceId", in.getString("deviceId")).put("platform", in.getString("platform")).put("signature", in.getString("signature"));
            return BackendStub.Res.enc(new JSONObject().put("status", AppConstants.SUCCESS));
        });
        BackendStub.Handler create = r -> {
            BackendStub.User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject in = plain(r.json()), jp = jpUser(u, in.getString("jpUserId"));
            if (jp == null) return BackendStub.Res.enc(error("Unknown JustPay user", 404).put("message", "Unknown JustPay user"));
            for (BackendStub.User other : b.users.values()) {
                for (JSONObject a : accounts(other)) {
                    if (a.getString("accountNumber").equals(in.getString("accountNumber")) && a.getString("bankCode").equals(in.getString("bankCode"))
                            && "ACTIVE".equals(a.getString("state")) && !a.getString("deviceId").equals(jp.optString("deviceId"))) {
                        return BackendStub.Res.enc(new JSONObject().put("status", "already_registered_from_different_device")
                                .put("data", new JSONObject().put("status", "This account is already linked from another device")));
                    }
                }
            }
            JSONObject bank = bank(b, in.getString("bankCode"));
            if (bank == null) return BackendStub.Res.enc(error("Unknown bank", 404).put("message", "Unknown bank"));
            String id = String.valueOf(IDS.incrementAndGet());
            u.bankAccounts.add(new JSONObject().put("id", Long.parseLong(id)).put("jpUserAccountId", id).put("jpUserId", jp.getString("jpUserId"))
                    .put("accountNumber", in.getString("accountNumber")).put("bankCode", in.getString("bankCode"))
                    .put("bankName", bank.getString("bankName")).put("defaultStatus", accounts(u).isEmpty() ? 1 : in.optInt("defaultStatus"))
                    .put("recordStatus", 1).put("justPayType", 2).put("receiveMoneyEnabled", r.path.endsWith("/receive/money"))
                    .put("receiveMoneyDisplayName", in.optString("displayName", "")).put("deviceId", jp.optString("deviceId"))
                    .put("verificationAmount", String.format("%04d", RANDOM.nextInt(10000))).put("state", "PENDING"));
            return BackendStub.Res.enc(ok(BackendStub.encrypt(id)));
        };
        b.on("POST", AppConstants.POST_JUST_PAY_CREATE_ACCOUNT, create);
        b.on("POST", AppConstants.POST_RECEIVE_MONEY_CREATE_ACCOUNT, create);
        b.on("POST", AppConstants.POST_JUST_PAY_VERIFY, r -> {
            BackendStub.User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject in = plain(r.json()), a = account(u, in.getString("jpUserAccountId"));
            if (a == null) return BackendStub.Res.enc(error("Unknown account", 404));
            if (!a.getString("verificationAmount").equals(in.getString("transactionAmount"))) {
                return BackendStub.Res.enc(error("The amount does not match the amount credited to your account", 400));
            }
            a.put("state", "VERIFIED");
            // "true" when this device already holds an identity to sign the mandate with
            return BackendStub.Res.enc(ok(String.valueOf(identity.hasIdentity(a.getString("jpUserId"), a.getString("deviceId")))));
        });
        b.on("POST", AppConstants.POST_RESEND_OTP, r -> {
            BackendStub.User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject in = plain(r.json());
            for (JSONObject a : u.bankAccounts) {
                if (a.getString("jpUserId").equals(in.getString("jpUserId")) && "PENDING".equals(a.getString("state"))) {
                    a.put("verificationAmount", String.format("%04d", RANDOM.nextInt(10000)));
                    return BackendStub.Res.enc(new JSONObject().put("status", AppConstants.SUCCESS));
                }
            }
            return BackendStub.Res.enc(error("No account is waiting for verification", 404));
        });
        b.on("POST", AppConstants.POST_JUST_PAY_CHALLENGE, r -> {
            BackendStub.User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject in = plain(r.json()), jp = jpUser(u, in.getString("jpUserId"));
            if (jp == null) return BackendStub.Res.enc(error("Unknown JustPay user", 404));
            return BackendStub.Res.enc(ok(BackendStub.encrypt(identity.issueChallenge(jp.getString("jpUserId"), in.getString("deviceId")))));
        });
        b.on("POST", AppConstants.POST_JUST_PAY_USER_MANDATE, r -> {
            BackendStub.User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject in = plain(r.json()), a = account(u, in.getString("jp_account_id"));
            if (a == null) return BackendStub.Res.enc(error("Unknown account", 404));
            a.put("mandate", in.getString("signing_response"));
            return BackendStub.Res.enc(new JSONObject().put("status", AppConstants.SUCCESS));
        });
        BackendStub.Handler activate = r -> {
            BackendStub.User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject in = plain(r.json()), a = account(u, in.getString("jpUserAccountId"));
            if (a == null) return BackendStub.Res.enc(error("Unknown account", 404));
            if (!"VERIFIED".equals(a.getString("state")) || a.optString("mandate").isEmpty()) {
                return BackendStub.Res.enc(error("The mandate for this account is not signed", 412));
            }
            if (!identity.hasIdentity(a.getString("jpUserId"), in.getString("jpUserDeviceId"))) {
                return BackendStub.Res.enc(error("This device is not registered for the account", 403));
            }
            a.put("state", "ACTIVE");
            return BackendStub.Res.enc(new JSONObject().put("status", AppConstants.SUCCESS)
                    .put("noOfAccounts", accounts(u).size()).put("jpUserAccountId", a.getString("jpUserAccountId")));
        };
        b.on("POST", AppConstants.POST_JUST_PAY_ACCOUNT_DEVICE_SIGNATURE, activate);
        b.on("POST", AppConstants.POST_JUST_PAY_ACCOUNT_DEVICE_SIGNATURE_TO_RECEIVE_MONEY, activate);
        BackendStub.Handler delete = r -> {
            BackendStub.User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            // DeleteAccountJob sends jp_account_id, DeleteAccountJob2 (the payment methods screen) the account's id
            JSONObject in = plain(r.json()), a = account(u, in.optString("jp_account_id", in.optString("id")));
            if (a == null) return BackendStub.Res.enc(error("Unknown account", 404));
            u.bankAccounts.remove(a);
            return BackendStub.Res.enc(ok("Account deleted"));
        };
        b.on("POST", AppConstants.POST_JUST_PAY_DELETE_ACCOUNT, delete);
        b.on("POST", "/justpay/account/delete", delete);
        b.on("POST", AppConstants.POST_JUST_PAY_DELETE_ALL, r -> {
            BackendStub.User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject in = plain(r.json());
            if (jpUser(u, in.getString("jpUserId")) == null) return BackendStub.Res.enc(error("Unknown JustPay user", 404));
            u.bankAccounts.removeIf(a -> !"ACTIVE".equals(a.optString("state")));
            return BackendStub.Res.enc(ok("JustPay data deleted"));
        });
        b.on("POST", "/sampath/justpay/user/registration", r -> {
            BackendStub.User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject in = plain(r.json()), jp = u.extra.optJSONObject("jpUser");
            JSONObject bank = bank(b, in.getString("bankCode"));
            if (bank == null) return BackendStub.Res.enc(error("Unknown bank", 404).put("message", "Unknown bank"));
            if (jp == null) u.extra.put("jpUser", jp = new JSONObject().put("jpUserId", "JP" + IDS.incrementAndGet()));
            for (String k : new String[]{"firstName", "lastName", "nic", "email", "phoneNumber", "deviceId", "platform"}) jp.put(k, in.getString(k));
            String id = String.valueOf(IDS.incrementAndGet()), reference = "REF" + IDS.incrementAndGet();
            u.bankAccounts.add(new JSONObject().put("id", Long.parseLong(id)).put("jpUserAccountId", id).put("jpUserId", jp.getString("jpUserId"))
                    .put("accountNumber", in.getString("accountNumber")).put("bankCode", in.getString("bankCode"))
                    .put("bankName", bank.getString("bankName")).put("defaultStatus", accounts(u).isEmpty() ? 1 : 0)
                    .put("recordStatus", 1).put("justPayType", 2).put("deviceId", in.getString("deviceId")).put("referenceId", reference)
                    .put("verificationAmount", String.format("%04d", RANDOM.nextInt(10000))).put("state", "PENDING"));
            String challenge = identity.issueChallenge(jp.getString("jpUserId"), in.getString("deviceId"));
            return BackendStub.Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("data", BackendStub.encrypt(challenge))
                    .put("message", "Registered").put("referenceId", BackendStub.encrypt(reference))
                    .put("jpUserId", jp.getString("jpUserId")).put("jpUserAccountId", id));
        });
        b.on("POST", "/sampath/justpay/account/digital/signature", r -> {
            BackendStub.User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject in = plain(r.json()), a = account(u, in.getString("jpAccountId"));
            if (a == null || !a.optString("referenceId").equals(in.getString("referenceId"))) {
                return BackendStub.Res.enc(error("Unknown account", 404).put("message", "Unknown account"));
            }
            String signed = identity.signedBy(in.getString("signature"), a.getString("jpUserId"), in.getString("deviceId"));
            if (signed == null || !"VERIFIED".equals(a.getString("state"))) {
                return BackendStub.Res.enc(error("The mandate signature is not valid", 412).put("message", "Invalid signature"));
            }
            a.put("mandate", signed).put("state", "ACTIVE");
            return BackendStub.Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("data", "Mandate signed").put("message", "Account linked"));
        });
        b.on("PUT", AppConstants.ADD_ACCOUNT_SELFIE_UPLOAD, r -> {
            BackendStub.User u = r.user();
            if (u == null) return BackendStub.invalidToken(false);
            Object file = r.multipart().get("file");
            if (!(file instanceof byte[]) || ((byte[]) file).length == 0) return BackendStub.Res.json(error("No image", 400));
            String name = "selfie_" + IDS.incrementAndGet() + ".jpg";
            u.extra.put("selfie:" + name, ((byte[]) file).length);
            return BackendStub.Res.json(ok(name));
        });
        b.on("PUT", AppConstants.PUT_ACCOUNT_SELFIE_IMAGE_DATA, r -> {
            BackendStub.User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject in = plain(r.json()), a = account(u, in.getString("jpUserAccountId"));
            if (a == null) return BackendStub.Res.enc(error("Unknown account", 404));
            if (!u.extra.has("selfie:" + in.getString("imageName"))) return BackendStub.Res.enc(error("Unknown image", 404));
            a.put("selfie", in.getString("imageName"));
            return BackendStub.Res.enc(new JSONObject().put("status", AppConstants.SUCCESS));
        });
        b.on("POST", AppConstants.GET_ALL_USER_BANK_ACCOUNTS, r -> {
            BackendStub.User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONArray list = new JSONArray();
            for (JSONObject a : accounts(u)) list.put(a);
            return BackendStub.Res.enc(ok(new JSONObject().put("accountNumberPojo", list)));
        });
    }

    /** The user's linked (active) accounts. */
    static java.util.List<JSONObject> accounts(BackendStub.User u) {
        java.util.List<JSONObject> out = new java.util.ArrayList<>();
        synchronized (u.bankAccounts) {
            for (JSONObject a : u.bankAccounts) if ("ACTIVE".equals(a.optString("state"))) out.add(a);
        }
        return out;
    }

    private static JSONObject account(BackendStub.User u, String id) {
        synchronized (u.bankAccounts) {
            for (JSONObject a : u.bankAccounts) if (a.optString("jpUserAccountId").equals(id)) return a;
        }
        return null;
    }

    private static JSONObject jpUser(BackendStub.User u, String jpUserId) {
        JSONObject jp = u.extra.optJSONObject("jpUser");
        return jp != null && jp.optString("jpUserId").equals(jpUserId) ? jp : null;
    }

    private static JSONObject bank(BackendStub b, String code) {
        synchronized (b.banks) {
            for (JSONObject bank : b.banks) {
                // the add-account screen of the card settlement sends the bank's id
                if (bank.optString("bankCode").equals(code) || bank.optString("id").equals(code)) return bank;
            }
        }
        return null;
    }

    /** The request's fields, each decrypted when the job encrypted it. */
    private static JSONObject plain(JSONObject in) throws Exception {
        JSONObject out = new JSONObject();
        for (String k : in.keySet()) out.put(k, in.get(k) instanceof String ? BackendStub.plain(in.getString(k)) : in.get(k));
        return out;
    }

    private static JSONObject ok(Object data) throws Exception {
        return new JSONObject().put("status", AppConstants.SUCCESS).put("data", data);
    }

    private static JSONObject error(String message, int code) throws Exception {
        return new JSONObject().put("status", AppConstants.ERROR).put("data", message).put("responseCode", code);
    }
}
