/*
 * Stands in for the backend's classifieds endpoints: the categories (with the user's favourites),
 * the listings of everyone and the user's own (grouped by category as keysMap/dataMap, ten a page,
 * searched by title), the landing notice, a listing's view count and its unlisting, the image
 * upload, posting an ad (free while the profile's freePostAvailable, kept in User.extra, is set,
 * else from a bulk package's postings, or by a card whose payment session the 3-D Secure page
 * verified: MarketplaceEndpoints' sessions), extending an ad by a week, and the bulk packages: those
 * offered, those bought and the purchase from a card or a linked bank account. Payments are
 * recorded with BackendStub.recordPayment. All of it lives in this object, held by BackendStub.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import app.config.AppConstants;
import backend.BackendStub.Req;
import backend.BackendStub.Res;
import backend.BackendStub.User;

public final class ClassifiedsEndpoints {

    static final int PAGE_SIZE = 10;
    static final long WEEK = 7L * 24 * 60 * 60 * 1000;

    /** Categories (Category JSON: id, nameEn, nameSi, nameTa, listingFeeAmount, extendingFeeAmount, categoryType, recordStatus, deepLinkName). */
    public final List<JSONObject> categories = Collections.synchronizedList(new ArrayList<>());
    /** Listings, newest first (Classified JSON plus userId and unlisted). */
    public final List<JSONObject> listings = Collections.synchronizedList(new ArrayList<>());
    /** Bulk packages offered (CategoryStats JSON: id, noOfClassifieds, amount, descriptionEn/Si/Ta). */
    public final List<JSONObject> packages = Collections.synchronizedList(new ArrayList<>());
    /** Packages bought: id, userId, packageId, noOfClassifieds (postings left), amount, descriptionEn/Si/Ta. */
    public final List<JSONObject> purchases = Collections.synchronizedList(new ArrayList<>());
    /** The landing notice (SystemNotice JSON: id, messageEn, messageSi, messageTa, type), or null. */
    public volatile JSONObject notice;
    /** Favourite category ids by user id. */
    public final Map<Long, List<Long>> favourites = new ConcurrentHashMap<>();
    /** Uploaded images by the name the upload returned. */
    public final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(9000);

    public JSONObject addCategory(long id, String name, double listingFee, double extendingFee) throws Exception {
        JSONObject c = new JSONObject().put("id", id).put("nameEn", name).put("nameSi", name).put("nameTa", name)
                .put("listingFeeAmount", listingFee).put("extendingFeeAmount", extendingFee).put("categoryType", 1)
                .put("recordStatus", 1);
        categories.add(c);
        return c;
    }

    public JSONObject addPackage(int postings, double amount, String description) throws Exception {
        JSONObject p = new JSONObject().put("id", ids.incrementAndGet()).put("noOfClassifieds", postings).put("amount", amount)
                .put("descriptionEn", description).put("descriptionSi", description).put("descriptionTa", description);
        packages.add(p);
        return p;
    }

    /** Stores an ad of the user's, as a posted one is: the fields the app sent, its category, a week to run. */
    public JSONObject addListing(User u, JSONObject fields, long categoryId) throws Exception {
        JSONObject c = find(categories, categoryId);
        if (c == null) return null;
        long now = System.currentTimeMillis(), id = ids.incrementAndGet();
        JSONObject l = new JSONObject(fields.toString()).put("id", id).put("uniqueId", "CL" + id).put("userId", u.id)
                .put("classifiedCategory", c).put("createdDate", now).put("expiryDate", now + WEEK).put("recordStatus", 1)
                .put("views", 0).put("expired", false).put("showExtendOption", false).put("unlisted", false);
        JSONArray imgs = new JSONArray();
        for (String name : fields.optString("images").split(",")) if (!name.trim().isEmpty()) imgs.put(name.trim());
        l.put("images", imgs);
        // The forms name some fields otherwise than the listing serves them (propertyHousePrice is housePrice).
        for (java.util.Iterator<String> k = fields.keys(); k.hasNext(); ) {
            String key = k.next(), served = key.equals("mobileOS") ? "mobileOs" : key.equals("vehicleBodyStyle") ? "vehicleStyle"
                    : key.startsWith("propertyHouse") ? "house" + key.substring(13) : key.startsWith("propertyLand") ? "land" + key.substring(12) : key;
            if (!served.equals(key)) l.put(served, fields.get(key));
        }
        listings.add(0, l);
        return l;
    }

    private static JSONObject find(List<JSONObject> list, long id) {
        for (JSONObject o : copy(list)) if (o.optLong("id") == id) return o;
        return null;
    }

    private static List<JSONObject> copy(List<JSONObject> list) {
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    private static Res fail(String message) throws Exception {
        return Res.enc(new JSONObject().put("status", AppConstants.FAILED).put("data", message).put("message", message));
    }

    /** A listing's JSON as served: expired and extendable once its week has run out. */
    private static JSONObject served(JSONObject l) throws Exception {
        boolean expired = l.getLong("expiryDate") < System.currentTimeMillis();
        return new JSONObject(l.toString()).put("expired", expired).put("showExtendOption", expired);
    }

    /** One page of listings grouped by category: data.keysMap (id -> Category), data.dataMap (id -> listings). */
    private JSONObject grouped(Req r, User u, boolean own) throws Exception {
        long category = r.query("category") == null ? 0 : Long.parseLong(r.query("category"));
        String search = r.query("search") == null ? "" : r.query("search").trim().toLowerCase();
        int page = r.query("page") == null ? 0 : Integer.parseInt(r.query("page"));
        List<JSONObject> matched = new ArrayList<>();
        for (JSONObject l : copy(listings)) {
            boolean mine = l.getLong("userId") == u.id;
            if (l.getBoolean("unlisted") || (own ? !mine : l.getLong("expiryDate") < System.currentTimeMillis())) continue;
            if (category != 0 && l.getJSONObject("classifiedCategory").getLong("id") != category) continue;
            if (!l.optString("title").toLowerCase().contains(search)) continue;
            matched.add(l);
        }
        JSONObject keys = new JSONObject(), data = new JSONObject();
        List<Long> fav = favourites.getOrDefault(u.id, Collections.emptyList());
        for (int i = page * PAGE_SIZE; i < Math.min(matched.size(), (page + 1) * PAGE_SIZE); i++) {
            JSONObject c = matched.get(i).getJSONObject("classifiedCategory");
            String key = String.valueOf(c.getLong("id"));
            if (!keys.has(key)) {
                keys.put(key, new JSONObject(c.toString()).put("favourite", fav.contains(c.getLong("id"))));
                data.put(key, new JSONArray());
            }
            data.getJSONArray(key).put(served(matched.get(i)));
        }
        return StartEndpoints.success(new JSONObject().put("keysMap", keys).put("dataMap", data));
    }

    /** The user's package with postings left, oldest first, or null. */
    private JSONObject openPurchase(User u) {
        for (JSONObject p : copy(purchases)) if (p.optLong("userId") == u.id && p.optInt("noOfClassifieds") > 0) return p;
        return null;
    }

    /** Takes a posting from the user's packages; false when none is left. */
    private boolean usePosting(User u) throws Exception {
        JSONObject p = openPurchase(u);
        if (p == null) return false;
        synchronized (p) {
            p.put("noOfClassifieds", p.getInt("noOfClassifieds") - 1);
        }
        return true;
    }

    /**
     * Takes the user's card payment session (MarketplaceEndpoints' sessions) that the 3-D Secure page
     * verified for this order, transaction and amount in rupees; false, changing nothing, when none.
     */
    private static boolean paidByCard(BackendStub b, User u, JSONObject body, String orderKey, double rupees) throws Exception {
        for (JSONObject x : new ArrayList<>(b.marketplace.sessions.values())) {
            if (x.getLong("userId") == u.id && x.getBoolean("verified") && x.getString("orderId").equals(body.optString(orderKey))
                    && x.getString("tnxId").equals(body.optString("transactionId")) && Math.abs(x.getDouble("amount") - rupees) < 0.001) {
                return b.marketplace.sessions.values().remove(x);
            }
        }
        return false;
    }

    /** The user's linked (ACTIVE) bank account by id, or null. */
    private static JSONObject account(User u, String id) {
        for (JSONObject a : copy(u.bankAccounts)) if ("ACTIVE".equals(a.optString("state")) && a.optString("id").equals(id)) return a;
        return null;
    }

    /** Posts an ad: paymentSource 2 takes the free post or else a bulk posting, 1 is the card paid at the gateway. */
    private Res post(BackendStub b, Req r) throws Exception {
        User u = r.user();
        if (u == null) return BackendStub.invalidToken(true);
        JSONObject body = r.json();
        JSONObject c = find(categories, body.optLong("category"));
        if (c == null) return fail("Unknown category");
        if (body.optString("title").trim().isEmpty()) return fail("A title is required");
        String source = body.optString("paymentSource");
        if ("1".equals(source)) {
            if (!paidByCard(b, u, body, "orderId", c.getDouble("listingFeeAmount"))) return fail("The card payment was not verified");
            b.recordPayment(u, null, Integer.parseInt(AppConstants.PRODUCT_TYPE_CLASSIFIEDS_POST_NEW_CLASSIFIED), CheckoutEndpoints.CARD,
                    body.optString("title"), Math.round(c.getDouble("listingFeeAmount") * 100), 0);
        } else if (u.extra.optBoolean("freePostAvailable")) {
            u.extra.put("freePostAvailable", false);
        } else if (!usePosting(u)) {
            return fail("No bulk postings left");
        }
        JSONObject l = addListing(u, body, c.getLong("id"));
        return Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("responseBody", l.getString("uniqueId")).put("responseCode", 200));
    }

    /** Extends an expired ad of the user's by a week: 2 a bulk posting, 3 a linked account, 1 a card. */
    private Res extend(BackendStub b, Req r) throws Exception {
        User u = r.user();
        if (u == null) return BackendStub.invalidToken(true);
        JSONObject body = r.json();
        JSONObject l = find(listings, body.optLong("id"));
        if (l == null || l.getLong("userId") != u.id || l.getBoolean("unlisted")) return fail("Unknown classified");
        String source = body.optString("paymentSource"), sourceId = body.optString("paymentSourceId");
        double fee = Math.round(l.getJSONObject("classifiedCategory").getDouble("extendingFeeAmount") * 100);
        int type = Integer.parseInt(AppConstants.PRODUCT_TYPE_CLASSIFIEDS_EXTEND_POST);
        if ("2".equals(source)) {
            if (!usePosting(u)) return fail("No bulk postings left");
        } else if ("3".equals(source)) {
            JSONObject a = account(u, sourceId);
            if (a == null) return fail("Unknown account");
            b.recordPayment(u, null, type, CheckoutEndpoints.ACCOUNT, a.optString("accountNumber"), fee, 0);
        } else {
            if (!paidByCard(b, u, body, "orderId", fee / 100)) return fail("The card payment was not verified");
            b.recordPayment(u, null, type, CheckoutEndpoints.CARD, l.getString("uniqueId"), fee, 0);
        }
        synchronized (l) {
            l.put("expiryDate", Math.max(l.getLong("expiryDate"), System.currentTimeMillis()) + WEEK);
        }
        return Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("responseBody", l.getString("uniqueId")).put("responseCode", 200));
    }

    /** Buys a bulk package for the user, paid as recorded by pay (the card or account named). */
    private Res purchase(BackendStub b, Req r, boolean byAccount) throws Exception {
        User u = r.user();
        if (u == null) return BackendStub.invalidToken(true);
        JSONObject body = r.json();
        JSONObject p = find(packages, body.optLong("id"));
        if (p == null) return fail("Unknown package");
        int type = Integer.parseInt(AppConstants.PRODUCT_TYPE_CLASSIFIEDS_BULK_PACKAGE_PURCHASED);
        double amount = Math.round(p.getDouble("amount") * 100);
        if (byAccount) {
            JSONObject a = account(u, body.optString("accountId"));
            if (a == null) return fail("Unknown account");
            b.recordPayment(u, null, type, CheckoutEndpoints.ACCOUNT, a.optString("accountNumber"), amount, 0);
        } else {
            if (!paidByCard(b, u, body, "orderId", p.getDouble("amount"))) return fail("The card payment was not verified");
            b.recordPayment(u, null, type, CheckoutEndpoints.CARD, body.optString("orderId"), amount, 0);
        }
        JSONObject bought = new JSONObject(p.toString()).put("packageId", p.getLong("id")).put("id", ids.incrementAndGet())
                .put("userId", u.id);
        purchases.add(bought);
        return Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("responseBody", String.valueOf(bought.getLong("id")))
                .put("responseCode", 200));
    }

    private static long idIn(Req r, String prefix) {
        String rest = r.path.substring(prefix.length());
        return Long.parseLong(rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest);
    }

    public static void register(BackendStub b) {
        ClassifiedsEndpoints s = b.classifieds;
        b.on("GET", AppConstants.GET_CLASSIFIEDS_CATEGORIES, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            String search = r.query("search") == null ? "" : r.query("search").trim().toLowerCase();
            int page = r.query("page") == null ? 0 : Integer.parseInt(r.query("page"));
            List<JSONObject> matched = new ArrayList<>();
            for (JSONObject c : copy(s.categories)) if (c.getString("nameEn").toLowerCase().contains(search)) matched.add(c);
            List<Long> fav = s.favourites.getOrDefault(u.id, Collections.emptyList());
            JSONArray data = new JSONArray();
            for (int i = page * PAGE_SIZE; i < Math.min(matched.size(), (page + 1) * PAGE_SIZE); i++) {
                data.put(new JSONObject(matched.get(i).toString()).put("favourite", fav.contains(matched.get(i).getLong("id"))));
            }
            return Res.enc(StartEndpoints.success(data));
        });
        b.on("GET", AppConstants.GET_CLASSIFIEDS_LANDING_ALL_POSTINGS, r ->
                r.user() == null ? BackendStub.invalidToken(false) : Res.json(s.grouped(r, r.user(), false)));
        b.on("GET", AppConstants.GET_CLASSIFIEDS_ALL_POSTINGS, r ->
                r.user() == null ? BackendStub.invalidToken(false) : Res.json(s.grouped(r, r.user(), false)));
        b.on("GET", AppConstants.GET_CLASSIFIEDS_MY_POSTINGS_ALL, r ->
                r.user() == null ? BackendStub.invalidToken(true) : Res.enc(s.grouped(r, r.user(), true)));
        // ClassifiedsPostingsJob2 (a category picked) and MyPostingsJob (the user's ads screen) send the same
        // request; both read the grouped form.
        b.on("GET", AppConstants.GET_CLASSIFIEDS_MY_POSTINGS, r ->
                r.user() == null ? BackendStub.invalidToken(true) : Res.enc(s.grouped(r, r.user(), true)));
        b.on("GET", AppConstants.GET_CLASSIFIED_NOTIFICATIONS, r -> {
            if (r.user() == null) return BackendStub.invalidToken(true);
            JSONObject n = s.notice;
            return n == null ? fail("No notice") : Res.enc(StartEndpoints.success(n));
        });
        String favourite = AppConstants.POST_CLASSIFIED_CATEGORY_FAVOURITE.substring(0, AppConstants.POST_CLASSIFIED_CATEGORY_FAVOURITE.indexOf('{'));
        b.on("POST", favourite + "*", r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            long id = idIn(r, favourite);
            if (find(s.categories, id) == null) return fail("Unknown category");
            List<Long> fav = s.favourites.computeIfAbsent(u.id, k -> Collections.synchronizedList(new ArrayList<>()));
            if (!fav.remove(id)) fav.add(id);
            return Res.enc(StartEndpoints.success(fav.contains(id)));
        });
        String view = AppConstants.POST_CLASSIFIED_UPDATE_VIEW_COUNT.substring(0, AppConstants.POST_CLASSIFIED_UPDATE_VIEW_COUNT.indexOf('{'));
        b.on("POST", view + "*", r -> {
            if (r.user() == null) return BackendStub.invalidToken(false);
            JSONObject l = find(s.listings, idIn(r, view));
            if (l == null) return Res.json(new JSONObject().put("status", AppConstants.FAILED).put("data", "Unknown classified"));
            synchronized (l) {
                l.put("views", l.getInt("views") + 1);
            }
            return Res.json(StartEndpoints.success(l.getInt("views")));
        });
        String unlist = AppConstants.GET_CLASSIFIEDS_UNLIST.substring(0, AppConstants.GET_CLASSIFIEDS_UNLIST.indexOf('{'));
        b.on("POST", unlist + "*", r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject l = find(s.listings, idIn(r, unlist));
            if (l == null || l.getLong("userId") != u.id) return fail("Unknown classified");
            l.put("unlisted", true);
            return Res.enc(StartEndpoints.success(l.getLong("id")));
        });
        b.on("POST", AppConstants.GET_CLASSIFIED_UPLOAD_IMAGE, r -> {
            if (r.user() == null) return BackendStub.invalidToken(false);
            Object file = r.multipart().get("file");
            if (!(file instanceof byte[]) || ((byte[]) file).length == 0) {
                return Res.json(new JSONObject().put("status", AppConstants.FAILED).put("data", "No file"));
            }
            String name = "classified_" + s.ids.incrementAndGet() + ".jpg";
            s.images.put(name, (byte[]) file);
            return Res.json(StartEndpoints.success(name));
        });
        b.on("POST", AppConstants.POST_CLASSIFIED, r -> s.post(b, r));
        b.on("POST", AppConstants.POST_CLASSIFIED_EXTEND, r -> s.extend(b, r));
        b.on("GET", AppConstants.GET_CLASSIFIEDS_BULK_POSTING_PACKAGES, r -> {
            if (r.user() == null) return BackendStub.invalidToken(true);
            String search = r.query("search") == null ? "" : r.query("search").trim().toLowerCase();
            int page = r.query("page") == null ? 0 : Integer.parseInt(r.query("page"));
            List<JSONObject> matched = new ArrayList<>();
            for (JSONObject p : copy(s.packages)) if (p.getString("descriptionEn").toLowerCase().contains(search)) matched.add(p);
            JSONArray data = new JSONArray();
            for (int i = page * PAGE_SIZE; i < Math.min(matched.size(), (page + 1) * PAGE_SIZE); i++) data.put(matched.get(i));
            return Res.enc(StartEndpoints.success(data));
        });
        b.on("GET", AppConstants.GET_CLASSIFIEDS_PURCHASED_BULK_POSTING_PACKAGES, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONArray data = new JSONArray();
            for (JSONObject p : copy(s.purchases)) if (p.getLong("userId") == u.id && p.getInt("noOfClassifieds") > 0) data.put(p);
            return Res.enc(StartEndpoints.success(data));
        });
        b.on("POST", AppConstants.POST_CLASSIFIEDS_PURCHASE_BULK_POSTING_PACKAGE, r -> s.purchase(b, r, false));
        b.on("POST", AppConstants.POST_CLASSIFIEDS_PURCHASE_BULK_POSTING_PACKAGE_JUSTPAY, r -> s.purchase(b, r, true));
    }
}
