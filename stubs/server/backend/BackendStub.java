/*
 * Stands in for the app's backend (the server behind AppConstants.BASE_URL). An HTTP server on
 * 127.0.0.1 that answers from the request and from what earlier calls stored in memory.
 * Payloads use the app's CryptoUtils encoding: RNCryptor v3 data (JNCryptor), Base64 text.
 */
package backend;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.config.AppConstants;

public final class BackendStub {

    public static final String PREFIX = "/api";
    /** The password the app's payload encoding uses: FileUploadJob's key, stripped and reversed. */
    static final String PASSWORD = stripAndReverse("RNCRYPTOR_KEY_PLACEHOLDER");

    public interface Handler {
        Res handle(Req req) throws Exception;
    }

    /** A registered user, keyed by mobile number as the app sends it. */
    public static final class User {
        public long id;
        public String mobile, countryCode = "+94", language = "EN", deviceUuid = "", pushToken = "";
        public String name = "", email = "", password, introducedBy = "";
        public String otp, key, accessToken, refreshToken;
        /** The temporary password a forgot-password request sent to the user's e-mail. */
        public String tempPassword;
        public boolean verified;
        public int securityOption;
        public long registeredDate, lastLoginDate;
        /** Further profile fields that other endpoint files add (paymentOptions, flags ...). */
        public final JSONObject extra = new JSONObject();
        /** Reward state RewardEndpoints keeps (daily gift days, commission withdrawn ...). */
        public final JSONObject rewards = new JSONObject();
        /** Balances WALLET_BALANCE_API reports, under the names of its keys. */
        public double loyaltyPoints, inAppCredits, paymasterPoints, refundedMoney, refundedMoneyJp;
        /** Saved and foreign cards: id (plain), cardNumber, cardType, tokenType, defaultStatus. */
        public final List<JSONObject> cards = Collections.synchronizedList(new ArrayList<>()),
                foreignCards = Collections.synchronizedList(new ArrayList<>());
        /** The user's transactions, newest first (TransactionRecord JSON), for GET_DASHBOARD_RECENT. */
        public final List<JSONObject> transactions = Collections.synchronizedList(new ArrayList<>());
        /** The occupations on the user's profile (ProfileInfo JSON: id, recordStatus, profileJob). */
        public final List<JSONObject> profileJobs = Collections.synchronizedList(new ArrayList<>());
        /** Dashboard notifications, newest first (Notification JSON). */
        public final List<JSONObject> notifications = Collections.synchronizedList(new ArrayList<>());
        /** Bank accounts (BankAccount JSON plus state PENDING/VERIFIED/ACTIVE; ACTIVE ones are linked). */
        public final List<JSONObject> bankAccounts = Collections.synchronizedList(new ArrayList<>());
        /** Saved favourites, newest first: id, type (1 reload, 2 bill ...), name and the fields of their type. */
        public final List<JSONObject> favourites = Collections.synchronizedList(new ArrayList<>());
    }

