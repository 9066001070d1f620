/*
 * Stands in for the backend's marketplace endpoints. Sellers: the shop registration request, a
 * new shop (its selfie and shop image uploaded earlier through image/upload), the seller's shop
 * details and the orders placed with the shop. State is kept here, in memory: shops by owner,
 * and the orders of each shop.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.config.AppConstants;
import backend.BackendStub.Req;
import backend.BackendStub.Res;
import backend.BackendStub.User;

public final class MarketplaceEndpoints {

    /** Shops by owner's user id (MarketplaceShop JSON plus deliveryFee). */
    public final Map<Long, JSONObject> shops = new ConcurrentHashMap<>();
    /** Users who asked to register a shop. */
    public final List<Long> registrationRequests = Collections.synchronizedList(new ArrayList<>());
    /** Orders placed with shops (Order JSON plus shopId), newest first. */
    public final List<JSONObject> orders = Collections.synchronizedList(new ArrayList<>());

    public static void register(BackendStub b) {
        MarketplaceEndpoints m = b.marketplace;
        b.on("POST", AppConstants.POST_MARKETPLACE_SHOP_REGISTRATION_REQUEST, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            if (!m.registrationRequests.contains(u.id)) m.registrationRequests.add(u.id);
            return Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("responseCode", 0)
                    .put("cashbackAmountInPoints", 0).put("surpriceAmountInPoints", 0));
        });
        b.on("POST", AppConstants.POST_MARKETPLACE_ADD_NEW_SHOP, r -> m.addShop(b, r));
        b.on("GET", AppConstants.GET_MARKETPLACE_SHOP_DETAILS, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject shop = m.shops.get(u.id);
            return Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("data", new JSONObject()
                    .put("shop", shop == null ? JSONObject.NULL : shop).put("monthlySubscriptionPaid", shop != null)));
        });
        b.on("GET", AppConstants.POST_MARKETPLACE_SELLER_ORDERS, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject shop = m.shops.get(u.id);
            List<JSONObject> mine = new ArrayList<>();
            synchronized (m.orders) {
                for (JSONObject o : m.orders) {
                    if (shop != null && o.getLong("shopId") == shop.getLong("id")) mine.add(o);
                }
            }
            return Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("data", new JSONArray(page(mine, r.query("page")))));
        });
    }

    /** A new shop as AddShopJob sends it: an encrypted JSON body; both images must have been uploaded. */
    private Res addShop(BackendStub b, Req r) throws Exception {
        User u = r.user();
        if (u == null) return BackendStub.invalidToken(true);
        JSONObject body = r.json();
        String error = shops.containsKey(u.id) ? "You already have a shop."
                : !b.pharmacy.images.containsKey(body.optString("selfieNic"))
                || !b.pharmacy.images.containsKey(body.optString("imageName")) ? "The images were not uploaded."
                : body.optString("name").trim().isEmpty() ? "Enter the shop's name." : null;
        if (error != null) {
            return Res.enc(new JSONObject().put("status", AppConstants.ERROR).put("message", error).put("responseCode", 1));
        }
        JSONObject shop = new JSONObject().put("id", b.ids.incrementAndGet()).put("recordStatus", 1);
        for (String key : new String[]{"name", "description", "address", "phoneNumber", "email", "nic", "selfieNic",
                "openingHours", "cityId", "latitude", "longitude", "imageName", "deliveryFee"}) {
            shop.put(key, body.get(key));
        }
        shops.put(u.id, shop);
        return Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("responseBody", "").put("responseCode", 0));
    }

    /** Page n (from 0) of ten. */
    static List<JSONObject> page(List<JSONObject> all, String page) {
        int n = page == null ? 0 : Integer.parseInt(page);
        return all.subList(Math.min(all.size(), n * 10), Math.min(all.size(), n * 10 + 10));
    }
}
