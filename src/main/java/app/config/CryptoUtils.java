package app.config;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.birbit.android.jobqueue.JobManager;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.activity.CampaignDetailsActivity;
import com.zenvinix.mobile.activity.CharityDetailsActivity;
import com.zenvinix.mobile.activity.ClassifiedsLandingScreenActivity;
import com.zenvinix.mobile.activity.DashboardActivity;
import com.zenvinix.mobile.activity.EWARegisterActivity;
import com.zenvinix.mobile.activity.ForeignFundTransferPayLinkActivity;
import com.zenvinix.mobile.activity.FundTransferOptionsActivity;
import com.zenvinix.mobile.activity.LoginActivity;
import com.zenvinix.mobile.activity.NewFundTransferActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import app.jobs.ClassifiedDetailsJob;
import app.jobs.ProductDetailsJob2;
import app.model.AmountLimits;
import app.model.Bank;
import app.model.Notification;
import app.model.PaymentCard;
import app.model.PaymentConfig;
import app.model.TransactionRecord2;
import app.model.TransferAccount;
import app.model.TransferFee;
import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.util.LinkProperties;
import push.notify.NotificationOpener;
import tgio.rncryptor.RNCryptorNative;

/**
 * Shared helpers: the backend payload encoding (RNCryptor v3 with a password), input filters and
 * field errors, fees and balances read from PAYMASTER_SHARED_PREF, formatting, validation, stored
 * payment methods, screen transitions and the post-login router.
 */
public class CryptoUtils {
    private static final String TAG = "CryptoUtils";

    /** Amounts above this many rupees are not offered for one payment. */
    private static final double MAX_PAYMENT_AMOUNT = 49980.0;

    // region PAYLOAD ENCODING

    /** RNCryptor v3 payload of plain, keyed like FileUploadJob; null when encryption fails. */
    public static String encrypt(String plain) {
        try {
            return new RNCryptorNative().encrypt(plain, key());
        } catch (Exception e) {
            return null;
        }
    }

    /** The plain text of an RNCryptor v3 payload; null when it does not decrypt. */
    public static String decrypt(String encrypted) {
        if (encrypted == null) return null;
        try {
            return new RNCryptorNative().decrypt(encrypted, key());
        } catch (Exception e) {
            return null;
        }
    }

    private static String key() {
        return stripAndReverse("RNCRYPTOR_KEY_PLACEHOLDER");
    }