    public final Map<String, User> users = new ConcurrentHashMap<>();
    public final Map<String, User> accessTokens = new ConcurrentHashMap<>();
    public final Map<String, User> refreshTokens = new ConcurrentHashMap<>();
    /** Settings served by SETTINGS_API, in order; fees and limits are read from here. */
    public final Map<String, Object> settings = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Mobile numbers or device ids the settings and registration report as blocked. */
    public final Set<String> blocked = Collections.synchronizedSet(new HashSet<>());
    public final List<JSONObject> exceptionLogs = Collections.synchronizedList(new ArrayList<>());
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /** Top-up fee tiers (AmountLimits JSON: min/max amount and convenience fee in points). */
    public final List<JSONObject> pbTopupFees = Collections.synchronizedList(new ArrayList<>());
    /** Bill payment fee tiers served by GET_UTIL_FEES. */
    public final List<JSONObject> utilFees = Collections.synchronizedList(new ArrayList<>());
    /** Bill categories (Product JSON) by the type GET_BILL_MAIN_CATEGORIES asks for; 0 = main ones. */
    public final Map<Integer, List<JSONObject>> billCategories = new ConcurrentHashMap<>();
    /** Prepaid reload packages served by GET_PACKAGES (id, productName, amountInPoints, productType, company). */
    public final List<JSONObject> packages = Collections.synchronizedList(new ArrayList<>());
    /** Unused reload vouchers PUT_VOUCHER_RELOAD redeems: code to value in points. */
    public final Map<String, Double> vouchers = new ConcurrentHashMap<>();
    /** History categories served by GET_HISTORY_CATEGORIES, in order (TransactionCategory JSON). */
    public final List<JSONObject> historyCategories = Collections.synchronizedList(new ArrayList<>());
    /** Banks an account can be linked from (Bank JSON: id, bankCode, bankName), served by GET_JUST_PAY_BANKS. */
    public final List<JSONObject> banks = Collections.synchronizedList(new ArrayList<>());
    /** Insurance companies (ProductInfo JSON: id, productType, name, hint) served by GET_INSURANCE_COMPANY_LIST. */
    public final List<JSONObject> insuranceCompanies = Collections.synchronizedList(new ArrayList<>());
    /** Insurance agents' wallet top-up requests (username, amount, imageName, userId), filed by POST_REQUEST_INSURANCE_AGENT_TOPUP. */
    public final List<JSONObject> agentTopupRequests = Collections.synchronizedList(new ArrayList<>());
    /** Points packages GET_PP_LIST serves (PointsSummary JSON, amounts in points) and the fee tiers of
     *  buying them, GET_PP_FEES_LIST (AmountLimits JSON). */
    public final List<JSONObject> ppPackages = Collections.synchronizedList(new ArrayList<>()),
            ppFees = Collections.synchronizedList(new ArrayList<>());
    /** FAQ categories served by GET_FAQ (faqCategory titles and contentList of questions and answers). */
    public final List<JSONObject> faqCategories = Collections.synchronizedList(new ArrayList<>());
    /** The terms and conditions served by GET_TAndC, in order (title, description). */
    public final List<JSONObject> terms = Collections.synchronizedList(new ArrayList<>());
    /** The occupations a user may add to the profile (IdentityType JSON), served by GET_JOBS. */
    public final List<JSONObject> profileJobTypes = Collections.synchronizedList(new ArrayList<>());
    /** Cities, pharmacies, medicine search requests and their answers (PharmacyEndpoints). */
    public final PharmacyEndpoints pharmacy = new PharmacyEndpoints();
    /** Doctors, hospitals and sessions of e-channelling (EChannellingEndpoints). */
    public final EChannellingEndpoints echannelling = new EChannellingEndpoints();
    /** Classifieds: categories, listings, bulk packages and their purchases (ClassifiedsEndpoints). */
    public final ClassifiedsEndpoints classifieds = new ClassifiedsEndpoints();
    /** In-app loan offers and applications (LoanEndpoints). */
    public final LoanEndpoints loans = new LoanEndpoints();
    /** The EWA companies, employees and uploads (EwaEndpoints). */
    public final EwaEndpoints ewa = new EwaEndpoints();
    /** Shops, products, carts and orders of the marketplace (MarketplaceEndpoints). */
    public final MarketplaceEndpoints marketplace = new MarketplaceEndpoints();
    /** The 30-day daily gift cycle served by GET_DAILY_GIFTS (id = day, giftType, minValue, maxValue). */
    public final List<JSONObject> dailyGifts = Collections.synchronizedList(new ArrayList<>());
    /** Charities GET_CHARITIES_LIST serves and donations go to (DonationCampaign JSON). */
    public final List<JSONObject> charities = Collections.synchronizedList(new ArrayList<>());
    /** Fund-raising campaigns (Fundraiser JSON plus organizerMobile and members, see CharityEndpoints). */
    public final List<JSONObject> campaigns = Collections.synchronizedList(new ArrayList<>());
    /** Fund transfer fee tiers (GET_FUND_TRANSFER_FEES) and the banks a transfer may go to (Bank JSON). */
    public final List<JSONObject> transferFees = Collections.synchronizedList(new ArrayList<>()),
            transferBanks = Collections.synchronizedList(new ArrayList<>());
    /** While set, every call answers the "temporarily unavailable" page. */
    public volatile boolean unavailable;

    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    /**
     * 3-D Secure sessions opened for a payment (not for adding a card): session id -> the path of the
     * page that verifies them. Every BASE_URL_3DS_WEB_* points at CardEndpoints' page, which hands these on.
     */
    public final Map<String, String> threeDsPages = new ConcurrentHashMap<>();
    final AtomicLong ids = new AtomicLong(1000);
    private final Random random = new Random();
    private HttpServer server;
    private ExecutorService pool;

