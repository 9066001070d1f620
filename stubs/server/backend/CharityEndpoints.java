/*
 * Stands in for the backend's charity endpoints: the charity list (GET_CHARITIES_LIST, pages of
 * ten from BackendStub.charities, DonationCampaign JSON, filtered by name), the charity a donate link
 * names (GET_CHARITY_DETAILS_FROM_UNIQUE_ID), a donation by card to a charity or campaign through its
 * authenticated card session (POST_DONATE_FROM_FOREIGN_CARD, POST_DONATE_TO_CAMPAIGN_FROM_FOREIGN_CARD;
 * ForeignTransferEndpoints' sessions) and a donation from a
 * linked bank account (POST_DONATE_FROM_BANK_ACCOUNT), checked against the password, the account
 * and the charity's LKR limits and recorded with BackendStub.recordPayment. Monthly donations
 * from an account or a saved card (POST_RECURRING_DONATIONS_MT, POST_RECURRING_DONATIONS_FMT,
 * POST_UPDATE_RECURRING_DONATIONS, POST_UNSUBSCRIBE_RECURRING_DONATION)
 * are kept per user in User.extra "charitySubscriptions" by charity and listed with the charity as
 * its donationSubscription, beside the date of the user's last donation to it. Fund-raising
 * campaigns (BackendStub.campaigns, Fundraiser JSON plus organizerMobile and members): the list
 * (GET_CAMPAIGNS_LIST, each as the user sees it: admin and joinRequestStatus), the campaign a link
 * names (GET_CAMPAIGN_FROM_UNIQUE_ID), creation eligibility
 * (a linked bank account), a campaign's video upload and registration (PUT_UPLOAD_VIDEO,
 * POST_CREATE_CAMPAIGN_FROM_ACCOUNT, POST_CREATE_CAMPAIGN_FROM_CARD: the fee paid from a linked
 * account or by card), join requests (POST_REQUEST_TO_JOIN_CAMPAIGN) and a member's or organiser's
 * donation from a linked account (POST_DONATE_TO_CAMPAIGN_FROM_BANK_ACCOUNT, adding to currentAmount
 * and to the donor's total in donors); the admins' side: join requests listed, accepted and refused,
 * members listed, made or unmade admins and removed, and the donors by amount (leaderboard).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AppConstants;

public final class CharityEndpoints {

    /** Uploaded campaign videos by the name the upload returned. */
    static final java.util.Map<String, byte[]> VIDEOS = new java.util.concurrent.ConcurrentHashMap<>();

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
        // The charity a donate link names by its unique id, as this user sees it.
        b.on("GET", AppConstants.GET_CHARITY_DETAILS_FROM_UNIQUE_ID.split("\\?")[0], r -> {
            if (r.user() == null) return BackendStub.invalidToken(true);
            JSONObject charity = find(b, r.query("unique_id"));
            if (charity == null) return failed("This charity is no longer accepting donations.");
            return BackendStub.Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("data", forUser(r.user(), charity)));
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
        // A donation by card to a charity or (a member's) to a campaign, in the card session's
        // currency: the session must be the user's, for this card and at least the amount, and
        // authenticated on its 3-D Secure page; the USD limits apply; recorded in rupees at the
        // served rate.
        b.on("POST", AppConstants.POST_DONATE_FROM_FOREIGN_CARD, r -> byCard(b, r, false));
        b.on("POST", AppConstants.POST_DONATE_TO_CAMPAIGN_FROM_FOREIGN_CARD, r -> byCard(b, r, true));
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
        // The campaign a campaign link names by its unique id, as this user sees it.
        b.on("GET", AppConstants.GET_CAMPAIGN_FROM_UNIQUE_ID.split("\\?")[0], r -> {
            if (r.user() == null) return BackendStub.invalidToken(true);
            JSONObject campaign = campaign(b, r.query("unique_id"));
            if (campaign == null) return failed("This campaign is no longer open.");
            return BackendStub.Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("data", campaignFor(r.user(), campaign)));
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
                members.put(u.mobile, new JSONObject().put("id", b.ids.incrementAndGet()).put("displayName", name).put("joinRequestStatus", 1));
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
            if (error == null) error = notMember(u, campaign);
            if (error != null) return failed(error);
            JSONObject record = b.recordPayment(u, null, Integer.parseInt(AppConstants.PRODUCT_TYPE_CAMPAIGN_DONATION),
                    CheckoutEndpoints.ACCOUNT, campaign.getString("uniqueId"), Math.round(amount * 100), 0);
            credit(campaign, u, amount);
            return BackendStub.Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("data", record));
        });
        // The organiser's and admins' side: the pending join requests and the joined members
        // (Member JSON: id, username as the member's mobile number, admin), each paged by ten and
        // searched by name or number; a request accepted or refused by its id; a member made or
        // unmade an admin (one path for both) or removed; and the donors by amount given.
        b.on("GET", AppConstants.POST_REQUEST_TO_JOIN_CAMPAIGN, r -> listMembers(b, r, 1));
        b.on("GET", AppConstants.GET_CAMPAIGN_DONORS, r -> listMembers(b, r, 2));
        b.on("POST", AppConstants.POST_ACCEPT_JOIN_REQUEST, r -> answerRequest(b, r, true));
        b.on("POST", AppConstants.POST_REJECT_JOIN_REQUEST, r -> answerRequest(b, r, false));
        b.on("POST", AppConstants.POST_ASSIGN_CAMPAIGN_USER_ADMIN, r -> changeMember(b, r, false));
        b.on("POST", AppConstants.POST_REMOVE_CAMPAIGN_DONOR, r -> changeMember(b, r, true));
        b.on("GET", AppConstants.GET_CAMPAIGN_ALL_DONORS, r -> {
            BackendStub.User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject campaign = campaign(b, r.query("charityId"));
            if (campaign == null) return refused("This campaign is no longer open.");
            java.util.List<JSONObject> donors;
            synchronized (campaign) {
                donors = donors(campaign.optJSONObject("donors"));
            }
            return BackendStub.Res.enc(new JSONObject().put("status", AppConstants.SUCCESS)
                    .put("data", page(donors, r, "displayName")));
        });
        // A new campaign's intro video; its name is then sent with the campaign's registration.
        b.on("POST", AppConstants.PUT_UPLOAD_VIDEO, r -> {
            if (r.user() == null) return BackendStub.invalidToken(false);
            Object file = r.multipart().get("file");
            if (!(file instanceof byte[]) || ((byte[]) file).length == 0) {
                return BackendStub.Res.json(new JSONObject().put("status", AppConstants.FAILED).put("data", "No file"));
            }
            String name = "video_" + b.ids.incrementAndGet() + ".mp4";
            VIDEOS.put(name, (byte[]) file);
            return BackendStub.Res.json(StartEndpoints.success(name));
        });
        // A campaign registered by its organiser, the registration fee paid from a linked account
        // (setting charity_campaign_reg_local_fee) or by card through its authenticated session
        // (charity_campaign_reg_foreign_fee, recorded in rupees at the served rate): its NIC
        // images, selfie and video must have been uploaded; it is then listed, with the organiser
        // as its admin.
        b.on("POST", AppConstants.POST_CREATE_CAMPAIGN_FROM_ACCOUNT, r -> createCampaign(b, r, false));
        b.on("POST", AppConstants.POST_CREATE_CAMPAIGN_FROM_CARD, r -> createCampaign(b, r, true));
        b.on("POST", AppConstants.POST_RECURRING_DONATIONS_MT, r -> subscribe(b, r, r.json().optString("accountId"), 1));
        b.on("POST", AppConstants.POST_RECURRING_DONATIONS_FMT, r -> subscribe(b, r, BackendStub.plain(r.json().optString("cardId")), 2));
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

    /** A donation by card to the body's charity, or campaign, through its authenticated card session. */
    private static BackendStub.Res byCard(BackendStub b, BackendStub.Req r, boolean toCampaign) throws Exception {
        BackendStub.User u = r.user();
        if (u == null) return BackendStub.invalidToken(true);
        JSONObject body = r.json();
        JSONObject target = toCampaign ? campaign(b, body.optString("charityId")) : find(b, body.optString("charityId"));
        double amount = body.getDouble("amount");
        JSONObject rate = rate(u, body, amount);
        String error = null;
        if (!BackendStub.passwordOk(u, body.optString("userEnteredPassword"))) error = "The password you entered is incorrect.";
        else if (target == null) error = "This charity is no longer accepting donations.";
        else if (rate == null) error = "The card payment was not authorised.";
        else if (amount < target.optDouble("minUsd") || amount > target.optDouble("maxUsd")) error = "The amount is outside this charity's limits.";
        else if (toCampaign) error = notMember(u, target);
        if (error != null) return failed(error);
        ForeignTransferEndpoints.SESSIONS.remove(body.optString("orderId"));
        double lkr = amount * rate.getDouble("lkrAmount");
        JSONObject record = b.recordPayment(u, null, Integer.parseInt(toCampaign ? AppConstants.PRODUCT_TYPE_CAMPAIGN_DONATION
                : AppConstants.PRODUCT_TYPE_DONATION), CheckoutEndpoints.CARD, target.getString("uniqueId"), Math.round(lkr * 100), 0);
        if (toCampaign) credit(target, u, lkr);
        else record.put("charityId", target.getString("uniqueId")).put("description", body.optString("reference"));
        return BackendStub.Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("data", record));
    }

    /**
     * The rate of the body's card session (orderId) when it is the user's, for the body's cardId and
     * at least amount, and authenticated on its 3-D Secure page; else null.
     */
    private static JSONObject rate(BackendStub.User u, JSONObject body, double amount) throws Exception {
        JSONObject session = ForeignTransferEndpoints.SESSIONS.get(body.optString("orderId"));
        if (session == null || !session.getString("user").equals(u.mobile) || !session.getBoolean("authenticated")
                || !session.getString("cardId").equals(BackendStub.plain(body.optString("cardId"))) || amount > session.getDouble("amount")) return null;
        // A saved card's session names no currency; the donation screens quote a card's amount in USD.
        return ForeignTransferEndpoints.rate(session.getString("currency").isEmpty() ? "USD" : session.getString("currency"));
    }

    /** A campaign registered by its organiser, its fee paid from the body's linked account or, byCard, its card session. */
    private static BackendStub.Res createCampaign(BackendStub b, BackendStub.Req r, boolean byCard) throws Exception {
        BackendStub.User u = r.user();
        if (u == null) return BackendStub.invalidToken(true);
        JSONObject body = r.json();
        double fee = Double.parseDouble(String.valueOf(b.settings.getOrDefault(byCard ? "charity_campaign_reg_foreign_fee"
                : "charity_campaign_reg_local_fee", "0")));
        JSONObject rate = byCard ? rate(u, body, fee) : null;
        String error = null;
        if (!BackendStub.passwordOk(u, body.optString("userEnteredPassword"))) error = "The password you entered is incorrect.";
        else if (byCard && rate == null) error = "The card payment was not authorised.";
        else if (!byCard && CheckoutEndpoints.find(BankAccountEndpoints.accounts(u), body.optString("accountId")) == null) error = "The selected bank account is not linked.";
        else if (!b.pharmacy.images.containsKey(body.optString("nicImageFront")) || !b.pharmacy.images.containsKey(body.optString("nicImageBack"))
                || !b.pharmacy.images.containsKey(body.optString("selfieImage"))) error = "Upload your NIC and selfie images.";
        else if (!VIDEOS.containsKey(body.optString("introVideo"))) error = "Upload the campaign's video.";
        if (error != null) return failed(error);
        if (byCard) ForeignTransferEndpoints.SESSIONS.remove(body.optString("orderId"));
        long id = b.ids.incrementAndGet();
        JSONObject campaign = new JSONObject().put("id", id).put("uniqueId", "CP" + id).put("nameEn", body.getString("titleEn"))
                .put("nameSi", body.optString("titleSi")).put("nameTa", body.optString("titleTa"))
                .put("descriptionEn", body.optString("descriptionEn")).put("descriptionSi", body.optString("descriptionSi"))
                .put("descriptionTa", body.optString("descriptionTa")).put("type", body.getInt("type"))
                .put("organizerMobile", u.mobile).put("organizerName", body.optString("organizerName"))
                .put("targetAmount", Double.parseDouble(body.getString("targetAmount"))).put("currentAmount", 0)
                .put("endDate", body.optString("endDate")).put("bankAccountNumber", body.optString("bankAccountNumber"))
                .put("bankCode", body.optString("bankCode")).put("introVideo", body.optString("introVideo"));
        b.recordPayment(u, null, Integer.parseInt(AppConstants.PRODUCT_TYPE_CREATE_DONATION_CAMPAIGN), byCard ? CheckoutEndpoints.CARD
                : CheckoutEndpoints.ACCOUNT, campaign.getString("uniqueId"), Math.round(fee * (byCard ? rate.getDouble("lkrAmount") : 1) * 100), 0);
        b.campaigns.add(campaign);
        return BackendStub.Res.enc(new JSONObject().put("status", AppConstants.SUCCESS));
    }

    /** Why the user may not donate to the private (type 1) campaign (neither joined nor an admin), or null. */
    private static String notMember(BackendStub.User u, JSONObject campaign) throws Exception {
        JSONObject seen = campaignFor(u, campaign);
        return seen.optInt("type") == 1 && seen.getInt("joinRequestStatus") != 2 && !seen.getBoolean("admin")
                ? "Your request to join this campaign has not been approved yet." : null;
    }

    /** Adds a donation of lkr rupees to the campaign's total and to the donor's. */
    private static void credit(JSONObject campaign, BackendStub.User u, double lkr) throws Exception {
        synchronized (campaign) {
            campaign.put("currentAmount", campaign.optDouble("currentAmount") + lkr);
            if (!campaign.has("donors")) campaign.put("donors", new JSONObject());
            JSONObject member = members(campaign).optJSONObject(u.mobile), given = campaign.getJSONObject("donors").optJSONObject(u.mobile);
            campaign.getJSONObject("donors").put(u.mobile, new JSONObject().put("username", u.mobile)
                    .put("displayName", member != null ? member.getString("displayName") : u.name)
                    .put("amount", (given == null ? 0 : given.getDouble("amount")) + lkr));
        }
    }

    /** Stores the monthly donation of the body's charity, paid from the account (1) or card (2) sourceId. */
    private static BackendStub.Res subscribe(BackendStub b, BackendStub.Req r, String sourceId, int source) throws Exception {
        BackendStub.User u = r.user();
        if (u == null) return BackendStub.invalidToken(true);
        JSONObject body = r.json();
        JSONObject charity = find(b, body.optString("charityId"));
        double amount = body.getDouble("amount");
        String error = source == 1 ? check(u, charity, sourceId, amount)
                : charity == null || CheckoutEndpoints.find(u.cards, sourceId) == null ? "The selected card is not saved."
                : amount < charity.optDouble("minUsd") || amount > charity.optDouble("maxUsd") ? "The amount is outside this charity's limits." : null;
        int day = Integer.parseInt(body.getString("dayOfMonth").trim());
        if (error == null && (day < 1 || day > 31)) error = "Choose a day of the month.";
        if (error != null) return failed(error);
        synchronized (u) {
            subscriptions(u).put(charity.getString("uniqueId"), new JSONObject().put("amount", amount).put("dayOfMonth", day)
                    .put("paymentSourceId", Long.parseLong(sourceId)).put("paymentSource", source));
        }
        return BackendStub.Res.enc(new JSONObject().put("status", AppConstants.SUCCESS));
    }

    /** The campaign's members whose join request is at status (1 pending, 2 joined), as an admin of it sees them. */
    private static BackendStub.Res listMembers(BackendStub b, BackendStub.Req r, int status) throws Exception {
        BackendStub.User u = r.user();
        if (u == null) return BackendStub.invalidToken(true);
        JSONObject campaign = campaign(b, r.query("charityId"));
        if (campaign == null || !campaignFor(u, campaign).getBoolean("admin")) return refused("Only the campaign's admins see its members.");
        java.util.List<JSONObject> found = new java.util.ArrayList<>();
        synchronized (campaign) {
            JSONObject members = members(campaign);
            for (String mobile : keys(members)) {
                JSONObject m = members.getJSONObject(mobile);
                if (m.getInt("joinRequestStatus") != status) continue;
                found.add(new JSONObject().put("id", m.getLong("id")).put("username", mobile)
                        .put("displayName", m.getString("displayName")).put("admin", m.optBoolean("admin")));
            }
        }
        return BackendStub.Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("data", page(found, r, "username")));
    }

    /** The query's page (of ten) of rows whose displayName or the given key holds the query's search. */
    private static JSONArray page(java.util.List<JSONObject> rows, BackendStub.Req r, String key) {
        String search = r.query("search");
        search = search == null || search.equals("null") ? "" : search.toLowerCase();
        int page = Integer.parseInt(r.query("page"));
        JSONArray data = new JSONArray();
        int seen = 0;
        for (JSONObject row : rows) {
            if (!(row.optString("displayName") + " " + row.optString(key)).toLowerCase().contains(search)) continue;
            if (seen++ / 10 == page) data.put(row);
        }
        return data;
    }

    /** Accepts (joined) or refuses (dropped) the pending join request requestId of a campaign the user administers. */
    private static BackendStub.Res answerRequest(BackendStub b, BackendStub.Req r, boolean accept) throws Exception {
        BackendStub.User u = r.user();
        if (u == null) return BackendStub.invalidToken(true);
        long id = Long.parseLong(r.json().getString("requestId"));
        synchronized (b.campaigns) {
            for (JSONObject c : b.campaigns) {
                synchronized (c) {
                    JSONObject members = members(c);
                    for (String mobile : keys(members)) {
                        JSONObject m = members.getJSONObject(mobile);
                        if (m.getLong("id") != id || m.getInt("joinRequestStatus") != 1) continue;
                        if (!campaignFor(u, c).getBoolean("admin")) return refused("Only the campaign's admins answer join requests.");
                        if (accept) m.put("joinRequestStatus", 2);
                        else members.remove(mobile);
                        return BackendStub.Res.enc(new JSONObject().put("status", AppConstants.SUCCESS));
                    }
                }
            }
        }
        return refused("This join request has already been answered.");
    }

    /** Removes the joined member username from the charityId campaign, or makes them an admin or no longer one. */
    private static BackendStub.Res changeMember(BackendStub b, BackendStub.Req r, boolean remove) throws Exception {
        BackendStub.User u = r.user();
        if (u == null) return BackendStub.invalidToken(true);
        JSONObject body = r.json();
        JSONObject campaign = campaign(b, body.optString("charityId"));
        if (campaign == null || !campaignFor(u, campaign).getBoolean("admin")) return refused("Only the campaign's admins manage its members.");
        synchronized (campaign) {
            JSONObject m = members(campaign).optJSONObject(body.optString("username"));
            if (m == null || m.getInt("joinRequestStatus") != 2) return refused("This user is not a member of the campaign.");
            if (remove) members(campaign).remove(body.optString("username"));
            else m.put("admin", !m.optBoolean("admin"));
        }
        return BackendStub.Res.enc(new JSONObject().put("status", AppConstants.SUCCESS));
    }

    /** The donors (username, displayName, amount) of a campaign's donors object, by amount given, largest first. */
    private static java.util.List<JSONObject> donors(JSONObject all) throws Exception {
        java.util.List<JSONObject> donors = new java.util.ArrayList<>();
        for (String mobile : all == null ? new java.util.ArrayList<String>() : keys(all)) donors.add(all.getJSONObject(mobile));
        donors.sort((x, y) -> Double.compare(y.optDouble("amount"), x.optDouble("amount")));
        return donors;
    }

    /** The object's keys, copied so that the object may change while they are walked. */
    private static java.util.List<String> keys(JSONObject o) {
        java.util.List<String> keys = new java.util.ArrayList<>();
        o.keys().forEachRemaining(keys::add);
        return keys;
    }

    /** A refusal whose message the member-management jobs read from data. */
    private static BackendStub.Res refused(String message) throws Exception {
        return BackendStub.Res.enc(new JSONObject().put("status", AppConstants.ERROR).put("data", message));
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

    /** The campaign as this user sees it: whether they organise or administer it, how far their join request went, its top donors. */
    private static JSONObject campaignFor(BackendStub.User u, JSONObject campaign) throws Exception {
        synchronized (campaign) {
            JSONObject c = new JSONObject(campaign.toString());
            c.remove("members");
            java.util.List<JSONObject> donors = donors((JSONObject) c.remove("donors"));
            c.put("top3Donors", new JSONArray(donors.subList(0, Math.min(3, donors.size()))));
            JSONObject member = members(campaign).optJSONObject(u.mobile);
            c.put("admin", u.mobile.equals(c.remove("organizerMobile")) || member != null && member.optBoolean("admin"));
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