    /** Drops e, m, 1, q, x, c, n, !, j and y in either case, then reverses the rest. */
    private static String stripAndReverse(String s) {
        StringBuilder kept = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if ("em1qxcn!jy".indexOf(Character.toLowerCase(ch)) < 0) {
                kept.append(ch);
            }
        }
        return kept.reverse().toString();
    }

    // endregion
    // region INPUT FILTERS AND FIELD ERRORS

    /** Digits and spaces, for phone, account and other number fields. */
    public static final InputFilter DIGITS_FILTER = charFilter("[0-9 ]");
    /** Digits and one decimal point. */
    public static final InputFilter AMOUNT_FILTER = charFilter("[0-9.]");
    /** Letters of any script, spaces, dots and apostrophes. */
    public static final InputFilter NAME_FILTER = charFilter("[\\p{L}\\p{M} .']");
    /** Digits and the letters V and X of an old-format NIC. */
    public static final InputFilter NIC_FILTER = charFilter("[0-9VvXx]");
    public static final InputFilter ADDRESS_FILTER = charFilter("[\\p{L}\\p{M}0-9 ,./#'-]");
    /** Letters, digits, spaces and common punctuation; emoji and symbols are dropped. */
    public static final InputFilter TEXT_INPUT_FILTER = charFilter("[\\p{L}\\p{M}0-9\\s.,'\"/@_&()#:;!?+%*=-]");

    private static InputFilter charFilter(final String allowed) {
        return (source, start, end, dest, dstart, dend) -> {
            StringBuilder kept = new StringBuilder();
            boolean changed = false;
            for (int i = start; i < end; i++) {
                String ch = String.valueOf(source.charAt(i));
                if (ch.matches(allowed)) {
                    kept.append(ch);
                } else {
                    changed = true;
                }
            }
            return changed ? kept.toString() : null;
        };
    }

    /**
     * Shows message in the error row under a field, or hides the row when message is null. The
     * row's first TextView carries the text.
     */
    public static void showFieldError(TextInputLayout layout, String message, LinearLayout errorLayout, Context context) {
        if (errorLayout == null) return;
        if (message == null) {
            errorLayout.setVisibility(View.GONE);
            return;
        }
        TextView text = firstTextView(errorLayout);
        if (text != null) {
            text.setText(message);
            text.setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_dark));
        }
        errorLayout.setVisibility(View.VISIBLE);
    }

    private static TextView firstTextView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) return (TextView) child;
            if (child instanceof ViewGroup) {
                TextView found = firstTextView((ViewGroup) child);
                if (found != null) return found;
            }
        }
        return null;
    }

    // endregion
    // region KEYBOARD AND TRANSITIONS

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus == null) focus = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    /** Animation for a screen just started from activity. */
    public static void applyOpenTransition(Activity activity) {
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /** Animation for activity, which has just called finish(). */
    public static void applyCloseTransition(Activity activity) {
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /** Finishes activity with the close animation. */
    public static void closeActivity(Activity activity) {
        activity.finish();
        applyCloseTransition(activity);
    }

    // endregion
    // region FORMATTING

    /** Two decimals with thousands grouping, for example 29250 gives "29,250.00". */
    public static String formatAmount(double amount) {
        return new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(amount);
    }

    public static String formatAmount(String amount) {
        try {
            return formatAmount(Double.parseDouble(amount));
        } catch (Exception e) {
            return amount;
        }
    }

    /** Two to four decimals, as AmountFormatter gives them: "125.0" becomes "125.00". */
    public static String formatDecimal(String value) {
        try {
            return new AmountFormatter().format(Double.parseDouble(value));
        } catch (Exception e) {
            return value;
        }
    }

    public static String formatDate(long timestamp) {
        return formatDate(timestamp, "dd-MM-yyyy");
    }

    public static String formatDate(long timestamp, String pattern) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date(timestamp));
    }

    /** A "dd-MM-yyyy" date (as the e-channelling sessions carry it) as "dd MMM yyyy". */
    public static String formatDate(String date) throws ParseException {
        Date parsed = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).parse(date);
        return new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(parsed);
    }

    /** A 24-hour "HH:mm" (or "HH:mm:ss") time as "hh:mm a". */
    public static String parse(String time) throws ParseException {
        Date parsed = new SimpleDateFormat("HH:mm", Locale.ENGLISH).parse(time);
        return new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(parsed);
    }

    public static Date toDate(long timestamp) {
        return new Date(timestamp);
    }

    public static boolean isYesterday(long timestamp) {
        return DateUtils.isToday(timestamp + DateUtils.DAY_IN_MILLIS);
    }

    /** "Today", "Yesterday" or "n days ago" for start, seen from now. */
    public static String getRelativeDateText(Calendar now, Calendar start, Context context) {
        Calendar a = (Calendar) start.clone();
        Calendar b = (Calendar) now.clone();
        for (Calendar c : Arrays.asList(a, b)) {
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }
        long days = (b.getTimeInMillis() - a.getTimeInMillis()) / DateUtils.DAY_IN_MILLIS;
        if (days <= 0) return context.getString(R.string.label_today);
        if (days == 1) return context.getString(R.string.label_yesterday);
        return String.format(Locale.ENGLISH, context.getString(R.string.label_days_ago), days);
    }

    private static final int[] DELIVERY_HOURS = {1, 2, 3, 6, 12, 24, 48, 72, 168};
    private static final String[] DELIVERY_TITLES = {"1 hour", "2 hours", "3 hours", "6 hours",
            "12 hours", "1 day", "2 days", "3 days", "1 week"};

    /** Delivery time choices for a product, each with "title" and "hours". */
    public static List<JSONObject> getDeliveringTimes() {
        List<JSONObject> list = new ArrayList<>();
        try {
            for (int i = 0; i < DELIVERY_HOURS.length; i++) {
                list.add(new JSONObject().put("title", DELIVERY_TITLES[i]).put("hours", DELIVERY_HOURS[i]));
            }
        } catch (Exception ignored) {
        }
        return list;
    }

    public static String formatDeliveryTime(int hours) {
        for (int i = 0; i < DELIVERY_HOURS.length; i++) {
            if (DELIVERY_HOURS[i] == hours) return DELIVERY_TITLES[i];
        }
        return hours + (hours == 1 ? " hour" : " hours");
    }

    /** "0771234567" as "077 123 4567", the grouping of the mobile fields. */
    public static String formatMobileNumber(String number) {
        if (number == null) return "";
        String digits = localMobileNumber(number);
        if (digits.length() != 10) return digits;
        return digits.substring(0, 3) + " " + digits.substring(3, 6) + " " + digits.substring(6);
    }

    /** The number without spaces, country code and leading zero: "077 123 4567" gives "771234567". */
    public static String normalizeMobileNumber(String number) {
        String s = number.replace(" ", "");
        if (s.startsWith("+94")) s = s.substring(3);
        while (s.startsWith("0")) s = s.substring(1);
        return s;
    }

    /** The number as ten local digits with a leading zero where that form applies. */
    private static String localMobileNumber(String number) {
        String s = number.replace(" ", "").replace("-", "");
        if (s.startsWith("+94")) s = "0" + s.substring(3);
        else if (s.startsWith("94") && s.length() == 11) s = "0" + s.substring(2);
        else if (s.length() == 9 && !s.startsWith("0")) s = "0" + s;
        return s;
    }

    /** The last count characters of value, or all of it when shorter. */
    public static String lastCharacters(String value, int count) {
        if (value == null) return "";
        return value.length() <= count ? value : value.substring(value.length() - count);
    }

    /** "Yes" or "No", the form analytics properties take flags in. */
    public static String toYesNo(boolean value) {
        return value ? "Yes" : "No";
    }

    /** Shows text with span applied to the first occurrence of part. */
    public static void setSpannedText(TextView view, String text, String part, Object span) {
        SpannableString spannable = new SpannableString(text);
        int index = text.indexOf(part);
        if (index >= 0) {
            spannable.setSpan(span, index, index + part.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(spannable);
    }

    // endregion
    // region VALIDATION

    /** A Sri Lankan mobile number 07xxxxxxxx, spaces and country code allowed. */
    public static boolean isValidMobileNumber(String number) {
        return number != null && localMobileNumber(number).matches(AppConstants.FULL_MOBILE_NO_REGEX);
    }

    /** Any ten-digit local number starting with 0, landlines included. */
    public static boolean isValidNumber(String number) {
        return number != null && localMobileNumber(number).matches(AppConstants.FULL_MOBILE_NO_REGEX_NEW);
    }

    public static boolean isValidNic(String nic) {
        return nic != null && (nic.matches(AppConstants.NIC_REGEX) || nic.matches(AppConstants.NEW_NIC_REGEX));
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /** True unless the text is a bank account number of 6 to 20 digits. */
    public static boolean isInvalidAccountNumber(String accountNumber) {
        return accountNumber == null || !accountNumber.replace(" ", "").matches("^[0-9]{6,20}$");
    }

    public static boolean isValidAccountNumber(String accountNumber) {
        return !isInvalidAccountNumber(accountNumber);
    }

    /** 13 to 19 digits passing the Luhn check. */
    public static boolean isValidCardNumber(String cardNumber) {
        if (cardNumber == null) return false;
        String digits = cardNumber.replace(" ", "").replace("-", "");
        if (!digits.matches("^[0-9]{13,19}$")) return false;
        int sum = 0;
        boolean alternate = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int n = digits.charAt(i) - '0';
            if (alternate) {
                n *= 2;
                if (n > 9) n -= 9;
            }
            sum += n;
            alternate = !alternate;
        }
        return sum % 10 == 0;
    }

    /** The card brand from the number's leading digits. */
    public static String getCardType(String cardNumber) {
        if (cardNumber == null) return "";
        String n = cardNumber.replace(" ", "");
        if (n.startsWith("4")) return "Visa";
        if (n.matches("^(5[1-5]|2[2-7]).*")) return "Mastercard";
        if (n.matches("^3[47].*")) return "Amex";
        if (n.startsWith("62")) return "UnionPay";
        return "Card";
    }

    public static boolean isAmountOverLimit(Context context, double amount) {
        return amount > MAX_PAYMENT_AMOUNT;
    }

    // endregion
    // region TELCOS

    private static final String[][] TELCO_PREFIXES = {
            {"Mobitel", "070", "071"},
            {"Dialog", "074", "076", "077"},
            {"Airtel", "075"},
            {"Hutch", "072", "078"},
    };

    /**
     * The operator of a mobile number ("Dialog", "Mobitel", "Airtel", "Hutch"), or "" when the
     * prefix is not known. Prefixes come from the allowed_prepaid_mobile_number_codes setting when
     * it holds a JSON object of operator name to prefix list, else from the operators' ranges.
     */
    public static String getTelcoName(String number, SharedPreferences prefs) {
        if (number == null) return "";
        String local = localMobileNumber(number);
        if (local.length() < 3) return "";
        String prefix = local.substring(0, 3);
        try {
            JSONObject codes = new JSONObject(prefs.getString(AppConstants.allowed_prepaid_mobile_number_codes, ""));
            Iterator<String> names = codes.keys();
            while (names.hasNext()) {
                String name = names.next();
                if (codes.get(name).toString().contains(prefix)) return name;
            }
        } catch (Exception ignored) {
        }
        for (String[] telco : TELCO_PREFIXES) {
            for (int i = 1; i < telco.length; i++) {
                if (telco[i].equals(prefix)) return telco[0];
            }
        }
        return "";
    }

    /** The bill provider index of a mobile number's operator (8 to 12), 0 when unknown. */
    public static int getTelecomCode(String number, SharedPreferences prefs) {
        switch (getTelcoName(number, prefs)) {
            case "Mobitel": return 8;
            case "Dialog": return 9;
            case "Hutch": return 10;
            case "Airtel": return 11;
            case "Etisalat": return 12;
            default: return 0;
        }
    }

    /** The product id of a mobile number's operator (14 to 18), 0 when unknown. */
    public static int getAccountProductType(String number, SharedPreferences prefs) {
        switch (getTelcoName(number, prefs)) {
            case "Mobitel": return 14;
            case "Hutch": return 15;
            case "Airtel": return 16;
            case "Etisalat": return 17;
            case "Dialog": return 18;
            default: return 0;
        }
    }

    /** English provider name of a bill product, for analytics. */
    public static String getProviderName(int providerIndex, int productId) {
        switch (providerIndex) {
            case 8: return "Mobitel";
            case 9: return "Dialog";
            case 10: return "Hutch";
            case 11: return "Airtel";
            case 12: return "Etisalat";
        }
        switch (productId) {
            case 5: return "Water";
            case 6: return "LECO";
            case 7: return "CEB";
            case 8: return "Dialog TV";
            case 11: return "SLT";
            case 12: return "CDMA";
            case 13: return "Lanka Bell";
            case 39: return "PickMe";
            case 40: return "Uber Taxi";
            case 41: return "Uber Eats";
            default: return "";
        }
    }

    // endregion
    // region FEES

    /**
     * Fee and cashback of paying amount rupees with card: index 0 is the fee, index 1 the
     * cashback. Reloads (product type 1) take the operator's card or JustPay fee; transfers take
     * the FUND_TRANSFER_FEES_DATA tier; bills take the UTIL_FEE_ARRAY tier. Points, voucher and
     * in-app credit payments carry no fee.
     */
    public static double[] calculateFees(double amount, int productId, SharedPreferences prefs, PaymentCard card,
                                         int productType, String accountNumber, Bank receiverBank) {
        double fee = 0;
        if (card != null && !card.isLoyaltyPoints() && !card.isWallet() && !card.isInAppCredits() && !card.isEZCash()) {
            boolean account = card.isAccount() || card.isAccountRefundedMoney();
            if (productType == 1) {
                fee = account ? getReloadJustPayFee(accountNumber, prefs) : getCardReloadFee(accountNumber, prefs);
            } else if (receiverBank != null || productType == 120 || productType == 152 || productType == 158) {
                fee = getTransferFee(receiverBank, amount, 1, prefs);
            } else {
                fee = tierFee(prefs, "UTIL_FEE_ARRAY", amount);
            }
        }
        return new double[]{fee, 0};
    }

    /** The fee of calculateFees for a product type given as text. */
    public static double calculatePaymentFee(double amount, int productId, SharedPreferences prefs, PaymentCard card,
                                             String productType, String accountNumber, Bank receiverBank) {
        int type;
        try {
            type = Integer.parseInt(productType);
        } catch (Exception e) {
            type = 0;
        }
        return calculateFees(amount, productId, prefs, card, type, accountNumber, receiverBank)[0];
    }

    /** Fee and cashback of buying a voucher of amount rupees with card (VOUCHER_FEES_ARRAY). */
    public static double[] calculateFees(SharedPreferences prefs, PaymentCard card, double amount) {
        double fee = card == null || card.isLoyaltyPoints() || card.isWallet() ? 0 : tierFee(prefs, "VOUCHER_FEES_ARRAY", amount);
        return new double[]{fee, 0};
    }

    /** Fee of a top-up of amount rupees (PB_TOPUP_FEES_ARRAY). */
    public static double calculateFee(double amount, SharedPreferences prefs) {
        return tierFee(prefs, "PB_TOPUP_FEES_ARRAY", amount);
    }

    /** Fee of count transfers of amount rupees each to bank (FUND_TRANSFER_FEES_DATA). */
    public static double getTransferFee(Bank bank, double amount, int count, SharedPreferences prefs) {
        return tierFee(prefs, "FUND_TRANSFER_FEES_DATA", amount) * count;
    }

    /**
     * The convenience fee in rupees of the stored tier (AmountLimits JSON, amounts in points)
     * whose range holds amount; 0 without a matching tier.
     */
    private static double tierFee(SharedPreferences prefs, String key, double amount) {
        try {
            JSONArray tiers = new JSONArray(prefs.getString(key, "[]"));
            double points = amount * 100;
            for (int i = 0; i < tiers.length(); i++) {
                AmountLimits tier = new AmountLimits().fromJson(tiers.getJSONObject(i));
                if (points >= tier.getMinAmount() && points <= tier.getMaxAmount()) {
                    return tier.getConvenienceFee() / 100.0;
                }
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    /** The card fee in rupees of reloading number, from prepaid_package_payment_card_fee_*. */
    public static double getCardReloadFee(String number, SharedPreferences prefs) {
        return reloadFee("prepaid_package_payment_card_fee_", number, prefs);
    }

    /** The JustPay (account) fee in rupees of reloading number, from prepaid_package_payment_jp_fee_*. */
    public static double getReloadJustPayFee(String number, SharedPreferences prefs) {
        return reloadFee("prepaid_package_payment_jp_fee_", number, prefs);
    }

    private static double reloadFee(String keyPrefix, String number, SharedPreferences prefs) {
        String telco = getTelcoName(number, prefs).toLowerCase(Locale.ENGLISH);
        if (telco.equals("etisalat")) telco = "hutch";
        if (telco.isEmpty()) return 0;
        try {
            return Double.parseDouble(prefs.getString(keyPrefix + telco, "0")) / 100.0;
        } catch (Exception e) {
            return 0;
        }
    }

    // endregion
    // region BALANCES

    private static double storedDouble(SharedPreferences prefs, String key) {
        try {
            return Double.parseDouble(prefs.getString(key, "0"));
        } catch (Exception e) {
            return 0;
        }
    }

    /** Refunded money balance in points. */
    public static double getRefundedBalance(SharedPreferences prefs) {
        return storedDouble(prefs, AppConstants.REFUNDED_MONEY_BALANCE);
    }

    /** Card refunded money balance in points. */
    public static double getCardRefundedBalance(SharedPreferences prefs) {
        return storedDouble(prefs, AppConstants.CARD_REFUNDED_MONEY_BALANCE);
    }

    /** Account (JustPay) refunded money balance in points. */
    public static double getAccountRefundedBalance(SharedPreferences prefs) {
        return storedDouble(prefs, AppConstants.ACCOUNT_REFUNDED_MONEY_BALANCE);
    }

    /** Loyalty points (wallet) balance in points. */
    public static double getWalletBalance(SharedPreferences prefs) {
        return storedDouble(prefs, AppConstants.WALLET_BALANCE);
    }

    public static double getPaymasterPoints(SharedPreferences prefs) {
        return storedDouble(prefs, AppConstants.PAYMASTER_POINTS_BALANCE);
    }

    /** In-app credit balance in points. */
    public static double getInAppCredit(SharedPreferences prefs) {
        return storedDouble(prefs, AppConstants.INAPP_CREDIT_BALANCE);
    }

    /** Whether the card refunded balance covers amount rupees. */
    public static boolean hasEnoughCardRefundedMoney(String amount, Context context) {
        return hasBalanceFor(AppConstants.CARD_REFUNDED_MONEY_BALANCE, amount, context);
    }

    /** Whether the account refunded balance covers amount rupees. */
    public static boolean hasEnoughAccountRefundedMoney(String amount, Context context) {
        return hasBalanceFor(AppConstants.ACCOUNT_REFUNDED_MONEY_BALANCE, amount, context);
    }

    private static boolean hasBalanceFor(String key, String amount, Context context) {
        try {
            return !(storedDouble(prefs(context), key) < Double.parseDouble(amount) * 100);
        } catch (Exception e) {
            return false;
        }
    }

    // endregion
    // region STORED PAYMENT METHODS AND PREFERENCES

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
    }

    private static ArrayList<PaymentCard> storedList(SharedPreferences prefs, String key) {
        try {
            ArrayList<PaymentCard> list = new Gson().fromJson(prefs.getString(key, null),
                    new TypeToken<ArrayList<PaymentCard>>() {}.getType());
            if (list != null) return list;
        } catch (Exception ignored) {
        }
        return new ArrayList<>();
    }

    /** The user's cards as CardListJob stored them. */
    public static ArrayList<PaymentCard> getSavedCards(SharedPreferences prefs) {
        return storedList(prefs, AppConstants.USER_CARD_DETAILS);
    }

    /** The user's bank accounts as the accounts jobs stored them, each marked as an account. */
    public static ArrayList<PaymentCard> getSavedAccounts(SharedPreferences prefs) {
        ArrayList<PaymentCard> list = storedList(prefs, AppConstants.USER_BANK_ACCOUNTS);
        for (PaymentCard card : list) {
            card.setAccount(true);
            if (card.getAccountDetails() != null) card.setNicVerificationStatus(card.getAccountDetails().getNicVerificationStatus());
        }
        return list;
    }

    /** The user's foreign currency cards. */
    public static ArrayList<PaymentCard> getForeignCards(SharedPreferences prefs) {
        return storedList(prefs, AppConstants.USER_FOREIGN_CARD_DETAILS);
    }

    /**
     * Cards of a cards response's data: each entry of "cardTokenPojo" with id (encrypted),
     * cardNumber, cardType, tokenType, currencyCode, paymentSource and defaultStatus (1 = default).
     */
    public static List<PaymentCard> parsePaymentCards(JSONObject data) {
        List<PaymentCard> cards = new ArrayList<>();
        JSONArray array = data.optJSONArray("cardTokenPojo");
        if (array == null) return cards;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            PaymentCard card = new PaymentCard();
            card.setCardId(decrypt(item.optString("id")));
            card.setCardNumber(item.optString("cardNumber"));
            card.setCardType(item.optInt("cardType"));
            card.setTokenType(item.optInt("tokenType"));
            card.setCurrencyCode(item.optString("currencyCode", ""));
            card.setPaymentSource(item.optString("paymentSource", ""));
            card.setDefault(item.optInt("defaultStatus") == 1);
            cards.add(card);
        }
        return cards;
    }

    /** The stored payment option (USER_PAYMENT_OPTIONS) of paymentType, or null. */
    public static PaymentConfig getPaymentConfig(int paymentType, Context context) {
        try {
            JSONArray options = new JSONArray(prefs(context).getString("USER_PAYMENT_OPTIONS", "[]"));
            for (int i = 0; i < options.length(); i++) {
                PaymentConfig config = new PaymentConfig().fromJson(options.getJSONObject(i));
                if (config.getPaymentType() == paymentType) return config;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /** The last reload saved by saveLastTopUp, or null. */
    public static JSONObject getLatestReload(SharedPreferences prefs) {
        try {
            return new JSONObject(prefs.getString(AppConstants.LATEST_SAVED_RELOAD_PACKAGE, ""));
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveLastTopUp(int productId, double amount, String accountNumber, SharedPreferences.Editor editor) {
        try {
            JSONObject reload = new JSONObject()
                    .put("productId", productId)
                    .put("amount", amount)
                    .put("accountNumber", accountNumber);
            editor.putString(AppConstants.LATEST_SAVED_RELOAD_PACKAGE, reload.toString());
            editor.commit();
        } catch (Exception ignored) {
        }
    }

    /** Adds points to the pending surprise cashbacks that SurpriseCashbackDialog clears. */
    public static void saveSurprisePoints(double points, SharedPreferences prefs) {
        try {
            JSONArray saved = new JSONArray(prefs.getString(AppConstants.SAVED_SURPRISE_CASHBACKS, "[]"));
            saved.put(points);
            prefs.edit().putString(AppConstants.SAVED_SURPRISE_CASHBACKS, saved.toString()).commit();
        } catch (Exception ignored) {
        }
    }

    /** Number of products in the local marketplace cart. */
    public static int getCartCount(Context context) {
        try {
            return new JSONObject(prefs(context).getString("MARKETPLACE_CART_ITEMS", "{}")).length();
        } catch (Exception e) {
            return 0;
        }
    }

    // endregion
    // region LABELS AND ICONS

    /** The payment method's name as the user sees it. */
    public static String getPaymentMethodName(PaymentCard card, Context context) {
        if (card == null) return "";
        if (card.isLoyaltyPoints()) return context.getString(R.string.label_loyalty_points);
        if (card.isWallet()) return context.getString(R.string.label_voucher);
        if (card.isInAppCredits()) return context.getString(R.string.label_in_app_credits);
        if (card.isEZCash()) return context.getString(R.string.label_ez_cash);
        if (card.isCardRefundedMoney()) return context.getString(R.string.label_card_refunded_money);
        if (card.isAccountRefundedMoney()) return context.getString(R.string.label_account_refunded_money);
        if (card.isRefundedMoney() || card.isRefundedPoints()) return context.getString(R.string.label_refunded_money);
        if (card.isAccount()) {
            if (card.getAccountDetails() != null && card.getAccountDetails().getBankName() != null) {
                return card.getAccountDetails().getBankName();
            }
            return context.getString(R.string.label_bank_account);
        }
        return context.getString(R.string.label_card) + " (" + getCardType(card.getCardNumber()) + ")";
    }

    /** The payment method's kind in English, for analytics. */
    public static String getPaymentMethodName(PaymentCard card) {
        if (card == null) return "";
        if (card.isLoyaltyPoints()) return "Loyalty Points";
        if (card.isWallet()) return "Voucher";
        if (card.isInAppCredits()) return "In-App Credits";
        if (card.isEZCash()) return "eZ Cash";
        if (card.isCardRefundedMoney()) return "Card Refunded Money";
        if (card.isAccountRefundedMoney()) return "Account Refunded Money";
        if (card.isRefundedMoney() || card.isRefundedPoints()) return "Refunded Money";
        if (card.isAccount()) return "Bank Account";
        return "Card";
    }

    /** The payment method of a history record (TRANSACTION_FILTER_* codes 1-4; 5-9 the backend's PayMaster points, refunded money, account refunded money, eZ Cash, voucher). */
    public static String getPaymentMethodName(TransactionRecord2 record, Context context) {
        int method = record.getPaymentMethod();
        if (method == 5) return context.getString(R.string.paymaster_points);
        if (method == 6) return context.getString(R.string.label_refunded_money);
        if (method == 7) return context.getString(R.string.label_account_refunded_money);
        if (method == 8) return context.getString(R.string.label_ez_cash);
        if (method == 9) return context.getString(R.string.label_voucher);
        if (method == AppConstants.TRANSACTION_FILTER_WALLET) return context.getString(R.string.label_loyalty_points);
        if (method == AppConstants.TRANSACTION_FILTER_ACCOUNT) return context.getString(R.string.label_bank_account);
        if (method == AppConstants.TRANSACTION_FILTER_IN_APP) return context.getString(R.string.label_in_app_credits);
        return context.getString(R.string.label_card);
    }

    public static Drawable getPaymentMethodIcon(PaymentCard card, Context context) {
        String name;
        if (card == null) name = "ic_new_credit_card";
        else if (card.isLoyaltyPoints()) name = "ic_gold_coin";
        else if (card.isWallet()) name = "ic_new_voucher";
        else if (card.isInAppCredits()) name = "ic_inapp_credit";
        else if (card.isEZCash()) name = "ezcash_logo";
        else if (card.isAccount() || card.isAccountRefundedMoney()) name = "ic_bank";
        else name = "ic_new_credit_card";
        return drawable(context, name);
    }

    private static Drawable drawable(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return id == 0 ? null : ContextCompat.getDrawable(context, id);
    }

    /** The title of a history record: its bill title, else the name of its transaction type. */
    public static String getTransactionTitle(TransactionRecord2 record, Context context) {
        int type = record.getTransactionType(); // 226-228 read as their history row: earned or spent by the amount's sign
        if (type >= AppConstants.PAYMASTER_TRANSFER && type <= AppConstants.PAYMASTER_TRANSFER_RECEIVED) return record.getAmountInPoints() > 0 ? "Points Earned" : "Points Spent";
        if (record.getBillTitle() != null && record.getBillTitle().length() > 0 && !record.getBillTitle().equals("null")) {
            return record.getBillTitle();
        }
        return getTransactionTypeLabel(record.getTransactionType(), context);
    }

    /** The name of a transaction or payment type (product type codes). */
    public static String getTransactionTypeLabel(int type, Context context) {
        switch (type) {
            case 1: return context.getString(R.string.label_menu_reload);
            case 113: case 115: return context.getString(R.string.label_insurance);
            case 118: return context.getString(R.string.label_in_app_loan);
            case 120: case 60: return context.getString(R.string.label_bill_money_transfer);
            case 129: return context.getString(R.string.label_echannelling);
            case 135: return context.getString(R.string.label_buy_points);
            case 140: return context.getString(R.string.label_qr_payment);
            case 150: return context.getString(R.string.label_foreign_money_transfer);
            case 152: return context.getString(R.string.label_credit_card_settlement);
            case 159: return context.getString(R.string.label_money_received);
            case 201: return context.getString(R.string.electricity);
            case 202: return context.getString(R.string.water);
            case 203: case 72: return context.getString(R.string.telephone);
            case 204: case 70: return context.getString(R.string.broadband);
            case 205: case 206: return context.getString(R.string.postpaid);
            case 207: case 208: return context.getString(R.string.tv);
            case 134: return context.getString(R.string.qr);
            case 153: return context.getString(R.string.rider);
            case 154: return context.getString(R.string.insurance);
            case 158: return context.getString(R.string.money_sent);
            case 220: return context.getString(R.string.donation);
            case 221: case 222: case 223: case 224: return context.getString(R.string.money_transfer);
            case 229: return context.getString(R.string.transfer_from_foreign_country);
            case 213: case 214: case 215: return context.getString(R.string.daily_rewards);
            case 216: return context.getString(R.string.commission_withdrawal);
            case 217: return "Points earned for inviting friend";
            case 226: case 227: case 228: return context.getString(R.string.dashboard_recent_money_transfer);
            case 179: return "Points Spent";
            default: return type <= -2001 ? "Points Spent" : getBillTypeName(type, context);
        }
    }

    public static String getPaymentTypeName(Context context, int paymentType) {
        return getTransactionTypeLabel(paymentType, context);
    }

    /** Bill category (1 electricity to 7 mobile) name, in the app language or in English. */
    public static String getCategoryName(int category, Context context, boolean localized) {
        int id;
        switch (category) {
            case 1: id = R.string.label_category_electricity; break;
            case 2: id = R.string.label_category_water; break;
            case 3: id = R.string.label_category_telephone; break;
            case 4: id = R.string.label_category_broadband; break;
            case 5: id = R.string.label_category_television; break;
            case 6: id = R.string.label_category_rider_settlement; break;
            case 7: id = R.string.label_category_mobile; break;
            default: return "";
        }
        return text(context, id, localized);
    }

    public static String getBillTypeName(int billType, Context context) {
        return getBillTypeName(billType, context, true);
    }

    /** BILL_TYPE_* name, in the app language or in English. */
    public static String getBillTypeName(int billType, Context context, boolean localized) {
        int id;
        switch (billType) {
            case 2: id = R.string.label_bill_mobile; break;
            case 3: id = R.string.label_bill_prepaid; break;
            case 4: id = R.string.label_bill_postpaid; break;
            case 5: id = R.string.label_bill_water; break;
            case 6: id = R.string.label_bill_leco; break;
            case 7: id = R.string.label_bill_ceb; break;
            case 8: id = R.string.label_bill_dtv; break;
            case 9: id = R.string.label_bill_apartment; break;
            case 10: id = R.string.label_bill_top_up; break;
            case 11: id = R.string.label_bill_slt; break;
            case 12: id = R.string.label_bill_cdma; break;
            case 13: id = R.string.label_bill_lanka_bell; break;
            case 14: id = R.string.label_bill_loan; break;
            case 15: id = R.string.label_bill_money_transfer; break;
            default: return "";
        }
        return text(context, id, localized);
    }

    private static String text(Context context, int id, boolean localized) {
        if (localized) return context.getString(id);
        Configuration english = new Configuration(context.getResources().getConfiguration());
        english.setLocale(Locale.ENGLISH);
        return context.createConfigurationContext(english).getString(id);
    }

    public static Drawable getBillTypeIcon(int billType, Context context) {
        String name;
        switch (billType) {
            case 5: name = "ic_water"; break;
            case 6: case 7: name = "ic_electricity"; break;
            case 8: name = "ic_tv"; break;
            case 14: name = "loan_icon"; break;
            case 113: case 115: name = "ic_bill_insurance"; break;
            default: name = "ic_new_topup";
        }
        return drawable(context, name);
    }

    /** Label of a record status other than 1 (done). */
    public static String getRecordStatusLabel(int status, Context context) {
        switch (status) {
            case 0: return context.getString(R.string.label_status_failed);
            case 2: return context.getString(R.string.label_status_pending);
            case 3: return context.getString(R.string.label_status_refunded);
            default: return context.getString(R.string.label_status_processing);
        }
    }

    private static final int[][] MENU_ITEMS = {
            {0, R.string.label_menu_reload}, {1, R.string.label_menu_bills},
            {2, R.string.label_menu_money_transfer}, {3, R.string.label_menu_loans},
            {4, R.string.label_menu_insurance}, {5, R.string.label_menu_echannelling},
            {6, R.string.label_menu_qr}, {7, R.string.label_menu_get_paid},
            {9, R.string.label_menu_donations}, {10, R.string.label_menu_marketplace},
            {11, R.string.label_menu_classifieds}, {12, R.string.label_menu_ewa},
            {13, R.string.label_menu_buy_points}, {17, R.string.label_menu_vouchers},
            {52, R.string.label_menu_pharmacy}, {53, R.string.label_menu_foreign_transfer},
            {54, R.string.label_menu_pay_link}, {55, R.string.label_menu_credit_card},
            {56, R.string.label_menu_rider_settlement}, {57, R.string.label_menu_send_money},
            {58, R.string.label_menu_invite},
    };

    /** Title of a dashboard menu item (AppConstants.MENU_ITEM_*). */
    public static String getMenuTitle(int menuId, Context context) {
        for (int[] item : MENU_ITEMS) {
            if (item[0] == menuId) return context.getString(item[1]);
        }
        return "";
    }

    public static Drawable getMenuIcon(int menuId, Context context) {
        String name;
        switch (menuId) {
            case 0: name = "ic_new_topup"; break;
            case 1: name = "ic_electricity"; break;
            case 3: name = "loan_icon"; break;
            case 4: name = "ic_bill_insurance"; break;
            case 10: name = "marketplace"; break;
            case 12: name = "ewa_employee"; break;
            case 13: name = "ic_paymaster_points"; break;
            case 17: name = "ic_new_voucher"; break;
            case 55: name = "ic_new_credit_card"; break;
            case 56: name = "ic_rider"; break;
            default: name = "ic_menu_" + menuId;
        }
        return drawable(context, name);
    }

    // endregion
    // region DEVICE AND USER

    /** The stored device id, made and stored on first use. */
    public static String getDeviceId(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString(AppConstants.DEVICE_ID, "");
        if (id.length() == 0) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(AppConstants.DEVICE_ID, id).commit();
        }
        return id;
    }

    /** Manufacturer and model, for example "samsung SM-G6200". */
    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** The version code the backend knows this build by. */
    public static boolean isSdkAtLeast(int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }

    public static int getAppVersion() {
        return 429;
    }

    /** The signed-in user's login (mobile number). */
    public static String getUsername(Context context) {
        return prefs(context).getString(AppConstants.USER_MOBILE_NUMBER, "");
    }

    public static String getUserEmail(Context context) {
        return prefs(context).getString(AppConstants.USER_EMAIL, "");
    }

    public static String getAuthToken(Context context) {
        return prefs(context).getString(AppConstants.ACCESS_TOKEN, "");
    }

    public static boolean isSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static File getDownloadDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /** Resolution suffix of campaign images for this screen, for example "*1600*800". */
    public static String getImageSuffix(Context context) {
        int width = context.getResources().getDisplayMetrics().widthPixels;
        String size = width <= 720 ? AppConstants.SCREEN_SIZE_S
                : width <= 1080 ? AppConstants.SCREEN_SIZE_M : AppConstants.SCREEN_SIZE_L;
        return size.replace(".png", "");
    }

    // endregion
    // region IDS

    private static final SecureRandom RANDOM = new SecureRandom();

    /** A random six-digit id. */
    public static int generateId() {
        return 100000 + RANDOM.nextInt(900000);
    }

    /** A time-based reference, "yyyyMMddHHmmssSSS". */
    public static String generateTimestamp() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ENGLISH).format(new Date());
    }

    /** A request id unique to this device: the device id and the time. */
    public static String generateRequestId(Context context) {
        return getDeviceId(context) + "-" + generateTimestamp();
    }

    // endregion
    // region FILES AND IMAGES

    public static Bitmap loadBitmap(String uri) {
        return BitmapFactory.decodeFile(Uri.parse(uri).getPath());
    }

    /** Opens a PDF in the user's viewer. */
    public static void openPdfFile(Context context, File file) {
        Uri uri;
        try {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (Exception e) {
            uri = Uri.fromFile(file);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "no pdf viewer: " + e.getMessage());
        }
    }

    /** A file path for a content uri: its media path, else a copy in the cache directory. */
    public static String getPathFromContentUri(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                if (path != null) return path;
            }
        } catch (Exception ignored) {
        }
        File copy = new File(context.getCacheDir(), "upload_" + System.currentTimeMillis());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return copy.getPath();
        } catch (Exception e) {
            return null;
        }
    }

    /** A 512 px QR code of text, black on background. */
    public static Bitmap generateQrCode(String text, int background) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 512, 512);
            int size = matrix.getWidth();
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : background;
                }
            }
            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The tags of an EMV QR payload (two-digit tag, two-digit length, value), each as
     * {"length", "value"}; empty when the text does not parse.
     */
    public static JSONObject parseQrData(String data) {
        JSONObject tags = new JSONObject();
        try {
            int i = 0;
            while (data != null && i + 4 <= data.length()) {
                String tag = data.substring(i, i + 2);
                int length = Integer.parseInt(data.substring(i + 2, i + 4));
                String value = data.substring(i + 4, i + 4 + length);
                tags.put(tag, new JSONObject().put("length", length).put("value", value));
                i += 4 + length;
            }
        } catch (Exception ignored) {
        }
        return tags;
    }

    // endregion
    // region LINKS

    public static LinkProperties createLinkProperties(String channel, String feature) {
        return new LinkProperties().setChannel(channel).setFeature(feature);
    }

    /** The user's invite link object, named by the stored referral code. */
    public static BranchUniversalObject createBranchObject(Context context) {
        String code = prefs(context).getString(AppConstants.personalizedCode, "");
        if (code.length() == 0) code = prefs(context).getString(AppConstants.REFERRAL_CODE, "");
        return new BranchUniversalObject()
                .setCanonicalIdentifier("invite/" + code)
                .setTitle("Invite")
                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC);
    }

    // endregion
    // region FOREIGN TRANSFERS

    /**
     * Gives each transfer the fee of the given currency from fees: the one with the largest
     * principal (lower bound) not above its amount. Returns the same list.
     */
    public static ArrayList<TransferAccount> applyFees(String currency, ArrayList<TransferFee> fees, ArrayList<TransferAccount> transfers) {
        for (TransferAccount transfer : transfers) {
            TransferFee best = null;
            if (fees != null) {
                for (TransferFee fee : fees) {
                    if (currency != null && !currency.equalsIgnoreCase(fee.getCurrency())) continue;
                    if (fee.getPrincipal() > transfer.getAmount()) continue;
                    if (best == null || fee.getPrincipal() > best.getPrincipal()) best = fee;
                }
            }
            transfer.setBalance(best);
        }
        return transfers;
    }

    /** Total fee of transfers; shown as "CUR 0.00" in feeText when one is given. */
    public static double calculateTransferTotal(ArrayList<TransferAccount> transfers, TextView feeText, PaymentCard card) {
        double total = 0;
        for (TransferAccount transfer : transfers) {
            if (transfer.getBalance() != null) total += transfer.getBalance().getFee();
        }
        if (feeText != null) {
            String currency = card != null && card.getCurrencyCode() != null && card.getCurrencyCode().length() > 0 ? card.getCurrencyCode() : "USD";
            feeText.setText(String.format(Locale.ENGLISH, "%s %.2f", currency, total));
        }
        return total;
    }

    /** Amounts plus fees of transfers. */
    public static double getTotalAmount(ArrayList<TransferAccount> transfers, PaymentCard card) {
        return sumTransferAmounts(transfers) + calculateTransferTotal(transfers, null, card);
    }

    public static double sumTransferAmounts(ArrayList<TransferAccount> transfers) {
        double total = 0;
        if (transfers != null) for (TransferAccount transfer : transfers) total += transfer.getAmount();
        return total;
    }

    // endregion
    // region AFTER LOGIN

    /**
     * Where a signed-in user goes once login has finished at loginStep
     * (AppConstants.LOGIN_STEP_*): a pending deep link first, then an opened notification, else
     * DashboardActivity. Without an access token the user goes to LoginActivity. Classified and
     * marketplace links with an id fetch their item through jobManager; the caller's event
     * handler opens it. The caller is finished when it is the splash screen.
     */
    public static void continueAfterLogin(Activity activity, SharedPreferences prefs, int loginStep,
                                          JobManager jobManager, boolean fromSplash) {
        SharedPreferences.Editor editor = prefs.edit();
        Intent intent = null;
        if (prefs.getString(AppConstants.ACCESS_TOKEN, "").length() == 0) {
            intent = new Intent(activity, LoginActivity.class);
        } else if (pending(prefs, AppConstants.PAYME_DEEPLINK_DATA)) {
            intent = new Intent(activity, FundTransferOptionsActivity.class)
                    .putExtra(AppConstants.PAYME_DEEPLINK_DATA, prefs.getString(AppConstants.PAYME_DEEPLINK_DATA, ""));
        } else if (pending(prefs, AppConstants.PAYME_USD_DEEPLINK_DATA)) {
            intent = new Intent(activity, ForeignFundTransferPayLinkActivity.class)
                    .putExtra(AppConstants.PAYME_USD_DEEPLINK_DATA, true);
        } else if (pending(prefs, AppConstants.PAYME_LKR_DEEPLINK_DATA)) {
            intent = new Intent(activity, NewFundTransferActivity.class)
                    .putExtra(AppConstants.PAYME_LKR_DEEPLINK_DATA, prefs.getString(AppConstants.PAYME_LKR_DEEPLINK_DATA, ""));
            editor.remove(AppConstants.PAYME_LKR_DEEPLINK_DATA).commit();
        } else if (pending(prefs, AppConstants.DONATIONS_DEEPLINK_DATA)) {
            intent = new Intent(activity, CharityDetailsActivity.class)
                    .putExtra(AppConstants.DONATIONS_DEEPLINK_DATA, true);
        } else if (pending(prefs, AppConstants.CAMPAIGN_DEEPLINK_DATA)) {
            intent = new Intent(activity, CampaignDetailsActivity.class)
                    .putExtra(AppConstants.CAMPAIGN_DEEPLINK_DATA, true);
        } else if (pending(prefs, AppConstants.CLASSIFIEDS_DEEPLINK_DATA)) {
            int id = deepLinkId(prefs, AppConstants.CLASSIFIEDS_DEEPLINK_DATA);
            if (id > 0 && jobManager != null) {
                jobManager.addJobInBackground(new ClassifiedDetailsJob(id));
                return;
            }
            intent = new Intent(activity, ClassifiedsLandingScreenActivity.class)
                    .putExtra(AppConstants.CLASSIFIEDS_DEEPLINK_DATA, prefs.getString(AppConstants.CLASSIFIEDS_DEEPLINK_DATA, ""));
        } else if (pending(prefs, AppConstants.MARKETPLACE_DEEPLINK_DATA)
                && deepLinkId(prefs, AppConstants.MARKETPLACE_DEEPLINK_DATA) > 0 && jobManager != null) {
            jobManager.addJobInBackground(new ProductDetailsJob2(deepLinkId(prefs, AppConstants.MARKETPLACE_DEEPLINK_DATA)));
            return;
        } else if (pending(prefs, AppConstants.EWA_DEEPLINK_DATA)) {
            intent = new Intent(activity, EWARegisterActivity.class)
                    .putExtra(AppConstants.EWA_DEEPLINK_DATA, true);
        } else if (pending(prefs, "OPENED_NOTIFICATION")) {
            try {
                Notification notification = new Notification().fromJson(new JSONObject(prefs.getString("OPENED_NOTIFICATION", "")));
                NotificationOpener.route(activity, notification, prefs, fromSplash);
                if (fromSplash) activity.finish();
                return;
            } catch (Exception e) {
                editor.remove("OPENED_NOTIFICATION").commit();
            }
        }
        if (intent == null) {
            boolean freshUser = loginStep == AppConstants.LOGIN_STEP_OTP
                    && prefs.getString(AppConstants.IS_FRESH_USER, "").equalsIgnoreCase(AppConstants.USER_CREATED);
            intent = new Intent(activity, DashboardActivity.class).putExtra("is_fresh_user", freshUser);
        }
        activity.startActivity(intent);
        if (fromSplash) activity.finish();
    }

    private static boolean pending(SharedPreferences prefs, String key) {
        return prefs.getString(key, "").length() > 0;
    }

    private static int deepLinkId(SharedPreferences prefs, String key) {
        try {
            return Integer.parseInt(new JSONObject(prefs.getString(key, "")).optString("requestId", "0"));
        } catch (Exception e) {
            return 0;
        }
    }

    // endregion
    // region LOGGING AND NOTIFICATIONS

    /** Records a step of a flow, with two values and a code, as an analytics event. */
    public static void logEvent(String tag, String event, String value1, String value2, int code) {
        Log.d(tag, event + ": " + value1 + ", " + value2 + ", " + code);
        Context app = PayMasterApplication.getInstance();
        if (app == null) return;
        Bundle params = new Bundle();
        params.putString("source", tag);
        params.putString("value1", value1);
        params.putString("value2", value2);
        params.putInt("code", code);
        FirebaseAnalytics.getInstance(app).logEvent(event, params);
    }

    /** Asks the open screens to refresh their notification counts. */
    public static void refreshNotifications(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(AppConstants.NOTIFICATED_RECIEVED));
    }

    // endregion

    /** One leaderboard group: its name, its entries and the position to show. */
    public static data.LeaderboardItem parseLeaderboard(String name, JSONArray entries, int position) {
        List<app.model.LeaderboardEntry> items = new ArrayList<>();
        if (entries != null) {
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry != null) {
                    items.add(new app.model.LeaderboardEntry().fromJson(entry));
                }
            }
        }
        return new data.LeaderboardItem(name, items, position);
    }
}
