/*
 * Stands in for the backend's marketplace endpoints. Sellers: the shop registration request, a
 * new shop (its selfie and shop image uploaded earlier through image/upload), the seller's shop
 * details, the catalogue a seller picks a product from, a product added to the shop (quantity,
 * price, delivery time) and the shop's products by category, and the orders placed with the shop.
 * Buyers: a shop product's quantity already in the cart, a product put in the cart (one shop a
 * cart, no more than the shop has) and the cart with its total and the shop's delivery fee.
 * State is kept here, in memory: shops by owner, the catalogue, the shops' products, the carts
 * and the orders.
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
    /** Open carts by buyer's user id: id and items (id, shopProductId, qty). */
    public final Map<Long, JSONObject> carts = new ConcurrentHashMap<>();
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
        b.on("GET", "/marketplace/shopping-cart/product/*", r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(false);
            JSONObject item = m.cartItem(u, Long.parseLong(r.path.substring(r.path.lastIndexOf('/') + 1)));
            return Res.json(new JSONObject().put("status", AppConstants.SUCCESS)
                    .put("data", new JSONObject().put("qty", item == null ? 0 : item.getInt("qty"))));
        });
        b.on("POST", AppConstants.POST_MARKETPLACE_ADD_PRODUCT_TO_CART, r -> m.addToCart(b, r));
        b.on("GET", AppConstants.GET_MARKETPLACE_CONSUMER_CART, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            return Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("data", m.cartOf(u)));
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

    private JSONObject shopProduct(long id) throws Exception {
        for (JSONObject p : copy(products)) {
            if (p.getLong("id") == id) return p;
        }
        return null;
    }

    private JSONObject cartItem(User u, long shopProductId) throws Exception {
        JSONObject cart = carts.get(u.id);
        JSONArray items = cart == null ? new JSONArray() : cart.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getLong("shopProductId") == shopProductId) return items.getJSONObject(i);
        }
        return null;
    }

    /** A shop product put in the cart as AddToCartJob sends it (shopProductId, qty; encrypted JSON). */
    private synchronized Res addToCart(BackendStub b, Req r) throws Exception {
        User u = r.user();
        if (u == null) return BackendStub.invalidToken(true);
        JSONObject body = r.json();
        JSONObject offered = shopProduct(body.getLong("shopProductId"));
        int qty = body.getInt("qty");
        if (offered == null || qty <= 0 || qty > offered.getInt("qty")) {
            return Res.enc(new JSONObject().put("status", AppConstants.ERROR).put("responseCode", 1)
                    .put("message", offered == null ? "This product is no longer sold." : "Only " + offered.getInt("qty") + " left."));
        }
        JSONObject cart = carts.computeIfAbsent(u.id, id -> new JSONObject());
        if (!cart.has("id")) cart.put("id", b.ids.incrementAndGet()).put("items", new JSONArray());
        JSONArray items = cart.getJSONArray("items");
        long shopId = offered.getJSONObject("marketplaceShop").getLong("id");
        if (items.length() > 0 && shopProduct(items.getJSONObject(0).getLong("shopProductId"))
                .getJSONObject("marketplaceShop").getLong("id") != shopId) {
            return Res.enc(new JSONObject().put("status", AppConstants.MARKETPLACE_CART_MISMATCHED_PRODUCT)
                    .put("data", "Your cart holds another shop's products."));
        }
        JSONObject item = cartItem(u, offered.getLong("id"));
        if (item == null) items.put(item = new JSONObject().put("id", b.ids.incrementAndGet()).put("shopProductId", offered.getLong("id")));
        item.put("qty", qty);
        return Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("responseBody", "").put("responseCode", 0));
    }

    /** The user's open cart as CartFetchJob reads it: its items and the cart's totals. */
    private JSONObject cartOf(User u) throws Exception {
        JSONObject cart = carts.get(u.id);
        JSONArray items = new JSONArray(), stored = cart == null ? new JSONArray() : cart.getJSONArray("items");
        double total = 0, deliveryFee = 0;
        int hours = 0;
        for (int i = 0; i < stored.length(); i++) {
            JSONObject item = stored.getJSONObject(i), offered = shopProduct(item.getLong("shopProductId"));
            total += offered.getDouble("price") * item.getInt("qty");
            deliveryFee = offered.getJSONObject("marketplaceShop").optDouble("deliveryFee", 0);
            hours = Math.max(hours, offered.getInt("estimatedDeliveryTimeInHours"));
            items.put(new JSONObject().put("id", item.getLong("id")).put("qty", item.getInt("qty"))
                    .put("inStock", offered.getInt("qty") >= item.getInt("qty")).put("recordStatus", 1).put("shopProduct", offered));
        }
        JSONObject summary = new JSONObject().put("id", cart == null ? 0 : cart.getLong("id")).put("totalAmount", total)
                .put("convenienceFee", 0).put("deliveryFee", deliveryFee).put("deliveryTimeInHours", hours).put("recordStatus", 1);
        return new JSONObject().put("items", items).put("cart", summary).put("orderCancelRemainingTime", 0);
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
