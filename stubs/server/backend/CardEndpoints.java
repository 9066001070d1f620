/*
 * Stands in for the backend's card endpoints: adding a card through the 3-D Secure page
 * (POST_INITIATE_SAMPATH_ADD_CARD hands out the page, which the stand-in serves and which ends on
 * the app's callback URL), the default payment method (CARD_DEFAULT_STATUS_UPDATE_API), deleting
 * saved and foreign cards, the deleted-card count (GET_ALL_DELETED_CARDS) and the linked bank
 * accounts the manage screen lists (GET_ALL_BANK_ACCOUNTS); the add-card screen's card check
 * (CHECK_CC_API, CHECK_FOREIGN_CC_API: the number's scheme from its first digit), its card session
 * (PUT_CREATE_AND_UPDATE_SESSION, the card's details kept until verified) and the session's 3-D
 * Secure page (the BASE_URL_3DS_WEB_* fields point at it), which checks the card and adds it; buying points: the packages and fee
 * tiers (GET_PP_LIST, GET_PP_FEES_LIST), a package's cashbacks (GET_BUY_POINTS_CASHBACK), the saved card's check before it pays
 * (POST_CHALLENGE_DEFAULT_API) and the purchase with it (CARGILLS_CARD_BUY_POINTS),
 * which adds the points to the balance and the purchase to the history. Cards live in User.cards
 * and User.foreignCards, linked accounts in User.bankAccounts.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import app.config.AppConstants;
import backend.BackendStub.Res;
import backend.BackendStub.User;

public final class CardEndpoints {

    /** The 3-D Secure page the stand-in serves in the card issuer's place. */
    static final String PAGE = "/paycorp/3ds";
    /** The URL scheme the app's web view watches for the page's outcome. */
    static final String CALLBACK = "zenvinix://add-card?result=";

    private static final AtomicLong CARD_IDS = new AtomicLong(5000);
    /** Open add-card sessions: session id -> [user, defaultStatus]. */
    private static final Map<String, Object[]> SESSIONS = new ConcurrentHashMap<>();
    /** The add-card screen's sessions: session id -> [user, the card's details as sent, type]. */
    private static final Map<String, Object[]> CARD_SESSIONS = new ConcurrentHashMap<>();
    /** The 3-D Secure page of a card session. */
    static final String SESSION_PAGE = "/paycorp/3ds/session";

    private CardEndpoints() {
    }

    /** Points the add-card screen's 3-D Secure pages at the stand-in. */
    static void point(BackendStub b) {
        AppConstants.BASE_URL_3DS_WEB_LOCAL = b.baseUrl() + SESSION_PAGE;
        AppConstants.BASE_URL_3DS_WEB_FOREIGN = b.baseUrl() + SESSION_PAGE;
        AppConstants.BASE_URL_3DS_WEB_LOCAL_AMEX = b.baseUrl() + SESSION_PAGE;
    }

    public static void register(BackendStub b) {
        b.on("POST", AppConstants.POST_INITIATE_SAMPATH_ADD_CARD, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject in = r.json();
            String session = UUID.randomUUID().toString().replace("-", "");
            SESSIONS.put(session, new Object[]{u, in.optString("defaultStatus", "0")});
            return Res.enc(StartEndpoints.success(b.baseUrl() + PAGE + "?session=" + session));
        });
        b.on("GET", PAGE, r -> {
            if (!SESSIONS.containsKey(String.valueOf(r.query("session")))) return page("This session has expired.", "");
            return page("Enter your card details", "<form method=\"post\" action=\"" + b.baseUrl() + PAGE + "\">"
                    + "<input type=\"hidden\" name=\"session\" value=\"" + r.query("session") + "\">"
                    + "<input name=\"cardNumber\" placeholder=\"Card number\"><input name=\"expiry\" placeholder=\"MM/YY\">"
                    + "<input name=\"cvv\" placeholder=\"CVV\"><select name=\"cardType\"><option value=\"1\">Debit</option>"
                    + "<option value=\"2\">Credit</option></select><button type=\"submit\">Verify</button></form>");
        });
        b.on("POST", PAGE, r -> {
            Map<String, String> form = r.form();
            Object[] session = SESSIONS.remove(String.valueOf(form.get("session")));
            String number = String.valueOf(form.get("cardNumber")).replaceAll("\\s", "");
            if (session == null || !luhn(number) || !String.valueOf(form.get("expiry")).matches("(0[1-9]|1[0-2])/\\d\\d")
                    || !String.valueOf(form.get("cvv")).matches("\\d{3,4}")) {
                return finish(AppConstants.FAILURE);
            }
            addCard((User) session[0], ((User) session[0]).cards, number, "2".equals(form.get("cardType")) ? 2 : 1, "1".equals(session[1]));
            return finish(AppConstants.SUCCESS);
        });
        b.on("GET", AppConstants.CHECK_CC_API, r -> {
            if (r.user() == null) return BackendStub.invalidToken(false);
            return Res.json(StartEndpoints.success(checkBin(r.query("bin"))));
        });
        b.on("GET", AppConstants.CHECK_FOREIGN_CC_API, r -> {
            if (r.user() == null) return BackendStub.invalidToken(true);
            return Res.enc(StartEndpoints.success(checkBin(r.query("bin"))));
        });
        b.on("PUT", AppConstants.PUT_CREATE_AND_UPDATE_SESSION, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject card = r.json();
            JSONArray keys = card.names();
            for (int i = 0; keys != null && i < keys.length(); i++) card.put(keys.getString(i), BackendStub.plain(card.getString(keys.getString(i))));
            int month = Integer.parseInt(card.optString("month", "0")), year = 2000 + Integer.parseInt(card.optString("year", "0"));
            java.time.YearMonth now = java.time.YearMonth.now();
            if (month < 1 || month > 12 || java.time.YearMonth.of(year, month).isBefore(now)) {
                return Res.enc(new JSONObject().put("status", AppConstants.ERROR).put("data", "The card has expired."));
            }
            String session = UUID.randomUUID().toString().replace("-", "");
            CARD_SESSIONS.put(session, new Object[]{u, card, r.query("type")});
            return Res.enc(StartEndpoints.success(new JSONObject().put("sessionId", session)
                    .put("tnxId", String.valueOf(CARD_IDS.incrementAndGet())).put("orderId", "ORD" + session.substring(0, 10))));
        });
        b.on("GET", SESSION_PAGE, r -> {
            String payment = b.threeDsPages.get(String.valueOf(r.query("sessionId")));
            if (payment != null) return b.route("GET", payment).handle(r);
            Object[] session = CARD_SESSIONS.get(String.valueOf(r.query("sessionId")));
            if (session == null) return page("This session has expired.", "");
            String number = ((JSONObject) session[1]).getString("number");
            return page("Verify your card", "<p>Card ending " + number.substring(Math.max(0, number.length() - 4)) + "</p>"
                    + "<form method=\"post\" action=\"" + b.baseUrl() + SESSION_PAGE + "\">"
                    + "<input type=\"hidden\" name=\"sessionId\" value=\"" + r.query("sessionId") + "\">"
                    + "<button type=\"submit\">Verify</button></form>");
        });
        b.on("POST", SESSION_PAGE, r -> {
            Object[] session = CARD_SESSIONS.remove(String.valueOf(r.form().get("sessionId")));
            if (session == null) return finish(AppConstants.FAILURE);
            User u = (User) session[0];
            JSONObject card = (JSONObject) session[1];
            String number = card.getString("number");
            if (!luhn(number) || !card.getString("cvv").matches("\\d{3,4}")) return finish(AppConstants.FAILURE);
            boolean foreign = String.valueOf(AppConstants.THREE_DS_TYPE_SMH).equals(session[2]);
            addCard(u, foreign ? u.foreignCards : u.cards, number, 1, "1".equals(card.optString("defaultStatus")));
            return finish(AppConstants.SUCCESS);
        });
        b.on("POST", AppConstants.CARD_DEFAULT_STATUS_UPDATE_API, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(false);
            JSONObject item = find(u, r.query("id"));
            if (item == null) return Res.json(new JSONObject().put("status", AppConstants.ERROR).put("data", "unknown payment method"));
            clearDefaults(u);
            item.put("defaultStatus", 1);
            return Res.json(StartEndpoints.success(r.query("id")));
        });
        b.on("POST", AppConstants.POST_DELETE_CARD, r -> delete(r.user(), r.query("id"), false));
        b.on("POST", "/foreign/card/delete", r -> delete(r.user(), r.query("id"), true));
        b.on("GET", AppConstants.GET_ALL_DELETED_CARDS, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            return Res.enc(StartEndpoints.success(u.extra.optInt("deletedCards")));
        });
        b.on("GET", AppConstants.GET_PP_LIST, r -> {
            if (r.user() == null) return BackendStub.invalidToken(false);
            synchronized (b.ppPackages) {
                return Res.json(StartEndpoints.success(new JSONArray(b.ppPackages)));
            }
        });
        b.on("GET", AppConstants.GET_PP_FEES_LIST, r -> {
            if (r.user() == null) return BackendStub.invalidToken(false);
            synchronized (b.ppFees) {
                return Res.json(StartEndpoints.success(new JSONArray(b.ppFees)));
            }
        });
        b.on("GET", AppConstants.GET_BUY_POINTS_CASHBACK, r -> {
            if (r.user() == null) return BackendStub.invalidToken(false);
            double points = Double.parseDouble(r.query("amountInPoints"));
            JSONArray cashbacks = new JSONArray();
            synchronized (b.ppPackages) {
                for (JSONObject p : b.ppPackages) {
                    if (p.optDouble("amountInPoints") == points && p.has("cashbackOrDiscountList")) cashbacks = p.getJSONArray("cashbackOrDiscountList");
                }
            }
            return Res.json(StartEndpoints.success(cashbacks));
        });
        b.on("PUT", AppConstants.CARGILLS_CARD_BUY_POINTS, r -> buyPoints(b, r));
        b.on("POST", AppConstants.POST_CHALLENGE_DEFAULT_API, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            boolean known = find(u, BackendStub.plain(r.json().optString("cardId"))) != null;
            return Res.enc(new JSONObject().put("status", known ? AppConstants.SUCCESS : AppConstants.ERROR)
                    .put("data", known ? AppConstants.PROCEED : "invalid_card"));
        });
        b.on("GET", AppConstants.GET_ALL_BANK_ACCOUNTS, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            return Res.enc(StartEndpoints.success(new JSONArray(BankAccountEndpoints.accounts(u))));
        });
    }

    /** A verified card saved masked; the first card, or one asked to be, becomes the default. */
    private static void addCard(User u, List<JSONObject> list, String number, int cardType, boolean askedDefault) throws Exception {
        boolean makeDefault = askedDefault || u.cards.isEmpty();
        if (makeDefault) clearDefaults(u);
        list.add(new JSONObject().put("id", String.valueOf(CARD_IDS.incrementAndGet()))
                .put("cardNumber", number.substring(0, 6) + "xxxxxx" + number.substring(number.length() - 4))
                .put("cardType", cardType).put("tokenType", 1).put("defaultStatus", makeDefault ? 1 : 0));
    }

    /** A card check: Amex (3), Visa (4) and Mastercard (2, 5) numbers are taken, others not. */
    private static JSONObject checkBin(String bin) throws Exception {
        boolean known = String.valueOf(BackendStub.plain(bin)).matches("[2345]\\d{5,}");
        return new JSONObject().put("status", known ? "card_valid" : "card_invalid");
    }

    /** A saved card buys points: amount in rupees, 100 points a rupee, capped by pp_max_amount. */
    private static Res buyPoints(BackendStub b, BackendStub.Req r) throws Exception {
        User u = r.user();
        if (u == null) return BackendStub.invalidToken(true);
        JSONObject in = r.json();
        String cardId = BackendStub.plain(in.optString("cardId"));
        double amount = Double.parseDouble(BackendStub.plain(in.optString("amount", "0")));
        JSONObject card = null;
        synchronized (u.cards) {
            for (JSONObject c : u.cards) if (c.optString("id").equals(cardId)) card = c;
        }
        if (card == null || amount <= 0) return purchase(AppConstants.ERROR, "invalid_card", "This card can not be used.");
        if (!BackendStub.passwordOk(u, BackendStub.plain(in.optString("userEnteredPassword")))) {
            return purchase(AppConstants.INVALID_PASSWORD, "invalid_password", "Invalid password.");
        }
        double points = amount * 100;
        if (u.paymasterPoints + points > b.settingInt(AppConstants.PP_MAX_AMOUNT, 1000) * 100.0) {
            return purchase("paymaster_points_limit_reached", "limit", "The points limit is reached.");
        }
        double fee = 0;
        synchronized (b.ppFees) {
            for (JSONObject tier : b.ppFees) {
                if (points >= tier.optDouble("minAmount") && points <= tier.optDouble("maxAmount")) fee = tier.optDouble("convenienceFee") / 100;
            }
        }
        b.recordPayment(u, null, Integer.parseInt(AppConstants.PRODUCT_TYPE_BUY_PAYMASTER_POINTS), CheckoutEndpoints.CARD,
                card.optString("cardNumber"), points, fee * 100);
        u.paymasterPoints += points;
        return purchase(AppConstants.SUCCESS, "success", "Points purchased.");
    }

    private static Res purchase(String status, String code, String message) throws Exception {
        return Res.enc(new JSONObject().put("status", status)
                .put("data", new JSONObject().put("code", code).put("message", message).put("shouldSaveContact", false)));
    }

    private static Res delete(User u, String id, boolean foreign) throws Exception {
        if (u == null) return BackendStub.invalidToken(false);
        List<JSONObject> list = foreign ? u.foreignCards : u.cards;
        boolean removed;
        synchronized (list) {
            removed = list.removeIf(c -> c.optString("id").equals(id));
        }
        if (!removed) return Res.json(new JSONObject().put("status", AppConstants.ERROR).put("data", "unknown card"));
        u.extra.put("deletedCards", u.extra.optInt("deletedCards") + 1);
        return Res.json(StartEndpoints.success(id));
    }

    /** The card, foreign card or account with this id. */
    private static JSONObject find(User u, String id) {
        for (List<JSONObject> list : lists(u)) {
            synchronized (list) {
                for (JSONObject o : list) {
                    if (o.optString("id").equals(id)) return o;
                }
            }
        }
        return null;
    }

    /** One payment method is the default: the others are cleared before one is set. */
    private static void clearDefaults(User u) throws Exception {
        for (List<JSONObject> list : lists(u)) {
            synchronized (list) {
                for (JSONObject o : list) o.put("defaultStatus", 0);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<JSONObject>[] lists(User u) {
        return new List[]{u.cards, u.foreignCards, u.bankAccounts};
    }

    static boolean luhn(String number) {
        if (!number.matches("\\d{13,19}")) return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    static Res page(String title, String body) {
        return new Res(200, "text/html", "<html><head><title>" + title + "</title></head><body><h1>" + title
                + "</h1>" + body + "</body></html>");
    }

    /** The page's last step: the browser is sent on to the app's callback URL with the outcome. */
    static Res finish(String result) {
        String url = CALLBACK + result;
        return new Res(200, "text/html", "<html><head><meta http-equiv=\"refresh\" content=\"0;url=" + url
                + "\"></head><body><a href=\"" + url + "\">Continue</a></body></html>");
    }
}
