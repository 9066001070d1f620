/*
 * Stands in for the backend's marketplace endpoints. Sellers: the shop registration request, a
 * new shop (its selfie and shop image uploaded earlier through image/upload), the seller's shop
 * details, the catalogue a seller picks a product from, a product added to the shop (quantity,
 * price, delivery time) and the shop's products by category, and the orders placed with the shop.
 * State is kept here, in memory: shops by owner, the catalogue, the shops' products and the orders.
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
    /** The catalogue (MarketplaceProduct2 JSON: id, nameEn/Si/Ta, descriptionEn/Si/Ta, image, recordStatus, plus categoryEn/Si/Ta). */
    public final List<JSONObject> catalogue = Collections.synchronizedList(new ArrayList<>());
    /** Products shops offer (MarketplaceProduct JSON: id, uniqueId, product, marketplaceShop, qty, price, estimatedDeliveryTimeInHours, recordStatus). */
    public final List<JSONObject> products = Collections.synchronizedList(new ArrayList<>());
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
        b.on("GET", AppConstants.GET_MARKETPLACE_PRODUCTS, r -> {
            if (r.user() == null) return BackendStub.invalidToken(true);
            String search = r.query("search") == null ? "" : r.query("search").trim().toLowerCase();
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject p : copy(m.catalogue)) {
                if (p.getString("nameEn").toLowerCase().contains(search)) found.add(p);
            }
            return Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("data", new JSONArray(page(found, r.query("page")))));
        });
        b.on("POST", AppConstants.POST_MARKETPLACE_ADD_PRODUCT, r -> m.addProduct(b, r));
        b.on("GET", "/marketplace/shop/*", r -> {
            if (r.user() == null) return BackendStub.invalidToken(true);
            String[] parts = r.path.split("/");
            if (parts.length != 5 || !parts[4].equals("products")) return Res.json(404, new JSONObject().put("status", AppConstants.ERROR).put("data", "no route " + r.path));
            long shopId = Long.parseLong(parts[3]);
            String search = r.query("search") == null ? "" : r.query("search").trim().toLowerCase();
            JSONObject data = new JSONObject();
            for (String lang : new String[]{"En", "Si", "Ta"}) {
                JSONObject byCategory = new JSONObject();
                for (JSONObject p : copy(m.products)) {
                    JSONObject product = p.getJSONObject("product");
                    if (p.getJSONObject("marketplaceShop").getLong("id") != shopId
                            || !product.getString("nameEn").toLowerCase().contains(search)) continue;
                    String category = product.optString("category" + lang, product.optString("categoryEn"));
                    if (!byCategory.has(category)) byCategory.put(category, new JSONArray());
                    byCategory.getJSONArray(category).put(p);
                }
                data.put("dataMap" + lang, byCategory);
            }
            return Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("data", data));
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

    /** A product added to the seller's shop as AddProductJob sends it (encrypted JSON body). */
    private Res addProduct(BackendStub b, Req r) throws Exception {
        User u = r.user();
        if (u == null) return BackendStub.invalidToken(true);
        JSONObject body = r.json();
        JSONObject shop = shops.get(u.id), product = null;
        for (JSONObject p : copy(catalogue)) {
            if (p.getLong("id") == body.getLong("productId")) product = p;
        }
        String error = shop == null || shop.getLong("id") != body.getLong("shopId") ? "This is not your shop."
                : product == null ? "Pick a product."
                : body.getInt("qty") <= 0 || body.getDouble("price") <= 0 ? "Enter a quantity and a price above zero." : null;
        if (error != null) {
            return Res.enc(new JSONObject().put("status", AppConstants.ERROR).put("message", error).put("responseCode", 1));
        }
        long id = b.ids.incrementAndGet();
        products.add(new JSONObject().put("id", id).put("uniqueId", "MP" + id).put("product", product)
                .put("marketplaceShop", shop).put("qty", body.getInt("qty")).put("price", body.getDouble("price"))
                .put("estimatedDeliveryTimeInHours", body.getInt("estimatedDeliveryTimeInHours")).put("recordStatus", 1));
        return Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("responseBody", "").put("responseCode", 0));
    }

    static List<JSONObject> copy(List<JSONObject> list) {
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    /** Page n (from 0) of ten. */
    static List<JSONObject> page(List<JSONObject> all, String page) {
        int n = page == null ? 0 : Integer.parseInt(page);
        return all.subList(Math.min(all.size(), n * 10), Math.min(all.size(), n * 10 + 10));
    }
}
