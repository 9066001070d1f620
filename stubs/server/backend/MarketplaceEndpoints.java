/*
 * Stands in for the backend's marketplace endpoints. Sellers: the shop registration request, a
 * new shop (its selfie and shop image uploaded earlier through image/upload), the seller's shop
 * details, the catalogue a seller picks a product from, a product added to the shop (quantity,
 * price, delivery time) and the shop's products by category, and the orders placed with the shop
 * (an order's delivery time changed before dispatch).
 * Both: the product categories and their subcategories. Buyers: the shops' products of a
 * subcategory, a shop product's quantity already in the cart, a product put in the cart (one shop a
 * cart, no more than the shop has), an item taken out of the cart or the cart cleared, and the
 * cart with its total and the shop's delivery fee; the
 * buyer's delivery addresses; the card payment session of the cart's total, its 3-D Secure page
 * (served here in the card issuer's place, ending on the app's zenvinix: callback) and the
 * checkout, which takes the verified session's payment (recorded with recordPayment), turns the
 * cart into an order of its shop and takes the items from the shop's stock; shop products marked
 * favourites and listed, the trending (most ordered) and deal (cheapest) products, and a shop
 * product by id. An item the seller rejects updates its order: the buyer's orders and cart give the
 * time left to answer, and the buyer answers its items, continues without the rejected ones
 * (their price refunded) or cancels (the order undone, its payment refunded); unanswered, the
 * order is cancelled when the time is up.
 * State is kept here, in memory: shops by owner, the catalogue, the shops' products, the carts,
 * the orders and the buyers' favourites.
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
    /** Product categories (id, nameEn/Si/Ta, recordStatus) with their subCategories (the same keys). */
    public final List<JSONObject> categories = Collections.synchronizedList(new ArrayList<>());
    /** The catalogue (MarketplaceProduct2 JSON: id, nameEn/Si/Ta, descriptionEn/Si/Ta, image, recordStatus, plus categoryEn/Si/Ta and subCategoryId). */
    public final List<JSONObject> catalogue = Collections.synchronizedList(new ArrayList<>());
    /** Products shops offer (MarketplaceProduct JSON: id, uniqueId, product, marketplaceShop, qty, price, estimatedDeliveryTimeInHours, recordStatus). */
    public final List<JSONObject> products = Collections.synchronizedList(new ArrayList<>());
    /** Open carts by buyer's user id: id and items (id, shopProductId, qty). */
    public final Map<Long, JSONObject> carts = new ConcurrentHashMap<>();
    /** Delivery addresses by user id (Address JSON: id, name, address, contactNumber, defaultStatus). */
    public final Map<Long, List<JSONObject>> addresses = new ConcurrentHashMap<>();
    /** Card payment sessions by session id: userId, cardId, amount (rupees), orderId, tnxId, verified. */
    public final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    /** The 3-D Secure page of a payment session; CardEndpoints' page hands its sessions on here. */
    static final String THREE_DS_PAGE = "/mpg/3ds/local";
    /** Orders placed with shops (Order JSON: cart, shopDetails, items; plus shopId and buyerId), newest first. */
    public final List<JSONObject> orders = Collections.synchronizedList(new ArrayList<>());
    /** The shop products each buyer (user id) marked as a favourite, by shop product id. */
    public final Map<Long, List<Long>> favourites = new ConcurrentHashMap<>();
    /** The time a buyer has to answer an order the shop updated (ms); the order keeps its deadline as answerBy. */
    static final long ANSWER_TIME = 10 * 60 * 1000;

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
        b.on("GET", AppConstants.GET_MARKETPLACE_CATEGORIES, r -> {
            if (r.user() == null) return BackendStub.invalidToken(true);
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject c : copy(m.categories)) {
                if (matches(c, r.query("search"))) found.add(new JSONObject(c.toString()).put("subCategories", JSONObject.NULL));
            }
            return Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("data", new JSONArray(page(found, r.query("page")))));
        });
        b.on("GET", AppConstants.GET_MARKETPLACE_SUB_CATEGORIES, r -> {
            if (r.user() == null) return BackendStub.invalidToken(true);
            long categoryId = r.query("categoryId") == null ? 0 : Long.parseLong(r.query("categoryId"));
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject c : copy(m.categories)) {
                JSONArray subs = c.optJSONArray("subCategories");
                for (int i = 0; subs != null && i < subs.length(); i++) {
                    if ((categoryId == 0 || c.getLong("id") == categoryId) && matches(subs.getJSONObject(i), r.query("search"))) found.add(subs.getJSONObject(i));
                }
            }
            return Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("data", new JSONArray(page(found, r.query("page")))));
        });
        b.on("GET", AppConstants.GET_MARKETPLACE_GET_CONSUMER_PRODUCTS, r -> {
            if (r.user() == null) return BackendStub.invalidToken(true);
            return Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("data", new JSONArray(page(m.offered(r), r.query("page")))));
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
        b.on("POST", AppConstants.POST_MARKETPLACE_CONSUMER_CLEAR_CART, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            m.carts.remove(u.id);
            return Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("responseBody", "").put("responseCode", 0));
        });
        b.on("POST", "/marketplace/cart/remove/*", r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            String id = r.path.substring(r.path.lastIndexOf('/') + 1);
            JSONObject cart = m.carts.get(u.id);
            JSONArray items = cart == null ? new JSONArray() : cart.getJSONArray("items");
            synchronized (items) {
                for (int i = 0; i < items.length(); i++) {
                    if (String.valueOf(items.getJSONObject(i).getLong("id")).equals(id)) {
                        items.remove(i);
                        return Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("responseBody", "").put("responseCode", 0));
                    }
                }
            }
            return Res.enc(new JSONObject().put("status", AppConstants.ERROR).put("message", "This item is not in your cart."));
        });
        b.on("GET", AppConstants.GET_MARKETPLACE_CONSUMER_CART, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject cart = m.cartOf(u);
            for (JSONObject o : copy(m.orders)) {
                if (o.getLong("buyerId") == u.id) cart.put("orderCancelRemainingTime", Math.max(cart.getLong("orderCancelRemainingTime"), m.timed(b, o).getLong("orderCancelRemainingTime")));
            }
            return Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("data", cart));
        });
        b.on("GET", AppConstants.GET_MARKETPLACE_DELIVERY_DETAILS, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            return Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("data", new JSONArray(m.addressesOf(u))));
        });
        b.on("POST", AppConstants.POST_MARKETPLACE_DELIVERY_DETAILS, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject body = r.json();
            if (body.optString("address").trim().length() < 6 || body.optString("name").trim().isEmpty()) {
                return Res.enc(new JSONObject().put("status", AppConstants.ERROR).put("message", "Enter a name and the full address."));
            }
            List<JSONObject> mine = m.addressesOf(u);
            boolean makeDefault = body.optBoolean("makeDefault") || mine.isEmpty();
            if (makeDefault) for (JSONObject a : mine) a.put("defaultStatus", 0);
            mine.add(makeDefault ? 0 : mine.size(), new JSONObject().put("id", b.ids.incrementAndGet()).put("name", body.getString("name"))
                    .put("address", body.getString("address")).put("contactNumber", body.getString("contactNumber"))
                    .put("defaultStatus", makeDefault ? 1 : 0));
            return Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("responseBody", "").put("responseCode", 0));
        });
        b.on("PUT", AppConstants.POST_CREATE_MPG_PAY_SESSION_LOCAL, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject body = r.json();
            String cardId = BackendStub.plain(body.getString("cardId"));
            if (CheckoutEndpoints.find(u.cards, cardId) == null) {
                return Res.enc(new JSONObject().put("status", AppConstants.ERROR).put("data", "This card is not saved."));
            }
            String sessionId = "SESSION" + b.ids.incrementAndGet();
            JSONObject session = new JSONObject().put("userId", u.id).put("cardId", cardId)
                    .put("amount", Double.parseDouble(BackendStub.plain(body.getString("amount"))))
                    .put("orderId", "ORD" + b.ids.incrementAndGet()).put("tnxId", "TNX" + b.ids.incrementAndGet()).put("verified", false);
            m.sessions.put(sessionId, session);
            b.threeDsPages.put(sessionId, THREE_DS_PAGE);
            return Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("data", new JSONObject()
                    .put("sessionId", sessionId).put("orderId", session.getString("orderId")).put("tnxId", session.getString("tnxId"))));
        });
        b.on("GET", THREE_DS_PAGE, r -> {
            JSONObject session = m.sessions.get(String.valueOf(r.query("sessionId")));
            String body = session == null ? "<p>This session has expired.</p>"
                    : "<p>Pay LKR " + String.format(java.util.Locale.ENGLISH, "%.2f", session.getDouble("amount")) + "</p><form method=\"post\" action=\""
                    + b.baseUrl() + THREE_DS_PAGE + "\"><input type=\"hidden\" name=\"sessionId\" value=\"" + r.query("sessionId")
                    + "\"><input name=\"otp\" placeholder=\"One-time code\"><button type=\"submit\">Verify</button></form>";
            return new Res(200, "text/html", "<html><body>" + body + "</body></html>");
        });
        b.on("POST", THREE_DS_PAGE, r -> {
            JSONObject session = m.sessions.get(String.valueOf(r.form().get("sessionId")));
            boolean ok = session != null && String.valueOf(r.form().get("otp")).matches("\\d{6}");
            if (ok) session.put("verified", true);
            return new Res(200, "text/html", "<html><head><meta http-equiv=\"refresh\" content=\"0; url=zenvinix://3ds?result="
                    + (ok ? AppConstants.SUCCESS : AppConstants.FAILURE) + "\"></head></html>");
        });
        b.on("POST", AppConstants.POST_MARKETPLACE_CHECKOUT, r -> m.checkout(b, r));
        b.on("GET", AppConstants.GET_MARKETPLACE_GET_ONGOING_ORDERS, r -> m.buyerOrders(b, r, false));
        b.on("GET", AppConstants.GET_MARKETPLACE_GET_PAST_ORDERS, r -> m.buyerOrders(b, r, true));
        b.on("POST", "/marketplace/buyer/order/*", r -> m.answer(b, r));
        b.on("POST", AppConstants.POST_MARKETPLACE_CONSUMER_ONGOING_ORDER_UPDATE_ITEM_STATUS, r -> m.confirmItems(r));
        b.on("POST", AppConstants.POST_MARKETPLACE_CONSUMER_UPDATE_ORDER_DELIVERED_STATUS, r -> m.delivered(r));
        b.on("GET", "/marketplace/shopping-cart/*", r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            String id = r.path.substring(r.path.lastIndexOf('/') + 1);
            JSONObject order = id.matches("\\d+") ? m.order(u, Long.parseLong(id)) : null;
            if (order == null) return Res.enc(new JSONObject().put("status", AppConstants.ERROR).put("data", "No such order."));
            return Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("data", m.withFavourites(u, m.timed(b, order))));
        });
        b.on("POST", "/marketplace/shop/product/favourite/*", r -> m.favourite(r));
        b.on("GET", AppConstants.GET_MARKETPLACE_FAVOURITE_PRODUCTS, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject p : m.offered(r)) {
                if (m.favouritesOf(u).contains(p.getLong("id"))) found.add(new JSONObject().put("id", p.getLong("id")).put("recordStatus", 1).put("shopProduct", p));
            }
            return Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("data", new JSONArray(page(found, r.query("page")))));
        });
        b.on("GET", AppConstants.GET_MARKETPLACE_CONSUMER_TRENDING, r -> {
            if (r.user() == null) return BackendStub.invalidToken(true);
            Map<Long, Integer> sold = new java.util.HashMap<>();
            for (JSONObject o : copy(m.orders)) {
                JSONArray items = o.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) sold.merge(items.getJSONObject(i).getJSONObject("shopProduct").getLong("id"), items.getJSONObject(i).getInt("qty"), Integer::sum);
            }
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject p : m.offered(r)) if (sold.containsKey(p.getLong("id"))) found.add(p);
            found.sort((x, y) -> sold.get(y.optLong("id")) - sold.get(x.optLong("id")));
            return Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("data", new JSONArray(page(found, r.query("page")))));
        });
        b.on("GET", AppConstants.GET_MARKETPLACE_CONSUMER_DEALS, r -> {
            if (r.user() == null) return BackendStub.invalidToken(true);
            List<JSONObject> found = m.offered(r);
            found.sort((x, y) -> Double.compare(x.optDouble("price"), y.optDouble("price")));
            return Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("data", new JSONArray(page(found, r.query("page")))));
        });
        b.on("GET", AppConstants.GET_MARKETPLACE_PRODUCT_DETAILS_WITH_UNIQUE_ID, r -> {
            if (r.user() == null) return BackendStub.invalidToken(true);
            JSONObject p = r.query("id") == null || !r.query("id").matches("\\d+") ? null : m.shopProduct(Long.parseLong(r.query("id")));
            if (p == null) return Res.enc(new JSONObject().put("status", AppConstants.ERROR).put("message", "This product is no longer sold."));
            return Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("data", p));
        });
        b.on("POST", AppConstants.POST_MARKETPLACE_SELLER_SHOP_ITEM_STATUS_UPDATE, r -> m.updateItem(r));
        b.on("POST", AppConstants.POST_MARKETPLACE_SELLER_DISPATCH_ITEMS, r -> m.dispatch(r));
        b.on("POST", AppConstants.POST_MARKETPLACE_SELLER_SHOP_ORDER_TIME_UPDATE, r -> m.deliveryTime(r));
        b.on("GET", AppConstants.POST_MARKETPLACE_SELLER_PAST_ORDERS, r -> m.sellerOrders(b, r, true));
        b.on("GET", AppConstants.POST_MARKETPLACE_SELLER_ORDERS, r -> m.sellerOrders(b, r, false));
    }

    /** The orders placed with the user's shop whose order id holds the search, newest first, in pages of ten: the completed (or cancelled) ones or the others. */
    private Res sellerOrders(BackendStub b, Req r, boolean completed) throws Exception {
        User u = r.user();
        if (u == null) return BackendStub.invalidToken(true);
        JSONObject shop = shops.get(u.id);
        String search = r.query("search") == null ? "" : r.query("search").trim().toLowerCase();
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject o : copy(orders)) {
            if (shop != null && o.getLong("shopId") == shop.getLong("id") && closed(timed(b, o)) == completed
                    && o.getJSONObject("cart").getString("orderId").toLowerCase().contains(search)) mine.add(o);
        }
        return Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("data", new JSONArray(page(mine, r.query("page")))));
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

    private List<JSONObject> addressesOf(User u) {
        return addresses.computeIfAbsent(u.id, id -> Collections.synchronizedList(new ArrayList<>()));
    }

    /**
     * The checkout as MarketplaceCheckoutJob sends it: password, cartId, paymentSourceId (the
     * card), deliveryAddressId, authorizationToken (the session's transaction) and orderId.
     */
    private synchronized Res checkout(BackendStub b, Req r) throws Exception {
        User u = r.user();
        if (u == null) return BackendStub.invalidToken(true);
        JSONObject body = r.json(), cart = carts.get(u.id), session = null, address = null;
        for (JSONObject s : sessions.values()) {
            if (s.getString("orderId").equals(body.optString("orderId")) && s.getString("tnxId").equals(body.optString("authorizationToken"))) session = s;
        }
        for (JSONObject a : addressesOf(u)) {
            if (String.valueOf(a.getLong("id")).equals(body.optString("deliveryAddressId"))) address = a;
        }
        JSONObject summary = cartOf(u);
        double total = summary.getJSONObject("cart").getDouble("totalAmount"), fee = summary.getJSONObject("cart").getDouble("deliveryFee");
        String error = !BackendStub.passwordOk(u, body.optString("userEnteredPassword")) ? AppConstants.INVALID_PASSWORD
                : cart == null || !String.valueOf(cart.getLong("id")).equals(body.optString("cartId")) || summary.getJSONArray("items").length() == 0 ? "Your cart is empty."
                : address == null ? "Add a delivery address."
                : session == null || session.getLong("userId") != u.id || !session.getBoolean("verified")
                || !session.getString("cardId").equals(body.optString("paymentSourceId"))
                || Math.abs(session.getDouble("amount") - (total + fee)) > 0.001 ? "The card payment was not verified." : null;
        if (error != null) return Res.enc(new JSONObject().put("status", AppConstants.ERROR).put("message", error));
        sessions.values().remove(session);
        JSONObject card = CheckoutEndpoints.find(u.cards, session.getString("cardId"));
        JSONObject record = b.recordPayment(u, null, Integer.parseInt(AppConstants.PRODUCT_TYPE_MARKETPLACE_CHECKOUT),
                CheckoutEndpoints.CARD, card.optString("cardNumber"), total * 100, fee * 100);
        JSONArray items = summary.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject offered = shopProduct(items.getJSONObject(i).getJSONObject("shopProduct").getLong("id"));
            offered.put("qty", offered.getInt("qty") - items.getJSONObject(i).getInt("qty"));
        }
        JSONObject ordered = new JSONObject().put("id", cart.getLong("id")).put("orderId", record.getString("reference"))
                .put("totalAmount", total).put("deliveryFee", fee).put("deliveryTimeInHours", summary.getJSONObject("cart").getInt("deliveryTimeInHours"))
                .put("recordStatus", 2).put("shopStatus", 0).put("buyerStatus", 2).put("createdDate", record.getLong("createdDate"))
                .put("deliveryAddress", address).put("user", new JSONObject().put("id", u.id).put("mobileNumber", u.mobile));
        JSONArray orderItems = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i), offered = item.getJSONObject("shopProduct");
            orderItems.put(new JSONObject().put("id", item.getLong("id")).put("qty", item.getInt("qty")).put("shopProduct", offered)
                    .put("unitPrice", offered.getDouble("price")).put("totalPrice", offered.getDouble("price") * item.getInt("qty"))
                    .put("deliverInHours", offered.getInt("estimatedDeliveryTimeInHours")).put("checkedOut", true)
                    .put("shopRecordStatus", 0).put("buyerRecordStatus", 0).put("recordStatus", 1)
                    .put("cart", new JSONObject().put("id", cart.getLong("id"))));
        }
        orders.add(0, new JSONObject().put("shopId", items.getJSONObject(0).getJSONObject("shopProduct").getJSONObject("marketplaceShop").getLong("id"))
                .put("buyerId", u.id).put("cart", ordered).put("items", orderItems)
                .put("shopDetails", items.getJSONObject(0).getJSONObject("shopProduct").getJSONObject("marketplaceShop")));
        carts.remove(u.id);
        return Res.enc(new JSONObject().put("status", AppConstants.SUCCESS));
    }

    /**
     * The buyer's orders, newest first, in pages of ten: the completed (or cancelled) ones or the
     * others.
     */
    private Res buyerOrders(BackendStub b, Req r, boolean completed) throws Exception {
        User u = r.user();
        if (u == null) return BackendStub.invalidToken(true);
        String search = r.query("search") == null ? "" : r.query("search").trim().toLowerCase();
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject o : copy(orders)) {
            if (o.getLong("buyerId") == u.id && closed(timed(b, o)) == completed
                    && (o.getJSONObject("shopDetails").getString("name").toLowerCase().contains(search)
                    || o.getJSONObject("cart").getString("orderId").toLowerCase().contains(search))) mine.add(o);
        }
        return Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("data", new JSONArray(page(mine, r.query("page")))));
    }

    /** The buyer confirms a dispatched order (id, isFull) delivered: its dispatched items delivered, the order completed. */
    private synchronized Res delivered(Req r) throws Exception {
        User u = r.user();
        if (u == null) return BackendStub.invalidToken(true);
        JSONObject body = r.json(), order = order(u, body.getLong("id"));
        if (order == null || order.getLong("buyerId") != u.id || order.getJSONObject("cart").getInt("recordStatus") != 3) {
            return Res.enc(new JSONObject().put("status", AppConstants.ERROR).put("data", "This order has not been dispatched."));
        }
        JSONArray items = order.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getInt("shopRecordStatus") == 2) items.getJSONObject(i).put("buyerRecordStatus", 3);
        }
        order.getJSONObject("cart").put("recordStatus", 4).put("buyerStatus", 3).put("deliveredDate", System.currentTimeMillis());
        return Res.enc(new JSONObject().put("status", AppConstants.SUCCESS));
    }

    /** The order of this cart id, when u bought it or it was placed with u's shop. */
    private JSONObject order(User u, long cartId) throws Exception {
        JSONObject shop = shops.get(u.id);
        for (JSONObject o : copy(orders)) {
            if (o.getJSONObject("cart").getLong("id") == cartId
                    && (o.getLong("buyerId") == u.id || shop != null && o.getLong("shopId") == shop.getLong("id"))) return o;
        }
        return null;
    }

    private static JSONObject item(JSONObject order, long itemId) throws Exception {
        JSONArray items = order.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getLong("id") == itemId) return items.getJSONObject(i);
        }
        return null;
    }

    /**
     * The seller accepts (ready, 3) or rejects (no stock, 1) a pending item of an order placed
     * with the shop; once no item is pending and one is ready, the order is ready to dispatch. A
     * rejected item updates the order (shop status 6): its buyer has ANSWER_TIME to continue
     * without the item or to cancel.
     */
    private synchronized Res updateItem(Req r) throws Exception {
        User u = r.user();
        if (u == null) return BackendStub.invalidToken(true);
        JSONObject body = r.json(), order = shops.containsKey(u.id) ? order(u, body.getLong("orderId")) : null;
        JSONObject item = order == null || order.getLong("shopId") != shops.get(u.id).getLong("id") ? null : item(order, body.getLong("instanceId"));
        if (item == null || item.getInt("shopRecordStatus") != 0) {
            return Res.enc(new JSONObject().put("status", AppConstants.ERROR).put("message", "This item is not pending."));
        }
        item.put("shopRecordStatus", body.getBoolean("accepted") ? 3 : 1);
        boolean pending = false, ready = false;
        JSONArray items = order.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            pending |= items.getJSONObject(i).getInt("shopRecordStatus") == 0;
            ready |= items.getJSONObject(i).getInt("shopRecordStatus") == 3;
        }
        if (!body.getBoolean("accepted") && order.getJSONObject("cart").getInt("shopStatus") != 6) {
            order.put("answerBy", System.currentTimeMillis() + ANSWER_TIME).getJSONObject("cart").put("shopStatus", 6);
        } else if (!pending && ready && order.getJSONObject("cart").getInt("shopStatus") != 6) order.getJSONObject("cart").put("shopStatus", 3);
        return Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("responseCode", 0));
    }

    /** The seller sets the delivery time (cartId, deliveryTimeInHours) of an order placed with the shop and not yet dispatched. */
    private synchronized Res deliveryTime(Req r) throws Exception {
        User u = r.user();
        if (u == null) return BackendStub.invalidToken(true);
        JSONObject body = r.json(), order = shops.containsKey(u.id) ? order(u, body.getLong("cartId")) : null;
        int hours = body.optInt("deliveryTimeInHours");
        if (order == null || order.getLong("shopId") != shops.get(u.id).getLong("id") || order.getJSONObject("cart").getInt("recordStatus") != 2 || hours <= 0) {
            return Res.enc(new JSONObject().put("status", AppConstants.ERROR).put("message", "This order's delivery time can no longer be changed."));
        }
        order.getJSONObject("cart").put("deliveryTimeInHours", hours);
        JSONArray items = order.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) items.getJSONObject(i).put("deliverInHours", hours);
        return Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("responseBody", "").put("responseCode", 0));
    }

    /** The seller dispatches the ready items of an order (cartId, cartItemIdList: the item ids, comma-joined); the order is then dispatched. */
    private synchronized Res dispatch(Req r) throws Exception {
        User u = r.user();
        if (u == null) return BackendStub.invalidToken(true);
        JSONObject body = r.json(), order = shops.containsKey(u.id) ? order(u, body.getLong("cartId")) : null;
        String list = body.optString("cartItemIdList").trim();
        String[] ids = list.isEmpty() ? new String[0] : list.split(",");
        if (order == null || order.getLong("shopId") != shops.get(u.id).getLong("id") || ids.length == 0) {
            return Res.enc(new JSONObject().put("status", AppConstants.ERROR).put("message", "Pick the items to dispatch."));
        }
        for (String id : ids) {
            JSONObject item = item(order, Long.parseLong(id.trim()));
            if (item == null || item.getInt("shopRecordStatus") != 3) {
                return Res.enc(new JSONObject().put("status", AppConstants.ERROR).put("message", "An item is not ready."));
            }
        }
        for (String id : ids) {
            item(order, Long.parseLong(id.trim())).put("shopRecordStatus", 2).put("dispatchDate", System.currentTimeMillis());
        }
        order.getJSONObject("cart").put("recordStatus", 3).put("shopStatus", 2);
        return Res.enc(new JSONObject().put("status", AppConstants.SUCCESS));
    }

    /** Whether the order is done with: completed (4) or cancelled (6). */
    private static boolean closed(JSONObject order) throws Exception {
        int status = order.getJSONObject("cart").getInt("recordStatus");
        return status == 4 || status == 6;
    }

    /**
     * The order with the time its buyer has left to answer the shop's update (none unless it
     * waits for the answer); one left unanswered past its answerBy is cancelled, as the buyer's
     * countdown tells.
     */
    private synchronized JSONObject timed(BackendStub b, JSONObject order) throws Exception {
        JSONObject cart = order.getJSONObject("cart");
        long left = cart.getInt("recordStatus") == 2 && cart.getInt("shopStatus") == 6 ? order.optLong("answerBy") - System.currentTimeMillis() : 0;
        if (left <= 0 && cart.getInt("recordStatus") == 2 && cart.getInt("shopStatus") == 6) cancel(b, order);
        return order.put("orderCancelRemainingTime", Math.max(0, left));
    }

    /**
     * The order undone: cancelled (6), its items back in the shop's stock, and what is left of its
     * payment refunded to the buyer's card refunded money, the payment marked refunded (3).
     */
    private synchronized void cancel(BackendStub b, JSONObject order) throws Exception {
        JSONObject cart = order.getJSONObject("cart").put("recordStatus", 6);
        JSONArray items = order.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject offered = shopProduct(items.getJSONObject(i).getJSONObject("shopProduct").getLong("id"));
            if (offered != null) offered.put("qty", offered.getInt("qty") + items.getJSONObject(i).getInt("qty"));
        }
        for (User buyer : b.users.values()) {
            for (JSONObject t : buyer.id == order.getLong("buyerId") ? copy(buyer.transactions) : new ArrayList<JSONObject>()) {
                if (!t.optString("reference").equals(cart.getString("orderId"))) continue;
                t.put("recordStatus", 3);
                synchronized (buyer) {
                    buyer.refundedMoney += (cart.getDouble("totalAmount") + cart.getDouble("deliveryFee")) * 100;
                }
            }
        }
    }

    /**
     * The buyer's answer to an updated order (POST .../order/{cart_id}/continue or /cancel):
     * continue takes out the items the shop has no stock for or the buyer refused, refunds their
     * price to the card refunded money and lets the rest go on; cancel undoes the order.
     */
    private synchronized Res answer(BackendStub b, Req r) throws Exception {
        User u = r.user();
        if (u == null) return BackendStub.invalidToken(true);
        String[] parts = r.path.split("/");
        JSONObject order = parts.length == 6 && parts[4].matches("\\d+") ? order(u, Long.parseLong(parts[4])) : null;
        if (order == null || order.getLong("buyerId") != u.id || !parts[5].matches("continue|cancel") || timed(b, order).getLong("orderCancelRemainingTime") == 0) {
            return Res.enc(new JSONObject().put("status", AppConstants.ERROR).put("data", "This order no longer waits for your answer."));
        }
        if (parts[5].equals("cancel")) {
            cancel(b, order);
            return Res.enc(new JSONObject().put("status", AppConstants.SUCCESS));
        }
        JSONObject cart = order.getJSONObject("cart");
        JSONArray items = order.getJSONArray("items"), kept = new JSONArray();
        double dropped = 0;
        boolean pending = false;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.getInt("shopRecordStatus") == 1 || item.getInt("buyerRecordStatus") == 1) {
                dropped += item.getDouble("totalPrice");
            } else {
                kept.put(item);
                pending |= item.getInt("shopRecordStatus") == 0;
            }
        }
        if (kept.length() == 0) {
            return Res.enc(new JSONObject().put("status", AppConstants.ERROR).put("data", "The shop has none of this order's items; cancel it instead."));
        }
        order.put("items", kept).remove("answerBy");
        cart.put("totalAmount", cart.getDouble("totalAmount") - dropped).put("shopStatus", pending ? 0 : 3);
        synchronized (u) {
            u.refundedMoney += dropped * 100;
        }
        return Res.enc(new JSONObject().put("status", AppConstants.SUCCESS));
    }

    /**
     * The buyer's answer to items of an updated order, as UpdateOrderItemStatusJob sends it (cartId,
     * dataList of cartItemId and status: 1 accepted, 0 refused): an accepted item is confirmed (2),
     * a refused one (1) leaves the order when the buyer continues.
     */
    private synchronized Res confirmItems(Req r) throws Exception {
        User u = r.user();
        if (u == null) return BackendStub.invalidToken(true);
        JSONObject body = r.json(), order = order(u, body.getLong("cartId"));
        JSONArray list = body.getJSONArray("dataList");
        if (order == null || order.getLong("buyerId") != u.id || order.getJSONObject("cart").getInt("shopStatus") != 6) {
            return Res.enc(new JSONObject().put("status", AppConstants.ERROR).put("message", "This order no longer waits for your answer."));
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = item(order, list.getJSONObject(i).getLong("cartItemId"));
            if (item != null) item.put("buyerRecordStatus", list.getJSONObject(i).getInt("status") == 1 ? 2 : 1);
        }
        return Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("responseBody", "").put("responseCode", 0));
    }

    private List<Long> favouritesOf(User u) {
        return favourites.computeIfAbsent(u.id, id -> Collections.synchronizedList(new ArrayList<>()));
    }

    /** A shop product marked a favourite (POST .../favourite/{id}) or no longer (.../favourite/{id}/remove). */
    private Res favourite(Req r) throws Exception {
        User u = r.user();
        if (u == null) return BackendStub.invalidToken(true);
        String[] parts = r.path.split("/");
        boolean remove = parts.length == 7 && parts[6].equals("remove");
        JSONObject p = parts.length < 6 || !parts[5].matches("\\d+") || parts.length > 7 || parts.length == 7 && !remove ? null : shopProduct(Long.parseLong(parts[5]));
        if (p == null) return Res.enc(new JSONObject().put("status", AppConstants.ERROR).put("data", "This product is no longer sold."));
        favouritesOf(u).remove(Long.valueOf(p.getLong("id")));
        if (!remove) favouritesOf(u).add(p.getLong("id"));
        return Res.enc(new JSONObject().put("status", AppConstants.SUCCESS));
    }

    /** A copy of the order whose items tell whether u marked their product a favourite. */
    private JSONObject withFavourites(User u, JSONObject order) throws Exception {
        JSONObject shown = new JSONObject(order.toString());
        JSONArray items = shown.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            items.getJSONObject(i).put("favourite", favouritesOf(u).contains(items.getJSONObject(i).getJSONObject("shopProduct").getLong("id")));
        }
        return shown;
    }

    /** The shop products in stock of the request's subcategory (subCategoryId, 0: all) whose name holds its search text. */
    private List<JSONObject> offered(Req r) throws Exception {
        long subCategoryId = r.query("subCategoryId") == null ? 0 : Long.parseLong(r.query("subCategoryId"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject p : copy(products)) {
            JSONObject product = p.getJSONObject("product");
            if (p.getInt("qty") > 0 && (subCategoryId == 0 || product.optLong("subCategoryId") == subCategoryId) && matches(product, r.query("search"))) found.add(p);
        }
        return found;
    }

    static List<JSONObject> copy(List<JSONObject> list) {
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    /** Whether the English name holds the search text (none: all). */
    private static boolean matches(JSONObject named, String search) throws Exception {
        return search == null || named.getString("nameEn").toLowerCase().contains(search.trim().toLowerCase());
    }

    /** Page n (from 0) of ten. */
    static List<JSONObject> page(List<JSONObject> all, String page) {
        int n = page == null ? 0 : Integer.parseInt(page);
        return all.subList(Math.min(all.size(), n * 10), Math.min(all.size(), n * 10 + 10));
    }
}
