/*
 * Stands in for the backend's charity endpoints: the charity list (GET_CHARITIES_LIST, pages of
 * ten from BackendStub.charities, DonationCampaign JSON, filtered by name) and a donation from a
 * linked bank account (POST_DONATE_FROM_BANK_ACCOUNT), checked against the password, the account
 * and the charity's LKR limits and recorded with BackendStub.recordPayment. Monthly donations
 * (POST_RECURRING_DONATIONS_MT, POST_UPDATE_RECURRING_DONATIONS, POST_UNSUBSCRIBE_RECURRING_DONATION)
 * are kept per user in User.extra "charitySubscriptions" by charity and listed with the charity as
 * its donationSubscription, beside the date of the user's last donation to it. Fund-raising
 * campaigns (BackendStub.campaigns, Fundraiser JSON plus organizerMobile and members): the list
 * (GET_CAMPAIGNS_LIST, each as the user sees it: admin and joinRequestStatus), creation eligibility
 * (a linked bank account), join requests (POST_REQUEST_TO_JOIN_CAMPAIGN) and a member's or organiser's
 * donation from a linked account (POST_DONATE_TO_CAMPAIGN_FROM_BANK_ACCOUNT, adding to currentAmount).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AppConstants;

public final class CharityEndpoints {

    private CharityEndpoints() {
    }

    public static void register(BackendStub b) {
        b.on("GET", AppConstants.GET_CHARITIES_LIST.split("\\?")[0], r -> {
            if (r.user() == null) return BackendStub.invalidToken(false);
            int page = Integer.parseInt(r.query("page"));
            String search = r.query("search");
            search = search == null || search.equals("null") ? "" : search.toLowerCase();
            JSONArray data = new JSONArray();
            int seen = 0;
            synchronized (b.charities) {
                for (JSONObject c : b.charities) {
                    if (!c.optString("nameEn").toLowerCase().contains(search)) continue;
                    if (seen++ / 10 == page) data.put(forUser(r.user(), c));
                }
            }
            return BackendStub.Res.json(new JSONObject().put("status", AppConstants.SUCCESS).put("data", data));
        });
        b.on("POST", AppConstants.POST_DONATE_FROM_BANK_ACCOUNT, r -> {
            BackendStub.User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject body = r.json();
            JSONObject charity = find(b, body.optString("charityId"));
            double amount = body.getDouble("amount");
            String error = BackendStub.passwordOk(u, body.optString("userEnteredPassword"))
                    ? check(u, charity, body.optString("accountId"), amount) : "The password you entered is incorrect.";
            if (error != null) return failed(error);
            JSONObject record = b.recordPayment(u, null, Integer.parseInt(AppConstants.PRODUCT_TYPE_DONATION), CheckoutEndpoints.ACCOUNT,
                    charity.getString("uniqueId"), Math.round(amount * 100), Math.round(charity.optDouble("lkrServiceFee") * 100));
            record.put("charityId", charity.getString("uniqueId")).put("description", body.optString("reference"));
            return BackendStub.Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("data", record));
        });
        b.on("GET", AppConstants.GET_CAMPAIGNS_LIST.split("\\?")[0], r -> {
            BackendStub.User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            int page = Integer.parseInt(r.query("page"));
            String search = r.query("search");
            search = search == null || search.equals("null") ? "" : search.toLowerCase();
            JSONArray data = new JSONArray();
            int seen = 0;
            synchronized (b.campaigns) {
                for (JSONObject c : b.campaigns) {
                    if (!c.optString("nameEn").toLowerCase().contains(search)) continue;
                    if (seen++ / 10 == page) data.put(campaignFor(u, c));
                }
            }
            return BackendStub.Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("data", data));
        });
        // A campaign's donations go to a bank account, so a user with a linked one may organise one.
        b.on("GET", AppConstants.GET_CAMPAIGN_CREATION_ELIGIBILITY, r -> {
            BackendStub.User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            return BackendStub.Res.enc(new JSONObject().put("status", AppConstants.SUCCESS)
                    .put("data", !BankAccountEndpoints.accounts(u).isEmpty()));
        });
        b.on("POST", AppConstants.POST_REQUEST_TO_JOIN_CAMPAIGN, r -> {
            BackendStub.User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject body = r.json();
            JSONObject campaign = campaign(b, body.optString("charityId"));
            String name = body.optString("displayName").trim();
            if (campaign == null) return failed("This campaign is no longer open.");
            if (name.isEmpty()) return failed("Enter your name.");
            synchronized (campaign) {
                JSONObject members = members(campaign);
                if (members.has(u.mobile) || u.mobile.equals(campaign.optString("organizerMobile"))) {
                    return failed("You have already asked to join this campaign.");
                }
                members.put(u.mobile, new JSONObject().put("displayName", name).put("joinRequestStatus", 1));
            }
            return BackendStub.Res.enc(new JSONObject().put("status", AppConstants.SUCCESS));
        });
        b.on("POST", AppConstants.POST_DONATE_TO_CAMPAIGN_FROM_BANK_ACCOUNT, r -> {
            BackendStub.User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject body = r.json();
            JSONObject campaign = campaign(b, body.optString("charityId"));
            double amount = body.getDouble("amount");
            String error = BackendStub.passwordOk(u, body.optString("userEnteredPassword"))
                    ? check(u, campaign, body.optString("accountId"), amount) : "The password you entered is incorrect.";
            if (error == null && campaignFor(u, campaign).getInt("joinRequestStatus") != 2 && !campaignFor(u, campaign).getBoolean("admin")) {
                error = "Your request to join this campaign has not been approved yet.";
            }
            if (error != null) return failed(error);
            JSONObject record = b.recordPayment(u, null, Integer.parseInt(AppConstants.PRODUCT_TYPE_CAMPAIGN_DONATION),
                    CheckoutEndpoints.ACCOUNT, campaign.getString("uniqueId"), Math.round(amount * 100), 0);
            synchronized (campaign) {
                campaign.put("currentAmount", campaign.optDouble("currentAmount") + amount);
            }
            return BackendStub.Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("data", record));
        });
        b.on("POST", AppConstants.POST_RECURRING_DONATIONS_MT, r -> subscribe(b, r, r.json().optString("accountId"), 1));
        b.on("POST", AppConstants.POST_UPDATE_RECURRING_DONATIONS, r -> subscribe(b, r, r.json().optString("paymentSourceId"),
                r.json().optInt("paymentSource")));
        String unsubscribe = AppConstants.POST_UNSUBSCRIBE_RECURRING_DONATION;
        b.on("POST", unsubscribe.substring(0, unsubscribe.indexOf("{id}")) + "*", r -> {
            BackendStub.User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            String id = r.path.substring(unsubscribe.indexOf("{id}")).split("/")[0];
            synchronized (u) {
                if (subscriptions(u).remove(id) == null) return failed("There is no monthly donation to this charity.");
            }
            return BackendStub.Res.enc(new JSONObject().put("status", AppConstants.SUCCESS));
        });
    }

    /** Stores the monthly donation of the body's charity, paid from the account (1) or card (2) sourceId. */
    private static BackendStub.Res subscribe(BackendStub b, BackendStub.Req r, String sourceId, int source) throws Exception {
        BackendStub.User u = r.user();
        if (u == null) return BackendStub.invalidToken(true);
        JSONObject body = r.json();
        JSONObject charity = find(b, body.optString("charityId"));
        double amount = body.getDouble("amount");
        String error = source == 1 ? check(u, charity, sourceId, amount)
                : charity == null || CheckoutEndpoints.find(u.cards, sourceId) == null ? "The selected card is not saved." : null;
        int day = Integer.parseInt(body.getString("dayOfMonth").trim());
        if (error == null && (day < 1 || day > 31)) error = "Choose a day of the month.";
        if (error != null) return failed(error);
        synchronized (u) {
            subscriptions(u).put(charity.getString("uniqueId"), new JSONObject().put("amount", amount).put("dayOfMonth", day)
                    .put("paymentSourceId", Long.parseLong(sourceId)).put("paymentSource", source));
        }
        return BackendStub.Res.enc(new JSONObject().put("status", AppConstants.SUCCESS));
    }

    /** Why a donation of amount rupees from the linked account accountId cannot go to charity, or null. */
    private static String check(BackendStub.User u, JSONObject charity, String accountId, double amount) {
        if (charity == null) return "This charity is no longer accepting donations.";
        if (CheckoutEndpoints.find(BankAccountEndpoints.accounts(u), accountId) == null) return "The selected bank account is not linked.";
        if (amount < charity.optDouble("minLkr") || amount > charity.optDouble("maxLkr")) return "The amount is outside this charity's limits.";
        return null;
    }

    private static BackendStub.Res failed(String message) throws Exception {
        return BackendStub.Res.enc(new JSONObject().put("status", AppConstants.ERROR).put("message", message));
    }

    /** The user's monthly donations by charity. */
    private static JSONObject subscriptions(BackendStub.User u) throws Exception {
        if (!u.extra.has("charitySubscriptions")) u.extra.put("charitySubscriptions", new JSONObject());
        return u.extra.getJSONObject("charitySubscriptions");
    }

    /** The charity as this user sees it: with their monthly donation and the date of their last donation. */
    private static JSONObject forUser(BackendStub.User u, JSONObject charity) throws Exception {
        JSONObject c = new JSONObject(charity.toString());
        String id = c.getString("uniqueId");
        synchronized (u) {
            c.put("donationSubscription", subscriptions(u).opt(id));
        }
        synchronized (u.transactions) {
            for (JSONObject t : u.transactions) {
                if (t.optString("charityId").equals(id)) {
                    c.put("lastDonatedDate", t.getLong("createdDate"));
                    break;
                }
            }
        }
        return c;
    }

    /** The campaign whose uniqueId is id, or null. */
    static JSONObject campaign(BackendStub b, String id) {
        synchronized (b.campaigns) {
            for (JSONObject c : b.campaigns) {
                if (c.optString("uniqueId").equals(id)) return c;
            }
        }
        return null;
    }

    /** A campaign's members by mobile number: displayName and joinRequestStatus (1 pending, 2 joined). */
    private static JSONObject members(JSONObject campaign) throws Exception {
        if (!campaign.has("members")) campaign.put("members", new JSONObject());
        return campaign.getJSONObject("members");
    }

    /** The campaign as this user sees it: whether they organise it and how far their join request went. */
    private static JSONObject campaignFor(BackendStub.User u, JSONObject campaign) throws Exception {
        synchronized (campaign) {
            JSONObject c = new JSONObject(campaign.toString());
            c.remove("members");
            c.put("admin", u.mobile.equals(c.remove("organizerMobile")));
            JSONObject member = members(campaign).optJSONObject(u.mobile);
            return c.put("joinRequestStatus", member == null ? 0 : member.getInt("joinRequestStatus"));
        }
    }

    /** The charity whose uniqueId is id, or null. */
    static JSONObject find(BackendStub b, String id) {
        synchronized (b.charities) {
            for (JSONObject c : b.charities) {
                if (c.optString("uniqueId").equals(id)) return c;
            }
        }
        return null;
    }
}