    public BackendStub start() throws Exception {
        StartEndpoints.register(this);
        PbTopupEndpoints.register(this);
        DashboardEndpoints.register(this);
        NotificationEndpoints.register(this);
        SessionEndpoints.register(this);
        ProfileEndpoints.register(this);
        HistoryEndpoints.register(this);
        CardEndpoints.register(this);
        CheckoutEndpoints.register(this);
        BankAccountEndpoints.register(this);
        AccountEndpoints.register(this);
        PharmacyEndpoints.register(this);
        EChannellingEndpoints.register(this);
        ClassifiedsEndpoints.register(this);
        RewardEndpoints.register(this);
        QrEndpoints.register(this);
        EwaEndpoints.register(this);
        CharityEndpoints.register(this);
        TopUpEndpoints.register(this);
        TransferEndpoints.register(this);
        ForeignTransferEndpoints.register(this);
        InsuranceEndpoints.register(this);
        LoanEndpoints.register(this);
        MarketplaceEndpoints.register(this);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::serve);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + PREFIX;
    }

    /** Points the app's URL fields at this server. */
    public BackendStub pointApp() {
        AppConstants.BASE_URL = baseUrl();
        AppConstants.BASE_URL2 = baseUrl() + "/";
        IdentityEndpoints.point(this);
        CardEndpoints.point(this);
        return this;
    }

    /** Registers a handler; a path ending in "*" matches every path that starts with the rest. */
    public void on(String method, String path, Handler handler) {
        routes.put(method + " " + path, handler);
    }

    /** The handler registered for exactly this method and path, or null. */
    public Handler route(String method, String path) {
        return routes.get(method + " " + path);
    }

    private Handler find(String method, String path) {
        String call = method + " " + path;
        Handler h = routes.get(call);
        int best = -1;
        for (Map.Entry<String, Handler> e : routes.entrySet()) {
            String k = e.getKey();
            if (k.endsWith("*") && call.startsWith(k.substring(0, k.length() - 1)) && k.length() > best) {
                best = k.length();
                if (routes.get(call) == null) h = e.getValue();
            }
        }
        return h;
    }

    private void serve(HttpExchange ex) {
        Res res;
        try {
            String path = ex.getRequestURI().getRawPath();
            path = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : path;
            Req req = new Req(ex, path);
            calls.add(req.method + " " + path);
            Handler h = find(req.method, path);
            if (unavailable) res = new Res(503, "text/html", AppConstants.TEMPORARILY_UNAVAILABLE);
            else if (h == null) res = Res.json(404, new JSONObject().put("status", AppConstants.ERROR).put("data", "no route " + path));
            else res = h.handle(req);
        } catch (Throwable t) {
            res = new Res(500, "text/plain", String.valueOf(t));
        }
        try {
            boolean image = res.type.startsWith("image/");
            byte[] out = res.body.getBytes(image ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", image ? res.type : res.type + "; charset=utf-8");
            ex.sendResponseHeaders(res.code, out.length == 0 ? -1 : out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception ignored) {
        } finally {
            ex.close();
        }
    }

    // ---- users and tokens ----

    /** Creates (or returns) a registered, verified user with this mobile number. */
    public User addUser(String mobile) {
        return users.computeIfAbsent(mobile, m -> {
            User u = new User();
            u.id = ids.incrementAndGet();
            u.mobile = m;
            u.verified = true;
            u.registeredDate = System.currentTimeMillis();
            u.securityOption = settingInt("default_security_option", 0);
            return u;
        });
    }

    /** Issues a fresh token pair for the user; the reply body of OAUTH_TOKEN_API. */
    public JSONObject issueTokens(User u) throws Exception {
        if (u.accessToken != null) accessTokens.remove(u.accessToken);
        if (u.refreshToken != null) refreshTokens.remove(u.refreshToken);
        u.accessToken = UUID.randomUUID().toString().replace("-", "");
        u.refreshToken = UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(u.accessToken, u);
        refreshTokens.put(u.refreshToken, u);
        long previousLogin = u.lastLoginDate;
        u.lastLoginDate = System.currentTimeMillis();
        return new JSONObject().put("access_token", u.accessToken).put("token_type", "bearer")
                .put("refresh_token", u.refreshToken).put("expires_in", 3600).put("scope", "read write")
                .put("userId", String.valueOf(u.id)).put("registeredDate", u.registeredDate)
                .put("lastLoginDate", previousLogin == 0 ? u.lastLoginDate : previousLogin);
    }

    /**
     * Seeds a signed-in user for a test: creates the user, issues tokens and stores them in the
     * app's preferences the way a login does (ACCESS_TOKEN with "Bearer ", REFRESH_TOKEN).
     */
    public User signIn(Context context, String mobile) throws Exception {
        User u = addUser(mobile);
        issueTokens(u);
        context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE).edit()
                .putString(AppConstants.ACCESS_TOKEN, "Bearer " + u.accessToken)
                .putString(AppConstants.REFRESH_TOKEN, u.refreshToken)
                .putString(AppConstants.USER_MOBILE_NUMBER, mobile)
                .putString(AppConstants.COUNTRY_CODE, u.countryCode)
                .putString(AppConstants.USER_ID, String.valueOf(u.id))
                .commit();
        return u;
    }

    /**
     * Records a payment of any part for u. It draws amountInPoints + feeInPoints from the balance
     * that source names ("loyaltyPoints", "inAppCredits", "paymasterPoints", "refundedMoney",
     * "refundedMoneyJp"; null when a card, bank account or outside wallet pays, which this
     * backend holds no balance of) and adds the transaction (TransactionRecord JSON) at the head of
     * u.transactions, which the history and dashboard endpoints serve. Returns the record, or
     * null, changing nothing, when the balance does not cover it.
     */
    public JSONObject recordPayment(User u, String source, int transactionType, int paymentMethod,
                                    String accountNumber, double amountInPoints, double feeInPoints) throws Exception {
        double total = amountInPoints + feeInPoints;
        synchronized (u) {
            if (source != null) {
                double balance = (double) User.class.getField(source).get(u);
                if (balance < total) return null;
                User.class.getField(source).set(u, balance - total);
            }
            long id = ids.incrementAndGet();
            JSONObject record = new JSONObject().put("id", id).put("transactionType", transactionType)
                    .put("paymentMethod", paymentMethod).put("mobileOrAccountNumber", accountNumber)
                    .put("reloadOrUtilityPaymentAmountInPoints", amountInPoints)
                    .put("convenienceFeeAmountInPoints", feeInPoints).put("amountInPoints", -amountInPoints)
                    .put("reference", "PM" + id).put("createdDate", System.currentTimeMillis())
                    .put("status", 1).put("recordStatus", 1);
            u.transactions.add(0, record);
            return record;
        }
    }

    /**
     * The points u earns on a payment of amountInPoints, credited to u's PayMaster points (the
     * points balance the dashboard shows) and put on answer under the keys the payment jobs read:
     * the cashback, u.rewards' cashbackPercentage of the amount, and the surprise u.rewards holds
     * for u's next payment (surprisePoints), granted once. Returns answer.
     */
    public JSONObject reward(User u, double amountInPoints, JSONObject answer) throws Exception {
        synchronized (u) {
            double cashback = Math.floor(amountInPoints * u.rewards.optDouble("cashbackPercentage", 0) / 100);
            double surprise = u.rewards.optDouble("surprisePoints", 0);
            u.rewards.remove("surprisePoints");
            u.paymasterPoints += cashback + surprise;
            return answer.put("cashbackAmountInPoints", cashback).put("surpriceAmountInPoints", surprise);
        }
    }

    /** Whether the password entered for a payment is the user's: asked only with security option 1. */
    public static boolean passwordOk(User u, String entered) {
        return u.securityOption != 1 || u.password == null || u.password.equals(entered);
    }

    /** A numeric code of the length the settings give. */
    String newOtp() {
        int n = settingInt(AppConstants.VERIFICATION_CODE_LENGTH, 4);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    public int settingInt(String key, int fallback) {
        try {
            return Integer.parseInt(String.valueOf(settings.get(key)).trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /** The reply jobs expect for a missing or unknown access token. */
    public static Res invalidToken(boolean encrypted) throws Exception {
        JSONObject o = new JSONObject().put("error", AppConstants.INVALID_TOKEN);
        return encrypted ? Res.enc(401, o) : Res.json(401, o);
    }

    // ---- payload encoding ----

    public static String encrypt(String plain) {
        try {
            byte[] data = new AES256JNCryptor().encryptData(plain.getBytes(StandardCharsets.UTF_8), PASSWORD.toCharArray());
            return Base64.getEncoder().encodeToString(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decrypt(String cipher) throws Exception {
        byte[] data = Base64.getMimeDecoder().decode(cipher.trim());
        return new String(new AES256JNCryptor().decryptData(data, PASSWORD.toCharArray()), StandardCharsets.UTF_8);
    }

    /** The decrypted value, or the value itself when it was sent in plain text. */
    public static String plain(String value) {
        if (value == null || value.isEmpty()) return value;
        try {
            return decrypt(value);
        } catch (Exception e) {
            return value;
        }
    }

    static String stripAndReverse(String s) {
        StringBuilder sb = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if ("em1qxcn!jy".indexOf(Character.toLowerCase(ch)) < 0) sb.append(ch);
        }
        return sb.reverse().toString();
    }

    // ---- request and reply ----

    public final class Req {
        public final String method, path;
        public final HttpExchange exchange;
        public final byte[] body;
        private final Map<String, String> query;

        Req(HttpExchange ex, String path) throws Exception {
            this.exchange = ex;
            this.method = ex.getRequestMethod().toUpperCase();
            this.path = path;
            try (InputStream in = ex.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                this.body = out.toByteArray();
            }
            this.query = decodePairs(ex.getRequestURI().getRawQuery());
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public String query(String name) {
            return query.get(name);
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** application/x-www-form-urlencoded fields. */
        public Map<String, String> form() {
            return decodePairs(text());
        }

        /** A query or form field. */
        public String param(String name) {
            String v = query(name);
            return v != null ? v : form().get(name);
        }

        /** The JSON body; a body sent as one encrypted string is decrypted first. */
        public JSONObject json() throws Exception {
            String t = text().trim();
            return new JSONObject(t.startsWith("{") ? t : decrypt(t));
        }

        public JSONArray jsonArray() throws Exception {
            String t = text().trim();
            return new JSONArray(t.startsWith("[") ? t : decrypt(t));
        }

        /** multipart/form-data parts: String for fields, byte[] for files. */
        public Map<String, Object> multipart() {
            Map<String, Object> out = new LinkedHashMap<>();
            String ct = header("Content-Type");
            int b = ct == null ? -1 : ct.indexOf("boundary=");
            if (b < 0) return out;
            String boundary = "--" + ct.substring(b + 9).replace("\"", "").split(";")[0].trim();
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : all.split(Pattern.quote(boundary))) {
                int h = part.indexOf("\r\n\r\n");
                if (h < 0) continue;
                String head = part.substring(0, h);
                String content = part.substring(h + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                Matcher m = PART_NAME.matcher(head);
                if (!m.find()) continue;
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                out.put(m.group(1), head.contains("filename=") ? bytes : new String(bytes, StandardCharsets.UTF_8));
            }
            return out;
        }

        /** The bearer token from the Authorization header. */
        public String token() {
            String a = header(AppConstants.AUTHORIZATION);
            if (a == null) return null;
            a = a.trim();
            return a.regionMatches(true, 0, "Bearer ", 0, 7) ? a.substring(7).trim() : a;
        }

        /** The signed-in user, or null when the token is missing or unknown. */
        public User user() {
            String t = token();
            return t == null ? null : accessTokens.get(t);
        }
    }

    private static final Pattern PART_NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");

    static Map<String, String> decodePairs(String s) {
        Map<String, String> out = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return out;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
                out.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    public static final class Res {
        public final int code;
        public final String type, body;

        public Res(int code, String type, String body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        public static Res json(JSONObject o) {
            return json(200, o);
        }

        /** An image's bytes (kept one char a byte, written back as they came). */
        public static Res image(byte[] data) {
            return new Res(200, "image/jpeg", new String(data, StandardCharsets.ISO_8859_1));
        }

        public static Res json(int code, JSONObject o) {
            return new Res(code, "application/json", o.toString());
        }

        /** The whole JSON reply as one encrypted string, for jobs that decrypt the body. */
        public static Res enc(JSONObject o) {
            return enc(200, o);
        }

        public static Res enc(int code, JSONObject o) {
            return new Res(code, "text/plain", encrypt(o.toString()));
        }
    }
}
