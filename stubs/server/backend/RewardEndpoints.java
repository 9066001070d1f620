/*
 * Stands in for the backend's reward endpoints: the 30-day daily gift cycle (GET_DAILY_GIFTS) and
 * its claim (POST_DAILY_GIFTS), which adds the gift's points to the user's loyalty points and
 * records a daily-reward transaction; the loyalty points history (GET_HISTORY_FOR_TYPE type 51,
 * the rewarded transactions; other types go on to the history's handler) and the same earnings
 * as GET_HISTORY; the weekly leaderboard (GET_LEADERBOARD_API), ranked
 * from every user's reload and bill transactions of this week and the last; the influencer's
 * earnings from the friends they introduced (a settings percentage of the friends' reloads and
 * bills), the commission balance and its withdrawal request; the personal invite code and its
 * invite and pay links (POST_CREATE_PERSONAL_LINK, then part of the profile); a friend's reward claim (CLIAM_REAERD),
 * once per introduced friend, adding the settings' reward points to the loyalty points; and the
 * friends joined and the points they earned (GET_CELEBRATION).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import app.config.AppConstants;
import backend.BackendStub.Res;
import backend.BackendStub.User;

public final class RewardEndpoints {

    private static final Random RANDOM = new Random();
    /** Transactions that reward loyalty points: help a friend, promotion, offer, daily rewards, invites. */
    static final List<Integer> REWARD_TYPES = Arrays.asList(AppConstants.TRANSACTION_TYPE_HELP_FRIEND,
            AppConstants.TRANSACTION_TYPE_PROMOTION, AppConstants.TRANSACTION_TYPE_OFFER,
            AppConstants.TRANSACTION_TYPE_DAILY_REWARD, AppConstants.TRANSACTION_TYPE_DAILY_REWARD_2,
            AppConstants.TRANSACTION_TYPE_DAILY_REWARD_3, AppConstants.TRANSACTION_TYPE_INVITE_FRIEND);

    private RewardEndpoints() {
    }

    public static void register(BackendStub b) {
        b.on("GET", AppConstants.GET_DAILY_GIFTS, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(false);
            JSONArray gifts;
            synchronized (b.dailyGifts) {
                gifts = new JSONArray(b.dailyGifts);
            }
            JSONObject data = new JSONObject().put("eligible", true).put("dailyGifts", gifts)
                    .put("noCompletedDays", u.rewards.optInt("dailyDaysCompleted")).put("newDay", newDay(u));
            return Res.json(StartEndpoints.success(data));
        });
        b.on("POST", AppConstants.POST_DAILY_GIFTS, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(false);
            int id = Integer.parseInt(r.json().optString("id", "0").trim());
            int completed = u.rewards.optInt("dailyDaysCompleted");
            JSONObject gift = null;
            synchronized (b.dailyGifts) {
                for (JSONObject g : b.dailyGifts) if (g.optInt("id") == id) gift = g;
            }
            if (gift == null || !newDay(u) || id != completed % 30 + 1) {
                return Res.json(new JSONObject().put("status", AppConstants.ERROR).put("data", AppConstants.GIFT_NOT_AVAILABLE));
            }
            int min = gift.optInt("minValue"), max = Math.max(min, gift.optInt("maxValue", min));
            int points = min + RANDOM.nextInt(max - min + 1);
            synchronized (u) {
                u.loyaltyPoints += points;
                u.rewards.put("dailyDaysCompleted", completed + 1).put("dailyLastClaim", LocalDate.now().toString());
            }
            u.transactions.add(0, new JSONObject().put("id", System.nanoTime())
                    .put("transactionType", AppConstants.TRANSACTION_TYPE_DAILY_REWARD)
                    .put("amountInPoints", points).put("createdDate", System.currentTimeMillis()));
            return Res.json(StartEndpoints.success(String.valueOf(points)));
        });
        // type 51 of the history is the loyalty points the user was rewarded; other types go on
        // to the history's own handler
        BackendStub.Handler history = b.route("GET", AppConstants.GET_HISTORY_FOR_TYPE);
        b.on("GET", AppConstants.GET_HISTORY_FOR_TYPE, r -> {
            if (!"51".equals(r.query("type"))) {
                return history != null ? history.handle(r)
                        : Res.json(404, new JSONObject().put("status", AppConstants.ERROR));
            }
            return earnings(r, false);
        });
        b.on("GET", AppConstants.GET_HISTORY, r -> earnings(r, true));
        registerInfluencer(b);
        b.on("GET", AppConstants.GET_LEADERBOARD_API, r -> {
            if (r.user() == null) return BackendStub.invalidToken(false);
            Map<String, Integer> boards = new LinkedHashMap<>();
            boards.put("Mobile", AppConstants.RELOAD_CODE);
            boards.put("Electricity", AppConstants.TRANSACTION_TYPE_ELECTRICITY);
            boards.put("Water", AppConstants.TRANSACTION_TYPE_WATER);
            boards.put("Landline", AppConstants.TRANSACTION_TYPE_TELE);
            long thisWeek = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                    .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            long lastWeek = thisWeek - 7L * 24 * 3600 * 1000;
            JSONObject data = new JSONObject();
            for (Map.Entry<String, Integer> board : boards.entrySet()) {
                data.put(board.getKey(), new JSONObject()
                        .put("thisWeek", leaders(b, board.getValue(), thisWeek, Long.MAX_VALUE))
                        .put("lastWeek", leaders(b, board.getValue(), lastWeek, thisWeek)));
            }
            return Res.json(StartEndpoints.success(data));
        });
    }

    static void registerInfluencer(BackendStub b) {
        b.on("GET", AppConstants.INFLUENCER_EARNING_API, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(false);
            JSONArray data = new JSONArray();
            for (User friend : friends(b, u)) {
                data.put(new JSONObject().put("phoneNumber", friend.mobile).put("pointsEarned", String.valueOf(commission(b, friend))));
            }
            return Res.json(StartEndpoints.success(data));
        });
        b.on("POST", AppConstants.POST_CREATE_PERSONAL_LINK, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(false);
            String code = r.json().optString("personalizedCode", "").trim();
            boolean taken = false;
            for (User other : b.users.values()) {
                taken |= other != u && code.equalsIgnoreCase(other.extra.optString("personalizedCode"));
            }
            if (taken || !code.matches("[0-9a-zA-Z_]{3,20}")) {
                return Res.json(new JSONObject().put("status", AppConstants.ERROR).put("data", "invalid code"));
            }
            u.extra.put("personalizedCode", code).put("personalizedInviteLink", "https://invite-links.example/invite/" + code)
                    .put("personalizedPaymentLink", "https://links.example/pay/" + code).put("personalizedSM2SLPaymentLink", "https://links.example/sm2_sl/pay/" + code);
            return Res.json(StartEndpoints.success(code));
        });
        b.on("GET", AppConstants.GET_CELEBRATION, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(false);
            JSONObject claimed = u.rewards.optJSONObject("friendRewardsClaimed");
            double points = 0;
            for (java.util.Iterator<String> it = claimed == null ? null : claimed.keys(); it != null && it.hasNext(); ) {
                points += claimed.getDouble(it.next());
            }
            return Res.json(StartEndpoints.success(new JSONObject().put("numberOfFriendsJoined", friends(b, u).size())
                    .put("numberOfPointsEarnedBecauseOfFriends", points)));
        });
        b.on("POST", AppConstants.CLIAM_REAERD, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(false);
            String friendId = r.json().optString("friendUserId", "");
            User friend = null;
            for (User f : friends(b, u)) if (String.valueOf(f.id).equals(friendId)) friend = f;
            JSONObject claimed = u.rewards.optJSONObject("friendRewardsClaimed");
            if (claimed == null) u.rewards.put("friendRewardsClaimed", claimed = new JSONObject());
            if (friend == null || claimed.has(friendId)) {
                return Res.json(new JSONObject().put("status", AppConstants.ERROR));
            }
            int points = b.settingInt("friend_reward_points", 10000);
            synchronized (u) {
                claimed.put(friendId, points);
                u.loyaltyPoints += points;
            }
            u.transactions.add(0, new JSONObject().put("id", System.nanoTime())
                    .put("transactionType", AppConstants.TRANSACTION_TYPE_INVITE_FRIEND).put("amountInPoints", points)
                    .put("mobileOrAccountNumber", friend.mobile).put("createdDate", System.currentTimeMillis()));
            return Res.json(StartEndpoints.success(String.valueOf(points)));
        });
        b.on("GET", AppConstants.INFLUENCER_COMMISSION_BALANCE_API, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(false);
            return Res.json(StartEndpoints.success(String.valueOf(commissionBalance(b, u))));
        });
        b.on("POST", AppConstants.POST_WITHDRAW_INFLUENCER_COMMISSION_API, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(false);
            long cents = Math.round(Double.parseDouble(r.json().getString("amount")) * 100);
            String refusal = null;
            synchronized (u) {
                if (u.rewards.optLong("pendingWithdrawal") > 0) refusal = AppConstants.PENDING_WITHDRAWAL;
                else if (cents < b.settingInt("minimum_withdrawal_amount", 100) * 100L) refusal = AppConstants.BELOW_MINIMUM_WITHDRAWAL_AMOUNT;
                else if (cents > commissionBalance(b, u)) refusal = "insufficient_commission_balance";
                else u.rewards.put("pendingWithdrawal", cents).put("commissionWithdrawn", u.rewards.optLong("commissionWithdrawn") + cents);
            }
            if (refusal != null) return Res.json(new JSONObject().put("status", refusal));
            u.transactions.add(0, new JSONObject().put("id", System.nanoTime())
                    .put("transactionType", AppConstants.TRANSACTION_TYPE_COMMISSION_WITHDRAWAL)
                    .put("amountInPoints", -cents).put("createdDate", System.currentTimeMillis()));
            return Res.json(StartEndpoints.success(String.valueOf(cents)));
        });
    }

    /** The users who registered with this user's number as the one who introduced them. */
    static List<User> friends(BackendStub b, User u) {
        List<User> out = new ArrayList<>();
        for (User other : b.users.values()) if (u.mobile.equals(other.introducedBy)) out.add(other);
        return out;
    }

    /** The influencer's commission (cents) on a friend's reloads and bills, at the settings' percentage. */
    private static long commission(BackendStub b, User friend) {
        long paid = 0;
        synchronized (friend.transactions) {
            for (JSONObject t : friend.transactions) paid += t.optLong("reloadOrUtilityPaymentAmountInPoints");
        }
        return paid * b.settingInt("influencer_commission_percentage", 1) / 100;
    }

    /** Commission earned from all friends less what was withdrawn, in cents. */
    private static long commissionBalance(BackendStub b, User u) {
        long earned = 0;
        for (User friend : friends(b, u)) earned += commission(b, friend);
        return earned - u.rewards.optLong("commissionWithdrawn");
    }

    /** A page of the user's rewarded transactions (the loyalty points history), with withdrawals "my earnings". */
    private static Res earnings(BackendStub.Req r, boolean withWithdrawals) throws Exception {
        User u = r.user();
        if (u == null) return BackendStub.invalidToken(false);
        int page = Integer.parseInt(r.query("page_no").trim());
        JSONArray data = new JSONArray();
        int matched = 0;
        synchronized (u.transactions) {
            for (JSONObject t : u.transactions) {
                boolean withdrawal = withWithdrawals && t.optInt("transactionType") == AppConstants.TRANSACTION_TYPE_COMMISSION_WITHDRAWAL;
                if (!withdrawal && (!REWARD_TYPES.contains(t.optInt("transactionType")) || t.optDouble("amountInPoints", 0) <= 0)) continue;
                if (matched++ / HistoryEndpoints.PAGE_SIZE == page) {
                    data.put(new JSONObject(t.toString()).put("description", t.optString("description", "")));
                }
            }
        }
        return Res.json(StartEndpoints.success(data));
    }

    /** True until the user claims a gift today. */
    private static boolean newDay(User u) {
        return !LocalDate.now().toString().equals(u.rewards.optString("dailyLastClaim"));
    }

    /** Users ranked by what they paid (LKR) in transactions of the type between the two times. */
    private static JSONArray leaders(BackendStub b, int type, long from, long to) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (User u : b.users.values()) {
            long cents = 0;
            synchronized (u.transactions) {
                for (JSONObject t : u.transactions) {
                    long at = t.optLong("createdDate");
                    if (t.optInt("transactionType") == type && at >= from && at < to) {
                        cents += t.optLong("reloadOrUtilityPaymentAmountInPoints");
                    }
                }
            }
            if (cents > 0) {
                rows.add(new JSONObject().put("name", u.name).put("number", u.mobile)
                        .put("imageUrl", "null").put("points", String.valueOf(cents / 100.0)));
            }
        }
        rows.sort((x, y) -> Double.compare(y.optDouble("points"), x.optDouble("points")));
        return new JSONArray(rows);
    }
}
